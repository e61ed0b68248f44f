/*
 * A single tab in a bottom navigation bar, made of an icon and a title that it inflates into
 * itself. initMenuItem stores the tab's mode and sets its title. becomeBig and becomeSmall switch
 * the icon size and pick the icon image for that mode. setItemSelected restyles the title and, in
 * the small state only, swaps the icon for its selected or normal image. setBadgeCount shows or
 * hides the badge and, for the messages tab, refreshes the header of the current messages screen.
 * initMenuItem must run before the size and selection calls, because each of those switches on the
 * stored mode.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.ui.mainscreen.MessagesScreen;
import com.belneza.connect.ui.slidingmenu.framework.RADialerScreenAbstract;

public class BottomNavBarItem extends LinearLayout {

	private BottomBarIcon mBottomBarIcon;
	private FontTextView mTitleTextView;
	/**
	 * -1 matches no MENU_ constant, so until initMenuItem runs, the switches in becomeBig,
	 * becomeSmall and updateImageWhenSelected set no image.
	 */
	private int mCurrentMode = -1;
	private boolean mIsSelected = false;
	/**
	 * While true, setItemSelected leaves the icon image alone, because the big state uses the
	 * circle drawables, which do not depend on selection.
	 */
	private boolean mIsBig = false;
	private Context mContext;

	public BottomNavBarItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	public BottomNavBarItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public BottomNavBarItem(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public BottomNavBarItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mContext = context;
		init();
	}

	private void init() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// With attachToRoot set to true, the layout's views become children of this item and the
		// returned view is this item, so the lookups below search those children.
		View view = inflater.inflate(R.layout.bottom_nav_bar_item,this, true);
		mBottomBarIcon = (BottomBarIcon) view.findViewById(R.id.bottom_item_icon);
		mTitleTextView = (FontTextView) view.findViewById(R.id.bottom_item_title);
	}
	
	/**
	 * Mode values passed to initMenuItem and matched by every switch in this class.
	 */
	public static final int MENU_MESSAGES = 0;
	public static final int MENU_RECENT = 1;
	public static final int MENU_DASHBOARD = 2;
	public static final int MENU_KEYPAD = 3;
	public static final int MENU_EVENTS = 4;
	public static final int MENU_PEOPLE = 5;

	/**
	 * The keypad tab hides its title and uses the giant icon, while every other tab shows its
	 * title with the big icon. A circle drawable is then chosen for each mode.
	 */
	public void becomeBig() {
		mIsBig = true;
		if (mCurrentMode == MENU_KEYPAD) {
			mTitleTextView.setVisibility(GONE);
			mBottomBarIcon.becomeGiantIcon();
		} else {
			mTitleTextView.setVisibility(VISIBLE);
			mBottomBarIcon.becomeBigIcon();
		}
		// getDimension returns pixels, so COMPLEX_UNIT_PX applies that size without scaling it a
		// second time.
		mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.content_little_text_size));
		switch (mCurrentMode) {
			case MENU_MESSAGES:
				mBottomBarIcon.getMainIconView().setBackgroundResource(R.drawable.icon_voicemail_line_circle);
				break;
			case MENU_RECENT:
				mBottomBarIcon.getMainIconView().setBackgroundResource(R.drawable.icon_recent_line_circle);
				break;
			// The dashboard sets no image in the big state and keeps whatever background it
			// already had.
			case MENU_DASHBOARD:

				break;
			case MENU_KEYPAD:
				mBottomBarIcon.getMainIconView().setBackgroundResource(R.drawable.icon_dialer_dash);
				break;
			case MENU_EVENTS:
				mBottomBarIcon.getMainIconView().setBackgroundResource(R.drawable.icon_events_line_circle);
				break;
			case MENU_PEOPLE:
				mBottomBarIcon.getMainIconView().setBackgroundResource(R.drawable.icon_contacts_line_circle);
				break;
		}
	}

	/**
	 * The dashboard shrinks only to the medium size. Calling updateImageWhenSelected replaces the
	 * circle drawable set by becomeBig with the line image for the current selection.
	 */
	public void becomeSmall() {
		mIsBig = false;
		if (mCurrentMode == MENU_DASHBOARD) {
			mBottomBarIcon.becomeMediumIcon();
		} else {
			mBottomBarIcon.becomeSmallIcon();
		}
		mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.content_tiny_text_size));
		updateImageWhenSelected();
	}

	/**
	 * The keypad tab's image is left unchanged, and the dashboard image ignores selection.
	 */
	private void updateImageWhenSelected() {
		switch (mCurrentMode) {
			case MENU_MESSAGES:
				mBottomBarIcon.getMainIconView().setBackgroundResource(mIsSelected ? R.drawable.icon_voicemail_line_selected : R.drawable.icon_voicemail_line);
				break;
			case MENU_RECENT:
				mBottomBarIcon.getMainIconView().setBackgroundResource(mIsSelected ? R.drawable.icon_recent_line_selected : R.drawable.icon_recent_line);
				break;
			case MENU_DASHBOARD:
				mBottomBarIcon.getMainIconView().setBackgroundResource(R.drawable.icon_dashboard_line);
				break;
			case MENU_KEYPAD:
				break;
			case MENU_EVENTS:
				mBottomBarIcon.getMainIconView().setBackgroundResource(mIsSelected ? R.drawable.icon_event_line_selected : R.drawable.icon_event_line);
				break;
			case MENU_PEOPLE:
				mBottomBarIcon.getMainIconView().setBackgroundResource(mIsSelected ? R.drawable.icon_contact_line_selected : R.drawable.icon_contact_line);
				break;
		}
	}

	/**
	 * Only the mode and title are set here. The icon image appears on a later becomeBig,
	 * becomeSmall or setItemSelected call.
	 */
	public void initMenuItem(int menuType) {
		mCurrentMode = menuType;
		switch (menuType) {
			case MENU_MESSAGES:
				// When CAS is hidden, the title is always voicemail. Otherwise it reads messages
				// only when presence IM is supported.
				if(configMgr.isCASNeedHidden()) {
					mTitleTextView.setText(R.string.tab_bar_title_voice_mail);
				} else {
					mTitleTextView.setText(configMgr.isSupportPresenceIM() ? R.string.tab_bar_title_messages : R.string.tab_bar_title_voice_mail);
				}
				break;
			case MENU_RECENT:
				mTitleTextView.setText(R.string.tab_bar_title_recent);
				break;
			case MENU_DASHBOARD:
				mTitleTextView.setText("");
				break;
			case MENU_KEYPAD:
				mTitleTextView.setText("");
				break;
			case MENU_EVENTS:
				mTitleTextView.setText(R.string.tab_bar_title_events);
				break;
			case MENU_PEOPLE:
				mTitleTextView.setText(R.string.tab_bar_title_contacts);
				break;
		}
	}

	/**
	 * Selected titles are bold and use the selected stroke colour. Unselected titles are normal
	 * weight and use the main text colour.
	 */
	public void setItemSelected(boolean isSelected) {
		mIsSelected = isSelected;
		if (isSelected) {
			mTitleTextView.setTypeface(null, Typeface.BOLD);
			mTitleTextView.setTextColor(mContext.getResources().getColor(R.color.avatar_selected_stroke_color));
		} else {
			mTitleTextView.setTypeface(null, Typeface.NORMAL);
			mTitleTextView.setTextColor(mContext.getResources().getColor(R.color.main_text_color));
		}
		if (!mIsBig) {
			updateImageWhenSelected();
		}
	}

	/**
	 * A count above zero shows the badge, and zero or a negative count hides it. The change is
	 * posted to the UI thread through RADialer, and if no RADialer instance exists, nothing
	 * happens.
	 */
	public void setBadgeCount(int count){
		final int c = count;
		final RADialer dialer = RADialer.getInstance();
		if (dialer != null) dialer.runOnUiThread(new Runnable() {
			public void run()
			{
				mBottomBarIcon.getBadgeView().setVisibility(c>0 ? VISIBLE : GONE);
			}
		});

		// This header refresh runs on the caller's thread, not the posted one, and only when the
		// messages screen is the current page.
		if( mCurrentMode == MENU_MESSAGES && RADialer.getInstance()!=null ) {
			RADialerScreenAbstract curPage = RADialer.getInstance().getCurrentPage();
			if(curPage instanceof MessagesScreen) {
				MessagesScreen scr = (MessagesScreen)curPage;
				scr.updateBadgeCountHeader();
			}
		}
	}
}
