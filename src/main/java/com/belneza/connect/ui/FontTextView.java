/*
 * A TextView that applies the app's typeface through RADialerApp, except in the layout editor,
 * where each constructor returns early. The plain constructor uses the regular face. The attribute
 * constructors read android:textStyle, first from the tag and then from its style, and choose bold
 * only when that value equals Typeface.BOLD. Light and medium are applied only by callers.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belneza.connect.RADialerApp;

public class FontTextView extends TextView {

	private Context mContext;

	public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

	public FontTextView (Context context) {
		super(context);
		if (isInEditMode()) {
			return;
		}
		this.mContext = context;
	    fontRegular();
	}
	
	public FontTextView (Context context, AttributeSet attrs){
		super(context, attrs);
		if (isInEditMode()) {
			return;
		}
		this.mContext = context;
	    applyFontStyle(attrs);
	}
	
	public FontTextView (Context context, AttributeSet attrs, int defStyle){
		super (context, attrs, defStyle);
		if (isInEditMode()) {
			return;
		}
		this.mContext = context;
		applyFontStyle(attrs);
	}
	
	private void applyFontStyle(AttributeSet attrs) {
		// A value of -1 means the tag sets no textStyle. Bold-italic (3) is not equal to BOLD (1),
		// so it gets the regular face.
		int style = attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", -1);
		if (style == -1) {
			// This is 0 when the tag declares no style, which skips the obtainStyledAttributes
			// lookup.
			int attribId = attrs.getStyleAttribute();
			if (attribId > 0) {
				TypedArray array = mContext.obtainStyledAttributes(attribId, new int[] { android.R.attr.textStyle });
				style = array.getInt(0, -1);
				array.recycle();
			}
		}
        if( style != Typeface.BOLD ){
			fontRegular();
		}
		else{
			fontBold();
		}
	}
	
	public void fontRegular(){
		RADialerApp.makeFontRegular(this);
	}
	
	public void fontBold(){
		RADialerApp.makeFontBold(this);
	}
	
	public void fontLight(){
		RADialerApp.makeFontLight(this);
	}
	
	public void fontMedium(){
		RADialerApp.makeFontMedium(this);
	}

}
