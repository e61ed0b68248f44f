/*
 * Displays chat message text using the regular app font, with selection turned off and no
 * background. setType switches between upright conversation text and italic system text according
 * to the message kind constants.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.belneza.connect.RADialerApp;

/**
 * EditText that is never an input method target and never ellipsizes.
 */
public class EllipsizingTextView extends EditText{

	/**
	 * Message kinds for setType: ME and OTHER render as conversation text, and the three system
	 * kinds render in italic.
	 */
	public static final int ME = 0;
	public static final int OTHER = ME+1;
    public static final int OTHER_SYSTEM = ME + 2;
    public static final int LEFT_SYSTEM = ME + 3;
    public static final int JOIN_SYSTEM = ME + 4;

    public EllipsizingTextView(Context context) {
        super(context);
        init();
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // In the layout editor, the font, selection and background setup is skipped.
        if (isInEditMode()) return;

        RADialerApp.makeFontRegular(this);

        // setTextIsSelectable is called reflectively; failures are ignored.
        try {
            EllipsizingTextView.class
                    .getMethod("setTextIsSelectable", boolean.class)
                    .invoke(this, false);
        } catch (Exception e) {
        }

        // Resource id 0 removes the EditText background drawable.
        setBackgroundResource(0);
    }

  
    // Ellipsizing is disabled.
    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {

    }

    /**
     * Unknown types fall through to default and get conversation text, the same as ME and OTHER.
     */
    public void setType(int type) {
        switch (type) {
            case ME:
                setConversationText();
                break;
            case OTHER_SYSTEM:
            case LEFT_SYSTEM:
            case JOIN_SYSTEM:
                setSystemText();
                break;
            case OTHER:
            default:
                setConversationText();
                break;
        }
    }

    public void setConversationText(){
        // Both setters pass the style twice: defaultFromStyle picks the base typeface, and the
        // second argument applies the style on the view.
        setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
    }

    public void setSystemText(){
        setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
    }

    @Override
    public boolean isInputMethodTarget() {
        return false;
    }

}
