/*
 * A main screen for one IM conversation, keyed by mImSessionDbId. While that id is -1 there is no
 * session, and mNewSessionBuddies holds the recipients instead. onCreate turns the arguments into
 * one of these two cases. onResume registers the screen as an IM observer and calls showSession,
 * which records the session as displayed on PresenceUIEngine, marks it read and reloads its
 * messages. Sending either starts a session through the engine and adopts its new id, or sends
 * into the stored session. Engine callbacks through onDataChanged and setIMSessionDBID redraw on
 * the UI thread, and onPause undoes both the observer and the displayed id.
 */
package com.belneza.connect.ui.mainscreen;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.connect.IMDatabase.IMDatabase;
import com.belneza.connect.IMDatabase.IMError;
import com.belneza.connect.IMDatabase.IMMessage;
import com.belneza.connect.IMDatabase.IMSession;
import com.belneza.connect.IMDatabase.Participant;
import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.R;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.BottomNavBar;
import com.belneza.connect.ui.PeUIBuddy;
import com.belneza.connect.ui.PeUIGroup;
import com.belneza.connect.ui.slidingmenu.framework.ActionBar;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.connect.util.DateTimeFormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One IM conversation: its messages, oldest first, and a line to write the next one. It is opened
 * on a stored session ("session_db_id") or on whom to talk to (a buddy, a group, or an address of
 * a directory entry or local contact); then the one-to-one session with that address is reused
 * when there is one, otherwise the first message sent starts a new session.
 */
public class ChatScreen extends RADialerMainScreenAbstract implements PresenceUIEngine.PeIMListener, View.OnClickListener {

    /**
     * -1 means no session; the participant bar, the database reads and the choice of send path all
     * depend on it.
     */
    private long mImSessionDbId = -1;
    /** Whom a new session is started with, when there is no session yet. */
    private final List<PeUIBuddy> mNewSessionBuddies = new ArrayList<PeUIBuddy>();

    private ListView mListView;
    private EditText mMessageEditText;
    private View mParticipantLayout;
    private TextView mParticipantNames;
    private final MessageAdapter mAdapter = new MessageAdapter();

    public static ChatScreen newInstance(int screenType) {
        ChatScreen screen = new ChatScreen();
        screen.packInitParams(screenType);
        return screen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Shown again (back from the participant picker), the screen keeps the session it holds.
        if (mImSessionDbId == -1) {
            mImSessionDbId = args.getLong("session_db_id", -1);
        }
        // With a session id there is nothing to resolve; the recipient list stays empty and is not
        // read while the id is set.
        if (mImSessionDbId != -1) {
            return;
        }
        PresenceUIEngine engine = PresenceUIEngine.getInstance();
        // The keys are checked in this order, so a buddy id wins over a group id, and both win
        // over an address.
        if (args.containsKey("buddy_id")) {
            PeUIBuddy buddy = engine.findBuddyByUiId(args.getInt("buddy_id"));
            if (buddy != null) {
                mNewSessionBuddies.add(buddy);
            }
        } else if (args.containsKey("group_id")) {
            PeUIGroup group = engine.findGroupByGroupId(args.getInt("group_id"));
            if (group != null) {
                // A group adds all its buddies, so for a group of two or more no existing
                // one-to-one session is looked up below, and sending starts a new session.
                mNewSessionBuddies.addAll(group.getBuddys());
            }
        } else if (args.containsKey("to_im_address")) {
            String address = args.getString("to_im_address");
            PeUIBuddy buddy = engine.getPeUIBuddyByUri(address);
            // An address with no known buddy gets a bare PeUIBuddy that holds only the URI, so the
            // title falls back to the address.
            if (buddy == null) {
                buddy = new PeUIBuddy();
                buddy.setUri(address);
            }
            mNewSessionBuddies.add(buddy);
        }
        // Reuse is tried only for exactly one recipient. A buddy or group that is not found leaves
        // the list empty, and sending then does nothing.
        if (mNewSessionBuddies.size() == 1) {
            IMDatabase imDB = IMDatabase.getInstance();
            IMSession session = imDB.getOneToOneSessionByParticipantUri(mNewSessionBuddies.get(0).getUri());
            // Each IMDatabase use in this screen is paired with closeDatabase as soon as its read
            // is done.
            imDB.closeDatabase();
            if (session != null) {
                mImSessionDbId = session.getDatabaseID();
            }
        }
    }

    @Override
    public void loadHeader() {
        super.createHeader(R.layout.screen_header_common_layout);
    }

    @Override
    public void refreshActionBarContent() {
        setIconBackAction(new ActionBar.MenuCallBack() {
            @Override
            public void doAction() {
                // The keyboard is hidden before leaving, so it does not stay up over the IM list.
                mContext.displaySoftKeyBoard(mMessageEditText, false);
                // Back from a chat goes to the IM list of the Messages screen.
                ScreenManager.getInstance().backFromChatScreenToIMList();
            }
        });
        String title;
        if (mImSessionDbId != -1) {
            // With a session, the title comes from its stored participants; before one exists, it
            // is built from the pending recipients.
            title = PresenceUIEngine.shortenParticipantNames(getParticipants());
        } else {
            StringBuilder names = new StringBuilder();
            for (PeUIBuddy buddy : mNewSessionBuddies) {
                // Names are joined with the message separator, and the URI is used where a buddy
                // has no display name. Ann and Bo give Ann, the separator, then Bo.
                names.append(names.length() > 0 ? IMMessage.MESSAGE_SEPARATOR : "")
                        .append(TextUtils.isEmpty(buddy.getDisplayName()) ? buddy.getUri() : buddy.getDisplayName());
            }
            title = names.toString();
        }
        mActionBar.setPrimaryTitle(title);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.chat_screen, container, false);
        mListView = (ListView) mRootView.findViewById(R.id.chat_list_view);
        mMessageEditText = (EditText) mRootView.findViewById(R.id.chat_edit_text);
        mRootView.findViewById(R.id.chat_send_btn).setOnClickListener(this);
        mParticipantLayout = mRootView.findViewById(R.id.top_participant_layout);
        mParticipantNames = (TextView) mRootView.findViewById(R.id.tv_participant_names);
        mParticipantLayout.setOnClickListener(this);
        mListView.setAdapter(mAdapter);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AxLog.d("ChatScreen.onResume() session=%d\n", mImSessionDbId);
        if (mRootView == null) {
            return;
        }
        // Added here and removed in onPause, so IM change callbacks reach this screen only between
        // resume and pause.
        PresenceUIEngine.getInstance().addIMObserver(this);
        showSession();
    }

    @Override
    public void onPause() {
        super.onPause();
        PresenceUIEngine.getInstance().removeIMObserver(this);
        // Resetting to -1 clears what showSession recorded, so the engine no longer holds this
        // session as displayed.
        PresenceUIEngine.getInstance().setCurrDisplayedIMSessionDBID(-1);
    }

    public long getImSessionDbId() {
        return mImSessionDbId;
    }

    /** The session's participants; null while no session is open yet. */
    public List<Participant> getParticipants() {
        if (mImSessionDbId == -1) {
            return null;
        }
        IMDatabase imDB = IMDatabase.getInstance();
        List<Participant> participants = imDB.getParticipantsBySessionDBID(mImSessionDbId);
        imDB.closeDatabase();
        return participants;
    }

    /** Shows another session here, as when the other side answers a chat started on this screen. */
    public void setIMSessionDBID(final long imSessionDBID) {
        // The id is set at once on the calling thread. Only the view work is posted to the UI
        // thread, and it is skipped if the view is gone by then.
        mImSessionDbId = imSessionDBID;
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                if (mRootView != null) {
                    refreshActionBarContent();
                    showSession();
                }
            }
        });
    }

    /** Marks the session on screen and read, and lists its participants and messages. */
    private void showSession() {
        PresenceUIEngine engine = PresenceUIEngine.getInstance();
        // The id is recorded even when it is -1, so a screen without a session clears any earlier
        // displayed id.
        engine.setCurrDisplayedIMSessionDBID(mImSessionDbId);
        // The participant bar, which opens the picker, stays hidden until a session exists.
        mParticipantLayout.setVisibility(mImSessionDbId == -1 ? View.GONE : View.VISIBLE);
        if (mImSessionDbId == -1) {
            return;
        }
        List<Participant> participants = getParticipants();
        mParticipantNames.setText(engine.formatParticipantNames(participants).trim());
        mActionBar.setPrimaryTitle(PresenceUIEngine.shortenParticipantNames(participants));
        // The notification is cancelled and the messages are marked read before the unread badge
        // is counted again below.
        engine.cancelIMMessageNotification(mImSessionDbId);
        IMDatabase imDB = IMDatabase.getInstance();
        imDB.setReadMessagesBySessionDBID(mImSessionDbId);
        mAdapter.setMessages(imDB.getAllIMConversationsBySessionDBID(mImSessionDbId, true));
        imDB.closeDatabase();
        // The Messages badge counts unread conversations: count again now that this one is read.
        ((BottomNavBar) mContext.findViewById(R.id.bottom_nav_bar)).refreshCountUnreadIMConversation();
        // Scrolls to the last row, which is the newest message because the list is oldest first.
        mListView.setSelection(mAdapter.getCount() - 1);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.top_participant_layout) {
            // The picker adds and removes the participants of this session.
            Bundle bundle = new Bundle();
            bundle.putLong(ParticipantPickerScreen.SESSION_DB_ID, mImSessionDbId);
            mContext.openScreen(ScreenManager.PARTICIPANT_PICKER_SCREEN, bundle);
            return;
        }
        // The text is trimmed, so a message of only whitespace is never sent.
        String text = mMessageEditText.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        PresenceUIEngine engine = PresenceUIEngine.getInstance();
        // First send: startIMSession takes the text and the recipients. A result of -1 means no
        // session started, and the text stays in the box.
        if (mImSessionDbId == -1) {
            if (mNewSessionBuddies.isEmpty()) {
                return;
            }
            long sessionDbId = engine.startIMSession(text, mNewSessionBuddies);
            if (sessionDbId == -1) {
                return;
            }
            // Adopting the returned id switches this screen to the new session, and the title is
            // rebuilt from its participants.
            mImSessionDbId = sessionDbId;
            refreshActionBarContent();
        } else {
            IMDatabase imDB = IMDatabase.getInstance();
            IMSession session = imDB.getIMSessionByDBID(mImSessionDbId);
            imDB.closeDatabase();
            // If the session no longer exists in the database, the send is dropped and the text is
            // kept.
            if (session == null) {
                return;
            }
            engine.sendMessage(session, text, -1, false);
        }
        // The box is cleared only after the message was handed to the engine; showSession then
        // reloads from the database.
        mMessageEditText.setText("");
        showSession();
    }

    @Override
    public void onDataChanged(int changeType, long sessionDBID) {
        // FORCE_RELOAD_CONVERSATION_ID redraws whichever session is shown; changes to other
        // sessions are ignored.
        if (sessionDBID == mImSessionDbId || sessionDBID == FORCE_RELOAD_CONVERSATION_ID) {
            mContext.runOnUiThread(new Runnable() {
                public void run() {
                    // Checked again on the UI thread, because the screen may have paused or lost
                    // its view since the callback.
                    if (mRootView != null && isResumed()) {
                        showSession();
                    }
                }
            });
        }
    }

    private class MessageAdapter extends BaseAdapter {
        private List<IMMessage> mMessages = new ArrayList<IMMessage>();

        void setMessages(List<IMMessage> messages) {
            // A null result becomes an empty list, so getCount and getItem always have a list to
            // read.
            mMessages = messages != null ? messages : new ArrayList<IMMessage>();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mMessages.size();
        }

        @Override
        public IMMessage getItem(int position) {
            return mMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mMessages.get(position).getDatabaseID();
        }

        /** Own messages on the right, the others' on the left with the sender, notices centred. */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_message_item, parent, false);
            }
            IMMessage message = getItem(position);
            // The sender id picks the layout: the self id aligns right, system ids are centred
            // with a built notice, and any other id is looked up as a participant.
            long fromId = message.getFromID();
            String sender = "";
            String content = message.getContent();
            int gravity = Gravity.START;
            if (fromId == IMDatabase.SELF_PARTICIPANT_DB_ID) {
                gravity = Gravity.END;
            } else if (IMMessage.isSystemMessage(fromId)) {
                gravity = Gravity.CENTER_HORIZONTAL;
                content = systemNotice(mContext, message);
            } else {
                IMDatabase imDB = IMDatabase.getInstance();
                Participant participant = imDB.getParticipantByDBID(fromId);
                imDB.closeDatabase();
                // A sender missing from the database shows no name line.
                if (participant != null) {
                    sender = participant.getDisplayName();
                }
            }
            String time = "";
            // Messages without a stored date show an empty time; otherwise the date is formatted
            // relative to the current time.
            if (!TextUtils.isEmpty(message.getDate())) {
                time = DateTimeFormatUtil.dateToRAIMMessageDateTimeString(DateTimeFormatUtil.stringToDate(message.getDate()), new Date());
            }
            ((LinearLayout) convertView).setGravity(gravity);
            TextView name = (TextView) convertView.findViewById(R.id.tv_participant_name);
            name.setText(sender);
            name.setVisibility(TextUtils.isEmpty(sender) ? View.GONE : View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.tv_raim_message)).setText(content);
            ((TextView) convertView.findViewById(R.id.tv_raim_message_time)).setText(time);
            return convertView;
        }
    }

    /**
     * Join (-6) and leave (-5) notices hold participants' database ids, or the user's own
     * (-3); an invite failure (-4) has its reason stored as an error; -7 is a conference that
     * ended. The Messages list and IM search show the same words.
     */
    public static String systemNotice(Context context, IMMessage message) {
        long fromId = message.getFromID();
        String content = message.getContent();
        // This notice needs no database, so it returns before the database is opened; every later
        // path closes it in the finally block.
        if (fromId == IMDatabase.REMOVE_SELF_PARTICIPANT_SYSTEM_MESSAGE) {
            return context.getString(R.string.session_terminated_or_lost_register);
        }
        IMDatabase imDB = IMDatabase.getInstance();
        try {
            // Invite failures show the stored reason, or the raw content when the error is missing
            // or has no reason.
            if (fromId == IMDatabase.OTHER_SYSTEM_MESSAGE) {
                IMError error = imDB.getIMErrorByID(message.getErrorID());
                return (error != null && !TextUtils.isEmpty(error.getReason())) ? error.getReason() : content;
            }
            // Content that is exactly the self participant id gives the first-person wording:
            // joined for the join type, removed for any other type.
            if (String.valueOf(IMDatabase.SELF_PARTICIPANT_DB_ID).equals(content)) {
                return context.getString(fromId == IMDatabase.JOIN_SYSTEM_MESSAGE ? R.string.self_party_joined_from_conversation
                        : R.string.self_party_removed_from_conversation);
            }
            StringBuilder names = new StringBuilder();
            // Any other content is a list of participant ids joined by the names separator. Each
            // id is mapped to a name, so content 12, separator, 15 becomes two names joined the
            // same way. An id with no participant shows as the number itself.
            for (String id : TextUtils.split(content, PresenceUIEngine.PARTICIPANT_NAMES_SEPARATOR)) {
                Participant participant = imDB.getParticipantByDBID(Long.parseLong(id.trim()));
                if (names.length() > 0) {
                    names.append(PresenceUIEngine.PARTICIPANT_NAMES_SEPARATOR);
                }
                names.append(participant != null ? PresenceUIEngine.getInstance().getName(participant) : id);
            }
            // Only the join type gets the joined wording; every other type that reaches this point
            // uses the left wording.
            return context.getString(fromId == IMDatabase.JOIN_SYSTEM_MESSAGE ? R.string.party_joint_conversation
                    : R.string.party_left_conversation, names.toString());
        } finally {
            imDB.closeDatabase();
        }
    }
}
