/*
 * Shows the state of the network connection in one inflated view: connection type and icon,
 * registration state, and either a success panel with voice and data checkboxes or a failure panel
 * with an error text and an optional last-connection time. The constructor looks up each child
 * view once. setPopUp can recolour the view for a white pop-up, and updateUI refills it from a
 * ConnectionObject on each call.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belneza.connect.ConnectionObject;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.jni.commmgr.ComManager;

public class NetworkConnectionLayout extends RelativeLayout {
    String tag ="NetworkStatusScreen";

    private FontTextView txtConnectionState;
    private FontTextView txtConnectionType;
    private FontTextView txtErrorDescription;
    private CheckBox chkVoice;
    private CheckBox chkData;
    private FontTextView txtLastConnection;
    private FontTextView txtTimer;
    private ImageView imgConnectionType;
    

    private ComManager comMng;
    private LinearLayout linSuccess;
    private LinearLayout linFailure;
    private LinearLayout linHeader;

    
    public NetworkConnectionLayout(Context context) {
        super(context);
        // Inflates the layout with this view as parent, so the findViewById calls below find its
        // children.
        inflate(context, R.layout.network_connection_status_view, this);

        txtConnectionState= (FontTextView) findViewById(R.id.txt_connection_state);
        
        txtConnectionType = (FontTextView)findViewById(R.id.txt_connection_type);
        txtErrorDescription = (FontTextView)findViewById(R.id.txt_error_description);
        txtLastConnection = (FontTextView)findViewById(R.id.txt_last_connection);
        txtTimer = (FontTextView)findViewById(R.id.txt_timer);

        chkVoice = (CheckBox)findViewById(R.id.chk_voice_status);
        chkData = (CheckBox)findViewById(R.id.chk_enterprise_status);

        imgConnectionType = (ImageView)findViewById(R.id.img_connection_type);
        
        linSuccess = (LinearLayout)findViewById(R.id.linear_success);
        linFailure = (LinearLayout)findViewById(R.id.linear_failure);
        linHeader = (LinearLayout)findViewById(R.id.network_status_header);
    }
    
    public void setPopUp(boolean isPopUp) {
        // Only the pop-up case changes anything; false leaves colours and header as inflated and
        // does not undo an earlier true call.
        if (!isPopUp)
            return;
        
        this.setBackgroundColor(Color.WHITE);
        txtConnectionState.setTextColor(Color.BLACK);
        txtConnectionType.setTextColor(Color.BLACK);
        txtErrorDescription.setTextColor(Color.BLACK);
        txtLastConnection.setTextColor(Color.BLACK);
        txtTimer.setTextColor(Color.BLACK);
        chkVoice.setTextColor(Color.BLACK);
        chkData.setTextColor(Color.BLACK);
        linHeader.setVisibility(View.VISIBLE);
    }
    
    public void updateUI(ConnectionObject connectionInfo) {
        // Without provisioning, the view shows the disabled icon and a not-provisioned label,
        // hides both panels and returns. connectionInfo is then not read, and the state, error and
        // timer texts keep their earlier values.
        if (!RADialer.isProvisioned()) {
            imgConnectionType.setImageResource(R.drawable.actionbar_enterpriseoff);
            txtConnectionType.setText(R.string.text_not_provision);

            linFailure.setVisibility(View.GONE);
            linSuccess.setVisibility(View.GONE);
            return;
        }
        
        if (connectionInfo.bWifi) {
            imgConnectionType.setImageResource(R.drawable.midcall_wifi_icon);
        } else {
            imgConnectionType.setImageResource(R.drawable.midcall_cell_icon);
        }

        // An empty connection type replaces the Wi-Fi or cell icon chosen above with the disabled
        // icon.
        if (!TextUtils.isEmpty(connectionInfo.connectionType)) {
            txtConnectionType.setText(connectionInfo.connectionType);
        }
        else {
            txtConnectionType.setText(R.string.text_no_connection);
            imgConnectionType.setImageResource(R.drawable.actionbar_enterpriseoff);
        }

        if (!TextUtils.isEmpty(connectionInfo.registration_status)) {
            txtConnectionState.setText(connectionInfo.registration_status);
        }
        else {
            // Blank texts are set explicitly because the same view is refilled on each call and
            // would otherwise keep the previous text.
            txtConnectionState.setText("");
        }
        
        // On success the data box is always checked, and only the voice box follows the connection
        // object.
        if (connectionInfo.bSuccessful) {
            chkVoice.setChecked(connectionInfo.bVoice);
            chkData.setChecked(true);

            linFailure.setVisibility(View.GONE);
            linSuccess.setVisibility(View.VISIBLE);
        } else {
            if (!TextUtils.isEmpty(connectionInfo.error_str)) {
                txtErrorDescription.setText(connectionInfo.error_str);
            }
            else {
                txtErrorDescription.setText("");
            }

            // The last-connection label and the timer are shown together, and only when a time
            // text is present.
            if (!TextUtils.isEmpty(connectionInfo.time_str)) {
                txtLastConnection.setVisibility(View.VISIBLE);
                txtTimer.setVisibility(View.VISIBLE);
                txtTimer.setText(connectionInfo.time_str);
            } else {
                txtLastConnection.setVisibility(View.GONE);
                txtTimer.setVisibility(View.GONE);
            }

            linSuccess.setVisibility(View.GONE);
            linFailure.setVisibility(View.VISIBLE);
        }
    }
}
