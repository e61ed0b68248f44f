// Stand-in for the Play store's update service, which the host lacks: a Robolectric shadow of Play's
// AppUpdateManagerFactory that hands the app Play's own FakeAppUpdateManager, one per application.
// It answers "no update" until a test's own call (setUpdateAvailable on what create returns) sets one.
package com.belneza.stubs.play;

import android.content.Context;

import com.belneza.stubs.engine.EngineData;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {
    @Implementation
    protected static AppUpdateManager create(Context context) {
        return EngineData.state("playStore", () -> new FakeAppUpdateManager(context.getApplicationContext()));
    }
}
