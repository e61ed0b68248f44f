/*
 * Holds one entry of a video index: the title, URL and help screen as given, plus the resolution
 * and the minimum and maximum app versions. Those last three are parsed from strings by
 * VideoResolution.parse and AppVersion.parse, both in the constructor and in the string setters.
 * equals and hashCode use the same six fields and count two nulls as equal. clone builds a copy by
 * turning the parsed fields back into strings and parsing them again.
 */
package com.belneza.connect;

/**
 * Holds information for an individual video file.
 * 
 */
public class Video implements Cloneable {
	
	private String title;
	private String url;
	private VideoResolution resolution;
	private String helpScreen;
	private AppVersion minVersion;
	private AppVersion maxVersion;
	
	
	/**
	 * Leaves every field null.
	 */
	public Video()
	{
		
	}
	
	/*
	 * No helpscreen parameter.
	 */
	public Video (String t, String u, String r)
	{
		// Passes null for the help screen and both version limits.
		this(t,u,r,null, null, null);
	}
	
	/*
	 * Constructor. The resolution and version strings are parsed into their
	 * VideoResolution and AppVersion values.
	 */
	public Video(String t, String u, String r, String h, String min, String max)
	{
		this.title = t;
		this.url = u;
		this.resolution = VideoResolution.parse(r);
		this.helpScreen = h;
		this.minVersion = AppVersion.parse(min);
		this.maxVersion = AppVersion.parse(max);
	}


	public String getTitle() {
		return title;
	}


	public void setTitle(String title) {
		this.title = title;
	}


	public String getUrl() {
		return url;
	}


	public void setUrl(String url) {
		this.url = url;
	}


	public VideoResolution getResolution() {
		return resolution;
	}


	public void setResolution(String r) {
		resolution = VideoResolution.parse(r);
	}


	public String getHelpScreen() {
		return helpScreen;
	}


	public void setHelpScreen(String helpScreen) {
		this.helpScreen = helpScreen;
	}

	public AppVersion getMinVersion() {
		return minVersion;
	}
	
	public void setMinVersion(String minver) {
		minVersion = AppVersion.parse(minver);
	}
	
	public AppVersion getMaxVersion() {
		return maxVersion;
	}
	
	public void setMaxVersion(String maxver) {
		maxVersion = AppVersion.parse(maxver);
	}
	
	@Override
	public boolean equals(Object o) {
		// General null check, and type comparison (via instanceof fails for null)
		if ( o == this ) return true;
		if ( !(o instanceof Video) ) return false;

		// Type cast and field comparison
		Video that = (Video) o;
		// Two Videos are equal when each field is either null in both or equal by its own equals.
		return (this.title == null ? that.title == null : this.title.equals(that.title))
				&& (this.url == null ? that.url == null : this.url.equals(that.url))
				&& (this.resolution == null ? that.resolution == null : this.resolution.equals(that.resolution))
				&& (this.helpScreen == null ? that.helpScreen == null : this.helpScreen.equals(that.helpScreen))
				&& (this.minVersion == null ? that.minVersion == null : this.minVersion.equals(that.minVersion))
				&& (this.maxVersion == null ? that.maxVersion == null : this.maxVersion.equals(that.maxVersion));
	}
	@Override
	public int hashCode() {
		// Uses the same six fields as equals, starting at 17 and multiplying by 31 for each field,
		// with a null field adding 0, so equal Videos get equal hashes; int overflow wraps
		// silently.
		int hash = 17;
		hash = 31 * hash + (null == title ? 0 : title.hashCode());
		hash = 31 * hash + (null == url ? 0 : url.hashCode());
		hash = 31 * hash + (null == resolution ? 0 : resolution.hashCode());
		hash = 31 * hash + (null == helpScreen ? 0 : helpScreen.hashCode());
		hash = 31 * hash + (null == minVersion ? 0 : minVersion.hashCode());
		hash = 31 * hash + (null == maxVersion ? 0 : maxVersion.hashCode());
		return hash;
	}
	@Override
	public String toString() {
		return this.getClass().getName() + "[title=" + title + ", url=" + url
				+ ", resolution=" + resolution + ", helpScreen=" + helpScreen +
				"minVersion=" + minVersion + "maxVersion=" + maxVersion + "]";
	}
	@Override
	protected Video clone() throws CloneNotSupportedException {
		// Builds the copy through the constructor rather than super.clone(), so it never throws
		// CloneNotSupportedException itself; the copy equals the source only if parse accepts what
		// toString produces.
		Video theClone = new Video(
			title, url, resolution != null ? resolution.toString() : null, helpScreen, minVersion != null ? minVersion.toString() : null, maxVersion != null ? maxVersion.toString() : null
		);
		return theClone;
	}
}
