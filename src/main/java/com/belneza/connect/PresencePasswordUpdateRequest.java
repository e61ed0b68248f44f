/*
 * Updates the presence password through the presence UI engine and, on success, saves the presence
 * ID and password settings in the configuration manager. Callers set the fields with the setters,
 * call update, then read getRequestResult. The engine is stopped before the update and started
 * again whether or not the update succeeds. When the presence ID differs from the one stored
 * before, the local IM database, the filter and order settings and the saved display name are
 * reset first.
 */
package com.belneza.connect;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belneza.connect.IMDatabase.IMDatabase;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.jni.peEngine.PeApi;

public class PresencePasswordUpdateRequest extends RAMRRequest {

	/**
	 * Stays false until update runs and the engine reports success.
	 */
	private boolean updatePasswordRequestResult = false;

	private String userId = "";
	private String presenceId = "";
	private String password = "";
	private boolean rememberPassword = false;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setPresenceId(String presenceId) {
		this.presenceId = presenceId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setRememberPassword(boolean rememberAccount) {
		this.rememberPassword = rememberAccount;
	}

	public boolean getRequestResult() {
		return updatePasswordRequestResult;
	}

	public String getUserId() {
		return userId;
	}

	public String getPresenceId() {
		return presenceId;
	}

	public String getPassword() {
		return password;
	}

	public boolean isRememberPassword() {
		return rememberPassword;
	}

	// Stops the PE engine while the password is updated and starts it again afterwards
	public void update() {
		RegisterService service = RegisterService.getService();
		PeApi peApi = service.getPeApi();
		peApi.Stop(false);
		updatePasswordRequestResult = service.getUIEngine().getPeUIEngine().updatePresencePassword(userId, presenceId, password);
		
		if (updatePasswordRequestResult == true) {
			String prev_presenceId = configMgr.getStringValue(
					configMgr.RAConfigGroupPeEngine,
					configParams.RA_S_PE_USRER_NAME);
			// A missing stored ID counts as a change, so the first successful update also resets
			// the local data.
			if(prev_presenceId==null || !prev_presenceId.equals(presenceId)){
				IMDatabase databaseInstance = IMDatabase.getInstance();
				databaseInstance.deleteDatabase();
				databaseInstance.closeDatabase();
				RegisterService.getService().getUIEngine().getPeUIEngine().resetFilterAndOrder();
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RegisterService.getService()).edit();
				// Putting null removes the key from shared preferences.
				editor.putString("self_presence_display_name", null);
				editor.commit();
			}
			// The new ID is written only after the comparison, because the check needs the
			// previous value.
			configMgr.setStringValue(configMgr.RAConfigGroupPeEngine,
					configParams.RA_S_PE_USRER_NAME, presenceId);
			
			if (rememberPassword) {
				// The password is stored only when remembering is requested, and then only in
				// encrypted form.
				String encryptedPassword = AxUtils.encryptData(password);
				configMgr.setStringValue(configMgr.RAConfigGroupPeEngine,
						configParams.RA_S_PE_USRER_PASSWORD,
						encryptedPassword);
			} else {
				configMgr.setStringValue(configMgr.RAConfigGroupPeEngine,
						configParams.RA_S_PE_USRER_PASSWORD,
						"");
			}

			// The save flag is stored as 1 or 0 to match rememberPassword.
			configMgr
					.setIntValue(configMgr.RAConfigGroupPeEngine,
							configParams.RA_I_PE_USRER_PASSWORD_SAVE,
							rememberPassword? 1L:0L);
		}

		// This runs on both paths, so a failed update still restarts the engine.
		peApi.Start();
	}
}
