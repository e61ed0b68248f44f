package com.belneza.connect.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.belneza.connect.R;

/**
 * This custom view is for icon of bottom navigation bar,
 * It has two child view:
 * one is main icon
 * one is badge
 */
public class BottomBarIcon extends FrameLayout
{
	/**
	 * Found once in init(). The become* methods resize only the container and the main icon; the
	 * badge keeps the size its layout gives it.
	 */
	private View mMainIconView;
	private FrameLayout mParentLayout;
	private CircleImageView mBadge;
	private Context mContext;
	
	
	
	
	/**
	 * @return the mMainIconView
	 */
	public View getMainIconView()
	{
		return mMainIconView;
	}


	/**
	 * @return the mBadge
	 */
	public CircleImageView getBadgeView()
	{
		return mBadge;
	}


	public BottomBarIcon(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		// Stored before init(), which inflates the layout with it; the other constructors do the
		// same.
		mContext = context;
		init();
	}

	
	public BottomBarIcon(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		mContext = context;
		init();
		
	}

	public BottomBarIcon(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		init();
	}

	public BottomBarIcon(Context context)
	{
		super(context);
		mContext = context;
		init();
	}


	private void init()
	{
		// With attachToRoot true the returned view is this view, so the lookups below search the
		// inflated children.
		View view = LayoutInflater.from(mContext).inflate(R.layout.bottom_bar_icon, this, true);
		mParentLayout = (FrameLayout)view.findViewById(R.id.parent_layout);
		
		mMainIconView = view.findViewById(R.id.main_icon);
		mBadge =(CircleImageView)view.findViewById(R.id.badge);
	}
	
	
	/**
	 * Each become* method sets the container and then the main icon from a pair of width and
	 * height dimensions; the existing params objects are changed in place rather than replaced.
	 */
	public void becomeSmallIcon()
	{
		Resources resource = getResources();
		// adjust main layout
		int width = resource.getDimensionPixelSize(R.dimen.avatar_small_layout_width);
		int height = resource.getDimensionPixelSize(R.dimen.avatar_small_layout_height);
		
		mParentLayout.getLayoutParams().width = width;
		mParentLayout.getLayoutParams().height= height;
		
		// adjust main icon
		width = resource.getDimensionPixelSize(R.dimen.avatar_small_width);
		height = resource.getDimensionPixelSize(R.dimen.avatar_small_height);
		
		mMainIconView.getLayoutParams().width= width;
		mMainIconView.getLayoutParams().height = height;
		
		/// redraw
		invalidate();	
	}
	
	/**
	 * Same steps as becomeSmallIcon, using the medium dimensions.
	 */
	public void becomeMediumIcon()
	{
		Resources resource = getResources();
		// adjust main layout
		int width = resource.getDimensionPixelSize(R.dimen.avatar_medium_layout_width);
		int height = resource.getDimensionPixelSize(R.dimen.avatar_medium_layout_height);
		
		mParentLayout.getLayoutParams().width = width;
		mParentLayout.getLayoutParams().height= height;
		
		// adjust main icon
		width = resource.getDimensionPixelSize(R.dimen.avatar_medium_width);
		height = resource.getDimensionPixelSize(R.dimen.avatar_medium_height);
		
		mMainIconView.getLayoutParams().width= width;
		mMainIconView.getLayoutParams().height = height;
		
		/// redraw
		invalidate();
	}
	
	/**
	 * Same steps, using the plain avatar dimensions for the icon.
	 */
	public void becomeBigIcon()
	{
		Resources resource = getResources();
		// adjust main layout
		int width = resource.getDimensionPixelSize(R.dimen.bottom_bar_avatar_layout_width);
		int height = resource.getDimensionPixelSize(R.dimen.bottom_bar_avatar_layout_height);
		
		mParentLayout.getLayoutParams().width = width;
		mParentLayout.getLayoutParams().height= height;
		
		// adjust main icon
		width = resource.getDimensionPixelSize(R.dimen.avatar_width);
		height = resource.getDimensionPixelSize(R.dimen.avatar_height);
		
		mMainIconView.getLayoutParams().width= width;
		mMainIconView.getLayoutParams().height = height;
		
		/// redraw
		invalidate();
	}
	
	/**
	 * Same steps, using the giant dimensions.
	 */
	public void becomeGiantIcon()
	{
		Resources resource = getResources();
		// adjust main layout
		int width = resource.getDimensionPixelSize(R.dimen.bottom_bar_avatar_layout_giant_width);
		int height = resource.getDimensionPixelSize(R.dimen.bottom_bar_avatar_layout_giant_height);
		
		mParentLayout.getLayoutParams().width = width;
		mParentLayout.getLayoutParams().height= height;
		
		// adjust main icon
		width = resource.getDimensionPixelSize(R.dimen.avatar_giant_width);
		height = resource.getDimensionPixelSize(R.dimen.avatar_giant_height);
		
		mMainIconView.getLayoutParams().width= width;
		mMainIconView.getLayoutParams().height = height;
		
		/// redraw
		invalidate();
	}
}
