package com.belneza.connect.dialog;

import android.app.Dialog;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the dialogs and popups the app shows over RADialer, so the in-call screen can hide them
 * while it is up and show them again afterwards, and the activity can close them all.
 */
public class DialogManager {

    /** Results of VideoManager.showCustomToast. */
    public static final int STATE_SHOW_NOTHING = 0;
    public static final int STATE_SHOW_TOAST = 1;

    private static DialogManager sInstance;
    private final List<Dialog> mDialogs = new ArrayList<Dialog>();
    private final List<Dialog> mHiddenDialogs = new ArrayList<Dialog>();
    private final List<PopupWindow> mPopups = new ArrayList<PopupWindow>();

    public static synchronized DialogManager getInstance() {
        if (sInstance == null) {
            sInstance = new DialogManager();
        }
        return sInstance;
    }

    public synchronized void addDialog(Dialog dialog) {
        if (dialog != null && !mDialogs.contains(dialog)) {
            mDialogs.add(dialog);
        }
    }

    public synchronized void addPopUp(PopupWindow popup) {
        if (popup != null && !mPopups.contains(popup)) {
            mPopups.add(popup);
        }
    }

    /** Hides the showing dialogs and closes the popups; dialogs already closed are forgotten. */
    public synchronized void hideAllDialogs() {
        for (Dialog dialog : new ArrayList<Dialog>(mDialogs)) {
            if (dialog.isShowing()) {
                dialog.hide();
                mHiddenDialogs.add(dialog);
            } else {
                mDialogs.remove(dialog);
            }
        }
        dismissPopups();
    }

    /** Shows again the dialogs hideAllDialogs hid. */
    public synchronized void showHiddenDialogs() {
        for (Dialog dialog : mHiddenDialogs) {
            try {
                dialog.show();
            } catch (Exception e) {
                mDialogs.remove(dialog);
            }
        }
        mHiddenDialogs.clear();
    }

    /** Closes everything, for example when the main activity goes away. */
    public synchronized void dismissAll() {
        for (Dialog dialog : mDialogs) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
        mDialogs.clear();
        mHiddenDialogs.clear();
        dismissPopups();
    }

    private void dismissPopups() {
        for (PopupWindow popup : mPopups) {
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }
        mPopups.clear();
    }
}
