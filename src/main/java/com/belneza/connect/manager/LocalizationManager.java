/*
 * Translates English text from servers, the connection layer and call data into the app's string
 * resources, keyed by exact text or by a numeric provisioning sub-code. A lazily created singleton
 * holds one Context, and every getInstance call resets it to the passed context or, when that is
 * null, to RegisterService.getService(). Lookups go through static maps from English text or error
 * code to resource id, and getLocalizeMessageByType picks the map by a TYPE_ constant. The lookup
 * methods other than getLocalizeConfName return their input, a trimmed copy or a default when the
 * context is null. Conference names are split on commas, checked against local contacts and
 * translated part by part through getLocalizeTextForCall.
 */
package com.belneza.connect.manager;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.text.TextUtils;

import com.belneza.connect.R;
import com.belneza.connect.RegisterService;
import com.belneza.connect.contact.ContactManager;
import com.belneza.connect.jni.ax.AxLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizationManager {

    /**
     * The single shared instance, created on the first getInstance call and reused afterwards; its
     * context is replaced on every getInstance call.
     */
    private static LocalizationManager mInstance = null;

    /**
     * Country codes that getUserLocale compares against the device's first locale; the first entry
     * is also the fallback, so reordering the list changes the default region.
     */
    private static final List<String> LIST_REGION_SUPPORTED = Arrays.asList("US", "DE", "FR", "CA");
    /**
     * Evaluates to "US" with the current list order.
     */
    private static final String USER_DEFAULT_REGION = LIST_REGION_SUPPORTED.get(0);

    /**
     * Selectors for getLocalizeMessageByType, each choosing which static map the detail text is
     * looked up in; any other value finds nothing and yields an empty string.
     */
    public static final int TYPE_CONNECTION_STATUS = 1;
    public static final int TYPE_ABC_SERVER_MESSAGE = 2;
    public static final int TYPE_UC_SERVER_MESSAGE = 3;
    public static final int TYPE_PROVISION_SCREEN_CONTENT = 4;

    private Context mContext = null;

    /**
     * Calls the overload with null, so each call resets the context to
     * RegisterService.getService() and replaces any context set earlier through
     * getInstance(Context).
     */
    public static LocalizationManager getInstance() {
        return getInstance(null);
    }

    /**
     * Creates the singleton on first use and then always refreshes its context, so the most recent
     * caller decides which Context all later lookups use.
     */
    public static LocalizationManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LocalizationManager();
        }

        mInstance.updateInstance(context);
        return mInstance;
    }

    /**
     * A null argument falls back to the registered service object; if that is also null, mContext
     * stays null and the null-context branches in the lookup methods apply.
     */
    public void updateInstance(Context context) {
        mContext = context != null ? context : RegisterService.getService();
    }

    /**
     * Returns the country of the first configured locale when it is one of the supported regions,
     * otherwise the default. For example, a device set to fr_BE yields "BE", which is not listed,
     * so "US" is returned, while de_DE yields "DE".
     */
    public String getUserLocale() {
        if (mContext == null) {
            AxLog.e("LocalizationManager.getUserLocale(): Context is null, use default language instead !");
            return USER_DEFAULT_REGION;
        }

        String regionCode = mContext.getResources().getConfiguration().getLocales().get(0).getCountry();
        AxLog.d("LocalizationManager.getUserLocale(): regionCode=" + regionCode);
        return LIST_REGION_SUPPORTED.contains(regionCode) ? regionCode : USER_DEFAULT_REGION;
    }

    /**
     * Treats the string as a phone number and asks ContactManager for matching contacts; the
     * result is true only when a non-null cursor has at least one row. The cursor is closed in
     * finally, so it is released even if getCount throws.
     */
    public boolean isLocalContact(String name) {
        Cursor cursor = ContactManager.getInstance().getContactInfoByNumber(name);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() != 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Pairs the i-th comma-separated name with the i-th comma-separated location and stops at the
     * shorter list. A name whose location matches a local contact is kept as is; any other name
     * goes through getLocalizeTextForCall. The parts are rejoined with commas, and the names are
     * not trimmed. name must not be null, because split is called on it.
     */
    public String getLocalizeNameForConference(String name, String locations) {
        // The padding keeps empty first and last slots. String.split drops trailing empty strings,
        // so "123,".split(",") gives one element, while " 123, " gives [" 123", " "] and preserves
        // two location slots.
        String paddedLocations = " " + locations + " ";
        String[] stringB = name.split(",");
        String[] stringA = paddedLocations.split(",");
        // For example, name "Anonymous,Bob" with locations "123," gives two names and two slots,
        // so maxCount is 2. Names beyond the number of location slots are left out of the result.
        int maxCount = stringB.length < stringA.length ? stringB.length : stringA.length;
        String result = "";

        for (int i = 0; i < maxCount; i++) {
            result += i > 0 ? "," : "";
            // A blank slot is looked up as the contact number "Unknown". Unless that matches a
            // contact, the paired name is translated: "Bob" stays "Bob" because it is not a
            // MAP_CALLER_NAME key, and "Anonymous" becomes the caller_anonymous text.
            String extensionName = TextUtils.isEmpty(stringA[i].trim()) ? "Unknown" : stringA[i].trim();
            result = result + (isLocalContact(extensionName) ? stringB[i]
                    : getLocalizeTextForCall(stringB[i]));
        }

        return result;
    }

    /**
     * Replaces a caller name only when it equals a MAP_CALLER_NAME key exactly and
     * case-sensitively, and leaves partial matches alone. Because equality is required, at most
     * one entry can match, so the unspecified HashMap iteration order does not change the result,
     * and replace swaps the whole string for the resource text.
     */
    public String getLocalizeTextForCall(String readableName) {
        if (TextUtils.isEmpty(readableName)) {
            return "";
        }

        if (mContext == null) {
            AxLog.e("LocalizationManager.getLocalizeTextForCall(): Context is null !!!");
            return readableName;
        }

        Iterator<Map.Entry<String, Integer>> iterator = MAP_CALLER_NAME.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> entry = iterator.next();
            if (readableName.equals(entry.getKey())) {
                readableName = readableName.replace(entry.getKey(), mContext.getString(entry.getValue()));
                break;
            }
        }

        return readableName;
    }

    /**
     * Looks up the trimmed detail in the map that messageType selects. A hit returns the resource
     * string, or the trimmed text when there is no context. A miss returns the trimmed text for
     * TYPE_PROVISION_SCREEN_CONTENT and an empty string for every other type. For example,
     * (TYPE_ABC_SERVER_MESSAGE, " User is disabled ") returns the abc_session_user_disable text,
     * while (TYPE_ABC_SERVER_MESSAGE, "other") returns "".
     */
    public String getLocalizeMessageByType(int messageType, String detail) {
        if (TextUtils.isEmpty(detail)) {
            return "";
        }

        // Trimming before the lookup lets text with surrounding spaces or newlines still match the
        // exact map keys.
        detail = detail.trim();
        Integer resourceId = null;

        switch (messageType) {
            case TYPE_ABC_SERVER_MESSAGE:
                resourceId = MAP_ABC_SERVER_MESSAGE.get(detail);
                break;

            case TYPE_UC_SERVER_MESSAGE:
                resourceId = MAP_UC_SERVER_MESSAGE.get(detail);
                break;

            case TYPE_PROVISION_SCREEN_CONTENT:
                resourceId = MAP_PROVISION_SCREEN_CONTENT.get(detail);
                break;

            case TYPE_CONNECTION_STATUS:
                resourceId = MAP_CONNECTION_STATUS.get(detail);
                break;

            // An unrecognised type leaves resourceId null and falls through to the empty-string
            // result.
            default:
                break;
        }

        if (resourceId != null) {
            if (mContext == null) {
                AxLog.e("LocalizationManager.getLocalizeMessageByType(): Context is null !!!");
                return detail.trim();
            } else {
                return mContext.getString(resourceId);
            }
        } else {
            if (messageType == TYPE_PROVISION_SCREEN_CONTENT) {
                return detail;
            }
        }

        return "";
    }

    /**
     * With isAlreadyLocalized set, the whole string is matched as one MAP_CONNECTION_STATUS key,
     * and an unknown string yields "". Otherwise the string is split and each part is translated
     * on its own.
     */
    public String getLocalizeConnectionStatusString(boolean isAlreadyLocalized, String statusString) {
        if (TextUtils.isEmpty(statusString)) {
            return "";
        }

        if (isAlreadyLocalized) {
            return getLocalizeMessageByType(TYPE_CONNECTION_STATUS, statusString);
        }

        if (mContext == null) {
            AxLog.e("LocalizationManager.getLocalizeConnectionStatusString(): Context is null !!!");
            // Without a context, the status comes back untranslated and unsplit, only trimmed.
            return statusString.trim();
        }

        // Translate each part separated by '.' or ':' on its own; unknown parts are dropped
        String[] statusArray = statusString.split("\\.|\\:");
        // Because the split removes '.' and ':', keys that contain those characters can match only
        // through the isAlreadyLocalized path. For example, "Contacting Server..." splits into
        // "Contacting Server" plus empty pieces, and split discards the empty pieces.
        String result = "";

        for (String ele : statusArray) {
            // A part with no translation yields "" and is skipped, so a status made only of
            // unknown parts returns an empty string.
            Integer resourceId = MAP_CONNECTION_STATUS.get(ele.trim());
            String message = resourceId == null ? "" : mContext.getString(resourceId);
            if (TextUtils.isEmpty(message)) {
                continue;
            }

            // Trimming the lookup key removes any newline, so one is put back before the
            // translation to keep line breaks. For example, "Connected.\nNo connection" gives the
            // parts "Connected" and "\nNo connection" and produces "<Connected text> \n<No
            // connection text> ".
            if (ele.contains("\n")) {
                message = "\n" + message;
            }
            // Each translated part is followed by one space, so a non-empty result always ends
            // with a trailing space.
            result += message + " ";

        }

        return result;
    }

    /**
     * Parses a JSON error that holds an integer subcode and up to three string params. It returns
     * the matching resource text, formatted with those params where the map supplies the resource.
     */
    public String getLocalizeProvisionErrorMessage(String jsonErrorMessage) {
        AxLog.w("LocalizationManager.getLocalizeProvisionErrorMessage(): message=" + jsonErrorMessage);
        Integer resourceId = null;
        String param1 = "";
        String param2 = "";
        String param3 = "";
        int subCode = -1;

        if (mContext == null) {
            AxLog.e("LocalizationManager.getLocalizeProvisionErrorMessage(): Context is null !!!");
            return jsonErrorMessage.trim();
        }

        // An empty message maps straight to the generic something-wrong text.
        if (TextUtils.isEmpty(jsonErrorMessage)) {
            return mContext.getString(R.string.provision_error_something_wrong_message);
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonErrorMessage);
            // optInt returns 0 when "subcode" is missing or not numeric, and 0 maps to the generic
            // something-wrong message. optString returns "" for a missing param.
            subCode = jsonObject.optInt("subcode");
            param1 = jsonObject.optString("param1");
            param2 = jsonObject.optString("param2");
            param3 = jsonObject.optString("param3");
        } catch (JSONException e) {
            AxLog.w("LocalizationManager.getLocalizeProvisionErrorMessage(): Parse fail, error=" + e.toString());
            // Text that is not a JSON object is returned as received, without trimming.
            return jsonErrorMessage;
        }

        // Failed to add user: the message depends on the field named in param1
        if (subCode == ProvisionErrorCode_FailAddUser) {
            // Substring checks on param1 pick a cell-phone or IMSI variant, and whichever string
            // is chosen is read without the params.
            if (param1.contains("Phone's Cellular number")) {
                resourceId = R.string.provision_error_failed_to_add_user_cell_phone;
            } else if (param1.contains("Phone's IMSI number")) {
                resourceId = R.string.provision_error_failed_to_add_user_imsi_phone;
            } else {
                resourceId = R.string.provision_error_failed_to_add_user;
            }
            return mContext.getString(resourceId);
        }

        // A code without a map entry gives an empty string. The formatter ignores arguments beyond
        // the resource's placeholders, so all three params can be passed to every message. For
        // example, {"subcode":1004,"param1":"x"} returns provision_error_wrong_server_address
        // formatted with "x", "", "".
        resourceId = MAP_PROVISION_ERROR_CODE.get(subCode);
        return resourceId == null ? "" : mContext.getString(resourceId, param1, param2, param3);
    }

    /**
     * Recognises the conference label in English, German or French by reading
     * conference_extension_short under each of those locales. If confName equals one of them, it
     * returns that label in the current locale, passed through getLocalizeTextForCall; any other
     * name is returned unchanged. Unlike the other lookups, this needs a non-null mContext and
     * confName, because both are dereferenced without a check.
     */
    public String getLocalizeConfName(String confName) {
        final int id = R.string.conference_extension_short;
        final String strEN = getLocaleStringResource(new Locale("en"), id, mContext);
        final String strDE = getLocaleStringResource(new Locale("de"), id, mContext);
        final String strFR = getLocaleStringResource(new Locale("fr"), id, mContext);

        boolean isConfName = confName.equals(strEN) || confName.equals(strDE) || confName.equals(strFR);
        // Passing the current-locale label through getLocalizeTextForCall changes it only when it
        // equals a MAP_CALLER_NAME key such as "Conference Ext.", which maps to this same resource
        // id.
        return isConfName ? getLocalizeTextForCall(mContext.getString(id)) : confName;
    }

    /**
     * Reads one string resource in a given locale without changing the caller's context: the
     * configuration is copied, its locale is replaced, and a new configuration context is created
     * for the read. getText returns styled text, and toString flattens it to plain characters.
     */
    public static String getLocaleStringResource(Locale requestedLocale, int resourceId, Context context) {
        Configuration origConfig = context.getResources().getConfiguration();
        Configuration configuration = new Configuration(origConfig);
        configuration.setLocale(requestedLocale);

        Context localizedContext = context.createConfigurationContext(configuration);
        return localizedContext.getText(resourceId).toString();
    }


    //******* LIST_OF_PROVISION_ERROR_CODE *******
    private static final int ProvisionErrorCode_NoSubCode = 0;
    /**
     * Sub-codes read from the provisioning JSON "subcode" field. The numbering has gaps, and any
     * value without an entry in MAP_PROVISION_ERROR_CODE localizes to an empty string.
     */
    private static final int ProvisionErrorCode_DeleteDeviceIdFailed = 1001;
    private static final int ProvisionErrorCode_InvalidProvisionRequest = 1002;
    private static final int ProvisionErrorCode_ImeiNumberNotEnoughLength = 1003;
    private static final int ProvisionErrorCode_WrongServerAddress = 1004;
    private static final int ProvisionErrorCode_IncorrectCredentials = 1006;
    private static final int ProvisionErrorCode_AuthorizeCalibrateFailed = 1007;
    private static final int ProvisionErrorCode_CreateCalibrationFailed = 1008;
    private static final int ProvisionErrorCode_AuthorizeEndUserFailed = 1009;
    private static final int ProvisionErrorCode_DupplicateMacOrImei = 1011;
    private static final int ProvisionErrorCode_Unauthorize = 1012;
    private static final int ProvisionErrorCode_UserNotValid = 1014;
    private static final int ProvisionErrorCode_UserIsDisable = 1015;
    private static final int ProvisionErrorCode_DupplicateDeviceMacOrImei = 1016;
    private static final int ProvisionErrorCode_InternalError = 1017;
    private static final int ProvisionErrorCode_AccountProhibited = 1018;
    private static final int ProvisionErrorCode_DifferentDeviceProvision = 1019;
    private static final int ProvisionErrorCode_MaxDeviceReached = 1020;
    private static final int ProvisionErrorCode_ExtensionNotValid = 1021;
    private static final int ProvisionErrorCode_FullNumberNotValid = 1022;
    private static final int ProvisionErrorCode_UpdateUserInformationFail = 1024;
    private static final int ProvisionErrorCode_RequestNotSupport = 1025;
    private static final int ProvisionErrorCode_CreateCertificateFail = 1026;
    private static final int ProvisionErrorCode_CACertNotInstall = 1027;
    private static final int ProvisionErrorCode_GenerateCertFailed = 1028;
    private static final int ProvisionErrorCode_FindUserGroupFailed = 1029;
    private static final int ProvisionErrorCode_FindGroupPbxFailed = 1030;
    private static final int ProvisionErrorCode_FailAddUser = 1031;
    private static final int ProvisionErrorCode_ReadCertOrSerialFailed = 1032;
    private static final int ProvisionErrorCode_CellPhoneNumberNotValid = 1033;
    private static final int ProvisionErrorCode_ConfigRequestNull = 1034;
    private static final int ProvisionErrorCode_ConfigGetRequesNotSupport = 1035;
    private static final int ProvisionErrorCode_DeviceIdNotExist = 1036;
    private static final int ProvisionErrorCode_DeviceIdDifferentMac = 1037;
    private static final int ProvisionErrorCode_UserCurrentlyDisable = 1038;
    private static final int ProvisionErrorCode_ConfigSetRequestNull = 1039;
    /**
     * Maps a sub-code to its string resource; it is consulted after the FailAddUser special case,
     * and the result is formatted with param1 to param3. Each map here uses double-brace
     * initialisation, which creates an anonymous HashMap subclass; the maps are mutable but are
     * only read in this class.
     */
    private static final Map<Integer, Integer> MAP_PROVISION_ERROR_CODE = new HashMap<Integer, Integer>() {{
        // Code 0 is also what optInt returns for a missing subcode, so JSON without one still
        // produces the generic message.
        put(ProvisionErrorCode_NoSubCode, R.string.provision_error_something_wrong_message);
        put(ProvisionErrorCode_DeleteDeviceIdFailed , R.string.provision_error_delete_device_id_failed);
        put(ProvisionErrorCode_InvalidProvisionRequest, R.string.provision_error_invalid_request);
        put(ProvisionErrorCode_ImeiNumberNotEnoughLength, R.string.provision_error_imei_number_not_enough_length);
        put(ProvisionErrorCode_WrongServerAddress, R.string.provision_error_wrong_server_address);
        put(ProvisionErrorCode_IncorrectCredentials, R.string.provision_error_incorect_username_password);
        put(ProvisionErrorCode_AuthorizeCalibrateFailed, R.string.provision_error_authorize_calibrate_failed);
        put(ProvisionErrorCode_CreateCalibrationFailed, R.string.provision_error_create_calibrate_failed);
        put(ProvisionErrorCode_AuthorizeEndUserFailed, R.string.provision_error_authorize_end_user_failed);
        put(ProvisionErrorCode_DupplicateMacOrImei , R.string.provision_error_same_mac_address);
        put(ProvisionErrorCode_Unauthorize, R.string.provision_error_user_not_authorize);
        put(ProvisionErrorCode_UserNotValid, R.string.provision_error_not_valid_local_or_directory);
        put(ProvisionErrorCode_UserIsDisable, R.string.provision_error_user_is_disable);
        put(ProvisionErrorCode_DupplicateDeviceMacOrImei, R.string.provision_error_same_deviceid_mac_address);
        put(ProvisionErrorCode_InternalError, R.string.provision_error_internal);
        put(ProvisionErrorCode_AccountProhibited, R.string.provision_error_account_is_prohibited);
        put(ProvisionErrorCode_DifferentDeviceProvision, R.string.provision_error_difference_device);
        put(ProvisionErrorCode_MaxDeviceReached, R.string.provision_error_max_number_device_reach);
        put(ProvisionErrorCode_ExtensionNotValid, R.string.provision_error_phone_number_not_valid_enterprise_extension);
        put(ProvisionErrorCode_FullNumberNotValid, R.string.provision_error_phone_number_not_valid_enterprise_fullnumer);
        put(ProvisionErrorCode_UpdateUserInformationFail, R.string.provision_error_could_not_update_user);
        put(ProvisionErrorCode_RequestNotSupport, R.string.provision_error_not_supported_application);
        put(ProvisionErrorCode_CreateCertificateFail, R.string.provision_error_could_not_create_certificate);
        put(ProvisionErrorCode_CACertNotInstall, R.string.provision_error_ca_cer_not_installed);
        put(ProvisionErrorCode_GenerateCertFailed, R.string.provision_error_generate_cert_failed);
        put(ProvisionErrorCode_FindUserGroupFailed, R.string.provision_error_find_user_group_failed);
        put(ProvisionErrorCode_FindGroupPbxFailed,  R.string.provision_error_find_group_pbx_failed);
        // The null placeholder is never read for this code, because
        // getLocalizeProvisionErrorMessage returns before the lookup for 1031; a null value would
        // behave the same as a missing key anyway.
        put(ProvisionErrorCode_FailAddUser, null);
        put(ProvisionErrorCode_ReadCertOrSerialFailed, R.string.provision_error_read_cert_or_serial_failed);
        put(ProvisionErrorCode_CellPhoneNumberNotValid, R.string.provision_error_phone_number_not_valid);
        put(ProvisionErrorCode_ConfigRequestNull, R.string.provision_error_config_request_null);
        put(ProvisionErrorCode_ConfigGetRequesNotSupport, R.string.provision_error_config_get_request_not_support);
        put(ProvisionErrorCode_DeviceIdNotExist, R.string.provision_error_the_device_not_exist);
        put(ProvisionErrorCode_DeviceIdDifferentMac, R.string.provision_error_the_device_has_different_imei);
        put(ProvisionErrorCode_UserCurrentlyDisable, R.string.provision_error_user_disabled);
        put(ProvisionErrorCode_ConfigSetRequestNull, R.string.provision_error_config_set_request_null);
    }};

    /**
     * Picker labels for TYPE_PROVISION_SCREEN_CONTENT. Unlike the other maps, a label not listed
     * here is shown untranslated instead of blanked.
     */
    private static final Map<String, Integer> MAP_PROVISION_SCREEN_CONTENT = new HashMap<String, Integer>() {{
        put("Mitel Connect Development Cloud", R.string.unified_provision_picker_mitel_development_cloud);
        put("Mitel Connect Cloud", R.string.unified_provision_picker_mitel_cloud);
        put("Mitel On-Site", R.string.unified_provision_picker_mitel_onsite);
        put("MiCloud Connect Development (Cloud)", R.string.unified_provision_picker_micloud_connect_development);
        put("MiCloud Connect (Cloud)", R.string.unified_provision_picker_micloud_connect);
        put("MiVoice Connect (Premise)", R.string.unified_provision_picker_mivoice_connect);
        put("Sky (Cloud)", R.string.unified_provision_picker_sky_cloud);
        put("United States", R.string.unified_provision_picker_united_state);
        put("United Kingdom", R.string.unified_provision_picker_united_kingdom);
        put("Australia", R.string.unified_provision_picker_australia);
        put("Europe", R.string.unified_provision_picker_europe);
        put("Other", R.string.unified_provision_picker_other);
    }};


    /**
     * Exact UC server texts for TYPE_UC_SERVER_MESSAGE. Only surrounding whitespace is trimmed, so
     * case, inner punctuation and inner spacing must be identical.
     */
    private static final Map<String, Integer> MAP_UC_SERVER_MESSAGE = new HashMap<String, Integer>() {{
        put("Server Adapter is NULL", R.string.uc_error_server_adapter_null );
        put("Server Adapter Session is NULL. Check Presence ID",R.string.uc_error_server_adapter_session_null );
        put("Logon failed directly as the wrong password mark.", R.string.uc_error_wrong_password_mark);
        put("Session doesn't exist. Rejecting RAUC Request", R.string.uc_error_session_not_exist);
        put("Session Terminated", R.string.uc_error_session_terminate);
        put("RAUC request failed as session expired. Rejecting RAUC Request", R.string.uc_error_session_expire);
        put("The Session Doesn't exist on Adapter Side", R.string.uc_error_session_not_exist_on_adapter);
        put("Machine Action Receive Rejected", R.string.uc_error_machine_action_receive_rejected);
        put("Not a valid RAUC request. Rejecting RAUC Request", R.string.uc_error_request_not_valid);
        put("Failed to decode RAUC request", R.string.uc_error_decode_failed);
        put("Contact URI is NULL", R.string.uc_error_contact_uri_null);
        put("The groups doesn't exist in the request", R.string.uc_error_group_not_exist);
        put("Group Name is NULL", R.string.uc_error_group_name_null);
        put("Group ID is NULL", R.string.uc_error_group_id_null);
        put("Contact URI/Message is NULL", R.string.uc_error_contact_uri_or_message_null);
        put("Contact Message is NULL", R.string.uc_error_contact_message_null);
        put("Invalid Location Type", R.string.uc_error_invalid_location_type);
        put("No Location Detail for Custom Type", R.string.uc_error_no_location_detail);
        put("Cannot find IM Session. Terminating IM Session", R.string.uc_error_cannot_find_im_session);
        put("IPMS not found", R.string.uc_error_ipms_not_found);
        put("UC feature disabled for User", R.string.uc_error_uc_feature_disabled);
        put("Session ID mismatch", R.string.uc_error_session_id_mismatch);
        put("IM Server doesn't support to login without IM Enabled", R.string.uc_error_im_server_not_support);
        put("IMPS object not found", R.string.uc_error_imps_object_not_found);
        put("Password Null",    R.string.uc_error_password_null);
        put("LOGON Pending. Reject request", R.string.uc_error_logon_pending);
        put("Session will be removed after queued request sent", R.string.uc_error_session_will_removed);
        put("Session is Cleared",   R.string.uc_error_session_is_clear);
        put("Process Session Timeout", R.string.uc_error_process_session_time_out);
        put("State Machine Timeout", R.string.uc_error_state_machine_timeout);
        put("State Machine Connection Error", R.string.uc_error_state_machine_connection_error);
        put("HTTP Error Redirect Too Many", R.string.uc_error_http_error );

        put("Current Access Level is Invalid",  R.string.uc_error_access_level_invalid);
        put("New Access Level is Same with Current One", R.string.uc_error_new_access_level_is_same);
        put("Detect Abnormal Situation",    R.string.uc_error_detect_abnormal_situation);
        put("HTTP Error Bad Request", R.string.uc_error_http_error_bad_request );
        put("HTTP Error Internal Server Error", R.string.uc_error_internal_server_error );

        put("No Directory", R.string.uc_error_no_directory );
        put("Search Failed", R.string.uc_error_search_failed );

        put("Invalid Credentials", R.string.uc_error_invalid_credentials );
        put("Connection Error: User Disconnected", R.string.uc_error_user_disconnected );
        put("Connection Error: Not Connected", R.string.uc_error_not_connected );
        put("Connection Error: Compression Failed", R.string.uc_error_compression_failed );
        put("Connection Error: TLS Failed", R.string.uc_error_tls_failed );
        put("Connection Error: TLS Not Available", R.string.uc_error_tls_not_available );
        put("Connection Error: TLS Not Support Auth", R.string.uc_error_tls_not_support_auth );
        put("Connection Error: Out Of Memory", R.string.uc_error_out_of_memory );
        put("Connection Error: DNS Error", R.string.uc_error_dns_error );
        put("Connection Error: Connection refused", R.string.uc_error_connection_refused );
        put("Connection Error: Parse Error", R.string.uc_error_parse_error );
        put("Connection Error: IO Error", R.string.uc_error_io_error );
        put("Connection Error: Proxy No Supported Auth", R.string.uc_error_proxy_no_supported );
        put("Connection Error: Proxy Auth Failed", R.string.uc_error_proxy_auth_failed );
        put("Connection Error: Proxy Auth Required", R.string.uc_error_proxy_auth_require );
        put("Connection Error: Stream Closed", R.string.uc_error_stream_closed );
        put("Connection Error: Stream Version Error", R.string.uc_error_stream_version_error );
        put("Connection Error: Stream Error", R.string.uc_error_stream_error );
        // This key has two spaces after the colon, so only text with that same double space
        // matches it.
        put("Connection Error:  No Error", R.string.uc_error_no_error );
    }};

    /**
     * Session error texts for TYPE_ABC_SERVER_MESSAGE; any other text localizes to an empty
     * string.
     */
    private static final Map<String, Integer> MAP_ABC_SERVER_MESSAGE = new HashMap<String, Integer>() {{
        put("Incorrect password, please try again", R.string.abc_session_incorrect_password);
        put("New password does not meet the system requirements", R.string.abc_session_new_password_notmeet);
        put("Password has already been used", R.string.abc_session_password_used);
        put("Unprocessable entity", R.string.abc_session_unprocessable_entity);
        put("Parse json body error", R.string.abc_session_parse_json_error);
        put("User is disabled", R.string.abc_session_user_disable);
    }};

    /**
     * Caller-name labels for getLocalizeTextForCall, which replaces only whole-string matches.
     * "Anonymous" and "anonymous" are distinct keys with distinct resources, while "Auto
     * Attendant" and "Auto-Attendant" share one. getLocalizeNameForConference also uses "Unknown"
     * for a blank location, but there it is passed as a contact number.
     */
    private static final Map<String, Integer> MAP_CALLER_NAME = new HashMap<String, Integer>() {{
        put("Anonymous", R.string.caller_anonymous);
        put("anonymous", R.string.caller_anonymous_normal);
        put("WIRELESS CALLER", R.string.caller_wireless);
        put("Voice Mail Login", R.string.voicemail_translate_name_voicemail_login);
        put("Voice Mail", R.string.voicemail_translate_name_voicemail);
        put("Enterprise Voicemail", R.string.enterprise_voicemail);
        put("Backup Auto-Attendant", R.string.voicemail_translate_name_backup_auto_attendant);
        put("Auto Attendant", R.string.voicemail_translate_name_auto_attendant);
        put("Auto-Attendant", R.string.voicemail_translate_name_auto_attendant);
        put("Account Code Service", R.string.voicemail_translate_name_account_code_service);
        put("Extension", R.string.call_ext);
        put("Work", R.string.call_work);
        put("Mobile", R.string.call_cell);
        put("Home", R.string.call_home);
        put("Custom", R.string.custom);
        put("Unknown", R.string.unknown);
        put("Conference Ext.", R.string.conference_extension_short);
    }};

    /**
     * Connection descriptions, stages and socket errors. They serve both the
     * TYPE_CONNECTION_STATUS whole-string lookups and the per-part lookups in
     * getLocalizeConnectionStatusString.
     */
    private static final Map<String, Integer> MAP_CONNECTION_STATUS = new HashMap<String, Integer>() {{
        //First upper letter
        put("Local Wi-Fi", R.string.connection_description_local_wifi);
        put("Remote Wi-Fi", R.string.connection_description_remote_wifi);
        put("Wi-Fi", R.string.connection_description_wifi);

        //Begin with uppercase letter
        put("Contacting Server...", R.string.connection_stage_contacting_server);
        put("Creating Tunnel...", R.string.connection_stage_creating_tunnel);
        put("Registering with Server...", R.string.connection_stage_server_registering);
        put("Server Contacted...", R.string.connection_stage_server_contacted);
        put("SSL Authenticated...", R.string.connection_stage_ssl_authenticated);
        put("SSL Authenticating...", R.string.connection_stage_ssl_authenticating);
        put("SSL Connected...", R.string.connection_stage_ssl_connected);
        put("Transport Connected...", R.string.connection_stage_transport_connected);
        put("Transport Connecting...", R.string.connection_stage_transport_connecting);
        put("Tunnel Connected...", R.string.connection_stage_tunnel_connected);
        put("Tunnel Disconnecting...", R.string.connection_stage_tunnel_disconnecting);
        put("Tunnel Started...", R.string.connection_stage_tunnel_started);
        put("Tunnel Starting...", R.string.connection_stage_tunnel_starting);

        put("(unknown)", R.string.connection_description_unknown);
        put("App in background", R.string.connection_error_app_in_background);
        put("Authentication failed", R.string.connection_authentication_failed);
        put("Cell Data", R.string.connection_description_cell_data);
        put("Certificate error", R.string.connection_certificate_error);
        put("Certificate required", R.string.connection_error_certificate_required);
        put("Cipher error", R.string.connection_error_cipher);
        put("Connected", R.string.connection_stage_connected);
        put("Connection aborted", R.string.tunnel_error_connection_abort);
        put("Connection error", R.string.tunnel_connection_error);
        put("Connection problem or internal server error", R.string.connection_problem_or_internal_error);
        put("Corrupt RAST header", R.string.tunnel_error_corrupt_header);
        put("Corrupt RAST packet", R.string.tunnel_error_corrupt_packet);
        put("Error received from server", R.string.connection_error_received_from_server);
        put("Failed to connect", R.string.tunnel_error_failed_connect);
        put("Failed to create socket", R.string.tunnel_error_failed_to_create_socket);
        put("Failed to get socket name", R.string.tunnel_error_failed_to_get_socket_name);
        put("Invalid handle", R.string.connection_error_invalid_handle);
        put("Invalid protocol", R.string.tunnel_error_invalid_protocol);
        put("Invalid SIP state", R.string.connection_error_invalid_sip_state);
        put("Last error", R.string.last_error_string);
        put("Local error or TLS connection failed", R.string.local_error_failed_tls);
        put("Network connection problem", R.string.network_connection_problem);
        put("No connection", R.string.error_no_connection);
        put("Not Connected", R.string.error_not_connected);
        put("Not Provisioned", R.string.connection_stage_not_provisioned);
        put("Network changed", R.string.connection_error_network_changed);
        put("Out of memory", R.string.connection_error_out_of_memory);
        put("Out of threads", R.string.connection_error_out_of_threads);
        put("Registered with Server", R.string.connection_stage_server_registered);
        put("Registration error", R.string.connection_error_registration);
        put("Registration Failed", R.string.connection_stage_registration_failed);
        put("Secure tunnel could not be established", R.string.connection_error_secure_tunnel_not_established);
        put("Send failed", R.string.connection_error_send_failed);
        put("Sending failed", R.string.connection_error_sending_failed);
        put("Server Connection Error", R.string.connection_stage_server_connection_error);
        put("Server connection problem", R.string.connection_error_server_connection_problem);
        put("Server could not be reached", R.string.connection_error_server_not_reached);
        // Keys that differ only in letter case are separate entries with separate resources,
        // because every lookup is case-sensitive.
        put("Server Not Reachable", R.string.connection_stage_server_not_reachable);
        put("Server not Reachable", R.string.connection_stage_server_not_reachable_lowercase);
        put("SSL connection error", R.string.tunnel_error_ssl_connection);
        put("SSL Connection Failed", R.string.connection_stage_ssl_connection_failed);
        put("SSL failed", R.string.tunnel_error_ssl_failed);
        put("SSL write error", R.string.tunnel_error_ssl_write_error);
        put("Timed out while clearing the registration request", R.string.connection_error_timed_out_while_clearing);
        put("Timed out", R.string.connection_timed_out);
        put("Transport Connection Failed", R.string.connection_stage_transport_connecting_failed);
        put("Tunnel communication problem", R.string.connection_tunnel_communication_problem);
        put("Tunnel Error", R.string.connection_stage_tunnel_error);
        // The trailing colon means this key can match only whole-string lookups, since the
        // per-part path splits on ':'.
        put("Tunnel error:", R.string.connection_stage_tunnel_error_lowercase);
        put("Tunnel Failed", R.string.connection_stage_tunnel_failed);
        put("Tunnel Not Connected", R.string.connection_stage_tunnel_not_connected);
        put("Tunnel Timed Out", R.string.connection_stage_tunnel_timed_out);
        put("Unrecognized protocol", R.string.tunnel_error_unrecognized_protocol);
        put("Voice calls disabled for cell data", R.string.voice_call_disable_for_cell);
        put("Voice calls disabled for WiFi", R.string.voice_call_disable_for_wifi);

        // Socket error texts from the operating system, matched by exact wording like the entries
        // above.
        put("Permission denied", R.string.connection_description_permission_denied);
        put("Address already in use", R.string.connection_description_address_already_used);
        put("Cannot assign requested address", R.string.connection_description_cannot_assign_request_address);
        put("Address family not supported by protocol family", R.string.connection_description_address_family_not_support);
        put("Operation already in progress", R.string.connection_description_operation_already_in_progress);
        put("Software caused connection abort", R.string.connection_description_software_caused_connection_abort);
        put("Connection refused", R.string.connection_description_connection_refused);
        put("Connection reset by peer", R.string.connection_description_connection_reset_by_peer);
        put("Destination address required", R.string.connection_description_destination_address_required);
        put("Bad address", R.string.connection_description_bad_address);
        put("Host is down", R.string.connection_description_host_is_down);
        put("No route to host", R.string.connection_description_no_route_to_host);
        put("Operation now in progress", R.string.connection_description_operation_now_in_progess);
        put("Interrupted function call", R.string.connection_description_interupted_function_call);
        put("Invalid argument", R.string.connection_description_invalid_argrument);
        put("Socket is already connected", R.string.connection_description_socket_already_connect);
        put("Too many open files", R.string.connection_description_too_many_open_files);
        put("Message too long", R.string.connection_description_message_too_long);
        put("Network is down", R.string.connection_description_network_is_down);
        put("Network dropped connection on reset", R.string.connection_description_network_dropped);
        put("Network is unreachable", R.string.connection_description_network_unreachable);
        put("No buffer space available", R.string.connection_description_no_buffer_space);
        put("Bad protocol option", R.string.connection_description_bad_protocol_option);
        put("Socket is not connected", R.string.connection_description_socket_is_not_connected);
        put("Socket operation on non-socket", R.string.connection_description_socket_operation_non_socket);
        put("Operation not supported", R.string.connection_description_operation_not_supported);
        put("Protocol family not supported", R.string.connection_description_protocol_family_not_support);
        put("Too many processes", R.string.connection_description_too_many_processes);
        put("Protocol not supported", R.string.connection_description_protocol_not_supported);
        put("Protocol wrong type for socket", R.string.connection_description_protocol_wrong_type);
        put("Cannot send after socket shutdown", R.string.connection_description_cannot_send_socket_shutdown);
        put("Socket type not supported", R.string.connection_description_socket_type_not_supported);
        put("Connection timed out", R.string.connection_description_connection_timed_out);
        put("Resource temporarily unavailable", R.string.connection_description_resource_temp_unavailable);
        put("Host not found", R.string.connection_description_host_not_found);
        put("Specified event object handle is invalid", R.string.connection_description_specified_event_object_invalid);
        put("One or more parameters are invalid", R.string.connection_description_param_invalid);
        put("Invalid procedure table from service provider", R.string.connection_description_invalid_procedure);
        put("Invalid service provider version number", R.string.connection_description_invalid_service);
        put("Overlapped operations will complete later", R.string.connection_description_overlapped_operation);
        put("Overlapped I/O event object not in signaled state", R.string.connection_description_overlapped_io);
        put("Insufficient memory available", R.string.connection_description_insufficient_memory);
        put("Successful WSAStartup not yet performer", R.string.connection_description_successful_wsastartup);
        put("Valid name, no data record of requested type", R.string.connection_description_no_data_record);
        put("This is a non-recoverable error", R.string.connection_description_non_recoverable_error);
        put("Unable to initialize a service provider", R.string.connection_description_initialize_service_failed);
        put("System call failure", R.string.connection_description_system_call_failed);
        put("Network subsystem is unavailable", R.string.connection_description_subsystem_unavailable);
        put("Non-authoritative host not found", R.string.connection_description_non_auth_host_not_found);
        put("WINSOCK.DLL version out of range", R.string.connection_description_winsock_version_not_found);
        put("Graceful shutdown in progress", R.string.connection_description_graceful_shutdown);
        put("Overlapped operation aborted", R.string.connection_description_overlapped_operation_abort);
        put("Unknown WinSock error", R.string.connection_description_unknown_winsock_error);
    }};
}
