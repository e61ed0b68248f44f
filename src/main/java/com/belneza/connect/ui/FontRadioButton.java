/*
 * A RadioButton that uses the regular app typeface and colours its text by checked state: white
 * when checked, white_overlay when not. Every constructor runs init, which sets the font and the
 * starting colour. It then installs a listener that repeats the same colour choice on each check
 * change.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.belneza.connect.R;
import com.belneza.connect.RADialerApp;

public class FontRadioButton extends RadioButton {
    private Context mContext;

    public FontRadioButton (Context context) {
        super(context);
        init(context);
    }

    public FontRadioButton (Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FontRadioButton (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        init(context);
    }

    private void init(Context context){
        if ( this.isInEditMode() ) {
            return;
        }
        mContext = context;
        RADialerApp.makeFontRegular(this);
        setTextColor(isChecked() ? mContext.getResources().getColor(R.color.white) : mContext.getResources().getColor(R.color.white_overlay));
        // A listener that a caller sets later replaces this one and stops the colour updates. In
        // the layout editor none is installed, and mContext stays null.
        setOnCheckedChangeListener(new CheckedChangeListener());
    }

    private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton view, boolean checked) {
            setTextColor(checked ? mContext.getResources().getColor(R.color.white) : mContext.getResources().getColor(R.color.white_overlay));
        }
    }
}
