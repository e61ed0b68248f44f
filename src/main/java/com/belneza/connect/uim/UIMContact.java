/*
 * Holds one directory contact that UIMUtils fills from a CASResult: names, numbers by type,
 * emails, an availability code, a note and call states. Two methods pick what to display, one an
 * icon and one a text. An in-call value in mInCallSate wins first. Next, mCHM equal to 5 selects a
 * custom icon or name by mCHMStatusIndicator. Everything else falls back to the AvailabilityList
 * entry for mCHM. clone copies every field into a new instance.
 */
package com.belneza.connect.uim;

import com.belneza.connect.AvailabilityList;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RegisterService;

import java.util.ArrayList;

public class UIMContact {

    private int mId;

    /**
     * Stored and copied, but the state methods never read it; they use mInCallSate instead.
     */
    private int mCallState;

    private String mFirstName;
    private String mMiddleName;
    private String mLastName;

    private ArrayList<String> mExtNumbers;
    private ArrayList<String> mWorkNumbers;
    private ArrayList<String> mMobileNumbers;
    private ArrayList<String> mHomeNumbers;
    private ArrayList<String> mPrimaryNumbers;
    private ArrayList<String> mOtherNumbers;

    private ArrayList<String> mEmails;

    private String mIMAddress;

    /**
     * Key into AvailabilityList. The value 5 switches both state methods to the custom-status
     * branch.
     */
    private int mCHM;
    /**
     * getStateDescription treats an empty value, or the literal text null, as no note.
     */
    private String mCHMNote;

    private String mCHMCustomName;
    /**
     * Read only when mCHM is 5. The values 1, 2, 3 and 6 select a custom icon and the custom name.
     */
    private int mCHMStatusIndicator;

    private String mAvatarUrl;

    /**
     * The values 8, 10, 12 and 19 mark the contact as in a call.
     */
    private int mInCallSate;


    public int getmInCallSate() {
        return mInCallSate;
    }

    public void setmInCallSate(int mInCallSate) {
        this.mInCallSate = mInCallSate;
    }

    @Override
    public UIMContact clone() {
        UIMContact contact = new UIMContact();

        contact.setId(mId);

        contact.setFirstName(mFirstName);
        contact.setMiddleName(mMiddleName);
        contact.setLastName(mLastName);

        // The copy is shallow: the number and email lists are assigned by reference, so the copy
        // and the original share the same list objects and see each other's changes.
        contact.setExtNumbers(mExtNumbers);
        contact.setWorkNumbers(mWorkNumbers);
        contact.setMobileNumbers(mMobileNumbers);
        contact.setHomeNumbers(mHomeNumbers);
        contact.setPrimaryNumbers(mPrimaryNumbers);
        contact.setOtherNumbers(mOtherNumbers);
        contact.setEmails(mEmails);


        contact.setIMAddress(mIMAddress);

        contact.setCHM(mCHM);
        contact.setmCHMNote(mCHMNote);
        contact.setCHMCustomName(mCHMCustomName);
        contact.setCHMStatusIndicator(mCHMStatusIndicator);

        contact.setCallState(mCallState);

        contact.setAvatarUrl(mAvatarUrl);
        contact.setmInCallSate(mInCallSate);

        return contact;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    public String getMiddleName() {
        return mMiddleName;
    }

    public void setMiddleName(String middleName) {
        this.mMiddleName = middleName;
    }


    public String getLastName() {
        return mLastName;
    }

    public String getmCHMNote() {
        return mCHMNote;
    }

    public void setmCHMNote(String mCHMNote) {
        this.mCHMNote = mCHMNote;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    public String getDisplayName(){
        // The order is first, last, middle, and trim drops the spaces left by empty parts. For
        // example, Ana, Ruiz and an empty middle name give "Ana Ruiz".
        return (mFirstName + " " + mLastName + " " + mMiddleName).trim();
    }

    public ArrayList<String> getExtNumbers() {
        return mExtNumbers;
    }

    public void setExtNumbers(ArrayList<String> extNumbers) {
        this.mExtNumbers = extNumbers;
    }

    public ArrayList<String> getWorkNumbers() {
        return mWorkNumbers;
    }

    public void setWorkNumbers(ArrayList<String> workNumbers) {
        this.mWorkNumbers = workNumbers;
    }

    public ArrayList<String> getMobileNumbers() {
        return mMobileNumbers;
    }

    public void setMobileNumbers(ArrayList<String> mobileNumbers) {
        this.mMobileNumbers = mobileNumbers;
    }

    public ArrayList<String> getHomeNumbers() {
        return mHomeNumbers;
    }

    public void setHomeNumbers(ArrayList<String> homeNumbers) {
        this.mHomeNumbers = homeNumbers;
    }

    public ArrayList<String> getPrimaryNumbers() {
        return mPrimaryNumbers;
    }

    public void setPrimaryNumbers(ArrayList<String> primaryNumbers) {
        this.mPrimaryNumbers = primaryNumbers;
    }

    public ArrayList<String> getOtherNumbers() {
        return mOtherNumbers;
    }

    public void setOtherNumbers(ArrayList<String> otherNumbers) {
        this.mOtherNumbers = otherNumbers;
    }

    public ArrayList<String> getEmails() {
        return mEmails;
    }

    public void setEmails(ArrayList<String> emails) {
        this.mEmails = emails;
    }

    public String getIMAddress() {
        return mIMAddress;
    }

    public void setIMAddress(String imAddress) {
        this.mIMAddress = imAddress;
    }

    public int getCHM() {
        return mCHM;
    }

    public void setCHM(int chm) {
        this.mCHM = chm;
    }

    public String getCHMCustomName() {
        return mCHMCustomName;
    }

    public void setCHMCustomName(String chmCustomName) {
        this.mCHMCustomName = chmCustomName;
    }

    public int getCHMStatusIndicator() {
        return mCHMStatusIndicator;
    }

    public void setCHMStatusIndicator(int chmStatusIndicator) {
        this.mCHMStatusIndicator = chmStatusIndicator;
    }

    public int getCallState() {
        return mCallState;
    }

    public void setCallState(int callState) {
        this.mCallState = callState;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.mAvatarUrl = avatarUrl;
    }

    public int getStateResourceId(){
        AvailabilityList.Availability availabilityInfo =
                AvailabilityList.getInstance().getAvailabilityInfo(mCHM);
        boolean isDoNotDisturb = (mCHM == 5);
        boolean inCallState = false;
        // Example: an mInCallSate of 12 returns the meeting icon whatever mCHM is.
        if (mInCallSate == 8 || mInCallSate == 10 || mInCallSate == 12 || mInCallSate == 19) {
            inCallState = true;
        }

        if (inCallState) {
            return R.drawable.icon_in_a_meeting;
        }
        else if (isDoNotDisturb){
            // With mCHM 5 and indicator 2 the yellow icon is returned. An indicator such as 4
            // falls through to the availability image for mCHM.
            switch (mCHMStatusIndicator) {
                case 1: //CustomAvailabilityEnum.GREEN:
                    return R.drawable.icon_custom_green;
                case 2: //CustomAvailabilityEnum.YELLOW:
                    return R.drawable.icon_custom_yellow;
                case 3: //CustomAvailabilityEnum.RED:
                    return R.drawable.icon_custom_red;
                case 6: //show custom reddish color
                    return R.drawable.icon_custom_red;
            }
        }

        // Reached for any mCHM other than 5 when the contact is not in a call, and for unmatched
        // indicators.
        return availabilityInfo.imageId;
    }

    public String getStateDescription() {
        AvailabilityList.Availability availabilityInfo =
                AvailabilityList.getInstance().getAvailabilityInfo(mCHM);
        boolean isDoNotDisturb = (mCHM == 5);
        boolean inCallState = false;
        if (mInCallSate == 8 || mInCallSate == 10 || mInCallSate == 12 || mInCallSate == 19) {
            inCallState = true;
        }

        if (inCallState) {
            // This text comes from RADialer's resources, while the other standard descriptions
            // resolve through RegisterService.
            return RADialer.getInstance().getString(R.string.in_a_call);
        }
        else if (!isDoNotDisturb){
            // mCHMNote must be non-null here. A note that is empty, or equal to the text null,
            // shows the standard description instead.
            if (mCHMNote.equals("null") || mCHMNote.isEmpty() ) {
                return availabilityInfo
                        .getDescriptionText(RegisterService.getService());
            }
            else {
                return mCHMNote;
            }
        }
        else{
            // All four listed indicators return the same custom name; any other indicator falls
            // through to the standard description.
            switch (mCHMStatusIndicator) {
                case 1: //CustomAvailabilityEnum.GREEN:
                    return mCHMCustomName;
                case 2: //CustomAvailabilityEnum.YELLOW:
                    return mCHMCustomName;
                case 3: //CustomAvailabilityEnum.RED:
                    return mCHMCustomName;
                case 6:
                    return mCHMCustomName;
            }
        }

        return availabilityInfo
                .getDescriptionText(RegisterService.getService());
    }

}
