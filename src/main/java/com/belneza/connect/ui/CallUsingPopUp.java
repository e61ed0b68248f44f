/*
 * Shows a full-screen popup listing three call routing choices (VoIP, cellular voice, personal
 * dial) and acts on the one tapped. Each showPopupMenu call rebuilds the option list from the
 * call-control registration state and configuration. It then inflates a fresh view whose ListView
 * is backed by that list through the inner adapter. With a number, a tap places the call through
 * the UI engine after a 500 ms delay; without one, it only stores the routing type as the
 * activity's last choice. The optional listener learns of a selection, or of a cancel when the
 * popup closes without one, through the shared canceled flag.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RegisterService;
import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.util.NewRelicHelpers;

import java.util.ArrayList;
import java.util.List;

public class CallUsingPopUp extends PopupWindow {
    public interface CallUsingListener{
        void onCallUsingPopupCanceled();
        void onCallUsingSelected();
    }

    private CallUsingListener mObserver;

    RADialer mActivity;
    private RADialerUIEngine mRaUIEngine;
    /**
     * Starts true so any dismissal counts as a cancel; the item click handler clears it before
     * dismissing, so dismiss() does not report a cancel for a real selection.
     */
    boolean canceled = true;

    /**
     * Number to dial, or null when the popup was opened by coordinates; the item click handler
     * reads it at tap time to choose between calling and storing a last choice.
     */
    String mNumber;

    View mViewCallUsingPopUp;
    FrameLayout mCallUsingParent;
    LinearLayout mCallUsingLayout;

    /**
     * Rows in display order; the ListView position of a tap indexes straight into this list, so
     * the adapter and the click handler must see the same instance, which is rebuilt on each show.
     */
    public List<CallUsing> callusingList;

    public CallUsingPopUp(RADialer act, CallUsingListener listener) {
        super(act);
        mActivity = act;
        mObserver = listener;

        // If no RegisterService is running, the UI engine stays null and only a warning is logged;
        // the other constructor does the same.
        final RegisterService service=RegisterService.getService();
        if (service != null ) {
            mRaUIEngine = RegisterService.getService().getUIEngine();
        } else {
            AxLog.w( "CallUsingPopUp.onCreate(): UI engine not available. RegisterService.getService() returned null.\n" );
        }
    }

    public CallUsingPopUp(RADialer act) {
        super(act);
        mActivity = act;
        // Without a listener, no cancel or selection callbacks are sent.
        mObserver = null;

        final RegisterService service=RegisterService.getService();
        if (service != null ) {
            mRaUIEngine = RegisterService.getService().getUIEngine();
        } else {
            AxLog.w( "CallUsingPopUp.onCreate(): UI engine not available. RegisterService.getService() returned null.\n" );
        }
    }

    public void dismissPopupMenu() {
        if (isShowing()) {
            dismiss();
        }
    }

    public void showPopupMenu(String number) {
        showPopupMenu(number, 0, 0);
    }

    public void showPopupMenu(int x, int y) {
        showPopupMenu(null, x, y);
    }

    private void showPopupMenu(String number, int x, int y) {
        // The list must exist before the adapter is created and attached in createCallUsingPopup,
        // since the adapter reads callusingList for its count and rows.
        createCallUsing();
        createCallUsingPopup();

        mNumber = number;
        setBackgroundDrawable(null);
        setContentView(mViewCallUsingPopUp);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        // x and y become the left and top margins of the centered inner layout;
        // showPopupMenu(number) passes 0, 0 so the card stays centered.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCallUsingLayout.getLayoutParams();
        params.setMargins(x, y, 0, 0);
        params.gravity = Gravity.CENTER;
        mCallUsingLayout.setLayoutParams(params);

        // Focusable so the popup receives input such as the back key while shown.
        setFocusable(true);
        showAtLocation(getContentView(), Gravity.CENTER, 0, 0);
        // Registers the popup with the DialogManager singleton after it is shown.
        DialogManager.getInstance().addPopUp(CallUsingPopUp.this);
    }

    @Override
    public void dismiss() {
        // Every close path comes through here, including taps on the backdrop, so the cancel
        // callback fires only while canceled is still true.
        super.dismiss();

        if(canceled && mObserver != null){
            mObserver.onCallUsingPopupCanceled();
        }
    }

    public void createCallUsingPopup() {
        mViewCallUsingPopUp = LayoutInflater.from(mActivity).inflate(R.layout.keypad_callusing_dialog, null);
        mCallUsingParent = (FrameLayout) mViewCallUsingPopUp.findViewById(R.id.callusing_parent);
        mCallUsingLayout = (LinearLayout) mViewCallUsingPopUp.findViewById(R.id.callusing_layout);

        TextView tvTitle = (TextView) mViewCallUsingPopUp.findViewById(R.id.tv_callusing_dialog_title);
        tvTitle.setText(R.string.call_using);
        ListView callUsingList = (ListView) mViewCallUsingPopUp.findViewById(R.id.lv_callusing);
        CallUsingAdapter adapter = new CallUsingAdapter(mActivity);
        callUsingList.setAdapter(adapter);
        // The root frame fills the screen; a tap that reaches it closes the popup as a cancel.
        mCallUsingParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });
        callUsingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                final CallUsing callUsing = callusingList.get(arg2);
                // Disabled rows are still listed, but a tap on them is ignored and the popup stays
                // open.
                if(!callUsing.isEnable){
                    return;
                }

                canceled = false;

                dismissPopupMenu();

                // For an empty or null number the tap only records the routing type through the
                // activity; for example, picking personal dial stores 16.
                if(TextUtils.isEmpty(mNumber)){
                    mActivity.setCallUsingLastChoice(callUsing.routingType);
                } else {
                    // The Handler is bound to the looper of the thread handling the click, so
                    // makeCall and the call-attempt record run there 500 ms after the popup is
                    // dismissed.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            mRaUIEngine.makeCall(mNumber, callUsing.routingType);
                            NewRelicHelpers.recordCallAttemptFromCallUsingPopUp(mNumber, callUsing.routingType);
                        }
                    }, 500);
                }

                // Called right after the dismissal and before the delayed call runs.
                if(mObserver != null){
                    mObserver.onCallUsingSelected();
                }
            }
        });
    }

    public void createCallUsing() {
        // A fresh list replaces the old one on each call, so the enabled states reflect the
        // current registration and settings.
        callusingList = new ArrayList<CallUsing>();

        CcApi ccApi = CcApi.getInstance();
        // A missing CcApi is treated as unregistered with no allowed voice call types.
        boolean isUserRegister = ccApi != null && ccApi.isRegistered();
        int userAllowAccessPermission = ccApi != null ? ccApi.callCtrlAllowedVoiceCallTypes() : 0;

        boolean isUserEnable = false;
        int defaultVoiceCallType = 0;

        // VoIP permission
        if ((userAllowAccessPermission & 1) > 0) {
            // The row is enabled only when both the Wi-Fi audio setting and registration are true;
            // & on booleans evaluates both sides.
            isUserEnable = configMgr.isVoIPSettingEnableAudioForWifi() & isUserRegister;
            defaultVoiceCallType = 1;
        }

        // VoIP over cellular data permission takes precedence
        if ((userAllowAccessPermission & 2) > 0) {
            // Checked after bit 1, so it overwrites both values: a mask of 3 uses the cellular
            // data setting and routing type 2, while a mask of 0 leaves the row disabled with
            // routing type 0.
            isUserEnable = isUserRegister & configMgr.isVoIPSettingEnableAudioForCellData();
            defaultVoiceCallType = 2;
        }

        // Single VoIP row whose routing type is 1 or 2, depending on which permission bit was
        // checked last above.
        this.callusingList.add(new CallUsing(R.drawable.icon_vo_ip, mActivity.getString(R.string.voip), mActivity.getString(R.string.call_routing_voip_des), defaultVoiceCallType, isUserEnable));

        // Defaults to 1 when the setting is absent; the row below is enabled only for exactly 1,
        // so 0 or any other value disables it.
        long isServCellularVoiceAllowed = configMgr.getIntValue(configMgr.RAConfigGroupCallControl,
                configParams.RA_I_CC_SERV_ENABLE_CELLULARVOICE, 1L);
        AxLog.w("CallUsingPopUp.createCallUsing(): isServCellularVoiceAllowed:" + isServCellularVoiceAllowed + "\n");

        this.callusingList.add(new CallUsing(R.drawable.icon_celluar_voice, mActivity.getString(R.string.cellular_voice_cr), mActivity.getString(R.string.call_routing_cell_voice_des), 4, isServCellularVoiceAllowed == 1L));
        // Personal dial is always enabled, whatever the registration state.
        this.callusingList.add(new CallUsing(R.drawable.icon_personal_dial, mActivity.getString(R.string.personal_dial), mActivity.getString(R.string.call_routing_personal_dial_des), 16, true));
    }

    /**
     * One row: icon resource, label, description, the routing type passed to makeCall or stored as
     * the last choice, and whether taps are accepted.
     */
    public class CallUsing {
        int iconId;
        String callUsingName;
        String description;
        int routingType;
        boolean isEnable;

        public CallUsing(int iconId, String callUsing, String des, int routingType, boolean isEnable) {
            this.iconId = iconId;
            this.callUsingName = callUsing;
            this.description = des;
            this.routingType = routingType;
            this.isEnable = isEnable;
        }
    }

    /**
     * Binds callusingList to rows inflated from keypad_callusing_item and reuses views through a
     * holder stored in the view tag.
     */
    public class CallUsingAdapter extends BaseAdapter {

        Context context;
        LayoutInflater mInflater;
        int callUsingLastChoice = -1;

        public CallUsingAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);

            // Read once, when the adapter is built.
            callUsingLastChoice = mActivity.getCallUsingLastChoice();
        }

        @Override
        public int getCount() {
            return callusingList.size();
        }

        @Override
        public Object getItem(int position) {
            if (callusingList == null || callusingList.size() == 0)
                return null;
            return callusingList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler works from the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < 0) {
                return null;
            }

            CallUsingItem holder = null;
            View v = convertView;
            // A recycled convertView already carries its holder in the tag, so the lookups by id
            // happen only when a row is first inflated.
            if (v == null) {
                v = mInflater.inflate(R.layout.keypad_callusing_item, null);
                holder = new CallUsingItem();

                holder.itemParent = v.findViewById(R.id.item_parent);
                holder.imgCallUsing = v.findViewById(R.id.img_callusing);
                holder.tvCallUsing = (TextView) v.findViewById(R.id.tv_callusing);
                holder.tvCallUsingDes = (TextView) v.findViewById(R.id.tv_callusing_description);

                v.setTag(holder);
            } else {
                holder = (CallUsingItem) v.getTag();
            }

            final CallUsing callUsingItem = callusingList.get(position);
            holder.imgCallUsing.setBackgroundResource(callUsingItem.iconId);
            holder.tvCallUsing.setText(callUsingItem.callUsingName);
            holder.tvCallUsingDes.setText(callUsingItem.description);

            if(callUsingItem.isEnable){
                holder.imgCallUsing.setAlpha(1f);
                holder.tvCallUsing.setTextColor(Color.parseColor("#323a45"));
                holder.tvCallUsingDes.setTextColor(Color.parseColor("#7e858b"));
            }
            else{
                // Disabled rows dim the icon and use the same text colors with an alpha byte of
                // 0x50 in front, so they read as greyed out.
                holder.imgCallUsing.setAlpha(0.314f);
                holder.tvCallUsing.setTextColor(Color.parseColor("#50323a45"));
                holder.tvCallUsingDes.setTextColor(Color.parseColor("#507e858b"));
            }

            return v;
        }

        public class CallUsingItem {
            View itemParent;
            View imgCallUsing;
            TextView tvCallUsing;
            TextView tvCallUsingDes;
        }

    }
}
