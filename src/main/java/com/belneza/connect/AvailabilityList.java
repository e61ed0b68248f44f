/*
 * Supplies the presence states the UI can show, each pairing a description string, an icon, a
 * square colour and the numeric presence value. The list depends on configMgr.isServerCosmo():
 * that server gets seven entries including Do Not Disturb, any other server gets six with
 * different labels. The name and image arrays drop the first entry, Offline, and lookups by value
 * fall back to that entry.
 */
package com.belneza.connect;

import android.content.Context;
import android.text.TextUtils;

import com.belneza.connect.jni.configmgr.configMgr;

public class AvailabilityList {
	
	/**
	 * OFFLINE is -1 and the other values run from 1 to 6, the range isUnknown checks.
	 */
	public static final int OFFLINE = -1;
	public static final int AVAILABLE = 1;
	public static final int IN_A_MEETING = 2;
	public static final int OUT_OF_OFFICE = 3;
	public static final int ON_VACATION = 4;
	public static final int CUSTOM = 5;
	public static final int DO_NOT_DISTURB = 6;
	
	private static AvailabilityList mInstance;

	/**
	 * Created on first call.
	 */
	public static AvailabilityList getInstance()
	{
		if(mInstance == null)
			mInstance = new AvailabilityList();
		
		return mInstance;
	}
	
	public class Availability {
		
		public int descriptionId;
		public int imageId;
		public int imageSquareId;
		public int casValue;
		
		public Availability(int aDescriptionId, int aImageId, int aSquaredImageId, int aCasValue) {
			
			descriptionId = aDescriptionId;
			imageId = aImageId;
			casValue = aCasValue;
			imageSquareId = aSquaredImageId;
		}
		
		public boolean isCustom() {
			
			return casValue == AvailabilityList.CUSTOM;
		}
		
		/**
		 * True outside 1..6, which includes OFFLINE (-1).
		 */
		public boolean isUnknown() {
			
			return casValue < AvailabilityList.AVAILABLE || casValue > AvailabilityList.DO_NOT_DISTURB;
		}
		
		/**
		 * Returns the self-presence note when the service and presence engine exist and the note
		 * is not blank after trimming, otherwise an empty string; the note is returned untrimmed.
		 */
		public String getCustomText() {
			PresenceUIEngine pe = null;
			if(RegisterService.getService()!=null)
				pe = RegisterService.getService().getUIEngine().getPeUIEngine();
			if (pe != null) {
				String str = pe.getSelfPresence().getNote();
				if (!TextUtils.isEmpty(str.trim())) {
					return str;
				}
			}
			return "";
		}
		
		public String getDescriptionText(Context context) {
			
			return context.getString(descriptionId);
		}
	}
	
	/**
	 * A new array is built on every call. Entry 0 is Offline in both lists, which the name, image
	 * and lookup methods below depend on.
	 */
	public Availability[] getAvailibilityList() {
		
		if (configMgr.isServerCosmo()) {
			
			return new Availability[] {
					new Availability(R.string.availability_offline, R.color.grey, R.color.grey, AvailabilityList.OFFLINE),
					new Availability(R.string.availability_available, R.drawable.icon_available, R.color.green, AvailabilityList.AVAILABLE),
					new Availability(R.string.availability_in_a_meeting, R.drawable.icon_in_a_meeting, R.color.yellow, AvailabilityList.IN_A_MEETING),
					new Availability(R.string.availability_out_of_office, R.drawable.icon_out_of_office, R.color.red, AvailabilityList.OUT_OF_OFFICE),
					new Availability(R.string.availability_vacation, R.drawable.icon_on_vacation, R.color.red, AvailabilityList.ON_VACATION),
					new Availability(R.string.availability_do_not_disturb, R.drawable.icon_do_not_disturb, R.color.red, AvailabilityList.DO_NOT_DISTURB),
					new Availability(R.string.availability_custom, R.drawable.icon_custom, R.color.grey_light, AvailabilityList.CUSTOM)
			};	
		}
		else {
			
			return new Availability[] {
					new Availability(R.string.availability_offline, R.color.grey, R.color.grey, AvailabilityList.OFFLINE),
					new Availability(R.string.chm_standard, R.drawable.icon_available, R.color.green, AvailabilityList.AVAILABLE),
					new Availability(R.string.chm_in_a_meeting, R.drawable.icon_in_a_meeting,  R.color.yellow, AvailabilityList.IN_A_MEETING),
					new Availability(R.string.chm_out_of_office, R.drawable.icon_out_of_office, R.color.red, AvailabilityList.OUT_OF_OFFICE),
					new Availability(R.string.chm_extended_absence, R.drawable.icon_on_vacation, R.color.red, AvailabilityList.ON_VACATION),
					new Availability(R.string.availability_custom, R.drawable.icon_custom, R.color.grey_light, AvailabilityList.CUSTOM)
			};
		}
	}
	
	/**
	 * Skips entry 0, so the result is one shorter than the list: six names on the Cosmo server,
	 * five otherwise, with index 0 being Available.
	 */
	public String[] getAvailibilityNames(Context context) {
		
		Availability[] avList = getAvailibilityList();
		int avListCount = avList.length;
		
		String[] availabilities = new String[avListCount - 1];
		
		for (int i = 1; i < avListCount; i++) {
			availabilities[i - 1] = avList[i].getDescriptionText(context);
		}
		
		return availabilities;
	}
	

	/**
	 * Uses the same offset as getAvailibilityNames, so the same index refers to the same state in
	 * both arrays.
	 */
	public int[] getAvailibilityImages() {
		
		Availability[] avList = getAvailibilityList();
		int avListCount = avList.length;
		
		int[] availabilities = new int[avListCount - 1];
		
		for (int i = 1; i < avListCount; i++) {
			availabilities[i - 1] = avList[i].imageId;
		}
		
		return availabilities;
	}
	
	/**
	 * Linear search by value. A value with no entry returns Offline; for example DO_NOT_DISTURB
	 * (6) on a non-Cosmo server, where that entry is absent.
	 */
	public Availability getAvailabilityInfo(int casValue) {
		
		Availability[] avList = getAvailibilityList();
		Availability result = null;
		
		for (int i = 0;i < avList.length; i++) {
			
			if (casValue == avList[i].casValue) {
				
				result = avList[i];
				break;
			}
		}
		
		return result != null ? result : avList[0];
	}
	

}
