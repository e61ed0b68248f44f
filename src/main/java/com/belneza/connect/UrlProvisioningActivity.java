package com.belneza.connect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belneza.connect.jni.ax.AxLog;

public class UrlProvisioningActivity extends RADActivity {

	final static String TAG = "UrlProvisioningActivity";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashHandler.Install();
        super.onCreate(savedInstanceState);
        // Check to see if we launched here as a result of a URL provisioning request
        Uri data = getIntent() != null ? getIntent().getData() : null;
        // Without intent data the activity is not finished and stays open.
        if (data != null) {
            AxLog.i(TAG + ".onCreate(): Processing Provisioning URL.\n");
            launchProvisionActivityWithDataFromUrlParameters(this);
            finish();
        }
    }
    
    
    /**
     * When Connect is launched with a URL with provisioning parameters, 
     * this will launch the provisioning activity to perform the provisioning.
     * @param fromActivity the activity whose intent data holds the provisioning URL
     */
	public static void launchProvisionActivityWithDataFromUrlParameters(Activity fromActivity) {
		// Finish any active ProvisionActivity before starting a new one.
		if (ProvisionActivity.getContext() != null) {
			ProvisionActivity.getContext().finish();
		}
		
		Intent intent = new Intent(fromActivity, ProvisionActivity.class);
		intent.putExtra("provision_from_url", true);
		// The provisioning URL reaches ProvisionActivity as its intent data.
		intent.setData(fromActivity.getIntent().getData());
		// The flag is passed on only when the caller's intent set it true.
		if (fromActivity.getIntent().getBooleanExtra("fromProvisionActivity", false)) {
			intent.putExtra("fromProvisionActivity", true);
		}
		
		AxLog.i(TAG + ".launchProvisionActivityWithDataFromUrl(): Starting ProvisionActivity.\n");
		fromActivity.startActivity(intent);
	}

}
