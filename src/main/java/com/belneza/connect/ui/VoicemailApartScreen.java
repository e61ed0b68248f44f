/*
 * Displays the voicemail page: a pull-to-refresh list of entries taken from VoicemailDataManager
 * or, when configMgr.isCASNeedHidden() is set, only a view that places a call to listen to
 * voicemail. onResume either requests a server fetch, when the manager reports that a refresh is
 * needed, or shows the list the manager already holds. The public onLoading,
 * loadVMFromVoicemailDataManager and onGetVmFailed switch the loading indicator and the list
 * contents, doing their view work through the activity's UI thread. Tapping a row wraps its entry
 * in a VMDisplayEntry and asks ScreenManager to open the playback overlay; onPause pauses that
 * overlay.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belneza.cas.network.command.NetworkCommand;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.manager.VoicemailDataManager;
import com.belneza.connect.search.VMDisplayEntry;
import com.belneza.connect.ui.mainscreen.MessagesScreen;
import com.belneza.connect.util.VoicemailUtils;

import java.util.Vector;

public class VoicemailApartScreen extends RelativeLayout implements ApartScreen, AdapterView.OnItemClickListener {

    /**
     * Row types are chosen by duration: entries with no positive duration count as notifications,
     * all others as voicemails.
     */
    private static final int ENTRY_TYPE_VM_NOTIFICATION = 0;
    private static final int ENTRY_TYPE_VM = 1;
    private static final int ENTRY_TYPE_UNKNOWN = -1;

    /**
     * The hosting context must be an RADialer; init casts to it and throws ClassCastException for
     * any other context.
     */
    private RADialer mContext;
    private View mInsideLoadingIndicator;
    private View mRootView;
    private LinearLayout mListenVoiceMailView;

    private ImageView mListenVoiceMail;

    private PullToRefreshListView mVoicemailListview;
    private VoiceMailListAdapter mVoiceMailListAdapter;
    private MessagesScreen mParentScreen;

    public VoicemailApartScreen(Context context) {
        super(context);
        init(context);
    }

    public VoicemailApartScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VoicemailApartScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public VoicemailApartScreen(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        mContext = (RADialer) context;
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.voicemail_layout, this, true);
        mVoicemailListview = mRootView.findViewById(R.id.message_voicemail_listview);
        mInsideLoadingIndicator = mRootView.findViewById(R.id.inside_loading_indicator);
        mVoiceMailListAdapter = new VoiceMailListAdapter();
        mVoicemailListview.setAdapter(mVoiceMailListAdapter);
        mVoicemailListview.setOnItemClickListener(this);
        mListenVoiceMailView = mRootView.findViewById(R.id.listen_voicemail_view);
        mListenVoiceMail = mRootView.findViewById(R.id.listen_voicemail_image);

        // In hidden mode the list stays gone and only the listen-by-call view is shown.
        if (configMgr.isCASNeedHidden()) {
            mVoicemailListview.setVisibility(GONE);
            mListenVoiceMailView.setVisibility(VISIBLE);
        }

        mListenVoiceMailView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VoicemailUtils voicemailUtils = new VoicemailUtils(getContext());
                voicemailUtils.callToListenVoicemail();
            }
        });


        // A pull gesture starts a server fetch; the pull spinner ends only when
        // displayLoading(false) calls onRefreshComplete.
        mVoicemailListview.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                VoicemailDataManager.getInstance().getVoicemailFromServer();
            }
        });
    }

    public void setParentScreen(MessagesScreen parentScreen) {
        mParentScreen = parentScreen;
    }

    @Override
    public void onResume() {
        reloadVoicemails();
    }

    @Override
    public void onPause() {
        ScreenManager.getInstance().pauseOverlayPlayVoicemailLayout();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onMenuOneClick() {

    }

    @Override
    public void onMenuTwoClick() {

    }

    /**
     * When a refresh is needed, the indicator is cleared before the fetch starts; otherwise the
     * cached list is shown at once.
     */
    public void reloadVoicemails() {
        if (VoicemailDataManager.getInstance().isNeedRefresh()) {
            displayLoading(false);
            VoicemailDataManager.getInstance().getVoicemailFromServer();
        } else {
            loadVMFromVoicemailDataManager();
        }
    }

    private void displayLoading(final boolean loading) {
        // In hidden mode the list and indicator are never touched.
        if (configMgr.isCASNeedHidden()) {
            return;
        }
        // Posting to the UI thread lets callers on any thread change the indicator.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!loading) {
                    mVoicemailListview.onRefreshComplete();
                }
                mInsideLoadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void onLoading() {
        displayLoading(true);
    }

    /**
     * Reads the manager's current list on the UI thread, refreshes the parent's badge, ends
     * loading and rebinds the adapter; setParentScreen must have been called before this runs.
     */
    public void loadVMFromVoicemailDataManager() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Vector<NetworkCommand.VoicemailEntry> entryList = VoicemailDataManager.getInstance().getVoicemailList();
                AxLog.d("MessageScreen.loadVMFromVoicemailDataManager() - entry size: " + entryList.size() + "\n");
                mParentScreen.updateBadgeCountHeader();
                displayLoading(false);
                mVoiceMailListAdapter.updateData(entryList);
            }
        });
    }

    public void onGetVmFailed() {
        displayLoading(false);
    }

    private class VoiceMailListAdapter extends BaseAdapter {
        /**
         * updateData stores the passed Vector itself, not a copy.
         */
        private Vector<NetworkCommand.VoicemailEntry> mEntryList = new Vector<NetworkCommand.VoicemailEntry>();
        private String mUnknownStr = null;
        LayoutInflater mInflator = null;

        public VoiceMailListAdapter() {
            super();
            mUnknownStr = mContext.getString(R.string.unknown);
            // The service name string is the same value as Context.LAYOUT_INFLATER_SERVICE.
            mInflator = (LayoutInflater) mContext.getSystemService("layout_inflater");
        }

        public void updateData(Vector<NetworkCommand.VoicemailEntry> list) {
            mEntryList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list yields an empty list view.
            return ((mEntryList != null) ? mEntryList.size() : 0);
        }

        @Override
        public NetworkCommand.VoicemailEntry getItem(int position) {
            return ((mEntryList != null) ? mEntryList.get(position) : null);
        }

        /**
         * Unlike getItem, this reads the list without a null check.
         */
        public boolean isItemHeard(int position) {
            NetworkCommand.VoicemailEntry entry = mEntryList.get(position);
            int vmFlags = entry.getFlags();
            // bit 0 marks the voicemail as heard
            return ((vmFlags & 1) == 1);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; onItemClick relies on the position instead.
            return 0;
        }

        /**
         * Negative rows or a null list give ENTRY_TYPE_UNKNOWN; otherwise the type follows the
         * entry's duration.
         */
        private int getSearchEntryTypeAtRow(int row) {
            int type = ENTRY_TYPE_UNKNOWN;
            if (row < 0 || mEntryList == null || mEntryList.size() < row) {
                return type;
            }
            NetworkCommand.VoicemailEntry entry = mEntryList.get(row);
            long duration = entry.getDuration();
            if (duration <= 0) {
                type = ENTRY_TYPE_VM_NOTIFICATION;
            } else {
                type = ENTRY_TYPE_VM;
            }
            return type;
        }

        /**
         * Maps fixed caller labels to localized strings, with "_NamePlaceholder_" becoming empty
         * text; any value not listed returns null, which tells getView to show the raw value.
         */
        private String translateField(String fieldValue) {
            String translatedString = null;

            if (fieldValue.equals("_NamePlaceholder_")) {
                translatedString = "";
            } else if (fieldValue.equals("private")) {
                translatedString = mContext.getString(R.string.voicemail_translate_name_private);
            } else if (fieldValue.equals("Caller ID Unknown")) {
                translatedString = mContext.getString(R.string.caller_id_unknown);
            } else if (fieldValue.equals("Caller ID Blocked")) {
                translatedString = mContext.getString(R.string.voicemail_translate_name_caller_id_block);
            } else if (fieldValue.equals("Caller Out of Area")) {
                translatedString = mContext.getString(R.string.voicemail_translate_name_caller_out_of_area);
            } else if (fieldValue.equals("Caller ID Unavail")) {
                translatedString = mContext.getString(R.string.voicemail_translate_name_caller_id_unavailable);
            } else if (fieldValue.equals("Caller ID Unavailable")) {
                translatedString = mContext.getString(R.string.voicemail_translate_name_caller_id_unavailable);
            } else if (fieldValue.equals("Anonymous Phone")) {
                translatedString = mContext.getString(R.string.voicemail_translate_name_anonymous_phone);
            } else if (fieldValue.equals("AADN")) {
                translatedString = mContext.getString(R.string.voicemail_translate_name_auto_attendant);
            } else if (fieldValue.equals("BkpAADN")) {
                translatedString = mContext.getString(R.string.voicemail_translate_name_backup_auto_attendant);
            } else if (fieldValue.equals("Backup AA")) {
                translatedString = mContext.getString(R.string.voicemail_translate_name_backup_auto_attendant);
            } else if (fieldValue.equals("VmDN")) {
                translatedString = mContext.getString(R.string.voicemail_translate_name_voicemail);
            } else if (fieldValue.equals("VMLoginDN")) {
                translatedString = mContext.getString(R.string.voicemail_translate_name_voicemail_login);
            } else if (fieldValue.equals("NightBellDN")) {
                translatedString = mContext.getString(R.string.voicemail_translate_name_night_bell);
            } else if (fieldValue.equals("PagingDN")) {
                translatedString = mContext.getString(R.string.voicemail_translate_name_overhead_paging);
            } else if (fieldValue.equals("AccSvcDN")) {
                translatedString = mContext.getString(R.string.voicemail_translate_name_account_code_service);
            } else if (fieldValue.equals("LocalAccSvcDN")) {
                translatedString = mContext.getString(R.string.voicemail_translate_name_local_account_code_service);
            } else if (fieldValue.equals("ConfDN")) {
                translatedString = mContext.getString(R.string.voicemail_translate_name_system_conference);
            } else if (fieldValue.equals("SipDN")) {
                translatedString = mContext.getString(R.string.voicemail_translate_name_sip_server_extension);
            }

            return translatedString;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder viewHolder = null;
            NetworkCommand.VoicemailEntry entry = mEntryList.get(position);
            boolean heard;
            int type = getSearchEntryTypeAtRow(position);

            // New rows are inflated without a parent and get their holder; recycled rows reuse the
            // holder stored by setTag at the end of this method.
            if (convertView == null) {
                convertView = mInflator.inflate(R.layout.new_voicemail, null);
                viewHolder = new ItemViewHolder();
                viewHolder.imgHeaderIcon = convertView.findViewById(R.id.img_type);
                viewHolder.vDot = convertView.findViewById(R.id.vdot);
                viewHolder.vName = convertView.findViewById(R.id.vname);
                viewHolder.tvExtraInfo = convertView.findViewById(R.id.vextra_info);
                viewHolder.tvDate = convertView.findViewById(R.id.vdate);
                viewHolder.tvDuration = convertView.findViewById(R.id.vduration);
                viewHolder.imgHeaderIcon.setBackgroundResource(R.drawable.icon_voicemail);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }

            String name = entry.getCallerName();
            String number = entry.getCallerNumber();
            String duration = entry.getDurationStr();
            String time = entry.getDisplayRelativeTime();
            int flags = entry.getFlags();
            String translatedCallerNameStr = null;
            String translatedCallerNumberStr = null;
            // Empty names, or names matching the localized "unknown" text, are replaced before
            // translation, so the empty-name branch below sees only translated results.
            if (TextUtils.isEmpty(name) || name.equalsIgnoreCase(mUnknownStr)) {
                name = mContext.getString(R.string.caller_unknown);
            }
            translatedCallerNameStr = translateField(name);
            if (translatedCallerNameStr != null) {
                viewHolder.vName.setText(translatedCallerNameStr);
            } else {
                if (TextUtils.isEmpty(name)) {
                    viewHolder.vName.setText(R.string.caller_unknown);
                } else {
                    // Entries with a positive duration show the caller's name; entries without one
                    // show the voicemail system label.
                    if (entry.getDuration() > 0) {
                        viewHolder.vName.setText(name);
                    } else {
                        viewHolder.vName.setText(mContext.getString(R.string.mitel_voicemail_system));
                    }
                }
            }

            translatedCallerNumberStr = translateField(number);
            if (translatedCallerNumberStr != null) {
                viewHolder.tvExtraInfo.setText(translatedCallerNumberStr);
            } else {
                if (TextUtils.isEmpty(number)) {
                    viewHolder.tvExtraInfo.setText(R.string.caller_id_unknown);
                } else {
                    if (entry.getDuration() > 0) {
                        viewHolder.tvExtraInfo.setText(number);
                    } else {
                        // For entries without a positive duration, the second line shows the raw
                        // caller name instead of the number.
                        viewHolder.tvExtraInfo.setText(entry.getCallerName());
                    }
                }
            }
            viewHolder.tvDate.setText(time);
            // Saves the name as displayed so onItemClick can pass it to the playback overlay.
            viewHolder.uiName = viewHolder.vName.getText().toString();
            viewHolder.tvDuration.setVisibility(View.VISIBLE);
            viewHolder.tvDuration.setText(duration);
            viewHolder.vName.setId(position);
            // Flag bit 0 marks a heard entry: heard rows get a normal name, grey date and no dot,
            // unheard rows a bold name, blue date and a visible dot.
            heard = ((flags & 1) == 1);

            if (heard) {
                viewHolder.vName.setTypeface(null, Typeface.NORMAL);
                viewHolder.tvDate.setTextColor(mContext.getResources().getColor(R.color.grey_hard));
                viewHolder.vDot.setVisibility(View.GONE);
            } else {
                viewHolder.vName.setTypeface(null, Typeface.BOLD);
                viewHolder.tvDate.setTextColor(mContext.getResources().getColor(R.color.blue));
                viewHolder.vDot.setVisibility(View.VISIBLE);
            }

            convertView.setTag(viewHolder);
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows without a holder tag are ignored.
        ItemViewHolder viewHolder = (ItemViewHolder) view.getTag();
        if (viewHolder == null) {
            return;
        }
        String uiName = viewHolder.uiName;
        // The adapter index is the clicked position minus one: a click at position 3 reads entry
        // 2.
        NetworkCommand.VoicemailEntry entry = mVoiceMailListAdapter.getItem(position - 1);
        VMDisplayEntry vmDisplayEntry = new VMDisplayEntry();
        vmDisplayEntry.mUIName = uiName;
        vmDisplayEntry.mLabel = viewHolder.label;
        vmDisplayEntry.mEntry = entry;
        ScreenManager.getInstance().openOverlayPlayVoicemaillayout(vmDisplayEntry, this);
    }

    /**
     * Caches a row's views after inflation, along with the displayed name used when the row is
     * clicked.
     */
    private class ItemViewHolder {
        View imgHeaderIcon;
        View vDot;
        TextView vName;
        TextView tvExtraInfo;
        TextView tvSubject;
        TextView tvDate;
        TextView tvDuration;
        String uiName;
        String label;
        int vmType;
    }
}
