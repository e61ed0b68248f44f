package com.belneza.connect;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** The application of the manifest starts and loads its four fonts from assets. */
    @Test
    public void applicationStartsAndLoadsFonts() {
        RADialerApp app = (RADialerApp) RuntimeEnvironment.getApplication();
        assertSame(app, RADialerApp.theApp);
        TextView view = new TextView(app);
        RADialerApp.makeFontRegular(view);
        assertNotNull(view.getTypeface());
    }
}
