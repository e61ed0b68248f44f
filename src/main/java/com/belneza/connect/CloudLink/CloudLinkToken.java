package com.belneza.connect.CloudLink;

import android.text.TextUtils;

import com.belneza.connect.RADialerApp;
import com.belneza.connect.abc.AbcTicket;
import com.belneza.connect.jni.transmgr.AbcTicketRsp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tokens from the CloudLink token server: the bearer access token, the refresh token, the expiry
 * time (from expires_in, in seconds) and, when scope "abc" was asked for, the ABC ticket (JSON).
 */
public class CloudLinkToken {
	public static final CloudLinkToken EMPTY = new CloudLinkToken("", "", 0, "");

	private String accessToken;
	private String refreshToken;
	private long expiresAt;
	private String abcTicket;

	private CloudLinkToken(String accessToken, String refreshToken, long expiresAt, String abcTicket) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.expiresAt = expiresAt;
		this.abcTicket = abcTicket;
	}

	/**
	 * Parses the token server's reply; a valid token is saved locally. Anything unreadable gives
	 * EMPTY.
	 */
	public static CloudLinkToken fromServer(String response) {
		try {
			JSONObject json = new JSONObject(response);
			CloudLinkToken token = new CloudLinkToken(json.optString("access_token"), json.optString("refresh_token"),
					System.currentTimeMillis() + json.optLong("expires_in") * 1000, json.optString("abc"));
			if (token.isValid()) {
				token.saveToLocal();
			}
			return token;
		} catch (JSONException | NullPointerException e) {
			return EMPTY;
		}
	}

	public static CloudLinkToken fromLocal() {
		try {
			JSONObject json = new JSONObject(prefs().getToken());
			return new CloudLinkToken(json.optString("access_token"), json.optString("refresh_token"),
					json.optLong("expires_at"), json.optString("abc"));
		} catch (JSONException e) {
			return EMPTY;
		}
	}

	public void saveToLocal() {
		try {
			prefs().setToken(new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken)
					.put("expires_at", expiresAt).put("abc", abcTicket).toString());
		} catch (JSONException e) {
		}
	}

	private static CloudLinkPreferences prefs() {
		return new CloudLinkPreferences(RADialerApp.theApp);
	}

	/**
	 * Marks the saved token as expired, so the next authenticate refreshes it.
	 */
	public void invalidate() {
		expiresAt = 0;
		saveToLocal();
	}

	public boolean isExpired() {
		return System.currentTimeMillis() >= expiresAt;
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(accessToken);
	}

	/**
	 * The Authorization header value.
	 */
	public String getAccessToken() {
		return "Bearer " + accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getABCTicket() {
		return abcTicket;
	}

	public AbcTicket getAbcTicketObject() {
		return new AbcTicket(abcTicket);
	}

	public AbcTicketRsp getAbcTicketRspObject() {
		AbcTicketRsp rsp = new AbcTicketRsp();
		rsp.setCode(TextUtils.isEmpty(abcTicket) ? AbcTicketRsp.CasReturnCode_InvalidTicket : AbcTicketRsp.CasReturnCode_Ok);
		rsp.setTicket(abcTicket);
		return rsp;
	}
}
