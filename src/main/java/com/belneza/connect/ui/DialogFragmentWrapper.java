/*
 * A DialogFragment that gets its dialog from a listener by numeric id, so callers build all their
 * dialogs in one onCreateDialog(int) method. showDialog first removes any fragment tagged dialog,
 * then shows a new one that carries the id in its arguments. onCreateDialog passes that id to the
 * listener and registers the result with DialogManager, and onCancel reports the same id back.
 * Only one wrapper is tracked at a time, because every show and remove uses the single tag dialog.
 */
package com.belneza.connect.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belneza.connect.RADialer;
import com.belneza.connect.RegisterService;
import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.jni.ax.AxLog;

public class DialogFragmentWrapper extends DialogFragment {

	private static DialogFragmentWrapper newInstance(OnCreateDialogFragmentListener listener, int id) {
		DialogFragmentWrapper f = new DialogFragmentWrapper(listener);

		// Supply the dialog id as an argument.
		Bundle args = new Bundle();
		args.putInt("id", id);
		f.setArguments(args);

		return f;
	}

	private OnCreateDialogFragmentListener m_listener = null;

	/**
	 * A wrapper built with this constructor has no listener, so it shows no dialog and reports no
	 * cancel.
	 */
	public DialogFragmentWrapper() {
		m_listener = null;
	}

	private DialogFragmentWrapper(OnCreateDialogFragmentListener listener) {
		m_listener = listener;
	}

    @Override
    public void onStart()
    {
        super.onStart();
    }
    @Override
    public  void onStop()
    {
        super.onStop();
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The id is read from the arguments bundle, while the listener is held only by this
		// instance.
		int id = getArguments().getInt("id");
		if(m_listener != null)
		{
			Dialog dialog = m_listener.onCreateDialog(id);

			if(dialog != null)
			{
				DialogManager.getInstance().addDialog(dialog);
				return dialog;
			}
		}

		AxLog.d("DialogFragmentWrapper.onCreateDialog - Dialog is null, not show it to prevent crashed");
		// With no listener or a null dialog, the fragment stops acting as a dialog, so returning
		// null does not crash it.
		DialogFragmentWrapper.super.setShowsDialog(false);
		return null;
	}

	public static void showDialog(FragmentManager fragmentManager, OnCreateDialogFragmentListener listener, int id) {
		Activity activity = RegisterService.getService().getUIEngine().getCurrentActivity();
		// Nothing is shown unless the current activity is a RADialer that is not finishing.
		if(fragmentManager == null || !(activity instanceof RADialer) || activity.isFinishing())
			return;

		removeDialog(fragmentManager);

		FragmentTransaction ft = fragmentManager.beginTransaction();
		DialogFragmentWrapper newFragment = DialogFragmentWrapper.newInstance(listener, id);
		// show can throw, for example after the activity has saved its state. The exception is
		// swallowed and the dialog simply does not appear.
		try {
			newFragment.show(ft, "dialog");
		} catch (Exception e) {
		}
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);

		int id = getArguments().getInt("id");
		if(m_listener != null)
			m_listener.onCancelDialog(id, (Dialog)dialog);
	}

	public interface OnCreateDialogFragmentListener {
		Dialog onCreateDialog(int id);
		void onCancelDialog(int id, Dialog dlg);
	}


	/**
	 * The id is ignored. Whatever fragment holds the dialog tag is removed.
	 */
	public static void removeDialog(FragmentManager fragmentManager, int id) {
		removeDialog(fragmentManager);
	}

	private static void removeDialog(FragmentManager fragmentManager) {
		if (fragmentManager == null)
			return;
		try {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			DialogFragment prev = (DialogFragment) fragmentManager.findFragmentByTag("dialog");

			if (prev != null) {
				ft.remove(prev);
				// dismiss closes the old dialog itself. An IllegalStateException raised anywhere
				// in this block is ignored.
				prev.dismiss();
			}
			ft.addToBackStack(null);
		}
		catch (IllegalStateException localIllegalStateException) {
		}
	}




}
