/*
 * Forwards changes to the calendar instances content URI, including changes under its sub-URIs, to
 * the calendar event manager. onStart registers at most once, and only when read-calendar
 * permission is granted, then asks for an initial refresh; onStop unregisters.
 */
package com.belneza.connect.calendar;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.belneza.connect.calendar.internal.CalendarConstants;
import com.belneza.connect.manager.AppPermissionManager;

public class CalendarEventObserver extends ContentObserver {

	private static final String TAG = "CalendarEventObserver";

	private CalendarEventManager mCalManager;
	private Context mContext;
	private boolean mRegistered;

	public CalendarEventObserver(CalendarEventManager calMgr, Context context) {
		// new Handler() binds to the calling thread's Looper, so change callbacks run on that
		// thread.
		this(calMgr, context, new Handler());
	}

	public CalendarEventObserver(CalendarEventManager calMgr, Context context,
			Handler handler) {
		super(handler);
		mCalManager = calMgr;
		mContext = context;
	}

	@Override
	public boolean deliverSelfNotifications() {
		return false;
	}

	@Override
	public void onChange(boolean selfChange) {
		// Sends the uri-less callback through the uri variant with null, so the manager also gets
		// null when the uri is unknown.
		this.onChange(selfChange, null);
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		if (selfChange) {
			Log.d(TAG, "onChange() - Ignoring self change");
			return;
		}
		if (mCalManager != null) {
			Log.d(TAG, "onChange() - uri= " + uri);
			mCalManager.onChange(uri);
		}
	}

	synchronized void onStart() {
		if (!mRegistered) {
			// Leaves mRegistered false when permission is missing, so a later onStart retries.
			if(!AppPermissionManager.getCurrentInstance().isReadCalendarPermissionAllowed()) return;

			Log.d(TAG, "onStart() - Monitoring uri= " + CalendarConstants.Instances_CONTENT_URI);

			mContext.getContentResolver().registerContentObserver(
					CalendarConstants.Instances_CONTENT_URI, true, this);

			mRegistered = true;
			// A null uri triggers a full refresh right after registering.
			mCalManager.onChange(null);
		}
	}

	synchronized void onStop() {
		if (mRegistered) {
			Log.d(TAG, "onStop() - ");

			mContext.getContentResolver().unregisterContentObserver(this);
			mRegistered = false;
		}
	}
}
