package com.belneza.connect.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belneza.connect.RADialerApp;

/*Automatically scroll the text from right to left in cycle,
 * 1, if the text is longer than view, make it scroll in cycle
 * 2, if the text is shorter than view, center it
 */
public class AutoMarqreeScrollTextView extends TextView {

	
	private static final int MARQUEE_WHAT = 0;
	
	private static final long MARQUEE_INTERVAL = 30;
	
	private static final int LEFT_PADDING_VALUE = -2;
	Handler marqueeHandler;
	private int leftPadding = LEFT_PADDING_VALUE;
	
	private int textWidth = 0;
	private int viewWidth = 0;
	private int revertTextWidth = 0; //To recognize the text ends and the view starts to scroll
	
	
	public AutoMarqreeScrollTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public AutoMarqreeScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public AutoMarqreeScrollTextView(Context context) {
		super(context);
		init();
	}

	public void init(){
		if (isInEditMode()) return;
		RADialerApp.makeFontRegular(this);
		this.setSingleLine(true);
		
		// Every 30 ms the text shifts 2 px left. Once it has moved fully out on the left, with
		// padding at or below minus the text width, it restarts from the right edge. Example: text
		// 300 px and view 200 px give a cycle from 200 down to -300, which is 250 ticks, about 7.5
		// s.
		marqueeHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				setPadding(leftPadding, 0, 0, 0);
				leftPadding = leftPadding + LEFT_PADDING_VALUE;
				if (leftPadding <= revertTextWidth){
					leftPadding = viewWidth;
				}
				marqueeHandler.sendEmptyMessageDelayed(MARQUEE_WHAT, MARQUEE_INTERVAL);
				
			}
		};
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// setText resets viewWidth to 0, so the first draw after new text measures it and restarts
		// the marquee.
		if (viewWidth == 0){
			caculateTextWidthAndViewWidth();
			startMarquee();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		stopMarquee();
		caculateTextWidthAndViewWidth();
		startMarquee();
	}

	@Override
	protected void onDetachedFromWindow() {
		stopMarquee();
		// Cleared so the first draw after the view is attached again restarts the marquee.
		viewWidth = 0;
		super.onDetachedFromWindow();
	}

	private void caculateTextWidthAndViewWidth(){
		TextPaint paint = this.getPaint();
		String text = this.getText().toString();
		textWidth = (int) paint.measureText(text);
		revertTextWidth = textWidth * -1;
		viewWidth = getWidth();
	}

	//Set the Text Centered
	private void setCenterText(){
		// Example: a 200 px view and 120 px text give 40 px of left padding. Text wider than the
		// view gets 0.
		int padding = (viewWidth - textWidth)/2;
		if (padding < 0) padding = 0;
		setPadding(padding, 0, 0, 0);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		stopMarquee();
		viewWidth = 0;
		super.setText(text, type);
	}    
	
	public void stopMarquee() {
		// Null while the superclass constructor sets the text, which happens before init runs, and
		// in edit mode.
		if (marqueeHandler != null){
			marqueeHandler.removeMessages(MARQUEE_WHAT);
		}
	}
	
	public void startMarquee() {
		leftPadding = LEFT_PADDING_VALUE;
		stopMarquee();
		// Scrolls only once laid out and only when the text is wider than the view. Otherwise the
		// text is centered.
		if (viewWidth > 0 && viewWidth < textWidth)
			marqueeHandler.sendEmptyMessageDelayed(MARQUEE_WHAT, MARQUEE_INTERVAL);
		else
			setCenterText();
	}

}
