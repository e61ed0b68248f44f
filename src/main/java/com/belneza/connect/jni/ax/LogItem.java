package com.belneza.connect.jni.ax;

/**
 * One log group of the engine logger: the short name used as the log tag and the group's bit in
 * the logging group mask.
 */
public class LogItem {
	private final String mAbbr;
	private final int mBitMask;

	public LogItem(String abbr, int bitMask) {
		mAbbr = abbr;
		mBitMask = bitMask;
	}

	public int getBitMask() {
		return mBitMask;
	}

	public String getAbbr() {
		return mAbbr;
	}
}
