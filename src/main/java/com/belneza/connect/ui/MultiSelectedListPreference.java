/*
 * Lets the user tick several integer-valued entries in a list preference dialog and stores them as
 * one string of values joined by semicolons. setEntryValues picks the entry with the highest value
 * as the "all" entry. showDialog rebuilds the checked flags from the stored value, onClick keeps
 * the "all" row in step with the others while the dialog is open, and onDialogClosed writes the
 * ticked values back on a positive result. mSelectedEntries is shared by all of these, so
 * setEntries must run before setEntryValues and before the dialog opens.
 */
package com.belneza.connect.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ListView;

import com.belneza.connect.dialog.DialogManager;

public class MultiSelectedListPreference extends ListPreference implements DialogInterface.OnMultiChoiceClickListener {
	private int mAllEntryValue = -1;
	private int mAllEntryIndex;
	CharSequence[] mEntries;
	CharSequence[] mEntryValues;
	/**
	 * Checked state per row, sized by setEntries; the same array is handed to the dialog builder.
	 */
	private boolean[] mSelectedEntries;
	public final static String SEPARATOR = ";";
	/**
	 * Set only while onClick re-enters itself to uncheck the "all" row after a plain row was
	 * cleared, so that call does not copy the change to every row.
	 */
	private boolean mInternalUpdate = false;

	public MultiSelectedListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setEntries(CharSequence[] entries) {
		super.setEntries(entries);
		mSelectedEntries = new boolean[entries.length];
	}
	
	@Override
	public void setEntryValues(CharSequence[] entryValues) {
		super.setEntryValues(entryValues);
		mEntryValues = getEntryValues();
		mEntries = getEntries();
		int lndex = 0;
		
		// The entry with the highest value stands for "all entries"
		for (int i=0; i<mEntryValues.length; i++) {
			int value = Integer.parseInt(mEntryValues[i].toString());
			if (mAllEntryValue < value) {
				mAllEntryValue = value;
				lndex = i;
			}
		}
		mAllEntryIndex = lndex;
	}
	
	public void updateSummary() {
		String summary = "";
		int count = 0;
		
		for (int i=0; i<mSelectedEntries.length; i++) {
			// The "all" label replaces any labels before it, and nothing after it is
			// added.
			if (i == mAllEntryIndex && mSelectedEntries[i]) {
				summary = mEntries[i].toString();
				count = 0;
				break;
			}
			// At most three labels are shown, so with A, B, C and D checked the summary is
			// "A;B;C...". The ellipsis is added whenever three were shown, even if exactly three
			// are checked.
			if (mSelectedEntries[i] && count < 3) {
				if (count > 0)
					summary += SEPARATOR;
				summary += (mEntries[i]);
				count++;
			}
		}
		if (count ==3)
			summary += "...";
		setSummary(summary);
	}
	
	private boolean isAllEntriesSelected() {
		for (int i=0; i<mSelectedEntries.length; i++) {
			if (i != mAllEntryIndex && !mSelectedEntries[i]) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// With no entries, no values or lengths that differ, the builder gets no items.
		if (mEntries == null || mEntryValues == null || mEntries.length != mEntryValues.length) {
			return;
		}
		
		builder.setMultiChoiceItems(mEntries, mSelectedEntries, this);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (!positiveResult || mEntryValues == null) {
			return;
		}
		// Values are joined with a trailing separator, so checked values 1 and 3 give "1;3;", and
		// the last character is cut before saving to give "1;3". Nothing checked saves an empty
		// string. The change listener receives the buffer before the cut.
		StringBuffer buffer = new StringBuffer();
		for (int i=0; i<mEntryValues.length; i++) {
			if (mSelectedEntries[i]) {
				String append = mEntryValues[i] + SEPARATOR;
				buffer.append(append);
			}
		}
		
		if (callChangeListener(buffer)) {
			String value =buffer.toString();
			setValue(value.length() > 0 ? value.substring(0, value.length() - 1) : value);
		}
	}
	
	public String[] parseStoredValue(CharSequence val) {
		if (val == null || val.equals(""))
			return null;
		else {
			return ((String)val).split(SEPARATOR);
		}
	}
	
	public void restoreSelectedEntries() {
		String[] vals = parseStoredValue(getValue());
		
		// All flags are cleared first. Each stored value then checks its matching row, and the
		// "all" value checks every row. Each stored piece must parse as an integer.
		for (int i=0; i<mEntryValues.length; i++) {
			mSelectedEntries[i] = false;
		}
		
		if (vals != null) {
			for (int j=0; j<vals.length; j++) {
				String val = vals[j].trim();
				int value  = Integer.parseInt(val);
				if (value != mAllEntryValue) {
					for (int i=0; i<mEntryValues.length; i++) {
						int entryValue = Integer.parseInt(mEntryValues[i].toString());
						if (entryValue == value) {
							mSelectedEntries[i] = true;
							break;
						}
					}
				}
				else
				{
					for (int i=0; i<mEntryValues.length; i++) {
						mSelectedEntries[i] = true;
					}
				}
			}
		}
	}

	public void setAllEntryValue(int allEntryValue) {
		this.mAllEntryValue = allEntryValue;
	}
	
	public int getAllEntryValue() {
		return mAllEntryValue;
	}
	
	public void setAllEntryIndex(int allEntryIndex) {
		this.mAllEntryIndex = allEntryIndex;
	}
	
	public int getAllEntryIndex() {
		return mAllEntryIndex;
	}
	
	@Override
	protected void showDialog(Bundle state) {
	    super.showDialog(state);
	    // Runs after the dialog is built, refilling the array the builder was given from the
	    // stored value, then passes the dialog to DialogManager.
	    restoreSelectedEntries();
	    DialogManager.getInstance().addDialog(getDialog());
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		int count = mSelectedEntries.length;
		ListView listView = ((AlertDialog)dialog).getListView();
		mSelectedEntries[which] = isChecked;
		// Tapping "all" copies its state to every row. Tapping any other row re-enters with the
		// "all" index: if every other row is now checked, that call checks all rows. Otherwise
		// mInternalUpdate is set, so the re-entry only unchecks the "all" row and clears the flag.
		// With A, B and All where A is checked, checking B gives isAll true and checks All.
		if (which == mAllEntryIndex) {
			if (!mInternalUpdate) {
				for (int i=0; i<count; i++) {
					listView.setItemChecked(i, isChecked);
					mSelectedEntries[i] = isChecked;
				}
			}
			else {
				listView.setItemChecked(mAllEntryIndex, false);
				mInternalUpdate = false;
			}
		}
		else {
			boolean isAll = isAllEntriesSelected();
			mInternalUpdate = !isAll;
			onClick(dialog, mAllEntryIndex, isAll);
		}
	}
	
}
