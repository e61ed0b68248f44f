/*
 * Static helpers for the app. The network checks read the connectivity service through a context
 * taken from the running service, or else the main activity. Other helpers convert text and
 * certificates, group call log items into history entries, clear the stored databases, run the
 * steps before logout and size a list to its rows. The only shared pieces are that context lookup
 * and the compiled e-mail pattern.
 */
package com.belneza.connect.util;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belneza.cas.utils.CallLogParty;
import com.belneza.connect.CallLogDatabase.CallLogDatabase;
import com.belneza.connect.CloudLink.CloudLinkHelper;
import com.belneza.connect.DirectoryDatabase;
import com.belneza.connect.IMDatabase.IMDatabase;
import com.belneza.connect.RADialer;
import com.belneza.connect.RegisterService;
import com.belneza.connect.TransferDatabase.TransferDatabase;
import com.belneza.connect.calllog.CallHistoryItem;
import com.belneza.connect.calllog.CallLogItem;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Small helpers shared across the app.
 */
public class CommonUtils {
    private static final Pattern EMAIL = Pattern.compile("[^\\s@]+@[^\\s@]+\\.[^\\s@]+");

    /**
     * May return null when neither the service nor the activity exists, which is why callers check
     * it.
     */
    private static Context getContext() {
        Context context = RegisterService.getService();
        return context != null ? context : RADialer.getInstance();
    }

    public static boolean isNetworkConnected() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** VoIP on Wi-Fi or on cell data, as the settings allow for the connection in use. */
    public static boolean isVoIPCallAllowedForCurrentConnection() {
        if (!isNetworkConnected()) {
            return false;
        }
        // Reached only after isNetworkConnected found a context and a connected network. Any type
        // other than Wi-Fi is judged by the cell data setting.
        NetworkInfo info = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info.getType() == ConnectivityManager.TYPE_WIFI ? configMgr.isVoIPSettingEnableAudioForWifi()
                : configMgr.isVoIPSettingEnableAudioForCellData();
    }

    public static boolean isEmailFormat(String text) {
        // Surrounding spaces are ignored; null gives false.
        return text != null && EMAIL.matcher(text.trim()).matches();
    }

    /** The digits of the text, e.g. "John <555-0100>" gives "5550100". */
    public static String getNumbersFromString(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    public static byte[] getBytesFromString(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    /** The certificates in a PEM text; none when it can't be read. */
    public static Certificate[] getCertFromPEMString(String pem) {
        try {
            // Reads every certificate in the text, not just the first. A null text throws inside
            // the try, so it also gives an empty array.
            return CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)))
                    .toArray(new Certificate[0]);
        } catch (Exception e) {
            AxLog.w("CommonUtils.getCertFromPEMString(): Failed. e=%s\n", e);
            return new Certificate[0];
        }
    }

    /** The certificate as PEM text, or null when it can't be encoded. */
    public static String getX509CertInPEMformat(X509Certificate cert) {
        try {
            // Base64.DEFAULT breaks lines and ends with a newline, so the END line starts on a
            // line of its own.
            return "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT)
                    + "-----END CERTIFICATE-----\n";
        } catch (Exception e) {
            AxLog.w("CommonUtils.getX509CertInPEMformat(): Failed. e=%s\n", e);
            return null;
        }
    }

    public static String htmlToString(String html) {
        return html == null ? "" : Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    /** Consecutive items of the same type with the same parties become one history item. */
    public static ArrayList<CallHistoryItem> groupCallLogItems(ArrayList<CallLogItem> items) {
        ArrayList<CallHistoryItem> history = new ArrayList<CallHistoryItem>();
        CallHistoryItem last = null;
        // Each item is compared with the first item of the current run. For example, A (outgoing,
        // 555), B (outgoing, 555), C (incoming, 555) and D (outgoing, 555) give three entries: A
        // with B, then C, then D. Only neighbours merge.
        for (CallLogItem item : items) {
            if (last != null && last.mainItem.getCallType() == item.getCallType()
                    && partyNumbers(last.mainItem).equals(partyNumbers(item))) {
                last.otherItems.add(item);
            } else {
                last = new CallHistoryItem();
                last.mainItem = item;
                history.add(last);
            }
        }
        return history;
    }

    private static String partyNumbers(CallLogItem item) {
        // Numbers are joined in order, each followed by a comma, so the same parties in another
        // order do not match. Items without parties give "" and merge with each other.
        StringBuilder sb = new StringBuilder();
        if (item.getParties() != null) {
            for (CallLogParty party : item.getParties()) {
                sb.append(party.number).append(',');
            }
        }
        return sb.toString();
    }

    /** Empties the stored call log, transfers, IM history and directory. */
    public static void deleteAllDatabase() {
        // Without the service nothing is deleted, not even part of the data.
        if (RegisterService.getService() == null) {
            AxLog.w("CommonUtils.deleteAllDatabase(): No service, nothing deleted.\n");
            return;
        }
        CallLogDatabase.getInstance().deleteDatabase();
        TransferDatabase.getInstance().deleteDatabase();
        IMDatabase.getInstance().deleteDatabase();
        DirectoryDatabase.getInstance(null).deleteDatabase();
    }

    public static void doPreLogout() {
        doPreLogout(true, true);
    }

    /**
     * Before signing out: ends the CloudLink session (telling the server when notifyServer),
     * drops the saved CAS credentials when clearCredentials, and removes the app's notifications.
     */
    public static void doPreLogout(boolean notifyServer, boolean clearCredentials) {
        AxLog.i("CommonUtils.doPreLogout(): notifyServer=%b clearCredentials=%b\n", notifyServer, clearCredentials);
        // Runs first, before the credentials are dropped.
        CloudLinkHelper.getInstance().onLogout(notifyServer);
        if (clearCredentials) {
            configMgr.clearCasCredentials();
        }
        Context context = getContext();
        if (context != null) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }
    }

    public static class ListUtils {
        /** Sizes the list to show all its rows (for a list inside a scrolling view). */
        public static void setDynamicHeight(ListView listView) {
            ListAdapter adapter = listView.getAdapter();
            if (adapter == null) {
                return;
            }
            // Measures each row at the list's current width without a height limit.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            int height = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                // A new row is built for every position, since no convertView is passed.
                View row = adapter.getView(i, null, listView);
                row.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                height += row.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Dividers sit only between rows: three rows of 50 px with 2 px dividers give 154; an
            // empty adapter gives 0.
            params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }
}
