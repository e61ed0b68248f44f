/*
 * Shows contact and phone-number search results in a list sorted by uppercase name, and indexes
 * them by first letter for fast scrolling and pinned headers. Each update goes through
 * addMoreEntry, which inserts every entry at its sorted place and then calls updateIndexer.
 * updateIndexer rebuilds mIndexer (section label to first row), mIndexerTree and mSections.
 * getView and bindView draw rows from the sorted list and use getSectionForPosition and
 * getPositionForSection to show a letter only on the first row of each section.
 * configurePinnedHeader reuses the same section lookup to title and fade the floating header.
 */
package com.belneza.connect;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.belneza.connect.search.ContactNumberEntry;
import com.belneza.connect.search.SearchEntry;
import com.belneza.connect.search.service.ContactSearchManager.ContactEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Serves list rows, the section index and the pinned header from one shared state: the sorted
 * mDataList plus the indexer structures built from it.
 */
public class ContactAdapter extends BaseAdapter implements SectionIndexer,
        PinnedHeaderListView.PinnedHeaderAdapter {
    /**
     * When false, bindView hides the header column and the left padding for every row.
     */
    private boolean mShowHeader = false;

    /**
     * Kept in ascending order of uppercase name by addMoreEntry. Row positions in getView,
     * mIndexer and the section methods all index into this list.
     */
    private ArrayList<SearchEntry> mDataList = new ArrayList<>();

    private CharSequence mUnknownNameText;
    // manage mIndexer, mIndexerTree, mAllSections, mSections
    private HashMap<String, Integer> mIndexer;
    /**
     * Holds the same labels as mIndexer's keys, in ReverseComparator order. getSectionForPosition
     * walks it to find the section that contains a row.
     */
    private SortedSet<String> mIndexerTree;
    /**
     * One-character strings taken from the alphabet table. updateIndexer scans them from index 1
     * and stops before the last one.
     */
    private String mAllSections[];
    /**
     * mIndexerTree in reverse order, so " " comes first and "#" last. Indices into this array are
     * the section indices used by SectionIndexer.
     */
    private String mSections[];

    private int mPinnedHeaderBackgroundColor;
    private Context mContext;

    /**
     * Defines the default constructor for the ContactAdapter.
     */
    public ContactAdapter(Context context) {

        // Shown in place of a null or empty contact name.
        mUnknownNameText = context.getText(android.R.string.unknownName);
        mContext = context;
        String strAlphabet = mContext.getResources()
                .getString(R.string.search_alphabet_table);

        mPinnedHeaderBackgroundColor = mContext.getResources().getColor(
                R.color.pinned_header_background);
        int nSize = strAlphabet.length();
        mAllSections = new String[nSize];

        // Defines Indexer
        // ex) mIndexer = {{"#", 2}, {"A", 5}, {"E", 17},...}
        mIndexer = new HashMap<String, Integer>();

        // Initializes All Sections.
        for (int i = 0; i < nSize; i++) {
            mAllSections[i] = Character.toString(strAlphabet.charAt(i));
        }

        // Inner class for comparing Item(String) when ordering Sections(String)
        // ex) # -> Z -> F -> A -> " "
        class ReverseComparator implements Comparator<String> {
            @Override
            public int compare(String e1, String e2) {
                // "#" sorts before every label and " " after every label; all other labels sort in
                // reverse order. Iteration therefore yields "#", then Z down to A, then " ", which
                // runs from the largest first-row position to the smallest.
                if (e1.equals("#") || e2.equals(" ")) {
                    return -1;
                } else if (e1.equals(" ") || e2.equals("#")) {
                    return 1;
                }
                return e2.compareTo(e1);
            }
        }

        // Sets TreeSet
        mIndexerTree = new TreeSet<String>(new ReverseComparator());
    }

    /**
     * Replaces the whole list rather than appending to it. The rows are re-sorted and the index is
     * rebuilt before the list is notified of the change.
     */
    public synchronized void updateData(ArrayList<SearchEntry> list,
                                        boolean showHeader) {
        mShowHeader = showHeader;
        mDataList.clear();
        addMoreEntry(list);
    }

    public void updateData(ArrayList<SearchEntry> list) {
        updateData(list, true);
    }

    /**
     * Insertion sort: each entry is placed before the first existing row whose uppercase name is
     * strictly greater. Adding n entries costs O(n²) name comparisons.
     */
    private void addMoreEntry(ArrayList<SearchEntry> list) {
        Iterator<SearchEntry> iter = list.iterator();
        while(iter.hasNext()) {
            SearchEntry entry = iter.next();
            String strItemName = "";
            // The sort key is the uppercased name. A null name, or an entry of any other type,
            // gets an empty key and so sorts to the front.
            if (entry instanceof ContactEntry) {
                strItemName = strItemName + (((ContactEntry) entry).getName() != null
                        ? ((ContactEntry) entry).getName() : "");
                strItemName = strItemName.toUpperCase();
            } else if (entry instanceof ContactNumberEntry) {
                strItemName = strItemName
                        + (((ContactNumberEntry) entry).mName != null
                        ? ((ContactNumberEntry) entry).mName : "");
                strItemName = strItemName.toUpperCase();
            } else {
                strItemName = "";
            }

            int nSize = mDataList.size();
            boolean isAdded = false;
            for (int i = 0; i < nSize; i++) {
                SearchEntry existentry = mDataList.get(i);

                String strExistItemName = "";
                if (existentry instanceof ContactEntry) {
                    strExistItemName = strExistItemName
                            + (((ContactEntry) existentry).getName() != null
                            ? ((ContactEntry) existentry).getName() : "");
                    strExistItemName = strExistItemName.toUpperCase();
                } else if (existentry instanceof ContactNumberEntry) {
                    strExistItemName = strExistItemName
                            + (((ContactNumberEntry) existentry).mName != null
                            ? ((ContactNumberEntry) existentry).mName : "");
                    strExistItemName = strExistItemName.toUpperCase();
                } else {
                    strExistItemName = "";
                }
                // The comparison is strict, so equal names keep the order in which they arrived.
                // Example: "bob", "Amy", "" become "BOB", "AMY", "" and end up ordered "", "AMY",
                // "BOB".
                if ((strItemName.compareTo(strExistItemName)) < 0) {
                    mDataList.add(i, entry);
                    isAdded = true;
                    break;
                }
            }

            if (!isAdded) {
                mDataList.add(entry);
            }
        }

        // Rebuilds the index on every update; this also triggers notifyDataSetChanged.
        updateIndexer();
    }

    public void clearData() {
        // Rebuilding the index on an empty list leaves mIndexer empty and makes getSections return
        // a zero-length array.
        mDataList = new ArrayList<SearchEntry>();
        updateIndexer();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ContactHolder holder;

        // check to reuse view
        if (view != null && (ContactHolder)view.getTag() != null) {
            holder = (ContactHolder)view.getTag();
        } else {
            LayoutInflater inflater = (LayoutInflater)mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ContactHolder();
            view = inflater.inflate(R.layout.new_contacts_list_item_view, parent,
                    false);
            holder.vPaddingLeft = view.findViewById(R.id.padding_left_view);
            holder.tvHeader = (TextView)view.findViewById(R.id.contact_header_text);
            holder.tvContactName = (TextView) view.findViewById(R.id.contact_name);
            holder.tvInfoLine = (TextView) view.findViewById(R.id.info_line);
            holder.vDirectoryIndicator = view.findViewById(R.id.directory_indicator);
            holder.vSeparateView = view.findViewById(R.id.separate_view);

            // Hidden once at inflation; bindView never changes it afterwards.
            holder.vDirectoryIndicator.setVisibility(View.INVISIBLE);

            view.setTag(holder);
        }

        bindView(view, position);
        return view;
    }

    public void bindView(View parent, int position) {
        ContactHolder holder = (ContactHolder)parent.getTag();
        // The separator line is shown below every row except the last.
        holder.vSeparateView.setVisibility(position < getCount() - 1 ? View.VISIBLE : View.GONE);
        String strName = null;
        SearchEntry entry = mDataList.get(position);
        if (entry instanceof ContactEntry) {
            strName = ((ContactEntry) entry).getName();
            if (strName != null && !TextUtils.isEmpty(strName)) {
                holder.tvContactName.setText(strName);
            } else {
                holder.tvContactName.setText(mUnknownNameText);
            }
            holder.tvInfoLine.setVisibility(View.GONE);
        } else if (entry instanceof ContactNumberEntry) {
            ContactNumberEntry number = (ContactNumberEntry) entry;
            strName = number.mName;
            if (strName != null && !TextUtils.isEmpty(strName)) {
                holder.tvContactName.setText(strName);
            } else {
                holder.tvContactName.setText(mUnknownNameText);
            }
            String strInfo = "";
            // The info line is the phone number, then a space, then the number's label.
            strInfo = number.mPhoneNumber + " " + number.mPhoneLabel;
            holder.tvInfoLine.setText(strInfo);
            holder.tvInfoLine.setVisibility(View.VISIBLE);
        }

        // Clears any letter left over from a recycled row before the header is decided.
        holder.tvHeader.setText("");

        if (mShowHeader) {
            bindSectionHeader(holder.tvHeader, position);
            holder.vPaddingLeft.setVisibility(View.VISIBLE);
            holder.tvHeader.setVisibility(View.VISIBLE);
        } else {
            holder.vPaddingLeft.setVisibility(View.GONE);
            holder.tvHeader.setVisibility(View.INVISIBLE);
        }
    }

    private void bindSectionHeader(TextView headerView, int position) {
        final int nSectionIndex = getSectionForPosition(position);

        // The title shows only on the row where its section starts; other rows in that section
        // leave the header invisible.
        if (nSectionIndex >= 0 && (getPositionForSection(nSectionIndex) == position)) {
            setSectionHeader(headerView, mSections[nSectionIndex]);
        } else {
            setSectionHeader(headerView, null);
        }
    }

    private void setSectionHeader(TextView headerView, String title) {
        if (title == null) {
            headerView.setVisibility(View.INVISIBLE);
        } else {
            headerView.setVisibility(View.VISIBLE);
            headerView.setText(title);
        }
    }

    private void updateIndexer() {
        // Excludes the last alphabet-table entry from the forward scan below.
        final int nSectionSize = mAllSections.length - 1;
        final int nListSize = mDataList.size();

        mIndexer = new HashMap<String, Integer>();
        // TreeSet for sorting
        mIndexerTree.clear();

        // Section search position, carried over between entries
        int nSection = 1;
        // nSection carries over from one row to the next. Because the rows are sorted, the scan
        // only moves forward, and each section's first row is found at most once.
        for (int i = 0; i < nListSize; i++) {
            SearchEntry entry = mDataList.get(i);
            String strName = "";
            if (entry instanceof ContactEntry) {
                strName = strName + (((ContactEntry) entry).getName() != null
                        ? ((ContactEntry) entry).getName() : "");
            } else if (entry instanceof ContactNumberEntry) {
                strName = strName + (((ContactNumberEntry) entry).mName != null
                        ? ((ContactNumberEntry) entry).mName : "");
            } else {
                strName = "";
            }
            String strChar;
            // Rows with an empty name fall into the " " section.
            if (TextUtils.isEmpty(strName)) {
                strChar = " ";
            } else {
                strChar = Character.toString(strName.charAt(0));
                strChar = strChar.toUpperCase();
            }

            // A first character below 'A' goes to " ", and one above 'Z' goes to "#". 'A' and 'Z'
            // get their own keys. Characters in between are matched against the table.
            int nCompare = strChar.compareTo("A");
            if (nCompare < 0) {
                // check if include special characters.
                if (!mIndexer.containsKey(" ")) {
                    mIndexer.put(" ", i);
                }
            } else if (nCompare == 0) {
                // check if it is A character
                if (!mIndexer.containsKey("A")) {
                    mIndexer.put("A", i);
                }
            } else {
                nCompare = strChar.compareTo("Z");
                // check if include special characters.
                if (nCompare > 0) {
                    if (!mIndexer.containsKey("#")) {
                        mIndexer.put("#", i);
                    }
                } else if (nCompare == 0) {
                    if (!mIndexer.containsKey("Z")) {
                        mIndexer.put("Z", i);
                    }
                } else {
                    // Searches if it inculdes relevant section.
                    while (nSection < nSectionSize) {
                        // Each key is recorded only for its first row, which is the smallest
                        // position because the rows are sorted.
                        String curSection = mAllSections[nSection];
                        nCompare = strChar.compareTo(curSection);

                        // If the character sorts before the current table entry, it has no
                        // section. The scan stops and nSection stays where it is for the next row.
                        if (nCompare < 0) {
                            break;
                        } else if (nCompare == 0) {
                            if (!mIndexer.containsKey(curSection)) {
                                // put into mIndexer
                                mIndexer.put(curSection, i);
                                nSection++;
                                break;
                            }
                        }
                        nSection++;
                    }
                }
            }
        }

        // Inserts all Sections into TreeSet
        mIndexerTree.addAll(mIndexer.keySet());

        // Inserts result into String[], mSection
        int nTreeSize = mIndexerTree.size();
        mSections = new String[nTreeSize];
        for (String section : mIndexerTree) {
            // Filling the array from the end reverses the tree order. Example: tree "#", "B", "A",
            // " " becomes mSections [" ", "A", "B", "#"].
            mSections[--nTreeSize] = section;
        }

        // Observers redraw with both the new rows and the new section data.
        notifyDataSetChanged();
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (sectionIndex < 0) {
            sectionIndex = -1;
        }

        // An index past the end is clamped to the last section, "#" when that section exists.
        if (sectionIndex >= mSections.length) {
            sectionIndex = mSections.length - 1;
        }

        String strSection = mSections[sectionIndex];
        if (mIndexer.containsKey(strSection)) {
            // Returns the first row of the section, as recorded by updateIndexer.
            return mIndexer.get(strSection);
        }

        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The tree is visited in descending first-row order, so the first section whose start is
        // at or before the position contains it. The count of skipped sections is then turned into
        // an index into mSections.
        int nSectionCnt = 0;
        int nSectionSize = mIndexerTree.size();
        for (String strSection : mIndexerTree) {
            if (position >= mIndexer.get(strSection)) {
                nSectionSize--;
                // Example: starts {#:9, B:5, A:2, " ":0}, position 6. One section is skipped, B
                // matches, and 3 - 1 = 2 gives mSections[2] = "B".
                nSectionCnt = nSectionSize - nSectionCnt;
                return nSectionCnt;
            }
            nSectionCnt++;
        }

        // Reached when no section starts at or before the position, for example when the list is
        // empty.
        return -1;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public SearchEntry getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getPinnedHeaderState(int position) {
        return 0;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        // Looks up the title view, original colors and background once per header view and keeps
        // them in its tag.
        PinnedHeaderCache cache = (PinnedHeaderCache) header.getTag();
        if (cache == null) {
            cache = new PinnedHeaderCache();
            cache.titleView = (TextView) header
                    .findViewById(R.id.header_text);
            cache.textColor = cache.titleView.getTextColors();
            cache.background = header.getBackground();
            header.setTag(cache);
        }

        int section = getSectionForPosition(position);
        if (section < 0) {
            // A row with no section takes the title of section 0.
            section = 0;
        }

        String title = mSections[section];
        cache.titleView.setText(title);
        // At full opacity the header is restored to its original look. Otherwise each background
        // channel is scaled by alpha/255 toward black; for example, channel 200 at alpha 128 gives
        // 200*128/255 = 100 in integer math.
        if (alpha == 255) {
            // Opaque: use the default background, and the original text color
            header.setBackgroundDrawable(cache.background);
            cache.titleView.setTextColor(cache.textColor);
        } else {
            // Faded: use a solid color approximation of the background, and a
            // translucent text color
            header.setBackgroundColor(Color.rgb(
                    Color.red(mPinnedHeaderBackgroundColor) * alpha / 255,
                    Color.green(mPinnedHeaderBackgroundColor) * alpha / 255,
                    Color.blue(mPinnedHeaderBackgroundColor) * alpha / 255));

            // The default text color keeps its RGB values and takes the header's alpha, so the
            // title fades along with the background.
            int textColor = cache.textColor.getDefaultColor();
            cache.titleView.setTextColor(Color.argb(alpha,
                    Color.red(textColor), Color.green(textColor),
                    Color.blue(textColor)));
        }
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Holds a pinned header's title view and its original text colors and background, so the
     * opaque case can restore them after a faded frame.
     */
    private static final class PinnedHeaderCache {
        public TextView titleView;
        public ColorStateList textColor;
        public Drawable background;
    }

}
