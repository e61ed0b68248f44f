/*
 * Carries a CloudLink user's ids and SMS flag between server JSON, the native config store in the
 * common group, and in-memory objects. fromServer parses the JSON, saves it over the stored copy,
 * and sets a dialer flag. It then asks CloudLinkHelper to refresh SMR configurations only when the
 * new user is valid and its ids differ from the stored user read before the save. The SMS flag is
 * stored as the integer 1 or 0.
 */
package com.belneza.connect.CloudLink;

import android.text.TextUtils;

import com.belneza.connect.RADialer;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;

import org.json.JSONObject;

public class CloudLinkUser {
    private static final String FIELD_PHONE_SMS_ENABLED = "phoneSmsEnabled";

    private static final String FIELD_ACCOUNT_ID = "accountId";

    private static final String FIELD_USER_ID = "userId";

    private String userId;

    private String accountId;

    private boolean phoneSmsEnabled;

    public CloudLinkUser() {
    }

    public CloudLinkUser(final String userId, final String accountId, final boolean phoneSmsEnabled) {
        this.userId = userId;
        this.accountId = accountId;
        this.phoneSmsEnabled = phoneSmsEnabled;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(final String accountId) {
        this.accountId = accountId;
    }

    public boolean isPhoneSmsEnabled() {
        return phoneSmsEnabled;
    }

    public void setPhoneSmsEnabled(boolean phoneSmsEnabled) {
        this.phoneSmsEnabled = phoneSmsEnabled;
    }

    /**
     * Absent keys default to empty strings and 0, so a never-saved user comes back invalid rather
     * than null. Any positive stored integer counts as enabled.
     */
    public static CloudLinkUser fromConfig() {
        return new CloudLinkUser(
            configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CLOUDLINK_USER_ID, ""),
            configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CLOUDLINK_ACCOUNT_ID, ""),
            (configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_CLOUDLINK_PHONE_SMS_ENABLED, 0L) > 0));
    }

    /**
     * Writing 1 or 0 matches fromConfig's greater-than-zero test, so the flag round-trips.
     */
    public void saveConfig() {
        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CLOUDLINK_USER_ID, getUserId());
        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CLOUDLINK_ACCOUNT_ID, getAccountId());
        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_CLOUDLINK_PHONE_SMS_ENABLED,
                isPhoneSmsEnabled() ? 1L : 0L);
    }

    /**
     * Writes the same defaults fromConfig uses for absent keys, so a later fromConfig yields an
     * invalid user.
     */
    public static void deleteConfig() {
        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CLOUDLINK_USER_ID, "");
        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CLOUDLINK_ACCOUNT_ID, "");
        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_CLOUDLINK_PHONE_SMS_ENABLED, 0L);
    }

    public static CloudLinkUser fromServer(final JSONObject json) {
        // Must be read before saveConfig below, or the comparison would see the new values and
        // never trigger a refresh.
        CloudLinkUser oldCloudLinkUser = fromConfig();
        CloudLinkUser newCloudLinkUser = new CloudLinkUser(json.optString(FIELD_USER_ID, ""),
                json.optString(FIELD_ACCOUNT_ID, ""),
                json.optBoolean(FIELD_PHONE_SMS_ENABLED, false));
        newCloudLinkUser.saveConfig();
        RADialer.mIsCloudLinkUserInfoRefreshed = true;
        // Only refresh SMR configurations when the stored user actually changed
        if (newCloudLinkUser.isValid() && !newCloudLinkUser.compare(oldCloudLinkUser)) {
            CloudLinkHelper.getInstance().doRefreshSMRConfigurations();
        }
        return newCloudLinkUser;
    }

    /**
     * Both ids must be non-empty; for example, userId "u1" with accountId "" is invalid.
     */
    public boolean isValid() {
        return (!TextUtils.isEmpty(userId)) && (!TextUtils.isEmpty(accountId));
    }

    /**
     * The SMS flag is left out, so a change to that flag alone does not trigger an SMR refresh in
     * fromServer.
     */
    public boolean compare(final CloudLinkUser other) {
        return (this.userId.equals(other.getUserId()))
                && (this.accountId.equals(other.getAccountId()));
    }
}
