// Stand-in for the native presence engine behind PeApi and the presence server it talks to: the
// signed-in user's groups, buddies, watchers and everyone's presence (seeded from EngineData), the
// user's presence changes and IM sessions, kept for the run. Every event goes to CcApi.peEvent from
// the main looper with a handle that the PeApi.GetXxx natives read and ReleaseDataPointer frees,
// as the engine does. A test changes a buddy's presence with setPresence(...), brings in a
// message with receiveIM(...) and ends a chat from the other side with endIM(...) on the shadow of
// PeApi.getInstance().
// Once initialized with a provisioned user the engine signs in by itself, as the first commit's
// code shows: RegisterService.initialize only initializes PeApi when the app starts and nothing
// on that path calls Start(), and PresenceUIEngine handles the engine's login-start event (19,
// processPresenceLoginStart) for a sign-in the app did not ask for. The app calls Start() to sign
// in again (PresenceUIEngine.logIn, PresencePasswordUpdateRequest), which this stand-in serves too.
package com.belneza.connect.jni.peEngine;

import android.os.Handler;
import android.os.Looper;

import com.belneza.connect.RegisterService;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.stubs.engine.EngineData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@DoNotInstrument
@Implements(PeApi.class)
public class ShadowPeApi {

    private static class Buddy {
        int handle;
        String uri;
        String name;
        int access = PeApi.eaccTeam;
        List<Short> groups = new ArrayList<>();
    }

    private static class Presence {
        int state = PeApi.eimOffline;
        int activity = PeApi.eacUndefined;
        int location = PeApi.elocUndefined;
        String custom = "";
        String note = "";
    }

    /** What the presence server holds for the signed-in user, and the data behind event handles. */
    private static class Server {
        final Map<Long, Object> handles = new ConcurrentHashMap<>();
        long lastHandle;
        String self;
        final Map<Short, String> groups = new LinkedHashMap<>();
        final Map<String, Buddy> buddies = new LinkedHashMap<>();
        final List<String> watchers = new ArrayList<>();
        final Map<String, Presence> presence = new HashMap<>();
        final Map<String, List<String>> sessions = new HashMap<>();
        int lastBuddy;
        int lastSession;
        PeApiDiscoveryInfo services;
    }

    private static Server server() {
        return EngineData.state("presence", Server::new);
    }

    // Test hooks

    /** Changes the presence of a user; a buddy's change goes out as a presentity event. */
    public synchronized void setPresence(String uri, int imState, String note) {
        Server s = server();
        Presence p = presence(s, uri);
        p.state = imState;
        p.note = note;
        Buddy b = s.buddies.get(uri);
        if (b != null) {
            post(PeApi.PEMSG_TYPE_PRESENTITY_INFO, presenceData(s, b.handle, uri));
        }
    }

    /** A message from uri in its one-to-one session, which starts if there is none. */
    public synchronized void receiveIM(String uri, String text) {
        Server s = server();
        String sessionId = null;
        for (Map.Entry<String, List<String>> e : s.sessions.entrySet()) {
            if (e.getValue().equals(Arrays.asList(uri))) {
                sessionId = e.getKey();
            }
        }
        if (sessionId == null) {
            sessionId = "im-" + (++s.lastSession);
            s.sessions.put(sessionId, new ArrayList<>(Arrays.asList(uri)));
        }
        PeIMMessage message = new PeIMMessage();
        message.setSessionID(sessionId);
        message.setToFrom(apiBuddy(s, uri, PeApi.qUnknown));
        message.setMessage(text);
        message.setTimestamp(Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        post(PeApi.PEMSG_TYPE_PRESENCE_IM_CONFERENCE_STATUS, status(sessionId, PeApi.eimsesMessage, PeApi.PE_API_SUCCESS, message));
    }

    /** The other side leaves its one-to-one session with the user, which ends. */
    public synchronized void endIM(String uri) {
        for (Map.Entry<String, List<String>> e : new ArrayList<>(server().sessions.entrySet())) {
            if (e.getValue().equals(Arrays.asList(uri))) {
                PeApiTerminateIMSession(e.getKey());
            }
        }
    }

    // Login

    @Implementation
    protected void initializeJni() {
        new Handler(Looper.getMainLooper()).post(this::Start);
    }

    /**
     * Signs in with the presence name and the saved password; a wrong one is reported as a
     * credentials error. Then the groups, buddies, their presence, the user's own presence and
     * the pending watchers are sent.
     */
    @Implementation
    protected synchronized int Start() {
        Server s = server();
        String name = configMgr.getStringValue(configMgr.RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_NAME);
        String password = AxUtils.decryptData(configMgr.getStringValue(configMgr.RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_PASSWORD));
        JSONObject user = EngineData.login(name, password);
        post(PeApi.PEMSG_TYPE_PRESENSE_LOGIN_START, null);
        if (user == null) {
            post(PeApi.PEMSG_TYPE_ERROR, new PeError(PeApi.PE_API_SERVICE_ERROR_LOGIN_CREDENCIALS, "Login failed"));
            return PeApi.PE_API_SUCCESS;
        }
        if (!user.optString("presence").equals(s.self)) {
            seed(s, user);
        }
        post(PeApi.PEMSG_TYPE_PRESENSE_LOGIN, 0);
        post(PeApi.PEMSG_TYPE_PRESENCE_ENABLE, 1);
        PeApiDiscoveryInfo services = new PeApiDiscoveryInfo();
        services.setMaskServices(PeApi.sv_mgntALL);
        post(PeApi.PEMSG_TYPE_PESERVICE, services);
        for (Map.Entry<Short, String> g : s.groups.entrySet()) {
            post(PeApi.PEMSG_TYPE_GROUP_ADD, new PeApiGroup(g.getValue(), g.getKey(), g.getKey()));
        }
        ArrayList<PeApiBuddy> buddies = new ArrayList<>();
        ArrayList<PeApiPresenceData> presence = new ArrayList<>();
        for (Buddy b : s.buddies.values()) {
            buddies.add(apiBuddy(s, b.uri, PeApi.qAdd));
            presence.add(presenceData(s, b.handle, b.uri));
        }
        post(PeApi.PEMSG_TYPE_BODY_LIST_OPERATION, buddies);
        post(PeApi.PEMSG_TYPE_PRESENTITY_INFO_LIST, presence);
        post(PeApi.PEMSG_TYPE_OWNER_PRESENTITY_INFO, presenceData(s, 0, s.self));
        postWatchers(s);
        return PeApi.PE_API_SUCCESS;
    }

    @Implementation
    protected int Stop(boolean data) {
        post(PeApi.PEMSG_TYPE_PRESENSE_LOGOFF, null);
        return PeApi.PE_API_SUCCESS;
    }

    @Implementation
    protected void SetServices(PeApiDiscoveryInfo info) {
        server().services = info;
    }

    @Implementation
    protected PeApiDiscoveryInfo PeApiGetServices() {
        PeApiDiscoveryInfo services = server().services;
        return (services != null) ? services : new PeApiDiscoveryInfo();
    }

    // Own presence

    @Implementation
    protected synchronized int SetStateWithNote(int state, int activity, byte[] data) {
        Presence p = presence(server(), server().self);
        p.state = state;
        p.activity = activity;
        p.note = new String(data, StandardCharsets.UTF_8);
        return postSelf();
    }

    /** state -1 keeps state and activity; location -1 keeps the location and its text. */
    @Implementation
    protected synchronized int SetExtendedStatus(int state, int location, String customLocation, int activity) {
        Presence p = presence(server(), server().self);
        if (state != PeApi.eimUndefined) {
            p.state = state;
            p.activity = activity;
        }
        if (location != PeApi.elocUndefined) {
            p.location = location;
            p.custom = (customLocation != null) ? customLocation : "";
        }
        return postSelf();
    }

    @Implementation
    protected synchronized int AddNote(String data) {
        presence(server(), server().self).note = data;
        return postSelf();
    }

    // Groups

    /** The new group gets the next free id and is announced with it. */
    @Implementation
    protected synchronized int AddGroup(PeApiGroup group) {
        Server s = server();
        short id = 1;
        while (s.groups.containsKey(id)) {
            id++;
        }
        s.groups.put(id, group.getDisplayName());
        PeApiGroup added = new PeApiGroup(group.getDisplayName(), id, id);
        post(PeApi.PEMSG_TYPE_GROUP_ADD, added);
        post(PeApi.PEMSG_TYPE_GROUP_ADD_ID, new PeApiGroup(added));
        return PeApi.PE_API_SUCCESS;
    }

    @Implementation
    protected synchronized int ModifyGroup(PeApiGroup group) {
        Server s = server();
        if (!s.groups.containsKey(group.getUid())) {
            return PeApi.PE_API_BAD_PARAM;
        }
        s.groups.put(group.getUid(), group.getDisplayName());
        post(PeApi.PEMSG_TYPE_GROUP_MODIFY, new PeApiGroup(group.getDisplayName(), group.getUid(), group.getUid()));
        return PeApi.PE_API_SUCCESS;
    }

    @Implementation
    protected synchronized int DeleteGroup(int groupId) {
        Server s = server();
        if (s.groups.remove((short) groupId) == null) {
            return PeApi.PE_API_BAD_PARAM;
        }
        for (Buddy b : s.buddies.values()) {
            b.groups.remove(Short.valueOf((short) groupId));
        }
        post(PeApi.PEMSG_TYPE_GROUP_REMOVE, groupId);
        return PeApi.PE_API_SUCCESS;
    }

    // Buddies

    @Implementation
    protected synchronized int ModifyBuddy(int buddyHandle, int accessLevel) {
        Buddy b = buddy(buddyHandle);
        if (b == null) {
            return PeApi.PE_API_BAD_PARAM;
        }
        b.access = accessLevel;
        return postUpdate(b);
    }

    @Implementation
    protected synchronized int ModifyBuddyGroups(int buddyHandle, short[] groups) {
        Buddy b = buddy(buddyHandle);
        if (b == null) {
            return PeApi.PE_API_BAD_PARAM;
        }
        b.groups = groups(groups);
        return postUpdate(b);
    }

    @Implementation
    protected synchronized int DeleteBuddy(int buddyHandle) {
        Buddy b = buddy(buddyHandle);
        if (b == null) {
            return PeApi.PE_API_BAD_PARAM;
        }
        server().buddies.remove(b.uri);
        post(PeApi.PEMSG_TYPE_BODY_REMOVE, buddyHandle);
        return PeApi.PE_API_SUCCESS;
    }

    /** New buddies are added with their groups; a known one only changes groups. */
    @Implementation
    protected synchronized int AddBuddys(List<PeApiBuddy> peApiBuddyList) {
        Server s = server();
        ArrayList<PeApiBuddy> changed = new ArrayList<>();
        ArrayList<PeApiPresenceData> presence = new ArrayList<>();
        for (PeApiBuddy add : peApiBuddyList) {
            Buddy b = s.buddies.get(add.getUri());
            int operation = (b != null) ? PeApi.qUpdate : PeApi.qAdd;
            if (b == null) {
                b = new Buddy();
                b.handle = ++s.lastBuddy;
                b.uri = add.getUri();
                JSONObject user = EngineData.user(add.getUri());
                b.name = (user != null) ? user.optString("name") : add.getDisplayName();
                s.buddies.put(b.uri, b);
                presence.add(presenceData(s, b.handle, b.uri));
            }
            b.groups = groups(add.getGroup());
            changed.add(apiBuddy(s, b.uri, operation));
        }
        post(PeApi.PEMSG_TYPE_BODY_LIST_OPERATION, changed);
        post(PeApi.PEMSG_TYPE_PRESENTITY_INFO_LIST, presence);
        return PeApi.PE_API_SUCCESS;
    }

    @Implementation
    protected synchronized int DeleteBuddys(List<PeApiBuddy> peApiBuddyList) {
        Server s = server();
        ArrayList<PeApiBuddy> removed = new ArrayList<>();
        for (PeApiBuddy delete : peApiBuddyList) {
            if (s.buddies.containsKey(delete.getUri())) {
                removed.add(apiBuddy(s, delete.getUri(), PeApi.qDelete));
                s.buddies.remove(delete.getUri());
            }
        }
        post(PeApi.PEMSG_TYPE_BODY_LIST_OPERATION, removed);
        return PeApi.PE_API_SUCCESS;
    }

    /** Users other than oneself whose name, id, extension or e-mail contain the text. */
    @Implementation
    protected synchronized int Search(String data) {
        Server s = server();
        ArrayList<PeApiBuddy> found = new ArrayList<>();
        JSONArray users = EngineData.users();
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            String text = (u.optString("name") + " " + u.optString("id") + " " + u.optString("ext") + " " + u.optString("email")).toLowerCase();
            if (!u.optString("presence").equals(s.self) && text.contains(data.trim().toLowerCase())) {
                found.add(apiBuddy(s, u.optString("presence"), PeApi.qUnknown));
            }
        }
        post(PeApi.PEMSG_TYPE_SEARCH, found);
        return PeApi.PE_API_SUCCESS;
    }

    @Implementation
    protected synchronized int AcceptBuddyAdd(String uri, int accessLevel) {
        return AcceptBuddiesAdd(Arrays.asList(uri), accessLevel);
    }

    /** The watchers may see the user's presence from now on and are no longer pending. */
    @Implementation
    protected synchronized int AcceptBuddiesAdd(List<String> uris, int accessLevel) {
        Server s = server();
        s.watchers.removeAll(uris);
        postWatchers(s);
        return PeApi.PE_API_SUCCESS;
    }

    // IM

    /** The session gets its id, connects with the user as moderator and the others joined, and its first message counts as sent. */
    @Implementation
    protected synchronized int PeApiStartIMSession(PeApiIMSession imSession) {
        Server s = server();
        String sessionId = "im-" + (++s.lastSession);
        List<String> uris = new ArrayList<>();
        for (PeApiBuddy b : imSession.getParticipants()) {
            uris.add(b.getUri());
        }
        s.sessions.put(sessionId, uris);
        post(PeApi.PEMSG_TYPE_PRESENCE_IM_CONFERENCE_ID, sessionId);
        post(PeApi.PEMSG_TYPE_PRESENCE_IM_CONFERENCE_STATUS, status(sessionId, PeApi.eimsesConnected, PeApi.PE_API_SUCCESS, null));
        post(PeApi.PEMSG_TYPE_PRESENCE_IM_CONFERENCE_STATUS, status(sessionId, PeApi.eimsesModerator, PeApi.PE_API_SUCCESS, 1));
        ArrayList<PeApiBuddy> joined = new ArrayList<>();
        for (String uri : uris) {
            joined.add(apiBuddy(s, uri, PeApi.qUnknown));
        }
        post(PeApi.PEMSG_TYPE_PRESENCE_IM_CONFERENCE_STATUS, status(sessionId, PeApi.eimsesAddBuddy, PeApi.PE_API_SUCCESS, joined));
        PeIMMessage message = imSession.getMessage();
        if (message != null && message.getSendingID() > 0) {
            PeIMMessage sent = new PeIMMessage();
            sent.setSessionID(sessionId);
            sent.setSendingID(message.getSendingID());
            return PeApiSendIM(sent);
        }
        return PeApi.PE_API_SUCCESS;
    }

    /** Confirmed as "sendingID@time"; a message for an unknown session fails with error 10. */
    @Implementation
    protected synchronized int PeApiSendIM(PeIMMessage imMessage) {
        boolean known = server().sessions.containsKey(imMessage.getSessionID());
        post(PeApi.PEMSG_TYPE_PRESENCE_IM_CONFERENCE_STATUS, status(imMessage.getSessionID(), PeApi.eimsesMessageSent,
                known ? PeApi.PE_API_MESSAGE_SENT_SUCCESS : PeApi.PE_API_MESSAGE_SENT_ERROR,
                imMessage.getSendingID() + "@" + Instant.now().truncatedTo(ChronoUnit.SECONDS)));
        return known ? PeApi.PE_API_SUCCESS : PeApi.PE_API_IM_SESSION_DONOT_EXISTS;
    }

    @Implementation
    protected synchronized int PeApiAcceptIMSession(String sessionId) {
        post(PeApi.PEMSG_TYPE_PRESENCE_IM_CONFERENCE_STATUS, status(sessionId, PeApi.eimsesConnected, PeApi.PE_API_SUCCESS, null));
        return PeApi.PE_API_SUCCESS;
    }

    @Implementation
    protected synchronized int PeApiTerminateIMSession(String sessionId) {
        server().sessions.remove(sessionId);
        post(PeApi.PEMSG_TYPE_PRESENCE_IM_CONFERENCE_STATUS, status(sessionId, PeApi.eimsesTerminated, PeApi.PE_API_SUCCESS, null));
        return PeApi.PE_API_SUCCESS;
    }

    @Implementation
    protected synchronized int PeApiIMParticipants(String sessionId, List<PeApiBuddy> buddies, boolean isAdd) {
        List<String> uris = server().sessions.get(sessionId);
        if (uris == null) {
            post(PeApi.PEMSG_TYPE_ERROR, new PeError(PeApi.PE_API_IM_SESSION_DONOT_EXISTS, sessionId));
            return PeApi.PE_API_IM_SESSION_DONOT_EXISTS;
        }
        ArrayList<PeApiBuddy> changed = new ArrayList<>();
        for (PeApiBuddy b : buddies) {
            uris.remove(b.getUri());
            if (isAdd) {
                uris.add(b.getUri());
            }
            changed.add(apiBuddy(server(), b.getUri(), PeApi.qUnknown));
        }
        post(PeApi.PEMSG_TYPE_PRESENCE_IM_CONFERENCE_STATUS, status(sessionId,
                isAdd ? PeApi.eimsesAddBuddy : PeApi.eimsesEjectBuddy, PeApi.PE_API_SUCCESS, changed));
        return PeApi.PE_API_SUCCESS;
    }

    /** XML-escapes the text for the SOAP request it goes into. */
    @Implementation
    protected static String encodeString(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    // Event data behind the handles

    @Implementation
    protected static PeApiPresenceData GetPeApiPresenceData(long ulvalueID) {
        return (PeApiPresenceData) server().handles.get(ulvalueID);
    }

    @Implementation
    protected static PeApiGroup GetPeApiGroup(long ulvalueID) {
        return (PeApiGroup) server().handles.get(ulvalueID);
    }

    @Implementation
    protected static PeApiBuddy GetPeApiBuddy(long ulvalueID) {
        return (PeApiBuddy) server().handles.get(ulvalueID);
    }

    @Implementation
    protected static PeApiDiscoveryInfo GetPeApiDiscoveryInfo(long ulvalueID) {
        return (PeApiDiscoveryInfo) server().handles.get(ulvalueID);
    }

    @Implementation
    protected static int GetIntValue(long ulvalueID) {
        return (Integer) server().handles.get(ulvalueID);
    }

    @Implementation
    protected static String GetStringValue(long ulvalueID) {
        return (String) server().handles.get(ulvalueID);
    }

    @SuppressWarnings("unchecked")
    @Implementation
    protected static ArrayList<PeApiPresenceData> GetListPeApiPresenceData(long ulvalueID) {
        return (ArrayList<PeApiPresenceData>) server().handles.get(ulvalueID);
    }

    @SuppressWarnings("unchecked")
    @Implementation
    protected static ArrayList<PeApiBuddy> GetListPeApiBuddy(long ulvalueID) {
        return (ArrayList<PeApiBuddy>) server().handles.get(ulvalueID);
    }

    @SuppressWarnings("unchecked")
    @Implementation
    protected static ArrayList<PeApiAckData> GetListPeApiAckData(long ulvalueID) {
        return (ArrayList<PeApiAckData>) server().handles.get(ulvalueID);
    }

    @Implementation
    protected static PeApiIMSessionStatus GetPeApiIMSessionStatus(long ulvalueID) {
        return (PeApiIMSessionStatus) server().handles.get(ulvalueID);
    }

    @Implementation
    protected static PeError GetPeError(long ulvalueID) {
        return (PeError) server().handles.get(ulvalueID);
    }

    @Implementation
    protected static void ReleaseDataPointer(int type, long ulvalueID, boolean pass) {
        server().handles.remove(ulvalueID);
    }

    // The server side

    /** The user's groups, their members as buddies, the watchers and everyone's presence. */
    private static void seed(Server s, JSONObject user) {
        s.self = user.optString("presence");
        s.groups.clear();
        s.buddies.clear();
        s.watchers.clear();
        JSONArray groups = EngineData.root().optJSONObject("groups").optJSONArray(user.optString("id"));
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONArray g = groups.optJSONArray(i);
            short id = (short) g.optInt(0);
            s.groups.put(id, g.optString(1));
            JSONArray members = g.optJSONArray(2);
            for (int j = 0; j < members.length(); j++) {
                Buddy b = s.buddies.get(members.optString(j));
                if (b == null) {
                    b = new Buddy();
                    b.handle = ++s.lastBuddy;
                    b.uri = members.optString(j);
                    b.name = EngineData.user(b.uri).optString("name");
                    s.buddies.put(b.uri, b);
                }
                b.groups.add(id);
            }
        }
        JSONArray watchers = EngineData.root().optJSONObject("watchers").optJSONArray(user.optString("id"));
        for (int i = 0; watchers != null && i < watchers.length(); i++) {
            s.watchers.add(watchers.optString(i));
        }
    }

    /** The presence of uri, starting as enginedata.json gives it. */
    private static Presence presence(Server s, String uri) {
        return s.presence.computeIfAbsent(uri, k -> {
            Presence p = new Presence();
            JSONObject user = EngineData.user(k);
            if (user != null) {
                p.state = user.optInt("state", PeApi.eimOffline);
                p.note = user.optString("note");
            }
            return p;
        });
    }

    private static Buddy buddy(int handle) {
        for (Buddy b : server().buddies.values()) {
            if (b.handle == handle) {
                return b;
            }
        }
        return null;
    }

    private static List<Short> groups(short[] groups) {
        List<Short> list = new ArrayList<>();
        for (short g : groups) {
            if (g == -1) {
                break;
            }
            list.add(g);
        }
        return list;
    }

    private static PeApiBuddy apiBuddy(Server s, String uri, int operation) {
        Buddy b = s.buddies.get(uri);
        JSONObject user = EngineData.user(uri);
        PeApiBuddy api = new PeApiBuddy();
        api.setUri(uri);
        api.setOperation(operation);
        api.setDisplayName((b != null) ? b.name : (user != null) ? user.optString("name") : uri);
        api.setId((user != null) ? user.optString("id") : "");
        if (b != null) {
            api.setBuddyHandle(b.handle);
            api.setAccessLevel(b.access);
            short[] groups = new short[PeApi.MAX_PEGROUPS];
            Arrays.fill(groups, (short) -1);
            for (int i = 0; i < b.groups.size() && i < groups.length; i++) {
                groups[i] = b.groups.get(i);
            }
            api.setGroup(groups);
        }
        return api;
    }

    private static PeApiPresenceData presenceData(Server s, int handle, String uri) {
        Presence p = presence(s, uri);
        JSONObject user = EngineData.user(uri);
        PeApiTuple tuple = new PeApiTuple();
        tuple.setId((user != null) ? user.optString("id") : uri);
        tuple.setDisplayName((user != null) ? user.optString("name") : uri);
        tuple.setBasicStatic(p.state == PeApi.eimOffline ? PeApi.PE_STATUS_CLOSED : PeApi.PE_STATUS_OPEN);
        tuple.setImState(p.state);
        tuple.setActivity(p.activity);
        tuple.setLocation(p.location);
        tuple.setCustom(p.custom);
        tuple.setNote(p.note);
        tuple.setTimestamp(Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        if (user != null) {
            tuple.addContact(1.0, PeApi.eExt, user.optString("ext"));
            tuple.addContact(0.9, PeApi.eWork, user.optString("full"));
            tuple.addContact(0.8, PeApi.eCell, user.optString("cell"));
            tuple.addContact(0.7, PeApi.eMail, user.optString("email"));
        }
        PeApiPresenceData data = new PeApiPresenceData();
        data.setBuddyHandle(handle);
        data.setEntity(uri);
        data.setTuple(tuple);
        return data;
    }

    private static PeApiIMSessionStatus status(String sessionId, int state, int error, Object data) {
        return new PeApiIMSessionStatus(sessionId, state, new PeError(error, null), data);
    }

    private static int postSelf() {
        post(PeApi.PEMSG_TYPE_OWNER_PRESENTITY_INFO, presenceData(server(), 0, server().self));
        return PeApi.PE_API_SUCCESS;
    }

    private static int postUpdate(Buddy b) {
        post(PeApi.PEMSG_TYPE_BODY_LIST_OPERATION, new ArrayList<>(Arrays.asList(apiBuddy(server(), b.uri, PeApi.qUpdate))));
        return PeApi.PE_API_SUCCESS;
    }

    private static void postWatchers(Server s) {
        ArrayList<PeApiAckData> watchers = new ArrayList<>();
        for (String uri : s.watchers) {
            JSONObject user = EngineData.user(uri);
            watchers.add(new PeApiAckData(uri, (user != null) ? user.optString("name") : uri, false));
        }
        post(PeApi.PEMSG_TYPE_WATCHERINFO, watchers);
    }

    /** Hands the data to CcApi.peEvent under a new handle, from the main looper. */
    private static void post(int type, Object data) {
        Server s = server();
        long handle;
        synchronized (s) {
            handle = ++s.lastHandle;
        }
        if (data != null) {
            s.handles.put(handle, data);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            CcApi ccApi = CcApi.getInstance();
            if (ccApi != null) {
                ccApi.peEvent(type, handle, true);
                // As on a device, the app's engine thread handles the event before time goes on.
                RegisterService service = RegisterService.getService();
                if (service != null && service.getUIEngine() != null) {
                    Shadows.shadowOf(service.getUIEngine().getLooper()).idle();
                }
            } else {
                s.handles.remove(handle);
            }
        });
    }
}
