/*
 * Application subclass that publishes itself through the static theApp field, loads four typefaces
 * from assets once at startup, and offers static helpers that apply one of them to a view. It also
 * holds shared session and login fields that other classes read and write directly. The helpers
 * depend on onCreate having run first, because until then the typeface fields are null.
 */
package com.belneza.connect;

import android.app.Application;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belneza.cas.network.Session;

public class RADialerApp extends Application {

	private static Typeface mFontRegular;
    private static Typeface mFontBold;
    private static Typeface mFontLight;
    private static Typeface mFontMedium;
    
    /**
     * Assigned in onCreate, so it is null before the application has been created.
     */
    public static RADialerApp theApp = null;

    public Session activeSession;
	/**
	 * Defaults apply until other code changes them: not registered, mobile access allowed, and
	 * first launch set.
	 */
	public boolean isCommunicatorRegistered = false;
	public boolean isAllowMobileAccess = true;
	public boolean firstLaunch = true;
	public CASCredentials credentials = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.i("RADialer", "RADialerApp.onCreate(): Application started.");
		
		theApp = this;
		
		// Each face is read from its asset file once and then reused by every view that the
		// helpers style.
		mFontRegular = Typeface.createFromAsset(getAssets(), "fonts/roboto_regular.ttf");
        mFontBold = Typeface.createFromAsset(getAssets(), "fonts/roboto_bold.ttf");
        mFontLight = Typeface.createFromAsset(getAssets(), "fonts/roboto_light.ttf");
        mFontMedium = Typeface.createFromAsset(getAssets(), "fonts/roboto_medium.ttf");

	}
	
	public static void makeFontRegular(View v) {
		// Any TextView, including subclasses such as buttons and edit fields, gets the regular
		// face in normal style. Views of any other kind are left unchanged.
		if(v instanceof TextView){
            ((TextView) v).setTypeface(mFontRegular, Typeface.NORMAL);
        }
        else if(v instanceof EditText){
            ((EditText) v).setTypeface(mFontRegular, Typeface.NORMAL);
        }
        else if(v instanceof Button){
            ((Button) v).setTypeface(mFontRegular, Typeface.NORMAL);
        }
        else if(v instanceof ToggleButton){
            ((ToggleButton) v).setTypeface(mFontRegular, Typeface.NORMAL);
        }
        else if(v instanceof RadioButton){
            ((RadioButton) v).setTypeface(mFontRegular, Typeface.NORMAL);
        }
	}
	
	/**
	 * Same type checks as makeFontRegular, but applies the medium face.
	 */
	public static void makeFontMedium(View v) {
		if(v instanceof TextView){
            ((TextView) v).setTypeface(mFontMedium, Typeface.NORMAL);
        }
        else if(v instanceof EditText){
            ((EditText) v).setTypeface(mFontMedium, Typeface.NORMAL);
        }
        else if(v instanceof Button){
            ((Button) v).setTypeface(mFontMedium, Typeface.NORMAL);
        }
        else if(v instanceof ToggleButton){
            ((ToggleButton) v).setTypeface(mFontMedium, Typeface.NORMAL);
        }
        else if(v instanceof RadioButton){
            ((RadioButton) v).setTypeface(mFontMedium, Typeface.NORMAL);
        }
	}
	
	/**
	 * Applies the bold asset face, still with style NORMAL, since the weight comes from the font
	 * file itself.
	 */
	public static void makeFontBold(View v) {
		if(v instanceof TextView){
            ((TextView) v).setTypeface(mFontBold, Typeface.NORMAL);
        }
        else if(v instanceof EditText){
            ((EditText) v).setTypeface(mFontBold, Typeface.NORMAL);
        }
        else if(v instanceof Button){
            ((Button) v).setTypeface(mFontBold, Typeface.NORMAL);
        }
        else if(v instanceof ToggleButton){
            ((ToggleButton) v).setTypeface(mFontBold, Typeface.NORMAL);
        }
        else if(v instanceof RadioButton){
            ((RadioButton) v).setTypeface(mFontBold, Typeface.NORMAL);
        }
	}
	
	/**
	 * Same type checks as makeFontRegular, but applies the light face.
	 */
	public static void makeFontLight(View v) {
		if(v instanceof TextView){
            ((TextView) v).setTypeface(mFontLight, Typeface.NORMAL);
        }
        else if(v instanceof EditText){
            ((EditText) v).setTypeface(mFontLight, Typeface.NORMAL);
        }
        else if(v instanceof Button){
            ((Button) v).setTypeface(mFontLight, Typeface.NORMAL);
        }
        else if(v instanceof ToggleButton){
            ((ToggleButton) v).setTypeface(mFontLight, Typeface.NORMAL);
        }
        else if(v instanceof RadioButton){
            ((RadioButton) v).setTypeface(mFontLight, Typeface.NORMAL);
        }
	}
}
