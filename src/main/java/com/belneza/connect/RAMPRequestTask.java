/*
 * Runs one request off the main thread and reports back on it. onPreExecute prepares a group
 * update and shows the logging screen's progress dialog. doInBackground picks the blocking call by
 * request type. onPostExecute shows update prompts, toasts, the CAS login dialog or the logging
 * result dialog.
 */
package com.belneza.connect;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belneza.connect.ui.CASServerLoginDialog;
import com.belneza.connect.ui.DialogFragmentWrapper;
import com.belneza.connect.ui.mainscreen.GroupsEditScreen;
import com.belneza.connect.ui.menuscreen.SettingLoggingScreen;

/**
 * Runs one RAMRRequest in the background, chosen by its type: 1 upload log, 2 clear log, 5 e-mail
 * log, 8 check for update, 9 presence password, 10 CAS password, 11 group update. The result shows
 * on the screen that started it while that screen is attached (setFragment).
 */
public class RAMPRequestTask extends AsyncTask<RAMRRequest, Void, Boolean> {
	private Activity mActivity;
	private Fragment mFragment;
	/**
	 * Must be set with setRequest before execute, because onPreExecute and onPostExecute read this
	 * field rather than the execute argument; both should be the same request.
	 */
	private RAMRRequest mRequest;

	/**
	 * Only this constructor sets the activity, which is used just for the toast when an update
	 * check fails.
	 */
	public RAMPRequestTask(Activity activity) {
		mActivity = activity;
	}

	public RAMPRequestTask(Fragment fragment) {
		mFragment = fragment;
	}

	public void setRequest(RAMRRequest request) {
		mRequest = request;
	}

	public RAMRRequest getRequest() {
		return mRequest;
	}

	/**
	 * Replaces the screen that receives the result, for example after it was recreated.
	 */
	public void setFragment(Fragment fragment) {
		mFragment = fragment;
	}

	/**
	 * True from the start of the background step until onPostExecute has run, unless the task was
	 * cancelled.
	 */
	public boolean isRunning() {
		return getStatus() == Status.RUNNING && !isCancelled();
	}

	@Override
	protected void onPreExecute() {
		// A group update runs in three steps: prepare here on the main thread, process in the
		// background, then finish in onPostExecute.
		if (mRequest.getRequestType() == RAMRRequest.RAMP_REQUEST_GROUP_UPDATE) {
			((GroupsEditScreen.UpdateGroupRequest) mRequest).prepare();
		}
		if (mFragment instanceof SettingLoggingScreen) {
			DialogFragmentWrapper.showDialog(mFragment.getFragmentManager(), (SettingLoggingScreen) mFragment, SettingLoggingScreen.DIALOG_PROGRESS);
		}
	}

	@Override
	protected Boolean doInBackground(RAMRRequest... requests) {
		RAMRRequest request = requests[0];
		switch (request.getRequestType()) {
			case RAMRRequest.RAMP_REQUEST_LOG_UPLOAD:
				return ((LogfileRequest) request).UploadLog();
			case RAMRRequest.RAMP_REQUEST_LOG_CLEAR:
				return ((LogfileRequest) request).ClearLog();
			case RAMRRequest.RAMP_REQUEST_SEND_LOG_BY_EMAIL:
				return ((LogfileRequest) request).SendLogByEmail();
			case RAMRRequest.RAMP_REQUEST_CHECK_FOR_UPDATE:
				return ((UpdateRequest) request).checkForUpdate();
			case RAMRRequest.RAMP_REQUEST_PRESENCE_PASSWORD_UPDATE:
				((PresencePasswordUpdateRequest) request).update();
				// The outcome comes from getRequestResult, not from anything update returns.
				return ((PresencePasswordUpdateRequest) request).getRequestResult();
			case RAMRRequest.RAMP_REQUEST_CAS_PASSWORD_UPDATE:
				return ((CASPasswordUpdateRequest) request).update();
			case RAMRRequest.RAMP_REQUEST_GROUP_UPDATE:
				((GroupsEditScreen.UpdateGroupRequest) request).process();
				return true;
			// Any other type does nothing and counts as failed.
			default:
				return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		switch (mRequest.getRequestType()) {
			case RAMRRequest.RAMP_REQUEST_CHECK_FOR_UPDATE:
				UpdateRequest update = (UpdateRequest) mRequest;
				// On success the main activity offers the new version. On failure the reason
				// appears only if the task was built with an activity.
				if (success && RADialer.getInstance() != null) {
					RADialer.getInstance().promptDownLoadNewVersionDialog(update.getImageVersion(), update.getImageUrl());
				} else if (!success && mActivity != null) {
					Toast.makeText(mActivity, update.getCheckUpdateFailedReason(), Toast.LENGTH_LONG).show();
				}
				break;
			case RAMRRequest.RAMP_REQUEST_CAS_PASSWORD_UPDATE:
				// The flag is cleared whether or not the update succeeded.
				CASServerLoginDialog.isShown = false;
				// A rejected update asks again.
				if (!success && RADialer.getInstance() != null) {
					CASServerLoginDialog.createDialog(RADialer.getInstance());
				}
				break;
			case RAMRRequest.RAMP_REQUEST_GROUP_UPDATE:
				((GroupsEditScreen.UpdateGroupRequest) mRequest).finish();
				break;
		}
		// The result dialog is shown only while the logging screen is resumed; otherwise nothing
		// appears.
		if (mFragment instanceof SettingLoggingScreen && mFragment.isResumed()) {
			// A clear with result 0 shows the clear-complete dialog, and any other type with
			// result 0 shows the upload-complete dialog. Any non-zero result shows the failure
			// dialog; for example, a clear returning 3 gives DIALOG_FAILED_LOGFILE.
			int dialog = mRequest.getRequestType() == RAMRRequest.RAMP_REQUEST_LOG_CLEAR
					? (((LogfileRequest) mRequest).getRequestResult() == 0 ? SettingLoggingScreen.DIALOG_COMPLETE_CLEAR : SettingLoggingScreen.DIALOG_FAILED_LOGFILE)
					: ((LogfileRequest) mRequest).getRequestResult() == 0 ? SettingLoggingScreen.DIALOG_COMPLETE_UPLOAD
					: SettingLoggingScreen.DIALOG_FAILED_LOGFILE;
			DialogFragmentWrapper.showDialog(mFragment.getFragmentManager(), (SettingLoggingScreen) mFragment, dialog);
		}
	}
}
