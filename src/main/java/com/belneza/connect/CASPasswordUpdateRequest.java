package com.belneza.connect;

import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.jni.transmgr.TransMgrApi;

/**
 * CAS credentials typed into the CAS login dialog for the user's account (userId). update() gives
 * them to the server, keeps them as the CAS user name and password, and hands them to a CAS login
 * waiting for the dialog.
 */
public class CASPasswordUpdateRequest extends RAMRRequest {
	private String userId = "";
	private String casId = "";
	private String password = "";

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setCasId(String casId) {
		this.casId = casId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Returns false when the server rejects the update; nothing is stored then.
	 */
	public boolean update() {
		if (TransMgrApi.CASPasswordUpdate(userId, casId, password) != 0) {
			return false;
		}
		configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USR_NAME, casId);
		configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USR_PASSWD, AxUtils.encryptData(password));
		configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USRER_PASSWORD_SAVE, 1);
		CASCredentials credentials = RADialerApp.theApp.credentials;
		if (credentials != null) {
			credentials.notifyOK(casId, password);
		}
		return true;
	}
}
