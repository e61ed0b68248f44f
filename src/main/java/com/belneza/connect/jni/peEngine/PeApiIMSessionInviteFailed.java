/*
 * Holds an error code, its text and a list of buddies, and sends them over a Parcel as int, string
 * and typed list in that order; the private Parcel constructor reads them back in the same order,
 * rebuilding buddies with PeApiBuddy.CREATOR. The no-argument constructor starts with error 0, an
 * empty reason and an empty list.
 */
package com.belneza.connect.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Structure that describes IM Session Invite Failed.
 */

public class PeApiIMSessionInviteFailed  implements Parcelable{
    /** Error Code*/
	int error;

	/** Error text associated with the error code */
	String reason;

	/** List of buddy objects associated with the session */
	List <PeApiBuddy> buddies;

    public PeApiIMSessionInviteFailed(int error, String reason, List<PeApiBuddy> buddies) {
		super();
		this.error = error;
		this.reason = reason;
		// Keeps the caller's list itself rather than a copy, so addBuddy adds to that list and a
		// null list makes addBuddy throw a NullPointerException.
		this.buddies = buddies;
	}

    /** Creates an empty IM Session Invite Failed*/
	public PeApiIMSessionInviteFailed() {
		super();

		this.error = 0;
		this.reason = "";
		this.buddies=new ArrayList<PeApiBuddy> ();
	}

	public int getError() {
		return error;
	}

	public String getReason() {
		return reason;
	}

	public List<PeApiBuddy> getBuddies() {
		return buddies;
	}

	public void setError(int error) {
		this.error = error;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setBuddies(List<PeApiBuddy> buddies) {
		this.buddies = buddies;
	}

	public void addBuddy(PeApiBuddy buddy){
		this.buddies.add(buddy);
	}

	private PeApiIMSessionInviteFailed(Parcel in){
		this.error = in.readInt();
		this.reason =in.readString();

		// readTypedList fills the list it is given, so an empty ArrayList is created first.
		this.buddies=new ArrayList<PeApiBuddy> ();
		in.readTypedList(this.buddies,PeApiBuddy.CREATOR);

	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.error);
		out.writeString(this.reason);
		out.writeTypedList(buddies);
	}

	public static final Parcelable.Creator<PeApiIMSessionInviteFailed> CREATOR
	= new Parcelable.Creator<PeApiIMSessionInviteFailed>() {
		public PeApiIMSessionInviteFailed createFromParcel(Parcel in) {
			return new PeApiIMSessionInviteFailed(in);
		}

		public PeApiIMSessionInviteFailed[] newArray(int size) {
			return new PeApiIMSessionInviteFailed[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
