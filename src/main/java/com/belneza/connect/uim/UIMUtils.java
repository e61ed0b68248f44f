/*
 * Turns a CASResult, which stores groups and contacts as parallel lists under fixed string keys,
 * into UIMGroup and UIMContact objects. In each method the id list sets the count, and entry i of
 * every other list belongs to the i-th item. So every list must be at least as long as the id list
 * and in the same order. Values are cast without type checks and assigned as they are, with no
 * copying or validation.
 */
package com.belneza.connect.uim;

import com.belneza.cas.network.CASResult;

import java.util.ArrayList;

public class UIMUtils {

    public static ArrayList<UIMGroup> parseUIMGroupsFromCASResult(CASResult casResult) {
        ArrayList<UIMGroup> groups = new ArrayList<UIMGroup>();

        // The id list must be present, since its size drives the loop. An empty list returns an
        // empty result without reading any other key.
        ArrayList<Integer> ids = (ArrayList<Integer>) casResult.get("uimGroupIds");
        int amountGroups = ids.size();

        if(amountGroups > 0) {
            ArrayList<String> names = (ArrayList<String>) casResult.get("uimGroupNames");
            ArrayList<Integer> groupTypeIds = (ArrayList<Integer>) casResult.get("uimGroupTypeIds");
            // Each group receives its member array exactly as stored in the result.
            ArrayList<Integer[]> members = (ArrayList<Integer[]>) casResult.get("uimGroupMembers");

            // Example: ids [4, 9] with names [Sales, Support] give group 4 named Sales and group 9
            // named Support.
            for (int i = 0; i < amountGroups; i++) {
                int id = ids.get(i);
                String name = names.get(i);
                // Integer entries are unboxed to int, so they must not be null.
                int groupTypeId = groupTypeIds.get(i);
                Integer[] groupMembers = members.get(i);

                UIMGroup uimGroup = new UIMGroup();
                uimGroup.setId(id);
                uimGroup.setName(name);
                uimGroup.setGroupTypeId(groupTypeId);
                uimGroup.setMembers(groupMembers);

                groups.add(uimGroup);
            }
        }
        return groups;
    }

    public static ArrayList<UIMContact> parseUIMContactsFromCASResult(CASResult casResult) {
        ArrayList<UIMContact> contacts = new ArrayList<UIMContact>();

        // As with groups, this list sets the contact count, and an empty list skips all other
        // keys.
        ArrayList<Integer> ids = (ArrayList<Integer>) casResult.get("uimContactIds");
        int amountContacts = ids.size();

        if (amountContacts > 0) {
            ArrayList<String> firstNames = (ArrayList<String>) casResult.get("uimContactFirstNames");
            ArrayList<String> middleNames = (ArrayList<String>) casResult.get("uimContactMiddleNames");
            ArrayList<String> lastNames = (ArrayList<String>) casResult.get("uimContactLastNames");
            // Number and email entries are lists per contact, and each contact keeps these same
            // list objects.
            ArrayList<ArrayList<String>> numbers = (ArrayList<ArrayList<String>>) casResult.get("uimContactExtNumbers");
            ArrayList<ArrayList<String>> workNumbers = (ArrayList<ArrayList<String>>) casResult.get("uimContactWorkNumbers");
            ArrayList<ArrayList<String>> mobileNumbers = (ArrayList<ArrayList<String>>) casResult.get("uimContactMobileNumbers");
            ArrayList<ArrayList<String>> homeNumbers = (ArrayList<ArrayList<String>>) casResult.get("uimContactHomeNumbers");
            ArrayList<ArrayList<String>> primaryNumbers = (ArrayList<ArrayList<String>>) casResult.get("uimContactPrimaryNumbers");
            ArrayList<ArrayList<String>> otherNumbers = (ArrayList<ArrayList<String>>) casResult.get("uimContactOtherNumbers");
            ArrayList<ArrayList<String>> emails = (ArrayList<ArrayList<String>>) casResult.get("uimContactEmails");
            ArrayList<String> imAddresses = (ArrayList<String>) casResult.get("uimContactIMAddesses");
            ArrayList<Integer> CHMs = (ArrayList<Integer>) casResult.get("uimContactCHMs");
            ArrayList<String> CHMCustomNames = (ArrayList<String>) casResult.get("uimContactCHMCustomNames");
            ArrayList<Integer> CHMStatusIndicator = (ArrayList<Integer>) casResult.get("uimContactCHMStatusIndicators");
            ArrayList<Integer> callStates = (ArrayList<Integer>) casResult.get("uimContactCallStates");
            ArrayList<String> avatarUrls = (ArrayList<String>) casResult.get("uimContactAvatarUrls");
            // Notes feed getStateDescription, which treats an empty note, or the text null, as
            // absent.
            ArrayList<String> chmNotes = (ArrayList<String>) casResult.get("uimContactCHMNotes");
            // This list fills mInCallSate, whose values 8, 10, 12 and 19 make a contact show as in
            // a call. uimContactCallStates fills the separate mCallState.
            ArrayList<Integer> inCallState = (ArrayList<Integer>) casResult.get("uimContactInCallState");

            for (int i = 0; i < amountContacts; i++) {
                int id = ids.get(i);
                String firstName = firstNames.get(i);
                String middleName = middleNames.get(i);
                String lastName = lastNames.get(i);
                ArrayList<String> numbersForContact = numbers.get(i);
                ArrayList<String> workNumbersForContact = workNumbers.get(i);
                ArrayList<String> mobileNumbersForContact = mobileNumbers.get(i);
                ArrayList<String> homeNumbersForContact = homeNumbers.get(i);
                ArrayList<String> primaryNumbersForContact = primaryNumbers.get(i);
                ArrayList<String> otherNumbersForContact = otherNumbers.get(i);
                ArrayList<String> emailsForContact = emails.get(i);
                String imAddress = imAddresses.get(i);
                // The CHM, indicator, call-state and in-call entries are unboxed to int, so each
                // must be non-null.
                int chm = CHMs.get(i);
                String chmCustomName = CHMCustomNames.get(i);
                String chmNote = chmNotes.get(i);
                int chmStatusIndicator = CHMStatusIndicator.get(i);
                int callState = callStates.get(i);
                String avatarUrl = avatarUrls.get(i);
                int inCallState1 = inCallState.get(i);

                UIMContact uimContact = new UIMContact();

                uimContact.setId(id);

                uimContact.setFirstName(firstName);
                uimContact.setMiddleName(middleName);
                uimContact.setLastName(lastName);

                uimContact.setExtNumbers(numbersForContact);
                uimContact.setWorkNumbers(workNumbersForContact);
                uimContact.setMobileNumbers(mobileNumbersForContact);
                uimContact.setHomeNumbers(homeNumbersForContact);
                uimContact.setPrimaryNumbers(primaryNumbersForContact);
                uimContact.setOtherNumbers(otherNumbersForContact);
                uimContact.setEmails(emailsForContact);

                uimContact.setIMAddress(imAddress);

                uimContact.setCHM(chm);
                uimContact.setCHMCustomName(chmCustomName);
                uimContact.setCHMStatusIndicator(chmStatusIndicator);

                uimContact.setCallState(callState);

                uimContact.setAvatarUrl(avatarUrl);

                // Note and in-call state are set last. The order does not matter, because the
                // setters only store values.
                uimContact.setmCHMNote(chmNote);
                uimContact.setmInCallSate(inCallState1);

                contacts.add(uimContact);
            }
        }
        return contacts;
    }

}
