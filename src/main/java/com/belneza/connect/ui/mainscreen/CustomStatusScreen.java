/*
 * Lets the user pick one of three presence states and edit a presence note, then saves both when
 * the back icon is pressed. Clicking a state row shows only that row's check mark, and the visible
 * check decides the state that updateCustomStateAndNote sends. Saving applies the state through
 * PresenceUIEngine, shows a progress dialog and, after a 2-second delay, sends the indicator and
 * note through CasManager with an observer registered. Completion or failure of that call closes
 * the dialog and leaves the screen. A 10-second timeout or cancelling the dialog drops the pending
 * call and keeps the screen open. onPause removes the pending callbacks, and onResume posts them
 * again while mChmPending is still set.
 */
package com.belneza.connect.ui.mainscreen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belneza.cas.network.CASException;
import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.R;
import com.belneza.connect.cas.CasManager;
import com.belneza.connect.cas.CasObserverImpl;
import com.belneza.connect.ui.DialogFragmentWrapper;
import com.belneza.connect.ui.PeUIBuddy;
import com.belneza.connect.ui.slidingmenu.framework.ActionBar;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;

import java.util.Vector;

public class CustomStatusScreen extends RADialerMainScreenAbstract implements View.OnClickListener,
        DialogFragmentWrapper.OnCreateDialogFragmentListener, TextWatcher {
    private View mAvailableView;
    private View mBusyView;
    private View mUnavailableView;
    private View mAvailableCheck;
    private View mBusyCheck;
    private View mUnavailableCheck;
    private TextView mCharacterLeft;
    private EditText mNoteEditText;
    /**
     * Static, so every instance shares it; it is re-read from resources each time a content view
     * is created.
     */
    private static int MAX_CHARACTER;
    private ProgressDialog mDialogProgress;
    /**
     * Bound to the looper of the thread that constructs the screen; it runs both the delayed
     * setChm call and the timeout.
     */
    private Handler handler = new Handler();
    /**
     * Posted 10 seconds after saving starts; if no CAS completion has removed it by then, it
     * cancels the pending update and closes the progress dialog.
     */
    private Runnable setCHMTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            updateChmCancelled();
        }
    };
    private PeUIBuddy mSelfPresence;
    private int mPresenceState;
    /**
     * Rebuilt on every save so it captures that save's indicator and note.
     */
    private Runnable setCHMRunnable;
    /**
     * True from scheduling the delayed setChm call until it runs or is cancelled; onResume uses it
     * to repost the work that onPause removed.
     */
    private boolean mChmPending;
    private int mCustomIndicator;
    private String mPresenceNote;
    /**
     * Registered only just before the delayed setChm call, and unregistered on done, cancel and
     * pause.
     */
    private CasUpdateHandler casObserver = new CasUpdateHandler();

    public static CustomStatusScreen newInstance(int screenMode) {
        CustomStatusScreen customStatusScreen = new CustomStatusScreen();
        customStatusScreen.packInitParams(screenMode);
        return customStatusScreen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void loadHeader() {
        super.createHeader(R.layout.screen_header_common_layout);
    }

    @Override
    public void refreshActionBarContent() {
        // The back icon saves instead of navigating; the screen is left only from updateChmDone.
        setIconBackAction(new ActionBar.MenuCallBack() {
            @Override
            public void doAction() {
                updateCustomStateAndNote();
            }
        });
        mActionBar.setPrimaryTitle(R.string.custom_status);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.custom_status_layout, container, false);
        mAvailableView = mRootView.findViewById(R.id.state_available);
        mBusyView = mRootView.findViewById(R.id.state_busy);
        mUnavailableView = mRootView.findViewById(R.id.state_unavailable);

        mAvailableCheck = mRootView.findViewById(R.id.availabe_check);
        mBusyCheck = mRootView.findViewById(R.id.busy_check);
        mUnavailableCheck = mRootView.findViewById(R.id.unavailabe_check);

        mCharacterLeft = (TextView) mRootView.findViewById(R.id.character_left);
        mNoteEditText = (EditText) mRootView.findViewById(R.id.note_edittext);
        MAX_CHARACTER = (int) getResources().getInteger(R.integer.note_maxlength);
        // Shows the full limit until the first text change updates the counter.
        mCharacterLeft.setText(MAX_CHARACTER + " " + getString(R.string.left));
        mNoteEditText.addTextChangedListener(this);

        mAvailableView.setOnClickListener(this);
        mBusyView.setOnClickListener(this);
        mUnavailableView.setOnClickListener(this);
        PresenceUIEngine presenceUIEngine = PresenceUIEngine.getInstance();
        if (presenceUIEngine != null) {
            mSelfPresence = presenceUIEngine.getSelfPresence();
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reposts the setChm call at once rather than after the original delay, and restarts the
        // full 10-second timeout.
        if (mChmPending) {
            handler.post(setCHMRunnable);
            handler.postDelayed(setCHMTimeoutRunnable, 10000);
        }
        PresenceUIEngine engine = PresenceUIEngine.getInstance();
        if (engine != null) {
            PresenceUIEngine.getInstance().checkPresenceStateAndRelogin();
            // The mapping here is state 0 to available, 1 to busy and 3 to unavailable; any other
            // state leaves no check visible.
            int presenceState = mSelfPresence.getImState();
            mAvailableCheck
                    .setVisibility(presenceState == 0 ? View.VISIBLE
                            : View.GONE);
            mBusyCheck.setVisibility(presenceState == 1 ? View.VISIBLE
                    : View.GONE);
            mUnavailableCheck
                    .setVisibility(presenceState == 3 ? View.VISIBLE
                            : View.GONE);
            // Setting the text fires onTextChanged, so the characters-left label follows the
            // loaded note.
            mNoteEditText.setText(mSelfPresence.getNote().trim());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mContext.displaySoftKeyBoard(mNoteEditText, false);
        if (mChmPending) {
            handler.removeCallbacks(setCHMRunnable);
            handler.removeCallbacks(setCHMTimeoutRunnable);
        }
        CasManager.getInstance().unregisterObserver(casObserver);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the clicked row's check stays visible, so at most one state is selected at a time.
        mAvailableCheck.setVisibility((id == R.id.state_available) ? View.VISIBLE : View.GONE);
        mBusyCheck.setVisibility((id == R.id.state_busy) ? View.VISIBLE : View.GONE);
        mUnavailableCheck.setVisibility((id == R.id.state_unavailable) ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps the visible check to a presence state and an indicator; for example, busy gives state 1
     * and indicator 2, and unavailable gives 3 and 3.
     */
    private void updateCustomStateAndNote() {
        mPresenceState = -1;
        mCustomIndicator = -1;
        if (mAvailableCheck.getVisibility() == View.VISIBLE) {
            mPresenceState = 0;
            mCustomIndicator = 1;
        } else if (mBusyCheck.getVisibility() == View.VISIBLE) {
            mPresenceState = 1;
            mCustomIndicator = 2;
        } else if (mUnavailableCheck.getVisibility() == View.VISIBLE) {
            mPresenceState = 3;
            mCustomIndicator = 3;
        }
        // With no check visible, nothing is sent and the screen stays open.
        if (mPresenceState == -1) {
            Toast.makeText(mContext, R.string.choose_a_state, Toast.LENGTH_SHORT).show();
            return;
        }
        mPresenceNote = mNoteEditText.getText().toString();
        if (TextUtils.isEmpty(mPresenceNote)) {
            mPresenceNote = " ";// an empty note is sent as a single space
        }
        // Clears any earlier pending call, timeout and observer before starting a new save, so two
        // saves never overlap.
        updateChmCancelled();
        onCHMChanging();
        CasManager.getInstance().setChm(5);
        if (PresenceUIEngine.getInstance() != null) {
            // When the user is already in state 3 and stays there, only the note is applied;
            // otherwise state and note are applied together.
            if (mSelfPresence.getImState() == 3
                    && mPresenceState == 3) {
                PresenceUIEngine.getInstance().applyNewStatus(mPresenceNote);
            } else {
                PresenceUIEngine.getInstance().applyNewStateWithNote(mPresenceState, mPresenceNote);
            }
        }
        setCHMRunnable = new Runnable() {
            @Override
            public void run() {
                mChmPending = false;
                CasManager.getInstance().registerObserver(casObserver);
                CasManager.getInstance().setChm(5,
                        mCustomIndicator, mPresenceNote,true);
            }
        };
        // The CAS call runs 2 seconds after the engine update; mChmPending is set after posting so
        // onPause can remove it.
        handler.postDelayed(setCHMRunnable, 2000);
        mChmPending = true;
    }

    private void onCHMChanging() {
        // Dialog id 0 is built by onCreateDialog; the timeout is posted together with it.
        DialogFragmentWrapper.showDialog(getFragmentManager(), this, 0);

        handler.postDelayed(setCHMTimeoutRunnable, 10000);
    }

    /**
     * Called from the observer for both success and failure, so either outcome closes the dialog
     * and returns to the previous screen.
     */
    private void updateChmDone() {
        handler.removeCallbacks(setCHMTimeoutRunnable);
        CasManager.getInstance().unregisterObserver(casObserver);
        // The observer callbacks are passed to the UI thread before any views or fragments are
        // touched.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContext.displaySoftKeyBoard(mNoteEditText, false);
                removeDialogProgress();
                backToPreviousScreen();
            }
        });

    }

    /**
     * Shared by the timeout, the dialog's cancel and the start of each save; it resets the pending
     * flag so onResume will not repost.
     */
    private void updateChmCancelled() {
        mChmPending = false;
        handler.removeCallbacks(setCHMRunnable);
        handler.removeCallbacks(setCHMTimeoutRunnable);
        CasManager.getInstance().unregisterObserver(casObserver);
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeDialogProgress();
            }
        });
    }

    private void removeDialogProgress() {
        DialogFragmentWrapper.removeDialog(getFragmentManager(), 0);
    }

    @Override
    public Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 0:
                // A progress dialog still on screen is removed before a new one replaces the
                // field.
                if (mDialogProgress != null && mDialogProgress.isShowing()) {
                    removeDialogProgress();
                }
                mDialogProgress = new ProgressDialog(mContext);
                mDialogProgress.setTitle(R.string.updating);
                mDialogProgress.setMessage(getString(R.string.alert_dialog_please_wait));
                mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Touching outside does not cancel; cancelling goes through onCancelDialog, which
                // aborts the pending update.
                mDialogProgress.setCanceledOnTouchOutside(false);
                return mDialogProgress;
        }
        return null;
    }

    @Override
    public void onCancelDialog(int dialogId,Dialog dialog) {
        updateChmCancelled();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start,
            int before, int count) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start,
            int before, int count) {
        // Can go negative if the text exceeds the limit; with a limit of 100 and 30 characters,
        // the label shows 70.
        int characterAdded = MAX_CHARACTER - charSequence.length();
        mCharacterLeft.setText(characterAdded + " " + getString(R.string.left));
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Cas Update Handler
     *
     */
    private class CasUpdateHandler extends CasObserverImpl {
        @Override
        public void onChmChanged(int curChmState) {
            // not handle
        }

        @Override
        public void onChmEnabledChanged(boolean isChmEnabled) {
            // not handle
        }

        @Override
        public void onMobileAccessNotAllowed() {
            // not handle
        }

        @Override
        public void onAllowExternalAssignmentChanged(boolean isEaAllowed) {
            // not handle
        }

        @Override
        public void onCasError(String message, Exception exception) {
            // not handle
        }

        @Override
        public void onSetChmCompletedSuccessfully(int newChm) {
            updateChmDone();
        }

        @Override
        public void onSetChmFailed(String message, CASException exception) {
            updateChmDone();
        }

        @Override
        public void onEaChanged(String number, boolean isAssigned, Vector ea_numbers) {
            // not handle
        }

        @Override
        public void onSetEaCompletedSuccessfully(String number, boolean isAssigned, Vector ea_numbers) {
            // not handle
        }
    }
}
