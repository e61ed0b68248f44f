/*
 * Models one contact group for display, keeping a master list of every buddy in the group and a
 * derived list of the buddies currently shown. Buddies come in through addUIBuddy, which merges by
 * UI id into the master list. It then rebuilds the shown list by running filterBuddies and
 * sortBuddies with the filter mode, name filter and sort order last stored on the group.
 * filterBuddies clears the old shown list and swaps in a new one, so a list taken earlier from
 * getBuddys ends up empty and detached. A group is built from a PeApiGroup and turned back into
 * one by apiGroup, and compareTo orders groups by display name.
 */
package com.belneza.connect.ui;

import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.jni.peEngine.PeApiGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * PeUIGroup.java
 * Purpose: Data class for organizing Buddys into the Group object
 */
public class PeUIGroup implements Comparable<PeUIGroup> {
    /**
     * Default name filter; filterBuddies treats null or blank text as matching every buddy.
     */
    public static final String emBuddiesShowBuddyNameFilterDefault = "";
    /**
     * Filter modes read by filterBuddies; any other value leaves the shown list empty, since its
     * switch has no default branch.
     */
    public static final int    emBuddiesShowGroupBlocked           = 6;
    public static final int    emBuddiesShowGroupDefault           = 4;
    public static final int    emBuddiesShowGroupOnline            = 5;
    /**
     * Sort orders read by sortBuddies; any value it does not recognise sorts by display name, the
     * same as the default.
     */
    public static final int    emBuddiesSortOrderAvalability       = 2;
    public static final int    emBuddiesSortOrderDefault           = 1;
    public static final int    emBuddiesSortOrderLocation          = 3;

    /**
     * Pending new name; apiGroup sends it instead of display_name only while changed is not -1 and
     * this name is non-empty.
     */
    private String             changed_name;
    private boolean            expand;
    /**
     * -1 means no pending change; description prints this value under the label Operation.
     */
    private int                changed;
    private int                groupID;
    private String             display_name;
    /**
     * Master list and the source for findBuddy, filterBuddies and the id lookup in removeBuddy.
     */
    private List<PeUIBuddy>    mAllBuddys;
    /**
     * Shown subset of mAllBuddys holding the same objects; filterBuddies rebuilds it and
     * sortBuddies reorders it.
     */
    private List<PeUIBuddy>    mBuddys;
    /**
     * Set by copyFromPeApiGroup for the group named "~".
     */
    private boolean            readonly;
    private boolean            locked;
    /**
     * Last sort order, filter mode and lowercased name filter; addUIBuddy reapplies all three
     * after every insert or update.
     */
    private int                sorting;
    private int                filter;
    private String             nameFilter;

    /**
     * Builds a group from API data; both buddy lists start empty and the view settings keep the
     * constructor defaults.
     */
    public static PeUIGroup initWithPeApiGroup(final PeApiGroup iGroup)
    {
        final PeUIGroup lNew = new PeUIGroup();
        lNew.copyFromPeApiGroup(iGroup);

        return lNew;
    }

    /**
     * groupID and changed start at -1, and apiGroup treats changed == -1 as no pending rename; new
     * groups show expanded, unfiltered and sorted by name.
     */
    public PeUIGroup() {
        mBuddys = new ArrayList<PeUIBuddy>();
        mAllBuddys = new ArrayList<PeUIBuddy>();

        expand = true;
        changed = -1;
        groupID = -1;
        sorting = emBuddiesSortOrderDefault;
        filter = emBuddiesShowGroupDefault;
        nameFilter = emBuddiesShowBuddyNameFilterDefault;
    }

    /**
     * Copies every field and rebuilds both buddy lists through PeUIBuddy.initWithUIPeBuddy, with
     * one call per entry per list, so a buddy present in both source lists is converted twice. The
     * copy's shown list is taken as it is, not refiltered.
     */
    @Override
    public PeUIGroup clone() {
        final PeUIGroup copy = new PeUIGroup();

        copy.setGroupID(groupID);
        copy.setDisplayName(display_name);
        final int mBuddysWarmUp = mBuddys.size();
        final List<PeUIBuddy> mDest = copy.getBuddys();
        for (int hm = 0; hm < mBuddysWarmUp; hm = hm + 1) {
            final PeUIBuddy realBuddy = mBuddys.get(hm);
            mDest.add(com.belneza.connect.ui.PeUIBuddy.initWithUIPeBuddy(realBuddy));
        }

        final int mAllBuddysWarmUp = mAllBuddys.size();
        final List<PeUIBuddy> mAllDest = copy.getAllBuddys();
        for (int hm2 = 0; hm2 < mAllBuddysWarmUp; hm2 = hm2 + 1) {
            final PeUIBuddy realBuddy1 = mAllBuddys.get(hm2);
            mAllDest.add(com.belneza.connect.ui.PeUIBuddy.initWithUIPeBuddy(realBuddy1));
        }

        copy.setExpand(expand);
        copy.setChanged(changed);
        copy.setChangedName(changed_name);
        copy.setReadonly(readonly);
        copy.setLocked(locked);
        copy.setSorting(sorting);
        copy.setFilter(filter);
        copy.setNameFilter(nameFilter);

        return copy;
    }

    /**
     * Overwrites identity fields only; expand, sorting, filters and both buddy lists keep their
     * values. The display name is copied into a new String, and the special name "~" is shown as
     * "Other contacts" and marked read-only.
     */
    public void copyFromPeApiGroup(final PeApiGroup iGroup)
    {
        groupID                     = iGroup.getUid();
        display_name                = new String(iGroup.getDisplayName());
        if (display_name.equalsIgnoreCase("~")) {
            readonly = true;
            display_name = "Other contacts";
        }
        locked                      = false;
        // Any pending rename is dropped, so apiGroup falls back to display_name.
        changed                     = -1;

    }

    /**
     * Linear scan of the master list for the first buddy whose UI id equals the argument; returns
     * null when the list is empty or nothing matches.
     */
    public PeUIBuddy findBuddy(final int onlineStatus) {
        if (mAllBuddys.size() > 0)
        {
            final Iterator<PeUIBuddy> hm = mAllBuddys.iterator();
            while (hm.hasNext())
            {
                final PeUIBuddy realBuddy = hm.next();
                if (realBuddy.getUiID() == onlineStatus) {
                    return realBuddy;
                }
            }
        }

        return null;
    }

    /**
     * Same scan, but matching display names exactly and case-sensitively; if names repeat, the
     * first buddy with that name wins.
     */
    public PeUIBuddy findBuddy(final String theNaiString) {
        if (mAllBuddys.size() > 0)
        {
            final Iterator<PeUIBuddy> hm = mAllBuddys.iterator();
            while (hm.hasNext())
            {
                final PeUIBuddy realBuddy = hm.next();
                if (realBuddy.getDisplayName().equals(theNaiString)) {
                    return realBuddy;
                }
            }
        }
        return null;
    }

    /**
     * Orders buddies by display name with String.compareTo, which is case-sensitive, so "Zoe"
     * sorts before "adam" because uppercase letters have lower char codes. Each buddy needs a
     * non-null display name.
     */
    public class sortByDisplayName implements Comparator
    {
        public int compare(final Object object1, final Object object2)
        {
            final PeUIBuddy lBuddy1 = (PeUIBuddy)object1;
            final PeUIBuddy lBuddy2 = (PeUIBuddy)object2;

            final String lBuddy1DisplayName = lBuddy1.getDisplayName();
            final String lBuddy2DisplayName = lBuddy2.getDisplayName();

            return lBuddy1DisplayName.compareTo(lBuddy2DisplayName);
        }
    }

    /**
     * Orders by getImStateOrdered ascending and breaks ties by display name. For example, two
     * buddies with state 2 fall back to their names, while state 1 sorts before state 3 whatever
     * the names.
     */
    public class sortByIMState implements Comparator
    {
        public int compare(final Object object1, final Object object2)
        {
            final PeUIBuddy lBuddy1 = (PeUIBuddy)object1;
            final PeUIBuddy lBuddy2 = (PeUIBuddy)object2;

            final Integer i1 = lBuddy1.getImStateOrdered();
            final Integer i2 = lBuddy2.getImStateOrdered();

            final int lCompRes = i1.compareTo(i2);
            if (lCompRes == 0)
            {
                final String lBuddy1DisplayName = lBuddy1.getDisplayName();
                final String lBuddy2DisplayName = lBuddy2.getDisplayName();

                return lBuddy1DisplayName.compareTo(lBuddy2DisplayName);
            }
            return lCompRes;
        }
    }

    /**
     * Same scheme keyed on getLocation: smaller location values come first, and equal values are
     * ordered by display name.
     */
    public class sortByLocation implements Comparator
    {
        public int compare(final Object object1, final Object object2)
        {
            final PeUIBuddy lBuddy1 = (PeUIBuddy)object1;
            final PeUIBuddy lBuddy2 = (PeUIBuddy)object2;

            final Integer i1 = lBuddy1.getLocation();
            final Integer i2 = lBuddy2.getLocation();

            final int lCompRes = i1.compareTo(i2);
            if (lCompRes == 0)
            {
                final String lBuddy1DisplayName = lBuddy1.getDisplayName();
                final String lBuddy2DisplayName = lBuddy2.getDisplayName();

                return lBuddy1DisplayName.compareTo(lBuddy2DisplayName);
            }
            return lCompRes;
        }
    }
    /**
     * Stores the order before sorting, even for values that fall to the default, so later
     * addUIBuddy calls repeat it. Only the shown list is reordered; mAllBuddys keeps insertion
     * order.
     */
    public void sortBuddies(final int uiID) {
        sorting = uiID;
        // Collections.sort rearranges the list in place, and the lock is taken on the list object
        // that is current at this call.
        synchronized (mBuddys)
        {
            switch (uiID)
            {
                case emBuddiesSortOrderAvalability:
                    Collections.sort(mBuddys, new sortByIMState());
                    break;
                case emBuddiesSortOrderLocation:
                    Collections.sort(mBuddys, new sortByLocation());
                    break;
                case emBuddiesSortOrderDefault:
                default:
                    Collections.sort(mBuddys, new sortByDisplayName());
                    break;
            }
        }
    }

    /**
     * Convenience form that skips the Wi-Fi availability check; addUIBuddy uses it.
     */
    public void filterBuddies(final int uiID, final String filterText) {
        filterBuddies(uiID, filterText, false);
    }

    /**
     * Rebuilds the shown list from mAllBuddys in master-list order, without sorting, so callers
     * that want order call sortBuddies afterwards. Each mode applies its own test first. A buddy
     * then passes the name test when the filter is blank or its lowercased display name contains
     * the trimmed, lowercased text; for example " Ann " becomes "ann" and matches "Joanna".
     */
    public void filterBuddies(      final int     uiID,
                                    String        filterText,
                            final boolean checkWifi)
    {
        boolean     lIsEmptyFilterText;
        // Null becomes empty here so the trim and toLowerCase calls below cannot throw.
        if (filterText == null || filterText.trim().length() == 0) {
            lIsEmptyFilterText = true;
            filterText = "";
        } else
        {
            lIsEmptyFilterText = false;
        }

        // Stored before the list is rebuilt so addUIBuddy can repeat the same filter later.
        filter = uiID;
        nameFilter = filterText.trim().toLowerCase();

        // Clear mBuddys and reinitialize it
        mBuddys.clear();
        // The old list is emptied and replaced, so any reference handed out earlier by getBuddys
        // now holds nothing.
        mBuddys = new ArrayList<PeUIBuddy>();

        switch (uiID)
        {
            // The blocked view keeps only buddies whose access level is 4.
            case emBuddiesShowGroupBlocked:
                for (final PeUIBuddy realBuddy1 : mAllBuddys)
                {
                    if (realBuddy1.getAccessLevel() == 4)
                    {
                        if (lIsEmptyFilterText ||
                                realBuddy1.getDisplayName().toLowerCase().contains(nameFilter))
                        {
                            addUIPeBuddyToMBuddysList(realBuddy1);
                        }
                    }
                }
                break;
            case emBuddiesShowGroupOnline:
                for (final PeUIBuddy realBuddy1 : mAllBuddys)
                {
                    final int lIMState = realBuddy1.getImState();
                    // IM states 6 and -1 are not treated as online
                    if ((lIMState != 6) &&
                            (lIMState != -1))
                    {
                        if (lIsEmptyFilterText ||
                                realBuddy1.getDisplayName().toLowerCase().contains(nameFilter))
                        {
                            addUIPeBuddyToMBuddysList(realBuddy1);
                        }
                    }
                }
                break;
            case emBuddiesShowGroupDefault:
                for (final PeUIBuddy realBuddy1 : mAllBuddys)
                {
                    boolean     lIsContactAvailable = true;
                    // Without checkWifi every buddy passes this gate, and only the name test
                    // applies.
                    if (checkWifi)
                        lIsContactAvailable = PresenceUIEngine.isAvailableForIM(realBuddy1);
                    if (lIsContactAvailable)
                    {
                        if (lIsEmptyFilterText ||
                                realBuddy1.getDisplayName().toLowerCase().contains(nameFilter))
                        {
                            addUIPeBuddyToMBuddysList(realBuddy1);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Called only by filterBuddies with entries from mAllBuddys, so both lists share buddy
     * objects.
     */
    private void addUIPeBuddyToMBuddysList(final PeUIBuddy theBuddy) {
        mBuddys.add(theBuddy);
    }

    /**
     * Matches by UI id. A known buddy is updated in place from b, and b itself is not stored.
     * Returns the existing entry, or null when b was newly added. Filter and sort are then rerun
     * with the stored settings, without the Wi-Fi check.
     */
    public PeUIBuddy addUIBuddy(final PeUIBuddy b) {
        PeUIBuddy tmpBuddy = findBuddy(b.getUiID());
        if (tmpBuddy == null)
        {
            // b itself is stored, so later changes the caller makes to b appear in the group.
            mAllBuddys.add(b);
        } else
        {
            // Updating in place keeps the existing object, which both lists and outside references
            // may hold, instead of swapping in b.
            tmpBuddy.copyFromUIPeBuddy(b);
        }
        filterBuddies(filter, nameFilter);
        sortBuddies(sorting);

        return tmpBuddy;
    }

    /**
     * Looks the buddy up in the master list and removes that object from both lists; the shown
     * list keeps its order and is not refiltered. An unknown id does nothing.
     */
    public void removeBuddy(final int uiId) {
        final PeUIBuddy tmpBuddy = findBuddy(uiId);
        if (tmpBuddy != null)
        {
            mAllBuddys.remove(tmpBuddy);
            mBuddys.remove(tmpBuddy);
        }
    }

    /**
     * Removal relies on List.remove, which matches by equals; a null argument is ignored.
     */
    public void removeBuddy(final PeUIBuddy theBuddy) {
        if (theBuddy != null)
        {
            mAllBuddys.remove(theBuddy);
            mBuddys.remove(theBuddy);
        }
    }

    /**
     * Builds a fresh PeApiGroup for the API side. The id is narrowed to short, keeping its low 16
     * bits, so the unset value -1 stays -1. The name is changed_name when a change is pending and
     * that name is non-empty, otherwise display_name; for example, changed 1 with an empty
     * changed_name sends display_name.
     */
    public PeApiGroup apiGroup() {
        final PeApiGroup apiGroup = new PeApiGroup();
        apiGroup.setUid((short)groupID);
        if (changed != -1)
        {
            if (changed_name.length() > 0) {
                apiGroup.setDisplayName(changed_name);
            } else {
                apiGroup.setDisplayName(display_name);
            }
        } else
        {
            apiGroup.setDisplayName(display_name);
        }

        return apiGroup;
    }

    /**
     * Builds a one-line debug string of the identity and change fields; buddies and view settings
     * are left out.
     */
    public String description() {
        return new StringBuffer("UIPeGroup: groupID:")
                .append(groupID)
                .append(" display_name:")
                .append(display_name)
                .append(" Operation:")
                .append(changed)
                .append(" changed_name:")
                .append(changed_name)
                .append(" readonly:")
                .append(readonly)
                .append(" locked:")
                .append(locked).toString();
    }

    public int getGroupID() {
        return groupID;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    public String getDisplayName() {
        return display_name;
    }

    public void setDisplayName(String displayName) {
        this.display_name = displayName;
    }

    /**
     * Returns the live shown list, not a copy, and that list stops reflecting the group after the
     * next filterBuddies call.
     */
    public List<PeUIBuddy> getBuddys() {
        return mBuddys;
    }

    /**
     * Replaces the list reference only; nothing is refiltered or resorted.
     */
    public void setBuddys(List<PeUIBuddy> buddys) {
        this.mBuddys = buddys;
    }

    public List<PeUIBuddy> getAllBuddys() {
        return mAllBuddys;
    }

    /**
     * Replaces the master list reference only; the shown list is not rebuilt until the next
     * filterBuddies call.
     */
    public void setAllBuddys(List<PeUIBuddy> buddys) {
        this.mAllBuddys = buddys;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public int getChanged() {
        return changed;
    }

    public void setChanged(int changed) {
        this.changed = changed;
    }

    public String getChangedName() {
        return changed_name;
    }

    public void setChangedName(String changedName) {
        this.changed_name = changedName;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public int getSorting() {
        return sorting;
    }

    /**
     * Only stores the value, which takes effect on the next addUIBuddy or explicit sortBuddies
     * call.
     */
    public void setSorting(int sorting) {
        this.sorting = sorting;
    }

    public int getFilter() {
        return filter;
    }

    /**
     * Only stores the value, which takes effect on the next addUIBuddy or explicit filterBuddies
     * call.
     */
    public void setFilter(int filter) {
        this.filter = filter;
    }

    public String getNameFilter() {
        return nameFilter;
    }

    public void setNameFilter(String nameFilter) {
        this.nameFilter = nameFilter;
    }

    /**
     * Case-sensitive display-name order; both groups need a display name set, or String.compareTo
     * throws NullPointerException.
     */
    @Override
    public int compareTo(final PeUIGroup another) {
        return this.getDisplayName().compareTo(another.getDisplayName());
    }
}
