/*
 * Shows a labelled list of meeting attendees, or the organizer, and accepts both
 * MeetingDAO.MeetingAttendee entries and Graph Attendee objects, even mixed in one list. setData
 * sets the header label and an accepted count, hands the list to the inner adapter, then resizes
 * the list view so every row is laid out. Each row draws a response icon and the person's name.
 * When presence IM is supported, a row also offers chat and call actions for a buddy found by that
 * name, unless the buddy is the signed-in user. A call collects the buddy's distinct phone
 * numbers, then opens the keypad, dials the only number, or shows a picker dialog.
 */
package com.belneza.connect.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.microsoft.graph.models.extensions.Attendee;
import com.microsoft.graph.models.generated.ResponseType;
import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.calendar.dao.MeetingDAO;
import com.belneza.connect.contact.util.PhoneNumberUtils;
import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.peEngine.PeApi;
import com.belneza.connect.jni.peEngine.PeApiContact;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.adapter.CallPhoneAdapter;
import com.belneza.connect.util.CommonUtils;
import com.belneza.connect.util.NewRelicHelpers;

import java.util.ArrayList;
import java.util.List;

public class EventDetailAttendeeItem extends RelativeLayout {
    /**
     * MODE_ORGANIZER and MODE_ATTENDEE are the two values of setData's mode argument that change
     * the header, and only attendee mode touches the accepted count.
     */
    public static final int MODE_ORGANIZER = 1;
    public static final int MODE_ATTENDEE = 2;
    private Context mContext;
    /**
     * Stays -1 until setData runs and stores the caller's mode.
     */
    private int mMode = -1;
    private TextView mLabelTextView;
    private TextView mRightTextView;
    private ListView mMainListView;
    private TextView mUnavailableTextView;
    private AttendeeAdapter mAttendeeAdapter;
    /**
     * Self presence, compared by URI in getView so the user's own row gets no chat or call
     * buttons.
     */
    private PeUIBuddy mSelfPeUIBuddy;

    public EventDetailAttendeeItem(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public EventDetailAttendeeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public EventDetailAttendeeItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    public EventDetailAttendeeItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init();
    }

    private void init() {
        // With attachToRoot true the layout is added under this view and the call returns this
        // view, so the lookups below search the inflated children.
        View view = LayoutInflater.from(mContext).inflate(R.layout.event_detail_attendee_item, this, true);
        mLabelTextView = view.findViewById(R.id.label_textview);
        mRightTextView = view.findViewById(R.id.right_textview);
        mUnavailableTextView = view.findViewById(R.id.unavailable_tv);
        mMainListView = view.findViewById(R.id.main_list);
        mAttendeeAdapter = new AttendeeAdapter();
        mMainListView.setAdapter(mAttendeeAdapter);
        // Self presence is captured at construction when the presence engine exists; otherwise it
        // is looked up again when rows are drawn.
        if (PresenceUIEngine.getInstance() != null) {
            mSelfPeUIBuddy = PresenceUIEngine.getInstance().getSelfPresence();
        }
    }

    /**
     * Only an ArrayList is accepted; null or any other type returns before anything changes. A
     * mode other than the two constants leaves the label alone but still refreshes the list.
     */
    public void setData(int mode, Object attendeeObject) {
        mMode = mode;
        ArrayList<Object> attendeeList = null;
        if (attendeeObject instanceof ArrayList) {
            attendeeList = (ArrayList<Object>) attendeeObject;
        }
        if (attendeeList == null) return;
        int size = attendeeList.size();
        switch (mMode) {
            case MODE_ORGANIZER:
                mLabelTextView.setText(R.string.organizer);
                break;

            case MODE_ATTENDEE:
                // For attendee mode, an empty list keeps the singular label, and the unavailable
                // text below reports that there is no one.
                if (size == 0) {
                    mLabelTextView.setText(R.string.participant);
                } else {
                    // Example: three attendees give "3" plus the plural string, while one attendee
                    // gives "1" plus the singular string.
                    String text = String.valueOf(size) + " " + (size > 1 ? getResources().getString(R.string.participants) : getResources().getString(R.string.participant));
                    mLabelTextView.setText(text);
                }
                // Example: three MeetingAttendee entries with statuses 1, 2 and 1 give accept = 2,
                // so the right text reads "2" plus the going string.
                int accept = 0;
                for (Object object : attendeeList) {
                    if (object instanceof MeetingDAO.MeetingAttendee) {
                        MeetingDAO.MeetingAttendee participants = (MeetingDAO.MeetingAttendee) object;
                        int status = participants.getStatus();
                        // Status 1 is the same code that getView draws with the accepted icon.
                        if (status == 1) {
                            accept++;
                        }
                    } else if (object instanceof Attendee) {
                        Attendee attendee = (Attendee) object;
                        // Only ACCEPTED counts; tentative and declined Graph responses add
                        // nothing.
                        if (attendee.status.response == ResponseType.ACCEPTED) {
                            accept++;
                        }
                    }
                }
                if (accept > 0) {
                    mRightTextView.setVisibility(VISIBLE);
                    String status = String.valueOf(accept) + " " + getResources().getString(R.string.going);
                    mRightTextView.setText(status);
                } else {
                    // Hidden when no one accepted, so a count from an earlier setData call does
                    // not linger.
                    mRightTextView.setVisibility(GONE);
                }
                break;
        }

        // The adapter must hold the new rows before setDynamicHeight measures them, or the list
        // would be sized for the old data.
        mAttendeeAdapter.updateData(attendeeList);
        CommonUtils.ListUtils.setDynamicHeight(mMainListView);
        // Depends only on the list size, so it applies in organizer mode too.
        mUnavailableTextView.setVisibility(size == 0 ? VISIBLE : GONE);
    }

    private class AttendeeAdapter extends BaseAdapter {
        /**
         * Starts empty so getCount returns 0 before the first setData.
         */
        private ArrayList<Object> mAttendeeList = new ArrayList<>();

        public AttendeeAdapter() {
        }

        public void updateData(ArrayList<Object> attendeeList) {
            // Keeps the caller's list itself rather than a copy, so later changes to that list
            // show at the next redraw.
            mAttendeeList = attendeeList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mAttendeeList != null ? mAttendeeList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns an empty string in place of an item when no list is set.
            return mAttendeeList != null ? mAttendeeList.get(position) : "";
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            // Rows are recycled, so everything below must set each view's state again; otherwise a
            // reused row would show the previous person's icon or buttons.
            if (contentView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                contentView = layoutInflater.inflate(R.layout.attendee_item, parent, false);
            }
            View statusImg = contentView.findViewById(R.id.status_img);
            TextView nameTextView = contentView.findViewById(R.id.name_textview);
            View chatView = contentView.findViewById(R.id.chat_view);
            View callView = contentView.findViewById(R.id.call_view);

            Object object = mAttendeeList.get(position);
            // Stays empty for an item of any other type, which then shows a blank name.
            String userName = "";
            if (object instanceof MeetingDAO.MeetingAttendee) {
                MeetingDAO.MeetingAttendee attendee = (MeetingDAO.MeetingAttendee) object;
                userName = attendee.getName();
                int status = attendee.getStatus();
                // Codes 1, 2 and 4 map to accepted, declined and maybe. Any other code clears the
                // background, so a recycled row keeps no old icon.
                switch (status) {
                    case 1:
                        statusImg.setBackgroundResource(R.drawable.icon_status_accepted);
                        break;

                    case 2:
                        statusImg.setBackgroundResource(R.drawable.icon_status_declined);
                        break;

                    case 4:
                        statusImg.setBackgroundResource(R.drawable.icon_status_maybe);
                        break;

                    default:
                        statusImg.setBackgroundResource(0);
                        break;
                }
            } else if (object instanceof Attendee) {
                Attendee attendee = (Attendee) object;
                userName = attendee.emailAddress.name;
                // Tentative acceptance shares the maybe icon with MeetingAttendee code 4.
                switch (attendee.status.response) {
                    case ACCEPTED:
                        statusImg.setBackgroundResource(R.drawable.icon_status_accepted);
                        break;

                    case DECLINED:
                        statusImg.setBackgroundResource(R.drawable.icon_status_declined);
                        break;

                    case TENTATIVELY_ACCEPTED:
                        statusImg.setBackgroundResource(R.drawable.icon_status_maybe);
                        break;

                    default:
                        statusImg.setBackgroundResource(0);
                        break;
                }
            }
            nameTextView.setText(userName);


            if (configMgr.isSupportPresenceIM()) {
                // The buddy is looked up by display name, so it only resolves when the name
                // matches a presence entry.
                final PeUIBuddy buddy = PresenceUIEngine.getInstance().getPeUIBuddyByName(userName);
                if (mSelfPeUIBuddy == null) {
                    // Retried on each row when the engine had no self presence at construction.
                    mSelfPeUIBuddy = PresenceUIEngine.getInstance().getSelfPresence();
                }
                // A row gets actions only when a buddy was found and its URI differs from the
                // user's own. If self presence is still unknown, any found buddy qualifies.
                if (buddy != null && (mSelfPeUIBuddy == null || !buddy.getUri().equals(mSelfPeUIBuddy.getUri()))) {
                    // Inside this branch presence support was already checked, so both views
                    // become visible.
                    chatView.setVisibility(configMgr.isSupportPresenceIM() ? VISIBLE : GONE);
                    callView.setVisibility(configMgr.isSupportPresenceIM() ? VISIBLE : GONE);
                    // New listeners are set on each bind so that a recycled row acts on this row's
                    // buddy, not the previous one.
                    chatView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ScreenManager.getInstance().openChatScreenByBuddyID(buddy.getUiID(), buddy.getUri());
                        }
                    });
                    callView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            makeCallToPeUIBuddy(buddy);
                        }
                    });
                } else {
                    chatView.setVisibility(GONE);
                    callView.setVisibility(GONE);
                }
            }

            return contentView;
        }
    }

    /**
     * Fills the two lists in parallel, so the number and its label share an index. Contacts with
     * an empty URL are skipped. Types 2 to 6 become work, cell, home, other and ext labels, and
     * any other type is logged and left out.
     */
    private void getPhoneNumbersAndPhoneLabels(List<PeApiContact> contacts,
                                               ArrayList<String> mNumberList, ArrayList<String> mPhoneLabelList) {
        if (contacts.size() == 0)
            return;

        for (PeApiContact contact : contacts) {
            String number = null;
            String contactType = null;

            if (TextUtils.isEmpty(contact.getUrl())) {
                continue;
            }

            switch (contact.getType()) {
                case 2:
                    contactType = getResources().getString(R.string.call_work);
                    number = contact.getUrl();
                    break;
                case 3:
                    contactType = getResources().getString(R.string.call_cell);
                    number = contact.getUrl();
                    break;
                case 4:
                    contactType = getResources().getString(R.string.call_home);
                    number = contact.getUrl();
                    break;
                case 5:
                    contactType = getResources().getString(R.string.call_other);
                    number = contact.getUrl();
                    break;
                case 6:
                    contactType = getResources().getString(R.string.call_ext);
                    number = contact.getUrl();
                    break;

                default:
                    AxLog.d(11,
                            "ChatScreen.getPhoneNumbersAndPhoneLabels(): Ignoring. type=%s(%d)\n",
                            new Object[]{PeApi.contactTypeToString(contact.getType()), Integer.valueOf(contact.getType())});
                    break;
            }

            // A number is added only if the list does not already hold it, either as written or in
            // the form PhoneNumberUtils.normalize returns. The raw form is what gets stored.
            if (!TextUtils.isEmpty(number) &&
                    !mNumberList.contains(number) &&
                    !mNumberList.contains(PhoneNumberUtils.normalize(number))) {
                mNumberList.add(number);
                mPhoneLabelList.add(contactType);
            }
        }
    }

    /**
     * No number opens KEYPAD_SCREEN. Exactly one number is dialled at once and recorded. Two or
     * more open a picker.
     */
    private void makeCallToPeUIBuddy(PeUIBuddy buddy) {
        // Fresh lists for each call, so numbers from an earlier buddy never carry over.
        ArrayList<String> mNumberList = new ArrayList<>();
        ArrayList<String> mPhoneLabelList = new ArrayList<>();

        if (buddy != null) {
            getPhoneNumbersAndPhoneLabels(buddy.getContacts(), mNumberList, mPhoneLabelList);
        }

        if (mNumberList.size() == 0) {
            // With no usable number, the keypad is opened instead of dialling.
            RADialer.getInstance().openScreen(ScreenManager.KEYPAD_SCREEN);
        } else if (mNumberList.size() == 1) {
            String number = mNumberList.get(0);
            if (!TextUtils.isEmpty(number)) {
                RADialerUIEngine.getInstance().makeCall(number);
                // The attempt is recorded only after makeCall has been issued for a non-empty
                // number.
                NewRelicHelpers.recordCallAttemptFromConversationScreen(number);
            }
        } else {
            showDialDialog(mNumberList, mPhoneLabelList);
        }
    }

    private final void showDialDialog(final ArrayList<String> phoneNumbers, ArrayList<String> labels) {

        CallPhoneAdapter spinnerAdapter = new CallPhoneAdapter(mContext, phoneNumbers, labels);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // No item is preselected (-1), and the null listener means a selection does nothing by
        // itself; the real handler is set once the dialog is shown.
        builder.setSingleChoiceItems(spinnerAdapter, -1, null);
        builder.setTitle(mContext.getResources().getString(R.string.contact_call_dialog_title));
        final AlertDialog mCallsDialog = builder.create();
        mCallsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Set in onShow because the dialog's ListView only exists after create and show.
                // It replaces the single-choice handling, so one tap dials.
                mCallsDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> adapterView, View v, int which, long id) {
                        try {
                            // which is the row index, and it matches phoneNumbers because the
                            // adapter was built from the same list.
                            String number = phoneNumbers.get(which);
                            if (!TextUtils.isEmpty(number)) {
                                RADialerUIEngine.getInstance().makeCall(number);
                                NewRelicHelpers.recordCallAttemptFromConversationScreen(number);
                                // The dialog closes only after a successful dial. On an empty
                                // number or an exception it stays open for another choice.
                                mCallsDialog.dismiss();
                            }
                        } catch (Exception e) {
                            AxLog.d(11,
                                    "EventDetailAttendeeItem.showDialDialog(): call failed: %s\n",
                                    new Object[]{String.valueOf(e)});
                        }
                    }
                });
            }
        });
        // Registered with DialogManager before being shown.
        DialogManager.getInstance().addDialog(mCallsDialog);
        mCallsDialog.show();
    }
}
