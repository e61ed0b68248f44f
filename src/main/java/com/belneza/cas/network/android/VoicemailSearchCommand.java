/*
 * Sends a batch of JSON requests to the server and filters the voicemail summaries in the reply
 * against a search string. searchForVoicemail normalizes the text, picks match-all, phone-number
 * or sender-name matching, builds the array with createCommand and calls start; run then hands the
 * array to ProcessCAS.runFG. onSuccess finds the "vm"/"get-msgs-summaries" entry in the reply,
 * maps column names to positions from its header row, turns each later row into a VoicemailEntry
 * and keeps those that matchVoicemail accepts. The search fields set in searchForVoicemail are
 * read later by the matchers, so they must be set before the reply arrives.
 */
package com.belneza.cas.network.android;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;
import com.belneza.cas.network.command.NetworkCommand;

import java.util.Vector;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public final class VoicemailSearchCommand extends NetworkCommand
{
	
	/**
	 * Kept by stripSeparators through isNonSeparator, but formatPhoneNumber drops it again because
	 * isDialable rejects it, so "555,123" ends up as "555123".
	 */
	public static final char PAUSE			= ',';
	
	public static final char WAIT			= ';';
	
	protected ISessionHost mHost;
	protected ICASResponseListener mListener;
	
	/**
	 * Trimmed, lowercased search text, or null when none was given.
	 */
	private String mSearchString;
	private JSONArray mCommands;
	/**
	 * True only when the search text is made up solely of characters that formatPhoneNumber keeps
	 * unchanged.
	 */
	private boolean mIsPhoneNumberSearch;
	private boolean mSearchAll;
	
	public void searchForVoicemail (ISessionHost aHost, ICASResponseListener aListener, String searchText)
	{
		mHost = aHost;
		mListener = aListener;
		if (searchText != null)
		{
			// Lowercasing here lets the sender-name matcher compare against a lowercased name
			// without regard to case.
			searchText = searchText.trim().toLowerCase();
		}
		mSearchString = searchText;
		
		// Null, or text that is empty after trimming, makes every voicemail match.
		mSearchAll = (mSearchString == null || mSearchString.length() == 0);
		// The text counts as a number only if formatting leaves it unchanged: "+1555" stays
		// "+1555" and is a number search, while "555-1234" becomes "5551234", differs, and so is
		// matched only by sender name.
		mIsPhoneNumberSearch = (!mSearchAll && mSearchString.equals(formatPhoneNumber(mSearchString)));
		
		try
		{
			// If building fails, the error is logged and start is never called, so no request goes
			// out and the listener is not called.
			mCommands = createCommand();
		}
		catch (Exception e)
		{
			mHost.getLogger().e("VoicemailSearchCommand.searchForVoicemail()", "Exception when making JSON command. mCommands='" + mCommands + "' e=" + e);
			return;
		}
			
		this.start();
	}
	
	public void run()
	{
		mHost.getLogger().d("VoicemailSearchCommand.run()", "mCommand=" + mCommands.toString());
		// The whole request array is sent as one serialized string, and this command is passed
		// along with it.
		ProcessCAS.runFG(mHost, this, mCommands.toString());
	}

	public void onSuccess (JSONObject response)
	{
		// While aborting, the reply is dropped and the listener is not called.
		if (isAborting())
		{
			return;
		}
		
		try
		{
			CASResult result = new CASResult();
			result.put("cmd", 17);
			// Stays at -7 unless a summaries entry appears in the reply, in which case it becomes
			// 0.
			int searchStatus = -7;
			
			// Entries are recognized by topic and message rather than by position, so replies to
			// the other requests in the batch are skipped.
			JSONArray array = response.getJSONArray("array"); 
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject object = array.getJSONObject(i);
				String topic = object.getString("topic");
				String message = object.getString("message");
				
				if ("vm".equalsIgnoreCase(topic) && "get-msgs-summaries".equalsIgnoreCase(message))
				{
					searchStatus = 0;
					
					// A CASException thrown here skips the rest and reaches commandResponseFail
					// through the catch below, so no result is sent.
					throwCASExceptionOnError(object, mHost.getLogger());

					Vector vmRecords = new Vector();
					
					// Every index defaults to 0, so a column absent from the header row is read
					// from column 0 instead.
					int vmMessageFlagsIndex = 0;
					int vmSenderCanonicalIndex = 0;
					int vmSenderNumberIndex = 0;
					int vmSenderNameIndex = 0;
					int vmFolderIndex = 0;
					int vmReceivedTimestampIndex = 0;
					int vmDurationMSecIndex = 0;
					int vmMessageIDIndex = 0;
					int vmSubjectIndex = 0;
					
					// The positions of "response" and "vm-messages" are looked up in the name
					// order, because toJSONArray(keys) returns values in the same order as keys.
					JSONArray keys = object.names();
					int responseIndex = 0, vmMessagesIndex = 0;
					
					for (int iKey = 0; iKey < keys.length(); iKey++)
					{
						String key = keys.getString(iKey);
						
						if (key.equalsIgnoreCase("response"))
						{
							responseIndex = iKey;
						}
						else if (key.equalsIgnoreCase("vm-messages"))
						{
							vmMessagesIndex = iKey;
						}
					}						
					
					JSONArray summaryRecord = object.toJSONArray(keys);
					
					// Rows are parsed only when the response code is 0; otherwise an empty
					// vmRecords list is still put into the result.
					if (summaryRecord.getInt(responseIndex) == 0)
					{
						JSONArray voicemailMessages = summaryRecord.getJSONArray(vmMessagesIndex);
						
						// the first row holds the column names
						JSONArray entryKeys = voicemailMessages.getJSONArray(0);

						// Header names are compared without regard to case, and unknown columns
						// are ignored.
						for (int i1 = 0; i1 < entryKeys.length(); i1++)
						{
							String key = entryKeys.getString(i1);
							if (key.equalsIgnoreCase("msg-id"))
							{
								vmMessageIDIndex = i1;
							}
							else if (key.equalsIgnoreCase("dur-msec"))
							{
								vmDurationMSecIndex = i1;
							}
							else if (key.equalsIgnoreCase("vm-folder"))
							{
								vmFolderIndex = i1;
							}
							else if (key.equalsIgnoreCase("rcvd-timestamp"))
							{
								vmReceivedTimestampIndex = i1;
							}
							else if (key.equalsIgnoreCase("sender-name"))
							{
								vmSenderNameIndex = i1;
							}
							else if (key.equalsIgnoreCase("sender-number"))
							{
								vmSenderNumberIndex = i1;
							}
							else if (key.equalsIgnoreCase("sender-canonical"))
							{
								vmSenderCanonicalIndex = i1;
							}
							else if (key.equalsIgnoreCase("msg-flags"))
							{
								vmMessageFlagsIndex = i1;
							}
							else if (key.equalsIgnoreCase("subject"))
							{
								vmSubjectIndex = i1;
							}
						}

						// A missing or wrongly typed cell makes a get call throw JSONException,
						// which the outer catch turns into a CASException failure for the whole
						// search.
						for (int i1 = 1; i1 < voicemailMessages.length(); i1++)
						{
							JSONArray vmRecord = voicemailMessages.getJSONArray(i1);
							
							String messageID = vmRecord.getString(vmMessageIDIndex);
							long receivedTimeStamp = vmRecord.getLong(vmReceivedTimestampIndex);
							long durationMSec = vmRecord.getLong(vmDurationMSecIndex);
							int messageFlags = vmRecord.getInt(vmMessageFlagsIndex);
							String folder = vmRecord.getString(vmFolderIndex);
							String senderName = vmRecord.getString(vmSenderNameIndex);
							String senderNumber = vmRecord.getString(vmSenderNumberIndex);
							String canonicalNumber = vmRecord.getString(vmSenderCanonicalIndex);
							String subject = vmRecord.getString(vmSubjectIndex);
							
							VoicemailEntry entry = new VoicemailEntry(messageID, receivedTimeStamp, durationMSec, messageFlags, folder, senderName, senderNumber, canonicalNumber, subject);

							matchVoicemail(vmRecords, entry);
						}
					}
					
					// If a second summaries entry matched, its list would replace this one.
					result.put("vmRecords", vmRecords);
				}
			}
			
			result.put("cmdStatus", searchStatus);
			mListener.commandResponseSuccess(result);
		}
		catch (CASException e)
		{
			mListener.commandResponseFail(e);
		}
		catch (Exception e)
		{
			// Any other exception is wrapped in a CASException so the listener receives a single
			// failure type.
			mListener.commandResponseFail(new CASException(e));
		}
	}

	public void onFailure (CASException e)
	{
		if (isAborting())
		{
			return;
		}

		mListener.commandResponseFail(e);
	}
	
	/**
	 * Requests are added in a fixed order: get-active-chm, the optional system config request,
	 * get-server-version, get-ext-props, get-online and finally get-msgs-summaries, which is the
	 * only reply onSuccess reads. Each request calls getSequenceID and getTimestamp on its own.
	 */
	private JSONArray createCommand () throws JSONException
	{
		String identification = mHost.getClientID();

		JSONArray commands = new JSONArray();
		
		JSONObject getActiveChm = new JSONObject();

		getActiveChm.put("topic", "config");
		getActiveChm.put("message", "get-active-chm");
		getActiveChm.put("self-identification", identification);
		getActiveChm.put("timestamp", getTimestamp());
		getActiveChm.put("sequence-id", mHost.getSequenceID());
		commands.put(getActiveChm);
		
		// The config request with its list and read actions is added only when there is an active
		// session whose userDn is not null.
		if (mHost.getActiveSession() != null)
		{
			String userDN = mHost.getActiveSession().userDn;
			
			if (userDN != null)
			{
				JSONObject userConfigurationCommand = new JSONObject();
				JSONArray actions = new JSONArray();
				
				JSONObject listCommand = new JSONObject();
				JSONObject listKey = new JSONObject();
				listKey.put("UserDN", userDN);
				listCommand.put("key", listKey);
				listCommand.put("action", "list");
				listCommand.put("object", "ExternalExtension");
				actions.put(listCommand);

				JSONObject readCommand = new JSONObject();
				JSONObject readKey = new JSONObject();
				readKey.put("UserDN", userDN);
				readCommand.put("key", readKey);
				readCommand.put("action", "read");
				readCommand.put("object", "DNFollowDestination");
				actions.put(readCommand);

				JSONObject readCommand1 = new JSONObject();
				JSONObject readKey1 = new JSONObject();
				readKey1.put("UserDN", userDN);
				readCommand1.put("key", readKey1);
				readCommand1.put("action", "read");
				readCommand1.put("object", "User");
				actions.put(readCommand1);
				
				JSONObject readCommand2 = new JSONObject();
				JSONObject readKey2 = new JSONObject();
				readKey2.put("UserDN", userDN);
				readCommand2.put("key", readKey2);
				readCommand2.put("action", "read");
				readCommand2.put("object", "Mailbox");
				actions.put(readCommand2);

				userConfigurationCommand.put("topic", "system");
				userConfigurationCommand.put("message", "config");
				userConfigurationCommand.put("actions", actions);				

				userConfigurationCommand.put("self-identification", identification);
				userConfigurationCommand.put("timestamp", getTimestamp());
				userConfigurationCommand.put("sequence-id", mHost.getSequenceID());
				
				if (mHost.getActiveSession().isABCEnabled())
				{
					// The ticket is included only when isABCEnabled returns true.
					userConfigurationCommand.put("ticket", mHost.getActiveSession().abcTicketBase64Encoding());
				}
				commands.put(userConfigurationCommand);
			}
		}
		
		JSONObject getServerVersion = new JSONObject();
		
		getServerVersion.put("topic", "config");
		getServerVersion.put("message", "get-server-version");
		getServerVersion.put("self-identification", identification);
		getServerVersion.put("timestamp", getTimestamp());
		getServerVersion.put("sequence-id", mHost.getSequenceID());
		commands.put(getServerVersion);

		JSONObject getExtensionPropertieslCommand = new JSONObject();
		getExtensionPropertieslCommand.put("topic", "tel");
		getExtensionPropertieslCommand.put("message", "get-ext-props");
		getExtensionPropertieslCommand.put("self-identification", identification);
		getExtensionPropertieslCommand.put("timestamp", getTimestamp());
		getExtensionPropertieslCommand.put("sequence-id", mHost.getSequenceID());
		commands.put(getExtensionPropertieslCommand);

		JSONObject getVoicemailOnlineCommand = new JSONObject();
		getVoicemailOnlineCommand.put("topic", "vm");
		getVoicemailOnlineCommand.put("message", "get-online");
		getVoicemailOnlineCommand.put("self-identification", identification);
		getVoicemailOnlineCommand.put("timestamp", getTimestamp());
		getVoicemailOnlineCommand.put("sequence-id", mHost.getSequenceID());
		commands.put(getVoicemailOnlineCommand);

		JSONObject getVoicemailMessagesSummaries = new JSONObject();
		
		getVoicemailMessagesSummaries.put("topic", "vm");
		getVoicemailMessagesSummaries.put("message", "get-msgs-summaries");
		getVoicemailMessagesSummaries.put("vm-folder", 0);
		getVoicemailMessagesSummaries.put("forward", false);


		getVoicemailMessagesSummaries.put("self-identification", identification);
		getVoicemailMessagesSummaries.put("timestamp", getTimestamp());
		getVoicemailMessagesSummaries.put("sequence-id", mHost.getSequenceID());
		commands.put(getVoicemailMessagesSummaries);

		return commands;
	}

	private boolean matchVoicemail (Vector toAddTo, VoicemailEntry ve)
	{
		boolean yay = false;
		
		// Sender-name matching is tried even for number searches, so "555" can still match a
		// sender named "555 Office" when the number does not contain it. mSearchAll short-circuits
		// first, which keeps mSearchString non-null in both matchers.
		if (mSearchAll || (mIsPhoneNumberSearch && matchVoicemailByNumber(ve)) || matchVoicemailBySenderName(ve))
		{
			yay = true;
		}
		
		if (yay)
		{
			toAddTo.addElement(ve);
		}

		return yay;
	}

	private boolean matchVoicemailByNumber (VoicemailEntry ve)
	{
		// Both sides are reduced to dialable characters before a substring test: "+1 (555)
		// 123-4567" becomes "+15551234567", which contains the search "1234". A null canonical
		// number gives null and no match.
		String tm = formatPhoneNumber(ve.getCallerCanonicalNumber());
		String sn = formatPhoneNumber(mSearchString);
		return (tm != null && sn != null && tm.indexOf(sn) > -1);
			
	}

	// every non-empty search word must be a prefix of some word in the sender name
	private boolean matchVoicemailBySenderName (VoicemailEntry ve)
	{
		String searchName = ve.getCallerName();
		
		if (searchName == null)
		{
			return false;
		}

		// Splitting on single whitespace characters turns runs of spaces into empty words: "ann
		// lee" gives three words, and the loop skips the empty one, but it still counts toward the
		// length check below.
		String[] configuredWords = mSearchString.split("\\s");
		String[] searchWords = searchName.toLowerCase().split("\\s");
		
		// A search with more words than the name fails at once, without scanning.
		if (configuredWords.length == 0 || searchWords.length < configuredWords.length)
		{
			return false;
		}
		
		boolean yay = true;
		
		// Word order is not enforced, and two search words may match the same name word, so "jo
		// jon" matches "jonathan smith".
		for (String configuredWord: configuredWords)
		{
			if (configuredWord.length() > 0)
			{
				boolean somethingMatches = false;
				
				for (String searchWord: searchWords)
				{
					if (searchWord.startsWith(configuredWord))
					{
						somethingMatches = true;
						break;
					}
				}
				
				if (!somethingMatches)
				{
					yay = false;
					break;
				}
			}
		}
	
		return yay;
	}

	/**
	 * Returns null for null input. Any decimal digit is appended as its numeric value, then * # +
	 * ; and , are kept, and every other character is dropped, so "(555) 123-4567" becomes
	 * "5551234567".
	 */
	private static String stripSeparators(String number)
	{
		if (number == null)
		{
			return null;
		}
		int len = number.length();
		StringBuffer ret = new StringBuffer(len);

		for (int i = 0; i < len; i++)
		{
			char c = number.charAt(i);
			
			int digit = Character.digit(c, 10);
			
			if (digit != -1)
			{
				ret.append(digit);
			}
			else if (isNonSeparator(c))
			{
				ret.append(c);
			}
		}
		return ret.toString();
	}

	private static String formatPhoneNumber (String phoneNumber)
	{
		// Null and empty values pass through unchanged; otherwise only 0-9, *, # and + survive,
		// which removes the PAUSE and WAIT characters that stripSeparators kept.
		String strippedPhoneNumber = stripSeparators(phoneNumber);			
		String formattedPhoneNumber = strippedPhoneNumber;

		if (strippedPhoneNumber != null && strippedPhoneNumber.length() > 0)
		{
			StringBuffer buffer = new StringBuffer();
			int len = strippedPhoneNumber.length();
			
			for (int i = 0; i < len; i++)
			{
				char c = strippedPhoneNumber.charAt(i);
				
				if (isDialable(c))
				{
					buffer.append(c);
				}
			}
			
			formattedPhoneNumber = buffer.toString();
		}
		
		return formattedPhoneNumber;
	}

	private static boolean isDialable(char c)
	{
		return (c >= '0' && c <= '9') || c == '*' || c == '#' || c == '+';
	}

	public static final boolean isNonSeparator(char c)
	{
		return (c >= '0' && c <= '9') || c == '*' || c == '#' || c == '+' || c == WAIT || c == PAUSE;
	}
}
