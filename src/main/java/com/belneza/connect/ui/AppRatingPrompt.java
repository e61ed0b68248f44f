/*
 * Inflates a rating prompt into this layout and sends each of its three tap targets to
 * ScreenManager, after first recording the tap through NewRelicHelpers. Closing the prompt asks
 * for it again later and hides it. Either answer marks the prompt as never to show again, hides
 * it, and opens an overlay rating layout, with 1 for "not great" and 3 for "good". Every
 * constructor stores the context before init, because init needs it to get the inflater.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belneza.connect.R;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.util.NewRelicHelpers;

public class AppRatingPrompt extends RelativeLayout implements OnClickListener {

	View mExitPrompt;
	LinearLayout mNotGreatLayout;
	LinearLayout mGoodLayout;

	Context mContext;

	public AppRatingPrompt(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mContext = context;
		init();
	}

	public AppRatingPrompt(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		init();
	}

	public AppRatingPrompt(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public AppRatingPrompt(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private void init() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// attachToRoot is true, so the inflated children become part of this view and are looked
		// up through the returned root.
		View view = inflater.inflate(R.layout.app_rating_prompt, this, true);
		mExitPrompt = view.findViewById(R.id.exit_prompt);
		mNotGreatLayout = (LinearLayout)view.findViewById(R.id.not_great_layout);
		mGoodLayout = (LinearLayout)view.findViewById(R.id.good_layout);
		mExitPrompt.setOnClickListener(this);
		mNotGreatLayout.setOnClickListener(this);
		mGoodLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.exit_prompt) {
			NewRelicHelpers.recordClickedCrossButtonFromRatingPrompt();

			// Unlike the two answers, closing does not call makePromptNeverShow, so the prompt can
			// come back.
			ScreenManager.getInstance().askMeAppRatingLater();
			ScreenManager.getInstance().hidePrompt();
		} else if (view.getId() == R.id.not_great_layout) {
			NewRelicHelpers.recordUserClickedNotGreatButtonFromRatingPrompt();

			// The prompt is marked never to show and hidden before the overlay opens, in both
			// answer branches.
			ScreenManager.getInstance().makePromptNeverShow();
			ScreenManager.getInstance().hidePrompt();
			ScreenManager.getInstance().openOverlayRatingLayout(1);
		} else if (view.getId() == R.id.good_layout) {
			NewRelicHelpers.recordUserClickedGreatButtonFromRatingPrompt();

			ScreenManager.getInstance().makePromptNeverShow();
			ScreenManager.getInstance().hidePrompt();
			ScreenManager.getInstance().openOverlayRatingLayout(3);
		}
	}
}
