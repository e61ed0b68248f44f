/*
 * A ToggleButton whose constructors all apply the regular app typeface through RADialerApp, except
 * in the layout editor, where init returns before the call.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.belneza.connect.RADialerApp;

public class FontToggleButton extends ToggleButton {

	public FontToggleButton (Context context) {
		super(context);
		init();
	}
	
	public FontToggleButton (Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	
	public FontToggleButton (Context context, AttributeSet attrs, int defStyle){
		super (context, attrs, defStyle);
		init();
	}
	
	private void init() {
		if ( this.isInEditMode() ) {
			return;
		}
		RADialerApp.makeFontRegular(this);
	}
}
