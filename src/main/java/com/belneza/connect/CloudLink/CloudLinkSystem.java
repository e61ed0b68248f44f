package com.belneza.connect.CloudLink;

import android.text.TextUtils;

import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;

/**
 * The CloudLink deployments. Each has the ABC server address a user provisions against and the
 * cloud host its REST services live on. The current system is the one whose cloud host is saved in
 * config (cloudlinkHost); any other saved host (for example "http://127.0.0.1:8080") is
 * OTHER_DEVELOPMENT, whose services live on that host.
 */
public enum CloudLinkSystem {
	ST_PRODUCTION("abc.belneza.example", "cloud.belneza.example"),
	ST_PUSH_DEV("abc.push-dev.belneza.example", "cloud.push-dev.belneza.example"),
	ST_PUSH_PRODUCTION("abc.push.belneza.example", "cloud.push.belneza.example"),
	UK("abc.uk.belneza.example", "cloud.uk.belneza.example"),
	UK_DEV("abc.uk-dev.belneza.example", "cloud.uk-dev.belneza.example"),
	AUS("abc.au.belneza.example", "cloud.au.belneza.example"),
	AUS_DEV("abc.au-dev.belneza.example", "cloud.au-dev.belneza.example"),
	OTHER_DEVELOPMENT("", "");

	public static final CloudLinkSystem[] CLOUDLINK_READY_SYSTEMS = {UK, UK_DEV, AUS, AUS_DEV};

	private final String abcServerAddress;
	private final String cloudHost;

	CloudLinkSystem(String abcServerAddress, String cloudHost) {
		this.abcServerAddress = abcServerAddress;
		this.cloudHost = cloudHost;
	}

	private static String savedHost() {
		return configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CLOUDLINK_HOST, "");
	}

	/**
	 * No saved host means ST_PRODUCTION.
	 */
	public static CloudLinkSystem getSystem() {
		String host = savedHost();
		if (TextUtils.isEmpty(host)) {
			return ST_PRODUCTION;
		}
		for (CloudLinkSystem system : values()) {
			if (host.equals(system.cloudHost)) {
				return system;
			}
		}
		return OTHER_DEVELOPMENT;
	}

	/**
	 * The system whose ABC server has this address (trimmed, any case); OTHER_DEVELOPMENT if none.
	 */
	public static CloudLinkSystem fromServerAddress(String address) {
		for (CloudLinkSystem system : values()) {
			if (address != null && system.abcServerAddress.equalsIgnoreCase(address.trim())) {
				return system;
			}
		}
		return OTHER_DEVELOPMENT;
	}

	public static boolean isDevelopmentSystem() {
		CloudLinkSystem system = getSystem();
		return system == ST_PUSH_DEV || system == UK_DEV || system == AUS_DEV || system == OTHER_DEVELOPMENT;
	}

	/**
	 * OTHER_DEVELOPMENT has no host of its own, so the saved one stays.
	 */
	public void saveToConfig() {
		if (this != OTHER_DEVELOPMENT) {
			configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CLOUDLINK_HOST, cloudHost);
		}
	}

	private String baseUrl() {
		String host = this == OTHER_DEVELOPMENT ? savedHost() : cloudHost;
		return host.contains("://") ? host : "https://" + host;
	}

	public String getAuthUrl() {
		return baseUrl() + "/auth";
	}

	public String getAdminUrl() {
		return baseUrl() + "/admin";
	}

	public String getNotifyUrl() {
		return baseUrl() + "/notifications";
	}

	public String getClientId() {
		return "connect-android";
	}

	public String getVOIPAppId() {
		return "connect-android-voip";
	}

	public String getAbcServerAddress() {
		return abcServerAddress;
	}
}
