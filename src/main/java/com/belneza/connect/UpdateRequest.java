/*
 * Asks the transaction manager whether an app image newer than the device's current version
 * exists, and records the outcome in fields that the getters read afterwards. Call
 * checkForUpdate() first: until a response is stored, getImageVersion() reports the device's own
 * version, and the image URL stays empty unless setImageUrl() sets it.
 */
package com.belneza.connect;

import com.belneza.connect.jni.transmgr.RacImageUrlRsp;
import com.belneza.connect.jni.transmgr.TransMgrApi;

public class UpdateRequest extends RAMRRequest {

    public static final int NO_NEW_VERSION = -2;


    private String apkUrl = "";  // the url to download new apk
    /**
     * This is 0 after a success or before any check and -1 when no response came back. It is
     * NO_NEW_VERSION when the server reports status 0 but no update, and otherwise the server's
     * nonzero status.
     */
    private int checkUpdateResult = 0;
    private String checkUpdateFailedReason = null;
    RacImageUrlRsp racImageUrlRsp = null;
    public int getCheckUpdateResult()
    {
	return checkUpdateResult;
    }
    
    public String getCheckUpdateFailedReason()
    {
	return checkUpdateFailedReason;
    }
    
    public String getImageVersion() {
		String currentImageVersion = RegisterService.getService().getAxDevice().getAppVersion();
		if (racImageUrlRsp != null) {
			currentImageVersion = racImageUrlRsp.getImageVersion();
		}
		return currentImageVersion;
	}

    public void setImageUrl(String imageUrl)
    {
	apkUrl = imageUrl;
    }

    public String getImageUrl()
    {
        return apkUrl;
    }


    public boolean checkForUpdate()
    {
    	String currentVersion = RegisterService.getService().getAxDevice().getAppVersion();
		
		racImageUrlRsp = TransMgrApi.GetRacImageUrlProxy(null, 0, currentVersion);
		if (racImageUrlRsp == null) {
			checkUpdateResult = -1;
			checkUpdateFailedReason = "No RAMP response returned!";
			return false;
		}
		
		// Status 0 means the query succeeded; only then does isUpdateAvailable() choose between
		// storing the image URL and NO_NEW_VERSION.
		if (racImageUrlRsp.getStatus() == 0){
			if (racImageUrlRsp.isUpdateAvailable()) {
				checkUpdateResult = 0;
				apkUrl = racImageUrlRsp.getImageUrl();
				return true;
			} else {
		    	checkUpdateResult = NO_NEW_VERSION;
		    	checkUpdateFailedReason = RegisterService.getService().getString(R.string.alert_dialog_update_no_new_image);
		        return false;
			}
		} else {
			checkUpdateResult = racImageUrlRsp.getStatus();
			checkUpdateFailedReason = racImageUrlRsp.getReason();
		}
		return false;
    }
        
}
