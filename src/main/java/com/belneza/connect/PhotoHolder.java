/*
 * Groups public references to six image views, a relative layout and a name for one contact
 * display; it has no logic.
 */
package com.belneza.connect;

import android.widget.ImageView;
import android.widget.RelativeLayout;

public class PhotoHolder {
    public ImageView qcbContactPhoto = null;
    public ImageView imgStatus = null;
    public  ImageView imgLocation = null;
    public ImageView imgDetail = null;
    public ImageView imgNewMessage = null;
    public ImageView imNewVoiceMail = null;
    public RelativeLayout contactPresenceRelative;
    public String holderName;
}
