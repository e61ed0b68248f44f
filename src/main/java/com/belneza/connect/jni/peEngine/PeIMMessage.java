/*
 * Carries one instant message across Parcel boundaries: session id, sending id, peer buddy, text
 * and timestamp. writeToParcel and the private Parcel constructor use the same field order, and
 * the buddy is nested inside as its own Parcelable.
 */
package com.belneza.connect.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

import com.belneza.connect.util.CommonUtils;

public class PeIMMessage implements Parcelable{
	String sessionID;
	long   sendingID;
	PeApiBuddy to_from;
	String message;
	String timestamp;
	
	public PeIMMessage() {
		super();
		this.message = "";
		this.timestamp = "";
		this.sendingID = -1;
	}
	
	public PeIMMessage(PeIMMessage msg) {
		super();
		// A null source leaves every field at its Java default. That means null strings, a null
		// buddy and sendingID 0, not the -1 and empty strings that the no-argument constructor
		// sets.
		if(msg != null) { 
			this.sessionID = msg.sessionID;
			this.sendingID = msg.sendingID;
			// The buddy is rebuilt with PeApiBuddy's copy constructor instead of being shared with
			// the source message.
			this.to_from = new PeApiBuddy(msg.to_from);
			this.message = msg.message;
			this.timestamp = msg.timestamp;
		}
	}
	
	private PeIMMessage(Parcel in) {
		super();
		this.sessionID = in.readString();
		this.sendingID = in.readLong();
		// readParcelable needs a class loader that can find PeApiBuddy, because writeParcelable
		// stores the concrete class name ahead of its fields.
		this.to_from = in.readParcelable(PeApiBuddy.class.getClassLoader());
		this.message = in.readString();
		this.timestamp = in.readString();
	}
	
	public String getSessionID() {
		return sessionID;
	}
	
	public long getSendingID() {
		return sendingID;
	}

	public PeApiBuddy getToFrom() {
		return to_from;
	}
	
	public String getMessage() {
		return message;
	}
	
	public byte[] getMessageInBytes() {
		return CommonUtils.getBytesFromString(message);
	}
	
	public String getTimeStamp() {
		return timestamp;
	}
	
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	
	public void setSendingID(long sendingID) {
		this.sendingID = sendingID;
	}
	
	public void setToFrom(PeApiBuddy toFrom) {
		this.to_from = new PeApiBuddy(toFrom);
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setMessage(byte[] message) {
		// new String(byte[]) decodes with the platform default charset, which on Android is UTF-8.
		this.message = new String(message);
	}
	
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sessionID);
		dest.writeLong(sendingID);
		dest.writeParcelable(to_from, flags);
		dest.writeString(message);
		dest.writeString(timestamp);
		
	}
	
	public static final Parcelable.Creator<PeIMMessage> CREATOR = new Parcelable.Creator<PeIMMessage>() {
		public PeIMMessage createFromParcel(Parcel in) {
            return new PeIMMessage(in); 
        }

        public PeIMMessage[] newArray(int size) {
            return new PeIMMessage[size];
        }
	};
}
