/*
 * onCreate either forwards an already provisioned app straight to RADialer, or builds the form,
 * starts RegisterService and fills the fields from config or a provisioning URL, submitting at
 * once when the URL carries a password. onClick checks the entries and hands them to
 * ProvisionHelper; continueSMRProvisioning then runs provision() on a worker thread, and
 * mProvisionThread decides whether that worker's result is still wanted. ABCSession callbacks feed
 * the ticket, location URL and errors into the same helper and screen.
 */
package com.belneza.connect;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.cas.ABCSession;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.manager.AppPermissionManager;

/**
 * Provisioning: the user enters the server address, user name and password (or a provisioning
 * URL brings them). A worker thread then finds the server, locally or through the tunnel,
 * provisions this device through ProvisionHelper and stores the configuration. On success the
 * service re-initializes as provisioned and RADialer starts; on failure the reason is shown.
 */
public class ProvisionActivity extends RADActivity implements ABCSession.AbcSessionCallbackHandler, View.OnClickListener {

    /**
     * Set only after the form is built and cleared in onDestroy only while it still points at this
     * instance, so an older screen's destroy can't clear a newer one.
     */
    private static ProvisionActivity mContext;

    private EditText mServerEditText;
    private EditText mUserEditText;
    private EditText mPasswordEditText;
    private Button mProvisionButton;
    private TextView mProgressTextView;
    private TextView mErrorTextView;

    private ProvisionHelper mHelper;
    /**
     * The current worker; volatile because the worker compares itself with it from its own thread
     * while the UI thread replaces or clears it.
     */
    private volatile Thread mProvisionThread;

    /** The visible provisioning screen, null when there is none. */
    public static ProvisionActivity getContext() {
        return mContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashHandler.Install();
        super.onCreate(savedInstanceState);
        RADialer.loadLibs(this);
        boolean fromUrl = getIntent().getBooleanExtra("provision_from_url", false);
        // A provisioning URL shows the form even on a provisioned app; otherwise a provisioned app
        // never sees it.
        if (RADialer.isProvisioned() && !fromUrl) {
            startRADialer();
            // Returning here leaves mContext and the views unset, so getContext stays null and
            // onDestroy finds no worker to stop.
            return;
        }
        mContext = this;
        setContentView(R.layout.provision_layout);
        mServerEditText = (EditText) findViewById(R.id.server_address_et);
        mUserEditText = (EditText) findViewById(R.id.username_et);
        mPasswordEditText = (EditText) findViewById(R.id.password_et);
        mProvisionButton = (Button) findViewById(R.id.provision_button);
        mProgressTextView = (TextView) findViewById(R.id.provision_spinner_text);
        mErrorTextView = (TextView) findViewById(R.id.provision_error_text);
        mProvisionButton.setOnClickListener(this);
        ((CheckBox) findViewById(R.id.show_password_ckbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps TYPE_CLASS_TEXT and swaps only the variation: visible when checked, masked
                // otherwise.
                mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | (isChecked
                        ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
            }
        });

        // The service initializes the engines provisioning talks to.
        startService(new Intent(this, RegisterService.class));
        // The answers come back through onRequestPermissionsResult, which may then initialize the
        // service.
        AppPermissionManager.getInstance(this).checkAndRequestPermissions();

        mHelper = new ProvisionHelper(this);
        // The last entered address and user id come from config; the password is never filled from
        // config.
        mServerEditText.setText(configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_USER_ENTERED_ADDRESS, ""));
        mUserEditText.setText(configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID, ""));
        if (fromUrl) {
            // URL values replace the config values only where the URL has them.
            mHelper.parseParamsFromUri(getIntent().getData());
            if (!TextUtils.isEmpty(mHelper.getServer())) {
                mServerEditText.setText(mHelper.getServer());
            }
            if (!TextUtils.isEmpty(mHelper.getUsername())) {
                mUserEditText.setText(mHelper.getUsername());
            }
            if (!TextUtils.isEmpty(mHelper.getPassword())) {
                mPasswordEditText.setText(mHelper.getPassword());
                // A URL with a password submits at once, through the same checks as a tap.
                onClick(mProvisionButton);
            }
        }
    }

    @Override
    protected void onDestroy() {
        stopAllRunningTasks();
        if (mContext == this) {
            mContext = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppPermissionManager.getInstance(this).verifyPermissions(requestCode, permissions, grantResults);
        RegisterService service = RegisterService.getService();
        // The service is initialized only once it exists, is not yet initialized and every
        // must-have permission is granted.
        if (service != null && !service.isInitialized() && AppPermissionManager.getInstance(this).areAllMustPermissionsGranted()) {
            service.initialize();
        }
    }

    public String getUsername() {
        // Null before the form is built, as when onCreate forwarded to RADialer; otherwise
        // trimmed.
        return mUserEditText != null ? mUserEditText.getText().toString().trim() : null;
    }

    public String getUserEnteredAddress() {
        return mServerEditText != null ? mServerEditText.getText().toString().trim() : null;
    }

    /** Sign in: all three entries are needed. */
    @Override
    public void onClick(View view) {
        int error = 0;
        // Checked in order, so only the first missing entry is reported; an empty address and user
        // show only the address error.
        if (TextUtils.isEmpty(getUserEnteredAddress())) {
            error = R.string.provision_mobility_router_server_empty_error;
        } else if (TextUtils.isEmpty(getUsername())) {
            error = R.string.provision_userid_empty_error;
        } else if (TextUtils.isEmpty(mPasswordEditText.getText())) {
            // The password is neither trimmed nor checked for blanks, so spaces alone pass and it
            // is sent as typed.
            error = R.string.provision_passwd_empty_error;
        }
        if (error != 0) {
            showResult(getString(error));
            return;
        }
        // The entered address is stored both as entered and as the server; provision() may also
        // set it as the remote server.
        mHelper.setEnteredServer(getUserEnteredAddress());
        mHelper.setServer(getUserEnteredAddress());
        mHelper.setUsername(getUsername());
        mHelper.setPassword(mPasswordEditText.getText().toString());
        continueSMRProvisioning();
    }

    /** Runs (or, after a certificate was accepted, runs again) the provisioning with the entries. */
    public void continueSMRProvisioning() {
        // Any earlier worker is interrupted and disowned first, so only the newest run can report.
        stopAllRunningTasks();
        mProvisionButton.setEnabled(false);
        mErrorTextView.setText("");
        mProgressTextView.setText(R.string.provision_user_info_progress);
        mProvisionThread = new Thread(new Runnable() {
            public void run() {
                final String failure = provision();
                // A worker stopped or replaced while provision() ran drops its result, so it can't
                // overwrite the newer run's screen or start RADialer.
                if (Thread.currentThread() != mProvisionThread) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (failure == null) {
                            onProvisioned();
                        } else {
                            showResult(failure);
                        }
                    }
                });
            }
        }, "Provisioning");
        mProvisionThread.start();
    }

    /** The worker's result is dropped and the screen takes entries again. */
    public void stopAllRunningTasks() {
        Thread thread = mProvisionThread;
        // Cleared before the interrupt, so the worker's identity check fails even if it finishes
        // right now.
        mProvisionThread = null;
        if (thread != null) {
            thread.interrupt();
            // Only when a worker existed: clears progress and error text and enables the button
            // again.
            showResult("");
        }
    }

    /**
     * A server answering on the local network is provisioned directly; otherwise the address is
     * taken as the remote server and provisioning goes through the tunnel (TMT when the server
     * supports it; a failed TMT test leaves plain tunnelled provisioning, whose own failure is
     * what the user sees). Returns null on success, else the reason.
     */
    private String provision() {
        mHelper.prepareProvisionData(false);
        // Marks provisioning as running; the finally clears it on every return or exception.
        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_START_PROVISIONING, 1);
        try {
            int local = mHelper.smrLocalConnectionTest();
            AxLog.i("ProvisionActivity.provision(): local test %s\n", ProvisionHelper.connectionTestStr(local));
            // No network stops at once; any other answer but YES is taken as a remote server.
            if (local == ProvisionHelper.CONNECTION_TEST_NO_NETWORK_CONNECTIVITY) {
                return getString(R.string.no_connection_to_server);
            }
            boolean remote = local != ProvisionHelper.CONNECTION_TEST_YES;
            boolean tmt = false;
            if (remote) {
                mHelper.setRemoteServer(getUserEnteredAddress());
                // TMT is tested only for a remote server; a server reached locally completes with
                // tmt false.
                tmt = mHelper.tmtFeatureTest(getUserEnteredAddress()) == ProvisionHelper.TMT_TEST_YES;
            }
            mHelper.smrProvisioning(remote);
            // Each stage reports through getProvisionResult; a nonzero result stops before the
            // configuration stage or completion.
            if (mHelper.getProvisionResult() != 0) {
                return failureReason();
            }
            mHelper.smrProvisioningConfig();
            if (mHelper.getProvisionResult() != 0) {
                return failureReason();
            }
            // Reached only when both stages returned 0.
            mHelper.completeProvision(tmt);
            return null;
        } finally {
            configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_START_PROVISIONING, 0);
        }
    }

    private String failureReason() {
        String reason = mHelper.getProvisionReason();
        // An empty reason falls back to the generic cannot-contact message.
        return TextUtils.isEmpty(reason) ? getString(R.string.cannot_contact_server) : reason;
    }

    private void showResult(String error) {
        // Also enables the button again, so the user can retry.
        mProgressTextView.setText("");
        mErrorTextView.setText(error);
        mProvisionButton.setEnabled(true);
    }

    /** The engines start again as provisioned, then the main screen takes over. */
    private void onProvisioned() {
        AxLog.i("ProvisionActivity.onProvisioned(): Provisioning complete.\n");
        RegisterService service = RegisterService.getService();
        if (service != null) {
            // The running service is shut down and initialized again to pick up the new
            // configuration; with no service, one is started.
            service.prepareToShutdown();
            service.initialize();
        } else {
            startService(new Intent(this, RegisterService.class));
        }
        startRADialer();
    }

    private void startRADialer() {
        Intent intent = new Intent(this, RADialer.class);
        // CLEAR_TOP brings an existing RADialer to the top, and finish removes this screen from
        // behind it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onObtainAuthenticationTicket(String ticket) {
        mHelper.setTicket(ticket);
    }

    @Override
    public void onLocationUrlUpdated(String url) {
        // Parsed into the helper the same way as a provisioning URL in onCreate.
        mHelper.parseParamsFromUri(android.net.Uri.parse(url));
    }

    @Override
    public void onRequestFailed(int errorLevel, int errorCode, final String errorMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                // While a worker runs, only the message is shown and the button stays disabled
                // until its result; with none running, the screen resets to take entries.
                if (mProvisionThread != null) {
                    mErrorTextView.setText(errorMessage);
                } else {
                    showResult(errorMessage);
                }
            }
        });
    }

    @Override
    public void onChangePasswordSuccess() {
        AxLog.i("ProvisionActivity.onChangePasswordSuccess()\n");
    }
}
