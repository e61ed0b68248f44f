/*
 * Tracks the client-side view of up to CcApi.MAX_CALLS calls in a fixed array of call state
 * objects, fed by call-control events through updateState, which dispatches on the event's state
 * to one updater per state. Dialling and offering events claim the first idle slot, proceeding
 * events take the slot in dialling state, and connected, hold, info, disconnect and conference
 * events look up their slot by callId. An idle event writes the call log, frees the slot and picks
 * the remaining call as active. mActiveCall (a slot index) and mNumCalls (recounted after slot
 * changes) drive the getters and the many button-permission checks. mCallCache keeps party names
 * and numbers across conference merges and splits, while transfer, merge and call-move progress
 * lives in separate fields set by the public start, end and setter methods.
 */
package com.belneza.connect;

import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.microsoft.graph.models.extensions.Event;
import com.belneza.connect.CallLogDatabase.CallLogDatabase;
import com.belneza.connect.TransferDatabase.TransferDatabase;
import com.belneza.connect.calendar.CalendarEventManager;
import com.belneza.connect.calendar.CalendarUtils;
import com.belneza.connect.calendar.dao.MeetingDAO;
import com.belneza.connect.contact.ContactManager;
import com.belneza.connect.jni.ax.AxDevice;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.manager.EventOutlookDataManager;
import com.belneza.connect.manager.LocalizationManager;
import com.belneza.connect.ui.mainscreen.CallLogScreen;
import com.belneza.connect.ui.slidingmenu.framework.RADialerScreenAbstract;
import com.belneza.connect.util.CommonUtils;
import com.belneza.connect.util.NewRelicHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class CallControlUIState {
    /**
     * Name text that updateAnonymous treats like an empty name and replaces with ANONYMOUS.
     */
    private static final String CALLER_ID_UNKNOWN = "Caller ID Unknown";
    /**
     * Fixed names stored by insertCallLog after it maps the matching localized strings back to
     * them; UNKNOWN also fills empty party numbers and names in the conference helpers.
     */
    public static final String UNKNOWN = "Unknown";
    public static final String ANONYMOUS = "Anonymous";
    public static final String BACKUP_AA = "Backup Auto Attendant";
    public static final String VOICE_MAIL = "Voice Mail";
    public static final String ENTERPRISE_VOICE_MAIL = "Enterprise Voicemail";
    public static final String HOME = "Home";
    public static final String WORK = "Work";
    public static final String CELL = "Mobile";
    public static final String CUSTOM = "Custom";
    public static final String EXTENSION = "Extension";
    public static final String WIRELESS_CALLER = "WIRELESS CALLER";

    /**
     * Joins the two parties of a merged conference in one partyName or partyNumber, for example
     * "1001,1002"; updateConferenceBecomingRegularCall splits on it and isAdhocConferenceNumber
     * looks for it.
     */
    public static final String CONFERENCE_SEPARATE_TOKEN = ",";
    public static final String ANONYMOUS_NORMAL = "anonymous";

    /**
     * Slot index into mCallObjs, not a callId; getActiveCall reads -1 as no active call, while
     * most checks below index the array with it directly.
     */
    int mActiveCall = 0;
    /**
     * Recomputed by updateNumberOfCalls from slot states; disconnecting, disconnected and idle
     * slots are not counted.
     */
    int mNumCalls = 0;
    /**
     * Slots are filled in the constructor, so entries are not null; updaters replace whole entries
     * with event objects when a call starts.
     */
    CcApi.callStateObject[] mCallObjs = new CcApi.callStateObject[CcApi.MAX_CALLS];

    /**
     * Set to CONF_STATE_MERGING by mergeCalls and back to idle on a disconnected event or when a
     * conference becomes a regular call; isConferenceJoining reads it.
     */
    int mConfState;
    private static int CONF_STATE_MERGING = 1;
    private static int CONF_STATE_IDLE = 0;

    /**
     * Set through setUserItendMergeCall and cleared by every disconnected event.
     */
    boolean mIntendMergeCall = false;
    /**
     * Transfer bookkeeping set by startCallTransfer and startCallConsultTransferring and cleared
     * together in resetTransferValues.
     */
    private int mStateBeforeTransfer = CcApi.CallStateIdle;
    private int mTransferringCallId = -1;
    private boolean mIsConsultTransfer = false;
    /**
     * Holds a slot index, not a callId, unlike mTransferringCallId.
     */
    private int mConsultTransferringCallIdx = -1;

    boolean mMute = false;
    /**
     * callId of a call being moved, or -1; isCallMoving reads it to block add-call, transfer and
     * handover, and idle or disconnected events for that callId clear it.
     */
    private int mMovingCallId = -1;

    /**
     * Keyed by entity key (conference merge) or by party number (call info), holding the number
     * and name last seen for that party.
     */
    HashMap<String, CallPartyNumberAndPartyName> mCallCache = new HashMap<>();

    public CallControlUIState() {
        CcApi.callStateObject objInfo;

        // Starts with no merge in progress.
        mConfState = CONF_STATE_IDLE;

        // Each slot starts free: callId -1 marks it unused and state idle lets
        // findCallByState(CcApi.CallStateIdle) hand it out.
        for (int i = 0; i < CcApi.MAX_CALLS; i++) {
            objInfo = new CcApi.callStateObject();

            objInfo.callId = -1;
            objInfo.partyNumber = "";
            objInfo.partyName = "";
            objInfo.reason = -1;
            objInfo.state = CcApi.CallStateIdle;
            objInfo.type = CcApi.CallTypeUnknown;
            // A new call counts as missed until updateCallConnected promotes it to incoming;
            // outgoing calls are switched to outgoing type when dialling starts.
            objInfo.callType = CallLog.Calls.MISSED_TYPE;
            objInfo.isAnswer = false;
            objInfo.isConferenceActive = false;
            objInfo.isConferenceEver = false; // reset to false every time the call goes to idle state.
            objInfo.callRouting = 0;
            objInfo.isVideoCall = false;

            mCallObjs[i] = objInfo;
        }
    }


    /**************************
     * Core functions
     ***************************/

    void updateState(CcApi.callStateObject objInfo) {
        // Logs the event before dispatch, then printCallState appends the full slot table so the
        // before-and-after state shows in the log.
        String log = String.format("CallControlUIState.updateState(): callId=%d state=%s(%d) - callMedia:%d - codecType:%d\n", objInfo.callId, CcApi.stateToText(objInfo.state, false), objInfo.state, objInfo.callMedia, objInfo.codecType);
        printCallState(log);

        // States with no case here leave the slots untouched apart from the two log lines.
        switch (objInfo.state) {
            case CcApi.CallStateIdle:
                updateCallIdle(objInfo);
                break;

            case CcApi.CallStateProceeding:
                updateCallProceeding(objInfo);
                break;

            case CcApi.CallStateDialling:
                updateCallDialling(objInfo);
                break;

            case CcApi.CallStateOffering:
                updateCallOffering(objInfo);
                break;

            // These four states share updateCallState, which keeps the stored state for handover
            // and copies it for the others.
            case CcApi.CallStateAlerting:
            case CcApi.CallStateConnected:
            case CcApi.CallStateOnHold:
            case CcApi.CallStateHandover:
                updateCallState(objInfo);
                break;

            case CcApi.CallStateCallInfo: // Backend changed the partyNumber and partyName.
                updateCallInfo(objInfo);
                break;

            case CcApi.CallStateDisconnecting:
                updateCallDisconnecting(objInfo);
                break;

            case CcApi.CallStateDisconnected:
                updateCallDisconnected(objInfo);
                break;

            case CcApi.CallStateConferenceConnected:
                updateConferenceConnected(objInfo);
                break;

            case CcApi.CallStateConferenceBecomingRegularCall:
                // Before the merged call is split, the cache is cut down to the one party that
                // stays, and the event is filled from that entry.
                CallPartyNumberAndPartyName numberAndName;
                String key = null;

                // look up the cached number and name by entity key first, then by party number
                if (!TextUtils.isEmpty(objInfo.entityKey))
                    numberAndName = mCallCache.get(objInfo.entityKey);
                else
                    numberAndName = null;
                // An entity-key hit replaces both number and name; the fallback lookup by party
                // number only replaces the name.
                if (numberAndName != null) {
                    objInfo.partyNumber = numberAndName.partyNumber;
                    objInfo.partyName = numberAndName.partyName;
                    key = objInfo.entityKey;
                } else {
                    // This lookup runs when the entity key is empty or has no cached entry.
                    CallPartyNumberAndPartyName checkCallCachePartyNumbrAndPartyName = mCallCache.get(objInfo.partyNumber);
                    if (checkCallCachePartyNumbrAndPartyName != null) {
                        objInfo.partyName = checkCallCachePartyNumbrAndPartyName.partyName;
                        key = objInfo.partyNumber;
                        numberAndName = checkCallCachePartyNumbrAndPartyName;
                    }
                }
                // Clearing and re-inserting leaves at most one cache entry, under whichever key
                // matched; with no match the cache ends empty.
                mCallCache.clear();

                if (!TextUtils.isEmpty(key)) {
                    mCallCache.put(key, numberAndName);
                }
                // Runs after the event has been filled from the cache, so the split compares the
                // cached number.
                updateConferenceBecomingRegularCall(objInfo);
                break;
        }
        printCallState("CallControlUIState.updateState(): Completed.");
    }

    /**
     * Called on conference events before the name is compared with ANONYMOUS, so an empty name and
     * the caller-id-unknown text are handled like ANONYMOUS.
     */
    private void updateAnonymous(CcApi.callStateObject objInfo) {
    /*
    * Sets a default anonymous name when the name is null, empty or the caller-id-unknown text.
    * A name provided by the service is otherwise kept, as it might correspond to an enterprise user.
    * */
        if (TextUtils.isEmpty(objInfo.partyName) || CALLER_ID_UNKNOWN.equals(objInfo.partyName))
            objInfo.partyName = ANONYMOUS;
    }

    /**
     * Gives empty numbers the UNKNOWN placeholder so the string operations and comparisons in
     * updateConferenceConnected have a value to work on.
     */
    private void updateUnknown(CcApi.callStateObject objInfo) {
        if (TextUtils.isEmpty(objInfo.partyNumber))
            objInfo.partyNumber = UNKNOWN;
    }

    /**
     * Folds the event's party into the slot whose callId matches the event; an event for a callId
     * with no slot changes nothing.
     */
    protected void updateConferenceConnected(CcApi.callStateObject object) {
        int indexOne = findCallByCallId(object.callId);
        //Handle both the calls become conference merged.
        if (indexOne >= 0) {
            // Slot of the other call when ids are 0 and 1, for example event callId 0 looks up
            // callId 1; with no such slot it is -1 and the final block is skipped.
            int indexTwo = findCallByCallId(1 - object.callId);
            updateAnonymous(object);
            updateUnknown(object);

            updateUnknown(mCallObjs[indexOne]);
            // Name, entity key and number of the slot are read before it is changed, so the checks
            // below see the values from before this event.
            String key = mCallObjs[indexOne].partyName;
            String key1 = mCallObjs[indexOne].entityKey;
            String mergedPartyNumber = mCallObjs[indexOne].partyNumber;
            String idleCallPartyName;
            // An anonymous party is shown in the merged name by its number.
            if (ANONYMOUS.equals(object.partyName)) {
                idleCallPartyName = object.partyNumber;
            } else {
                idleCallPartyName = object.partyName;
            }

            String idleCallPartyNumber = object.partyNumber;

            if (TextUtils.isEmpty(object.partyName)) {
                Cursor c = ContactManager.getInstance().getContactInfoByNumber(idleCallPartyNumber);
                if (c != null) {
                    if (c.getCount() > 0) {
                        idleCallPartyName = ContactManager.getInstance().getCallDisplayName(c);
                    }
                    c.close();
                }
            }

            if (TextUtils.isEmpty(idleCallPartyName) && TextUtils.isEmpty(idleCallPartyName)) {
                idleCallPartyName = UNKNOWN;
            }

            // Stored under the event's entity key so updateState can restore this party when the
            // conference later becomes a regular call.
            CallPartyNumberAndPartyName numberAndName = new CallPartyNumberAndPartyName();
            numberAndName.partyNumber = object.partyNumber;
            numberAndName.partyName = object.partyName;
            String key5 = object.entityKey;
            mCallCache.put(key5, numberAndName);

            // In a conference already, the new party is appended; otherwise the slot takes the new
            // party's name and number outright.
            if (mCallObjs[indexOne].isConferenceActive) {
                // add if only not added before
                if (key.indexOf(CONFERENCE_SEPARATE_TOKEN) < 0 && !key1.equals(key5)) {
                    mCallObjs[indexOne].partyName += CONFERENCE_SEPARATE_TOKEN + idleCallPartyName;
                }
                if (mergedPartyNumber.indexOf(CONFERENCE_SEPARATE_TOKEN) < 0) {
                    // Appends when the numbers differ, the new party is anonymous or the slot
                    // number is UNKNOWN; 1001 plus 1002 gives "1001,1002", while 1001 plus 1001
                    // stays "1001".
                    if (!mergedPartyNumber.equals(idleCallPartyNumber)
                            || idleCallPartyNumber.equalsIgnoreCase(ANONYMOUS)
                            || mergedPartyNumber.equals(UNKNOWN))
                        mCallObjs[indexOne].partyNumber += CONFERENCE_SEPARATE_TOKEN + idleCallPartyNumber;
                }
            } else {
                // The slot was not a conference yet, so its name and number are replaced by the
                // incoming party and previousNumber keeps that number too.
                mCallObjs[indexOne].partyName = idleCallPartyName;
                //keep the number as previous number, as the call was not a conference before.
                mCallObjs[indexOne].previousNumber = idleCallPartyNumber;
                mCallObjs[indexOne].partyNumber = idleCallPartyNumber;
            }

            // Both flags are set whichever branch ran; isConferenceEver stays true until an idle
            // or disconnected event clears it.
            mCallObjs[indexOne].isConferenceActive = true;
            //Set the conference always to true until the original first call has ended completely.
            mCallObjs[indexOne].isConferenceEver = true;
            // During a merge the other slot is also marked as conference, which keeps
            // isMergeCallsAllowed and isTransferAllowed false for it.
            if (isConferenceJoining() && indexTwo > -1) {
                mCallObjs[indexTwo].isConferenceActive = true;
                mCallObjs[indexTwo].isConferenceEver = true;
            }
        }

    }

    /**
     * Splits a merged "number0,number1" slot back to one party and keeps the party whose number
     * does not match the event's number; the merge state is reset even when no slot matches.
     */
    protected void updateConferenceBecomingRegularCall(CcApi.callStateObject objInfo) {
        int index = findCallByCallId(objInfo.callId);
        if (index >= 0) {
            updateAnonymous(objInfo);
            String mergedPartyNumber = mCallObjs[index].partyNumber;
            //get half party number and party name
            if (mergedPartyNumber.contains(CONFERENCE_SEPARATE_TOKEN)) {
                // The added space keeps a second element after split, because String.split drops
                // trailing empty strings: "1001," becomes "1001, " and splits into "1001" and " ",
                // trimmed to "".
                String secondStr = mergedPartyNumber + " ";
                String[] mergedPartyNumbers = secondStr.split(CONFERENCE_SEPARATE_TOKEN);
                String[] mergedPartyNames = mCallObjs[index].partyName.split(CONFERENCE_SEPARATE_TOKEN);
                mergedPartyNumbers[1] = mergedPartyNumbers[1].trim();
                String rightPartyNumber = "";
                // Stays UNKNOWN when the merged name is ANONYMOUS or has no second part for the
                // kept number.
                String leftPartyName = UNKNOWN;

                // when changed to a one party call,we should remove the wrong merger number and name.
                String receivedPartyNumber = objInfo.partyNumber + "";
                // Numbers with "+" are compared loosely: for a first part longer than 10
                // characters, by suffix without the "+"; for example received "+15551234567" and
                // first part "15551234567" keep the second part.
                if (receivedPartyNumber.contains("+")) {
                    if (mergedPartyNumbers[0].length() > 10) {
                        if (mergedPartyNumbers[0].endsWith(receivedPartyNumber.substring(1))) {
                            rightPartyNumber = mergedPartyNumbers[1];
                        } else {
                            rightPartyNumber = mergedPartyNumbers[0];
                        }
                    } else {
                        // For shorter first parts, containment decides: first part "1234567"
                        // inside "+15551234567" keeps the second part.
                        if (receivedPartyNumber.contains(mergedPartyNumbers[0]))
                            rightPartyNumber = mergedPartyNumbers[1];
                        else {
                            rightPartyNumber = mergedPartyNumbers[0];
                        }
                    }
                } else {
                    // Without "+", only an exact match on the first part keeps the second; "1002"
                    // against "1001,1002" keeps "1001".
                    if (receivedPartyNumber.equals(mergedPartyNumbers[0]))
                        rightPartyNumber = mergedPartyNumbers[1];
                    else {
                        rightPartyNumber = mergedPartyNumbers[0];
                    }
                }
                if (!ANONYMOUS.equals(mCallObjs[index].partyName)) {
                    // The name at the same position as the kept number is used; in the "1001,1002"
                    // and "Desk,Sales" example keeping "1001" gives "Desk".
                    if (rightPartyNumber.equals(mergedPartyNumbers[1])) {
                        if (mergedPartyNames.length > 1) {
                            leftPartyName = mergedPartyNames[1];
                        }
                    } else {
                        leftPartyName = mergedPartyNames[0];
                    }
                }
                mCallObjs[index].partyNumber = rightPartyNumber.trim();
                mCallObjs[index].partyName = leftPartyName.trim();
            }
            // The slot is no longer a conference, but isConferenceEver stays set.
            mCallObjs[index].isConferenceActive = false;
        }

        mConfState = CONF_STATE_IDLE;
    }

    /**
     * Counts slots in any live state from dialling through connected and hold; callers run it
     * after changing a slot's state.
     */
    public void updateNumberOfCalls() {
        int tempNumCalls = 0;

        for (int i = 0; i < CcApi.MAX_CALLS; i++) {
            if (mCallObjs[i].state == CcApi.CallStateConnected ||
                    mCallObjs[i].state == CcApi.CallStateOnHold ||
                    mCallObjs[i].state == CcApi.CallStateOffering ||
                    mCallObjs[i].state == CcApi.CallStateDialling ||
                    mCallObjs[i].state == CcApi.CallStateProceeding ||
                    mCallObjs[i].state == CcApi.CallStateAlerting) {

                tempNumCalls++;
            }
        }

        mNumCalls = tempNumCalls;
    }

    public void printCallState(String message) {
        // Builds one log line with every slot, in slot order, after the given message.
        StringBuffer b = new StringBuffer(message);
        b.append(String.format("activeCall=%s mCallObjs=[", mActiveCall));
        for (int i = 0; i < CcApi.MAX_CALLS; i++) {
            if (i > 0) b.append(", ");
            b.append(String.format("{i=%d callId=%d remoteParty='%s' remotePartyName='%s' state=%s(%d) type=%s(%d) callRouting=%s(%d) isVideo=%b callMedia=%d}",
                    i,
                    mCallObjs[i].callId,
                    mCallObjs[i].partyNumber,
                    mCallObjs[i].partyName,
                    CcApi.stateToText(mCallObjs[i].state, false),
                    mCallObjs[i].state,
                    CcApi.callTypeToText(mCallObjs[i].type), mCallObjs[i].type,
                    CcApi.callRoutingToText(mCallObjs[i].callRouting), mCallObjs[i].callRouting,
                    mCallObjs[i].isVideoCall,
                    mCallObjs[i].callMedia
                    ));
        }
        b.append("]\n");
        AxUtils.axLog(8, 1, b.toString());
    }


    /**************************
     * State getters
     ***************************/

    public CcApi.callStateObject[] getCallStateObjects() {
        // Returns the live array, so callers see and can change the stored call objects.
        return mCallObjs;
    }


    /**************************
     * Instance search methods
     ***************************/
    public int findCallByCallId(int callId) {
        // First slot whose callId matches; calling with -1 finds the first free slot, since freed
        // slots have callId -1.
        for (int i = 0; i < CcApi.MAX_CALLS; i++) {
            if (mCallObjs[i].callId == callId) {
                return i;
            }
        }

        return -1;
    }

    public int findCallByNumber(String number) {
        for (int i = 0; i < CcApi.MAX_CALLS; i++) {
            // Exact match with the trimmed argument; a merged conference slot only matches the
            // full joined string such as "1001,1002".
            if (mCallObjs[i].partyNumber.equals(number.trim()))
                return i;
        }
        return -1;
    }

    public int findCallByState(int callState) {
        // Lower slot wins when both calls are in the same state.
        for (int i = 0; i < CcApi.MAX_CALLS; i++) {
            if (mCallObjs[i].state == callState) {
                return i;
            }
        }
        return -1;
    }

    public int findCallIdByState(int callState) {
        // Returns -1 both when no slot has the state and when the matching slot's callId is -1.
        int index = findCallByState(callState);
        if (index != -1) {
            return mCallObjs[index].callId;
        }

        return -1;
    }

    public CcApi.callStateObject getCallByCallId(int callId) {
        // Negative ids return null, so a free slot is not handed out here, unlike
        // findCallByCallId(-1).
        if (callId < 0)
            return null;

        for (int i = 0; i < CcApi.MAX_CALLS; i++) {
            if (mCallObjs[i].callId == callId) {
                return mCallObjs[i];
            }
        }

        return null;
    }

    public CcApi.callStateObject getCallByState(int callState) {
        int index = findCallByState(callState);
        if (index != -1) {
            return mCallObjs[index];
        }

        return null;
    }

    public boolean isMidcallScreenDone() {
        // Reads slots 0 and 1 directly: a dialling call keeps the mid-call screen, two free slots
        // or two slots in disconnecting, disconnected or idle state release it.
        if (mCallObjs[0].state == CcApi.CallStateDialling || mCallObjs[1].state == CcApi.CallStateDialling)
            return false;
        else if (mCallObjs[0].callId == -1 && mCallObjs[1].callId == -1)
            return true;
        else if ((mCallObjs[0].state == CcApi.CallStateDisconnecting || mCallObjs[0].state == CcApi.CallStateDisconnected || mCallObjs[0].state == CcApi.CallStateIdle) &&  // Call0 on call end state
                (mCallObjs[1].state == CcApi.CallStateDisconnecting || mCallObjs[1].state == CcApi.CallStateDisconnected || mCallObjs[1].state == CcApi.CallStateIdle))   // Call1 on call end state
            return true;
        else
            return false;
    }

    /**************************
     * State updaters
     ***************************/
    /*
     * looks up the call by the callId of the event, or, when the callId is -1,
     * the call in state 1, and resets it to idle
     */
    private void updateCallIdle(CcApi.callStateObject objInfo) {
        // An idle event with callId -1 refers to the call still in dialling state; such calls, and
        // reverse-dial calls that were cancelled or failed, are reset without a log entry or
        // notification.
        boolean fromIdleCallId = false;
        int index = -1;
        if (objInfo.callId == -1) {
            index = findCallByState(CcApi.CallStateDialling);
            fromIdleCallId = true;
        } else {
            index = findCallByCallId(objInfo.callId);
        }

        // Cleared before the slot lookup, so the move flag is dropped even when no slot matches.
        if (objInfo.callId == mMovingCallId)
            mMovingCallId = -1;
        if (index != -1) {
            // existing call
            if (!fromIdleCallId && (mCallObjs[index].reason != CcApi.CallStateReasonReverseDialCallCancel
                    && mCallObjs[index].reason != CcApi.CallStateReasonReverseDialCallFailed)) {

                // Read before the reset below, which clears isAnsweredElsewhere.
                boolean callHandledByAnotherDevice = mCallObjs[index].isAnsweredElsewhere;

                if (callHandledByAnotherDevice) {
                    // a call handled by another device is logged with call type 1
                    mCallObjs[index].callType = CallLog.Calls.INCOMING_TYPE;
                }

                // Seconds since startTime, only for answered calls; startTime 10,000 ms and now
                // 75,500 ms give 65.
                long duration = 0;
                if (mCallObjs[index].isAnswer)
                    duration = (System.currentTimeMillis() - mCallObjs[index].startTime) / 1000;

                mCallObjs[index].codecType = objInfo.codecType;

                NewRelicHelpers.recordCallCommonEvents(mCallObjs[index].partyNumber, mCallObjs[index].callMedia, "EndCall", duration != 0 ? CalendarUtils.formatDuration(duration) : "", mCallObjs[index].codecType);
                // Must run before the reset below, because insertCallLog returns early for a slot
                // already in idle state and reads its name, number, type and times.
                insertCallLog(mCallObjs[index]);
                //refresh the call log screen after a delay of 500ms

                if (RADialer.getInstance() != null) {
                    // new Handler() binds to the current thread's Looper; the runnable checks the
                    // dialer and its current page again because they can change within the 500 ms.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (RADialer.getInstance() != null) {
                                RADialerScreenAbstract current = RADialer.getInstance().getCurrentPage();
                                if (current instanceof CallLogScreen) {
                                    ((CallLogScreen) current).startQuery();
                                }
                            }
                        }
                    }, 500);
                }

                // Non-cell missed calls raise a notification, told whether the call was answered
                // on another device.
                boolean show = mCallObjs[index].callType == CallLog.Calls.MISSED_TYPE
                        && mCallObjs[index].type != CcApi.CallTypeCell
                        && RegisterService.getService().getUIEngine() != null;
                if (show) {
                    RegisterService.getService().getUIEngine().showMissedSipCallNotification(mCallObjs[index], callHandledByAnotherDevice);
                }
            }

            // Frees the slot; partyName and partyNumber are left as they are, and the next
            // dialling or offering event replaces the whole object.
            mCallObjs[index].state = CcApi.CallStateIdle;
            mCallObjs[index].callType = CallLog.Calls.MISSED_TYPE;
            mCallObjs[index].type = CcApi.CallTypeUnknown;
            mCallObjs[index].isAnswer = false;
            mCallObjs[index].callId = -1;
            mCallObjs[index].reason = -1;
            mCallObjs[index].callRouting = 0;
            mCallObjs[index].isAnsweredElsewhere = false;
            mCallObjs[index].isConferenceActive = false;
            mCallObjs[index].isConferenceEver = false;
            mCallObjs[index].isAnswering = false;
            mCallObjs[index].isVideoCall = false;
            mCallObjs[index].codecType = -1;
            mCallObjs[index].isAlreadyRunConnectedAnimation = false;

            // Recount after the slot turned idle, so mNumCalls no longer includes it.
            updateNumberOfCalls();

            // With one call left, the other slot becomes active (index 0 gives 1); with none left,
            // mute is turned off and pushed to the UI engine.
            if (mNumCalls == 1) {
                mActiveCall = (index == 0) ? 1 : 0;
            } else {
                mMute = false;
                if (RegisterService.getService().getUIEngine() != null) {
                    RegisterService.getService().getUIEngine().mute(mMute, false);
                }
            }
        }

    }


    /**
     * Writes one call-log row for the slot, then refreshes transfer entries for the same number
     * one second later.
     */
    private void insertCallLog(CcApi.callStateObject obj) {

        // Slots already idle and cell calls are not logged here.
        if (obj.state == CcApi.CallStateIdle || obj.type == CcApi.CallTypeCell)
            return;

        // Localized display strings are compared case-insensitively so the database stores the
        // fixed constant instead of the translated text.
        String unknown = RegisterService.getService().getString(R.string.unknown);
        String backupAA = RegisterService.getService().getString(R.string.voicemail_translate_name_backup_auto_attendant);
        String anonymous = RegisterService.getService().getString(R.string.caller_anonymous);
        String voicemailDisplayName = RegisterService.getService().getString(R.string.voicemail_translate_name_voicemail);

        // Stays empty when the slot has no name; later it becomes ENTERPRISE_VOICE_MAIL or
        // UNKNOWN.
        String phoneName = "";
        if (obj.partyName != null && obj.partyName.length() > 0) {
            if (unknown.equalsIgnoreCase(obj.partyName)) {
                phoneName = UNKNOWN;
            } else if (backupAA.equalsIgnoreCase(obj.partyName)) {
                phoneName = BACKUP_AA;
            } else if (anonymous.equalsIgnoreCase(obj.partyName)) {
                phoneName = ANONYMOUS;
            } else if (voicemailDisplayName.equalsIgnoreCase(obj.partyName)) {
                phoneName = VOICE_MAIL;
            } else {
                phoneName = obj.partyName;
            }
        }

        String phoneNumber = "";
        if (obj.partyNumber != null && obj.partyNumber.length() > 0) {
            phoneNumber = obj.partyNumber;
        }

        // Same seconds calculation as in updateCallIdle; unanswered calls log 0.
        long conversationDuration = 0;
        if (obj.isAnswer)
            conversationDuration = (System.currentTimeMillis() - obj.startTime) / 1000;

        // An empty number is logged as UNKNOWN and skips the transfer update at the end.
        boolean isUnknownNumber = TextUtils.isEmpty(phoneNumber);
        if (isUnknownNumber) {
            phoneNumber = UNKNOWN;
        }

        // Ad-hoc conference numbers keep extraType at -1 regardless of call media.
        boolean isAdhoc = isAdhocConferenceNumber(phoneNumber);
        int extraType = -1;
        // extraType is chosen from the call type only for callMedia 3: incoming answered elsewhere
        // gives 101, other incoming 102, outgoing 103, missed 104; everything else logs -1.
        if (obj.callMedia == 3 && !isAdhoc) {
            if (obj.callType == CallLog.Calls.INCOMING_TYPE) {
                if (obj.isAnsweredElsewhere) {
                    extraType = 101;
                } else
                    extraType = 102;
            } else if (obj.callType == CallLog.Calls.OUTGOING_TYPE) {
                extraType = 103;
            } else if (obj.callType == CallLog.Calls.MISSED_TYPE) {
                extraType = 104;
            }
        }

        // Missed calls are stored as unseen unless the call log screen is showing when the row is
        // written.
        boolean isUnseen = obj.callType == CallLog.Calls.MISSED_TYPE;
        if (RADialer.getInstance() != null && RADialer.getInstance().getCurrentPage() instanceof CallLogScreen) {
            isUnseen = false;
        }

        CallLogDatabase db = CallLogDatabase.getInstance();
        // Maps the localized unknown label back to UNKNOWN, as for the name above.
        String previousLabel = unknown.equalsIgnoreCase(obj.previousLabel) ? UNKNOWN : obj.previousLabel;

        // a number matching the enterprise voicemail number is logged with the voicemail name.

        final String voicemailNumber = configMgr.getStringValue(configMgr.RAConfigGroupCallControl,
                configParams.RA_S_CC_LINE1_EVM_NUMBER);// get voicemail number from config engine.
        // extractNetworkPortion keeps only the dialable characters of the number, so formatting
        // does not stop a match with the configured number; a match overrides any name.
        if (PhoneNumberUtils.extractNetworkPortion(phoneNumber).equals(voicemailNumber)) {
            phoneName = ENTERPRISE_VOICE_MAIL;
        }

        // With a name, existing rows for the number get it first, then the new row is added;
        // without one the row is stored as UNKNOWN.
        if (!TextUtils.isEmpty(phoneName)) {
            AxUtils.axLog(8, 1, "CallControlUIState.insertCallLog(): - updateCallLogByNumber First: "
                    + " - name: " + phoneName + " - phoneNumber: " + phoneNumber
                    + " - phoneTitle: " + previousLabel + "\n");

            db.updateCallLogByNumber(phoneName, phoneNumber, previousLabel, false);
        } else {
            phoneName = UNKNOWN;
        }

        // Unseen is stored as 1 or 0.
        final long addID = db.addCallLog(phoneName, phoneNumber, previousLabel, obj.callType,
                extraType, obj.date, conversationDuration, isUnseen?1:0, false);

        // Closed once both writes are done.
        db.closeDatabase();


        AxUtils.axLog(8, 1, "CallControlUIState.insertCallLog(): addID:" + addID +
                " - name: " + phoneName + " - phoneNumber: " + phoneNumber
                + " - phoneTitle: " + previousLabel + " - obj.isAnsweredElsewhere:" + obj.isAnsweredElsewhere
                + " - obj.isVideoCall: " + obj.isVideoCall + " - extraType:" + extraType + "\n");


        // Only numbers that were present in the slot update transfer entries.
        if(!isUnknownNumber) {
            doUpdateTransfer(phoneName,phoneNumber);
        }

    }

    private void doUpdateTransfer(final String name, final String phone) {
        // Runs one second later on the current thread's Looper, opening and closing the transfer
        // database inside the runnable.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                TransferDatabase transferDb = TransferDatabase.getInstance();
                transferDb.updateTransferNameByNumber(name, phone);
                transferDb.closeDatabase();
            }
        }, 1000);
    }

    /**
     * Claims the first free slot for an incoming call; with both slots busy the event is dropped
     * after logging.
     */
    private void updateCallOffering(CcApi.callStateObject objInfo) {
        int index = findCallByState(CcApi.CallStateIdle);
        if (index == -1) {
            AxUtils.axLog(1, 1, "CallControlUIState.updateCallOffering(): No idle call to update! Ignoring.\n");
            return;
        }

        NewRelicHelpers.recordCallCommonEvents(objInfo.partyNumber, objInfo.callMedia, "IncommingCall", "", objInfo.codecType);

        // The event object itself becomes the slot, so startTime set on objInfo in the next lines
        // is stored in the slot too.
        mCallObjs[index] = objInfo;
        mActiveCall = index;
        objInfo.startTime = System.currentTimeMillis();
        mCallObjs[index].date = System.currentTimeMillis();
        mCallObjs[index].isAnswer = false;
        mCallObjs[index].isVideoCall = false;
        // Incoming calls stay missed until updateCallConnected marks them incoming.
        mCallObjs[index].callType = CallLog.Calls.MISSED_TYPE;
        mCallObjs[index].type = objInfo.type;
        mCallObjs[index].reason = objInfo.reason;
        mCallObjs[index].codecType = objInfo.codecType;

        // Private and direct reasons force callRouting 0; for other reasons the event's own value
        // stays.
        if (objInfo.reason == CcApi.CallStateReasonPrivateCall
                || objInfo.reason == CcApi.CallStateReasonDirectCall) {
            mCallObjs[index].callRouting = 0;
        }

        if (RegisterService.getService() != null) {
            RADialerUIEngine uiEngine = RegisterService.getService().getUIEngine();
            // The whisper flag is cleared for every offer and set again only for whisper-page
            // calls.
            uiEngine.setWhisperPage(false);
            // Intercom, whisper-page and park offers are answered straight away without user
            // action.
            if (objInfo.reason == CcApi.CallStateReasonIntercom ||
                    objInfo.reason == CcApi.CallStateReasonWhisperPage ||
                    objInfo.reason == CcApi.CallStateReasonPark) {

                if (objInfo.reason == CcApi.CallStateReasonWhisperPage) {
                    uiEngine.setWhisperPage(true);

                }
                AxUtils.axLog(8, 1, "updateCallOffering() AnswerCall: callID = " + objInfo.callId + " ,reason = " + objInfo.reason);
                CcApi.getInstance().callCtrlAnswerCall(objInfo.callId, 1);
            }
        }
        // Counts the new offering slot so the number of calls includes it.
        updateNumberOfCalls();
    }

    /**
     * Claims the first free slot for an outgoing call, or for a proceeding event that had no
     * dialling slot; with no free slot nothing changes.
     */
    private void updateCallDialling(CcApi.callStateObject objInfo) {
        int index = findCallByState(CcApi.CallStateIdle);
        if (index == -1) {
            AxUtils.axLog(2, 1, "No idle call\n");
            return;
        }

        mCallObjs[index] = objInfo;
        mActiveCall = index;
        objInfo.startTime = System.currentTimeMillis();
        mCallObjs[index].date = System.currentTimeMillis();
        // Outgoing type is set here, and updateCallProceeding copies it into its replacement
        // object.
        mCallObjs[index].callType = CallLog.Calls.OUTGOING_TYPE;
        mCallObjs[index].isAnswer = false;
        mCallObjs[index].isVideoCall = false;
        mCallObjs[index].reason = objInfo.reason;
        // Codec stays unknown (-1) until a later event provides it.
        mCallObjs[index].codecType = -1;

        if (objInfo.reason == CcApi.CallStateReasonPrivateCall
                || objInfo.reason == CcApi.CallStateReasonDirectCall) {
            mCallObjs[index].callRouting = 0;
        }

        mCallObjs[index].isAnswering = false;

        // Dialled conference numbers are flagged as conference from the start.
        if (isUCBConferenceNumber(mCallObjs[index].partyNumber, mCallObjs[index].partyName)) {
            mCallObjs[index].isConferenceActive = true;
            //Set the conference always to true until the original first call has ended completely.
            mCallObjs[index].isConferenceEver = true;
        }
        updateNumberOfCalls();
    }

    private void updateCallProceeding(CcApi.callStateObject objInfo) {
        // Proceeding is matched by the dialling state, not by callId.
        int index = findCallByState(CcApi.CallStateDialling);

        if (index == -1) {
            // Without a dialling slot, an existing proceeding call makes the event a duplicate;
            // otherwise the event is treated as a new dialling call.
            AxUtils.axLog(4, 1, "No call in dialling state, find call in idle state direct call made from native dialer\n");
            int connectedCallIndex = findCallByState(CcApi.CallStateProceeding);
            if (connectedCallIndex != -1) {
                AxUtils.axLog(4, 1, "We have call in CallStateProceeding skip\n");
                return;
            } else {
                updateCallDialling(objInfo);
                return;
            }
        }

        NewRelicHelpers.recordCallCommonEvents(objInfo.partyNumber, objInfo.callMedia, "OutgoingCall", "", objInfo.codecType);

        // Copies outgoing type and original date from the dialling object before it is replaced,
        // so the log keeps them.
        objInfo.callType = mCallObjs[index].callType;
        objInfo.date = mCallObjs[index].date;
        mCallObjs[index] = objInfo;
        // startTime restarts at proceeding; answered duration is measured from here.
        objInfo.startTime = System.currentTimeMillis();
        mCallObjs[index].reason = objInfo.reason;
        mCallObjs[index].codecType = objInfo.codecType;

        // Private and direct calls get callRouting 1, reverse-dial calls 2 and others 0;
        // isAddCallAllowed, isHandoverAllowed and the merge checks read 1 as a direct call.
        if (objInfo.reason == CcApi.CallStateReasonPrivateCall || objInfo.reason == CcApi.CallStateReasonDirectCall) {
            mCallObjs[index].callRouting = 1;
        } else if (objInfo.reason == CcApi.CallStateReasonReverseDialCall) { // Use distinguishing reason
            mCallObjs[index].callRouting = 2;
        } else {
            mCallObjs[index].callRouting = 0;
        }

        if (isUCBConferenceNumber(mCallObjs[index].partyNumber, mCallObjs[index].partyName)) {
            mCallObjs[index].isConferenceActive = true;
            //Set the conference always to true until the original first call has ended completely.
            mCallObjs[index].isConferenceEver = true;
        }
        // The proceeding call becomes active.
        mActiveCall = index;
    }


    private void updateCallState(CcApi.callStateObject obj) {
        // Events with an unknown callId change nothing apart from the log line.
        int index = findCallByCallId(obj.callId);
        AxUtils.axLog(4, 1, "CallControlUIState.updateCallState(): mActiveCall = " + mActiveCall + ", index = " + index + ".\n");
        if (index != -1) {
            // state 10 keeps the stored state unchanged.
            if (obj.state == CcApi.CallStateHandover)
                ;
            else
                mCallObjs[index].state = obj.state;

            // Type and codec are copied for every state in this group, handover included.
            mCallObjs[index].type = obj.type;
            mCallObjs[index].codecType = obj.codecType;

            // Connected marks the call answered, which starts duration counting in insertCallLog,
            // and makes it active.
            if (obj.state == CcApi.CallStateConnected) {
                mActiveCall = index;
                mCallObjs[index].isAnswer = true;
                updateCallConnected(mCallObjs[mActiveCall]);
            } else if (obj.state == CcApi.CallStateOnHold) {
                // A call put on hold becomes active only when it is the only call.
                if (mNumCalls == 1) {
                    mActiveCall = index;
                }
            }

            // Reason and video client are copied after the state handling.
            mCallObjs[index].reason = obj.reason;
            mCallObjs[index].videoClient = obj.videoClient;
        }
    }


    private void updateCallInfo(CcApi.callStateObject info) {
        // Name is replaced when present; number only when it looks like a dial string, so a
        // non-numeric value keeps the stored number.
        int index = findCallByCallId(info.callId);
        if (index != -1) {
            if (info.partyName != null && info.partyName.length() > 0) {
                mCallObjs[index].partyName = info.partyName;
            }

            if (info.partyNumber != null && info.partyNumber.length() > 0) {
                mCallObjs[index].partyNumber = (isPhoneNumber(info.partyNumber)) ?
                        info.partyNumber : mCallObjs[index].partyNumber;
            }

            // Cached under the event's number even when that number was not stored in the slot.
            updatePartyNameCache(info);
        }
    }

    private boolean isPhoneNumber(String number) {
        // Accepts digits, "+", "*", "#", "-", spaces, parentheses, "," and ";": "+1 (555)
        // 123-4567" passes, "sip:1001@host" does not; an empty string also passes because of the
        // "*".
        return ((number != null) ? number.matches("^[0-9\\+\\*\\#\\-\\ \\(\\)\\,\\;]*$") : false);
    }

    public void updatePartyNameCache(CcApi.callStateObject objInfo) {
        String partyNumber = objInfo.partyNumber;
        String partyName = objInfo.partyName;

        // Both number and name must be present; an existing entry for the number is overwritten.
        if (TextUtils.isEmpty(partyNumber) || TextUtils.isEmpty(partyName))
            return;

        CallPartyNumberAndPartyName call = new CallPartyNumberAndPartyName();
        call.partyNumber = partyNumber;
        call.partyName = partyName;
        mCallCache.put(partyNumber, call);
    }


    /**
     * A call still dialling or already idle goes straight to idle; others move to disconnecting
     * until the idle event logs them.
     */
    private void updateCallDisconnecting(CcApi.callStateObject obj) {
        int index = findCallByCallId(obj.callId);
        if (index != -1) {
            if (mCallObjs[index].state != CcApi.CallStateDialling &&
                    mCallObjs[index].state != CcApi.CallStateIdle)
                mCallObjs[index].state = CcApi.CallStateDisconnecting;
            else
                mCallObjs[index].state = CcApi.CallStateIdle;

            // Recount right after the state change so a dialling call dropped to idle leaves
            // mNumCalls.
            updateNumberOfCalls();

            mCallObjs[index].reason = obj.reason;
            mCallObjs[index].isAnswering = false;
            mCallObjs[index].isAlreadyRunConnectedAnimation = false;
        }
    }

    /**
     * Marks the call disconnected, or idle if it never got past dialling, and clears merge and
     * move flags.
     */
    private void updateCallDisconnected(CcApi.callStateObject obj) {
        boolean skipMoveCacheInfo = false;
        int index = findCallByCallId(obj.callId);
        if (index != -1) {
            if (mCallObjs[index].state != CcApi.CallStateDialling &&
                    mCallObjs[index].state != CcApi.CallStateIdle) {
                // During a merge the other slot becomes active (1 - index) and takes over the
                // merged name and number when only the disconnecting slot carries the separator;
                // the cache is kept for the split.
                if (isConferenceJoining()) { // Correct player information
                    skipMoveCacheInfo = true;
                    mActiveCall = 1 - index;

                    if (!mCallObjs[mActiveCall].partyName.contains(CONFERENCE_SEPARATE_TOKEN) &&
                            mCallObjs[index].partyName.contains(CONFERENCE_SEPARATE_TOKEN)) {
                        mCallObjs[mActiveCall].partyName = mCallObjs[index].partyName;
                        mCallObjs[mActiveCall].partyNumber = mCallObjs[index].partyNumber;
                    }
                } else {
                    // Outside a merge the ended call is no longer a conference.
                    if (mCallObjs[index].isConferenceActive)
                        mCallObjs[index].isConferenceActive = false;
                }
                mCallObjs[index].state = CcApi.CallStateDisconnected;

            } else {
                // Never-connected calls are freed at once and not counted.
                mCallObjs[index].state = CcApi.CallStateIdle;
                updateNumberOfCalls();
            }
            mCallObjs[index].reason = obj.reason;
            // "|=" keeps an earlier true value; an event reporting false cannot clear it.
            mCallObjs[index].isAnsweredElsewhere |= obj.isAnsweredElsewhere;
            mCallObjs[index].isAnswering = false;
            mCallObjs[index].isConferenceEver = false;
            mCallObjs[index].isAlreadyRunConnectedAnimation = false;
        }

        // The cache entry for the event's party number is dropped unless a merge is in progress.
        if (!skipMoveCacheInfo)
            mCallCache.remove(obj.partyNumber);

        // Any merge in progress ends with a disconnect.
        mConfState = CONF_STATE_IDLE;

        if (mMovingCallId == obj.callId)
            mMovingCallId = -1;
        mIntendMergeCall = false;
    }

    /**
     * updateCallState passes the slot object itself, so obj and mCallObjs[index] are the same
     * object here.
     */
    private void updateCallConnected(CcApi.callStateObject obj) {
        int index = findCallByCallId(obj.callId);
        if (index != -1) {
            mCallObjs[index].isAnswering = false;

            // A call reaching connected with a conference number is flagged as conference.
            if (isUCBConferenceNumber(obj.partyNumber, obj.partyName)) {
                mCallObjs[index].isConferenceActive = true;
                //Set the conference always to true until the original first call has ended completely.
                mCallObjs[index].isConferenceEver = true;
            }

            // Only missed calls become incoming; outgoing calls keep their type.
            if (mCallObjs[index].callType == CallLog.Calls.MISSED_TYPE)
                mCallObjs[index].callType = CallLog.Calls.INCOMING_TYPE;

            mCallObjs[index].codecType = obj.codecType;
        }
    }

    static boolean checkUCBConferenceNumber(String number) {
        // Exact, case-sensitive match against the dialer's localized short conference text.
        String postFix = RADialer.getInstance().getString(R.string.conference_extension_short);
        return Objects.equals(number, postFix);
    }

    /**
     * A number counts as conference by pattern, by party name, or by matching a scheduled meeting,
     * checked in that order.
     */
    public static boolean isUCBConferenceNumber(String number, String partyName) {
        if (TextUtils.isEmpty(number))
            return false;

        String translateName = LocalizationManager.getInstance().getLocalizeTextForCall(partyName);
        // Ends with "#" and contains "," or ";" after the first character: "5551234,987#" returns
        // true.
        if (number.endsWith("#")
                && (number.indexOf(CONFERENCE_SEPARATE_TOKEN) > 0
                || number.indexOf(";") > 0)) {
            return true;
        }

        //check if party name is used for adhoc conference
        if (checkUCBConferenceNumber(translateName)) {
            return true;
        }

        // The local meeting store is searched when calendar sync is off, and the synced Graph
        // event list when it is on.
        if (!configMgr.isOutlookCalendarSynced()) {
            // check if the call number is a scheduled conference number from the local meetings
            MeetingDAO.MeetingCursor result = CalendarEventManager.getInstance(RADialer.getInstance()).retrieveMeetings();
            if (result != null) {
                if (result.moveToFirst()) {
                    do {
                        MeetingDAO.MeetingEvent event = (result.getMeeting());

                        // get conferenceId from "callnumber;conferenceurl" voip url by substring
                        if (!event.getVoipUrl().isEmpty() &&
                                number.equals(event.getVoipUrl().substring(0, event.getVoipUrl().indexOf(";")))) {
                            // The cursor is closed before returning, and again after the loop.
                            result.close();
                            return true;
                        }
                    } while ((!result.isClosed()) && result.moveToNext());
                }
                result.close();
            }
        } else {
            // check if the call number is an Outlook scheduled conference number
            ArrayList<Event> events = EventOutlookDataManager.getInstance(RADialer.getInstance()).getAllEventList();
            for (int i = 0; i < events.size(); i++) {
                String body = events.get(i).bodyPreview;
                // Cancelled events are skipped.
                if (!events.get(i).isCancelled) {

                    // get conferenceId from the dial-in info of the body preview by substring
                    if (!body.isEmpty() && body.toUpperCase().contains("Dial-in info".toUpperCase())) {
                        // The id runs from three characters past the first "o:" to the last "P",
                        // with whitespace removed: "Dial-in info: 555 123 456 PIN" gives
                        // "555123456".
                        int idStart = body.indexOf("o:") + 3;
                        int idEnd = body.lastIndexOf("P");
                        // Skips bodies where the last "P" lies before the start position, where
                        // substring would throw.
                        if (idEnd >= idStart) {
                            String conferenceId = body.substring(idStart, idEnd).replaceAll("\\s+", "");

                            if (number.equals(conferenceId)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    public static boolean isAdhocConferenceNumber(String number) {
        if (TextUtils.isEmpty(number))
            return false;

        // A separator after the first character and no trailing "#": "1001,1002" is ad-hoc,
        // "5551234,987#" is not, which isUCBConferenceNumber catches instead.
        return !number.endsWith("#") &&
                number.indexOf(CONFERENCE_SEPARATE_TOKEN) > 0;
    }

    public void startAddCaller() {
        // Puts the active VoIP call on hold before a second call is added; cell calls are left
        // alone.
        CcApi.callStateObject obj = getActiveCall();

        if (obj != null && obj.callId != -1) {
            int callId = obj.callId;
            if (isActiveCallVoIPCall() && !isActiveCallCellCall()) {
                CcApi.getInstance().callCtrlHoldCall(callId);
            }
        }
    }

    public void endAddCaller() {
        // Retrieves whatever slot is active when adding ends.
        CcApi.getInstance().callCtrlRetrieveCall(getActiveCall().callId);
    }

    public void startCallTransfer() {
        // Records the call and its state before holding it, so endCallTransfer knows whether to
        // retrieve it.
        CcApi.callStateObject objInfo = getActiveCall();
        if (objInfo != null) {
            // If the callID is OK and it is a VoIP call and it is not hold, hold the call
            if (objInfo.callId != -1 && isActiveCallVoIPCall() && !isActiveCallOnHold()) {
                CcApi.getInstance().callCtrlHoldCall(objInfo.callId);
            }
            mStateBeforeTransfer = objInfo.state;
            mTransferringCallId = objInfo.callId;
        }
    }

    public void endCallTransfer() {
        // Retrieves the call only if it was not on hold before the transfer and is still the
        // active call; the values are reset in every case.
        if (mTransferringCallId != -1) {
            CcApi.callStateObject transferringCall = getCallByCallId(mTransferringCallId);
            CcApi.callStateObject activeCall = getActiveCall();

            if (mStateBeforeTransfer != CcApi.CallStateOnHold && transferringCall != null && transferringCall.callId == activeCall.callId) {
                CcApi.getInstance().callCtrlRetrieveCall(activeCall.callId);
            }
        }

        resetTransferValues();
    }

    public int getTransferringCallId() {
        return mTransferringCallId;
    }

    public boolean isTransferringCall() {
        // True only while a slot still has the transferring callId; the -1 value returns null.
        CcApi.callStateObject call = getCallByCallId(mTransferringCallId);
        return call != null;
    }

    public void setIsConsultTransfer(boolean isConsultTransfer) {
        this.mIsConsultTransfer = isConsultTransfer;
    }

    public boolean isConsultTransfer() {
        return mIsConsultTransfer;
    }

    public void startCallConsultTransferring() {
        // Slot index of the first free slot, or -1 when both are busy.
        mConsultTransferringCallIdx = findCallByState(CcApi.CallStateIdle);
    }

    public boolean isConsultTransferringCall() {
        return mConsultTransferringCallIdx > -1;
    }

    public boolean callIsHoldBeforeTransferring() {
        return mStateBeforeTransfer == CcApi.CallStateOnHold;
    }

    /**
     * Clears every transfer field and the pending transfer database entry in the UI engine.
     */
    public void resetTransferValues() {
        mTransferringCallId = -1;
        mIsConsultTransfer = false;
        mConsultTransferringCallIdx = -1;
        mStateBeforeTransfer = CcApi.CallStateIdle;

        RADialerUIEngine.getInstance().setWaitToAddTransferDatabaseEnty(null);
    }

    public void callMovingToOtherDevice(int callId) {
        // The id is stored only when a slot has it.
        int index = findCallByCallId(callId);
        if (index != -1)
            mMovingCallId = callId;
    }

    public void mergeCalls() {
        mConfState = CONF_STATE_MERGING;
    }

    public void setUserItendMergeCall(boolean mIntendMergeCall) {
        this.mIntendMergeCall = mIntendMergeCall;
    }

    public boolean isUserIntendMergeCall() {
        return mIntendMergeCall;
    }

    /**************************
     * Getters
     ***************************/
    public int getActiveCallId() {
        // Indexes the array directly, so mActiveCall must not be -1 here.
        return mCallObjs[mActiveCall].callId;
    }

    public CcApi.callStateObject getActiveCall() {
        if (mActiveCall != -1)
            return mCallObjs[mActiveCall];
        else
            return null;
    }

    public CcApi.callStateObject getInactiveCall() {
        // The other slot, and only when at least two calls are counted.
        if (mActiveCall != -1 && mNumCalls > 1)
            return (mActiveCall == 0) ? mCallObjs[1] : mCallObjs[0];
        else
            return null;
    }

    public CcApi.callStateObject getFirstCall() {
        // With two calls the earlier date wins; with one call the active slot is returned.
        if (mNumCalls == 2)
            return (mCallObjs[0].date < mCallObjs[1].date) ? mCallObjs[0] : mCallObjs[1];
        else if (mNumCalls == 1 && mActiveCall != -1)
            return mCallObjs[mActiveCall];
        else
            return null;
    }

    public CcApi.callStateObject getSecondCall() {
        // With two calls the later date wins; otherwise null.
        if (mNumCalls == 2)
            return (mCallObjs[0].date > mCallObjs[1].date) ? mCallObjs[0] : mCallObjs[1];
        else
            return null;
    }

    public int getNumCalls() {
        return mNumCalls;
    }

    private int callStateByIndex(int index) {
        return mCallObjs[index].state;
    }

    public int getMaxAllowedConcurrentCalls() {
        // Fixed at two concurrent calls.
        return 2;
    }


    /**************************
     * Button states management
     ***************************/
    /*
     * Buttons are enabled/disabled based on the state of the active call
     * and of the other call.
     */

    public boolean isAddCallAllowed() {
        // One connected or held call that is not CDMA cell, not a conference, not direct-routed
        // and not being moved.
        if (!isCDMACellCall() && mNumCalls == 1
                && (mCallObjs[mActiveCall].state == CcApi.CallStateConnected
                || mCallObjs[mActiveCall].state == CcApi.CallStateOnHold)
                && !mCallObjs[mActiveCall].isConferenceActive
                && mCallObjs[mActiveCall].callRouting != 1
                && !isCallMoving())

            return true;
        else {
            return false;
        }
    }

    public boolean isAddVideoCallAllowed() {
        // Any non-zero availability value disables adding video.
        final int configServerCellularVideoCall =
                configMgr.getVideoCallAVailability();
        if (configServerCellularVideoCall != 0) {
            return false;
        }

        VideoManager videoManager = RegisterService.getService().getVideoManager();
        boolean videoCallActive= videoManager.getVideoActive();

        boolean oneCallOnly = false;
        //We do multi-video if
        //1) No existing video call
        //2) or, the existing inactive video call is the current active call
        int videoCallId= videoManager.getVideoCallId();
        // Allowed when no video call exists, or the existing video call is inactive and is the
        // active call.
        if(videoCallId==-1 || (! videoCallActive && videoCallId ==getActiveCallId()) ){
            oneCallOnly = true;
        }
        // The active call must also be connected, never part of a conference, not direct-routed
        // and not moving.
        boolean isAddVideoAllowed =
                oneCallOnly && !isCDMACellCall()
                        && mCallObjs[mActiveCall].state == CcApi.CallStateConnected
                        && !mCallObjs[mActiveCall].isConferenceEver
                        && mCallObjs[mActiveCall].callRouting != 1
                        && !isCallMoving();

        return isAddVideoAllowed;
    }

    public boolean isMergeCallsAllowed() {
        // Reads both slots directly; both must be connected or held, VoIP, and neither a
        // conference nor a meeting call.
        CcApi.callStateObject call0 = mCallObjs[0];
        CcApi.callStateObject call1 = mCallObjs[1];

        if (call0.state != CcApi.CallStateConnected && call0.state != CcApi.CallStateOnHold)
            return false;
        if (call1.state != CcApi.CallStateConnected && call1.state != CcApi.CallStateOnHold)
            return false;

        // direct cell calls are not merged
        if (call0.type == CcApi.CallTypeCell && call0.callRouting == 1 ||
                call1.type == CcApi.CallTypeCell && call0.callRouting == 1)
            return false;

        // merge is only enabled for voip calls
        if (call0.type != CcApi.CallTypeSIP && call0.type != CcApi.CallTypeCellData)
            return false;

        if (call1.type != CcApi.CallTypeSIP && call1.type != CcApi.CallTypeCellData)
            return false;

        if (call0.isConferenceEver || call1.isConferenceEver || call0.isMeetingCall() || call1.isMeetingCall())
            return false;

        return true;
    }

    public boolean  isDisableMergeCall(){
       // On an MT system merging stays enabled only if a party number has exactly 7 characters,
       // such as "1234567"; otherwise this returns true.
       return (configMgr.isMTSystem()? !(mCallObjs[0].partyNumber.length()==7||
                (mCallObjs[1].partyNumber.length()==7) ): true);
    }

    public boolean isEndCallAllowed() {
        CcApi.callStateObject activeCall = getActiveCall();
        // With no active call this returns true; otherwise the call must be live and not a cell
        // call.
        return activeCall == null || (activeCall.state != CcApi.CallStateIdle &&
                activeCall.state != CcApi.CallStateDisconnected &&
                activeCall.type != CcApi.CallTypeCell);
    }


    public boolean isTransferAllowed() {
        // Only with a connected or held active call and fewer than two calls.
        if (hasActiveCall() && mNumCalls != 2) {
            if (!CommonUtils.isVoIPCallAllowedForCurrentConnection())
                return false;

            CcApi.callStateObject activeCall = getActiveCall();
            // Direct cell calls and calls that were ever in a conference cannot be transferred.
            if ((isActiveCallCellCall() && CcApi.getInstance().isDirectCall(activeCall.callId)) ||
                    activeCall.isConferenceEver)
                return false;

            return CcApi.getInstance().isRegistered() &&
                    !isCDMACellCall() &&
                    hasActiveCall() && !isCallMoving();
        } else
            return false;
    }

    public boolean isMoveCallAllowed() {
        if (!CommonUtils.isVoIPCallAllowedForCurrentConnection())
            return false;
        // Allowed when transfer to desk is 1 and primary line mobility is 0.
        long transferDeskSupported = configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_XFER_DESK_SUPPORTED);
        long primaryLineMobility = configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_PRIMARYLINEMOBILITY);

        if (transferDeskSupported == 1L &&
            primaryLineMobility == 0L)
            return true;
        else
            return false;
    }

    public boolean isCallMoving() {
        return mMovingCallId != -1;
    }

    public boolean isHandoverAllowed() {
        // Each refusal logs its reason and returns at once, so the first failing check decides.
        CcApi.callStateObject activeCall = getActiveCall();
        if (activeCall == null) {
            AxUtils.axLog(8, 1, "CallCotrolUIState.isHandoverAllowed(): FALSE - There is no active call");
            return false;
        }

        if (activeCall.callRouting == 1) {
            AxUtils.axLog(8, 1, "CallCotrolUIState.isHandoverAllowed(): FALSE - this is a Directcall");
            return false;
        }

        if (activeCall.type == CcApi.CallTypeSIP && activeCall.state == CcApi.CallStateOnHold) {
            AxUtils.axLog(8, 1, "CallCotrolUIState.isHandoverAllowed(): FALSE - active Sip call is OnHold");
            return false;
        }

        CcApi callCtrlApi = CcApi.getInstance();
        if (activeCall.type == CcApi.CallTypeCell) {
            if (!callCtrlApi.isCellCallHandoverAllowed(activeCall.callId)) {
                AxUtils.axLog(8, 1, "CallCotrolUIState.isHandoverAllowed(): FALSE - Cell call handover is NOT allowed");
                return false;
            }

            // getInactiveCall is non-null here because two calls are counted.
            if (mNumCalls == 2 && getInactiveCall().type == CcApi.CallTypeCell) {
                AxUtils.axLog(8, 1, "CallCotrolUIState.isHandoverAllowed(): FALSE - there are 2 cell calls");
                return false;
            }

            if (!CommonUtils.isVoIPCallAllowedForCurrentConnection()) {
                AxUtils.axLog(8, 1, "CallCotrolUIState.isHandoverAllowed(): FALSE - VoIP is not allowed for current connection");
                return false;
            }
        } else {
            // Called with 1L as the third argument; any value other than 1 blocks handover of a
            // VoIP call.
            long serverCellularAllowed = configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_CELLULARVOICE, 1L);
            if (serverCellularAllowed != 1L) {
                AxUtils.axLog(8, 1, "CallCotrolUIState.isHandoverAllowed(): FALSE - active VoIP call but isServCellularVoiceAllowed=FALSE");
                return false;
            }

            if (activeCall.state == CcApi.CallStateOnHold) {
                AxUtils.axLog(8, 1, "CallCotrolUIState.isHandoverAllowed(): FALSE - active VoIP call is OnHold");
                return false;
            }

            // With two calls, only a SIP active call may be handed over.
            if (mNumCalls == 2 && activeCall.type != CcApi.CallTypeSIP) {
                AxUtils.axLog(8, 1, "CallCotrolUIState.isHandoverAllowed(): FALSE - 2 calls, active Cell Data call");
                return false;
            }
        }

        if (isCallMoving()) {
            AxUtils.axLog(8, 1, "CallCotrolUIState.isHandoverAllowed(): FALSE - call is moving");
            return false;
        }

        AxUtils.axLog(8, 1, "CallCotrolUIState.isHandoverAllowed(): TRUE");

        return true;
    }

    public boolean canHandover() {
        // A cell call needs registration, and no video may be active.
        if (isActiveCallCellCall() && !RADialerUIEngine.getCcApi().isRegistered())
            return false;

        if (hasActiveCall() && isHandoverAllowed() &&
                !RegisterService.getService().getVideoManager().getVideoActive())
            return true;

        return false;
    }

    public boolean isHoldCallAllowed() {
        // Cell calls cannot be held or retrieved from this screen.
        return !isActiveCallCellCall() && mCallObjs[mActiveCall].state == CcApi.CallStateConnected;
    }

    public boolean isUnholdCallAllowed() {
        return !isActiveCallCellCall() && mCallObjs[mActiveCall].state == CcApi.CallStateOnHold;
    }

    public boolean isSwapCallsAllowed() {
        if (isActiveCallCellCall())
            return false;

        int numOfHold = 0;

        // Counts connected and held slots; swapping needs at least two.
        for (int i = 0; i < CcApi.MAX_CALLS; i++) {
            if (mCallObjs[i].state == CcApi.CallStateConnected || mCallObjs[i].state == CcApi.CallStateOnHold)
                numOfHold++;
        }

        return numOfHold > 1;

    }

    public boolean isShowDialpadAllowed() {
        // Requires a counted call and an active call that is connected, held, proceeding or
        // alerting.
        return mNumCalls > 0 &&
                (mCallObjs[mActiveCall].state == CcApi.CallStateConnected ||
                        mCallObjs[mActiveCall].state == CcApi.CallStateOnHold ||
                        mCallObjs[mActiveCall].state == CcApi.CallStateProceeding ||
                        mCallObjs[mActiveCall].state == CcApi.CallStateAlerting);
    }

    public boolean isMute() {
        return mMute;
    }

    public void setMute(boolean mute) {
        // Only stores the flag; updateCallIdle pushes it to the UI engine when all calls end.
        mMute = mute;
    }


    /*
     * Checks
     */
    public boolean isActiveCallConnected() {
        // The mNumCalls guard keeps a freed slot's leftover state from counting.
        return mNumCalls > 0 && mCallObjs[mActiveCall].state == CcApi.CallStateConnected;
    }

    public boolean isActiveCallConnectedOrOnHold() {
        return mNumCalls > 0 && (mCallObjs[mActiveCall].state == CcApi.CallStateConnected ||
                mCallObjs[mActiveCall].state == CcApi.CallStateOnHold);
    }

    public boolean isActiveCallVoIPCall() {
        return mNumCalls > 0 && (mCallObjs[mActiveCall].type == CcApi.CallTypeSIP || mCallObjs[mActiveCall].type == CcApi.CallTypeCellData);
    }

    public boolean isActiveCallCellCall() {
        // No call-count guard; a freed slot's type is CallTypeUnknown, so it reads false.
        return mCallObjs[mActiveCall].type == CcApi.CallTypeCell;
    }

    public boolean isCDMACellCall() {
        return isActiveCallCellCall() && AxDevice.isCDMA();
    }

    public boolean isActiveCallOnHold() {
        return mNumCalls > 0 && mCallObjs[mActiveCall].state == CcApi.CallStateOnHold;
    }

    public boolean isActiveCallAlerting() {
        return mNumCalls > 0 && mCallObjs[mActiveCall].state == CcApi.CallStateAlerting;
    }

    public boolean isActiveCallEnding() {
        // No counted calls also counts as ending.
        return mNumCalls == 0 || mCallObjs[mActiveCall].state == CcApi.CallStateDisconnecting ||
                mCallObjs[mActiveCall].state == CcApi.CallStateDisconnected;
    }

    public boolean isActiveCallEndingOrIdle() {
        // Unlike isActiveCallEnding, also true for an idle active slot or mActiveCall -1.
        return (mNumCalls == 0 || mActiveCall == -1) || (mCallObjs[mActiveCall].state == CcApi.CallStateDisconnecting ||
                mCallObjs[mActiveCall].state == CcApi.CallStateDisconnected ||
                mCallObjs[mActiveCall].state == CcApi.CallStateIdle);
    }

    public boolean isActiveCallInOutboundState() {
        // Dialling, proceeding or alerting counts as outbound.
        return mNumCalls > 0 && (mCallObjs[mActiveCall].state == CcApi.CallStateDialling ||
                mCallObjs[mActiveCall].state == CcApi.CallStateProceeding ||
                mCallObjs[mActiveCall].state == CcApi.CallStateAlerting);
    }

    public boolean isTwoCallOnHold() {
        if (mNumCalls < 2) {
            return false;
        }

        return mCallObjs[0].state == CcApi.CallStateOnHold && mCallObjs[1].state == CcApi.CallStateOnHold;
    }

    public boolean isCallRinging() {
        // A ringing call not being answered, an active call being answered, or one unanswered
        // incoming or missed call each count as ringing.
        int ringingCallIndex = findCallByState(CcApi.CallStateOffering);

        if (ringingCallIndex >= 0 && !mCallObjs[ringingCallIndex].isAnswering)
            return true;    // there is a call in ringing state

        if (getActiveCall().isAnswering)
            return true;

        return isThereOneCallOnlyAndIncomingTypeAndNotAnsweredYet();
    }


    public boolean isThereOneCallOnlyAndIncomingTypeAndNotAnsweredYet() {
        // An ending or idle active call is not ringing.
        if (isActiveCallEndingOrIdle())
            return false;

        CcApi.callStateObject activeCall = getActiveCall();
        // Missed type is the initial type for incoming calls, so it counts alongside incoming.
        return mNumCalls == 1 &&
                !activeCall.isAnswer &&
                (activeCall.callType == CallLog.Calls.MISSED_TYPE || activeCall.callType == CallLog.Calls.INCOMING_TYPE);
    }

    public boolean hasAnyActiveCellCall() {
        CcApi.callStateObject call0 = mCallObjs[0];
        CcApi.callStateObject call1 = mCallObjs[1];

        // Any non-idle cell call in either slot counts.
        return (call0.type == CcApi.CallTypeCell && call0.state != CcApi.CallStateIdle) ||
                (call1.type == CcApi.CallTypeCell && call1.state != CcApi.CallStateIdle);
    }


    public boolean hasActiveCall() {
        // Connected or held active call.
        return isActiveCallConnected() || isActiveCallOnHold();
    }

    public boolean isConferenceJoining() {
        // True between mergeCalls and the next disconnect or conference-split event.
        return mConfState == CONF_STATE_MERGING;
    }

    public int findCallIdByTime(long time, int duretion) {
        // duration is only logged; the match uses startTime alone.
        AxUtils.axLog(4, 1, "Search call: start=" + time + " duration=" + duretion);
        Long maxAccuracy = Long.MAX_VALUE;
        int index = -1;
        for (int i = 0; i < CcApi.MAX_CALLS; i++) {
            // Picks the live slot whose startTime is nearest: starts 1000 and 5000 with time 4200
            // give deltas 3200 and 800, so slot 1.
            if (callStateByIndex(i) != CcApi.CallStateIdle && callStateByIndex(i) != CcApi.CallStateDisconnected) {
                Long deltaValue = Math.abs(mCallObjs[i].startTime - time);
                if (deltaValue < maxAccuracy) {
                    maxAccuracy = deltaValue;
                    Log.d("CallControlUIState", "findCallIdByTime delta=" + deltaValue + " index=" + i + " callID=" + mCallObjs[i].callId);
                    index = i;
                }
            }
        }
        if (index != -1) {
            return mCallObjs[index].callId;
        }
        return index;
    }

    public CcApi.callStateObject findCallStateObjByTime(long time) {
        Long maxAccuracy = Long.MAX_VALUE;
        int index = -1;

        for (int i = 0; i < CcApi.MAX_CALLS; i++) {
            // Unlike findCallIdByTime, free and ended slots are compared too.
            Long deltaValue = Math.abs(mCallObjs[i].startTime - time);
            if (deltaValue < maxAccuracy) {
                maxAccuracy = deltaValue;
                Log.d("CallControlUIState", "findCallStateObjByTime delta=" + deltaValue + " index=" + i + " callID=" + mCallObjs[i].callId);
                index = i;
            }
        }

        if (index != -1) {
            return mCallObjs[index];
        }

        return null;
    }

    public boolean isAnswer(int callId) {
        // Unknown callIds return false.
        for (int i = 0; i < CcApi.MAX_CALLS; i++) {
            if (mCallObjs[i].callId == callId) {
                return mCallObjs[i].isAnswer;
            }
        }

        return false;
    }

    public boolean setIsVideoCall(int callId, boolean isVideo) {
        // Returns whether a slot with the callId was found and updated.
        for (int i = 0; i < CcApi.MAX_CALLS; i++) {
            if (mCallObjs[i].callId == callId) {
                mCallObjs[i].isVideoCall = isVideo;
                return true;
            }
        }
        return false;
    }

    /**
     * Non-static inner class holding the number and name pair stored in mCallCache.
     */
    public class CallPartyNumberAndPartyName {
        public String partyNumber;
        public String partyName;

    }
}
