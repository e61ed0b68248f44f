/*
 * Parcelable record for one buddy passed to and from native code through PeApi. It carries a
 * native handle, an operation, an access level, a URI, names, a group array, a role and a
 * composing state. shortUri is the text before the first '@', derived whenever uri is set through
 * a constructor or setUri. The contact id is not parcelled and is looked up lazily through
 * ContactManager.
 */
package com.belneza.connect.jni.peEngine;

import android.os.Parcel;
import android.os.Parcelable;

import com.belneza.connect.contact.ContactItem;
import com.belneza.connect.contact.ContactManager;

public class PeApiBuddy implements Parcelable {
	int buddy_handle; // native object handle used by the JNI get/release
						// functions
	int operation; // one of the q constants.
	int access_level; // one of the eacc constants
	String uri; // buddy URI
	String id; // csta id
	String dn;
	String en;
	String display_name;
	String timestamp;
	short[] group; // the groups to which this single buddy belongs
	int role;
	int composingState; // the typing status of the buddy

	String shortUri;// part of the uri before the '@'
	private long contactId = 0;

	// constructor
	public PeApiBuddy() {
		buddy_handle = -1;
		operation = -1;
		access_level = -1;
		uri = "";
		shortUri = "";
		id = "";
		dn = "";
		en = "";
		display_name = "";
		timestamp = "";
		// All MAX_PEGROUPS (20) slots start at -1, matching the -1 used for unset handle,
		// operation and access level.
		group = new short[PeApi.MAX_PEGROUPS];
		for (int index = 0; index < group.length; index++) {

			group[index] = -1;
		}
		role = 0;
		composingState = 0;
	}

	// copy constructor
	public PeApiBuddy(final PeApiBuddy buddy) {
		// A null source leaves every field at its Java default (0, null strings, null group), not
		// the -1 and empty values of the no-argument constructor.
		if (buddy != null) {
			buddy_handle = buddy.buddy_handle;
			operation = buddy.operation;
			access_level = buddy.access_level;
			uri = buddy.uri;
			// Recomputed from uri rather than copied: "alice@host" gives "alice", a URI without
			// '@' is kept whole, and a shortUri set on the source through setShortUri is not
			// carried over.
			shortUri = (uri != null) ? uri.split("@")[0] : null;
			id = buddy.id;
			dn = buddy.dn;
			en = buddy.en;
			display_name = buddy.display_name;
			timestamp = buddy.timestamp;
			group = new short[PeApi.MAX_PEGROUPS];
			// A source array longer than 20, which setGroup or a parcel can produce, throws
			// ArrayIndexOutOfBoundsException here.
			for (int index = 0, length = buddy.group.length; index < length; ++index) {
				group[index] = buddy.group[index];
			}
			for (int index = buddy.group.length; index < group.length; ++index) {
				group[index] = -1;
			}
			role = buddy.role;
			composingState = buddy.composingState;
			// Goes through getContactId(), so a source with no id yet runs a contact lookup that
			// also stores the result on the source.
			contactId = buddy.getContactId();
		}
	}

	// getters
	public int getBuddyHandle() {
		return buddy_handle;
	}

	public int getOperation() {
		return operation;
	}

	public int getAccessLevel() {
		return access_level;
	}

	public String getUri() {
		return uri;
	}

	public String getId() {
		return id;
	}

	public String getDn() {
		return dn;
	}

	public String getEn() {
		return en;
	}

	public String getDisplayName() {
		return display_name;
	}

	public String getTimesStamp() {
		return timestamp;
	}

	public short[] getGroup() {
		return group;
	}

	public int getRole() {
		return role;
	}

	public int getComposingState() {
		return composingState;
	}

	// Setters
	public void setBuddyHandle(int buddy_handle) {
		this.buddy_handle = buddy_handle;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public void setAccessLevel(int access_level) {
		this.access_level = access_level;
	}

	public void setUri(String uri) {
		this.uri = uri;
		this.shortUri = (uri != null) ? uri.split("@")[0] : null;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public void setEn(String en) {
		this.en = en;
	}

	public void setDisplayName(String display_name) {
		this.display_name = display_name;
	}

	public void setTimesStamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Stores the caller's array itself, unsized and uncopied, so later changes to it show through
	 * getGroup.
	 */
	public void setGroup(short[] group) {
		this.group = group;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public void setComposingState(int composingState) {
		this.composingState = composingState;
	}

	// short uri related
	public String getShortUri() {
		return shortUri;
	}

	public void setShortUri(String shortUri) {
		this.shortUri = shortUri;
	}

	/**
	 * Simple equal method that checks to see if the uri's are same.
	 *
	 * @param buddy
	 * @return
	 */
	public boolean equal(PeApiBuddy buddy) {
		// Compares uri only, and it does not override equals(Object), so collections ignore it; a
		// null uri here or a null argument throws NullPointerException.
		if (this.uri.equals(buddy.getUri())) {
			return true;
		} else {
			return false;
		}
	}

	public static final Parcelable.Creator<PeApiBuddy> CREATOR = new Parcelable.Creator<PeApiBuddy>() {
		public PeApiBuddy createFromParcel(Parcel in) {
			return new PeApiBuddy(in);
		}

		public PeApiBuddy[] newArray(int size) {
			return new PeApiBuddy[size];
		}
	};

	private PeApiBuddy(Parcel in) {
		buddy_handle = in.readInt();
		operation = in.readInt();
		access_level = in.readInt();
		this.uri = in.readString();
		this.shortUri = (uri != null) ? uri.split("@")[0] : null;
		this.id = in.readString();
		this.dn = in.readString();
		this.en = in.readString();
		this.timestamp = in.readString();
		this.display_name = in.readString();
		// The array length comes from the parcel, so it need not be 20; contactId is not read and
		// restarts at 0.
		int len = in.readInt();
		group = new short[len];
		for (int i = 0; i < len; i++) {
			group[i] = (short) in.readInt();
		}
		role = in.readInt();
		composingState = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(buddy_handle);
		dest.writeInt(operation);
		dest.writeInt(access_level);
		dest.writeString(uri);
		dest.writeString(id);
		dest.writeString(dn);
		dest.writeString(en);
		dest.writeString(timestamp);
		dest.writeString(display_name);

		// Shorts are written as ints and narrowed on read; this order must match the Parcel
		// constructor field by field.
		dest.writeInt(group.length);
		for (int i = 0; i < group.length; i++) {
			dest.writeInt((int) group[i]);
		}
		dest.writeInt(role);
		dest.writeInt(composingState);
	}

	// methods for contact id
	public void setContactId(long id) {
		this.contactId = id;
	}

	public long getContactId() {
		// A failed lookup leaves 0, so every call searches again until a contact is found or
		// setContactId stores a positive id.
		if (contactId <= 0) {
			attemptToLocateContact();
		}
		return contactId;
	}

	private void attemptToLocateContact() {
		ContactManager contactManager = ContactManager.getInstance();
		if (contactManager == null) {
			return;
		}

		// Matches by display name, not URI; with no ContactManager the id stays unchanged, while
		// no match resets it to 0.
		ContactItem contact = contactManager.findContactByName(display_name);
		if (contact == null) {
			contactId = 0;
		} else {
			contactId = contact.getContactId();
		}

	}

}
