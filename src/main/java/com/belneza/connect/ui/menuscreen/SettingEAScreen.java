/*
 * Lets the user choose the external-assignment setting, either the primary phone or one of the
 * listed external numbers, from a list with one checked row. On resume it registers an observer
 * with CasManager, draws the last cached status and may request a fresh one behind a spinner; on
 * pause it unregisters and hides the spinner. Tapping a row sends setEa; while that request is
 * pending, unsolicited EA changes are ignored, and the success or failure callback redraws the
 * list from the reported or the last cached status. Once filled by setSource, the adapter's first
 * row is the primary phone.
 */
package com.belneza.connect.ui.menuscreen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.belneza.cas.network.CASException;
import com.belneza.connect.R;
import com.belneza.connect.cas.CasEaStatus;
import com.belneza.connect.cas.CasManager;
import com.belneza.connect.cas.CasObserverImpl;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.ui.FontTextView;
import com.belneza.connect.ui.mainscreen.AbstractCasScreen;
import com.belneza.connect.ui.slidingmenu.framework.ActionBar;
import com.belneza.connect.util.NewRelicHelpers;

import java.util.Hashtable;
import java.util.Vector;

public class SettingEAScreen extends AbstractCasScreen implements AdapterView.OnItemClickListener {

    private CasManager mCas;

    private ListView mEAListView;

    /**
     * True from a setEa call that was issued until its success or failure callback; while true,
     * onEaChanged does not redraw the list, so only the request's own outcome updates it.
     */
    private boolean mIsSettingEa = false;

    /**
     * A single observer instance, so the one registered in onResume is the same one unregistered
     * in onPause.
     */
    private EaObserver eaObserver = new EaObserver();

    public static SettingEAScreen newInstance(int screenType) {

        SettingEAScreen instance = new SettingEAScreen();
        instance.packInitParams(screenType);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCas = CasManager.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        AxLog.d("SettingEAScreen.onResume()\n");

        mCas.registerObserver(eaObserver);

        // The cached status is drawn first so the list fills without waiting for the server.
        CasEaStatus eaStatus = mCas.getLastEaStatus();
        if (eaStatus != null) {
            handleEaUpdated(eaStatus.getPrimaryNumber(),
                    eaStatus.getUseExternalAssignment(),
                    eaStatus.getEaValues());
        }

        // The spinner is shown only if a refresh was requested and no cached status was available;
        // with a cached status the list stays usable while the refresh runs.
        if (mCas.updateStatusIfOlderThan(2000, true) && eaStatus == null) {
            showSpinner();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AxLog.d("SettingEAScreen.onResume()\n");

        // No CAS callback reaches the screen while it is paused; the spinner is hidden in case a
        // request is still pending.
        CasManager.getInstance().unregisterObserver(eaObserver);
        hideSpinner();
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
                backToPreviousScreen();
            }
        });

        mActionBar.setPrimaryTitle(R.string.external_assignment_title);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.setting_ea_screen, container, false);

        mEAListView = (ListView) mRootView.findViewById(R.id.EAListView);
        mEAListView.setOnItemClickListener(this);
        // Starts with an empty Vector; the adapter keeps this same Vector, and setSource refills
        // it in place.
        EAAdapter eaAdapter = new EAAdapter(new Vector());

        mEAListView.setAdapter(eaAdapter);
        return mRootView;
    }

    @Override
    public void onItemClick(AdapterView<?> av, View rowView, int position, long id) {
        // Row 0 is always the primary phone because setSource adds it first, so any later row
        // means an external number.
        boolean bExternal = (position > 0);

        Hashtable dest = (Hashtable) mEAListView.getItemAtPosition(position);
        // If the status had no primary number, the primary row has no "number" entry and null is
        // passed to setEa.
        String number = (String) dest.get("number");

        showSpinner();

        // On true the pending flag is set and the attempt is recorded with a code picked by
        // bExternal; the outcome then arrives through onSetEaCompletedSuccessfully or
        // onSetEaFailed.
        if (CasManager.getInstance().setEa(bExternal, number)) {
            mIsSettingEa = true;
            NewRelicHelpers.recordSetEaAttemptFromEaScreen(
                    bExternal ? 2 : 0,
                    number);
        } else
            // Request could not be issued
            handleSetEaFailed(null, null);
    }

    private void handleEaAllowedChanged(boolean bAllowed) {
        // Only a withdrawn permission is reported; becoming allowed shows nothing.
        if (!bAllowed)
            showErrorToast(getString(R.string.toast_external_assignment_not_allowed));
    }

    private void handleEaUpdated(final String number, final boolean isExternal, final Vector eaValues) {
        // Posts the adapter refill to the UI thread, so the list data and notifyDataSetChanged
        // change together on the thread that draws the list; it also hides the spinner.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EAAdapter ea = (EAAdapter) mEAListView.getAdapter();
                ea.setSource(number, isExternal, eaValues);
                ea.notifyDataSetChanged();
                hideSpinner();
            }
        });
    }

    /**
     * The detail text is the given message, otherwise the exception's message; it goes only to the
     * log, and the user always sees the same generic toast. Afterwards the last cached status is
     * redrawn so the list matches the last known assignment.
     */
    private void handleSetEaFailed(String failMessage, CASException exception) {

        if (failMessage == null && exception != null)
            failMessage = exception.getMessage();

        String message = getString(R.string.toast_failed_change_external_assignment);

        if (failMessage != null)
            AxLog.w("SettingEAScreen.handleSetEaFailed(): " + message + failMessage);

        hideSpinner();
        showErrorToast(message);

        CasEaStatus eaStatus = CasManager.getInstance().getLastEaStatus();
        if (eaStatus != null) {
            handleEaUpdated(eaStatus.getPrimaryNumber(),
                    eaStatus.getUseExternalAssignment(),
                    eaStatus.getEaValues());
        }
    }

    /**
     * Receives CasManager callbacks while the screen is resumed; each success or failure callback
     * hides the spinner, directly or through handleEaUpdated or handleSetEaFailed.
     */
    private class EaObserver extends CasObserverImpl {

        @Override
        public void onStatusCommandCompletedSuccessfully() { hideSpinner(); }

        @Override
        public void onCasError(String message, Exception exception) {
            hideSpinner();

            // As in handleSetEaFailed, the specific message only goes to the log, and the user
            // sees a generic CAS error toast.
            if (message == null && exception != null) message = exception.getMessage();

            if (message != null) AxLog.w("SettingEAScreen.onCasError(): " + message);
            message = getString(R.string.toast_unknown_cas_error);
            showErrorToast(message);
        }

        @Override
        public void onSetEaCompletedSuccessfully(String selectedNumber,
                                                 boolean isExternal, Vector eaValues) {
            // Clearing the flag before redrawing lets later onEaChanged updates through again.
            mIsSettingEa = false; handleEaUpdated(selectedNumber, isExternal, eaValues); }

        @Override
        public void onSetEaFailed(String message, CASException exception) {
            mIsSettingEa = false; handleSetEaFailed(message, exception); }

        @Override
        public void onAllowExternalAssignmentChanged(boolean bAllow)
        { handleEaAllowedChanged(bAllow); }

        @Override
        public void onEaChanged(String selectedNumber, boolean isExternal, Vector eaValues) {
            // Ignored while a setEa request is pending; that request's own callback redraws the
            // list instead.
            if (!mIsSettingEa) handleEaUpdated(selectedNumber, isExternal, eaValues);
        }

        @Override
        public void onMobileAccessNotAllowed(){}
    }

    /**
     * List adapter over a Vector of Hashtables with "name" and "number" keys; checked holds the
     * one row drawn bold with a visible check mark.
     */
    private class EAAdapter extends BaseAdapter {

        class ItemHolder {
            private ImageView icon;
            private FontTextView name;
            private FontTextView number;
            private ImageView check;
        }

        private int checked;
        private LayoutInflater inflator;
        private Vector source;

        public EAAdapter(Vector source) {
            this.inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.source = source;
            this.checked = 0;
        }


        public void setCheckedPosition(int pos) {
            checked = pos;
        }

        public int getCheckedPosition() {
            return this.checked;
        }

        @Override
        public int getCount() {
            return source.size();
        }

        @Override
        public Object getItem(int position) {
            return source.elementAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ItemHolder holder;

            if (convertView == null) {

                holder = new ItemHolder();
                convertView = inflator.inflate(R.layout.ea_list_item, null);

                holder.icon = (ImageView) convertView.findViewById(R.id.ea_icon);
                holder.name = (FontTextView) convertView.findViewById(R.id.ea_name);
                holder.number = (FontTextView) convertView.findViewById(R.id.ea_number);
                holder.check = (ImageView) convertView.findViewById(R.id.ea_check);

                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            Hashtable item = (Hashtable) source.elementAt(position);
            String name = (String) item.get("name");
            String number = (String) item.get("number");
            int icon_id = (position == 0) ? R.drawable.ea_primary_icon : R.drawable.ea_mobile_icon;

            holder.name.setId(position);
            holder.name.setText(name);
            holder.number.setText(number);
            holder.icon.setImageResource(icon_id);
            holder.icon.setId(0);

            if (checked == position) {
                holder.name.fontBold();
                holder.number.fontBold();
                holder.check.setVisibility(View.VISIBLE);
            } else {
                holder.name.fontRegular();
                holder.number.fontRegular();
                holder.check.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        /**
         * Rebuilds the rows in place: the primary phone first, then one row per eaValues entry in
         * order, copying only non-null names and numbers. The check goes to row 1 when isExternal
         * is true, else to row 0. Example: isExternal true with two external entries gives three
         * rows with row 1 checked; with eaValues null only the primary row remains.
         */
        public void setSource(String priNumber, boolean isExternal, Vector eaValues) {

            this.checked = (isExternal) ? 1 : 0;

            this.source.removeAllElements();
            Hashtable entry = new Hashtable();
            entry.put("name", mContext.getText(R.string.ea_primary_phone));
            if (priNumber != null)
                entry.put("number", priNumber);
            source.addElement(entry);

            if (eaValues == null) {
                return;
            }

            for (int i = 0; i < eaValues.size(); i++) {
                Hashtable eaElement = (Hashtable) eaValues.elementAt(i);
                String name = (String) eaElement.get("name");
                String number = (String) eaElement.get("number");

                Hashtable eaEntry = new Hashtable();
                if (name != null)
                    eaEntry.put("name", name);
                if (number != null)
                    eaEntry.put("number", number);

                source.addElement(eaEntry);
            }
        }
    }
}
