/*
 * Holds a composing state and the list of buddies it concerns, and passes both across a Parcel as
 * an int followed by a typed list rebuilt with PeApiBuddy.CREATOR. The no-argument constructor
 * starts with state -1 and an empty list.
 */
package com.belneza.connect.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Structure that describes IM composing.
 */
public class PeApiIMComposing implements Parcelable {
	/** Composing state **/
	int state;

	/** List of buddy objects associated with the session */
	List <PeApiBuddy> buddies;

	public PeApiIMComposing(int state, List<PeApiBuddy> buddies) {
		super();
		this.state = state;
		// Stores the caller's list itself, not a copy, so later addBuddy calls change that list
		// and a null list makes addBuddy throw.
		this.buddies = buddies;
	}

	/** Creates an empty IM Composing session */
	public PeApiIMComposing() {
		super();

		this.state = -1;
		this.buddies=new ArrayList<PeApiBuddy> ();
	}

	public int getState() {
		return state;
	}

	public List<PeApiBuddy>  getBuddies() {
		return buddies;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setBuddies(List<PeApiBuddy> buddies) {
		this.buddies = buddies;
	}

	public void addBuddy(PeApiBuddy buddy){
		this.buddies.add(buddy);
	}

	private PeApiIMComposing(Parcel in){
		this.state = in.readInt();

		// readTypedList fills the list it is given, so an empty ArrayList is created first.
		this.buddies=new ArrayList<PeApiBuddy> ();
		in.readTypedList(this.buddies,PeApiBuddy.CREATOR);

	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.state);
		out.writeTypedList(buddies);
	}

	public static final Parcelable.Creator<PeApiIMComposing> CREATOR
	= new Parcelable.Creator<PeApiIMComposing>() {
		public PeApiIMComposing createFromParcel(Parcel in) {
			return new PeApiIMComposing(in);
		}

		public PeApiIMComposing[] newArray(int size) {
			return new PeApiIMComposing[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
