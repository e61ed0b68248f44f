/*
 * A dashboard row that inflates its own layout and shows one recent-activity entry as a
 * call-direction icon, a display name and a relative time. Callers pass an entry to
 * updateActivityItem, which keeps it for getActivityEntry and reads only the first search entry in
 * its list to choose the icon. The name and number go through LocalizationManager before display.
 * A null or empty entry hides all three child views instead of clearing them.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.belneza.connect.CallLogDatabase.CallLogItem;
import com.belneza.connect.R;
import com.belneza.connect.calendar.CalendarUtils;
import com.belneza.connect.manager.LocalizationManager;
import com.belneza.connect.search.ActivitySearchManager;
import com.belneza.connect.search.SearchEntry;

public class DashboardActivityItem extends LinearLayout {

	private View mCallTypeView;
	private FontTextView mNameTextView;
	private FontTextView mDateTextView;

	/**
	 * Holds the last entry passed to updateActivityItem, even a null or empty one, so
	 * getActivityEntry returns exactly what the row was given.
	 */
	private ActivitySearchManager.ActivityEntry mActivityEntry;

	private Context mContext;

	public ActivitySearchManager.ActivityEntry getActivityEntry() {
		return mActivityEntry;
	}


	public DashboardActivityItem(Context context, AttributeSet attrs,
                                 int defStyle, int styleRes) {
		super(context, attrs, defStyle, styleRes);
		mContext = context;

		init();
	}

	public DashboardActivityItem(Context context, AttributeSet attrs,
                                 int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;

		init();
	}

	public DashboardActivityItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		init();
	}

	public DashboardActivityItem(Context context) {
		super(context);
		mContext = context;

		init();
	}

	/**
	 * Every constructor ends here. Inflating with attachToRoot true makes this LinearLayout the
	 * parent of the layout's views, so the lookups below search its own children.
	 */
	private void init() {
		View root = LayoutInflater.from(mContext).inflate(R.layout.dashboard_activity_item, this, true);

		mCallTypeView = root.findViewById(R.id.call_type_view);
		mNameTextView = (FontTextView)root.findViewById(R.id.activity_call_name);
		mDateTextView = (FontTextView)root.findViewById(R.id.activity_date);
	}

	public void updateActivityItem(ActivitySearchManager.ActivityEntry activityEntry) {
		mActivityEntry = activityEntry;

		// A null entry and an empty entry list both take the else branch, which only hides the
		// views and leaves their old text and icon in place.
		if (activityEntry != null && activityEntry.getEntryList().size() > 0) {
			SearchEntry searchEntry = activityEntry.getEntryList().get(0).mSearchEntry;
			// Only call-log entries change the icon. Any other first entry keeps whatever
			// background the view already had, which matters when a row is updated more than once.
			if (searchEntry instanceof CallLogItem) {
				CallLogItem callLogItem = (CallLogItem)searchEntry;
				int callType = callLogItem.getCallType();
				int callTypeExtra = callLogItem.getCallTypeExtra();
				// 1 = incoming, 2 = outgoing, 3 = missed
				switch (callType) {
				case 1:
					// Extras 101 and 102 select the video icon. Every other value, 100 included,
					// gets the plain incoming icon.
					switch (callTypeExtra) {
					case 100:
						mCallTypeView.setBackgroundResource(R.drawable.icon_dashboard_incoming_call);
						break;
					case 101:
						mCallTypeView.setBackgroundResource(R.drawable.icon_dashboard_video_incoming_call);
						break;
					case 102:
						mCallTypeView.setBackgroundResource(R.drawable.icon_dashboard_video_incoming_call);
						break;
					default:
						mCallTypeView.setBackgroundResource(R.drawable.icon_dashboard_incoming_call);
						break;
					}
					break;
				case 2:
					// Outgoing and missed calls each have one extra value that selects the video
					// icon. A call type outside 1 to 3 leaves the background unchanged.
					if (callTypeExtra == 103)
						mCallTypeView.setBackgroundResource(R.drawable.icon_dashboard_video_outgoing_call);
					else
						mCallTypeView.setBackgroundResource(R.drawable.icon_dashboard_outgoing_call);
					break;
				case 3:
					if (callTypeExtra == 104)
						mCallTypeView.setBackgroundResource(R.drawable.icon_dashboard_video_missed_call);
					else
						mCallTypeView.setBackgroundResource(R.drawable.icon_dashboard_missed_call);
					break;
				}
			}

			String name = activityEntry.getName();
			// This flag is taken before the unknown label is substituted and before localization,
			// so later on it still chooses the number over the name.
			boolean empty = TextUtils.isEmpty(name);
			if (empty) {
				name = mContext.getString(R.string.unknown);
			}

			String number = activityEntry.getNumber();
			long time = activityEntry.getTimeMsecs();

			LocalizationManager loc = LocalizationManager.getInstance();
			// A comma in the number marks a conference, which gets a conference-style name.
			// Non-local contacts have both name and number localized.
			boolean isConref = number.contains(",");
			if(isConref)
				name = loc.getLocalizeNameForConference(name, number);
			else if(!activityEntry.isLocalContact()) {
				name = loc.getLocalizeTextForCall(name);
				number = loc.getLocalizeTextForCall(number);
			}
			name = loc.getLocalizeConfName(name);

			// For example, an empty name with number 5551234 shows the number, while a named entry
			// shows its localized name. A conference with no name shows the raw, unlocalized
			// number.
			String displayText = empty ? number : name;
			mNameTextView.setText(displayText);
			mDateTextView.setText(CalendarUtils.getRelativeTimeString(mContext, time));
			mCallTypeView.setVisibility(View.VISIBLE);
			mNameTextView.setVisibility(View.VISIBLE);
			mDateTextView.setVisibility(View.VISIBLE);
		}
		else {
			mCallTypeView.setVisibility(View.INVISIBLE);
			mNameTextView.setVisibility(View.INVISIBLE);
			mDateTextView.setVisibility(View.INVISIBLE);
		}
	}
}
