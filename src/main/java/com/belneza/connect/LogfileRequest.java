/*
 * Gathers device logs and hands them to native AxUtils calls to clear, upload or email them,
 * keeping the outcome in result and status fields that callers poll. UploadLog and SendLogByEmail
 * first dump logcat into a size-capped text file in the service's files directory before calling
 * the native layer. The static completeSendLogByEmail step zips a given text log into the external
 * files directory and opens an email chooser with the zip attached through FileProvider. Context,
 * preset subject and feedback flag are static and shared by every instance and the static path, so
 * a LogfileRequest must have been built with a Context first.
 */
package com.belneza.connect;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.belneza.connect.jni.ax.AxDevice;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.manager.FeedbackManager;
import com.belneza.connect.net.SyncHttp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogfileRequest extends RAMRRequest {
	private static final int BUFFER_SIZE = 128 * 1024;
	/**
	 * App-specific external files directory, read once when the class loads; zips are written here
	 * and every old zip here is deleted.
	 */
	private static String RAD_LOG_DIRECTORY = RADialerApp.theApp
			.getExternalFilesDir(null).getAbsolutePath();

	private String LOGCAT_FILE_PATH = "";
	/**
	 * Cap in characters as counted by dumpLogcatOutput; only the last 1,048,576 counted characters
	 * of logcat are kept.
	 */
	private static final long MAX_LOGCAT_SIZE = 1 * 1024 * 1024; // 1 megs for
																	// logcat
																	// data

	private int logfileRequestResult = 0;
	private String logfileRequestReason = null;
	/**
	 * Starts at -1, which isRunning treats as still running until status 8 or 6 is set.
	 */
	private int logfileRequestEventStatus = -1;

	private static String sendLogSubjectEmail;
	/**
	 * When set, the email goes to the fixed support address with the FeedbackManager body and the
	 * feedback subject; completeSendLogByEmail clears it on each attempt that reaches that point.
	 */
	private static boolean sendLogFromFeedback;

	/**
	 * Static, so the most recent Context passed to a constructor is the one every instance and
	 * static method uses.
	 */
	private static Context mContext;

	public LogfileRequest(Context context) {
		mContext = context;
	}

	public LogfileRequest() {
	}

	public static String getSendLogSubjectEmail() {
		return sendLogSubjectEmail;
	}

	public static void setSendLogSubjectEmail(String subjectEmail) {
		sendLogSubjectEmail = subjectEmail;
	}

	public static boolean isLogSendedFromFeedback() {
		return sendLogFromFeedback;
	}

	public static void setLogSendedFromFeedback(boolean status) {
		sendLogFromFeedback = status;
	}

	public void setLogfileRequestReason(String reason) {
		logfileRequestReason = reason;
	}

	public int getRequestResult() {
		return logfileRequestResult;
	}

	public String getRequestReason() {
		return logfileRequestReason;
	}

	public int getRequestEventStatus() {
		return logfileRequestEventStatus;
	}

	/**
	 * Only statuses 8 and 6 change the result, to -1 and 0; any other status leaves the previous
	 * result in place.
	 */
	public void setRequestEventStatus(int eventStatus) {
		logfileRequestEventStatus = eventStatus;

		if (logfileRequestEventStatus == 8) {
			logfileRequestResult = -1; // Failed
		} else if (logfileRequestEventStatus == 6) {
			logfileRequestResult = 0; // Succeeded.
		}
	}

	public boolean isRunning() {
		return (logfileRequestEventStatus != 8 && logfileRequestEventStatus != 6);
	}

	/**
	 * Deletes each file whose name ends in ".zip" in any letter case, e.g. "log.ZIP"; a name of
	 * exactly ".zip" is skipped because the length must exceed 4.
	 */
	private void deleteAllOldCompressFile() {
		int nbrDelete = 0;

		File sdir = new File(RAD_LOG_DIRECTORY);

		if (sdir.isDirectory()) {
			// listFiles returns null when the directory cannot be read, so the loop is skipped
			// then.
			if (sdir.listFiles() != null) {

				File[] files = sdir.listFiles();
				for (File file : files) {
					String fileName = file.getName();
					int n = fileName.length();
					if (n > 4
							&& fileName.substring(n - 4, n).toLowerCase()
									.equals(".zip")) {
						nbrDelete++;
						file.delete();
					}
				}
			}
		}

		AxLog.d("LogfileRequest.deleteAllOldCompressFile(): Number of file delete = "
				+ nbrDelete);
	}

	/**
	 * Returns true whatever happens; the native clear result is read through getRequestResult.
	 */
	public boolean ClearLog() {
		deleteAllOldCompressFile();

		logfileRequestResult = AxUtils.axClearLogFile();

		return true;
	}

	/**
	 * True only when the logcat dump succeeded and the native upload returned 0.
	 */
	public boolean UploadLog() {
		if (dumpLogcatOutput()) {
			logfileRequestResult = AxUtils.axUploadLogFile(logfileRequestReason);
		} else {
			AxLog.w("LogfileReuqest.UploadLog(): Failed to dump logcat output. Log not uploaded.\n");
			logfileRequestResult = -1; // Failed to dump the log cat output.
		}
		return logfileRequestResult == 0;
	}

	/**
	 * Removes stale zips first so the new attachment is the only one left; the return is always
	 * true and the real outcome is in getRequestResult.
	 */
	public boolean SendLogByEmail() {
		deleteAllOldCompressFile();

		if (dumpLogcatOutput()) {
			logfileRequestResult = AxUtils.axSendLogFileByEmail(logfileRequestReason);
		} else {
			AxLog.w("LogfileReuqest.SendLogByEmail(): Failed to dump logcat output. Log not emailed.\n");
			logfileRequestResult = -1; // Failed to dump the log cat output.
		}
		return true;
	}

	public static boolean completeSendLogByEmail(String defaultEmailAddr,
			String sourceTXT, String logDirectory) {
		boolean result = false;

		// Feedback sends use the fixed support address; otherwise a non-empty configured support
		// address replaces defaultEmailAddr.
		String configEmailAddr = defaultEmailAddr;
		if (sendLogFromFeedback) {
			configEmailAddr = "support@logs.example";
		} else {
			String userEmailAddr = configMgr.getStringValue(
					configMgr.RAConfigGroupCommon,
					configParams.RA_S_SUPPORT_EMAIL_ADDRESS);
			if (!TextUtils.isEmpty(userEmailAddr)) {
				configEmailAddr = userEmailAddr;
			}
		}

		// A preset subject always goes to the default support address
		String toEmailAddr = "support@logs.example";

		// A preset subject keeps the fixed support address; with no preset the built subject is
		// used and the email goes to the address chosen above.
		try {
			String subject = getSendLogSubjectEmail();
			if (subject == null) {
				subject = getEmailSubject();
				toEmailAddr = configEmailAddr;
			}

			String message;
			if (sendLogFromFeedback) {
				message = FeedbackManager.getBodyMessage();
			} else {
				message = getEmailSubject();
			}

			String title = mContext.getString(R.string.email_chooser_title);

			// Cleared only after the subject and body have read the flag; clearing it earlier
			// would turn a feedback send into a settings-style email.
			LogfileRequest.setLogSendedFromFeedback(false);

			// Zip log file into .zip file
			int BUFFER = 128 * 1024;
			File in = new File(sourceTXT);
			String attachFileName = getAttachFileName();
			File out = new File(RAD_LOG_DIRECTORY + "/" + attachFileName
					+ ".zip");
			File directoryTmp = new File(out.getParent());
			directoryTmp.mkdirs();
			if (in.exists()) {
				byte data[] = new byte[BUFFER];
				BufferedInputStream bi = new BufferedInputStream(
						new FileInputStream(in), BUFFER);
				ZipOutputStream zout = new ZipOutputStream(
						new BufferedOutputStream(new FileOutputStream(out)));
				// Closing zout also finishes the single entry, so both streams are closed even if
				// a read or write fails.
				try {
					// The zip holds one entry named after the same base name as the zip, with
					// ".txt" in place of ".zip".
					String entryName = attachFileName + ".txt";
					ZipEntry entry = new ZipEntry(entryName);
					zout.putNextEntry(entry);
					int count;
					while ((count = bi.read(data, 0, BUFFER)) != -1) {
						zout.write(data, 0, count);
					}
				} finally {
					bi.close();
					zout.close();
				}
			} else {
				AxLog.w("LogFileRequest.completeSendLogByEmail(): Log file not found. sourceTXT=%s\n",
						sourceTXT);
			}

			ArrayList<Uri> mUris = new ArrayList<Uri>();

			File file = new File(RAD_LOG_DIRECTORY + "/" + attachFileName
					+ ".zip");
			// The authority must match the FileProvider declared for the app, or getUriForFile
			// throws and the method returns false.
			Uri attachmentUri = FileProvider
					.getUriForFile(mContext, "com.belneza.connect.provider",
							file);
			mUris.add(attachmentUri);

			Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			sendIntent.setType("message/rfc822");
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { toEmailAddr });
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			sendIntent.putExtra(Intent.ACTION_ATTACH_DATA, message);
			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUris);

			// The chooser starts only with a Context and when SyncHttp is not cancelled; only then
			// is the result true. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
			if (mContext != null && !SyncHttp.isCancelled) {
				result = true;
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(Intent.createChooser(sendIntent, title));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			AxLog.w("LogFileRequest.completeSendLogByEmail(): send failed - ex=%s\n",
					ex.getMessage());
			result = false;
		}

		return result;
	}

	/**
	 * Runs "logcat -d", which dumps the current log and exits, into a temporary file while
	 * counting characters, then copies only the tail into LogCat.txt. Requires
	 * RegisterService.getService() to be non-null.
	 */
	private boolean dumpLogcatOutput() {
		boolean result = true; // Assume success

		LOGCAT_FILE_PATH = RegisterService.getService().getFilesDir()
				.toString()
				+ "/LogCat.txt";

		try {
			File logFile = new File(LOGCAT_FILE_PATH);
			File tempFile = new File(RegisterService.getService().getFilesDir()
					.toString() + "/LogCattemp.txt");

			Process process = Runtime.getRuntime().exec("logcat -d");
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			int nbrBytes = 0;

			try {
				FileWriter tempWriter = new FileWriter(tempFile);
				try {
					String line = null;
					while ((line = bufferedReader.readLine()) != null) {
						tempWriter.write(line);
						tempWriter.write("\n");
						// Each line counts its length plus one for the added newline; the total is
						// characters, not bytes.
						nbrBytes += line.length() + 1;
					}
				} finally {
					tempWriter.close();
				}
			} finally {
				bufferedReader.close();
			}

			if (logFile.exists()) {
				logFile.deleteOnExit();
				logFile.createNewFile();
			}

			FileReader tempReader = new FileReader(tempFile);
			try {
				// FileWriter truncates LogCat.txt, so each dump replaces the previous one.
				FileWriter logWriter = new FileWriter(logFile);
				try {
					final int MAX_COPY_CHARS = 4096; // 2**12
					// E.g. 1,500,000 counted characters skips 1,500,000 − 1,048,576 = 451,424,
					// keeping the last 1,048,576.
					if (nbrBytes > MAX_LOGCAT_SIZE) {
						tempReader.skip(nbrBytes - MAX_LOGCAT_SIZE);
					}

					char[] logChars = new char[MAX_COPY_CHARS];
					int n;
					while ((n = tempReader.read(logChars, 0, MAX_COPY_CHARS)) != -1) {
						logWriter.write(logChars, 0, n);
					}
				} finally {
					logWriter.close();
				}
			} finally {
				tempReader.close();
			}

			// The temporary file is removed only on success; any IOException jumps past this and
			// returns false.
			tempFile.delete();
		} catch (IOException e) {
			AxLog.e("LogfileRequest.dumpLogcatOutput(): Failed. e=%s\n", e);
			result = false;
		}

		return result;
	}

	/**
	 * Builds "<settings-subject> <user>'s  <model>", or the feedback subject when the flag is set;
	 * user and model come from ProvisionActivity when it is the Context, else from config. An
	 * empty user name gets no "'s ".
	 */
	private static String getEmailSubject() {
		String subject;

		String userName;
		String deviceName;
		if (mContext instanceof ProvisionActivity) {
			userName = ((ProvisionActivity) mContext).getUsername();
			deviceName = AxDevice.getDeviceModelName();
		} else {
			userName = configMgr.getStringValue(configMgr.RAConfigGroupCommon,
					configParams.RA_S_RAMP_USR_ID, "");
			deviceName = configMgr.getStringValue(
					configMgr.RAConfigGroupCommon,
					configParams.RA_S_RAMP_DEV_MODEL, "");
		}

		if (!TextUtils.isEmpty(userName))
			userName += "'s ";

		subject = mContext.getString(R.string.sendlog_subject_from_setting)
				+ " " + userName + " " + deviceName;

		if (isLogSendedFromFeedback()) {
			subject = mContext.getString(R.string.sendlog_subject_from_feedback)
					+ " " + userName + " " + deviceName;
		}

		return subject;
	}

	/**
	 * Produces "CMC." followed by each non-empty part plus a dot, then a timestamp in the
	 * EEE_MMM_dd_yyyy_HH_mm_ss pattern and the default locale, e.g. "CMC.ann.Model.<timestamp>";
	 * the phone part is only read from config, so it is empty when ProvisionActivity is the
	 * Context.
	 */
	private static String getAttachFileName() {
		String name = "";
		String userName = "";
		String userPhone = "";

		String userCurrentTime = "";
		String deviceName = "";

		if (mContext instanceof ProvisionActivity) {
			userName = ((ProvisionActivity) mContext).getUsername();
			deviceName = AxDevice.getDeviceModelName();
		} else {
			userName = configMgr.getStringValue(configMgr.RAConfigGroupCommon,
					configParams.RA_S_RAMP_USR_ID, "");
			userPhone = configMgr.getStringValue(
					configMgr.RAConfigGroupCallControl,
					configParams.RA_S_CC_LINE1_NUMBER, "");
			deviceName = configMgr.getStringValue(
					configMgr.RAConfigGroupCommon,
					configParams.RA_S_RAMP_DEV_MODEL, "");
		}

		if (!TextUtils.isEmpty(userName))
			userName += ".";
		if (!TextUtils.isEmpty(userPhone))
			userPhone += ".";
		if (!TextUtils.isEmpty(deviceName))
			deviceName += ".";
		userCurrentTime = new SimpleDateFormat("EEE_MMM_dd_yyyy_HH_mm_ss")
				.format(Calendar.getInstance().getTime());

		name = "CMC." + userName + userPhone + deviceName + userCurrentTime;

		return name;
	}
}
