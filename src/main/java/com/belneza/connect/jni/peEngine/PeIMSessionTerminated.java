/*
 * Parcelable notice that an IM session ended; its only field is a timestamp string, written and
 * read as the single parcel field.
 */
package com.belneza.connect.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

public class PeIMSessionTerminated implements Parcelable {
	String timestamp;
	
	public PeIMSessionTerminated() {
		super();
		this.timestamp = "";
	}
	
	public PeIMSessionTerminated(PeIMSessionTerminated msg) {
		super();
		// With a null source the timestamp stays null, not the empty string the no-argument
		// constructor sets.
		if(msg != null) 
			this.timestamp = msg.timestamp;
	}
	
	private PeIMSessionTerminated(Parcel in) {
		super();
		this.timestamp = in.readString();
	}
	
	public String getTimeStamp() {
		return timestamp;
	}
	
	public void setTimeStamp(String timestamp) {
		this.timestamp = timestamp;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must stay in step with the Parcel constructor, which reads exactly this one string.
		dest.writeString(timestamp);
	}
	
	public static final Parcelable.Creator<PeIMSessionTerminated> CREATOR = new Parcelable.Creator<PeIMSessionTerminated>() {
		public PeIMSessionTerminated createFromParcel(Parcel in) {
            return new PeIMSessionTerminated(in); 
        }

        public PeIMSessionTerminated[] newArray(int size) {
            return new PeIMSessionTerminated[size];
        }
	};
}
