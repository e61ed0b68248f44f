/*
 * Keeps an in-memory index of device contacts keyed by display name and by normalized phone
 * number, links presence buddies to it, and builds prefix-search trees from it for autocomplete.
 * Contacts arrive from a local-contacts search whose result set is walked by a low-priority
 * LoadContactsThread; each row goes through addNewContact, which fills the name map, the number
 * map and three search-name maps split by whether a contact has phone numbers, an IM address, or
 * neither. A content observer only raises contactsNeedReloading, and a timer armed by initialize
 * checks that flag 15 seconds later and then every 5 minutes, rerunning the search and the
 * background load. The loader thread, the timer thread and UI callers share these maps and
 * coordinate through the instance lock, while ContactsLoadedObserver callbacks run outside it.
 * Presence, IM and voicemail events update per-contact flags and are relayed to UI observers
 * through RADialerUIEngine with the cm* reason codes.
 */
package com.belneza.connect.contact;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.belneza.cas.network.android.AndroidSessionHost;
import com.belneza.cas.network.command.NetworkCommand.VoicemailEntry;
import com.belneza.cas.network.command.VoicemailCommand;
import com.belneza.connect.IMDatabase.IMDatabase;
import com.belneza.connect.IMDatabase.IMMessage;
import com.belneza.connect.IMDatabase.Participant;
import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.R;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RegisterService;
import com.belneza.connect.contact.util.PhoneNumberUtils;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.manager.AppPermissionManager;
import com.belneza.connect.search.GlobalSearchManager;
import com.belneza.connect.search.SearchError;
import com.belneza.connect.search.SearchResultSet;
import com.belneza.connect.search.SearchableService;
import com.belneza.connect.search.service.ContactSearchManager;
import com.belneza.connect.search.service.ContactSearchManager.PhoneEntry;
import com.belneza.connect.ui.PeUIBuddy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import net.sourceforge.suggesttree.SuggestTree;
import net.sourceforge.suggesttree.SuggestTree.Node;
import net.sourceforge.suggesttree.SuggestTree.WeightAndObject;

public class ContactManager implements PresenceUIEngine.PeUIEngineListener,
        PresenceUIEngine.PeIMListener, GlobalSearchManager.SearchObserver {
    /**
     * Reason codes handed to RADialerUIEngine.notifyContactManagerObservers by notifyObservers;
     * reasonCode_str turns each back into its constant name.
     */
    public static final int cmContactContentChanged = 1; // Contact Content changed
    public static final int cmPresenceStateChanged = 2; // Presence State changed
    public static final int cmVoiceMailChanged = 3; // Voicemail info changed

    /**
     * Display names are the primary key: two device contacts sharing a name collapse into one
     * ContactItem, and the number map and buddy matching refer to contacts through this name.
     */
    private HashMap<String, ContactItem> mNameToContactMap = null; // key is display name
    /**
     * Maps a normalized phone number to the display names of the contacts holding it, in load
     * order; removePhoneNumbers drops a key once its list empties, so containsKey in
     * isPhoneNumberExisted means at least one name is listed.
     */
    private HashMap<String, List<String>> mNumberToContactMap = null;
    private Context mContext = null;
    /**
     * Set by the first load report accepted in onContactsLoaded and never cleared afterwards;
     * waitForContactsLoaded returns at once when it is true.
     */
    boolean isContactsLoaded;
    /**
     * Raised by initialize and the content observer, cleared in startBackgroundLoading once a
     * loader thread starts; polled by the refresh timer and reloadContactsIfNeeded.
     */
    boolean contactsNeedReloading;
    /**
     * initialize sets initializing and the first accepted load report turns it into initialized,
     * so the timer setup in initialize runs at most once.
     */
    private boolean initializing;
    private boolean initialized;
    /**
     * When true the content observer drops change callbacks instead of flagging a reload.
     */
    private boolean ignoreContactChanges;
    
    private ContactContentObserver mContactContentObserver = null;
    /**
     * Column order matters: retrievePhoneNumbers reads type, label and number by index 0, 1 and 2.
     */
    private static final String[] PHONE_PROJECTION = new String[] {Phone.TYPE, Phone.LABEL, Phone.NUMBER};

    /**
     * Search-name maps from a lowercased token (full display name, each whitespace-separated word
     * of it, a normalized number form, or an IM URI) to a weight and the list of contacts carrying
     * it; each add raises the weight by one and each remove lowers it. Name tokens go to the IM
     * map when the contact has a buddy URI, to the phone map when it has phone entries, and to the
     * third map only when it has neither.
     */
    private HashMap<String, WeightAndObject<ArrayList<ContactItem>>> uniqueSearchNamesWithPhoneNumbers = new HashMap<String, SuggestTree.WeightAndObject<ArrayList<ContactItem>>>();
    private HashMap<String, WeightAndObject<ArrayList<ContactItem>>> uniqueSearchNamesWithImAddresses = new HashMap<String, SuggestTree.WeightAndObject<ArrayList<ContactItem>>>();
    private HashMap<String, WeightAndObject<ArrayList<ContactItem>>> uniqueSearchNamesWithoutPhoneOrImAddress = new HashMap<String, SuggestTree.WeightAndObject<ArrayList<ContactItem>>>();

    /**
     * The current loader thread, or null when none is pending; onContactsLoaded compares the
     * reporting thread with this field to drop reports from a loader that was replaced or shut
     * down.
     */
    private LoadContactsThread contactLoader;

    private Timer refreshContactsTimer;

    /**
     * Passed to the SuggestTree constructor in buildSearchTree as its suggestion-count limit.
     */
    private static final int MAX_HIT_COUNT = 25;

	/**
	 * The first timer run comes 15 s (15 * 1000 ms) after initialize, later runs every 5 min (5 *
	 * 60 * 1000 = 300000 ms), so a burst of content changes coalesces into one timer-driven reload
	 * per interval.
	 */
	private static final long CONTACT_FIRST_LOAD_DELAY_MILLISECONDS = 15 * 1000;
	private static final long CONTACT_MIN_RELOAD_INTERVAL_MILLISECONDS = 5 * 60 * 1000;

    /**
     * Runs on the Timer's own thread, so the search below and the start of the loader happen off
     * the UI thread.
     */
    private class RefreshContactsTimerTask extends TimerTask {
        public RefreshContactsTimerTask() {
        }

        @Override
        public void run() {
            // A run that finds a loader still busy leaves the flag set, because
            // startBackgroundLoading clears it only after starting a new thread, so the next tick
            // retries.
            if (contactsNeedReloading) {
                RegisterService service = RegisterService.getService();
                if (service != null) {
                    AxLog.i("ContactManager.RefreshContactsTimerTask.run(): Reloading contacts.\n");
                    long startTime = System.nanoTime();
                    // Runs the empty-query contact search synchronously on the timer thread, the
                    // same empty query reloadAllContacts sends through GlobalSearchManager to
                    // reload everything.
                    ContactSearchManager.ContactSearchResultSet results = ContactSearchManager.getInstance().doContactSearch("", service);
                    long searchDuration =  System.nanoTime() - startTime;
                    AxLog.d("ContactManager.RefreshContactsTimerTask().run(): Starting background thread to refresh contacts. results.count=%d searchDuration=%dms\n", (results == null) ? 0 : results.getCount(), searchDuration / 1000000);
                    // Only the search-name maps are wiped; existing ContactItems stay in the name
                    // map and addNewContact updates them in place and re-adds their tokens from
                    // scratch.
                    clearSearchNames();
                    startBackgroundLoading(results, false);
                }
            }
        }
    }

	public static final int TYPE_CONTACT = 0;
	public static final int TYPE_PRESENCE = 1;
  
  /**
   * Only ever reset to null by destroyContactManager in this class.
   */
  protected VoicemailCommand mVoicemailCommand = null;
  protected AndroidSessionHost sessionHost = null;

  private PresenceUIEngine mPeUIEngine = null;
  private RADialerUIEngine uiEngine = null;

  protected int kVoicemailChunkSize = 100;

  /**
   * Load-completion listeners, changed under the instance lock; onContactsLoaded iterates over a
   * copy so a listener may remove itself during its callback.
   */
  private ArrayList <ContactsLoadedObserver> observers = new ArrayList<ContactsLoadedObserver>();

  /**
   * Registers the contacts content observer only when read-contacts permission is allowed, then
   * subscribes to the presence engine for IM and UI events. If RegisterService, its UI engine or
   * the presence engine is missing, it stops early and no presence listeners are added, so
   * presence callbacks never reach this instance.
   */
  public ContactManager(Context context) {
  mContext = context;
  mNameToContactMap = new HashMap<String, ContactItem>();
  mNumberToContactMap = new HashMap<String, List<String>>();
  isContactsLoaded = false;
  contactsNeedReloading = false;
  initializing = false;
  initialized = false;
  ignoreContactChanges = false;
  contactLoader = null;

      // Created even without permission, so prepareToShutdown can still check and clear the field.
      mContactContentObserver = new ContactContentObserver();
      
      RegisterService md = RegisterService.getService();
      
      if (md != null) {
          if (AppPermissionManager.getCurrentInstance().isReadContactsPermissionAllowed())
              md.getContentResolver().
              registerContentObserver(
                  ContactsContract.Contacts.CONTENT_URI, true, mContactContentObserver);

    uiEngine = md.getUIEngine();
    if (uiEngine == null)
        return;

    // mPeUIEngine is null in a freshly built instance, so the first branch runs; getPeUIEngine
    // fills the field as a side effect, and addBuddies later depends on it.
    if (mPeUIEngine == null) {
        getPeUIEngine();
        if (mPeUIEngine == null)
            return;
        mPeUIEngine.addIMObserver(this);
        mPeUIEngine.addUIEngineObserver(this);
    } else {
        mPeUIEngine.addIMObserver(this);
        mPeUIEngine.addUIEngineObserver(this);
      }
    }
  }
  
  /**
   * Null until the service exists; otherwise the service hands out the instance it holds.
   */
  public static ContactManager getInstance() {
      RegisterService service = RegisterService.getService();
      return (service == null) ? null : service.getContactManager();
  }
  
  /* Ideally we want this to be synchronized so that there is no race condition on enter. */
  synchronized private void startBackgroundLoading(ContactSearchManager.ContactSearchResultSet results, boolean interruptIfRunning) {
      // With interruptIfRunning, a live loader is interrupted and given up to 500 ms to exit
      // before a new one replaces it; without it, the new result set is closed and dropped so the
      // running load finishes. When a loader is started, it takes ownership of results and closes
      // it.
      if (contactLoader != null && contactLoader.isAlive()) {
          if (interruptIfRunning) {
              AxLog.d("ContactManager.startBackgroundLoading(): Aborting already running background loading. contactloader=%s\n",
            		  contactLoader);
              contactLoader.interrupt();
              try {
                  contactLoader.join(500);
              } catch (InterruptedException e) {
                  // Restores the interrupt flag and returns without starting a loader.
                  Thread.currentThread().interrupt();
                  return;
              }
          } else {
              AxLog.d("ContactManager.startBackgroundLoading(): Ignoring, already loading.\n");
              if (results != null) {
                  results.close();
              }
              return;
          }
      }
      AxLog.d("ContactManager.startBackgroundLoading(): Starting background thread to load contacts.\n");
      try {
          contactLoader = new LoadContactsThread(results);
          contactLoader.start();
          // Cleared only after start succeeds, so a failed start leaves the reload pending for the
          // next timer tick.
          contactsNeedReloading = false;
      } catch (Exception e) {
          // ignored
      }
  }

  synchronized public ArrayList<ContactItem> getUniqueNameContacts(boolean includeHasPhone, boolean includeHasIm) {
      // One item per display name, so each contact appears at most once; with includeHasIm a
      // contact qualifies through a buddy with a non-empty URI, otherwise with includeHasPhone
      // through a non-empty phone list.
      ArrayList<ContactItem> contacts = new ArrayList<ContactItem> ();
      for (ContactItem item : mNameToContactMap.values()) {
    	  if (includeHasIm && item.isHasBuddy() && item.getPeUIBuddy() != null && !TextUtils.isEmpty(item.getPeUIBuddy().getUri()) ) {
    		  contacts.add(item);
    	  } else if (includeHasPhone && item.getPhoneEntries() != null && item.getPhoneEntries().size() > 0) {
    		  contacts.add(item);
    	  }
      }
      return contacts;
  }
  

  /**
   * Caches the presence engine into mPeUIEngine only while the field is still null; getPeUiEngine
   * below looks it up again on each call without caching.
   */
  private void getPeUIEngine()
  {
    PresenceUIEngine peUIEngine = mPeUIEngine;
    if (peUIEngine != null) return;

    RegisterService md = RegisterService.getService();
    if (md != null)
    {
      RADialerUIEngine uiEngine = md.getUIEngine();
      if (uiEngine != null)
      {
        mPeUIEngine = uiEngine.getPeUIEngine();
      }
    }
  }

  /**
   * Delete if the contact is myself.
   * 
   * @param aContact
   *            is the contact to be deleted.
   */
  synchronized public void deleteSelfLocalContact(ContactItem aContact) {
      if (aContact == null) {
          return;
      }

      // The item stays in the name map with contact ID 0, so findContactByNumber no longer returns
      // it while lookups by name still do.
      String name = aContact.getDisplayName();

      ContactItem objCT = mNameToContactMap.get(name);
      if (objCT != null) {
          objCT.setContactId(0L);
          mNameToContactMap.put(name, objCT);
      }
  }

  /**
   * Round-trips through the content provider: the ID is turned into a display name by query, then
   * looked up in the name map, so it returns null without read permission, for IDs of 0 or less,
   * or when the device name has no entry here.
   */
  public ContactItem findContactByContactId(long aContactID)
  {
    String aName = getContactByContactId(aContactID);

    if (TextUtils.isEmpty(aName)) {
      return null;
    }

    return findContactByName(aName);
  }

  /**
   * Exact, case-sensitive match on the display-name key.
   */
  synchronized public ContactItem findContactByName(String aName) {
      return mNameToContactMap.get(aName);
  }

  /**
   * Get contact info from contact manager map by running query against phone
   * number (key)
   * 
   * @param aNumber
   *            phone number
   * @return contact info
   */
  synchronized public ContactItem findContactByNumber(String aNumber) {

          // aNumber must already be normalized the way updateNumberToContactMap keyed it; the
          // first listed name whose item has a positive contact ID wins, so buddy-only
          // placeholders with ID 0 are skipped.
          boolean isPhoneNumberExisted = isPhoneNumberExisted(aNumber);
          if (isPhoneNumberExisted) {
              final List<String> listNames = findListContactNameByNumber(aNumber);
              final int sizeNames = listNames.size();
              String name = "";
              ContactItem objContactItem = null;
              for (int i = 0; i < sizeNames; i++) {
                  name = listNames.get(i);
                  objContactItem = mNameToContactMap.get(name);
                  if ((objContactItem != null) && (objContactItem.getContactId() > 0)) {
                      return objContactItem;
                  }
              }
          } 
      return null;
  }

  /**
   * Makes a buddy reachable by name: an existing item gets the buddy attached, otherwise a
   * placeholder item with contact ID 0 is created, given the buddy and indexed. A null buddy
   * yields null.
   */
  synchronized public ContactItem ensureBuddyHasContact(PeUIBuddy buddy) {
      ContactItem contact = null;
      if (buddy != null) {
          contact = findContactByName(buddy.getDisplayName());
          if (contact != null) {
              associateBuddyWithContact(buddy, contact);
          } else {
              String displayName = buddy.getDisplayName();
              contact = new ContactItem();
              contact.setDisplayName(displayName);
              contact.setContactId(0L);
              associateBuddyWithContact(buddy, contact);
              addContact(contact);
          }
      }
      return contact;
  }

  /**
   * Callers hold the instance lock; the put replaces any item already stored under the same
   * display name.
   */
  private void addContact(ContactItem contact) {
      mNameToContactMap.put(contact.getDisplayName(), contact);
      addSearchNames(contact);
  }

  /**
   * Inserts or refreshes one contact row: an item with the same display name is reused and its ID,
   * photo and phone entries overwritten, and the number map gains the name under each normalized
   * number. Old search tokens are not removed here; reloads clear all search names before loading,
   * and onContactUpdated removes the old item first.
   */
  synchronized public ContactItem addNewContact(ContactSearchManager.ContactEntry contactEntry) {
      // contact ID
      long id = contactEntry.getId();
      // display name
      String name = contactEntry.getName();
      boolean newContact = false;
      ContactItem contact = findContactByName(name);
      if (contact == null) {
          newContact = true;
      }
      if (newContact)
          contact = new ContactItem();
      contact.setContactId(id);
      contact.setDisplayName(name);
      contact.setPhotoId(contactEntry.getPhotoId());
      contact.setPhotoURI(contactEntry.getPhotoURI());
      // One provider query per contact row; without read permission the list comes back empty and
      // no number keys are added.
      List<ContactSearchManager.PhoneEntry> phoneEntries = retrievePhoneNumbers(id);
      contact.setPhoneEntries(phoneEntries);
      if (newContact)
          addContact(contact);
      else
          addSearchNames(contact);
      updateNumberToContactMap(phoneEntries, name);
      return contact;
  }

  synchronized private void clearSearchNames() {
      uniqueSearchNamesWithImAddresses.clear();
      uniqueSearchNamesWithPhoneNumbers.clear();
      uniqueSearchNamesWithoutPhoneOrImAddress.clear();
  }

  /**
   * Mirror of addSearchNames: it walks the same tokens into the same maps so weights and lists
   * return to their earlier state, which only holds if the item's phone entries, buddy and display
   * name are unchanged since they were added. A change to one of the two methods needs the same
   * change in the other.
   */
  private void removeSearchNames(ContactItem contact) {
      boolean hasPhoneOrIm, hasIm;
      hasPhoneOrIm = hasIm = false;

      if (contact.getPhoneEntries() != null) {
          for (PhoneEntry phoneEntry : contact.getPhoneEntries()) {
              String number = PhoneNumberUtils.normalize(phoneEntry.getPhoneNumber());
              removeSearchName(number, contact, uniqueSearchNamesWithPhoneNumbers);
              if (number.startsWith("+")) {
                  removeSearchName(number.substring(1), contact, uniqueSearchNamesWithPhoneNumbers);

                  // normalize
                  final PhoneNumberUtil phoneInstance = PhoneNumberUtil.getInstance();
                  try {
                      final PhoneNumber phoneParser = phoneInstance.parse(number, null);
                      number = phoneInstance.getNationalSignificantNumber(phoneParser);
                      removeSearchName(number, contact, uniqueSearchNamesWithPhoneNumbers);
                  } catch (NumberParseException e) {
                      // ignore
                  }
              }
              // Set by any phone entry, even one that normalizes to empty; an IM address never
              // sets it.
              hasPhoneOrIm = true;
          }
      }

      PeUIBuddy buddy = contact.getPeUIBuddy();
      if (buddy != null && !TextUtils.isEmpty(buddy.getUri())) {
          removeSearchName(buddy.getUri(), contact, uniqueSearchNamesWithImAddresses);
          hasIm = true;
      }

      if (!TextUtils.isEmpty(contact.getDisplayName())) {
          String names[] = contact.getDisplayName().split("\\s+");
          if (hasIm) {
              removeSearchName(contact.getDisplayName(), contact, uniqueSearchNamesWithImAddresses);
              for (String name : names) {
                  removeSearchName(name, contact, uniqueSearchNamesWithImAddresses);
              }
          }
          if (hasPhoneOrIm) {
              removeSearchName(contact.getDisplayName(), contact, uniqueSearchNamesWithPhoneNumbers);
              for (String name : names) {
                  removeSearchName(name, contact, uniqueSearchNamesWithPhoneNumbers);
              }
          }
          if (!hasIm && !hasPhoneOrIm) {
              removeSearchName(contact.getDisplayName(), contact, uniqueSearchNamesWithoutPhoneOrImAddress);
              for (String name : names) {
                  removeSearchName(name, contact, uniqueSearchNamesWithoutPhoneOrImAddress);
              }
          }
      }
  }

  /**
   * Indexes a contact under each normalized number, its buddy URI, its full display name and each
   * word of that name. The name tokens go to the IM map when a buddy URI exists, to the phone map
   * when any phone entry exists, to both when both hold, and to the no-phone-or-IM map only when
   * neither does.
   */
  private void addSearchNames(ContactItem contact) {
      boolean hasPhoneOrIm, hasIm;
      hasPhoneOrIm = hasIm = false;
      if (contact.getPhoneEntries() != null) {
          for (PhoneEntry phoneEntry : contact.getPhoneEntries()) {
              String number = PhoneNumberUtils.normalize(phoneEntry.getPhoneNumber());
              addSearchName(number, contact, uniqueSearchNamesWithPhoneNumbers);
              // Example: a normalized '+15551234567' is added as '+15551234567', as '15551234567',
              // and as the national significant number '5551234567' that libphonenumber gives when
              // parsing with no default region, so a typed local number also matches.
              if (!TextUtils.isEmpty(number) && number.startsWith("+")) {
                  addSearchName(number.substring(1), contact, uniqueSearchNamesWithPhoneNumbers);

                  // normalize
                  final PhoneNumberUtil phoneInstance = PhoneNumberUtil.getInstance();
                  try {
                      final PhoneNumber phoneParser = phoneInstance.parse(number, null);
                      number = phoneInstance.getNationalSignificantNumber(phoneParser);
                      addSearchName(number, contact, uniqueSearchNamesWithPhoneNumbers);
                  } catch (NumberParseException e) {
                      // ignore
                  }
              }
              hasPhoneOrIm = true;
          }
      }

      // search name
      PeUIBuddy pb = contact.getPeUIBuddy();
      if (pb != null && !TextUtils.isEmpty(pb.getUri())) {
          addSearchName(pb.getUri(), contact, uniqueSearchNamesWithImAddresses);
          hasIm = true;
      }

      if (!TextUtils.isEmpty(contact.getDisplayName())) {
          // Example: 'Ana Maria Lopez' yields the tokens 'ana maria lopez', 'ana', 'maria' and
          // 'lopez' once addSearchName lowercases them.
          String names[] = contact.getDisplayName().split("\\s+");
          if (hasIm) {
              addSearchName(contact.getDisplayName(), contact, uniqueSearchNamesWithImAddresses);
              for (String name : names) {
                  addSearchName(name, contact, uniqueSearchNamesWithImAddresses);
              }
          }
          if (hasPhoneOrIm) {
              addSearchName(contact.getDisplayName(), contact, uniqueSearchNamesWithPhoneNumbers);
              for (String name : names) {
                  addSearchName(name, contact, uniqueSearchNamesWithPhoneNumbers);
              }
          }
          if (!hasIm && !hasPhoneOrIm) {
              addSearchName(contact.getDisplayName(), contact, uniqueSearchNamesWithoutPhoneOrImAddress);
              for (String name : names) {
                  addSearchName(name, contact, uniqueSearchNamesWithoutPhoneOrImAddress);
              }
          }
      }
  }

  
  /**
   * Adds only the IM-map tokens: buddy URI, full display name and its words, leaving phone tokens
   * as they are. Requires a non-null display name once a buddy URI is set, since the name is
   * split.
   */
  private void addBuddySearchNames(ContactItem item) {
      PeUIBuddy pb = item.getPeUIBuddy();
      if (pb != null && !TextUtils.isEmpty(pb.getUri())) {
          addSearchName(pb.getUri(), item, uniqueSearchNamesWithImAddresses);
          String names[] = item.getDisplayName().split("\\s+");
          addSearchName(item.getDisplayName(), item, uniqueSearchNamesWithImAddresses);
          for (String name : names) {
              addSearchName(name, item, uniqueSearchNamesWithImAddresses);
          }
      }
  }
  
  /**
   * Reads the URI from the item, so it must run while the old buddy is still attached;
   * associateBuddyWithContact and updateNoBuddy call it before swapping the buddy.
   */
  private void removeBuddySearchNames(ContactItem item) {
      PeUIBuddy pb = item.getPeUIBuddy();
      if (pb != null && !TextUtils.isEmpty(pb.getUri())) {
          removeSearchName(pb.getUri(), item, uniqueSearchNamesWithImAddresses);
          String names[] = item.getDisplayName().split("\\s+");
          removeSearchName(item.getDisplayName(), item, uniqueSearchNamesWithImAddresses);
          for (String name : names) {
              removeSearchName(name, item, uniqueSearchNamesWithImAddresses);
          }
      }
  }
  
  /**
   * Lowers the weight and removes one occurrence of the contact; the key is dropped as soon as its
   * list is empty. Empty or unknown names are ignored. Example: 'ana' with weight 2 and [A, B],
   * removing A, leaves weight 1 and [B].
   */
  private void removeSearchName(String name, ContactItem contact, HashMap<String, WeightAndObject<ArrayList<ContactItem>>> nameMap) {
      if (TextUtils.isEmpty(name)) {
          return;
      }
      name = name.toLowerCase();
      WeightAndObject<ArrayList<ContactItem>> obj;
      if (nameMap.containsKey(name)) {
          obj = nameMap.get(name);
          obj.weight--;
          obj.object.remove(contact);
          if (obj.object.isEmpty()) {
              nameMap.remove(name);
          }
      }
  }

  /**
   * Takes a Map, unlike removeSearchName, so buildSearchTree can add into its private copies.
   * Adding the same token for the same contact twice raises the weight to 2 and lists the contact
   * twice, so weight matches list length while adds and removes stay paired.
   */
  private void addSearchName(String name, ContactItem contact, Map<String, WeightAndObject<ArrayList<ContactItem>>> nameMap) {
      if (TextUtils.isEmpty(name)) {
          return;
      }
      name = name.toLowerCase();
      WeightAndObject<ArrayList<ContactItem>> obj;
      if (nameMap.containsKey(name)) {
          obj = nameMap.get(name);
      } else {
          obj = new WeightAndObject<ArrayList<ContactItem>>();
          obj.weight = 0;
          obj.object = new ArrayList<ContactItem>();
          nameMap.put(name, obj);
      }
      obj.weight++;
      obj.object.add(contact);
  }
  
  /**
   * Retrieve the display name for a contact
   * 
   * @param aContactId
   *            is the identifier of the contact
   * @return the contact display name
   */
  private String getContactByContactId(long aContactId) {

      // Returns an empty string when permission is missing, the ID is not positive, no cursor
      // comes back or no row matches; findContactByContactId treats all of these as not found.
      boolean isGranted = AppPermissionManager.getCurrentInstance().isReadContactsPermissionAllowed();
      if (!isGranted) {
          return "";
      }

      String name = "";
      if (aContactId <= 0)
          return name;

      // The ID is passed as a bound selection argument and only DISPLAY_NAME is read, as column 0.
      Cursor contactCursor = mContext.getContentResolver().query(
              ContactsContract.Contacts.CONTENT_URI,
              new String[] {ContactsContract.Contacts.DISPLAY_NAME},
              ContactsContract.Contacts._ID + " = ? ",
              new String[] {"" + aContactId},
              null);

      if (contactCursor != null) {
          String contactName = "";
          if (contactCursor.moveToFirst()) {
              contactName = contactCursor.getString(0);
          }
          contactCursor.close();

          name = contactName;
      }

      return name;
  } // end get display name from "Contact"

  /**
   * Rebuilds buddy links from scratch: updateNoBuddy first strips every item's buddy tokens and
   * buddy, then each buddy from the presence engine is attached to the item with its display name
   * or given a placeholder. Without a presence engine the items are left with no buddy.
   */
  public synchronized void updateContactsByPresence() {
      List<PeUIBuddy> listBuddy = getListBuddy();

      // clear old buddy name, status from ContactManger list
      updateNoBuddy();

      // null case
      if (listBuddy == null)
          return;

      // update the new buddy name and status to ContactList
      final int sizeBuddyList = getSizeListBuddy(listBuddy);
      PeUIBuddy peUIBuddy = null;
      String name = "";
      ContactItem objContactItem = null;
      for (int i = 0; i < sizeBuddyList; i++) {
          peUIBuddy = listBuddy.get(i);

          name = peUIBuddy.getDisplayName();

          // update new information from buddy to contact
          objContactItem = findContactByName(name);

      // ensureBuddyHasContact repeats the name lookup and creates a placeholder when it fails.
      if (objContactItem != null) {
          associateBuddyWithContact(peUIBuddy, objContactItem);
      } else {
          ensureBuddyHasContact(peUIBuddy);
      }

      }
  }

  /**
   * Does nothing when the same buddy object, or one with an equal URI, is already attached;
   * otherwise the old buddy's IM tokens are removed before the new buddy is stored and indexed,
   * keeping IM-map weights balanced. Passing null detaches the buddy and clears hasBuddy.
   */
  private void associateBuddyWithContact(PeUIBuddy peUIBuddy, ContactItem objContactItem) {
      PeUIBuddy oldBuddy = objContactItem.getPeUIBuddy();
      if (oldBuddy == peUIBuddy)
          return;
      if (oldBuddy != null) {
          if (peUIBuddy != null && TextUtils.equals(oldBuddy.getUri(), peUIBuddy.getUri()))
              return;
          removeBuddySearchNames(objContactItem);
      }
      objContactItem.setPeUIBuddy(peUIBuddy);
      objContactItem.setHasBuddy(peUIBuddy != null);
      if (peUIBuddy != null)
          addBuddySearchNames(objContactItem);
  }
  
  /**
   * Null when the service or its UI engine is absent.
   */
  private PresenceUIEngine getPeUiEngine() {
      RegisterService md = RegisterService.getService();
      if (md == null) {
          return null;
      }
      RADialerUIEngine uiEngine = md.getUIEngine();
      if (uiEngine == null) {
          return null;
      }
      return uiEngine.getPeUIEngine();
  }

  /**
   * Retrieve information for a list of buddies that are part of the engine
   * 
   * @return null if the presence UI engine is not available
   */
  private List<PeUIBuddy> getListBuddy() {
      List<PeUIBuddy> buddies = null;
      PresenceUIEngine peUIEngine = getPeUiEngine();
      if (peUIEngine != null) {
          buddies = peUIEngine.getBuddies();
      } else {
          AxLog.w("ContactManager.getListBuddy(): Failed. Presence UI engine not available.\n");
      }
      return buddies;
  }

  /**
   * Retrieve the size of a list of buddies
   * 
   * @param aListBuddy
   * @return the count of objects in the list.
   */
  private int getSizeListBuddy(List<PeUIBuddy> aListBuddy) {
      if (aListBuddy != null) {
          return aListBuddy.size();
      }
      return 0;
  }

  /**
   * Sets the logoff flag for all items in the contact map. They are either
   * signed in or signed out.
   * 
   * @param aValue
   *            is the new value for "Signed Out".
   */
  synchronized public void updateWhenPresenceOffline(boolean aValue) {
      // Items without a buddy are skipped; items reset by updateNoBuddy hold an empty PeUIBuddy
      // and still receive the flag.
      for (ContactItem mContactItemPre : mNameToContactMap.values()) {
          if (mContactItemPre.getPeUIBuddy() != null) {
              mContactItemPre.getPeUIBuddy().setLogoff(aValue);
          }
      }
  }

  /**
   * Walks the IM session rows, refreshing the new-message flag of each session's last sender and
   * reconciling each participant's contact ID and name with the current maps. Not synchronized as
   * a whole: the loader thread calls it without the lock, and the callees take the instance lock
   * only around map access.
   */
  public void synchronizeContactsAndSessions() {
      IMDatabase imDB = IMDatabase.getInstance();
      Cursor sessionsCursor = imDB.getAllIMSessions();
      if (sessionsCursor != null) {
          if (sessionsCursor.moveToFirst()) {
              do {
                  // ID column of the IM session table
                  long dbSessionId = sessionsCursor.getLong(sessionsCursor
                          .getColumnIndex("_id"));
                  this.updateNewMessageFlagForContactInIMSession(dbSessionId);

                  updateSessionParticipants(dbSessionId);
              } while (sessionsCursor.moveToNext());
          }
          sessionsCursor.close();
      }
      imDB.closeDatabase();
  }
  
  /**
   * Participants with a positive contact ID are checked against the device: the name is refreshed,
   * or the ID reset to 0 if no contact is found. Others are matched in order by normalized SMS
   * number, then by their own display name, then by the presence engine's buddy name for their
   * URI; the first hit sets the contact ID. Only changed participants are written back.
   */
  private void updateSessionParticipants(long dbSessionId) {
      IMDatabase imDB = IMDatabase.getInstance();
      List<Participant> participants = imDB.getParticipantsBySessionDBID(dbSessionId);
      for (Participant aParticipant : participants) {
          boolean update = false;
          Long contactId = aParticipant.getContactId();
          if (contactId != null && contactId > 0) {
              // findContactByContactId queries the provider by ID, so a contact missing from the
              // device, or any contact while read permission is denied, counts as removed.
              synchronized (this) {
                  ContactItem contact = findContactByContactId(contactId);
                  if (contact != null) {
                      String name = contact.getDisplayName();
                      if (!TextUtils.isEmpty(name) && !name.equals(aParticipant.getDisplayName())) {
                          AxLog.i("ContactManager.updateSessionParticipants(): Updating name for session participant. displayName='%s' contactId=%s\n", name, contactId.toString());
                          aParticipant.setDisplayName(name);
                          update = true;
                      }
                  } else {
                      AxLog.i("ContactManager.updateSessionParticipants(): Contact removed. Removing contact ID from session participant. displayName='%s' contactId=%s\n",
                              aParticipant.getDisplayName(), contactId.toString());
                      aParticipant.setContactId(0L);
                      update = true;
                  }
              }
          } else {
              boolean handled = false;

              // Try to find the contact ID using a phone number
              String smsPhoneNumber = PhoneNumberUtils.normalize(aParticipant.getSmsPhoneNumber());
              String displayName = aParticipant.getDisplayName();
              if (!TextUtils.isEmpty(smsPhoneNumber)) {
                  synchronized (this) {
                      // Looks up the normalized SMS number, matching how updateNumberToContactMap
                      // keyed the map; with several names the first in load order is taken.
                      List<String> listNames = mNumberToContactMap.get(smsPhoneNumber);
                      ContactItem contact = (listNames != null && listNames.size() > 0) ? mNameToContactMap.get(listNames.get(0)) : null;
                      if (contact != null) {
                          // grab first name, assume not a conflict
                          displayName = listNames.get(0);
                          contactId = contact.getContactId();
                          if (listNames.size() > 1) {
                              AxLog.i("ContactManager.updateSessionParticipants(): Multiple contacts found for phone number, picking the first one. count=%d displayName='%s' contactId=%s phoneNumber=%s\n",
                                      listNames.size(),
                                      displayName,
                                      (contactId != null) ? contactId.toString() : "null",
                                      smsPhoneNumber);
                          } else {
                              AxLog.i("ContactManager.updateSessionParticipants(): Found contact for phone number. displayName='%s' contactId=%s phoneNumber=%s\n",
                                      displayName,
                                      (contactId != null) ? contactId.toString() : "null",
                                      smsPhoneNumber);
                          }
                          aParticipant.setContactId(contactId);
                          aParticipant.setDisplayName(displayName);
                          update = true;
                          handled = true;
                      }
                  }
              }

              // If we don't have a contact yet, check to see if there is an existing contact with that
              // display name
              if (!handled && !TextUtils.isEmpty(displayName)) {
                  synchronized (this) {
                      // A match by display name sets only the contact ID; the participant's name
                      // is already equal.
                      ContactItem contact = mNameToContactMap.get(displayName);
                      if (contact != null) {
                          contactId = contact.getContactId();
                          AxLog.i("ContactManager.updateSessionParticipants(): Found contact with same display name. displayName='%s' contactId=%s\n",
                                  displayName, (contactId != null) ? contactId.toString() : "null");
                          aParticipant.setContactId(contactId);
                          update = true;
                          handled = true;
                      }
                  }
              }

              // If we don't have a contact yet, check to see if there is an existing contact with the 
              // buddy name
              if (!handled) {
                  String uri = aParticipant.getUri();
                  if (!TextUtils.isEmpty(uri)) {
                      // The presence-engine lookup runs outside the instance lock; only the map
                      // access below takes it.
                      PresenceUIEngine peUIEngine = getPeUiEngine();
                      String name = (peUIEngine != null) ? peUIEngine.getBuddyNameByUri(uri) : null;
                      synchronized (this) {
                          ContactItem contact = mNameToContactMap.get(name);
                          if (contact != null) {
                              contactId = contact.getContactId();
                              AxLog.i("ContactManager.updateSessionParticipants(): Found contact with same buddy name. buddyName='%s' contactId=%s buddyUri=%s\n",
                                      name, (contactId != null) ? contactId.toString() : "null", uri);
                              aParticipant.setContactId(contactId);
                              aParticipant.setDisplayName(name);
                              update = true;
                          }
                      }
                  }
              }
          }
          if (update) {
              imDB.updateParticipant(aParticipant);
          }
      }
  }
  

  // update new message flag in contact list
  public void updateNewMessageFlagForContactInIMSession(long dbSessionId) {
      IMDatabase imDB = IMDatabase.getInstance();
      // Only the session's last message decides: its sender participant is resolved to a contact
      // by contact ID, falling back to display name, and that contact's new-IM flag takes the
      // message's isNew value. Messages whose sender ID is -3 are skipped.
      IMMessage message = imDB.getLastMessage(dbSessionId);
      if (message != null && message.getFromID() != -3L) {
          Participant participant = imDB.getParticipantByDBID(message.getFromID());
          if (participant != null) {
              synchronized(this) {
                  ContactItem contact = null;
                  if (participant.getContactId() > 0) {
                      contact = findContactByContactId(participant.getContactId());
                  }
                  if (contact == null) {
                      String displayName = participant.getDisplayName();
                      if (!TextUtils.isEmpty(displayName)) {
                          contact = findContactByName(displayName);
                      }
                  }
                  
                  if (contact != null) {
                      contact.setIsNewIM(message.isNew());
                  }
              }
          }
      }
      // Runs whether or not a message or participant was found.
      imDB.closeDatabase();
  }

  /**
   * Update all general and local contacts with voicemail status
   * 
   * @param aVMList
   *            is the list of voice mail messages
   */
  synchronized public void updateCMChangeVM(Vector<?> aVMList) {

      // Clears every voicemail flag first, so after the loop only contacts named by entries in
      // this list stay flagged.
      this.updateNoNewVoiceMail();

      // everytime have a change, we init VM Status to false
      int sizeVM = aVMList.size();
      int flags = 0;
      for (int i = 0; i < sizeVM; i++) {

          // Elements must be VoicemailEntry or the cast throws; each entry flags contacts both by
          // caller name and by every name listed under the normalized caller number, so one
          // contact may be set twice.
          VoicemailEntry voicemailEntry = (VoicemailEntry) aVMList.elementAt(i);
          flags = voicemailEntry.getFlags();

          if ((flags & 1) > 0) { // skip entries with flag bit 1 set
              continue;
          }

          // set new VM for contact that have the same name Caller
          // name
          String callerName = voicemailEntry.getCallerName();
          ContactItem objContactItem = findContactByName(callerName);
          if (objContactItem != null) {
              objContactItem.setVoiceMail(true);
          }

          // set VM for general contacts
          String callerNumber = voicemailEntry.getCallerNumber();
          // Normalized so the lookup matches the keys updateNumberToContactMap stored.
          callerNumber = PhoneNumberUtils.normalize(callerNumber);
          boolean isPhoneNumberExisted = isPhoneNumberExisted(callerNumber);
          if (isPhoneNumberExisted == true) {
              final List<String> listNames = findListContactNameByNumber(callerNumber);
              final int sizeNames = listNames.size();
              String name = "";
              ContactItem objCT = null;
              for (int j = 0; j < sizeNames; j++) {
                  name = listNames.get(j);
                  objCT = findContactByName(name);
                  if (objCT != null)
                      objCT.setVoiceMail(true);
              }
          }

      }
  }

  /**
   * update no new voice mail status in all general and local contacts
   */
  synchronized public void updateNoNewVoiceMail() {
      for (ContactItem vmContact : mNameToContactMap.values())
      {
          if (vmContact != null) {
              vmContact.setVoiceMail(false);
          }
      }
  }

  /**
   * For reason codes 2, 4, 5 and 6, a null buddy triggers a full rebuild of buddy links while a
   * given buddy is attached or given a placeholder; either way UI observers receive
   * cmPresenceStateChanged. Other codes are ignored.
   */
  @Override
  public void onPeDataChangedListener(int aReason, Object aBuddy) {
      if (aReason == 4 || aReason == 2
              || aReason == 6 || aReason == 5) {
          if (aBuddy == null) {
              updateContactsByPresence();
          } else {
              ensureBuddyHasContact((PeUIBuddy) aBuddy);
          }
          notifyObservers(ContactManager.cmPresenceStateChanged);
      }
  }

  /**
   * Only code 4 is forwarded, as cmPresenceStateChanged.
   */
  @Override
  public void onPresenceStateChanged(int aCode) {
      if (aCode == 4) {
          notifyObservers(ContactManager.cmPresenceStateChanged);
      }

  }

  @Override
  public void onPresenceStatePaused(boolean aResume) {
  }

  /**
   * Codes 1 to 4 refresh the new-IM flag for that session before notifying; code 7 only notifies.
   * aSessionID is used as the IM database session ID.
   */
  @Override
  public void onDataChanged(int aReason, long aSessionID) {
      if ((aReason == 3) || (aReason == 4) || (aReason == 1)
              || (aReason == 2)) {
          updateNewMessageFlagForContactInIMSession(aSessionID);
          notifyObservers(ContactManager.cmPresenceStateChanged);
      } else if (aReason == 7) {
          notifyObservers(ContactManager.cmPresenceStateChanged);
      }
  }

  /**
   * Lets a caller start a pending reload now instead of waiting for the timer; the reload itself
   * finishes asynchronously.
   */
  public void reloadContactsIfNeeded() {
      if (contactsNeedReloading) {
          AxLog.i("ContactManager.reloadContactsIfNeeded(): Reloading contacts.\n");
          reloadAllContacts();
      }
  }

  /**
   * Cancels any search this manager started, then asks GlobalSearchManager for a local-contacts
   * search with an empty query; results arrive later in onSearchResults, which starts the loader.
   */
  public void reloadAllContacts() {
      RegisterService service = RegisterService.getService();
      if (service != null) {
          GlobalSearchManager searchManager = GlobalSearchManager.getInstance();
          searchManager.cancelSearch(this);
          AxLog.i("ContactManager.reloadAllContacts(): Triggering search to reload all contacts.\n");
          searchManager.search(RegisterService.getService(), this, SearchableService.SearchType.LOCAL_CONTACTS_SEARCH, "");
      }
  }
  
  public boolean getIgnoreContactChanges() {
      return ignoreContactChanges;
  }

  public void setIgnoreContactChanges(boolean aValue) {
      ignoreContactChanges = aValue;
  }
  
  /**
   * Arms the refresh timer with the reload flag already raised, so the first contact load happens
   * on the timer thread after the initial delay rather than on the caller's thread. Does nothing
   * until RegisterService exists, and nothing again while initialization is pending or done.
   */
  public void initialize() {
      // Done only once.
      if (!initializing && !initialized && RegisterService.getService() != null) {
          initializing = true;

          contactsNeedReloading = true;
          
          // Periodically reload the contacts when they have been flagged as changed.
      	RefreshContactsTimerTask refreshContactsTask = new RefreshContactsTimerTask();
          // A plain Timer runs on its own non-daemon thread; prepareToShutdown cancels it.
          refreshContactsTimer = new Timer();
          refreshContactsTimer.schedule(refreshContactsTask, CONTACT_FIRST_LOAD_DELAY_MILLISECONDS, CONTACT_MIN_RELOAD_INTERVAL_MILLISECONDS);
      }
  }
  
  public void cancelSearchContact() {
      GlobalSearchManager.getInstance().cancelSearch(this);
  }

  /**
   * Only local-contacts results are loaded; result sets of other types are closed here. The cast
   * assumes this search type delivers a ContactSearchResultSet, and a load already running makes
   * startBackgroundLoading close the new results unused.
   */
  @Override
  public void onSearchResults(
          SearchableService.SearchType type,
          SearchResultSet<?> results,
          SearchError error) {
      if (type == SearchableService.SearchType.LOCAL_CONTACTS_SEARCH) {
          AxLog.d("ContactManager.onSearchResults(): Starting background contact refresh. results.count=%d\n", (results == null) ? 0 : results.getCount());
          clearSearchNames();
          startBackgroundLoading((ContactSearchManager.ContactSearchResultSet) results, false);
      } else if (results != null) {
          results.close();
      }
  }

  /**
   * Uses the static RADialerUIEngine instance rather than the uiEngine field; when none exists the
   * notification is dropped.
   */
  private void notifyObservers(int reasonCode) {
      RADialerUIEngine uiEngine = RADialerUIEngine.getInstance();
      if (uiEngine != null) {
          uiEngine.notifyContactManagerObservers(reasonCode);
      }
  }

  /**
   * Releases only the voicemail command and session host; the timer, loader, content observer and
   * presence listeners are released by prepareToShutdown.
   */
  public void destroyContactManager() {
      sessionHost = null;
      mVoicemailCommand = null;
  }

  /**
   * Retrieve phone numbers that are part of a contact
   * 
   * @return list of numbers for the named contact
   */
  private List<ContactSearchManager.PhoneEntry> retrievePhoneNumbers(long aContactId) {
      List<ContactSearchManager.PhoneEntry> phoneEntries = new ArrayList<ContactSearchManager.PhoneEntry>();

      // Make sure the Read Permission was granted, otherwise return empty Entries
      boolean isGranted = AppPermissionManager.getCurrentInstance().isReadContactsPermissionAllowed();
      if (!isGranted) {
          return phoneEntries;
      }

      // A provider exception is swallowed and leaves the cursor null, which yields an empty list.
      Cursor phonesCursor = null;
      try {
          phonesCursor = mContext.getContentResolver().query(
                  Phone.CONTENT_URI,
                  PHONE_PROJECTION,
                  Phone.CONTACT_ID + " = ? ",
                  new String[] {String.valueOf(aContactId)},
                  null);
      } catch (Exception e) { }

      if (phonesCursor != null) {
          if (phonesCursor.moveToFirst()) {
              do {
                  // Reads by index in PHONE_PROJECTION order (type, label, number); the number is
                  // kept raw and normalized later by its users.
                  PhoneEntry phoneEntry = new PhoneEntry(phonesCursor.getInt(0), phonesCursor.getString(1), phonesCursor.getString(2));
                  phoneEntries.add(phoneEntry);
              } while (phonesCursor.moveToNext());
          }
          phonesCursor.close();
      }
      return phoneEntries;
  }
  
  /**
   * Appends name under each normalized, non-empty number, skipping a name already listed, so a
   * shared number maps to all its contacts. Example: if Ann and Bob load in that order with the
   * same normalized number N, the map holds N -> [Ann, Bob] and updateSessionParticipants picks
   * Ann.
   */
  private void updateNumberToContactMap(List<PhoneEntry> phoneNumEntries, String name) {
      List<String> objCTs = null;
      String phoneNumber = "";
      int phoneNumEntriesSize = phoneNumEntries.size();
      for (int i = 0; i < phoneNumEntriesSize; i++) {
          final PhoneEntry aPhoneNumEntries = phoneNumEntries.get(i);
          phoneNumber = aPhoneNumEntries.getPhoneNumber();

          // Normalize the phoneNumber before adding; empty numbers are skipped
          phoneNumber = PhoneNumberUtils.normalize(phoneNumber);

          if (TextUtils.isEmpty(phoneNumber)) {
              continue;
          }

          boolean isNumberInMap = mNumberToContactMap.containsKey(phoneNumber);
          if (isNumberInMap) {
              // An existing list is extended in place; the put below stores the same list again.
              objCTs = findListContactNameByNumber(phoneNumber);
          } else {
              objCTs = new ArrayList<String>();
          }

          if (!objCTs.contains(name)) {
              objCTs.add(name);
          }
          mNumberToContactMap.put(phoneNumber, objCTs);
      }
  }

  /**
   * Removes this display name from the list under each of the contact's normalized numbers and
   * drops numbers whose list becomes empty. It reads the item's current phone entries, so it must
   * run before those entries are replaced.
   */
  private void removePhoneNumbers(ContactItem contact) {
      if (contact == null || contact.getPhoneEntries() == null || contact.getPhoneEntries().size() == 0)
          return;

      List<PhoneEntry> phoneEntries = contact.getPhoneEntries();

      int n = phoneEntries.size();
      List<String> phones = null;
      String displayName = contact.getDisplayName();
      for (int i = 0; i < n; i++) {
          String phoneNumber = phoneEntries.get(i).getPhoneNumber();
          phoneNumber = PhoneNumberUtils.normalize(phoneNumber);

          if (!TextUtils.isEmpty(phoneNumber) && isPhoneNumberExisted(phoneNumber)) {
              phones = findListContactNameByNumber(phoneNumber);
              phones.remove(displayName);
              if (phones.size() == 0) {
                  mNumberToContactMap.remove(phoneNumber);
              }
          }
      }
  }

  /**
   * Find a list of contacts by phone number
   * 
   * @param aNumber
   *            phone number to query
   * @return null of not found
   */
  public List<String> findListContactNameByNumber(String aNumber) {
      // Returns the stored list itself, which callers such as removePhoneNumbers change directly.
      // Not synchronized; its callers in this class hold the instance lock.
      return mNumberToContactMap.get(aNumber);
  }

  /**
   * Check whether a phone number exists in system
   * 
   * @param aNumber
   *            phone number...
   * @return true if exists, false otherwise
   */
  public boolean isPhoneNumberExisted(String aNumber) {
      // Keys are produced by PhoneNumberUtils.normalize, so callers pass a number normalized the
      // same way; findContactByNumber passes its argument unchanged.
      return mNumberToContactMap.containsKey(aNumber);
  }

  /**
   * Resets contact Id and phone entries for all items in the contact map
   */
  synchronized public void updateNoContact() {

      // Keeps items in the name map but strips their IDs and phone entries; the number map and
      // search-name maps are left as they are.
      for (ContactItem objContact : mNameToContactMap.values()) {
          if (objContact != null) {
              objContact.setContactId(0L);
              objContact.setPhoneEntries(null);
          }
      }
  }
  
  /** Resets Presence for all items in the contact map */
  synchronized public void updateNoBuddy() {

      // Buddy tokens are removed while the old buddy is still attached, then replaced by an empty
      // PeUIBuddy rather than null, which associateBuddyWithContact later compares by URI.
      for (ContactItem objContact : mNameToContactMap.values()) {
          if (objContact != null) {
              removeBuddySearchNames(objContact);
              objContact.setPeUIBuddy(new PeUIBuddy());
              objContact.setHasBuddy(false);
          }
      }
  }
  
  /**
   * Hands out the stored map without copying; setNumberToContactMap swaps it wholesale without
   * taking the instance lock.
   */
  public HashMap<String, List<String>> getNumberToContactMap() {
      return this.mNumberToContactMap;
  }

  public void setNumberToContactMap(HashMap<String, List<String>> mapValue) {
      this.mNumberToContactMap = mapValue;
  }

  public synchronized void addContactsLoadedObserver(ContactsLoadedObserver observer) {
      observers.add(observer);
  }

  public synchronized void removeContactsLoadedObserver(ContactsLoadedObserver observer) {
      observers.remove(observer);
  }

  /**
   * Called on the loader thread when it finishes or finds nothing to load. Reports from a thread
   * that is no longer contactLoader are dropped, which covers loaders replaced via
   * interruptIfRunning and loaders cleared by prepareToShutdown. The first accepted report
   * completes initialization; listeners then get a snapshot, and UI observers receive
   * cmContactContentChanged.
   */
  private void onContactsLoaded(LoadContactsThread sender) {
      ArrayList<ContactsLoadedObserver> observersSnapshot;
      synchronized (this) {
          if (sender != contactLoader) {
              AxLog.d("ContactManager.onContactsLoaded(): Ignoring notification, it is from a stale thread. thread=%s contactLoader=%s\n");
              return;
          }
          isContactsLoaded = true;
          contactLoader = null;
          observersSnapshot = new ArrayList<ContactsLoadedObserver>(observers);
          if (initializing) {
              initializing = false;
              initialized = true;
          }
      }
      
      // Observers are notified outside the lock.
      if (observersSnapshot.size() > 0) {
          AxLog.d("ContactManager.onContactsLoaded(): Notifying observers. count=%d\n", observersSnapshot.size());
          for (ContactsLoadedObserver o : observersSnapshot) {
              o.onContactsLoaded();
          }
      }

      onContactLoadCompleted();
  }
  
  /**
   * Blocks until the next accepted load report, or returns at once if one already happened. The
   * caller holds the private lock from before registering the one-shot listener until wait
   * releases it, so the listener's notify cannot fire before the wait begins. An interrupt ends
   * the wait with the flag restored. Callers must not hold the instance lock, since wait releases
   * only the private lock and the loader needs the instance lock to finish.
   */
  public void waitForContactsLoaded() {
      final Object lock = new Object();
      synchronized (lock) {
          synchronized (this) {
              if (isContactsLoaded) {
                  return;
              }
              AxLog.d("ContactManager.waitForContactsLoaded(): Contacts not yet loaded. Blocking until they are.\n");
            observers.add(new ContactsLoadedObserver() {
                @Override
                public void onContactsLoaded() {
                    observers.remove(this);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });
          }
          try {
              lock.wait();
              AxLog.d("ContactManager.waitForContactsLoaded(): Contacts loaded. Proceeding.\n");
          } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
          }
      }
  }
  
  public synchronized boolean isContactsLoaded() {
      return isContactsLoaded;
  }
  
  /**
   * Combines the selected search-name maps and builds a fresh SuggestTree from the result outside
   * the lock. Phone-map entries are shared by reference, the IM map is copied before buddies are
   * added, and keys found in several maps are merged by mergeMaps into new entries, so the stored
   * maps keep their weights and lists.
   */
  public SuggestTree<ArrayList<ContactItem>> buildSearchTree(boolean includePhone, boolean includeIm, boolean includeOthers) {
      HashMap<String, WeightAndObject<ArrayList<ContactItem>>> unqueNames = new HashMap<String, SuggestTree.WeightAndObject<ArrayList<ContactItem>>>();
      synchronized (this) {
          if (includePhone) {
              unqueNames.putAll(uniqueSearchNamesWithPhoneNumbers);
          }
          if (includeIm) {
              HashMap<String, WeightAndObject<ArrayList<ContactItem>>> tmp = copySearchNames(uniqueSearchNamesWithImAddresses);
              // Adds every buddy the presence engine currently lists into the copy only, including
              // buddies not yet linked to a contact.
              addBuddies(tmp);
              if (unqueNames.isEmpty()) {
                  unqueNames.putAll(tmp);
              } else {
                  mergeMaps(unqueNames, tmp);
              }
          }
          if (includeOthers) {
              if (unqueNames.isEmpty()) {
                  unqueNames.putAll(uniqueSearchNamesWithoutPhoneOrImAddress);
              } else {
                  mergeMaps(unqueNames, uniqueSearchNamesWithoutPhoneOrImAddress);
                  
              }
          }
      }
      AxLog.d("ContactManager.buildSearchTree(): Building search tree. unqueNames.size=%d includePhoneNumbers=%s includeImAddresses=%s includeOthers=%s\n",
    		  unqueNames.size(),
              includePhone ? "true" : "false",
              includeIm ? "true" : "false",
              includeOthers ? "true" : "false");
      long t1 = System.nanoTime();
      // Built from the merged weights; the tree is a snapshot and sees no later map changes.
      SuggestTree<ArrayList<ContactItem>> tree = new SuggestTree<ArrayList<ContactItem>>(MAX_HIT_COUNT, unqueNames);
      long elapsed = System.nanoTime() - t1;
      AxLog.d("ContactManager.buildSearchTree(): Search tree build completed. duration=%dms\n", elapsed / 1000000);
      
      return tree;
  }
  
  /**
   * Uses the cached mPeUIEngine set in the constructor. Each buddy's display name and URI become
   * tokens for its contact's item, or for a new unindexed item holding only the name; the buddy is
   * also set on an existing item directly. Buddies already indexed in the copied IM map gain a
   * second occurrence, raising those weights.
   */
  private void addBuddies(HashMap<String, WeightAndObject<ArrayList<ContactItem>>> names) {
      for (PeUIBuddy buddy : mPeUIEngine.getBuddies()) {
          if (buddy == null) {
              continue;
          }
          String name = buddy.getDisplayName();
          ContactItem item = findContactByName(name);
          if (item == null) {
              item = new ContactItem();
              item.setDisplayName(name);
          }
          item.setPeUIBuddy(buddy);
          addSearchName(name, item, names);
          addSearchName(buddy.getUri(), item, names);
      }
  }
  
  /**
   * Keys missing from dest are copied by reference. For keys present in both maps, a new entry
   * takes the summed weight and dest's contacts followed by src's.
   */
  private static void mergeMaps(HashMap<String, WeightAndObject<ArrayList<ContactItem>>> dest, HashMap<String, WeightAndObject<ArrayList<ContactItem>>> src) {
      // Example: dest 'ana' with weight 2 and [A, B] plus src 'ana' with weight 1 and [C] gives a
      // new 'ana' with weight 3 and [A, B, C]; neither input entry is modified.
      for (String name : src.keySet()) {
          WeightAndObject<ArrayList<ContactItem>> srcObj = src.get(name);
          if (dest.containsKey(name)) {
              WeightAndObject<ArrayList<ContactItem>> destObj = dest.get(name);
              WeightAndObject<ArrayList<ContactItem>> merged = new WeightAndObject<ArrayList<ContactItem>>();
              merged.weight = destObj.weight + srcObj.weight;
              merged.object = new ArrayList<ContactItem>(destObj.object);
              merged.object.addAll(srcObj.object);
              dest.put(name, merged);
          } else {
              dest.put(name, srcObj);
          }
      }
  }

  /**
   * Copies each entry and its contact list but not the ContactItems, so adding to the copy leaves
   * the source map untouched.
   */
  private static HashMap<String, WeightAndObject<ArrayList<ContactItem>>> copySearchNames(HashMap<String, WeightAndObject<ArrayList<ContactItem>>> src) {
      HashMap<String, WeightAndObject<ArrayList<ContactItem>>> copy = new HashMap<String, WeightAndObject<ArrayList<ContactItem>>>();
      for (Map.Entry<String, WeightAndObject<ArrayList<ContactItem>>> entry : src.entrySet()) {
          WeightAndObject<ArrayList<ContactItem>> obj = new WeightAndObject<ArrayList<ContactItem>>();
          obj.weight = entry.getValue().weight;
          obj.object = new ArrayList<ContactItem>(entry.getValue().object);
          copy.put(entry.getKey(), obj);
      }
      return copy;
  }
  
  
  /**
   * Looks up the lowercased text, then its normalized number form, then that form without its
   * first character, appending matches in that order. Deduplication by contact ID happens per
   * lookup, so a contact can appear once for each lookup that matches it. Example: if '+1555'
   * normalizes to '+1555', the third lookup uses '1555', matching tokens indexed without '+'.
   */
  public static ArrayList<Pair<ContactItem, String>> doAutoCompleteSearch(
          CharSequence constraint, SuggestTree<ArrayList<ContactItem>> tree) {
      ArrayList<Pair<ContactItem, String>> filtered = new ArrayList<Pair<ContactItem, String>>();
      // a limit of -1 means unlimited results
      processTreeSearchResult(tree.autocompleteSuggestionsFor(constraint.toString().toLowerCase()), filtered, -1);
      
      String number = PhoneNumberUtils.normalize(constraint.toString());
      if (!TextUtils.isEmpty(number)) {
          processTreeSearchResult(tree.autocompleteSuggestionsFor(number),
                  filtered,
                  -1);
          if (number.length() > 1) {
              processTreeSearchResult(tree.autocompleteSuggestionsFor(number.substring(1)),
                      filtered,
                      -1);
          }
      }
      return filtered;
  }
  
  /**
   * Flattens a SuggestTree node into (contact, matched suggestion) pairs in suggestion order,
   * keyed by contact ID for deduplication. A positive limit stops once the output list reaches it,
   * counting pairs already present from earlier calls; -1 means no limit.
   */
  private static void processTreeSearchResult(Node<ArrayList<ContactItem>> results, ArrayList<Pair<ContactItem, String>> out, int limit) {
      HashSet<Long> usedContactIds = new HashSet<Long>();
      
      if (results != null) {
          int n = results.listLength();
          for (int i = 0; i < n; i++) {
              String prefix = results.suggestionAt(i);
              ArrayList<ContactItem> items = results.objectAt(i);
              for (ContactItem item : items) {
                  Long id = item.getContactId();
                  if (id == null){
                	  try{
                        // When an item has neither contact ID nor buddy URI, the scan stops here
                        // and the pairs gathered so far are kept.
                        id = (long) item.getPeUIBuddy().getUri().hashCode();
                      } catch (java.lang.NullPointerException exc) {
                    	  Log.d("ContactManger", "*************** NullPointerException " );
                    	  return;
                      }


                	  if (id == null || usedContactIds.contains(id)) {
                		  continue;
                	  }
                	  usedContactIds.add(id);
                	  out.add(new Pair<ContactItem, String>(item, prefix));
                	  
                	  if (limit > 0 && out.size( ) >= limit) {
                		  return;
                	  }
                	  continue;
                  }
                  // Placeholders with ID 0 take their URI's hash as key, so two placeholders with
                  // different URIs both survive, while items with ID 0 and no URI share key 0 and
                  // only the first is kept.
                  if (id == 0 && item.getPeUIBuddy() != null && !TextUtils.isEmpty(item.getPeUIBuddy().getUri())) {
                      id = (long) item.getPeUIBuddy().getUri().hashCode();
                  }
                  if (!usedContactIds.contains(id)) {
                      usedContactIds.add(id);
                      out.add(new Pair<ContactItem, String>(item, prefix));
                      if (limit > 0 && out.size() >= limit) {
                          return;
                      }
                  }
              }
          }
      }
  }
  
  
  /*
   * Loads the Contacts in the background.
   */
  private class LoadContactsThread extends Thread {
      /**
       * Owned by this thread once started; run closes it in its finally block on every exit path,
       * including interruption.
       */
      private ContactSearchManager.ContactSearchResultSet contacts;
    long startTime;

    public LoadContactsThread(ContactSearchManager.ContactSearchResultSet _contacts) {
        contacts = _contacts;
        // Minimum priority so the long row walk yields the CPU to other threads.
        this.setPriority(Thread.MIN_PRIORITY);
    }

    @Override
    public void run() {
        try {
            // An empty or missing result set skips loading and reports completion at once.
            if (contacts == null || contacts.getCount() == 0) {
                onContactsLoaded(this);
                return;
            }

            startTime = System.nanoTime();

            // Rewinds before the loop so every row is read even if the set was already moved.
            contacts.moveToPosition(-1);
            while (contacts.moveToNext()) {
            	ContactSearchManager.ContactEntry contactEntry = contacts.getObject();

                // Each row takes and releases the instance lock inside addNewContact, so other
                // callers can interleave between rows.
                addNewContact(contactEntry);

                // Checked after each row; an interrupted loader returns without syncing sessions
                // or reporting, leaving its replacement, if any, to report.
                if (Thread.interrupted()) {
                    long duration = System.nanoTime() - startTime;
                    AxLog.d("ContactManager.LoadContactsThread.run(): Interrupted. Aborting. duration=%dms\n", duration / 1000000);
                    return;
                }
            }
        } finally {
            if (contacts != null) {
                contacts.close();
            }
        }
        long loadDuration = System.nanoTime() - startTime;
        AxLog.d("ContactManager.LoadContactsThread.run(): Synchronizing contacts and sessions. loadDuration=%dms\n", loadDuration / 1000000);
        // Runs after the result set is closed and outside the instance lock.
        synchronizeContactsAndSessions();
        
        long totalDuration = System.nanoTime() - startTime;
        AxLog.d("ContactManager.LoadContactsThread.run(): Successfully completed. totalDuration=%dms syncDuration=%dms\n", totalDuration / 1000000, (totalDuration - loadDuration) / 1000000);
        
        onContactsLoaded(this);
    }
  } // class LoadContactsThread

  /**
   * Stops the loader, cancels the refresh timer, unregisters the content observer and detaches
   * from the presence engine. Clearing contactLoader makes any late report from the interrupted
   * loader count as stale. The observer is unregistered only with read-contacts permission, as in
   * the constructor, and the field is kept when RegisterService is gone.
   */
  public synchronized void prepareToShutdown() {
    if (contactLoader != null) {
        contactLoader.interrupt();
        contactLoader = null;
    }
    if (refreshContactsTimer != null) {
        refreshContactsTimer.cancel();
        refreshContactsTimer = null;
    }
  if (mContactContentObserver != null) {
      RegisterService md = RegisterService.getService();
      if (md != null) {
          if (AppPermissionManager.getCurrentInstance().isReadContactsPermissionAllowed())
              md.getContentResolver().unregisterContentObserver(mContactContentObserver);
          mContactContentObserver = null;
      }
  }
  if (mPeUIEngine != null) {
      mPeUIEngine.removeIMObserver(this);
      mPeUIEngine.removeUIEngineObserver(this);
  }
  
  }

  public void onContactLoadCompleted() {
      AxLog.d("ContactManager.onContactLoadCompleted(): Finished updating the contacts. Notifying observers.\n");
      notifyObservers(cmContactContentChanged);
  }

  /**
   * Adds the contact from a fresh by-ID provider lookup, then resyncs IM session participants, all
   * while holding the instance lock.
   */
  public synchronized void onContactAdded(long contactId, String displayName) {
      doContactAdded(contactId, displayName);
      synchronizeContactsAndSessions();
  }
  
  private void doContactAdded(long contactId, String displayName) {
      // Expects exactly one row; zero or several rows log a warning and add nothing.
      ContactSearchManager.ContactSearchResultSet results = ContactSearchManager.getInstance().findContactDetailsById(mContext.getContentResolver(), contactId);
          if (results.getCount() != 1) {
              AxLog.w("ContactManager.onContactAdded(): Unexpected - added contact not found. contactId=%d contactName='%s'\n", contactId, displayName);
          results.close();
      } else {
          results.moveToFirst();
          ContactSearchManager.ContactEntry entry = results.getObject();
          this.addNewContact(entry);
          results.close();
      }
  }

  /**
   * Sessions are resynced only when an item with the old display name existed.
   */
  public synchronized void onContactDeleted(long contactId, String oldDisplayName) {
      if (doContactDeleted(contactId, oldDisplayName)) {
          synchronizeContactsAndSessions();
      }
  }
  
  /**
   * The item is found and removed by display name; its search tokens and its name in each of its
   * numbers' lists are then removed using the item's current phone entries and buddy.
   */
  private boolean doContactDeleted(long contactId, String oldDisplayName) {
      ContactItem contact = mNameToContactMap.remove(oldDisplayName);
      if (contact != null) {
          removeSearchNames(contact);
          removePhoneNumbers(contact);
          return true;
      } else {
          return false;
      }
  }
  
  public synchronized void onContactUpdated(long contactId, String oldDisplayName, String newDisplayName) {
      // Replace the contact as a whole: remove the old entry, then add it again.
      doContactDeleted(contactId, oldDisplayName);
      // The new row is fetched by ID and indexed under newDisplayName with freshly read numbers;
      // when no other item has that name, a new ContactItem is created, without the buddy,
      // voicemail or new-IM state of the old one.
      doContactAdded(contactId, newDisplayName);
      
      synchronizeContactsAndSessions();
  }
  
  /**
   * Registered on the Contacts URI including descendants; with a null handler, onChange runs on
   * whatever thread the resolver dispatches from, and it only sets a flag, leaving the reload to
   * the timer or reloadContactsIfNeeded.
   */
  public class ContactContentObserver extends ContentObserver {
      public ContactContentObserver(){
          super(null);
      }
      
      @Override
      public void onChange(boolean selfChange){
          super.onChange(selfChange);
          if(ignoreContactChanges) {
              AxLog.d("ContactManager.ContactContentObserver.onChange(): Ignoring this change.\n");
              return;
          }
          AxLog.d("ContactManager.ContactContentObserver.onChange(): Flagging contacts for reloading. selfChange=%s\n",
                  selfChange ? "true" : "false");
          contactsNeedReloading = true;
      }
  }

  /**
   * Called on the loader thread, outside the instance lock, after each accepted load report.
   */
  public interface ContactsLoadedObserver {
      public void onContactsLoaded();
  }
  
  /**
   * Queries the PhoneLookup filter URI with the URI-encoded number; returns null without
   * permission, when RegisterService is absent or when the query throws. The caller owns the
   * returned cursor and must close it.
   */
  public Cursor getContactInfoByNumber(String aPhoneNumber) {
      String columns[] = {
              ContactsContract.PhoneLookup._ID,
              ContactsContract.PhoneLookup.DISPLAY_NAME,
              ContactsContract.PhoneLookup.TYPE,
              ContactsContract.PhoneLookup.LABEL,
              ContactsContract.PhoneLookup.NUMBER
      };

      boolean isGranted = AppPermissionManager.getCurrentInstance().isReadContactsPermissionAllowed();
      if (!isGranted)
          return null;

      Cursor cursor = null;
      try {
          final Uri filteringUri = 
                  Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                          Uri.encode(aPhoneNumber));

          cursor = RegisterService.getService().getContentResolver().query(
                  filteringUri,
                  columns,
                  null,
                  null,
                  null);
      } catch (Exception e) {}

      return cursor;
  }

  /**
   * Get Display Name from cursor which hold Device Contact info
   * 
   * @param cursor
   *            to hold Device Contact Info
   * @return retrieved name according to the rule.
   */
  public String getCallDisplayName(Cursor cursor) {
      // Falls back to the localized unknown string when the cursor is null or empty; moves the
      // cursor to its first row.
      String displayName = mContext.getString(R.string.unknown);

      if ((cursor != null) && (cursor.moveToFirst()) ) {
          displayName = cursor.getString(cursor
                  .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
      } 

      return displayName;
  }
  /**
   * Get Label Display Name from cursor which hold Device Contact info
   * @param  cursor
   *            to hold Device Contact Info
   * @return retrieved name according to the rule.
   */
  public String getLocalContactLabel(Cursor cursor) {
      // Returns an empty string for a null or empty cursor and the unknown string when the TYPE
      // column cannot be read; otherwise Phone.getTypeLabel gives the platform label for the type,
      // using LABEL for custom types.
      String callTypeLabel = "";
      String label = "";
      int type = -1;

      if ( cursor != null && cursor.moveToFirst() ) {
          boolean exception = false;

          try {
              type = cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup.TYPE));
          } catch (Exception e) {
              exception = true;
          }

          if (exception) {
              return mContext.getString(R.string.unknown);
          }

          label = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LABEL));

          callTypeLabel = Phone.getTypeLabel(mContext.getResources(), type, label).toString();
      } 

      return callTypeLabel;
  }

  /**
   * Codes other than 1, 2 and 3 give '(unrecognized)'.
   */
  public static String reasonCode_str(int reasonCode) {
      switch (reasonCode) {
          case 1: {
              return "cmContactContentChanged";
          }
          case 2: {
              return "cmPresenceStateChanged";
          }
          case 3: {
              return "cmVoiceMailChanged";
          }
          default: {
              return "(unrecognized)";
          }
      }
  }
}
