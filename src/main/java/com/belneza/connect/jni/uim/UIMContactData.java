/*
 * Carries a contact's entity string, two integer IM fields and a note across Android Parcel
 * boundaries. The Parcel constructor reads in the same order that writeToParcel writes (string,
 * int, int, string), and CREATOR builds instances through that constructor.
 */
package com.belneza.connect.jni.uim;

import android.os.Parcel;
import android.os.Parcelable;

public class UIMContactData implements Parcelable {

    String entity = "";
    int imState;
    int imActivity;
    String note = "";

    public UIMContactData(Parcel p) {
        // Parcel.readString returns null for a null that was written, so this can replace the ""
        // default with null.
        entity = p.readString();
        // imState and imActivity are read in the order writeToParcel writes them.
        imState = p.readInt();
        imActivity = p.readInt();
        note = p.readString();
    }

    /**
     * Null strings in the source are not copied, so the copy keeps its "" defaults for them.
     */
    protected UIMContactData(UIMContactData other) {
        if (other.entity != null) {
            this.entity = other.entity;
        }
        this.imState = other.imState;
        this.imActivity = other.imActivity;
        if (other.note != null) {
            this.note = other.note;
        }
    }

    public static final Parcelable.Creator<UIMContactData> CREATOR =
            new Parcelable.Creator<UIMContactData>() {
                public UIMContactData createFromParcel(Parcel p) {
                    return new UIMContactData(p);
                }

                public UIMContactData[] newArray(int size) {
                    return new UIMContactData[size];
                }
            };

    public UIMContactData() {
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }
    public int getImState() {
        return imState;
    }

    public void setImState(int imState) {
        this.imState = imState;
    }

    public int getImActivity() {
        return imActivity;
    }

    public void setImActivity(int imActivity) {
        this.imActivity = imActivity;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    /**
     * Any new field must be written and read at the same position here and in the Parcel
     * constructor, or every later field is misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(entity);
        dest.writeInt(imState);
        dest.writeInt(imActivity);
        dest.writeString(note);



    }

}
