/*
 * Holds a group's short ids uid and sid plus a display name, and moves them across a Parcel. The
 * Parcel carries sid before uid, each widened to int, then the name; the private Parcel
 * constructor reads them back in that same order and casts each id back to short.
 */
package com.belneza.connect.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

public class PeApiGroup implements Parcelable {

	short uid;
	short sid;
	String display_name;

	public PeApiGroup(){
		this.sid = -1;
		this.uid = -1;
		this.display_name = "";
	}

	public PeApiGroup(String display_name, short sid, short uid) {
		this.sid = sid;
		this.uid = uid;
		// A null name is stored as an empty string, matching the default constructor and
		// setDisplayName.
		if (display_name != null) {
			this.display_name = new String(display_name);
		} else {
			this.display_name = "";
		}
	}
	
	/**
	 * Copy constructor
	 */
	public PeApiGroup(PeApiGroup from) {
		this.uid = from.uid;
		this.sid = from.sid;
		// from.display_name must be non-null, since new String throws a NullPointerException on
		// null.
		this.display_name = new String(from.display_name);
	}
	public short getUid() {
		return this.uid;
	}
	public short getSid() {
		return this.sid;
	}
	public String getDisplayName() {
		return this.display_name;
	}
	public void setUid(short uid){
		this.uid = uid;
	}
	public void setSid(short sid){
		this.sid = sid;
	}
	public void setDisplayName(String disp){
		if(disp == null)
			disp = "";
		this.display_name = disp;
	}

	//reading from parcel
	private PeApiGroup(Parcel in){
		this.sid =(short) in.readInt();
		this.uid = (short) in.readInt();
		this.display_name = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.sid);
		out.writeInt(this.uid);
		out.writeString(this.display_name);
	}

	public static final Parcelable.Creator<PeApiGroup> CREATOR
	= new Parcelable.Creator<PeApiGroup>() {
		public PeApiGroup createFromParcel(Parcel in) {
			return new PeApiGroup(in);
		}

		public PeApiGroup[] newArray(int size) {
			return new PeApiGroup[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

}
