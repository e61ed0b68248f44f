/*
 * An EditText that sets the regular app typeface through RADialerApp in every constructor, except
 * in the layout editor, where initFont returns first. The public methods let callers switch it to
 * bold, light or medium at any later point, each by a single RADialerApp call.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.belneza.connect.RADialerApp;

public class FontEditText extends EditText{

	public FontEditText(Context context){
		super( context );
		initFont();
	}
	
	public FontEditText(Context context, AttributeSet attrs){
		super( context, attrs );
		initFont();
	}
	
	public FontEditText(Context context, AttributeSet attrs, int defStyle){
		super( context, attrs, defStyle );
		initFont();
	}
	
	private void initFont(){
		if ( this.isInEditMode() ) {
			return;
		}
		RADialerApp.makeFontRegular(this);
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
