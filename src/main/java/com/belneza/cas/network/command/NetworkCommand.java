package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.ILogger;
import com.belneza.cas.network.InvalidCASCredentialsException;
import com.belneza.connect.RADialer;
import com.belneza.connect.calendar.CalendarUtils;
import com.belneza.connect.search.SearchEntry;
import com.belneza.connect.util.DateTimeFormatUtil;

import java.util.Calendar;
import java.util.Date;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * A CAS command. This class is intended to be subclassed for each separate command.
 * Each instance represents a command.
 * 
 */
public abstract class NetworkCommand extends Thread {
	/** What to set response code to for a successful result from the CAS. */
	public static final int kCASSuccessReturn = 0;
	
	/** What to set response code to for a failure result from the CAS. */
	public static final int kCASErrorReturn = -1;
	
	/** The maximum number of errors the system will tolerate before giving up. */
	public static final int kMaxErrPerCommand = 100;
	
	////////////////////////////////////////////////////////////
	// Common values used by multiple network commands
	////////////////////////////////////////////////////////////
	/** What command was used to make this result. */
	public static final String kCmdResponseCommand = "cmd";
	
	/** Not initialized yet. */
	public static final int kCmdUnknown = 0;
	
	/** Result is for the NormalizeCommand. */
	public static final int kCmdNormalize = 1;
	
	/** Result is for the StatusCommand. */
	public static final int kCmdStatus = 2;
	
	/** Result is for the VoicemailGetCommand. */
	public static final int kCmdVoicemailGet = 3;
	
	/** Result is for the VoicemailPlayCommand. */
	public static final int kCmdVoicemailPlay = 4;

	/** Result is for the VoicemailMoveCommand. */
	public static final int kCmdVoicemailMove = 5;

	/** Result is for the VoicemailPrepareForPlayCommand. */
	public static final int kCmdVoicemailPrepare = 6;

	/** Result is for the VoicemailSubscribeCommand. */
	public static final int kCmdVoicemailSubscribe = 7;

	/** Result is for the VoicemailSetHeardCommand. */
	public static final int kCmdVoicemailSetHeard = 8;

	/** Result is for the CallCommand. */
	public static final int kCmdCall = 9;

	/** Result is for the HistoryGetCommand. */
	public static final int kCmdHistoryGet = 10;

	/** Result is for the HistoryDeleteCommand. */
	public static final int kCmdHistoryDelete = 11;

	/** Result is for the SetEACommand. */
	public static final int kCmdSetEA = 12;

	/** Result is for the SetCHMCommand. */
	public static final int kCmdSetCHM = 13;

	/** Result is for the MissedCallResetCommand. */
	public static final int kCmdMissedCallReset = 14;

	/** Result is for the GetEventsCommand. */
	public static final int kCmdGetEvents = 15;
	
	/**Result is for ConferenceCommand */
	public static final int kCmdConferences= 16;

	/** Result is for the voicemail search. */
	public static final int kCmdVoicemailSearch = 17;

	/** Result is for the UIM subscription. */
	public static final int kCmdSubcribeUIM = 40;
	/** Result is for the GetContactsCommand. */
	public static final int kCmdGetContactsUIM = 30;
	/** Result is for getting the UIM groups. */
	public static final int kCmdGetGroupsUIM = 31;
	/** Result is for the SetGroupMembers. */
	public static final int kCmdSetGroupMembersUIM = 32;
	/** Result is for the CreateBuddyContactAddFavoriteUIM. */
	public static final int kCmdCreateBuddyContactAddFavoriteUIM = 33;

	/** The result has a status attribute. */
	public static final String kCmdResponseStatus = "cmdStatus";
	
	/** Generic failure for all commands. */
	public static final int kCmdResponseFailureUnknown = -1;
	
	/** Everything is a-okay. */
	public static final int kCmdResponseSuccess = 0;

	/** Network related error? */
	public static final int kCmdResponseFailureNetwork = -2;

	/** Session related error? */
	public static final int kCmdResponseFailureSession = -3;

	/** Asked for a command to do something. Nothing else besides setup was done. */
	public static final int kCmdResponseFailureNotRun = -4;

	/** Bad parameters passed to processor component. */
	public static final int kCmdResponseFailureBadParams = -5;

	/** The command could not be completed because it was executed on the wrong server. */
	public static final int kCmdResponseFailureHomeServer = -6;

	/** CAS Error ***/
	public static final int kCmdResponseFailureCASError = -7;
	
	////////////////////////////////////////////////////////////
	// Common values used by more than one CAS command
	////////////////////////////////////////////////////////////
	/** Everything is a-okay. Process the command fully. */
	public static final int kNetworkStatusSuccess = 0;

	/** Session related error? Re-initiate the session. */
	public static final int kNetworkStatusFailSession = kCmdResponseFailureSession;

	/** Asked for a command to do something. Nothing else besides setup was done.
	 * Initiate the command. */
	public static final int kNetworkStatusFailNotRun = kCmdResponseFailureNotRun;
	
	/** Bad parameters passed to processor component. return an error. */
	public static final int kNetworkStatusFailBadParameters = kCmdResponseFailureBadParams;

	/** The command could not be completed because it was executing on the wrong server. */
	public static final int kNetworkStatusFailHomeServerChanged = kCmdResponseFailureHomeServer;

	/** Server is compatible. */
	public static final int kServerCompatibilityNormal = 0;

	/** Server should be upgraded. */
	public static final int kServerCompatibilityShouldUpgrade = 1;

	/** Server must be upgraded. */
	public static final int kServerCompatibilityMustUpgrade = 2;
	
    /** One day. In milli-seconds. */
    private final static int k24_HOURS_IN_MSECS = (1000 * 60 * 60 * 24);
    
    /** One week. In milli-seconds. */
    private final static int kWEEK_IN_MSECS = (k24_HOURS_IN_MSECS * 7);
    
   	/** Whether the command is aborting. */
    private volatile boolean aborting = false;

    /**
     * Constructor.
     */
    protected NetworkCommand() {
    	// Nothing to do here
    }

    /**
     * Get a timestamp suitable for use in the CAS protocol.
     * @return The timestamp.
     */
    protected String getTimestamp() {
    	// Milliseconds since the epoch as a decimal string; 1500 ms gives "1500".
    	return Long.toString(new Date().getTime());
    }
    
    /**
     * Is the command aborting?
     * @return been told to abort, ie, the GUI will never care about the result again
     */
    public boolean isAborting() {
        return aborting;
    }

    /**
     * Tell the background thread not to process any more results and to die as
     * proscribed. Does nothing if thread is dead.
     */
    public void abort() {
        // A thread that has finished or was never started is left alone, and isAborting() keeps
        // returning false for it.
        if (!this.isAlive()) {
            return;
        }
        // The flag is set before the interrupt, so a callback that runs after the interrupt
        // already sees it.
        aborting = true;
        interrupt();
    }

    /**
     * Handle success. Needs to be overridden by sub-class to do the right thing.
     * @param result The successful response from the server.
     */
    public abstract void onSuccess(JSONObject result);

    /**
     * Handle failure. Needs to be overridden by sub-class to do the right thing.
     * @param ex What went wrong.
     */
    public abstract void onFailure(CASException ex);
 
	/**
	 * Throw a CASException object if the response returned by the CAS showed an error.
	 * @param casResponse The return category from the CAS.
	 * @param logger A logger to send any problems to.
	 * @throws CASException If the return category from the CAS showed an error. 
	 * This is the only way to signal an error from this method.
	 */
	public static void throwCASExceptionOnError(JSONObject casResponse, ILogger logger) throws CASException {
		// "error" is checked before "response"; a non-negative error returns at once without
		// looking at "response".
		if (casResponse.has("error")) {
			try {
				int errorCode = casResponse.getInt("error");
				if (errorCode >= 0) {
					return;
				}
				// Check whether this is the invalid cas credentials error.
				if (errorCode == -33 && casResponse.has("error-key") && casResponse.getString("error-key").equals("invalid_session")) {
					logger.d("NetworkCommand.throwCASExceptionOnError()", "Throwing InvalidCASCredentialsException. errorCode=" + errorCode);
					InvalidCASCredentialsException newEx = new InvalidCASCredentialsException();
					newEx.setErrorCode(errorCode);
					throw newEx;
				} else {
					// For example, error -5 with error-message "bad" gives "Error -5: bad".
					String message = "Error " + errorCode;
		        	if (casResponse.has("error-message")) {
		    			message += ": " + casResponse.getString("error-message");
		    		}
		        	logger.d("NetworkCommand.throwCASExceptionOnError()", "Throwing CASException. message=" + message + " errorCode=" + errorCode);
		        	// For -29 and -2 the exception carries an empty message, while the log line
		        	// above still has the full text.
		        	if (errorCode == -29 || errorCode == -2) {
		        		message = ""; // Don't show this to the user.
		        	}
			    	CASException newEx = new CASException(message);
					newEx.setErrorCode(errorCode);
					throw newEx;
				}
			} catch (JSONException jex) {
				logger.w("NetworkCommand.throwCASExceptionOnError()", "Exception when parsing JSON. e=" + jex.toString());
				// A non-integer "error" value becomes a CASException wrapping the JSONException,
				// so callers only need to catch CASException.
				throw new CASException(jex);
			}
		}
		
		if (casResponse.has("response")) {
			try {
				int responseCode = casResponse.getInt("response");
				if (responseCode >= 0) {
					return;
				}
		        String message = "Error " + responseCode;
		        logger.d("NetworkCommand.throwCASExceptionOnError()", "Throwing CASException. message=" + message);
		    	CASException newEx = new CASException(message);
		    	// Codes from "response" are stored with setResponseCode and codes from "error"
		    	// with setErrorCode, so callers can tell the two apart.
		    	newEx.setResponseCode(responseCode);
		    	throw newEx;
			} catch (JSONException jex) {
				logger.w("NetworkCommand.throwCASExceptionOnError()", "Exception when parsing JSON. e=" + jex.toString());
				throw new CASException(jex);
			}
		}
		
		// If no (integer) error OR response keys were found, no worries; we don't have a real CAS error.
		return;
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// Helper functions
	///////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Convert a unix time (in msecs) to an apple-time (used by the UI).
	 * @param timeMSecs The unix time in milli-seconds.
	 * @return The string representation of the apple-time corresponding to the inputTime. 
	 */
	protected static String getAppleTime(long timeMSecs) {	
		Calendar calendar = Calendar.getInstance();
		Date todayDate = new Date();
		calendar.setTime(todayDate);
		todayDate = calendar.getTime();
		// Hour, minute, second and millisecond are cleared to give the start of today, in the
		// default time zone.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long todayBeginMSecs = calendar.getTime().getTime();

		Date inputDate = new Date();
		inputDate.setTime(timeMSecs);
		calendar.setTime(inputDate);
		inputDate = calendar.getTime();
		long inputMSecs = inputDate.getTime();

		String appleTime = "";
		// Times after the start of today use a 12-hour clock, for example 13:05 gives "1:05 pm".
		if (inputMSecs > todayBeginMSecs) {
	         // Today
	         int hour = calendar.get(Calendar.HOUR_OF_DAY);
	         int min = calendar.get(Calendar.MINUTE);

	         String merid;
	         if (hour >= 12){
	           merid = " pm";
	         } else {
	           merid = " am";
	         }

	         String minStr;
	         if (min >= 10){
	           minStr = "" + min;
	         } else {
	           minStr = "0" + min;
	         }
	         // Hour 0 becomes 12 am and hour 12 becomes 12 pm.
	         hour = hour%12;
	         if (hour == 0) {
	           hour = 12; // midnight is 12am, noon is 12pm
	         }
	         appleTime = hour + ":" + minStr + merid;   
	      }
	      else if (inputMSecs > todayBeginMSecs-k24_HOURS_IN_MSECS) {
	         // Yesterday
	         appleTime = "Yesterday";
	      }
	      else if (inputMSecs > todayBeginMSecs-kWEEK_IN_MSECS) {
	          // Within the last week.
	    	  int day = calendar.get(Calendar.DAY_OF_WEEK);
	    	  switch (day) {
	    	  case Calendar.SUNDAY:
	    		  appleTime = "Sunday";
	    		  break;
	    	  case Calendar.MONDAY:
	    		  appleTime = "Monday";
	    		  break;
	    	  case Calendar.TUESDAY:
	    		  appleTime = "Tuesday";
	    		  break;
	    	  case Calendar.WEDNESDAY:
	    		  appleTime = "Wednesday";
	    		  break;
	    	  case Calendar.THURSDAY:
	    		  appleTime = "Thursday";
	    		  break;
	    	  case Calendar.FRIDAY:
	    		  appleTime = "Friday";
	    		  break;
	    	  case Calendar.SATURDAY:
	    		  appleTime = "Saturday";
	    		  break;
	    	  }
	      } else {
	          // Some time ago.
	          int month = calendar.get(Calendar.MONTH);
	          int days = calendar.get(Calendar.DAY_OF_MONTH);
	          int year = calendar.get(Calendar.YEAR);
	          String dayStr;
	          if (days >= 10){
	        	  dayStr = "" + days;
	          } else {
	        	  dayStr = "0" + days;
	          }
	          // Calendar.MONTH is zero-based, hence the +1; only the day is zero-padded, so March
	          // 5 gives "3/05/" followed by the year.
	          appleTime = "" + (month+1) + "/" + dayStr + "/" + year;
	      }
	      return appleTime; 
	}

	//////////////////////////////////////////////////
	// VoicemailEntry
	//////////////////////////////////////////////////
    /**
     * Class to hold the unique-to-the-client voicemail information.
     * 
     */
    public final class VoicemailEntry extends SearchEntry {
        /** The voicemail message ID. */
    	private String mMsgId = "";
    	
    	/** The duration of the voicemail in milliseconds. */
    	private long mDuration = 0;
    	
    	/** The flags of the voicemail. */
    	private int mFlags = 0;
    	
    	/** The folder the voicemail is contained in. */
    	private String mFolder = "";
    	
    	/** The caller name. */
    	private String mCallerName = "";
    	
    	/** The caller phone number. */
    	private String mCallerNumber = "";
    	
    	/** The caller canonical number. */
    	private String mCallerCanonicalNumber = "";
    	
    	/** The subject. */
    	private String mSubject = "";

    	/** 
    	 * Constructor for VoicemailEntry. 
         * @param msgId the unique msg id of the VM.
         * @param time the time received
         * @param duration the duration of the msg
         * @param flags the flags of the message.
    	 */
    	public VoicemailEntry(String msgId, long time, long duration, int flags, String folder, 
    			String callerName, String callerNumber, String callerCanonicalNumber, String subj)
    	{
    		mMsgId = msgId;
    		mDuration = duration;
    		mFlags = flags;
    		// mTimeMsecs is inherited from SearchEntry; the display getters below format it.
    		mTimeMsecs = time;
    		mFolder = folder;
    		mCallerName = callerName;
    		mCallerNumber = callerNumber;
    		mCallerCanonicalNumber = callerCanonicalNumber;
    		mSubject = subj;
    	}

        /**
         * Gets the DisplayRelativetime.
         * @return the time received, relative to now.
         */
        public String getDisplayRelativeTime() {
        	return CalendarUtils.getRelativeTimeString(RADialer.getInstance(), mTimeMsecs);
        }
        
        /**
         * Gets the DisplayFullDateTime.
         * @return the full date and time received.
         */
        public String getDisplayFullDateTime() {
        	return DateTimeFormatUtil.millisecondsToVMFullDateTimeString(mTimeMsecs);
        }
        
        /**
         * Gets the durationStr
         * @return the durationStr
         */
        public String getDurationStr() {
        	// The duration is kept in milliseconds and divided down to whole seconds, so 65,500 ms
        	// is formatted as 65 seconds.
        	return CalendarUtils.formatDuration(mDuration / 1000);
        }

        /**
         * Get the msg-id string.
         * @return the msg id string.
         */
       public String getMsgId(){
    	   return mMsgId;
       }

        /**
         * Gets the duration.
         * @return the duration of this voice mail.
         */
        public long getDuration() {
            return mDuration;
        }

        /**
         * Gets the flags.
         * @return the flags for this voice mail.
         */
        public int getFlags() {
            return mFlags;
        }

        /**
         * Sets the flags.
    	 * @param flags the flags for this voice mail.
         */
        public void setFlags(int flags) {
    	   // Flags are the only value that can change after construction.
    	   mFlags = flags;
        }

        /**
         * Gets the folder.
         * @return the folder for this voice mail.
         */
        public String getFolder() {
            return mFolder;
        }

        /**
         * Gets the callerName.
         * @return the callerName for this voice mail.
         */
        public String getCallerName() {
            return mCallerName;
        }

        /**
         * Gets the callerNumber.
         * @return the callerNumber for this voice mail.
         */
        public String getCallerNumber() {
            return mCallerNumber;
        }

        /**
         * Gets the callerCanonicalNumber.
         * @return the callerCanonicalNumber for this voice mail.
         */
        public String getCallerCanonicalNumber() {
            return mCallerCanonicalNumber;
        }

        /**
         * Gets the subject.
         * @return the subject for this voice mail.
         */
        public String getSubject() {
            return mSubject;
        }

        /**  Defined for debugging.
        * @return String represenaion of the VoicemailEntry.
        */
        public String toString() {

            // The relative time is computed at call time, so the same entry can print differently
            // later.
            return "VM[id=" + getMsgId() + ", displaytime=" + getDisplayRelativeTime() + ", dur=" + getDurationStr() 
            	+ ", flags=" + getFlags() + ", folder=" + getFolder() + ", callerName=" + getCallerName()
            	+ ", callerNum=" + getCallerNumber() + ", callerNo2=" + getCallerCanonicalNumber()
            	+ ", subject=" + getSubject() + "]";
        }
    }
}
