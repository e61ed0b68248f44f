/*
 * Holds one tuple of status integers, identifiers, a group array, a contact list and text fields,
 * and moves it across Android Parcel boundaries. Parcel is a positional stream with no field
 * names. So writeToParcel and the private Parcel constructor must handle the fields in exactly the
 * same sequence, and CREATOR gives the framework that constructor. The copy constructor builds new
 * group and contact containers, so the new tuple does not share them with its source.
 */
package com.belneza.connect.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PeApiTuple implements Parcelable{
    int basic_status;
	int im_state;
	int device;
	int activity;
	int location;
	String id = "";
	String display_name = "";
	/**
	 * The default constructor fixes this at 20 slots. setGroup can replace it with an array of any
	 * length, and the parcel form carries whatever length it has.
	 */
	short[] group;
	List<PeApiContact> contacts;
	String  custom= "";
	String  note = "";
	String  timestamp = "";
	
	
	public PeApiTuple() {
		super();
		// Each of the 20 slots starts at -1 rather than Java's default 0.
		this.group = new short[20];
		for(int i=0; i<this.group.length; i++)
			this.group[i] = -1;
		this.contacts = new ArrayList<PeApiContact>();
	}
	
	private PeApiTuple(Parcel in) {
		super();
		this.id = in.readString();
		this.display_name = in.readString();
		// The length prefix written by writeToParcel sizes the array, so a group of any length
		// round-trips; a default tuple arrives with 20 entries.
		int size = in.readInt();
		this.group = new short[size];
		for(int i=0; i<size; i++)
			this.group[i] = (short) in.readInt();
		this.basic_status = in.readInt();
		this.im_state = in.readInt();
		this.device = in.readInt();
		this.activity = in.readInt();
		this.location = in.readInt();
		this.custom = in.readString();
		// readTypedList fills an existing list, so the list must exist before the call; it
		// rebuilds each element through PeApiContact.CREATOR, matching writeTypedList.
		this.contacts = new ArrayList<PeApiContact>();
		in.readTypedList(this.contacts, PeApiContact.CREATOR);
		this.note = in.readString();
		this.timestamp = in.readString();
	}
	
	public PeApiTuple(PeApiTuple tuple) {
		super();
		this.id = tuple.id;
		this.display_name = tuple.display_name;
		// A fresh array means later edits to either tuple's group do not reach the other.
		this.group = new short[tuple.group.length];
		for(int i=0; i<this.group.length; i++)
			this.group[i] = tuple.group[i];
		this.basic_status = tuple.basic_status;
		this.im_state = tuple.im_state;
		this.device = tuple.device;
		this.activity = tuple.activity;
		this.location = tuple.location;
		this.custom = tuple.custom;
		this.contacts = new ArrayList<PeApiContact>();
		// Each contact goes through PeApiContact's copy constructor, so the two lists hold
		// distinct objects; the source's contacts list must be non-null.
		for(int i=0; i<tuple.contacts.size(); i++)
			this.contacts.add(new PeApiContact(tuple.contacts.get(i)));
		this.note = tuple.note;
		this.timestamp = tuple.timestamp;
	}
	
	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return display_name;
	}
	
	/**
	 * Returns the internal array itself, so writes to it change this tuple.
	 */
	public short[] getGroup() {
		return group;
	}
	
	public int getBasicStatus() {
		return basic_status;
	}
	
	public int getImState() {
		return im_state;
	}
	
	public int getDevice() {
		return device;
	}
	
	public int getActivity() {
		return activity;
	}
	
	public int getLocation() {
		return location;
	}
	
	public String getCustom() {
		return custom;
	}
	
	public List<PeApiContact> getContacts() {
		return contacts;
	}
	
	public String getNote() {
		return note;
	}
	
	public String setTimestamp() {
		return timestamp;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDisplayName(String display_name) {
		this.display_name = display_name;
	}

	/**
	 * Stores the caller's array as is, so caller and tuple share it.
	 */
	public void setGroup(short[] group) {
		this.group = group;
	}
	
	public void setBasicStatic(int basic_status) {
		this.basic_status = basic_status;
	}
	
	public void setImState(int im_state) {
		this.im_state = im_state;
	}
	
	public void setDevice(int device) {
		this.device = device;
	}
	
	public void setActivity(int activity) {
		this.activity = activity;
	}
	
	public void setLocation(int location) {
		this.location = location;
	}
	
	public void setCustom(String custom) {
		this.custom = custom;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setContacts(List<PeApiContact> contacts) {
		this.contacts = contacts;
	}
	
	public void addContact(PeApiContact contact) {
		this.contacts.add(contact);
	}

	public void addContact(double uri, int mediaType, String format) {
		this.contacts.add(new PeApiContact(uri, mediaType, format));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(display_name);
		dest.writeInt(group.length);
		for(int i=0; i<group.length; i++)
			dest.writeInt(group[i]);
		dest.writeInt(basic_status);
		dest.writeInt(im_state);
		dest.writeInt(device);
		dest.writeInt(activity);
		dest.writeInt(location);
		dest.writeString(custom);
		dest.writeTypedList(contacts);
		dest.writeString(note);
		dest.writeString(timestamp);
		
	}
	
	public static final Parcelable.Creator<PeApiTuple> CREATOR = new Parcelable.Creator<PeApiTuple>() {
		public PeApiTuple createFromParcel(Parcel in) {
            return new PeApiTuple(in); 
        }

        public PeApiTuple[] newArray(int size) {
            return new PeApiTuple[size];
        }
	};
}
