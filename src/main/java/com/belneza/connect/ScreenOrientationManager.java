package com.belneza.connect;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.belneza.connect.IMDatabase.IMDatabase;
import com.belneza.connect.IMDatabase.IMSession;

/**
 * This class manage the screen orientation by disabling screen device auto rotation when 
 * not in IM mode.
 *
 */
public class ScreenOrientationManager {

    /**
     * Disable auto rotation if session is not active. Enable rotation otherwise.
     * @param activity The activity to manage screen orientation.
     * @param im im session
     */
    public static void setScreenOritation(Activity activity, IMSession im) {
    	// A null session, or one that is not active, disables rotation.
    	if ((im != null) && im.isActiveIMSession())
    		setScreenOritation(activity, true);
    	else
    		setScreenOritation(activity, false);
    }
        
    /**
     * The database is closed before the orientation is applied. If the lookup gives null, rotation
     * is disabled.
     */
    public static void setScreenOritation(Activity activity, long dbID) {
    	IMDatabase db = IMDatabase.getInstance();
        IMSession im = db.getIMSessionByDBID(dbID);
        db.closeDatabase();
        setScreenOritation(activity, im);
    }
    
    /**
     * UNSPECIFIED lets the system choose the orientation. NOSENSOR keeps the orientation from
     * following the sensor.
     */
    public static void setScreenOritation(Activity activity, boolean enableOrientation) {
        if (enableOrientation) {
            // enable the orientation
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            // ignore the orientation sensor
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }

    /**
     * Does nothing. Calling it leaves the requested orientation unchanged.
     */
    public static void setScreenOritation(Activity activity) {
    }
}
