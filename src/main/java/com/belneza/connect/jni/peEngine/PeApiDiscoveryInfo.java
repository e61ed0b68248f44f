/*
 * Holds seven int masks, copies them, and moves them across a Parcel as seven ints in a fixed
 * order. The default constructor sets maskServices to 31, maskServicesAck to 0 and the other five
 * to 0xffffffff; the copy constructor and the parcel code carry all seven fields unchanged.
 * writeToParcel and the private Parcel constructor must list the fields in the same order, because
 * the Parcel holds no field names and a swap would silently give one mask's value to another.
 */
package com.belneza.connect.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

public class PeApiDiscoveryInfo implements Parcelable {
	int maskServices;
	int maskServicesAck;
	int maskAccessLevel;
	int maskIMState;
	int maskLocation;
	int maskIMActivity;
	int maskDevice;

	public PeApiDiscoveryInfo () {
		this.maskServices		= 31;
		this.maskServicesAck	= 0;
		// 0xffffffff is an int literal equal to -1 with all 32 bits set, so a bitwise AND against
		// it keeps every bit of the other operand.
		this.maskAccessLevel	= 0xffffffff;
		this.maskIMState		= 0xffffffff;
		this.maskLocation		= 0xffffffff;
		this.maskIMActivity		= 0xffffffff;
		this.maskDevice			= 0xffffffff;
	}
	/**
	 * Copies field by field; because every field is a primitive int, the new object shares no
	 * state with copy.
	 */
	public PeApiDiscoveryInfo (PeApiDiscoveryInfo copy) {
		this.maskServices		= copy.maskServices;
		this.maskServicesAck	= copy.maskServicesAck;
		this.maskAccessLevel	= copy.maskAccessLevel;
		this.maskIMState		= copy.maskIMState;
		this.maskLocation		= copy.maskLocation;
		this.maskIMActivity		= copy.maskIMActivity;
		this.maskDevice			= copy.maskDevice;
	}

	public int getMaskServices () {
		return this.maskServices;
	}
	public int getMaskServicesAck () {
		return this.maskServicesAck;
	}
	public int getMaskAccessLevel () {
		return this.maskAccessLevel;
	}
	public int getMaskIMState () {
		return this.maskIMState;
	}
	public int getMaskLocation () {
		return this.maskLocation;
	}
	public int getMaskIMActivity () {
		return this.maskIMActivity;
	}
	public int getMaskDevice () {
		return this.maskDevice;
	}

	public void setMaskServices (int maskServices) {
		this.maskServices = maskServices;
	}
	public void setMaskServicesAck (int maskServicesAck) {
		this.maskServicesAck = maskServicesAck;
	}
	public void setMaskAccessLevel (int maskAccessLevel) {
		this.maskAccessLevel = maskAccessLevel;
	}
	public void setMaskIMState (int maskIMState) {
		this.maskIMState = maskIMState;
	}
	public void setMaskLocation (int maskLocation) {
		this.maskLocation = maskLocation;
	}
	public void setMaskIMActivity (int maskIMActivity) {
		this.maskIMActivity = maskIMActivity;
	}
	public void setMaskDevice (int maskDevice) {
		this.maskDevice = maskDevice;
	}

	/**
	 * Reads in the exact order writeToParcel wrote: services, ack, access level, IM state,
	 * location, IM activity, device.
	 */
	private PeApiDiscoveryInfo (Parcel in) {
		this.maskServices		= in.readInt();
		this.maskServicesAck	= in.readInt();
		this.maskAccessLevel	= in.readInt();
		this.maskIMState		= in.readInt();
		this.maskLocation		= in.readInt();
		this.maskIMActivity		= in.readInt();
		this.maskDevice			= in.readInt();
	}

	@Override
	public void writeToParcel (Parcel out, int flags) {
		out.writeInt(this.maskServices);
		out.writeInt(this.maskServicesAck);
		out.writeInt(this.maskAccessLevel);
		out.writeInt(this.maskIMState);
		out.writeInt(this.maskLocation);
		out.writeInt(this.maskIMActivity);
		out.writeInt(this.maskDevice);
	}

	public static final Parcelable.Creator<PeApiDiscoveryInfo> CREATOR
		= new Parcelable.Creator<PeApiDiscoveryInfo>() {
			public PeApiDiscoveryInfo createFromParcel (Parcel in) {
				return new PeApiDiscoveryInfo(in);
			}

			public PeApiDiscoveryInfo[] newArray (int size) {
				return new PeApiDiscoveryInfo[size];
			}
	};

	@Override
	public int describeContents () {
		return 0;
	}
}
