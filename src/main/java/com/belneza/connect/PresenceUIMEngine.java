/*
 * Keeps a cached copy of UIM groups and contacts, sends group and contact requests through the
 * CasManager singleton, and turns the server's replies into listener callbacks. Requests go out
 * from the public methods. Replies come back through commandResponseSuccess or
 * commandResponseFail, which replace the cached lists or start a fresh fetch, then notify every
 * registered PresenceUIMListener. Presence data is merged into the cached contacts by
 * updateUIMContactListAndNotifyUI. mAction remembers the last add or remove request, so that a
 * reply showing an unchanged favorite group can be reported with a matching failure message. One
 * instance is shared through getInstance.
 */
package com.belneza.connect;

import android.content.Context;
import android.text.TextUtils;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.connect.cas.CasManager;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.uim.UIMContactData;
import com.belneza.connect.uim.UIMContact;
import com.belneza.connect.uim.UIMGroup;
import com.belneza.connect.uim.UIMUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

public class PresenceUIMEngine implements ICASResponseListener {

	//action list
	private static final int ACTION_ADD = 1;
	private static final int ACTION_REMOVE = 2;
	public static final int UIM_DIALOG_PROGRESS = 7;
	
	//dialog flag and message
	private boolean mShowingDialog = false;
	private String mMessageShowDialog = "";
	/**
	 * Holds ACTION_ADD, ACTION_REMOVE or -1 for none. It is set before an add or remove request is
	 * sent, and reset to -1 only on an error status or after a failure message has been built from
	 * it.
	 */
	private int mAction = -1;

	public String getMessageShowDialog() {
		return mMessageShowDialog;
	}

	public void setMessageShowDialog(String message) {
		this.mMessageShowDialog = message;
	}

	public boolean isShowingDialog() {
		return mShowingDialog;
	}

	public void setShowingDialog(boolean showingDialog) {
		this.mShowingDialog = showingDialog;
	}
	
	private static PresenceUIMEngine mInstance;

	/**
	 * Creates the instance on the first call, so every later caller shares the same cached lists
	 * and observers.
	 */
	public static PresenceUIMEngine getInstance() {
		if (mInstance == null)
			mInstance = new PresenceUIMEngine();
		return mInstance;
	}

	public interface PresenceUIMListener {
		public void onUIMGroupsChanged();
		public void onUIMContactsChanged();
		public void onUIMContactsDataChanged();
		public void onUIMCommandFail(String message);
	}

	/**
	 * Notify loops iterate over a snapshot, so a listener that registers or unregisters during a
	 * callback does not throw ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<PresenceUIMListener> mEngineObservers = new CopyOnWriteArrayList<PresenceUIMListener>();
	
	/**
	 * Replies replace this list wholesale instead of merging, so a reference taken before a reply
	 * goes stale.
	 */
	private ArrayList<UIMGroup> mUIMGroups = new ArrayList<UIMGroup>();
	private ArrayList<UIMContact> mUIMContacts = new ArrayList<UIMContact>();

	// Event request
	public void eventsSubscription() {
		//request events only when presence IM is not supported
		if (!configMgr.isSupportPresenceIM() ) {
			ArrayList<Integer> subcribes = new ArrayList<Integer>();
			subcribes.add(1);
			subcribes.add(2);
			subcribes.add(3);
			CasManager.getInstance().setUIMSubcribes(subcribes);
		}
	}

	// Data request
	public void getGroupsAndContactsFromServer() {
		if (!configMgr.isSupportPresenceIM() ) {
			// Both replies arrive later through commandResponseSuccess. Groups are requested with
			// false here, while the refetch after a membership change passes true.
			CasManager.getInstance().getUIMContacts();
			CasManager.getInstance().getUIMGroups(false);
		}
	}
	
	// request for Direction-contact
	public void createBuddyContactThenAddToFavorite(String name, int[] extensions) {
		// Nothing is sent and mAction stays unchanged when the call-control API is not registered.
		if (RADialerUIEngine.getCcApi().isRegistered()) {
			mAction = ACTION_ADD;
			CasManager.getInstance().createBuddyContactThenAddToFavorite(name, extensions);
		}		
	}

	// request
	public void removeBuddiesFromGroups(int groupID, int[] memberIds) {
		if (RADialerUIEngine.getCcApi().isRegistered()) {
			mAction = ACTION_REMOVE;
			CasManager.getInstance().removeBuddiesFromGroups(groupID, memberIds);
		}		
	}

	// request 
	public void addBuddiesToGroups(int groupId, int[] memberIds) {
		if (RADialerUIEngine.getCcApi().isRegistered()) {
			mAction = ACTION_ADD;
			CasManager.getInstance().addBuddiesToGroups(groupId, memberIds);
		}		
	}
	
	//Add local member to group
	public void addMemberToGroup(int memberId, int groupId) {
		if (RADialerUIEngine.getCcApi().isRegistered()) {
			// Rebuilds the list without memberId and then appends it, so the id appears once, at
			// the end. For example, members [3,7,9] with memberId 7 become [3,9,7]. The cached
			// group is changed before the server answers, and mAction is not set.
			UIMGroup aGroup = getGroupById(groupId);
			ArrayList<Integer> listIds = new ArrayList<Integer>();
			for (Integer buddyId : aGroup.getMembers()) {
				if (memberId != buddyId.intValue()) {
					listIds.add(buddyId);
				}
			}
			listIds.add(memberId);
			Integer[] members = new Integer[listIds.size()];
			for (int i = 0; i < members.length; i++) {
				members[i] = listIds.get(i);
			}
			aGroup.setMembers(members);
			CasManager.getInstance().setUIMGroupMembers(aGroup);
		}		
	}

	//remove local member from group
	public void removeMembersOfGroup(int[] memberIds, int groupId) {
		if (RADialerUIEngine.getCcApi().isRegistered()) {
			// Keeps each member that is not in memberIds, in its original order. For example,
			// [3,7,9] with memberIds {7,9} gives [3]. Ids that are not present, or are repeated,
			// have no effect.
			UIMGroup aGroup = getGroupById(groupId);
			ArrayList<Integer> listIds = new ArrayList<Integer>();
			for (Integer buddyId : aGroup.getMembers()) {
				boolean isContain = true;
				for (int pId : memberIds) {
					if (Integer.valueOf(pId).intValue() == buddyId.intValue()) {
						isContain = false;
						break;
					}
				}
				if (isContain) {
					listIds.add(buddyId);
				}
			}

			Integer[] members = new Integer[listIds.size()];
			for (int i = 0; i < members.length; i++) {
				members[i] = listIds.get(i);
			}

			// Edits the cached group object in place, so getGroupById and the favorite lookups see
			// the new list at once.
			aGroup.setMembers(members);
			CasManager.getInstance().setUIMGroupMembers(aGroup);
		}
	}

	public void addUIMEngineObserver(PresenceUIMListener listener) {
		// Removing first means a listener added twice still gets each callback once, and adding it
		// again moves it to the end of the notification order.
		mEngineObservers.remove(listener);
		mEngineObservers.add(listener);
	}

	public void removeUIMEngineObserver(PresenceUIMListener listener) {
		mEngineObservers.remove(listener);
	}

	// notify groups changed
	private void notifyUIMGroupChangedListener() {
		for (PresenceUIMListener listener : mEngineObservers) {
			listener.onUIMGroupsChanged();
		}
	}

	// notify contacts changed
	private void notifyUIMContactChangedListener() {
		for (PresenceUIMListener listener : mEngineObservers) {
			listener.onUIMContactsChanged();
		}
	}

	// notify data contacts changed
	private synchronized void notifyUIMContactDataChangedListener() {
		for (PresenceUIMListener listener : mEngineObservers) {
			listener.onUIMContactsDataChanged();
		}
	}

	// notify listener when command execute fail 
	private void notifyUIMCommandFailListener(String message) {
		for (PresenceUIMListener listener : mEngineObservers) {
			listener.onUIMCommandFail(message);
		}
	}
	
	/**
	 * Returns the live cached list, not a copy, unlike the lookup methods below, which clone.
	 */
	public synchronized ArrayList<UIMContact> getUIMContacts() {
		return mUIMContacts;
	}
	
	public void clearContactsData() {
		// Clears in place, so lists already handed out by getUIMContacts become empty too.
		mUIMContacts.clear();
		mUIMGroups.clear();
	}

	public UIMGroup getFavoriteGroup() {
		for (UIMGroup aGroup : mUIMGroups) {
			// The name match ignores case, and the first match wins.
			if (aGroup.getName().equalsIgnoreCase("favorite")) {
				return aGroup;
			}
		}
		return null;
	}

	public UIMGroup getGroupById(int id) {
		for (UIMGroup aGroup : mUIMGroups) {
			if (id == aGroup.getId()) {
				return aGroup;
			}
		}
		return null;
	}

	// get favorite contacts whose display name contains the filter
	public ArrayList<UIMContact> getFavoriteContacts(String filterName) {
		ArrayList<UIMContact> contacts = new ArrayList<UIMContact>();

		UIMGroup aGroup = getFavoriteGroup();
		if (aGroup != null) {
			// The outer loop runs over the group's members, so results follow member order. The
			// contains test is case-sensitive, and an empty filter matches every contact.
			for (int member : aGroup.getMembers()) {
				for (UIMContact uimContact : mUIMContacts) {
					if (member == uimContact.getId()
							&& uimContact.getDisplayName().contains(filterName)) {
						// Clones let callers edit the results without touching the cache.
						contacts.add(uimContact.clone());
					}
				}
			}

		}
		return contacts;
	}

	public ArrayList<UIMContact> getContacts(String filterName) {
		ArrayList<UIMContact> contacts = new ArrayList<UIMContact>();

		for (UIMContact uimContact : mUIMContacts) {
			if (uimContact.getDisplayName().contains(filterName)) {
				contacts.add(uimContact.clone());
			}
		}

		return contacts;
	}

	public UIMContact getContactById(int uimId) {
		for (UIMContact aContact : mUIMContacts) {
			if (uimId == aContact.getId()) {
				return aContact.clone();
			}
		}
		return null;
	}

	public UIMContact getContactByIMAddress(String imAddress) {
		for (UIMContact aContact : mUIMContacts) {
			// TextUtils.equals treats two nulls as equal, so a null address matches the first
			// contact that has no IM address.
			if (TextUtils.equals(imAddress, aContact.getIMAddress())) {
				return aContact.clone();
			}
		}
		return null;
	}

	/**
	 * Returns the id of the first contact that owns this exact extension string, or -1 if none
	 * does.
	 */
	public int getIdByExtension(String ext) {
		if (mUIMContacts != null) {
			for (UIMContact uimContact : mUIMContacts) {
				for (String extNumber : uimContact.getExtNumbers()) {
					if (extNumber.equals(ext)) {
						return uimContact.getId();
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Checks if a contact is in 'Favorite' list
	 */
	public boolean isFavoriteContact(int id) {
		UIMGroup group = getFavoriteGroup();

		if (group != null) {
			Integer[] favoriteMembers = group.getMembers();

			for (int favoriteId : favoriteMembers) {
				if (favoriteId == id) {
					return true;
				}
			}

		}
		
		return false;
	}

	public String getMessageFromAction(int action ) {
		Context ctx = RADialer.getInstance();
		// Unknown actions, including -1, and a missing context both give an empty string.
		String message = ""; 
		switch (action) {
		case ACTION_ADD:
			if (ctx != null ) {
				message = ctx.getString(R.string.toast_can_not_add_favorite); 
			}
			break;
		case ACTION_REMOVE:
			if (ctx != null ) {
				message = ctx.getString(R.string.toast_can_not_remove_favorite);
			}
			break;
		default:
			break;
		}
		return message;
	}
	
	/**
	 * Searches a supplied list, so freshly parsed groups can be checked before they replace the
	 * cache.
	 */
	public UIMGroup getFavoriteGroup(ArrayList<UIMGroup> listGroups) {
		for (UIMGroup aGroup : listGroups) {
			if (aGroup.getName().equalsIgnoreCase("favorite")) {
				return aGroup;
			}
		}
		return null;
	}

	private void updateUIMContactList(ArrayList<UIMContactData> listData) {
		if (mUIMContacts != null) {
			for (UIMContact uimContact : mUIMContacts) {
				String imAddress = uimContact.getIMAddress();
				for (UIMContactData contactData : listData) {
					String entity = contactData.getEntity();
					int chm = contactData.getImState();
					int csm = contactData.getImActivity();
					String chmNote = contactData.getNote();
					// Every data entry whose entity equals this contact's address overwrites its
					// presence fields, so if several match, the last one wins.
					if (imAddress.equals(entity)) {
						// With activity 4, CHM is fixed at 5 and the state value moves to the
						// status indicator. Otherwise state and activity are stored as given. For
						// example, state 2 with activity 0 sets the in-a-call note and leaves the
						// in-call state alone, while any other pair resets it to 0.
						if (csm == 4) {
							uimContact.setCHM(5);
							uimContact.setCHMStatusIndicator(chm);
							uimContact.setCHMCustomName(chmNote);
							uimContact.setmInCallSate(0);
						} else {
							uimContact.setCHM(chm);
							uimContact.setCHMStatusIndicator(csm);
							if (chm == 2
									&& csm == 0) {
								uimContact.setmCHMNote(RADialer.getInstance().getString(R.string.in_a_call));
							} else {
								uimContact.setmInCallSate(0);
								uimContact.setmCHMNote(chmNote);
							}
						}
					}
				}
			}
		}
		// Listeners are notified even when nothing matched or the list was empty.
		notifyUIMContactDataChangedListener();
	}

	public void updateUIMContactListAndNotifyUI(ArrayList<UIMContactData> listData) {
		updateUIMContactList(listData);
	}
	/**
	 * Compares the members of two groups.
	 */
	public boolean compareGroups(UIMGroup groupSource,
			UIMGroup groupDestination) {

		// A null group equals only another null group. The comparison is order-sensitive, so the
		// same members in another order count as a change.
		if (groupSource == null || groupDestination == null) {
			return groupSource == groupDestination;
		}
		return Arrays.equals(groupSource.getMembers(), groupDestination.getMembers());
	}
	
	/*****iCasResponseListener methods ********/
	@Override
	public synchronized void commandResponseSuccess(CASResult result) {
		int cmd = (Integer)result.get("cmd");
		int errorCode = (Integer)result.get("cmdStatus");
		// A negative status is an error: the pending action is dropped, and listeners receive an
		// empty message.
		if (errorCode < 0) {
			mAction = -1;
			AxLog.e("PresenceUIMEngine.commandResponseSuccess - error code: " + errorCode + " - reason: " + getMessageFromErrorCode(errorCode));
			
			notifyUIMCommandFailListener("");
			return;
		}
		
		switch (cmd) {
			case 30:
				// The contact list is replaced by the parsed one, not merged.
				mUIMContacts = UIMUtils.parseUIMContactsFromCASResult(result);
				notifyUIMContactChangedListener();
				break;
				
			case 31:
				boolean ckPre = (Boolean)result.get("checkPre");
				// With checkPre set, the new favorite members are compared with the cached ones
				// before replacing them. If they are identical, or both groups are missing, the
				// pending add or remove had no visible effect. For example, mAction ADD with
				// favorites [3,9] before and after gives the cannot-add message.
				if (ckPre) {
					ArrayList<UIMGroup> groups = UIMUtils.parseUIMGroupsFromCASResult(result);
					if (compareGroups(getFavoriteGroup(groups), getFavoriteGroup())) {
						String message = getMessageFromAction(mAction);
						mAction = -1;
						// The cache is replaced in both branches, so it always matches the server.
						mUIMGroups = groups;
						notifyUIMCommandFailListener(message);
					} else {
						mUIMGroups = groups;
						notifyUIMGroupChangedListener();
					}
					
				} else {
					mUIMGroups = UIMUtils.parseUIMGroupsFromCASResult(result);
					notifyUIMGroupChangedListener();
				}
				break;
				
			case 32:
				// These replies carry no list here. They start a full refetch, and groups are
				// requested with true.
				CasManager.getInstance().getUIMContacts();
				CasManager.getInstance().getUIMGroups(true);
				break;				
				
			case 33:
				CasManager.getInstance().getUIMContacts();
				CasManager.getInstance().getUIMGroups(true);
				break;
				
			default:
				break;
		}
		
	}

	@Override
	public void commandResponseFail(CASException exception) {
		// A transport failure, unlike an error status, leaves mAction unchanged.
		AxLog.e("PresenceUIMEngine.commandResponseFail:" + exception.getMessage());
		notifyUIMCommandFailListener("");
	}
	
	/**
	 * In this class the text only feeds the error log. MISSING_LINKED_ID and INVALID_CONTACT keep
	 * the initial text, BUDDIES_NOT_LOADED gives an empty string, and unlisted codes get the
	 * generic text.
	 */
	public String getMessageFromErrorCode(int errorCode) {
		String errorMessage = " The contact is not found or has no local extension ";
		switch (errorCode) {
			case E_PRESENCE_UNKNOWN_MESSAGE:
				errorMessage = " The request is unknown to server ";
				break;
				
			case E_PRESENCE_BUDDIES_NOT_LOADED:
				errorMessage = "";
				break;
				
			case E_PRESENCE_NO_DATA_FOR_USER:
				errorMessage = " The server has no buddy data for this user ";
				break;
				
			case E_PRESENCE_UNSUPPORTED_REQUEST:
				errorMessage = " Request not supported for this access level ";
				break;
				
			case E_PRESENCE_MISSING_LINKED_ID:
			case E_PRESENCE_INVALID_CONTACT:
				break;
				
			default:
				errorMessage = "Can not communicate with server !";
				break;
		}
		return errorMessage;
	}
	
	// presence error codes
	public static final int E_PRESENCE_SUCCESS = 0;
	/**
	 * Six of these codes have their own case in getMessageFromErrorCode; the rest fall to its
	 * default.
	 */
	public static final int E_PRESENCE_UNKNOWN_MESSAGE = -268435455;
	public static final int E_PRESENCE_BUDDIES_NOT_LOADED = -268435439;
	public static final int E_PRESENCE_BUDDY_GROUP_WITH_NAME_EXISTS = -268435452;
	public static final int E_PRESENCE_BUDDY_NAME_NOT_UNIQUE = -268435448;
	public static final int E_PRESENCE_SPL_BUDDY_GROUP = -268435432;
	public static final int E_PRESENCE_MISSING_LINKED_ID = -268435449;
	public static final int E_PRESENCE_MISSING_ADD_TO_IDS = -268435447;
	public static final int E_PRESENCE_MISSING_REMOVE_FROM_IDS = -268435446;
	public static final int E_PRESENCE_MISSING_ADDRESSES = -268435445;
	public static final int E_PRESENCE_NO_DIRECTORY_ITEM_FOR_ID = -268435450;
	public static final int E_PRESENCE_NO_DATA_FOR_USER = -268435454;
	public static final int E_PRESENCE_NO_SUCH_BUDDY = -268435453;
	public static final int E_PRESENCE_NO_SUCH_BUDDY_GROUP = -268435451;
	public static final int E_PRESENCE_NO_SUCH_COOKIE = -268435444;
	public static final int E_PRESENCE_NO_SUCH_ALERT_TOKEN = -268435443;
	public static final int E_PRESENCE_NO_CHM_DELEGATION = -268435442;
	public static final int E_PRESENCE_INVALID_EXT = -268435441;
	public static final int E_PRESENCE_UNSUPPORTED_REQUEST = -268435440;
	public static final int E_PRESENCE_INVALID_CONTACT = -268435431;
	
}
