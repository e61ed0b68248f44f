/*
 * On a boot broadcast, starts RegisterService only when every required permission is granted, the
 * native libraries were not already loaded, and the app is provisioned.
 */
package com.belneza.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belneza.connect.manager.AppPermissionManager;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean allow = AppPermissionManager.getInstanceWithContext(context).areAllMustPermissionsGranted();

        Log.i(BootCompletedReceiver.class.getSimpleName(), "BootCompletedReceiver.onReceive - permissions allowed:" + allow);
        if (!allow) return;

        // If the libraries are already loaded, the receiver does nothing further.
        if (!RADialer.isLibsLoaded())
        {
            RADialer.loadLibs(context);

            if (RADialer.isProvisioned())
            {
                Log.i(BootCompletedReceiver.class.getSimpleName(), "BootCompletedReceiver.onReceive(): Starting the service.");
                context.startService(new Intent(context, RegisterService.class));
            }
        }
    }
}
