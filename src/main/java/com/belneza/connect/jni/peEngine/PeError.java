/*
 * Carries an integer error code and an optional payload through a Parcel, and the code alone picks
 * the payload's type. The write switch and the read switch must list the same codes in the same
 * groups, or a parcel read back would be out of step.
 */
package com.belneza.connect.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

public class PeError implements Parcelable {
	int error;
	/**
	 * Holds a String for codes 1, 2, 3, 5, 6, 8, 11 and 12 and an Integer for code 7; for other
	 * codes it is never written.
	 */
	Object data;

    public PeError() {
        this.error = 0;
        this.data = null;
    }

    public PeError(int error, Object data) {
        this.error = error;
        this.data = data;
    }

    public int getError() {
        return error;
    }

    public Object getData() {
        return data;
    }

    public void setError(int error) {
        this.error = error;
    }

    public void setData(Object data) {
        this.data = data;
    }

	private PeError(Parcel in) {
		// Any code outside the cases, such as the 0 set by the no-argument constructor, reads
		// nothing more and leaves data null.
		this.error = in.readInt();
		// the error code decides whether the payload is a string, an int or absent
		switch (error) {
			case 1:
			case 2:
			case 3:
			case 5:
			case 6:
			case 8:
			case 11:
			case 12:
				this.data = in.readString();
				break;
			case 7:
				this.data = in.readInt();
				break;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(error);
		switch (error) {
			case 1:
			case 2:
			case 3:
			case 5:
			case 6:
			case 8:
			case 11:
			case 12:
				dest.writeString((String) data);
				break;
			case 7:
				// For code 7, unboxing needs data to hold a non-null Integer.
				dest.writeInt((Integer)data);
				break;
		}
	}
	
	public static final Parcelable.Creator<PeError> CREATOR = new Parcelable.Creator<PeError>() {
		public PeError createFromParcel(Parcel in) {
            return new PeError(in); 
        }

        public PeError[] newArray(int size) {
            return new PeError[size];
        }
	};
}
