/*
 * Key strings for saved account settings: the server address, the server and CAS ports, the user
 * name and the password.
 */
package com.belneza.cas.network.android;

public class UserDefaults {
	public static final String kUserDefaultAccountServerAddress = "UserDefaultAccountServerAddress";
	public static final String kUserDefaultAccountServerPort = "UserDefaultAccountServerPort";
	public static final String kUserDefaultAccountCASPort = "UserDefaultAccountCASPort";
	public static final String kUserDefaultAccountUserName = "UserDefaultAccountUserName";
	public static final String kUserDefaultAccountPassword = "UserDefaultAccountPassword";
}
