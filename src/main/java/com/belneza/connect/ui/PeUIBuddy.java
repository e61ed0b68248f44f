/*
 * Holds one buddy's roster and presence data for the UI, built from an engine tuple, an engine
 * buddy record, another PeUIBuddy or a database participant, and sent back to the engine through
 * apiBuddy. The copy methods overwrite fields, while the update methods merge, keeping old values
 * where the engine sends -1 or null. The image and string methods turn im_state, activity and
 * location into resource ids, reading the server presence setting from configMgr on every call.
 * Every copy and update resets contactId to 0, and getContactId then resolves it lazily by display
 * name through ContactManager.
 */
package com.belneza.connect.ui;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.belneza.connect.AvailabilityList;
import com.belneza.connect.IMDatabase.Participant;
import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.R;
import com.belneza.connect.cas.CasManager;
import com.belneza.connect.contact.ContactItem;
import com.belneza.connect.contact.ContactManager;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.jni.peEngine.PeApi;
import com.belneza.connect.jni.peEngine.PeApiBuddy;
import com.belneza.connect.jni.peEngine.PeApiContact;
import com.belneza.connect.jni.peEngine.PeApiPresenceData;
import com.belneza.connect.jni.peEngine.PeApiTuple;

import java.util.ArrayList;
import java.util.List;

public class PeUIBuddy {
	
	/**
	 * Zero or less means unresolved, so getContactId runs a lookup by name before returning.
	 */
	private long contactId = 0;
	private String userID = "";
	private String uri;
	/**
	 * The part of uri before the first '@', or all of uri when it has none; setUri and the copy
	 * methods derive it, but setShortUri can set it on its own.
	 */
	private String shortUri;
	private String display_name = "";

	/**
	 * Group ids in the order received; the copy and update methods assign a new list rather than
	 * clearing this one.
	 */
	private List<Short> groups = new ArrayList<Short>();
	
	/**
	 * Only setIgroups writes this and getIgroups reads it; gr_array and apiBuddy build their
	 * arrays from groups instead.
	 */
	private short[] igroups;
	
	private int isMember;
	
	/**
	 * Stays -1 until a tuple or setter supplies a state, and stateString returns -1 while it does.
	 */
	private int im_state = -1; //default state
	private boolean logoff = false;
	private int device = 0;	
	/**
	 * stateImage and stateString treat both -1 and -2 as no activity, falling back to im_state.
	 */
	private int activity = -1;
	private int  location = -1;	
	
	private String customLocation = "";
	private boolean active = false;
	private int access_level = -1;
	private List<PeApiContact> contacts = new ArrayList<PeApiContact>();
	private String note = "";
	/**
	 * The engine buddy handle, sent back by apiBuddy; it stays -1 until a handle arrives.
	 */
	private int uiID = -1;
	
	private int selected;
	private List<Integer> dbID;
	private Drawable userImage;
	private Drawable userImageBig;
	private boolean markForDelete;
	
	/**
	 * A tuple carries no handle, so the caller passes it; uri is not set here, so shortUri stays
	 * null until setUri.
	 */
	public static PeUIBuddy initWithPeApiTuple(PeApiTuple tuple, int buddyHandle) {
		PeUIBuddy buddy = new PeUIBuddy();
		buddy.copyFromPeApiTuple(tuple);
		buddy.setUiID(buddyHandle);
		return buddy;
	}
	
	public static PeUIBuddy initWithPeApiBuddy(PeApiBuddy apiBuddy) {
		PeUIBuddy buddy = new PeUIBuddy();
		buddy.copyFromPeApiBuddy(apiBuddy);
		return buddy;
	}
	
	public static PeUIBuddy initWithUIPeBuddy(PeUIBuddy peUIBuddy) {
		PeUIBuddy buddy = new PeUIBuddy();
		buddy.copyFromUIPeBuddy(peUIBuddy);
		return buddy;
	}
	
	/**
	 * Only uri, shortUri, display name and contactId are filled; presence fields keep their
	 * defaults. For example, a uri of "abc@def" gives a shortUri of "abc".
	 */
	public static PeUIBuddy initWithDBObject(Participant participant) {
		PeUIBuddy buddy = new PeUIBuddy();
		buddy.uri = participant.getUri();
		buddy.shortUri = buddy.uri != null ? buddy.uri.split("@")[0] : null;
		buddy.display_name = participant.getDisplayName();
		buddy.contactId = participant.getContactId();
		return buddy;
	}
	
	public PeUIBuddy() {
		contactId = 0;
	}

	/**
	 * A full overwrite: the tuple's id, display name and custom text must be non-null, since new
	 * String throws on null. The note keeps its old value when the tuple has none. The contacts
	 * list is rebuilt from the tuple's entries with the PeApiContact constructor.
	 */
	public synchronized void copyFromPeApiTuple(PeApiTuple tuple)
    {
		userID = new String(tuple.getId());
		display_name = new String(tuple.getDisplayName());
        im_state = tuple.getImState();
        device = tuple.getDevice();
        activity = tuple.getActivity();
        location = tuple.getLocation();
        customLocation = new String(tuple.getCustom());
        if(tuple.getNote() != null) {
        	note = tuple.getNote();
        }
        contacts = new ArrayList<PeApiContact>();
        if(tuple.getContacts().size() > 0){
        	for (PeApiContact contactApi : tuple.getContacts()) {
        		PeApiContact contact = new PeApiContact(contactApi);
        		contacts.add(contact);
			}
        }       
        contactId = 0;
    }
	
	/**
	 * A merge: a null string or a -1 int keeps the current value. Three fields differ: device is
	 * always overwritten, a null note clears it to "", and contacts are replaced only when the
	 * tuple lists at least one, so an empty list keeps the old contacts.
	 */
	public synchronized void updateFromTupple(PeApiTuple tuple) {
		
		if (tuple.getId() != null) {
			userID = tuple.getId();
		}
		if (tuple.getDisplayName() != null) {
			display_name = new String(tuple.getDisplayName());
		}
		if (tuple.getImState() != -1) {
			im_state = tuple.getImState();
		}
		
		device = tuple.getDevice();

		if (tuple.getActivity() != -1) {
			activity = tuple.getActivity();
		}
		
		if (tuple.getLocation() != -1) {
			location = tuple.getLocation();
		}
		
		if (tuple.getCustom() != null) {
			customLocation = tuple.getCustom();
		}
		
		if (tuple.getNote() != null) {
			note = tuple.getNote();
		} else {
			note = "";
		}
		
		if(tuple.getContacts().size() > 0) {
	        contacts = new ArrayList<PeApiContact>();
	        for (PeApiContact contactApi : tuple.getContacts()) {
	    		PeApiContact contact = new PeApiContact(contactApi);
	    		contacts.add(contact);
			}
		}
		
		contactId = 0;
	}
	
	/**
	 * The handle and entity are set first and the entity also becomes the uri; the tuple merge
	 * that follows replaces userID again whenever the tuple id is non-null.
	 */
	public synchronized void updateWithPresence(PeApiPresenceData presence) {
		uiID = presence.getBuddyHandle();
		userID = presence.getEntity();
		setUri(userID);
		this.updateFromTupple(presence.getTuple());
	}
	
	/**
	 * Unlike updateFromApiBuddy, this also takes the handle and uri, and it turns a group array
	 * that starts with -1 into the single group 0.
	 */
	public synchronized void copyFromPeApiBuddy(PeApiBuddy apiBuddy) {
		this.uiID = apiBuddy.getBuddyHandle();
		access_level = apiBuddy.getAccessLevel();
		uri = apiBuddy.getUri();
		shortUri = uri != null ? uri.split("@")[0] : null;
		
		userID = apiBuddy.getId();
		if(apiBuddy.getDisplayName() != null){
			display_name = apiBuddy.getDisplayName();
		}
		
		groups = new ArrayList<Short>();
		short[] iGroups = apiBuddy.getGroup();
		// With {3, 7, -1, 9} the loop below stops at the -1 and yields [3, 7]; {-1} yields [0]; an
		// empty array leaves groups empty. The array itself must be non-null.
		if(iGroups.length != 0)
		{
			if(iGroups[0] != -1)
			{
				// group ids end at the first -1
				int receivedNumbers = iGroups.length;
				int index = 0;
				while(receivedNumbers > index && iGroups[index] != -1) {
					groups.add(iGroups[index]);
					index++;
				}
			} else {
				groups.add((short)0);
			}
		}
		contactId = 0;
	}
	
	/**
	 * Leaves the uri and handle unchanged, ignores an empty display name and a -1 access level,
	 * and, unlike copyFromPeApiBuddy, turns a leading -1 into no groups at all.
	 */
	public synchronized void updateFromApiBuddy(PeApiBuddy apiBuddy) {
		if (apiBuddy.getAccessLevel() != -1) {
			this.access_level = apiBuddy.getAccessLevel();
		}
		
		if (!TextUtils.isEmpty(apiBuddy.getDisplayName())) {
			this.display_name = apiBuddy.getDisplayName();
		}
		
		groups = new ArrayList<Short>();
		short[] iGroups = apiBuddy.getGroup();
		int receivedNumbers = iGroups.length;
		int index = 0;
		if(receivedNumbers != 0 && iGroups[0] != -1) {
			while(receivedNumbers > index && iGroups[index] != -1) {
				groups.add(iGroups[index]);
				index++;
			}
		}
		contactId = 0;
	}
	
	/**
	 * groups and contacts are shared with the source by reference, so a later change to either
	 * list shows in both buddies. shortUri is derived again from uri. logoff, isMember, selected,
	 * dbID, both images, igroups and markForDelete are not copied.
	 */
	public synchronized void copyFromUIPeBuddy(PeUIBuddy peUIBuddy) {
		userID = peUIBuddy.userID;
		display_name = peUIBuddy.display_name;
        groups = peUIBuddy.groups;
        customLocation = peUIBuddy.customLocation;
        im_state = peUIBuddy.im_state;
        device = peUIBuddy.device;
        activity = peUIBuddy.activity;
        location = peUIBuddy.location;
        active = peUIBuddy.active;
        access_level = peUIBuddy.access_level;
        contacts = peUIBuddy.contacts;
        note = peUIBuddy.note;
        uiID = peUIBuddy.uiID;
        uri = peUIBuddy.uri;
		shortUri = uri != null ? uri.split("@")[0] : null;
		contactId = peUIBuddy.contactId;
	}
	
	/**
	 * Reads the contactId field directly rather than calling getContactId, so an unresolved 0 is
	 * sent as is and no lookup runs.
	 */
	public PeApiBuddy apiBuddy() {
		PeApiBuddy buddy = new PeApiBuddy();
		buddy.setBuddyHandle(uiID);
		buddy.setOperation(-1);
		buddy.setAccessLevel(access_level);
		if(uri != null) {
			buddy.setUri(uri);
		}
		if(display_name != null) {
			buddy.setDisplayName(display_name);
		}
		short[] iGroups = new short[groups.size()];
		int index = 0;
		for (short group : groups) {
			iGroups[index] = group;
			index++;
		}
		buddy.setGroup(iGroups);
		buddy.setContactId(contactId);
		return buddy;
	}
	
	
	
	/**
	 * logoff forces the state-6 image even when im_state holds something else.
	 */
	public int imImage() {
		if(logoff || im_state == 6){
			return PresenceImage.imstatus(6);
		}

		return PresenceImage.imstatus(im_state);
	}
	
		/**
		 * Matches dedicatedLocImage, except on servers where configMgr.isServerCosmo() is false,
		 * where im_state 3 or 1 gives location(5), the same image as offline, instead of the
		 * stored location.
		 */
		public int locImage() {					
			// offline users skip the server check
			if(logoff || im_state == 6){
				return PresenceImage.location(5);
			} 
			
			if(!configMgr.isServerCosmo()) {
				if(im_state == 3 
						||im_state == 1)
				{
					return PresenceImage.location(5);
				}
				if (im_state == 1) {
					final int activity = getActivity();
					if(activity == 2 ||
							activity == 0 ||
							activity == 1) {
						return PresenceImage.location(5);
					}
				}
			}
			
			return PresenceImage.location(location);

		}

	public int dedicatedLocImage() {
		if(logoff || im_state == 6){
			return PresenceImage.location(5);
		} else {
			return PresenceImage.location(location);
		}
	}
	
	/**
	 * False when the engine has no favorites group, whatever groups this buddy holds.
	 */
	public boolean isFavoriteBuddy(){
		PeUIGroup favoritesGroup = PresenceUIEngine.getInstance().getFavoritesGroup();		
		if(favoritesGroup != null){
			return isMemberOfGroup(favoritesGroup.getGroupID());
		}
		return false;
	}
	
	/**
	 * Each short id is widened to int for the comparison; an empty group list gives false.
	 */
	public boolean isMemberOfGroup(int grGd){
		for (short grId : groups) {
			if(grId == grGd){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * A comparator where a negative result puts this buddy first. Two buddies in state 6 compare
	 * by activity. Otherwise a buddy with an activity other than -1 (here -2 counts as set) sorts
	 * before a state-6 one, two such buddies compare by activity, state 6 then sorts last, and the
	 * rest compare by im_state. Example: states 0 and 1, both with activity -1, give compareTo(0,
	 * 1) = -1.
	 */
	public int imStateCompare(PeUIBuddy buddy){
		if(im_state == 6 && buddy.im_state == 6){
			return Integer.valueOf(activity).compareTo(buddy.activity);
		}
		if(activity != -1 && buddy.im_state == 6){
			return -1;
		} else if (im_state == 6 && buddy.activity != -1) {
			return 1;
		}else 	if(activity != -1 && buddy.activity != -1){
			return Integer.valueOf(activity).compareTo(buddy.activity);
		}
		else if(buddy.im_state == 6){
			return -1;
		} else if(im_state == 6){
			return 1;
		}
		return Integer.valueOf(im_state).compareTo(buddy.im_state);
	}
	
	/**
	 * Uses the raw display_name, not the uri fallback that getDisplayName applies.
	 */
	public int alphaCompare(PeUIBuddy buddy) {
		return display_name.compareToIgnoreCase(buddy.display_name);
	}
	
	/**
	 * The checks run in order: presence disabled, then logoff or state 6, then a set activity,
	 * then im_state. The first two return a color resource, so the int is either a color id or
	 * whatever PresenceImage returns.
	 */
	public int stateImage(){
		boolean presenceEnabled = (int) configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_ENABLE_USRE_PRESENCE) == 1;
		if (!presenceEnabled) {
			AxUtils.axLog(8, 11, "Presence/IM is disabled on server side\n");
			return R.color.grey_light;//disabled color
		}
		if(logoff || im_state == 6){
			return R.color.grey_light;//offline color
		} else if (activity != -1 && activity != -2) {
			return PresenceImage.imStatusActivity(activity);
		} else {
			return PresenceImage.imstatus(im_state);
		}
	}

	/**
	 * Activity 4 is also sent to the im_state branch here, where the user's own last CAS mode is
	 * looked up on each call.
	 */
	public int stateCircleImage(){
		boolean presenceEnabled = (int) configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_ENABLE_USRE_PRESENCE) == 1;
		if (!presenceEnabled) {
			AxUtils.axLog(8, 11, "Presence/IM is disabled on server side\n");
			return R.color.grey_light;//disabled color
		}
		if(logoff || im_state == 6){
			return R.color.grey_light;//offline color
		} else if (activity != -1 && activity != -2 && activity != 4) {
			return PresenceImage.imStatusCircleActivity(activity);
		} else {

			int chmMode = CasManager.getInstance().getLastChmStatus().getChmMode();
			boolean otherPhoneBusy = AvailabilityList.getInstance().getAvailabilityInfo(chmMode).casValue == 5;
			// When the availability entry for the current CAS mode has casValue 5, states 0, 1 and
			// 3 get the custom icons; other states fall through to imCircleStatus.
			if(otherPhoneBusy) {
				if(im_state == 0) {
					return R.drawable.icon_custom_green;
				} else if (im_state == 1) {
					return R.drawable.icon_custom_yellow;
				} else if(im_state == 3) {
					return R.drawable.icon_custom_red;
				}
			}
			return PresenceImage.imCircleStatus(im_state);
		}
	}
	
	/**
	 * Unlike the two methods above, this ignores activity and writes no log. Only states 0, 1 and
	 * 3 get a colored icon; every other case, including presence disabled, returns grey.
	 */
	public int stateCustomCircleImage(){
		boolean presenceEnabled = (int) configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_ENABLE_USRE_PRESENCE) == 1;
		if (presenceEnabled) {
			if (logoff == false && im_state != 6) {
				if (im_state == 0) {
					return R.drawable.icon_custom_green;
				}
				else if (im_state == 1) {
					return R.drawable.icon_custom_yellow;
				}
				else if (im_state == 3) {
					return R.drawable.icon_custom_red;
				}
			}
		}

		return R.color.grey_light;//offline color
	}
	
	/**
	 * -1 means no string to show. im_state -1 is checked before logoff, so a buddy with no state
	 * and logoff set still returns -1 rather than the offline string.
	 */
	public int stateString() {
		boolean presence = (int) configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_ENABLE_USRE_PRESENCE) == 1;
		if (!presence) {
			AxUtils.axLog(8, 11, "Presence/IM is disabled on server side\n");
			return -1;
		}
		
		if(im_state == -1){
			return -1;
		} else if(logoff || im_state == 6){
			return R.string.offline;
		} else if (activity != -1 && activity != -2) {
			return PeApi.activityToStringId(activity);
		} else {			
			return PeApi.stateToStringId(im_state);
		}
	}
	
	/**
	 * Builds a new array on each call, in list order, with length 0 when there are no groups;
	 * apiBuddy repeats the same conversion.
	 */
	public short[] gr_array()
	{
		short[] iGroups = new short[groups.size()];
		int index = 0;
		for (short group : groups) {
			iGroups[index] = group;
			index++;
		}
		return iGroups;
	}
	
	/// Description for debug
	public String description() 
	{
        StringBuffer res =  new StringBuffer("UIPeBuddy: ");
		res.append("userID:");
		res.append(userID);
		res.append(" uri:");
		res.append(uri);
		res.append(" display_name:");
		res.append(display_name);
		res.append(" state:");
		res.append(im_state);
		res.append(" activity:");
		res.append(activity);
		res.append(" location:");
        res.append(location);
        

        return res.toString();
    }
	

	/**
	 * Compares uri only and ignores every other field; this buddy's uri must be set and the
	 * argument must be a PeUIBuddy.
	 */
	public boolean isEqual(Object object)
	{
		if(uri.equals(((PeUIBuddy)object).uri)){
			return true;
		}
		return false;
	}
	
	public boolean isEqual(String compareUri)
	{
		if(uri.equals(compareUri)){
			return true;
		}
		return false;
	}

	/**
	 * @return the userID
	 */
	public String getUserID() {
		return userID;
	}

	/**
	 * @param userID the userID to set
	 */
	public void setUserID(String userID) {
		this.userID = userID;
	}
	

	/**
	 * @return the uri
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * @param uri the uri to set
	 */
	public void setUri(String uri) {
		this.uri = uri;
		this.shortUri = uri != null ? uri.split("@")[0] : null;
	}
	

	/**
	 * @return the shortUri
	 */
	public String getShortUri() {
		return shortUri;
	}

	/**
	 * @param shortUri the shortUri to set
	 */
	public void setShortUri(String shortUri) {
		this.shortUri = shortUri;
	}

	/**
	 * @return the display_name
	 */
	public String getDisplayName() {
		// Falls back to uri when the name is null or empty, so the result is null only when both
		// are unset.
		if (TextUtils.isEmpty(display_name)) {
			return uri;
		} else {
			return display_name;			
		}
	}

	/**
	 * @param display_name the display_name to set
	 */
	public void setDisplayName(String display_name) {
		this.display_name = display_name;
	}

	/**
	 * @return the groups
	 */
	public List<Short> getGroups() {
		return groups;
	}

	/**
	 * @param groups the groups to set
	 */
	public void setGroups(List<Short> groups) {
		this.groups = groups;
	}

	/**
	 * @return the im_state
	 */
	public int getImState() {
		return im_state;
	}
	
	/**
	 * Maps the state to a sort rank from 0 to 11. State 1 is split by activity: activity 0, 1, 2
	 * and 11 give 2, 3, 4 and 5, and any other activity gives 6. For example, state 1 with
	 * activity 1 gives rank 3, state 9 gives 1, and an unlisted state such as 2 gives 11.
	 */
	public int getImStateOrdered() {

		int imState = im_state;

		switch (im_state) {
		case 0:
			imState = 0; 
			break;
		case 1: 
			if (getActivity() == 0)
				imState = 2;
			else if (getActivity() == 1)
				imState = 3;
			else if (getActivity() == 2)
				imState = 4;
			else if (getActivity() == 11)
				imState = 5;
			else
				imState = 6;
			break;
		case 9: imState = 1;
			break;
		case 3: imState = 7;
			break;
		case 4: imState = 8;
			break;
		case 5: imState = 9;
			break;
		case 6: imState = 10;
			break;
		default: imState = 11;
			break;
		}

		return imState;
	}


	/**
	 * @param im_state the im_state to set
	 */
	public void setImState(int im_state) {
		this.im_state = im_state;
	}

	/**
	 * @return the device
	 */
	public int getDevice() {
		return device;
	}

	/**
	 * @param device the device to set
	 */
	public void setDevice(int device) {
		this.device = device;
	}

	/**
	 * @return the activity
	 */
	public int getActivity() {
		return activity;
	}

	/**
	 * @param activity the activity to set
	 */
	public void setActivity(int activity) {
		this.activity = activity;
	}

	/**
	 * @return the location
	 */
	public int getLocation() {
		return location;
	}

	/**
	 * @param location the location to set
	 */
	public void setLocation(int location) {
		this.location = location;
	}

	/**
	 * @return the customLocation
	 */
	public String getCustomLocation() {
		return customLocation;
	}

	/**
	 * @param customLocation the customLocation to set
	 */
	public void setCustomLocation(String customLocation) {
		this.customLocation = customLocation;
	}

	/**
	 * @return the contacts
	 */
	public List<PeApiContact> getContacts() {
		return contacts;
	}

	/**
	 * @param contacts the contacts to set
	 */
	public void setContacts(List<PeApiContact> contacts) {
		this.contacts = contacts;
	}

	/**
	 * @return the note
	 */
	public String getNote() {
		return note;
	}

	/**
	 * @param note the note to set
	 */
	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * @return the uiID
	 */
	public int getUiID() {
		return uiID;
	}

	/**
	 * @param uiID the uiID to set
	 */
	public void setUiID(int uiID) {
		this.uiID = uiID;
	}

	/**
	 * @return the active
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @param active the active to set
	 */
	public void setActive(boolean active) {
		this.active = active;
	}
	
	/**
	 * @return the logoff
	 */
	public boolean getLogoff() {
		return logoff;
	}

	/**
	 * @param logoff the logoff to set
	 */
	public void setLogoff(boolean logoff) {
		this.logoff = logoff;
	}

	/**
	 * @return the markForDelete
	 */
	public boolean isMarkForDelete() {
		return markForDelete;
	}

	/**
	 * @param markForDelete the markForDelete to set
	 */
	public void setMarkForDelete(boolean markForDelete) {
		this.markForDelete = markForDelete;
	}

	/**
	 * @return the access_level
	 */
	public int getAccessLevel() {
		return access_level;
	}

	/**
	 * @param access_level the access_level to set
	 */
	public void setAccessLevel(int access_level) {
		this.access_level = access_level;
	}
	

	public int getSelected() {
		return selected;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	public int getIsMember() {
		return isMember;
	}

	public void setIsMember(int isMember) {
		this.isMember = isMember;
	}
	

	public Drawable getUserImage() {
		return userImage;
	}

	public void setUserImage(Drawable userImage) {
		this.userImage = userImage;
	}
	

	public Drawable getUserImageBig() {
		return userImageBig;
	}

	public void setUserImageBig(Drawable userImageBig) {
		this.userImageBig = userImageBig;
	}
	

	public short[] getIgroups() {
		return igroups;
	}

	public void setIgroups(short[] igroups) {
		this.igroups = igroups;
	}
	

	public List<Integer> getDbID() {
		return dbID;
	}

	public void setDbID(List<Integer> dbID) {
		this.dbID = dbID;
	}
	
	/**
	 * Returns the url of the first contact whose type matches, or "" when none matches or contacts
	 * is null.
	 */
	public String getContactValue(int contactType){
		if(contacts != null) {
			for (PeApiContact contact : contacts) {
				if(contact.getType() == contactType){
					return contact.getUrl();
				}
			}
		}
		return "";
	}

	/**
	 * Every call that finds 0 or less runs the lookup again, so a buddy that never matches queries
	 * ContactManager on each call.
	 */
	public long getContactId() {
		if (contactId <= 0) {
			attemptToLocateContact();
		}
		return contactId;
	}
	
	/**
	 * Matches by display_name, not uri, and takes the first contact ContactManager returns. A miss
	 * sets 0; when ContactManager.getInstance() returns null, contactId is left unchanged.
	 */
	private void attemptToLocateContact() {
		ContactManager contactManager = ContactManager.getInstance();
		if (contactManager != null) {
			ContactItem ci = contactManager.findContactByName(this.display_name);
			if (ci == null) {
				this.contactId = 0;			
			} else {
				this.contactId = ci.getContactId();
			}
		}
	}

}
