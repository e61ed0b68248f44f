/*
 * Holds one buddy operation (query, key, access level, group ids, active flag, buddy handle) and
 * moves it across a Parcel. writeToParcel and the private Parcel constructor must keep the same
 * field order, with the group array sent as a count followed by one int per entry.
 */
package com.belneza.connect.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

public class PeApiBuddyOperation implements Parcelable {
	int		query;
	String	key;
	int		access_level;
	short[] group;
	int		active;
	int		buddy_handle;

	/**
	 * active and buddy_handle stay at 0 here, while the other fields start at -1 or empty and all
	 * 20 group slots start at -1.
	 */
	public PeApiBuddyOperation () {
		this.query = -1;
		this.key = "";
		this.access_level = -1;
		this.group = new short[20];
		for (int i = 0; i < this.group.length; i++) {
			this.group[i] = -1;
		}
	}

	public int getQuery () {
		return this.query;
	}

	public String getKey () {
		return this.key;
	}

	public int getAccessLevel () {
		return this.access_level;
	}

	public int getActive () {
		return this.active;
	}

	public int getBuddyHandle () {
		return this.buddy_handle;
	}

	public short[] getGroup () {
		return this.group;
	}

	public void setQuery(int query) {
		this.query = query;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setAccessLevel(int accessLevel) {
		this.access_level = accessLevel;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public void setBuddyHandle(int buddyHandle) {
		this.buddy_handle = buddyHandle;
	}

	public void setGroup(short[] group) {
		this.group = group;
	}

	private PeApiBuddyOperation (Parcel in) {
		this.query			= in.readInt();
		this.key			= in.readString();
		this.access_level	= in.readInt();
		this.active			= in.readInt();
		this.buddy_handle	= in.readInt();

		// A negative count gives an empty array, and the loop below then runs zero times, so
		// nothing more is read.
		int 
		nGroupSize =		in.readInt();
		this.group = new short[nGroupSize > 0 ? nGroupSize : 0];
		for (int i = 0; i < nGroupSize; i++) {
			// Each entry travels as an int and is cut back to short here; writeToParcel widens it,
			// so values come back unchanged.
			this.group[i] = (short) in.readInt();
		}
	}

	@Override
	public void writeToParcel (Parcel out, int flags) {
		out.writeInt(this.query);
		out.writeString(this.key);
		out.writeInt(this.access_level);
		out.writeInt(this.active);
		out.writeInt(this.buddy_handle);

		// group must be non-null here, since its length is written as the count the reader
		// expects.
		out.writeInt (this.group.length);
		for (int i = 0; i < this.group.length; i++)
			out.writeInt(this.group[i]);
	}

	public static final Parcelable.Creator<PeApiBuddyOperation> CREATOR
		= new Parcelable.Creator<PeApiBuddyOperation>() {
			public PeApiBuddyOperation createFromParcel (Parcel in) {
				return new PeApiBuddyOperation(in);
			}

			public PeApiBuddyOperation[] newArray (int size) {
				return new PeApiBuddyOperation[size];
			}
	};

	@Override
	public int describeContents () {
		return 0;
	}
}
