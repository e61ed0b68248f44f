/*
 * Screen with no header, no action bar content and no content view. Only its factory does work,
 * creating a new instance and storing position as its init parameter through packInitParams, so
 * every call returns a separate, empty screen.
 */
package com.belneza.connect.ui.mainscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;

public class CallRoutingReorderScreen extends RADialerMainScreenAbstract {

    public static CallRoutingReorderScreen newInstance(int position) {
        CallRoutingReorderScreen crr = new CallRoutingReorderScreen();
        crr.packInitParams(position);
        return crr;
    }

    @Override
    public void loadHeader() {
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void refreshActionBarContent() {

    }

}
