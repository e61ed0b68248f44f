/*
 * A preference dialog built entirely in code to try out ringtones: an info line, a phone-type text
 * field, and Play, Stop and Close buttons in one row that drive RingtoneHelper. Play reads the
 * field when tapped and starts ringing with that text, Stop stops it, and Close dismisses the
 * dialog. Every constructor clears the standard positive and negative button texts, leaving the
 * in-dialog Close button as the way to close. onDialogClosed stops ringing however the dialog
 * closes.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.belneza.connect.R;

public class TestRingtone extends EditTextPreference {
	/**
	 * These are used directly as pixel values, with no density scaling.
	 */
	private static final int padding = 15;
	private static final int margin_small = -5;
	private static final int margin_large = 5;

	@Override
	protected void onDialogClosed(boolean positiveResult) {

		super.onDialogClosed(positiveResult);

		// Stopping after the base class closes makes Close, back, and any other dismissal silence
		// a ringtone that Play started.
		RingtoneHelper.getInstance().stopRinging();
	}

	@Override
	protected View onCreateDialogView() {
		// Create layout for text test ringtone.
		TableLayout.LayoutParams parameters = new TableLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
		parameters.gravity = Gravity.LEFT;

		// Create layout to display ringtone info.
		final TextView ringToneInfo = new TextView(getContext());
		ringToneInfo.setText(R.string.text_ring_tone_info);
		ringToneInfo.setGravity(Gravity.LEFT);
		ringToneInfo.setLayoutParams(parameters);

		// Create layout to enter ringtone.
		parameters = new TableLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
		parameters.gravity = Gravity.LEFT;

		final EditText editText = new EditText(getContext());
		editText.setGravity(Gravity.LEFT);
		editText.setInputType(InputType.TYPE_CLASS_PHONE);
		editText.setLayoutParams(parameters);

		// Create layout for the buttons.
        LinearLayout buttonsLayout = new LinearLayout(getContext());
        buttonsLayout.setPadding(margin_small, 0, margin_small, 0);
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonsLayout.setLayoutParams(parameters);

		// Add play, stop, and close buttons.
        parameters = new TableLayout.LayoutParams(1, ViewGroup.LayoutParams.WRAP_CONTENT);
        parameters.weight = 0.5f;
        parameters.rightMargin = margin_large;
        parameters.leftMargin = margin_large;

        //add play button
        final Button playbutton = new Button(getContext());
        playbutton.setText(R.string.text_ring_tone_play_button);
        playbutton.setLayoutParams(parameters);
        playbutton.setOnClickListener(
							new View.OnClickListener(){
								@Override
					            public void onClick(View v) {
									// The text is read on each tap, so the latest entry is used;
									// empty text is passed on as it is.
									String ring = editText.getText().toString();
									RingtoneHelper.getInstance().startRinging(ring);
					            }
						    });
        buttonsLayout.addView(playbutton);

        //add stop button
        Button stopbutton = new Button(getContext());
        stopbutton.setText(R.string.text_ring_tone_stop_button);
        stopbutton.setLayoutParams(parameters);
        stopbutton.setOnClickListener(
						new View.OnClickListener(){
							@Override
							public void onClick(View v){
								RingtoneHelper.getInstance().stopRinging();
							}
						});
        buttonsLayout.addView(stopbutton);

        //add close button
        Button closebutton = new Button(getContext());
        closebutton.setText(R.string.text_ring_tone_close_button);
        closebutton.setLayoutParams(parameters);
        closebutton.setOnClickListener(
	        			new View.OnClickListener(){
	        				@Override
        					public void onClick(View v){
        						// Dismissing goes through onDialogClosed, which also stops the
        						// ringtone.
        						getDialog().dismiss();
						}
				});
        buttonsLayout.addView(closebutton);

		//add all layouts to main layout
        LinearLayout layout2 = new LinearLayout(getContext());
        // Integer division gives vertical padding of 15 / 3 = 5 pixels; the right padding is a
        // fixed 10.
        layout2.setPadding(padding, padding/3, 10, padding/3);
        layout2.setOrientation(LinearLayout.VERTICAL);
        layout2.addView(ringToneInfo);
        layout2.addView(editText);
        layout2.addView(buttonsLayout);

        return layout2;
	}

	public TestRingtone(Context context) {
		super(context);
		// Null button text stops DialogPreference from adding its standard OK and Cancel buttons.
		setPositiveButtonText(null);
		setNegativeButtonText(null);
	}

	public TestRingtone(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(null);
		setNegativeButtonText(null);
	}

	public TestRingtone(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setPositiveButtonText(null);
		setNegativeButtonText(null);
	}
}
