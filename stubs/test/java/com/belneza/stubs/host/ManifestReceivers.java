// Stand-in for the device's delivery of broadcasts to the manifest's receivers: Robolectric registers
// each manifest receiver with the actions of its filter only, so a broadcast that carries data, as a
// device sends it (MEDIA_EJECT with file:///storage/...), would miss a filter that names a data scheme.
// complete() gives each registered manifest receiver the data schemes of its manifest filter.
package com.belneza.stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;

import org.robolectric.shadows.ShadowApplication;

public final class ManifestReceivers {
    private ManifestReceivers() {
    }

    public static void complete(Application app) {
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            IntentFilter filter = registered.getIntentFilter();
            if (filter.countDataSchemes() > 0) {
                continue;
            }
            try {
                ComponentName name = new ComponentName(app, registered.getBroadcastReceiver().getClass());
                for (IntentFilter manifest : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(name)) {
                    for (int i = 0; i < manifest.countDataSchemes(); i++) {
                        filter.addDataScheme(manifest.getDataScheme(i));
                    }
                }
            } catch (IllegalArgumentException notInManifest) {
                // a receiver the app registered itself keeps the filter it gave
            }
        }
    }
}
