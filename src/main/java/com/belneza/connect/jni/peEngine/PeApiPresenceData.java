package com.belneza.connect.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Structure that describes the presence data.
 */
public class PeApiPresenceData implements Parcelable {

	/** Handle to a buddy object */
	int  	
	buddy_handle;

	/** Entity of the Buddy associated with this presence data*/
	String 
	entity = "";

	/** Tuple containing presence information */
	PeApiTuple tuple;
	
	/**
	 * buddy_handle starts at 0, and tuple starts null.
	 */
	PeApiPresenceData(){
		this.entity = "";
		this.tuple = null;
	}

	private PeApiPresenceData(Parcel in){
		this.buddy_handle = in.readInt();
		this.entity = in.readString();
		// tuple comes back null if it was written as null.
		this.tuple = in.readParcelable(PeApiTuple.class.getClassLoader());
	}

	PeApiPresenceData(PeApiPresenceData another){
		this.buddy_handle =another.buddy_handle;
		// A null entity on the source leaves the field at "".
		if(another.entity != null) this.entity =another.entity;
		// A non-null tuple is duplicated through PeApiTuple's copy constructor rather than shared.
		this.tuple = another.tuple != null ? new PeApiTuple(another.tuple) : null;
	}

	public int getBuddyHandle() {
		return buddy_handle;
	}


	public String getEntity() {
		return entity;
	}


	public PeApiTuple getTuple() {
		return tuple;
	}


	public void setBuddyHandle(int buddy_handle) {
		this.buddy_handle = buddy_handle;
	}


	public void setEntity(String entity) {
		this.entity = entity;
	}


	public void setTuple(PeApiTuple tuple) {
		this.tuple = tuple;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order is buddy_handle, entity, tuple, matching the Parcel constructor.
		out.writeInt(this.buddy_handle);
		out.writeString(this.entity);
		out.writeParcelable(this.tuple,flags);
	}


	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<PeApiPresenceData> CREATOR
	= new Parcelable.Creator<PeApiPresenceData>() {
		public PeApiPresenceData createFromParcel(Parcel in) {
			return new PeApiPresenceData(in);
		}

		public PeApiPresenceData[] newArray(int size) {
			return new PeApiPresenceData[size];
		}
	};


}
