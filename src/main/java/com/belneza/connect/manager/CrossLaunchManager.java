package com.belneza.connect.manager;

import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;

/**
 * Places the VoIP calls started from the UI through the main activity that is current, so the
 * call screens open in the visible app.
 */
public class CrossLaunchManager {

    private static CrossLaunchManager mInstance;
    private RADialer mActivity;

    public static synchronized CrossLaunchManager getInstance(RADialer activity) {
        if (mInstance == null) {
            mInstance = new CrossLaunchManager();
        }
        mInstance.mActivity = activity;
        return mInstance;
    }

    /** Dials through the engine on the UI thread, where the call screens then open. */
    public void doMakeCall(final int id, final String number, final int routingType, final int callMediaType) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                RADialerUIEngine engine = RADialerUIEngine.getInstance();
                if (engine != null) {
                    engine.doMakeCall(id, number, routingType, callMediaType);
                }
            }
        });
    }
}
