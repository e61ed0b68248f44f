/*
 * Parcelable holder for a URI, a display name and an acknowledged flag, as returned in lists by
 * PeApi.GetListPeApiAckData. It is written and read in the fixed order uri, display_name, flag.
 */
package com.belneza.connect.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

public class PeApiAckData implements Parcelable {
	String uri;
	String display_name;
	boolean acknowleged;

	public static final Parcelable.Creator<PeApiAckData> CREATOR = new Parcelable.Creator<PeApiAckData>() {
		public PeApiAckData createFromParcel(Parcel in) {
			return new PeApiAckData(in);
		}

		public PeApiAckData[] newArray(int size) {
			return new PeApiAckData[size];
		}
	};

	public PeApiAckData(String uri, String display_name, boolean acknowleged) {
		this.uri = uri;
		this.display_name = display_name;
		this.acknowleged = acknowleged;
	}

	/**
	 * Strings start empty rather than null and the flag stays false.
	 */
	public PeApiAckData() {
			display_name = "";
			uri = "";
	}

	public String getUri() {
		return uri;
	}

	public String getDisplayName() {
		return display_name;
	}

	public boolean getAcknowleged() {
		return acknowleged;
	}
	
	public void setUri(String uri){
		this.uri=uri;
	}
	
	public void setDisplayName(String display_name){
		this.display_name=display_name;
	}
	
	public void setAcknowleged(boolean acknowleged){
		this.acknowleged=acknowleged;
	}

	private PeApiAckData(Parcel in) {
		this.uri = in.readString();
		this.display_name = in.readString();
		// Only 1 reads back as true; writeToParcel writes 1 or 0, and the reads must keep the same
		// order as the writes.
		this.acknowleged = (in.readInt() == 1) ? true : false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(display_name);
		dest.writeInt(acknowleged ? 1 : 0);

	}
}
