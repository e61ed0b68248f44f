/*
 * Requests Android runtime permissions one at a time, from a fixed required list and an on-demand
 * optional list. Whether each permission was already asked is stored in the "RADialerSharedPref"
 * preferences under "ASK_" plus the permission name. checkAndRequestPermissions builds the list
 * still to grant and either requests its first unasked entry or shows a dialog that leads to app
 * settings. Each request result must then reach verifyPermissions, which marks the permission as
 * asked, trims the list, and then requests the next entry, clears the list or shows the dialog.
 * One shared instance holds the current Activity, Context and preferences, and an Activity or the
 * service must have supplied the preferences before any asked flag is read.
 */
package com.belneza.connect.manager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belneza.connect.ProvisionActivity;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RegisterService;
import com.belneza.connect.jni.ax.AxLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class AppPermissionManager {

    /**
     * Each permission gets its own sequential request code, used to match the request result.
     * PERMISSION_REQUEST_LIST is requested first, OPTIONAL_PERMISSION_LIST is requested on demand.
     */
    int idx = 1;    // 0 is reserved for not-need-to-verify case
    /**
     * Field initializers run in order, so the required entries get codes 1 to 5 and the optional
     * ones 6 to 8; for example, READ_PHONE_STATE is 1 and CAMERA is 7. The ad hoc requests below
     * use 99, which matches no entry.
     */
    private ArrayList<Permission> m_PERMISSION_REQUEST_LIST = new ArrayList<>(Arrays.asList(
            new Permission(Manifest.permission.READ_PHONE_STATE, idx++, true),
            new Permission(Manifest.permission.RECORD_AUDIO, idx++, true),
            new Permission(Manifest.permission.POST_NOTIFICATIONS, idx++, false),
            new Permission(Manifest.permission.CALL_PHONE, idx++, false),
            new Permission(Manifest.permission.READ_CALENDAR, idx++, false)));

    /**
     * These are never added to the need-to-grant list and are requested only through the
     * checkAndAsk methods.
     */
    private ArrayList<Permission> m_OPTIONAL_PERMISSION_LIST = new ArrayList<>(Arrays.asList(
            new Permission(Manifest.permission.READ_CONTACTS, idx++, false),
            new Permission(Manifest.permission.CAMERA, idx++, false),
            new Permission(Manifest.permission.READ_CALL_LOG, idx++, false)));

    /**
     * Stays null until checkAndRequestPermissions runs and is set back to null once everything is
     * granted. While it is null, verifyPermissions only records asked flags.
     */
    private ArrayList<Permission> mNeedToGrantPermissionList;

    // instance of AppPermissionManager
    private static AppPermissionManager mInstance = null;

    private Activity mActivity = null;
    private Context mCtx = null;

    private SharedPreferences mSharedPreferences;

    /**
     * Request code 0 and the result "no need to verify yet" share the value 0 but are used in
     * different places.
     */
    public static final int REQUEST_CODE_NO_NEED_TO_VERIFY = 0;
    public static final int VERIFY_RESULT_NO_NEED_TO_VERIFY_YET = 0;
    public static final int VERIFY_RESULT_GO_NEXT_REQUEST = -2;
    public static final int VERIFY_RESULT_NOT_OK_TO_GO_NEXT = -1;
    public static final int VERIFY_RESULT_ALL_PERMISSIONS_GRANTED = 1;
    public static final int VERIFY_RESULT_OK_TO_GO_NEXT = 2;


    /**
     * A null activity keeps the previously stored one, because updateInstance ignores null.
     */
    public static AppPermissionManager getInstance(final Activity outActivity) {
        if (mInstance == null) {
            mInstance = new AppPermissionManager();
        }
        mInstance.updateInstance(outActivity);
        return mInstance;
    }

    /**
     * Only the Context is replaced. The preferences used for asked flags are set only by
     * updateInstance.
     */
    public static AppPermissionManager getInstanceWithContext(final Context outCtx) {
        if (mInstance == null) {
            mInstance = new AppPermissionManager();
        }
        mInstance.updateContext(outCtx);
        return mInstance;
    }

    /**
     * Passing null creates the instance if needed but keeps whatever Activity and preferences it
     * already holds.
     */
    public static AppPermissionManager getCurrentInstance() {
        return getInstance(null);
    }

    public void updateContext(Context ctx) {
        mCtx = ctx;
    }

    public void updateInstance(Activity newActivity) {
        if (newActivity != null) {
            mActivity = newActivity;
            mSharedPreferences = mActivity.getSharedPreferences("RADialerSharedPref", Context.MODE_PRIVATE);
        }
        // Both paths open the same preferences file, so asked flags are shared. This fallback
        // needs RegisterService.getService() to be non-null.
        if(mSharedPreferences == null) {
            //If RADialer is killed and service running, update context with service context
            mSharedPreferences = RegisterService.getService().getSharedPreferences("RADialerSharedPref", Context.MODE_PRIVATE);
        }
    }

    /**
     * Only writes to the log and needs mActivity to be set. The list includes
     * WRITE_EXTERNAL_STORAGE, which is never requested.
     */
    private void checkAndPrintLogAllPermissionsNeeded() {
        String[] perLst = {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALENDAR,
                Manifest.permission.CAMERA
        };

        for(String per : perLst) {
            int permissionCheck = ContextCompat.checkSelfPermission(mActivity, per);
            // Only check and print log at this moment
            boolean isPermissionAlreadyAsked = isPermissionAlreadyAsked(per);
            AxLog.d("AppPermissionManager.checkAndPrintLogAllPermissionsNeeded() permission: " + per + " - permissionCheck:" + permissionCheck + " - isPermissionAlreadyAsked:" + isPermissionAlreadyAsked + "\n");
        }
    }

    /***********************************************************
     *
     * Collects the required permissions that still need to be granted and
     * requests them one by one, or shows the settings dialog when a must-have
     * permission was already denied.
     *
     * Returns true when nothing needs to be requested.
     ************************************************************/
    public boolean checkAndRequestPermissions() {
        // print log the permissions
        checkAndPrintLogAllPermissionsNeeded();
        
        // The list is a fresh copy, so removing entries leaves the master list intact. The
        // Permission objects are shared, though, so a neverAskAgain flag set in verifyPermissions
        // still counts on the next run.
        mNeedToGrantPermissionList = new ArrayList<>();
        mNeedToGrantPermissionList.addAll(m_PERMISSION_REQUEST_LIST);

        boolean needCheck = true;
        boolean missingMustHavePermission = false;
        // Walking backwards lets remove(i) drop an entry without shifting the ones not yet
        // visited.
        for(int i = (mNeedToGrantPermissionList.size() - 1); i >= 0; i--) {
            Permission per = mNeedToGrantPermissionList.get(i);
            int permissionCheck = ContextCompat.checkSelfPermission(mActivity, per.permision);
            boolean isPermissionAlreadyAsked = isPermissionAlreadyAsked(per.permision);

            // Once a denied must-have is found this guard keeps the flag true. For example, if
            // RECORD_AUDIO was asked and denied, the flag becomes true and the settings dialog
            // replaces any request.
            if((missingMustHavePermission == false) && per.mustHave) {
                if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    missingMustHavePermission = false;
                } else {
                    /**
                     * Not-currently-have case
                     * - Don't need to check twice
                     * - Set this to true in case the must-have permission was already asked and denied, or the user chose 'never ask again' (neverAskAgain)
                     */
                    if(isPermissionAlreadyAsked || per.neverAskAgain) {
                        missingMustHavePermission = true;
                    } else {
                        // Not asked yet
                        missingMustHavePermission = false;
                    }
                }
            }

            /**
             * 1) Have-already case (doesn't care about asked or not)
             * 2) User has chosen 'never ask again' for this permission
             * 3) Not-currently-have case for an optional permission that we have already asked
             */
            if((permissionCheck == PackageManager.PERMISSION_GRANTED) || per.neverAskAgain || (isPermissionAlreadyAsked && (per.mustHave == false))) {
                // Remove it from the list, no need to verify now
                mNeedToGrantPermissionList.remove(i);
            }
        }

        // For example, if everything is granted except CALL_PHONE, which was never asked, the list
        // is [CALL_PHONE], the method returns false, and CALL_PHONE is requested with code 4. An
        // empty list returns true and requests nothing.
        if(mNeedToGrantPermissionList.size() != 0) {
            needCheck = false;
        } else {
            needCheck = true;
        }

        if(!needCheck) {
            // A must-have that was already refused takes priority over any entry that is still
            // requestable.
            if(missingMustHavePermission) {
                displayRequireMustPermission();
            } else {
                requestNextPermission();
            }
        }

        return needCheck;
    }

    /**
     * Requests only the first entry not yet marked as asked, in list order, and does nothing when
     * every entry was asked. The answer arrives through the Activity's permission-result callback
     * and is matched in verifyPermissions by request code.
     */
    private void requestNextPermission() {
        int listSize = (mNeedToGrantPermissionList == null) ? 0 : mNeedToGrantPermissionList.size();
        if(listSize > 0) {
            Permission permission = null;
            Iterator<Permission> it = mNeedToGrantPermissionList.iterator();
            while(it.hasNext()) {
                Permission next = it.next();
                // The asked flag is written only in verifyPermissions, so an entry whose result
                // never came back is picked again.
                if( isPermissionAlreadyAsked(next.permision) == true ) {
                    // We have asked permission
                } else {
                    // Have not asked yet
                    permission = next;
                    break;
                }
            }
            if(permission != null) {
                /* This call the function that will ask runtime permission */
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{permission.permision},
                        permission.permissionRequest);
            }
        }
    }

    /**
     * Looks only at the required list's must-have entries and stops at the first one not granted.
     * It returns true when there are none.
     */
    public boolean areAllMustPermissionsGranted() {
        boolean allGranted = true;
        for (Permission permission : m_PERMISSION_REQUEST_LIST) {
            if (permission.mustHave) {
                allGranted = isPermissionAllowed(permission.permision);
                if (!allGranted) {
                    break;
                }
            }
        }

        return allGranted;
    }
    
    /**
     * With no Activity stored, this tries ProvisionActivity, then RADialer, then the service
     * Context, and keeps what it finds for later calls. If none exists, the check stays -1, which
     * equals PERMISSION_DENIED, so the result is false.
     */
    private boolean isPermissionAllowed(String permissionName) {
        int permissionCheck = -1;
        
        if(mActivity == null) {
            if(ProvisionActivity.getContext() != null) {
                mActivity = ProvisionActivity.getContext();
            } else if (RADialer.getInstance() != null) {
                mActivity = RADialer.getInstance();
            } else if (RegisterService.getService() != null){
                mCtx = RegisterService.getService();
            }
        }
        
        if(mActivity != null) {
            permissionCheck = ContextCompat.checkSelfPermission(mActivity, permissionName);
        } else if (mCtx != null) {
            permissionCheck = ContextCompat.checkSelfPermission(mCtx, permissionName);
        }

        boolean granted = (permissionCheck == PackageManager.PERMISSION_GRANTED);

        return granted;
    }
    
    public boolean isReadCalendarPermissionAllowed() {
        return isPermissionAllowed(Manifest.permission.READ_CALENDAR);
    }
    
    public boolean isReadContactsPermissionAllowed() {
        return isPermissionAllowed(Manifest.permission.READ_CONTACTS);
    }

    public boolean isCameraPermissionAllowed() {
        return isPermissionAllowed(Manifest.permission.CAMERA);
    }
    
    public boolean isRecordAudioPermissionAllowed() {
        return isPermissionAllowed(Manifest.permission.RECORD_AUDIO);
    }
    
    public boolean isReadCallLogPermissionAllowed() {
        return isPermissionAllowed(Manifest.permission.READ_CALL_LOG);
    }

    public boolean isReadPhoneStatePermissionAllowed() {
        return isPermissionAllowed(Manifest.permission.READ_PHONE_STATE);
    }

    public boolean isReadSmsStatePermissionAllowed() {
        return isPermissionAllowed(Manifest.permission.READ_SMS);
    }

    public boolean isReadPhoneNumberPermissionAllowed() {
        return isPermissionAllowed(Manifest.permission.READ_PHONE_NUMBERS);
    }
    
    /**
     * Returns true when the permission is NOT granted, so each is...Granted wrapper below is true
     * when that permission is missing.
     */
    public boolean checkSelfPermission(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }
    
    public boolean isReadPhoneStatePermissionGranted(Context context) {
        return checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    public boolean isReadSmsStatePermissionGranted(Context context) {
        return checkSelfPermission(context, Manifest.permission.READ_SMS);
    }

    public boolean isReadPhoneNumberPermissionGranted(Context context) {
        return checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS);
    }
    
    public boolean isAccessFineLocationPermissionGranted(Context context) {
        return checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Prompts at most once, since the asked flag is set when the result comes in and only
     * resetOptionalPermission clears it. Code 99 matches no list entry in verifyPermissions.
     */
    public void checkAndAskForReadContactsPermission() {
        String permission = Manifest.permission.READ_CONTACTS;
        boolean isPermissionAlreadyAsked = isPermissionAlreadyAsked(permission);
        if(!isPermissionAlreadyAsked) {
            /* This call the function that will ask runtime permission */
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{permission},
                    99);
        }
    }

    /**
     * The pending action and its data are stored before the asked check, so they are kept even
     * when no prompt is shown. Actions other than 0 and 2 store only the action value.
     */
    public void checkAndAskForCameraPermission(int newCameraPermissionAction, String data) {
        if(!RADialer.mIsSupportVideo) {
            AxLog.d("AppPermissionManager.checkAndAskForCameraPermission(): User already denied it\n");
            return;
        }

        RegisterService.getService().getVideoManager().setPendingCameraPermissionAction(newCameraPermissionAction);
        if(newCameraPermissionAction == 0) { //MakeCall
            /* data is peer called ID */
            RegisterService.getService().getVideoManager().setPendingCameraPermissionMakeVideoCall(data);

        } else if(newCameraPermissionAction == 2) { //AcceptCall
            /* data is callid - int */
            int callid = -1;
            try{
                // A value that is not a number, such as "abc", leaves callid at -1, and -1 is
                // still passed on.
                callid = Integer.parseInt(data);
            } catch (Exception e) {
            }

            RegisterService.getService().getVideoManager().setPendingCameraPermissionAcceptIncomingAddVideo(callid);
        }

        boolean isPermissionAlreadyAsked = isPermissionAlreadyAsked(Manifest.permission.CAMERA);
        if(!isPermissionAlreadyAsked) {
            /* This call the function that will ask runtime permission */
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.CAMERA},
                    99);
        }
    }

    public boolean isCameraPermissionAlreadyAsked() {
        return isPermissionAlreadyAsked(Manifest.permission.CAMERA);
    }

    public void checkAndAskForReadCallLogPermission() {
        String permission = Manifest.permission.READ_CALL_LOG;
        boolean isPermissionAlreadyAsked = isPermissionAlreadyAsked(permission);
        if(!isPermissionAlreadyAsked) {
            /* This call the function that will ask runtime permission */
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{permission},
                    99);
        }
    }

    /**
     * Both buttons finish the current Activity; the positive one first opens this app's system
     * settings page via a package: URI.
     */
    public void displayRequireMustPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(R.string.require_must_permission)
                .setPositiveButton(R.string.open_setting, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Open the app's settings page so the user can grant the permissions
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
                        intent.setData(uri);
                        mActivity.startActivity(intent);

                        // and finish this Activity
                        mActivity.finish();
                    }
                })
                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        mActivity.finish();
                    }
                })
                ;

        AlertDialog dialog = builder.create();
        // Touching outside will not dismiss the dialog, so the user has to pick one of the two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Maps the remaining list to a result. Null gives NOT_OK. Empty gives ALL_GRANTED, or NOT_OK
     * when a must-have is not granted. Any entry
     * not yet asked gives GO_NEXT_REQUEST. Otherwise the result is OK_TO_GO_NEXT or NOT_OK,
     * depending on the must-haves.
     */
    private int getVerifyPermissionResult() {
        int result = VERIFY_RESULT_NOT_OK_TO_GO_NEXT;

        if(mNeedToGrantPermissionList == null) {
            return VERIFY_RESULT_NOT_OK_TO_GO_NEXT;
        }

        if(mNeedToGrantPermissionList.size() == 0) {
            // Nothing left to request; all granted only if every must-have is granted
            result = areAllMustPermissionsGranted() ? VERIFY_RESULT_ALL_PERMISSIONS_GRANTED : VERIFY_RESULT_NOT_OK_TO_GO_NEXT;
        } else {
            // For example, if the list is [CALL_PHONE], CALL_PHONE was already asked, and both
            // must-haves are granted, the result is OK_TO_GO_NEXT. If CALL_PHONE has not been
            // asked yet, the result is GO_NEXT_REQUEST.
            boolean allAlreadyAsked = true;
            Iterator<Permission> it = mNeedToGrantPermissionList.iterator();
            while(it.hasNext()) {
                Permission permission = it.next();
                if( isPermissionAlreadyAsked(permission.permision) == true ) {
                    // We have asked permission
                } else {
                    // Have not asked yet
                    allAlreadyAsked = false;
                    break;
                }
            }
            if(allAlreadyAsked) {
                if(areAllMustPermissionsGranted() == true) {
                    result = VERIFY_RESULT_OK_TO_GO_NEXT;
                } else {
                    result = VERIFY_RESULT_NOT_OK_TO_GO_NEXT;
                }
            } else {
                result = VERIFY_RESULT_GO_NEXT_REQUEST;
            }
        }

        return result;
    }

    /**
     * Optional permissions that are already granted keep their flag. Only the ungranted ones are
     * reset, so the checkAndAsk methods will prompt for them again.
     */
    public void resetOptionalPermission() {
        /**
         * Reset ASKED state in the sharedPreferences
         */
        Iterator<Permission> it = m_OPTIONAL_PERMISSION_LIST.iterator();
        while(it.hasNext()) {
            Permission permission = it.next();
            boolean isPermissionAllowed = isPermissionAllowed(permission.permision);
            if( isPermissionAllowed == false ) {
                markPermissionNotAsked(permission.permision);
            }
        }
    }

    private void markPermissionNotAsked(String permission) {
        // For example, the CAMERA key is "ASK_android.permission.CAMERA"; the same prefix is used
        // when marking and reading.
        String markPermisionKey = "ASK_" + permission;

        SharedPreferences.Editor mSharedPrefEditor = mSharedPreferences.edit();
        mSharedPrefEditor.putBoolean(markPermisionKey, false);
        // commit writes synchronously, so the flag is stored before any following read.
        mSharedPrefEditor.commit();
    }

    private void markPermissionAlreadyAsked(String permission) {
        String markPermisionKey = "ASK_" + permission;

        SharedPreferences.Editor mSharedPrefEditor = mSharedPreferences.edit();
        mSharedPrefEditor.putBoolean(markPermisionKey, true);
        mSharedPrefEditor.commit();
    }

    private boolean isPermissionAlreadyAsked(String permission) {
        String markPermisionKey = "ASK_" + permission;

        // A permission that was never marked reads as not asked.
        boolean isAlreadyAskedPermission = mSharedPreferences.getBoolean(markPermisionKey, false);

        return isAlreadyAskedPermission;
    }

    /**
     * Every permission in the result is marked as asked first, whatever the request code is. This
     * includes code 99 and code 0. permissions must therefore be non-null.
     */
    public int verifyPermissions(int requestCode,
                                   String permissions[], int[] grantResults) {
        for(String permission : permissions) {
            markPermissionAlreadyAsked(permission);
        }

        if((mNeedToGrantPermissionList != null) && (requestCode != REQUEST_CODE_NO_NEED_TO_VERIFY)) {
            // Only the first result is checked, because each request here carries a single
            // permission.
            boolean isGranted = (grantResults != null && grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) ?
                    true : false;

            String permissionStr = null;
            Iterator<Permission> it = mNeedToGrantPermissionList.iterator();
            while(it.hasNext()) {
                Permission permission = it.next();
                if(permission.permissionRequest != requestCode) {
                    //Not the current request anymore, continue to next one
                    continue;
                } else {
                    permissionStr = permission.permision;
                    // A false rationale answer after the result is recorded as never-ask-again. It
                    // is also false when the permission was granted, but that entry is removed
                    // anyway.
                    boolean isShouldShowRequestPermissionRationaleForThisPermission = mActivity.shouldShowRequestPermissionRationale(permissionStr);
                    permission.neverAskAgain = !isShouldShowRequestPermissionRationaleForThisPermission;

                    if(isGranted || isShouldShowRequestPermissionRationaleForThisPermission == false) {
                        // Remove this Permission from the list
                        mNeedToGrantPermissionList.remove(permission);
                    } else {
                        // Nothing to do because the user denied the permission without choosing 'never ask again'
                    }
                    break; // OK to break the loop
                }
            }

            // A code that matches no entry, such as 99, skips the loop, but the whole list is
            // still evaluated here and can trigger a request or the dialog.
            int permissionResult = getVerifyPermissionResult();
            AxLog.d("AppPermissionManager.verifyPermissions(): permissionStr:" + permissionStr + " - requestCode: " + requestCode + " - isGranted:" + isGranted + " - getPermissionResult:" + permissionResult + "\n");

            switch (permissionResult) {
                case VERIFY_RESULT_GO_NEXT_REQUEST:
                    requestNextPermission();
                    break;
                case VERIFY_RESULT_ALL_PERMISSIONS_GRANTED:
                    // Well Done, go ahead next steps
                    mNeedToGrantPermissionList = null;
                    break;
                case VERIFY_RESULT_OK_TO_GO_NEXT:
                    // Nothing to do
                    break;
                case VERIFY_RESULT_NOT_OK_TO_GO_NEXT:
                    displayRequireMustPermission();
                    break;
                default:
                    break;
            }

            return permissionResult;
        } else {
            // Nothing to verify
            return VERIFY_RESULT_NO_NEED_TO_VERIFY_YET;
        }
    }

    /**
     * neverAskAgain is the only field changed after construction; verifyPermissions sets it and
     * checkAndRequestPermissions reads it.
     */
    public class Permission {
        public String permision;
        public int permissionRequest;
        public boolean mustHave;
        public boolean neverAskAgain = false;

        public Permission(String permission, int perRequest, boolean must) {
            permision = permission;
            permissionRequest = perRequest;
            mustHave = must;
        }
    }
}
