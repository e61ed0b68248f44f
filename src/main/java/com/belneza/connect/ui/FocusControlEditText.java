/*
 * An edit text that gives up its focus when the back key reaches it before the input method, then
 * passes the key on so the usual back handling still runs.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class FocusControlEditText extends FontEditText {
	public FocusControlEditText(Context context) {
		super(context);
	}

	public FocusControlEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FocusControlEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			clearFocus();
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
