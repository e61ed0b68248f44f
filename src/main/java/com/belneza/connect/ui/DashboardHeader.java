/*
 * A dashboard header that shows the user's avatar, name, number and availability state, and on a
 * tap opens search, settings or an availability popup. init wires the views once. refresh reads
 * the self name and number from configMgr and then chains refreshState, refreshImage and
 * refreshDotNew, while updateChm maps an availability mode and an optional note list onto the
 * state icon and text. setDashBoardContentScreen must be called before refresh or any tap on the
 * state, since both call into that screen.
 */
package com.belneza.connect.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belneza.connect.AvailabilityList;
import com.belneza.connect.LogManager;
import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RegisterService;
import com.belneza.connect.cas.CasManager;
import com.belneza.connect.contact.ContactPhotoManager;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.mainscreen.DashBoardContentScreen;

import java.util.List;

public class DashboardHeader extends RelativeLayout implements View.OnClickListener {

	private Avatar mUserAvatar;

	private Context mContext;

	private CircleImageView mUserStateImageView;
	private FontTextView mUserStateTextView;
	private FontTextView mUserNameTextView;
	private View mImgSearch;
	private View mImgSetting;

	/**
	 * Marker beside the settings icon, shown or hidden by refreshDotNew from the flag in RADialer.
	 */
	private View mDotNewView;
	/**
	 * Self presence is captured once in init. If the presence engine did not exist then, it stays
	 * null and updateChm returns without changing anything.
	 */
	private PeUIBuddy mSelfPresence;
	private DashBoardContentScreen mDashBoardContentScreen;

	public DashboardHeader(Context context, AttributeSet attrs, int defStyle,
			int styleRes) {
		super(context, attrs, defStyle, styleRes);

		mContext = context;

		init();
	}

	public DashboardHeader(Context context) {
		super(context);

		mContext = context;

		init();
	}

	public DashboardHeader(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		init();
	}

	public DashboardHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mContext = context;

		init();
	}

	public void setDashBoardContentScreen(DashBoardContentScreen dashBoardContentScreen) {
		mDashBoardContentScreen = dashBoardContentScreen;
	}

	private void init() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.dashboard_header, this, true);
		mUserNameTextView = (FontTextView) v.findViewById(R.id.user_name);
		mUserAvatar = (Avatar) v.findViewById(R.id.self_avatar);
		mUserStateTextView = (FontTextView)v.findViewById(R.id.user_state);

		mImgSearch = v.findViewById(R.id.img_search);
		mImgSetting = v.findViewById(R.id.img_setting);
		mDotNewView = v.findViewById(R.id.dot_new_view);
		mUserAvatar.becomeSelfAvatarSize();

		mUserAvatar.setOnClickListener(this);
		mUserNameTextView.setOnClickListener(this);
		mUserStateTextView.setOnClickListener(this);
		mImgSearch.setOnClickListener(this);
		mImgSetting.setOnClickListener(this);

		// The state badge belongs to the avatar view, so it is fetched from the avatar rather than
		// from this layout.
		mUserStateImageView = mUserAvatar.getStateImageView();
		mUserStateImageView.setVisibility(View.VISIBLE);

		// refreshState posts its work to the UI thread, so the visibility set just above can be
		// replaced once that runnable runs.
		refreshState();

		if (PresenceUIEngine.getInstance() != null)
			mSelfPresence = PresenceUIEngine.getInstance().getSelfPresence();
	}

	public void refresh() {
		String name = configMgr.getSelfName();
		String num = configMgr.getSelfNumber();

		if(name != null) {
			// Only the first space-separated word is shown as the name, while the avatar receives
			// the full name. For example, name Ana Lopez with number 204 displays Ana (204).
			String[] s = name.split(" ");
			mUserAvatar.getCircleImageWithText().setName(name);
			String firstName = s[0];
			String string = firstName + (TextUtils.isEmpty(num)
					? "" : (" (" + num + ")"));
			final SpannableString displayText = new SpannableString(string);
			// The span covers only the first name, so it is drawn about 1.29 times larger than the
			// number suffix.
			RelativeSizeSpan displayTextRelativeSizeSpan = new RelativeSizeSpan(1.2857143f);
			displayText.setSpan(displayTextRelativeSizeSpan, 0, firstName.length(), 0);

			// The span is built on the calling thread and the text is set through RADialer's UI
			// thread. The final local lets the runnable capture it.
			RADialer.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mUserNameTextView.setText(displayText);
				}
			});

			mDashBoardContentScreen.updateChm();
		}

		// These three run whether or not a self name exists, so state visibility, photo and dot
		// are refreshed every time.
		refreshState();
		refreshImage();
		refreshDotNew();
	}

	public void refreshImage() {
		ContactPhotoManager mgr =  ContactPhotoManager.getInstance(mContext);
		// The photo is looked up by self name and bound to the avatar's inner circle image.
		if(mgr != null)
			mgr.bindPhoto(mUserAvatar.getCircleImageWithText().getCircleImageView(), configMgr.getSelfName());
	}

	public void refreshDotNew() {
		mDotNewView.setVisibility(RADialer.getInstance().isNeedShowDotOnDashboardSetting() ? VISIBLE : GONE);
	}

	public void refreshState() {
		RADialer.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// When CAS is hidden, the dropdown arrow and both state views disappear.
				// displayAvailibilityPopup also refuses to open in that case, so the state cannot
				// be changed from this header.
				if(configMgr.isCASNeedHidden()) {
					mUserNameTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
					mUserStateTextView.setVisibility(GONE);
					mUserStateImageView.setVisibility(GONE);
				}
				else {
					mUserNameTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_triangle_down, 0);
					mUserStateTextView.setVisibility(VISIBLE);
					mUserStateImageView.setVisibility(VISIBLE);
				}
			}
		});
	}

	/**
	 * Notes in chmListNote are matched by position: the note at index N-1 belongs to the state
	 * whose casValue is N. chmCustomIndicator picks the colour of the custom badge.
	 */
	public void updateChm(final int chmMode, final List chmListNote, final Integer chmCustomIndicator) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mSelfPresence ==  null)
					return;

				LogManager.getInstance().debug("DashboardHeader", "DashboardHeader - updateChm chmMode:" + chmMode);
				// The mode is turned into an Availability record whose casValue drives every
				// branch below.
				AvailabilityList.Availability availability = AvailabilityList.getInstance().getAvailabilityInfo(chmMode);

				boolean isCustom = (availability.casValue == 5);
				boolean isAway = (availability.casValue == 2);
				boolean isDnd = (availability.casValue == 3);
				boolean isDinnerOut = (availability.casValue == 4);
				boolean isOnThePhone = (availability.casValue == 1);
				boolean isOffline = (availability.casValue == 6);

				String myStateText = "";
				boolean hasNote;

				// Three sources are tried in order. With presence IM, the custom state shows the
				// presence note and custom image. Otherwise a non-null note list is searched. With
				// neither, the plain state image and description are used.
				if(configMgr.isSupportPresenceIM()) {
					mUserStateImageView.setImageResource(isCustom ? mSelfPresence.stateCustomCircleImage() :
							availability.imageId);
					mUserStateTextView.setText(isCustom ? mSelfPresence.getNote():
							availability.getDescriptionText(mContext));
				} else if(chmListNote != null) {
					mUserStateImageView.setImageResource(availability.imageId);
					mUserStateTextView.setText(availability.getDescriptionText(mContext));

					// When not registered, the plain description set just above stays and the
					// notes are ignored.
					if(!CcApi.getInstance().isRegistered()) {
						mUserStateImageView.setImageResource(availability.imageId);
						mUserStateTextView.setText(availability.getDescriptionText(mContext));
						return;
					}

					// Only the iteration at index casValue - 1 writes the text. A shorter list
					// leaves the plain state description set above.
					for (int iNbrNote = 0; iNbrNote < chmListNote.size(); iNbrNote++) {
						myStateText = chmListNote.get(iNbrNote).toString();
						// An empty note, or the literal text null, counts as no note, and the
						// state's own description is shown in its place.
						hasNote = !myStateText.isEmpty() && !myStateText.equals("null");

						// Note N (1-based) belongs to the state with casValue N; unmatched cases write nothing
						switch (iNbrNote + 1) {
							case 1:
								if (isOnThePhone) {
									mUserStateImageView.setImageResource(availability.imageId);
									mUserStateTextView.setText(hasNote ? myStateText : availability.getDescriptionText(mContext));
									break;
								}
								break;

							// For example, in the away state with notes empty string and At lunch,
							// only the second pass meets this case with isAway true, so At lunch
							// is shown.
							case 2:
								if (isAway) {
									mUserStateImageView.setImageResource(availability.imageId);
									mUserStateTextView.setText(hasNote ? myStateText : availability.getDescriptionText(mContext));
									break;
								}
								break;

							case 3:
								if (isDnd) {
									mUserStateImageView.setImageResource(availability.imageId);
									mUserStateTextView.setText(hasNote ? myStateText : availability.getDescriptionText(mContext));
									break;
								}
								break;

							case 4:
								if (isDinnerOut) {
									mUserStateImageView.setImageResource(availability.imageId);
									mUserStateTextView.setText(hasNote ? myStateText : availability.getDescriptionText(mContext));
									break;
								}
								break;

							case 5:
								if (isCustom) {
									// Indicator values 1, 2 and 3 select green, yellow and red.
									// Any other value keeps the image already set, and with no
									// note the custom text is left blank instead of falling back
									// to a description.
									if(chmCustomIndicator == 1)
										mUserStateImageView.setImageResource(R.drawable.icon_custom_green);
									else if(chmCustomIndicator == 2)
										mUserStateImageView.setImageResource(R.drawable.icon_custom_yellow);
									else if(chmCustomIndicator == 3)
										mUserStateImageView.setImageResource(R.drawable.icon_custom_red);

									mUserStateTextView.setText(hasNote ? myStateText : "");
									break;
								}
								break;

                            // This case has no break and runs into default, which only breaks, so
                            // the outcome is the same.
                            case 6:
                                if (isOffline) {
                                    mUserStateImageView.setImageResource(availability.imageId);
                                    mUserStateTextView.setText(hasNote ? myStateText : availability.getDescriptionText(mContext));
                                }
							default:
								break;
						}
					}
				} else {
					mUserStateImageView.setImageResource(availability.imageId);
					mUserStateTextView.setText(availability.getDescriptionText(mContext));
				}
			}
		});
	}

	private void displayAvailibilityPopup() {
		if (configMgr.isCASNeedHidden())
			return;

		// The popup opens at a fixed horizontal offset and vertically just below the state text:
		// its top on screen plus a margin from the dimension resources.
		ListView availibilityPopupMenu = mDashBoardContentScreen.createAvailabilityPopupMenu();
		Resources res = mContext.getResources();
		final int[] location = new int[2];
		mUserStateTextView.getLocationOnScreen(location);
		int offsetY = location[1];
		int offsetX = res.getDimensionPixelOffset(R.dimen.availabilite_popup_dashboard_offset_X);
		offsetY += res.getDimensionPixelOffset(R.dimen.availabilite_popup_dashboard_margin_top);
		mDashBoardContentScreen.showPopupMenu(availibilityPopupMenu, offsetX, offsetY, false);
		PresenceUIEngine.getInstance().checkPresenceStateAndRelogin();
		availibilityPopupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mDashBoardContentScreen.dismissPopupMenu();
				// The row position is shifted by one into the availability array, so tapping row 0
				// picks array entry 1 and entry 0 is never chosen here.
				AvailabilityList.Availability availability = AvailabilityList.getInstance().getAvailibilityList()[position + 1];
				// casValue 5 is the custom state, edited on its own screen
				if (availability.casValue == 5)
					RADialer.getInstance().openScreen(ScreenManager.CUSTOM_STATUS_SCREEN);
				else {
					// The content screen is told about the change before CasManager is asked to
					// set the new casValue.
					mDashBoardContentScreen.onCHMChanging();
					CasManager.getInstance().setChm(availability.casValue);
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.img_search) {
			RADialer.getInstance().openScreen(ScreenManager.SEARCH_CONTACTS_SCREEN);
		}
		else if (view.getId() == R.id.img_setting) {
			RADialer.getInstance().openScreen(ScreenManager.SETTING_MAIN_SCREEN);
		}
		else if (view.getId() == R.id.self_avatar || view.getId() == R.id.user_name || view.getId() == R.id.user_state) {
			// Tapping the avatar, name or state opens the popup only while call control is
			// registered. A missing CcApi counts as not registered and shows the no-connection
			// toast.
			boolean isRegistered = false;
			CcApi api = CcApi.getInstance();
			if (api != null && api.isRegistered())
				isRegistered = true;

			if (isRegistered) {
				// A flagged CAS issue shows the report dialog instead of the availability popup.
				if(configMgr.isCASIssue())
					RegisterService.getService().getSendMailManager().showDialogReportCasIssue(RADialer.getInstance(), 3, 3);
				else
					displayAvailibilityPopup();
			} else {
				Toast.makeText(mContext, R.string.no_connection_to_server, Toast.LENGTH_SHORT).show();
            }
		}
	}
}
