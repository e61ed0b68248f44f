/*
 * An ImageView that also implements View.OnClickListener with an empty onClick; its three
 * constructors pass straight to ImageView's, and none registers the view as its own listener.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class OnCLickImageView extends ImageView implements View.OnClickListener{
	public OnCLickImageView (Context context){
		super(context);
	}
	public OnCLickImageView(Context context, AttributeSet attrs){
		super(context,attrs);
	}
	public OnCLickImageView(Context context, AttributeSet attrs, int defStyle){
		super(context,attrs,defStyle);
	}

	
	@Override
	public void onClick(View view) {
	}

}
