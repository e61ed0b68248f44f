/*
 * Java side of a native presence and IM engine. It holds the integer codes shared with native
 * code: result codes, message types, buddy operations, status, activity, location, access levels,
 * IM session events and capability bit masks. It also declares the native entry points and turns
 * codes into constant names or Android string resource ids. Instance methods drive the engine, and
 * initialize() resets stored IM sessions and closes the IM database before calling
 * initializeJni(). The static Get* methods and the Release methods each take a long value id, and
 * instances are reached through getInstance(), which asks the running RegisterService.
 */
package com.belneza.connect.jni.peEngine;

import com.belneza.connect.IMDatabase.IMDatabase;
import com.belneza.connect.R;
import com.belneza.connect.RegisterService;
import com.belneza.connect.jni.uim.UIMContactData;

import java.util.ArrayList;
import java.util.List;

public class PeApi {

    /**
     * All bits are set in two's complement, so -1 covers every mask PE_ENUM_MASK can produce.
     */
    public static final int PE_BASESUPPORT_MASK_ALL = -1;

    // PE API Error Codes
    public static final int PE_API_SUCCESS = 0;
    /**
     * Together with PE_API_SUCCESS (0), these codes run without gaps from 0 to 13, and
     * peApiErrorToString has a case for each.
     */
    public static final int PE_API_ERROR = 1;
    public static final int PE_API_SERVICE_ERROR_LOGIN_CREDENCIALS = 2;
    public static final int PE_API_SERVICE_ERROR_PRESENCE = 3;
    public static final int PE_API_BAD_PARAM = 4;
    public static final int PE_API_SERVICE_FAILED = 5;
    public static final int PE_API_IM_ERROR = 6;
    public static final int PE_API_IM_SESSION_DONOT_EXISTS = 7;
    public static final int PE_API_SERVICE_ERROR_PASSWORD_REQUEST = 8;
    public static final int PE_API_MESSAGE_SENT_SUCCESS = 9;
    public static final int PE_API_MESSAGE_SENT_ERROR = 10;
    public static final int PE_API_IM_REMOVE_PARTICIPANT_ERROR = 11;
    public static final int PE_API_IM_REMOVED_BY_OTHER = 12;
    public static final int PE_API_UI_CANNOT_SEND_MESSAGE = 13;

    // PE status values
    public static final int PE_STATUS_CLOSED = 0;
    public static final int PE_STATUS_OPEN = 1;

    // This maximum number of Groups a Buddy can be associated with
    public static final int MAX_PEGROUPS = 20;

    /**
     * Turns an enumeration index into a single-bit mask, e.g. index 3 gives 8 (binary 1000). Java
     * uses only the low five bits of an int shift count, so index 31 gives Integer.MIN_VALUE,
     * index 32 wraps to 1, and -1 also gives Integer.MIN_VALUE.
     */
    public static int PE_ENUM_MASK(int index) {
        return 1 << index;
    }

    // // Enumerations for ContactType values
    public static final int eUnknown = -1;
    /**
     * ContactType values run without gaps from eUnknown (-1) up to eLast (9), with eLast directly
     * after eIM.
     */
    public static final int eMail = 0;
    public static final int ePost = 1;
    public static final int eWork = 2;
    public static final int eCell = 3;
    public static final int eHome = 4;
    public static final int eOther = 5;
    public static final int eExt = 6;
    public static final int eSMS = 7;
    public static final int eIM = 8;
    public static final int eLast = 9;

    // The string version of ContactType.
    public static final String contactTypeToString(int ctype) {
        // Returns the constant's own name for each of the eleven values from eUnknown (-1) to
        // eLast (9), e.g. 3 gives "eCell"; any other int falls to default and gets a fixed
        // placeholder string.
        switch (ctype) {
            case eHome:
                return "eHome";
            case eCell:
                return "eCell";
            case eWork:
                return "eWork";
            case eMail:
                return "eMail";
            case ePost:
                return "ePost";
            case eOther:
                return "eOther";
            case eExt:
                return "eExt";
            case eSMS:
                return "eSMS";
            case eIM:
                return "eIM";
            case eLast:
                return "eLast";
            case eUnknown:
                return "eUnknown";
            default:
                return "(unrecongized)";
        }

    }

    // Enumerations for PeApiBuddy operations
    public static final int qUnknown = -1;
    /**
     * Operation codes stored in PeApiBuddy.operation; a new PeApiBuddy starts with -1, the same
     * value as qUnknown.
     */
    public static final int qAdd = 0;
    public static final int qDelete = 1;
    public static final int qModify = 2;
    public static final int qUpdate = 3;
    public static final int qActivate = 4;
    public static final int qDeactivate = 5;
    public static final int qSubscribe = 6;

    /**
     * Declared out of numeric order: login 0, logout 1, app start 2, app stop 3, call start 4,
     * call end 5, power on 6, power off 7, update 8, set 9.
     */
    public static final int opAppStart = 2;
    public static final int opAppStop = 3;
    public static final int opCallEnd = 5;
    public static final int opCallStart = 4;
    public static final int opLogin = 0;
    public static final int opLogout = 1;
    public static final int opPowerOff = 7;
    public static final int opPowerOn = 6;
    public static final int opSet = 9;
    public static final int opUpdate = 8;

    ////// IM types ////////////////
    public static final int UIMMSG_TYPE_NEED_GET_BUDDY_LIST = 0;
    /**
     * Only 0, 1 and 4 are defined as IM message types; 2 and 3 have no constant.
     */
    public static final int UIMMSG_TYPE_CHM_STATUS_UPDATE = 1;
    public static final int UIMMSG_TYPE_SELF_CHM = 4;

    /////// PE API message types //////////////
    public static final int PEMSG_TYPE_PRESENSE_STATUS = 0;
    /**
     * One numbering from 0 to 27 covers all these types, including MSG_TYPE_POWER_STATE_CHANGE at
     * 15 despite its different prefix, so a new type needs 28 or above to avoid a clash.
     */
    public static final int PEMSG_TYPE_PRESENSE_BODYLIST_UPDATE = 1;
    public static final int PEMSG_TYPE_OWNER_PRESENTITY_INFO = 2;
    public static final int PEMSG_TYPE_PRESENTITY_INFO = 3;
    public static final int PEMSG_TYPE_PRESENTITY_INFO_LIST = 4;
    public static final int PEMSG_TYPE_BODY_ADD = 5;
    public static final int PEMSG_TYPE_BODY_REMOVE = 6;
    public static final int PEMSG_TYPE_BODY_MODIFY = 7;
    public static final int PEMSG_TYPE_BODY_RESET = 8;
    public static final int PEMSG_TYPE_BODY_LIST_OPERATION = 9;
    public static final int PEMSG_TYPE_GROUP_ADD = 10;
    public static final int PEMSG_TYPE_GROUP_REMOVE = 11;
    public static final int PEMSG_TYPE_GROUP_MODIFY = 12;
    public static final int PEMSG_TYPE_GROUP_RESET = 13;
    public static final int PEMSG_TYPE_PRESENSE_BODYLIST_UPDATED = 14;
    public static final int MSG_TYPE_POWER_STATE_CHANGE = 15;
    public static final int PEMSG_TYPE_ERROR = 16;
    public static final int PEMSG_TYPE_PRESENSE_APPOINTMENT = 17;
    public static final int PEMSG_TYPE_PRESENSE_LOGIN = 18;
    public static final int PEMSG_TYPE_PRESENSE_LOGIN_START = 19;
    public static final int PEMSG_TYPE_PRESENSE_LOGOFF = 20;
    public static final int PEMSG_TYPE_WATCHERINFO = 21;
    public static final int PEMSG_TYPE_SEARCH = 22;
    public static final int PEMSG_TYPE_PRESENCE_ENABLE = 23;
    public static final int PEMSG_TYPE_PESERVICE = 24;
    public static final int PEMSG_TYPE_PRESENCE_IM_CONFERENCE_STATUS = 25;
    public static final int PEMSG_TYPE_PRESENCE_IM_CONFERENCE_ID = 26;
    public static final int PEMSG_TYPE_GROUP_ADD_ID = 27;

    // The IM session id value for when new IM session is being created.
    public static final String IM_SESSION_CONNECTING_ID = "-2";

    // bit mask indicating specific presence support
    public static final int sv_mgntDisable = 0x00000000;
    /**
     * With sv_mgntDisable (0) meaning no bit set, contact, group, publish, subscribe and search
     * take bits 0 to 4 and the IM features bits 5 to 9.
     */
    public static final int sv_mgntContact = 1 << 0;
    public static final int sv_mgntGroup = 1 << 1;
    public static final int sv_mgntPublish = 1 << 2;
    public static final int sv_mgntSubscribe = 1 << 3;
    public static final int sv_mgntSearch = 1 << 4;
    public static final int sv_mgntIMBrodcast = 1 << 5;
    public static final int sv_mgntIMJoinSession = 1 << 6;
    public static final int sv_mgntIMSendMessage = 1 << 7;
    public static final int sv_mgntIMChatState = 1 << 8;
    public static final int sv_mgntIMMutiparty = 1 << 9;
    /**
     * sv_mgntPresence is 1+2+4+8+16 = 31 (0x1F), sv_mgntIM is 32+64+128+256+512 = 992 (0x3E0), and
     * sv_mgntALL ORs them to 1023 (0x3FF); test one feature with (mask & bit) != 0.
     */
    public static final int sv_mgntPresence = sv_mgntContact | sv_mgntGroup | sv_mgntPublish | sv_mgntSubscribe | sv_mgntSearch;
    public static final int sv_mgntIM = sv_mgntIMBrodcast | sv_mgntIMJoinSession | sv_mgntIMSendMessage | sv_mgntIMChatState | sv_mgntIMMutiparty;
    public static final int sv_mgntALL = sv_mgntPresence | sv_mgntIM;

    // Enumerations for access levels
    public static final int eaccPersonal = 0;
    /**
     * Levels run 0 to 4 with eaccLast = 5 after them; a new PeApiBuddy starts its access_level at
     * -1, which equals eaccUndefined.
     */
    public static final int eaccTeam = 1;
    public static final int eaccCompany = 2;
    public static final int eaccPublic = 3;
    public static final int eaccBlocked = 4;
    public static final int eaccLast = 5;
    public static final int eaccUndefined = -1;

    // Enumerations for IMSession change events
    public static final int eimsesUnknown = -1;
    /**
     * Event codes run without gaps from eimsesUnknown (-1) to eimsesLast (15), and eimses_str
     * names each of them.
     */
    public static final int eimsesIncoming = 0;
    public static final int eimsesConnecting = 1;
    public static final int eimsesAccepted = 2;
    public static final int eimsesConnected = 3;
    public static final int eimsesUpgraded = 4;
    public static final int eimsesTerminated = 5;
    public static final int eimsesMessage = 6;
    public static final int eimsesComposing = 7;
    public static final int eimsesEjectBuddy = 8;
    public static final int eimsesAddBuddy = 9;
    public static final int eimsesModerator = 10;
    public static final int eimsesInviteFailed = 11;
    public static final int eimsesMessageSent = 12;
    public static final int eimsesSuspending = 13;
    public static final int eimsesRemoveBuddyFailed = 14;
    public static final int eimsesLast = 15;

    // Enumerations for EnumCapabilities
    public static final int eacCall = 0;
    /**
     * eacNone (-2) is a separate value from eacUndefined (-1); activityToStringId gives own text
     * only to call, meeting and out of office.
     */
    public static final int eacConference = 1;
    public static final int eacMeeting = 2;
    public static final int eacOutOfOffice = 3;
    public static final int eacCustomCHM = 4;
    public static final int eacLast = 5;
    public static final int eacUndefined = -1;
    public static final int eacNone = -2;

    // Enumerations for PeApiBuddy Composing Status
    public static final int ecomComposing = 0;
    /**
     * A new PeApiBuddy starts with composingState 0, which equals ecomComposing, not ecomIdle.
     */
    public static final int ecomIdle = 1;
    public static final int ecomLast = 2;
    public static final int ecomUnknown = -1;

    // Enumerations for Buddy Status
    public static final int eimAvailabe = 0;
    /**
     * Status codes are not contiguous: 0 to 7, then 9 to 11, with 8 held only by eimLastSettable
     * and 12 by eimLast.
     */
    public static final int eimBusy = 1;
    public static final int eimMetting = 2;
    public static final int eimDND = 3;
    public static final int eimBRB = 4;
    public static final int eimAway = 5;
    public static final int eimOffline = 6;
    public static final int eimReset = 7;
    public static final int eimInactive = 9;
    public static final int eimIncall = 10;
    public static final int eimOutOfOffice = 11;
    public static final int eimLast = 12;
    public static final int eimLastSettable = 8;
    public static final int eimUndefined = -1;

    // Enumerations for contact Activity types
    public static final int edvActive = 0;
    public static final int edvInactive = 1;
    public static final int edvAway = 2;
    public static final int edvLast = 3;
    public static final int edvUndefined = -1;

    // Enumerations for contact Locations
    public static final int elocHome = 0;
    /**
     * Location codes run 0 to 5, with elocLast = 6 and elocUndefined = -1; elocUnknown (5) is a
     * real value with its own text, unlike elocUndefined.
     */
    public static final int elocWork = 1;
    public static final int elocRoad = 2;
    public static final int elocCustom = 3;
    public static final int elocReset = 4;
    public static final int elocUnknown = 5;
    public static final int elocLast = 6;
    public static final int elocUndefined = -1;

    /**
     * Public, so it can be called directly, which skips the IMDatabase reset that initialize()
     * runs first.
     */
    public native void initializeJni();

    /**
     * The native entry points return an int whose meaning is set in native code; when it is one of
     * the PE_API_ codes, peApiErrorToString gives its name.
     */
    public native int Start();

    public native int Stop(boolean data);

    public native void SetServices(PeApiDiscoveryInfo info);

    public native PeApiDiscoveryInfo PeApiGetServices();

    public native int SetStatus(int status);

    public native int SetStateWithNote(int state, int activity, byte[] data);

    public native int SetExtendedStatus(int state, int activity, String note, int locations);

    /**
     * Groups pass as PeApiGroup objects while deletion takes only an int id; the buddy calls below
     * take the buddy_handle held in PeApiBuddy.
     */
    public native int AddGroup(PeApiGroup group);

    public native int ModifyGroup(PeApiGroup group);

    public native int DeleteGroup(int block_id);

    public native int EnumerateBuddies(List<PeApiBuddyOperation> operations);

    public native int ModifyBuddy(int buddy_handle, int access_level);

    public native int DeleteBuddy(int buddy_handle);

    public native int AddNote(String data);

    /**
     * Uses the same short element type as PeApiBuddy.group, whose default arrays hold MAX_PEGROUPS
     * (20) slots with -1 in unused ones.
     */
    public native int ModifyBuddyGroups(int buddy_handle, short[] groups);

    public native int ActivateBuddy(int buddy_handle);

    public native int DeactivateBuddy(int buddy_handle);

    public native int AddBuddy(PeApiBuddy peApiBuddy);

    public native int ModifyBuddys(List<PeApiBuddy> peApiBuddyList);

    public native int DeleteBuddys(List<PeApiBuddy> peApiBuddyList);

    public native int AddBuddys(List<PeApiBuddy> peApiBuddyList);

    public native int Search(String data);

    public native int AcceptBuddyAdd(String uri, int access_level);

    public native int AcceptBuddiesAdd(List<String> uris, int access_level);

    // IM related
    public native int PeApiStartIMSession(PeApiIMSession imSession);

    /**
     * Sessions are named by string ids here; IM_SESSION_CONNECTING_ID ("-2") is a String too, so
     * comparisons against it need equals rather than ==.
     */
    public native int PeApiSendIM(PeIMMessage imMessage);

    public native int PeApiAcceptIMSession(String sessionId);

    public native int PeApiTerminateIMSession(String sessionId);

    public native int PeApiIMParticipants(String sessionId,
                                          List<PeApiBuddy> buddies, boolean isAdd);

    public native int PeApiComposingState(String im_session_id, int state);

    // PE API callback related
    public static native PeApiPresenceData GetPeApiPresenceData(long ulvalueID);

    /**
     * Each static accessor takes a long value id and returns a Java object or list built by native
     * code; being static, they need no PeApi instance, and the Release methods below take the same
     * kind of id plus a type and a flag.
     */
    public static native PeApiGroup GetPeApiGroup(long ulvalueID);

    public static native PeApiBuddy GetPeApiBuddy(long ulvalueID);

    public static native PeApiDiscoveryInfo GetPeApiDiscoveryInfo(long ulvalueID);

    public static native int GetIntValue(long ulvalueID);

    public static native String GetStringValue(long ulvalueID);

    /**
     * The list forms return ArrayList; GetListUIMContactData yields UIMContactData from the uim
     * package rather than a peEngine type.
     */
    public static native ArrayList<PeApiPresenceData> GetListPeApiPresenceData(long ulvalueID);

    public static native ArrayList<PeApiBuddy> GetListPeApiBuddy(long ulvalueID);

    public static native ArrayList<UIMContactData> GetListUIMContactData(long ulvalueID);

    public static native ArrayList<PeApiAckData> GetListPeApiAckData(long ulvalueID);

    public static native void ReleaseDataPointer(int type, long ulvalueID, boolean pass);

    public static native void ReleaseDataUIMPointer(int type, long ulvalueID,
                                                    boolean pass);

    public static native PeApiIMSessionStatus GetPeApiIMSessionStatus(
            long ulvalueID);

    public static native PeIMMessage GetPeIMMessage(long ulvalueID);

    public static native PeError GetPeError(long ulvalueID);

    public static native String encodeString(String value);

    /**
     * Maps each IM session event code from -1 to 15 to its constant name, e.g. 12 gives
     * "eimsesMessageSent"; any other value reaches default.
     */
    public static String eimses_str(int value) {
        switch (value) {
            case eimsesUnknown:
                return "eimsesUnknown";
            case eimsesIncoming:
                return "eimsesIncoming";
            case eimsesConnecting:
                return "eimsesConnecting";
            case eimsesAccepted:
                return "eimsesAccepted";
            case eimsesConnected:
                return "eimsesConnected";
            case eimsesUpgraded:
                return "eimsesUpgraded";
            case eimsesTerminated:
                return "eimsesTerminated";
            case eimsesMessage:
                return "eimsesMessage";
            case eimsesComposing:
                return "eimsesComposing";
            case eimsesEjectBuddy:
                return "eimsesEjectBuddy";
            case eimsesAddBuddy:
                return "eimsesAddBuddy";
            case eimsesModerator:
                return "eimsesModerator";
            case eimsesInviteFailed:
                return "eimsesInviteFailed";
            case eimsesMessageSent:
                return "eimsesMessageSent";
            case eimsesSuspending:
                return "eimsesSuspending";
            case eimsesRemoveBuddyFailed:
                return "eimsesRemoveBuddyFailed";
            case eimsesLast:
                return "eimsesLast";
            default:
                return "(unrecognized)";

        }
    }


    /**
     * Each code from 0 to 13 returns its constant's own name, e.g. 7 gives
     * "PE_API_IM_SESSION_DONOT_EXISTS"; negative or larger values fall to default.
     */
    public static String peApiErrorToString(int errorCode) {
        switch (errorCode) {
            case PE_API_SUCCESS:
                return "PE_API_SUCCESS";
            case PE_API_ERROR:
                return "PE_API_ERROR";
            case PE_API_SERVICE_ERROR_LOGIN_CREDENCIALS:
                return "PE_API_SERVICE_ERROR_LOGIN_CREDENCIALS";
            case PE_API_SERVICE_ERROR_PRESENCE:
                return "PE_API_SERVICE_ERROR_PRESENCE";
            case PE_API_BAD_PARAM:
                return "PE_API_BAD_PARAM";
            case PE_API_SERVICE_FAILED:
                return "PE_API_SERVICE_FAILED";
            case PE_API_IM_ERROR:
                return "PE_API_IM_ERROR";
            case PE_API_IM_SESSION_DONOT_EXISTS:
                return "PE_API_IM_SESSION_DONOT_EXISTS";
            case PE_API_SERVICE_ERROR_PASSWORD_REQUEST:
                return "PE_API_SERVICE_ERROR_PASSWORD_REQUEST";
            case PE_API_MESSAGE_SENT_SUCCESS:
                return "PE_API_MESSAGE_SENT_SUCCESS";
            case PE_API_MESSAGE_SENT_ERROR:
                return "PE_API_MESSAGE_SENT_ERROR";
            case PE_API_IM_REMOVE_PARTICIPANT_ERROR:
                return "PE_API_IM_REMOVE_PARTICIPANT_ERROR";
            case PE_API_IM_REMOVED_BY_OTHER:
                return "PE_API_IM_REMOVED_BY_OTHER";
            case PE_API_UI_CANNOT_SEND_MESSAGE:
                return "PE_API_UI_CANNOT_SEND_MESSAGE";
            default:
                return "(unrecognized)";
        }
    }



    /**
     * Returns an R.string resource id, not text, so callers resolve it through a Context. eimAway
     * maps to the vacation string. Codes without a case, namely eimMetting (2), eimLastSettable
     * (8), eimIncall (10), eimOutOfOffice (11), eimLast (12) and eimUndefined (-1), all return
     * R.string.undefined.
     */
    public static int stateToStringId(int state)
    {
        int id;

        switch (state)
        {
            case PeApi.eimAvailabe:
                id = R.string.available;
                break;
            case PeApi.eimBusy:
                id = R.string.busy;
                break;
            case PeApi.eimDND:
                id = R.string.do_not_disturb;
                break;
            case PeApi.eimReset:
                id = R.string.reset;
                break;
            case PeApi.eimBRB:
                id = R.string.be_right_back;
                break;
            case PeApi.eimOffline:
                id = R.string.offline;
                break;
            case PeApi.eimInactive:
                id = R.string.inactive;
                break;
            case PeApi.eimAway:
                id = R.string.availability_vacation;
                break;
            case PeApi.eimUndefined:
            default:
                id = R.string.undefined;
                break;
        }
        return id;
    }

    /**
     * Returns a resource id for an eac activity code; eacConference (1), eacCustomCHM (4),
     * eacUndefined (-1), eacNone (-2), eacLast (5) and any other value all share
     * R.string.undefined.
     */
    public static int activityToStringId(int activity)
    {
        int id;

        switch (activity)
        {
            case PeApi.eacCall:
                id = R.string.in_a_call;
                break;
            case PeApi.eacMeeting:
                id = R.string.in_a_meeting;
                break;
            case PeApi.eacOutOfOffice:
                id = R.string.out_of_office;
                break;
            case PeApi.eacUndefined:
            case PeApi.eacConference:
            case PeApi.eacCustomCHM:
            default:
                id = R.string.undefined;
                break;
        }
        return id;
    }

    /**
     * Returns a resource id for a location. elocReset reuses the same R.string.reset that
     * stateToStringId gives eimReset. elocLast, elocUndefined and out-of-range values share the
     * undefined string.
     */
    public static int locationToStringId(int location)
    {
        int id;

        switch (location)
        {
            case PeApi.elocHome:
                id = R.string.home;
                break;
            case PeApi.elocWork:
                id = R.string.work;
                break;
            case PeApi.elocRoad:
                id = R.string.on_the_road;
                break;
            case PeApi.elocCustom:
                id = R.string.custom;
                break;
            case PeApi.elocReset:
                id = R.string.reset;
                break;
            case PeApi.elocUnknown:
                id = R.string.unknown;
                break;
            case PeApi.elocUndefined:
            case PeApi.elocLast:
            default:
                id = R.string.undefined;
                break;
        }
        return id;
    }
    
    /**
     * Resets every IM session held by the IMDatabase singleton and closes the database before
     * initializing the native side, so the native code starts only after that reset; each call
     * repeats both steps.
     */
    public void initialize(){
       IMDatabase.getInstance().resetAllIMSessions();
       IMDatabase.getInstance().closeDatabase();
        initializeJni();
    }
    
    
    /**
     * Nothing is cached here: each call looks up the running RegisterService and returns its
     * PeApi, or null when there is no service, so callers must check for null.
     */
    public static PeApi getInstance(){
       RegisterService service = RegisterService.getService();
        if (service == null)
        {
            return null;
        }
        return service.getPeApi();
    }
}
