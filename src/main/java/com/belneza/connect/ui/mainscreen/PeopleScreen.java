/*
 * Hosts a people view that swaps between a contacts, a favorites and a group sub-screen inside one
 * content frame, driven by a radio group. onResume reads the saved filter from the engine
 * (contacts when there is no engine) and checks the matching radio button with the listener
 * detached. After a 100 ms delay it calls setScreenByFilter, which pauses the old sub-screen,
 * creates the new one lazily, reconfigures the action bar icons and the floating add button,
 * brings it to front, resumes it and writes the filter back to the engine. Action bar clicks and
 * the back key are forwarded to the current sub-screen, and a spinner progress dialog is built on
 * demand through the dialog wrapper with id 0.
 */
package com.belneza.connect.ui.mainscreen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.belneza.connect.R;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.ApartScreen;
import com.belneza.connect.ui.BuddiesApartScreen;
import com.belneza.connect.ui.ContactsApartScreen;
import com.belneza.connect.ui.DialogFragmentWrapper;
import com.belneza.connect.ui.FavoritesApartScreen;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.connect.ui.slidingmenu.framework.RADialerScreenAbstract;

public class PeopleScreen extends RADialerMainScreenAbstract implements RadioGroup.OnCheckedChangeListener,
        View.OnClickListener, DialogFragmentWrapper.OnCreateDialogFragmentListener,
        RADialerScreenAbstract.ActivityKeyUpListener {

    /**
     * Filter codes kept in mCurrentFilter and exchanged with the engine; setScreenByFilter ignores
     * any other value.
     */
    public static final int FILTER_TYPE_FAVORITE = 1;
    public static final int FILTER_TYPE_CONTACT = 2;
    public static final int FILTER_TYPE_GROUP = 3;

    /**
     * -1 matches no filter case, so onClick and onBackKeyUp do nothing until a filter has been
     * applied.
     */
    private int mCurrentFilter = -1;

    private RadioGroup mRadioGroupPeople;
    private RadioButton mOptionFavorite;
    private RadioButton mOptionContact;
    private RadioButton mOptionGroup;

    private View mFloatingAddContactView;

    private RelativeLayout mActionBarRightActionOne;
    private RelativeLayout mActionBarRightActionTwo;

    /**
     * One of the three sub-screens below, cast to ApartScreen to forward lifecycle calls.
     */
    private View mCurrentScreen;
    /**
     * Each sub-screen is created on first selection and stays attached to mContentLayout, so
     * switching back reuses the same view.
     */
    private ContactsApartScreen mContactScreen = null;
    private FavoritesApartScreen mFavoriteScreen = null;
    private BuddiesApartScreen mBuddiesScreen = null;

    private FrameLayout mContentLayout;
    private ProgressDialog mDialogProgress;

    /**
     * Raised just before the chosen sub-screen so it lies directly beneath it and above the other
     * sub-screens.
     */
    private View mBackgroundScreen = null;

    private View mHeaderShadow;

    @Override
    public void loadHeader() {
        super.createHeader(R.layout.screen_header_common_layout);
    }

    @Override
    protected void loadHeaderShadow() {
        super.loadHeaderShadowWithParams(false, 0, 0);
    }

    @Override
    public void refreshActionBarContent() {
        // setScreenByFilter dereferences both action views, so this must have run before any
        // filter is applied.
        View actionBarRootView = mActionBar.getRootView();
        mActionBarRightActionOne = (RelativeLayout) actionBarRootView.findViewById(R.id.img_right_icon_one);
        mActionBarRightActionTwo = (RelativeLayout) actionBarRootView.findViewById(R.id.img_right_icon_two);
        // Both icons route to onClick, which tells them apart by view id.
        mActionBarRightActionOne.setOnClickListener(this);
        mActionBarRightActionTwo.setOnClickListener(this);

        mActionBar.setPrimaryTitle(R.string.tab_bar_title_contacts);
    }

    public static PeopleScreen newInstance(int initParams) {
        PeopleScreen fragment = new PeopleScreen();
        fragment.packInitParams(initParams);
        return fragment;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AxLog.d("PeopleScreen.onCreateContentView()\n");
        mRootView = inflater.inflate(R.layout.people_layout, container, false);
        mContentLayout = (FrameLayout) mRootView.findViewById(R.id.people_content);

        mRadioGroupPeople = (RadioGroup) mRootView.findViewById(R.id.people);
        mOptionFavorite = (RadioButton) mRootView.findViewById(R.id.people_favorite);
        mOptionContact = (RadioButton) mRootView.findViewById(R.id.people_contact);
        mOptionGroup = (RadioButton) mRootView.findViewById(R.id.people_group);

        mBackgroundScreen = mRootView.findViewById(R.id.background_screen);

        // The group tab is hidden, so the group sub-screen is reached only when the engine reports
        // FILTER_TYPE_GROUP.
        mOptionGroup.setVisibility(View.GONE);

        mFloatingAddContactView = mRootView.findViewById(R.id.add_contact_btn);
        mFloatingAddContactView.setOnClickListener(this);

        mHeaderShadow = mRootView.findViewById(R.id.people_header_shadow);

        return mRootView;
    }

    /**
     * Shows or hides the header, the radio tabs and their shadow together.
     */
    public void displayHeader(boolean show) {
        mHeaderLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        mRadioGroupPeople.setVisibility(show ? View.VISIBLE : View.GONE);
        mHeaderShadow.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        AxLog.d("PeopleScreen.onResume()\n");

        // Resumes the sub-screen that was active before the pause.
        if (null != mCurrentScreen) {
            ((ApartScreen) mCurrentScreen).onResume();
        }

        // Detached so the setChecked calls below do not switch screens immediately; the switch is
        // done by the delayed runnable instead.
        mRadioGroupPeople.setOnCheckedChangeListener(null);

        int currentFilter;
        // With no engine instance, the contacts filter is used.
        if (null == RADialerUIEngine.getInstance()) {
            currentFilter =  FILTER_TYPE_CONTACT;
        } else {
            currentFilter = RADialerUIEngine.getInstance().getCurrentPeopleFilterType();
        }
        mCurrentFilter = currentFilter;

        switch (mCurrentFilter) {
        case FILTER_TYPE_FAVORITE:
            mOptionFavorite.setChecked(true);
            break;
        case FILTER_TYPE_CONTACT:
            mOptionContact.setChecked(true);
            break;
        case FILTER_TYPE_GROUP:
            mOptionGroup.setChecked(true);
            break;
        }
        mRadioGroupPeople.setOnCheckedChangeListener(this);

        // The post is re-checked against the current page, so a sub-screen is only shown if the
        // people screen is still the current page 100 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != mContext.getCurrentPage()
                        && mContext.getCurrentPage().getScreenType() == ScreenManager.PEOPLE_SCREEN) {
                    // A sub-screen that was already current was resumed above and is paused and
                    // resumed again here.
                    setScreenByFilter(mCurrentFilter);
                }
            }
        }, 100);
    }

    @Override
    public void onPause() {
        super.onPause();
        AxLog.d("PeopleScreen.onPause()\n");

        if (null != mCurrentScreen) {
            ((ApartScreen) mCurrentScreen).onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AxLog.d("PeopleScreen.onDestroy()\n");

        // unregister events
        mRadioGroupPeople.setOnCheckedChangeListener(null);

        // destroy the current screen
        if (null != mCurrentScreen) {
            ((ApartScreen) mCurrentScreen).onDestroy();
        }

        // remove all the children
        mContentLayout.removeAllViews();

        // clean up all the resources
        mCurrentScreen = null;
        // With the references gone, a later setScreenByFilter would build fresh sub-screens.
        mContactScreen = null;
        mFavoriteScreen = null;
        mBuddiesScreen = null;
    }

    /**
     * For example, going from contacts to favorites pauses contacts, creates and adds favorites on
     * first use, shows the edit and search icons, hides the add button, raises favorites, resumes
     * it and stores 1 in the engine.
     */
    private void setScreenByFilter(int filterType) {
        // pause the current screen
        if (null != mCurrentScreen) {
            ((ApartScreen) mCurrentScreen).onPause();
        }

        // An unknown type returns from the default case, leaving the previous sub-screen paused
        // and the filter and engine value unchanged.
        switch (filterType) {
        case FILTER_TYPE_CONTACT:
            if (null == mContactScreen) {
                mContactScreen = new ContactsApartScreen(mContext);
                mContactScreen.setClickable(true);
                mContentLayout.addView(mContactScreen);
            }

            // Contacts uses only slot two, for search; slot one is hidden.
            mActionBarRightActionTwo.getChildAt(0).setBackgroundResource(R.drawable.icon_search);
            mActionBarRightActionOne.setVisibility(View.GONE);
            mActionBarRightActionTwo.setVisibility(View.VISIBLE);

            mFloatingAddContactView.setVisibility(View.VISIBLE);

            mCurrentScreen = mContactScreen;

            break;

        case FILTER_TYPE_FAVORITE:
            if (null == mFavoriteScreen) {
                mFavoriteScreen = new FavoritesApartScreen(mContext);
                // Favorites and groups receive this screen as a back-reference.
                mFavoriteScreen.setPeopleScreen(this);
                mFavoriteScreen.setClickable(true);
                mContentLayout.addView(mFavoriteScreen);
            }

            // Slot one shows edit and slot two search; onClick forwards them to onMenuOneClick and
            // onMenuTwoClick.
            mActionBarRightActionOne.getChildAt(0).setBackgroundResource(R.drawable.actionbar_edit_icon);
            mActionBarRightActionTwo.getChildAt(0).setBackgroundResource(R.drawable.icon_search);
            mActionBarRightActionOne.setVisibility(View.VISIBLE);
            mActionBarRightActionTwo.setVisibility(View.VISIBLE);

            mFloatingAddContactView.setVisibility(View.GONE);

            mCurrentScreen = mFavoriteScreen;

            break;

        case FILTER_TYPE_GROUP:
            if (null == mBuddiesScreen) {
                mBuddiesScreen = new BuddiesApartScreen(mContext);
                mBuddiesScreen.setPeopleScreen(this);
                mBuddiesScreen.setClickable(true);
                mContentLayout.addView(mBuddiesScreen);
            }

            mActionBarRightActionOne.getChildAt(0).setBackgroundResource(R.drawable.actionbar_edit_icon);
            mActionBarRightActionTwo.getChildAt(0).setBackgroundResource(R.drawable.icon_search);
            mActionBarRightActionOne.setVisibility(View.VISIBLE);
            mActionBarRightActionTwo.setVisibility(View.VISIBLE);

            mFloatingAddContactView.setVisibility(View.GONE);

            mCurrentScreen = mBuddiesScreen;

            break;

        default:
            return;
        }

        // change the current filter
        mCurrentFilter = filterType;

        // show current screen
        setContentVisible(mCurrentFilter);

        // resume the current screen
        ((ApartScreen) mCurrentScreen).onResume();

        // set the current people filter type to the engine
        if (null != RADialerUIEngine.getInstance()) {
            RADialerUIEngine.getInstance().setCurrentPeopleFilterType(mCurrentFilter);
        }
    }

    /**
     * Sub-screens are never removed or hidden here; selection works by z-order alone, raising the
     * background and then the chosen sub-screen so it ends up topmost with the background covering
     * the rest.
     */
    private void setContentVisible(int screenFilter) {
        switch (screenFilter) {
        case FILTER_TYPE_CONTACT:
            if (null != mContactScreen) {
                mBackgroundScreen.bringToFront();
                mContactScreen.bringToFront();
            }
            break;

        case FILTER_TYPE_FAVORITE:
            if (null != mFavoriteScreen) {
                mBackgroundScreen.bringToFront();
                mFavoriteScreen.bringToFront();
            }
            break;

        case FILTER_TYPE_GROUP:
            if (null != mBuddiesScreen) {
                mBackgroundScreen.bringToFront();
                mBuddiesScreen.bringToFront();
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Reached from user taps, since onResume detaches this listener while it sets the check.
        if (checkedId == R.id.people_favorite) {
            setScreenByFilter(FILTER_TYPE_FAVORITE);
        } else if (checkedId == R.id.people_contact) {
            AxLog.d("PeopleScreen.onCheckedChanged MODE_CONTACT\n");
            setScreenByFilter(FILTER_TYPE_CONTACT);
        } else if (checkedId == R.id.people_group) {
            AxLog.d("PeopleScreen.onCheckedChanged MODE_GROUP\n");
            setScreenByFilter(FILTER_TYPE_GROUP);
        }
    }

    @Override
    public void onClick(View view) {
        // header
        if (view.getId() == R.id.img_right_icon_one) {
            // Each branch needs a matching filter and an existing, VISIBLE sub-screen; otherwise
            // the click is dropped.
            if (mCurrentFilter == FILTER_TYPE_FAVORITE && null != mFavoriteScreen && mFavoriteScreen.getVisibility() == View.VISIBLE) { // favorites
                mFavoriteScreen.onMenuOneClick();
            } else if (mCurrentFilter == FILTER_TYPE_CONTACT && null != mContactScreen && mContactScreen.getVisibility() == View.VISIBLE) { // contacts
                mContactScreen.onMenuOneClick();
            } else if (mCurrentFilter == FILTER_TYPE_GROUP && null != mBuddiesScreen && mBuddiesScreen.getVisibility() == View.VISIBLE) { // groups
                mBuddiesScreen.onMenuOneClick();
            }
        } else if (view.getId() == R.id.img_right_icon_two) {
            if (mCurrentFilter == FILTER_TYPE_FAVORITE && null != mFavoriteScreen && mFavoriteScreen.getVisibility() == View.VISIBLE) { // favorites
                mFavoriteScreen.onMenuTwoClick();
            } else if (mCurrentFilter == FILTER_TYPE_CONTACT && null != mContactScreen && mContactScreen.getVisibility() == View.VISIBLE) { // contacts
                mContactScreen.onMenuTwoClick();
            } else if (mCurrentFilter == FILTER_TYPE_GROUP && null != mBuddiesScreen && mBuddiesScreen.getVisibility() == View.VISIBLE) { // groups
                mBuddiesScreen.onMenuTwoClick();
            }
        } else if (view.getId() == R.id.add_contact_btn) {
            // The add button is shown only for the contacts filter; the editor still opens if the
            // contacts screen was never created.
            if (null != mContactScreen) {
            	mContactScreen.setAddingLocalContact();
            }
            // ACTION_INSERT on the contacts URI opens the platform's new-contact editor.
            Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            mContext.startActivity(intent);
        }
    }

    public void showDialogProgress() {
        // Id 0 is the only id onCreateDialog builds a dialog for; this screen is passed as the
        // creating listener.
        DialogFragmentWrapper.showDialog(getFragmentManager(), this, 0);
    }

    public void removeDialogProgress() {
        DialogFragmentWrapper.removeDialog(getFragmentManager(), 0);
        // Clearing the field lets the next onCreateDialog start from scratch.
        mDialogProgress = null;
    }

    @Override
    public Dialog onCreateDialog(int dialogId) {
        Dialog retDialog = null;
        switch (dialogId) {
        case 0: {
            // A dialog still showing is removed first so two progress dialogs are not stacked.
            if (null != mDialogProgress && mDialogProgress.isShowing()) {
                removeDialogProgress();
            }

            mDialogProgress = new ProgressDialog(mContext);
            mDialogProgress.setTitle(R.string.updating);
            mDialogProgress.setMessage(getResources().getString(R.string.alert_dialog_please_wait));
            // Touches outside the dialog do not dismiss it.
            mDialogProgress.setCanceledOnTouchOutside(false);
            mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            retDialog = mDialogProgress;
            break;
        }
        default:
        }

        // Null for any id other than 0.
        return retDialog;
    }

    @Override
    public void onCancelDialog(int dialogId, Dialog dialog) {
    }

    @Override
    public boolean onBackKeyUp() {
        // In favorites, a non-zero mode is reset to mode 0 and the key is consumed (true);
        // otherwise false leaves the back key to default handling.
        if (mCurrentFilter == FILTER_TYPE_FAVORITE && null != mFavoriteScreen) {
            int currentMode = mFavoriteScreen.getCurrentMode();
            if (currentMode != 0) {
                mFavoriteScreen.switchMode(0);
                return true;
            }
        }
        return false;
    }
}
