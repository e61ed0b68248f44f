/*
 * Compound view for an avatar: a circle image with text, a badge text view and a small state image
 * inside one frame. init inflates the avatar layout, keeps references to the parts, and gives the
 * circle image and the state image a white border of the same width. Callers reach the parts
 * through getters. They can show a state icon from any thread with setImageStateResource, and can
 * switch the frame, circle and state icon to the self or big dimension set.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.jni.configmgr.configMgr;

/*
 * Responsible for avatar of any entity like contact, group, etc.
 */
public class Avatar extends FrameLayout {

    /**
     * Stored by every constructor before init, which uses it to get the inflater.
     */
    private Context mContext;
	
	private CircleImageWithText mCircleImageWithText;
	private FontTextView mBadge;
	private CircleImageView mState;
	private FrameLayout mParentLayout;
	
	public CircleImageWithText getCircleImageWithText() {
		return mCircleImageWithText;
	}

	public FontTextView getBadgeTextView() {
		return mBadge;
	}

	public CircleImageView getStateImageView() {
		return mState;
	}

	public Avatar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mContext = context;
		init();
	}

	public Avatar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		init();
	}

	public Avatar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public Avatar(Context context) {
		super(context);
        mContext = context;
		init();
	}

    private void init() {
		
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// attachToRoot is true, so the layout's views are children of this frame and are found
		// through the returned root.
		View view = inflater.inflate(R.layout.avatar, this, true);
		mParentLayout = (FrameLayout) view.findViewById(R.id.avatar_layout);
		
		Resources res = getResources();
		// The same border width is used for both circles so their white rims match.
		int whiteBorderWidth = res.getDimensionPixelSize(R.dimen.avatar_border_width);
		
		mCircleImageWithText = (CircleImageWithText)view.findViewById(R.id.circle_img_with_text);
		mBadge = (FontTextView)view.findViewById(R.id.badge);
		mState = (CircleImageView)view.findViewById(R.id.state);

		mCircleImageWithText.getCircleImageView().setBorderWidth(whiteBorderWidth);
		mCircleImageWithText.getCircleImageView().setBorderColor(res.getColor(R.color.white));
		mState.setBorderWidth(whiteBorderWidth);
		mState.setBorderColor(res.getColor(R.color.white));
    }
    
    public void setImageStateResource(final int resIdFinal) {
		// When configMgr.isCASNeedHidden() is true, nothing changes and the state icon keeps
		// whatever visibility it already has.
		if (configMgr.isCASNeedHidden()) return;
		
		// The change is posted to RADialer's UI thread, so this can be called from any thread; the
		// icon is made visible before its image is set.
		RADialer.getInstance().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mState.setVisibility(View.VISIBLE);
				mState.setImageResource(resIdFinal);
			}
		});
    }
	
	/**
	 * Changes the existing layout params of the frame, circle and state icon in place to the
	 * self-avatar dimensions, without calling setLayoutParams.
	 */
	public void becomeSelfAvatarSize() {
		Resources res = getResources();
		int layoutWidth= res.getDimensionPixelSize(R.dimen.self_avatar_layout_width);
		int layoutHeight = res.getDimensionPixelSize(R.dimen.self_avatar_layout_height);
		mParentLayout.getLayoutParams().width = layoutWidth;
		mParentLayout.getLayoutParams().height = layoutHeight;
		
		int width = res.getDimensionPixelSize(R.dimen.self_avatar_width);
		int height = res.getDimensionPixelSize(R.dimen.self_avatar_height);
		mCircleImageWithText.getLayoutParams().width = width;
		mCircleImageWithText.getLayoutParams().height = height;
		
		int stateWidth = res.getDimensionPixelSize(R.dimen.self_avatar_state_width);
		int stateHeight = res.getDimensionPixelSize(R.dimen.self_avatar_state_height);
		mState.getLayoutParams().width = stateWidth;
		mState.getLayoutParams().height = stateHeight;
	}

	/**
	 * Same as becomeSelfAvatarSize, but with the big avatar dimension set.
	 */
	public void becomeBigAvatarSize() {
		Resources res = getResources();
		int layoutWidth= res.getDimensionPixelSize(R.dimen.avatar_big_layout_width);
		int layoutHeight = res.getDimensionPixelSize(R.dimen.avatar_big_layout_height);
		mParentLayout.getLayoutParams().width = layoutWidth;
		mParentLayout.getLayoutParams().height = layoutHeight;
		
		int width = res.getDimensionPixelSize(R.dimen.avatar_big_width);
		int height = res.getDimensionPixelSize(R.dimen.avatar_big_height);
		mCircleImageWithText.getLayoutParams().width = width;
		mCircleImageWithText.getLayoutParams().height = height;
		
		int stateWidth = res.getDimensionPixelSize(R.dimen.avatar_state_big_width);
		int stateHeight = res.getDimensionPixelSize(R.dimen.avatar_state_big_height);
		mState.getLayoutParams().width = stateWidth;
		mState.getLayoutParams().height = stateHeight;
	}


}
