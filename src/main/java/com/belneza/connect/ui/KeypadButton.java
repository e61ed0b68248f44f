/*
 * A dial-pad key that shows either two stacked text lines, or a circular image with a drop-shadow
 * circle behind it. All child views are inflated once in init. The setters choose the mode by
 * toggling visibility, so switching a key to an image hides both text lines. Image sizes are
 * passed in dp and converted to pixels against the display metrics.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belneza.connect.R;

public class KeypadButton extends LinearLayout {

	
    private Context mContext;
    private FontTextView mFirstTextView;
    private FontTextView mSecondTextView;
    private CircleImageView mCircleImageView,mCircleImageDropShadow;
	
    public KeypadButton(Context context, AttributeSet attrs, int defStyle, int styleResid) {
        super(context, attrs, defStyle, styleResid);
        mContext = context;
        init();
    }

    public KeypadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    public KeypadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public KeypadButton(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {

		// Inflates into this layout and sets both text lines to the light font before any data is
		// set.
		View view = LayoutInflater.from(mContext).inflate(R.layout.keypad_button, this, true);
        mFirstTextView = (FontTextView)view.findViewById(R.id.first_tv);
        mSecondTextView = (FontTextView)view.findViewById(R.id.second_tv);
        mCircleImageView = (CircleImageView)view.findViewById(R.id.button_circle_image);
        mCircleImageDropShadow = (CircleImageView)view.findViewById(R.id.button_circle_drop_shadow);
        mFirstTextView.fontLight();
        mSecondTextView.fontLight();
    }
    
    public void setTextLineColor (int first , int second ){
    	mFirstTextView.setTextColor(first);
        mSecondTextView.setTextColor(second);
    }

    /**
     * A null second string hides the second line with GONE, so it takes no space and the first
     * line fills the key.
     */
    public void setStringData(String first , String second){
        mFirstTextView.setText(first);
        mSecondTextView.setText(second);
        mSecondTextView.setVisibility(second == null? View.GONE:View.VISIBLE);
        // Push the '*' glyph down so it sits centered in the grid cell
        if ("*".equals(first)){
            // For example, 7 dp on a display with density 2 gives 14 px of top padding. Nothing in
            // this class resets that padding.
            int marginTop =(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,getResources().getDisplayMetrics());
            mFirstTextView.setPadding(0,marginTop,0,0);
        }
    }
    /**
     * Here the second line shows a drawable resource as its background instead of text, and it is
     * always made visible.
     */
    public void setStringAndImageData(String first , int second){
        mFirstTextView.setText(first);
        mSecondTextView.setBackgroundResource(second);
        mSecondTextView.setVisibility(View.VISIBLE);
    }
    
    /**
     * The dp sizes are cast to int, which truncates; for example, 40 dp at density 1.5 gives 60
     * px. The drawable is set as the background, and the drop-shadow view is left as it is.
     */
    public void setImageData( int first , long width , long height ){
    	
    	Resources resources = getResources();
    	int widthValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width,resources.getDisplayMetrics());
    	int heightValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height,resources.getDisplayMetrics());
    	
    	mCircleImageView.getLayoutParams().width = widthValue;
    	mCircleImageView.getLayoutParams().height = heightValue;
    	
    	mCircleImageView.setBackgroundResource(first);
    	mCircleImageView.setVisibility(View.VISIBLE);
    	mFirstTextView.setVisibility(View.GONE);
    	mSecondTextView.setVisibility(View.GONE);
    	
    }
    /**
     * Unlike setImageData, this sets the image content itself, draws a white border whose width
     * comes from avatar_border_width, and sizes and shows the shadow circle behind it.
     */
    public void setCircleImageData( int first , long width , long height ){
    	
    	Resources resources = getResources();
    	int widthValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width,resources.getDisplayMetrics());
    	int heightValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height,resources.getDisplayMetrics());
        int border = (int)resources.getDimensionPixelSize(R.dimen.avatar_border_width);
        // The shadow extends 2.5 dp beyond the image, for example 5 px at density 2.
        int shadowBorder = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f,resources.getDisplayMetrics());
    	mCircleImageView.getLayoutParams().width = widthValue;
    	mCircleImageView.getLayoutParams().height = heightValue;
    	mCircleImageView.setImageResource(first);
        mCircleImageView.setBorderWidth(border*1);
        mCircleImageView.setBorderColor(resources.getColor(R.color.white));
    	mCircleImageView.setVisibility(View.VISIBLE);

        // The threshold compares the raw dp argument, not pixels. Above 50 dp the shadow border
        // doubles (5 px to 10 px at density 2), and the top margin below doubles it again to 20
        // px.
        if(height > 50){
            shadowBorder = shadowBorder * 2;
        }
        // circle drop shadow
        mCircleImageDropShadow.getLayoutParams().width = widthValue + shadowBorder;
        mCircleImageDropShadow.getLayoutParams().height = heightValue + shadowBorder;
        // This cast requires the shadow view's parent to be a RelativeLayout; any other parent
        // throws ClassCastException.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mCircleImageDropShadow.getLayoutParams();
        lp.setMargins(0, height > 50 ? shadowBorder * 2 : shadowBorder , 0, 0);
        mCircleImageDropShadow.setImageResource(R.color.bg_drop_shadow);
        mCircleImageDropShadow.setVisibility(View.VISIBLE);
        mFirstTextView.setVisibility(View.GONE);
    	mSecondTextView.setVisibility(View.GONE);
    	
    }
    
}
