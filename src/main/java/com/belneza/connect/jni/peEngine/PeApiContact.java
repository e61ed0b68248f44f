package com.belneza.connect.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains contact information
 */

public class PeApiContact implements Parcelable{
	
	/** Relative priority of the contact from the user to whom it belongs.*/
	double 
	priority;
	
	/** The type of contact to which this document refers. Refer to {@link PeProfileContactType}*/
	int    

	type;
	/** The URL associated with this contact.*/
	String 
	url;
	
	/** Creates an empty contact */
	public PeApiContact(){
		// priority is left at 0.0 and type at 0. Only url gets an explicit default.
		super();
		
		this.url = "";
	}
	
	private PeApiContact(Parcel in){
		this.url = "";
		
		// Read order is priority, type, url. It must match writeToParcel.
		this.priority = in.readDouble();
		this.type = in.readInt();
		this.url = in.readString();
	}
	
	/** Copy constructor */
	public PeApiContact(PeApiContact another){
		this.url = "";
		
		// The url String is shared rather than duplicated. Java Strings cannot change in place.
		this.priority = another.priority;
		this.type = another.type;
		this.url = another.url;
	}
	
	/**
	 * url is stored as given, null included. Parcel.writeString and readString carry null through
	 * unchanged.
	 */
	public PeApiContact(double priority, int type, String url){
		this.priority = priority;
		this.type = type;
		this.url = url;
	}

	public double getPriority() {
		return priority;
	}

	public int getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public void setPriority(double priority) {
		this.priority = priority;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(priority);
		out.writeInt(type);
		out.writeString(url);
	}
	
	public static final Parcelable.Creator<PeApiContact> CREATOR
			= new Parcelable.Creator<PeApiContact>() {
		public PeApiContact createFromParcel(Parcel in) {
			return new PeApiContact(in);
		}

		public PeApiContact[] newArray(int size) {
			return new PeApiContact[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

}
