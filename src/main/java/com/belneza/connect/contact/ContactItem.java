/*
 * Mutable data holder for one contact with no logic of its own: every field is set and read
 * independently through its accessor. Nothing keeps the fields consistent with each other, so
 * callers must fill them together.
 */
package com.belneza.connect.contact;

import com.belneza.connect.search.service.ContactSearchManager;
import com.belneza.connect.ui.PeUIBuddy;

import java.util.List;

/**
 * A local contact as ContactManager keeps it: id, name, phone numbers, photo, the buddy linked to
 * it and its new-IM / voicemail flags.
 */
public class ContactItem {
    /**
     * Boxed, so it stays null until set, unlike the primitive photo id, which defaults to 0.
     */
    private Long mContactId;
    private String mDisplayName;
    private PeUIBuddy mPeUIBuddy;
    /**
     * Kept apart from mPeUIBuddy, so setting the buddy does not change this flag and the two can
     * disagree.
     */
    private boolean mHasBuddy;
    private List<ContactSearchManager.PhoneEntry> mPhoneEntries;
    /**
     * The photo id and URI are only written here, since this class has no getters for them.
     */
    private long mPhotoId;
    private String mPhotoURI;
    /**
     * Both flags default to false until their setters run.
     */
    private boolean mNewIM;
    private boolean mVoiceMail;

    public Long getContactId() {
        return mContactId;
    }

    public void setContactId(Long contactId) {
        mContactId = contactId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public PeUIBuddy getPeUIBuddy() {
        return mPeUIBuddy;
    }

    public void setPeUIBuddy(PeUIBuddy peUIBuddy) {
        mPeUIBuddy = peUIBuddy;
    }

    public boolean isHasBuddy() {
        return mHasBuddy;
    }

    public void setHasBuddy(boolean hasBuddy) {
        mHasBuddy = hasBuddy;
    }

    public List<ContactSearchManager.PhoneEntry> getPhoneEntries() {
        return mPhoneEntries;
    }

    public void setPhoneEntries(List<ContactSearchManager.PhoneEntry> phoneEntries) {
        mPhoneEntries = phoneEntries;
    }

    public void setPhotoId(long photoId) {
        mPhotoId = photoId;
    }

    public void setPhotoURI(String photoURI) {
        mPhotoURI = photoURI;
    }

    public boolean isNewIM() {
        return mNewIM;
    }

    public void setIsNewIM(boolean newIM) {
        mNewIM = newIM;
    }

    public boolean isVoiceMail() {
        return mVoiceMail;
    }

    public void setVoiceMail(boolean voiceMail) {
        mVoiceMail = voiceMail;
    }
}
