/*
 * A compound in-call control made of an image and a title label, inflated from one layout by every
 * constructor. Callers switch the image among three preset pixel sizes taken from dimension
 * resources and switch the title between two text sizes. Enabling or disabling the control also
 * dims the image and greys the title. The image carries a caller-supplied tag and click listener,
 * so one shared listener can tell several buttons apart.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.belneza.connect.R;
import com.belneza.connect.RADialer;

public class InCallButton extends LinearLayout{

    private Context mContext;
    private View mImage;
    private FontTextView mTitleTextView;

    /**
     * The listener goes on the image only, not on the whole layout, and the tag lets a shared
     * listener see which control was pressed.
     */
    public void setImageViewOnClickListener( View tag,View.OnClickListener listener ){
        mImage.setTag(tag);
        mImage.setOnClickListener(listener);
    }
    public View getImageView(){
        return mImage;
    }

    public InCallButton(Context context, AttributeSet attrs, int defStyle, int styleResid) {
        super(context, attrs, defStyle, styleResid);
        mContext = context;
        init();
    }

    public InCallButton( Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }
    public InCallButton( Context context, AttributeSet attrs ) {
        super(context, attrs);
        mContext = context;
        init();
    }
    public InCallButton( Context context ) {
        super(context);
        mContext = context;
        init();
    }

    /**
     * Every constructor sets mContext before calling this, because inflation needs it. With
     * attachToRoot true the layout's children are added to this view, so the lookups below find
     * them.
     */
    private void init() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.incall_button_layout, this, true);
        mImage = view.findViewById(R.id.image_view);
        mTitleTextView = (FontTextView)view.findViewById(R.id.title_tv);
    }

    public void titleBecomeSmall(){
        // getDimension already returns density-scaled pixels, so the size is applied as
        // COMPLEX_UNIT_PX to avoid scaling it a second time.
        float height = getResources().getDimension(R.dimen.content_tiny_text_size);
        mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, height);
    }

    public void titleBecomeBig(){
        float height = getResources().getDimension(R.dimen.content_smaller_text_size);
        mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,height);
    }

    public void becomeSmall(){
        Resources resources = getResources();
        int width = resources.getDimensionPixelSize(R.dimen.incall_button_width);
        int height = resources.getDimensionPixelSize(R.dimen.incall_button_height);
        // The layout params are changed in place and requestLayout is not called here, so the new
        // size shows on the next layout pass.
        mImage.getLayoutParams().width = width;
        mImage.getLayoutParams().height = height;
    }

    public void becomeMedium(){
        Resources resources = getResources();
        int width = resources.getDimensionPixelSize(R.dimen.incall_button_medium_width);
        int height = resources.getDimensionPixelSize(R.dimen.incall_button_medium_height);
        mImage.getLayoutParams().width = width;
        mImage.getLayoutParams().height = height;
    }

    public void becomeBig(){
        Resources resources = getResources();
        int width = resources.getDimensionPixelSize(R.dimen.incall_button_big_width);
        int height = resources.getDimensionPixelSize(R.dimen.incall_button_big_height);
        mImage.getLayoutParams().width = width;
        mImage.getLayoutParams().height = height;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mImage.setEnabled(enabled);
        // Alpha is 1.0 when enabled and 0.7 when disabled, applied to the image only. The title is
        // marked by its color instead.
        float alpha = 1.0F;
        if(!enabled){
            alpha = 0.7F;
        }
        mImage.setAlpha(alpha);
        mTitleTextView.setEnabled(enabled);
        if(enabled){
            mTitleTextView.setTextColor(getResources().getColor(R.color.black_light));
        }else{
            mTitleTextView.setTextColor(getResources().getColor(R.color.grey_normal));
        }

    }

    public void setImageBackgroudSrc(int resourceId){
        mImage.setBackgroundResource(resourceId);
    }

    public void setTitle(final int stringId){
        // Posts the change to the UI thread through the RADialer activity, so this overload can be
        // called from any thread. The text changes after this method returns, not before.
        RADialer.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTitleTextView.setText(stringId);
            }
        });
    }

    /**
     * Sets the text directly, so unlike the resource-id overload this must be called on the UI
     * thread.
     */
    public void setTitle(String title){
        mTitleTextView.setText(title);
    }

    public void setTitleColor(int color){
        mTitleTextView.setTextColor(color);
    }
}
