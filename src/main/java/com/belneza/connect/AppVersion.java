/*
 * Holds a four-part dotted version number (major.minor.sub.build) and compares versions part by
 * part. parse builds one from a string, filling absent or unparsable parts with 0, and a version
 * whose parts are all 0 counts as invalid.
 */
package com.belneza.connect;

public class AppVersion {

	private static final int PART_COUNT = 4;
	int[] components = new int[PART_COUNT];

	public AppVersion(int major, int minor, int sub, int build) {
		components[0] = major;
		components[1] = minor;
		components[2] = sub;
		components[3] = build;
	}

	private AppVersion(String[] parts) {
		int partCount = Math.min(parts.length, PART_COUNT);
		for (int i = 0; i < partCount; i++) {
			try {
				components[i] = Integer.parseInt(parts[i]);
			} catch (NumberFormatException nfe) {
				components[i] = 0;
				break;
			}
		}
	}

	public static AppVersion parse(String appVersion) {

		if (appVersion == null)
			return new AppVersion(0, 0, 0, 0);
		else
			return new AppVersion(appVersion.split("\\."));
	}

	public boolean isValid() {

		for (int i = 0; i < PART_COUNT; i++)
			if (components[i] != 0)
				return true;

		return false;
	}

	public int getMajor() {

		return components[0];
	}

	public void setMajor(int major) {

		components[0] = major;
	}

	public int getMinor() {

		return components[1];
	}

	public void setMinor(int minor) {

		components[1] = minor;
	}

	public int getSub() {

		return components[2];
	}

	public void setSub(int sub) {

		components[2] = sub;
	}

	public int getBuild() {

		return components[3];
	}

	public void setBuild(int build) {

		components[3] = build;
	}

	public boolean isLessThan(AppVersion other) {

		for (int i = 0; i < PART_COUNT; i++) {

			if (this.components[i] < other.components[i])
				return true;
			else if (this.components[i] > other.components[i])
				return false;
		}

		return false;
	}

	public AppVersion clone() throws CloneNotSupportedException {
		
		return new AppVersion(components[0], components[1], components[2], components[3]);
	}
	
	@Override
	public boolean equals(Object other) {
		
		if (this == other)
			return true;
		
		if (!(other instanceof AppVersion))
			return false;
		
		AppVersion otherVer = (AppVersion)other;
		for (int i = 0; i < PART_COUNT; i++) {
			
			if (this.components[i] != otherVer.components[i])
				return false;
		}
		
		return true;
	}
	
	/**
	 * Combines the same four parts that equals compares, so equal versions hash alike.
	 */
	@Override
	public int hashCode() {
		
		int hash = 17;
		hash = 31 * hash + components[0];
		hash = 31 * hash + components[1];
		hash = 31 * hash + components[2];
		hash = 31 * hash + components[3];
		
		return hash;
	}
	
	@Override
	public String toString() {

		return components[0] + "." + components[1] + "." + components[2] + "." + components[3];
	}
}
