package com.belneza.connect;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The in-call keypad: a line showing the digits sent so far above the twelve keys (ids one to
 * nine, star, zero, pound). DTMFTwelveKeyDialer gives it its behaviour.
 */
public class DTMFTwelveKeyDialerView extends LinearLayout {

    private TextView mDisplay;

    public DTMFTwelveKeyDialerView(Context context) {
        super(context);
        init();
    }

    public DTMFTwelveKeyDialerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DTMFTwelveKeyDialerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.dtmf_dialer_background);
        LayoutInflater.from(getContext()).inflate(R.layout.dtmf_twelve_key_dialer_view, this, true);
        mDisplay = (TextView) findViewById(R.id.digits);
        mDisplay.setTextColor(getResources().getColor(R.color.dtmf_dialer_display_text));
    }

    TextView getDigitsView() {
        return mDisplay;
    }
}
