/*
 * Shows the local camera preview in a small square overlay. It inflates the video_preview layout
 * and hosts an LmiDeviceManagerView in the inner preview frame; as that view's callback, it
 * forwards render, resize and release requests to the service's VideoManager. A camera toggle
 * button and a camera-off image reflect the camera state passed to displayPauseCameraIcon and
 * setStartStopCameraViewStateIcon, and mIsSwitchingCamera suppresses the off state during a
 * switch. The view's position is one of four corner modes: gravity anchors it to that corner and
 * margins offset it. When drag support is on, touch moves shift the margins; on release, drop
 * picks the nearest quadrant, a handler steps the view there every 20 ms, and then
 * setViewPositionByMode re-anchors the view and stores the new corner.
 */
package com.belneza.connect.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RegisterService;
import com.belneza.connect.VideoManager;
import com.belneza.connect.ui.mainscreen.VideoScreen;
import com.vidyo.LmiDeviceManager.LmiDeviceManagerView;

import java.util.Calendar;

public class ThumbnailView extends FrameLayout implements LmiDeviceManagerView.Callback{

	/**
	 * A release within this many milliseconds of ACTION_DOWN, with no move in between, counts as a
	 * click and is not dropped to a corner.
	 */
	private static final int CLICK_INTERVAL=400;
	private Context mContext;

	private int mScreenWidth;
	private int mScreenHeight;
	private int mNotificationBarHeight;
	private int mTouchX;
	private int mTouchY;
	private int mPreTouchX;
	private int mPreTouchY;
	private int mX_deviation;
	private int mY_deviation;
	/**
	 * Only DISPLAY_THUMBNAIL allows a drop; DISPLAY_HALFSCREEN disables dragging on touch-down.
	 */
	private int mDisplayMode=DISPLAY_THUMBNAIL;
	private LmiDeviceManagerView mLmiView;
	private final int MOVE_TO_CORNER_MSG=1;
	/**
	 * Length in pixels of each animation step toward the target corner; the animation also stops
	 * once the view is within this distance of the target.
	 */
	private final float EACH_MOVING_DISTANCE=80;
	/**
	 * Delay in milliseconds between animation steps posted to mMainHandler.
	 */
	private final int EACH_MOVING_DISTANCE_TIME=20;
	/**
	 * Target top-left position of the view in screen pixels, set by drop and measured against by
	 * each animation step.
	 */
	private int mRunToPosX=0;
	private int mRunToPosY=0;
	/**
	 * While false, queued MOVE_TO_CORNER_MSG steps keep moving the view; it is set true on
	 * touch-down, when the target is reached, or when the view is re-anchored, which stops them.
	 */
	private boolean isMovingCompleted=true;
	/**
	 * While true, onVisibilityChanged overrides any visibility change to INVISIBLE;
	 * displayThumbnail(true) clears it.
	 */
	private boolean mIsHideThumbnail=false; 
	
	/**
	 * Corner the view is currently anchored to by gravity; it decides which pair of margins drag
	 * and the animation change.
	 */
	private int mPositionMode=POSITION_MODE_UNKNOWN;
	private int mMovingNewPosMode=POSITION_MODE_UNKNOWN;	//use for determen where is the new position after moving 

	private FrameLayout mPreviewParentLayout;
	private FrameLayout mPreviewLayout;
	private View mStartStopCameraView;
	private View mCameraOffImgView;

	/**
	 * Side of the square thumbnail in pixels, set by initThumnbnailSize and zero until then.
	 */
	public int mPreviewWidth=0;
	public int mPreviewHeight=0;
	private VideoScreen mVideoScreen;
	private VideoManager mVideoManager;
	/**
	 * While true, a paused camera shows neither the camera-off image nor the off toggle icon.
	 */
	private boolean mIsSwitchingCamera=false;
	private boolean mIsInit=false;

	public void setIsSwitchingCamera(boolean isSwitching){
		mIsSwitchingCamera = isSwitching;
	}

	private void init(Context context){
		mContext=context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.video_preview, this,true);
		// The RegisterService must already exist when this view is inflated; its VideoManager
		// receives the render callbacks.
		mVideoManager=RegisterService.getService().getVideoManager();

		// This view is passed as the callback, so the surface's render, resize and release events
		// arrive in the LmiDeviceManagerView methods at the end of this class.
		mLmiView=new LmiDeviceManagerView(context,this,false);

		mPreviewParentLayout=(FrameLayout)v.findViewById(R.id.preview_parent_layout);
		mPreviewLayout=(FrameLayout)v.findViewById(R.id.preview_layout);
		mCameraOffImgView=(View)v.findViewById(R.id.camera_off_view);
		
		mStartStopCameraView=(View)v.findViewById(R.id.start_stop_camera_view);
		//camera on/off image click
		mStartStopCameraView.setOnClickListener(new View.OnClickListener() {
			// setVideoScreen must have been called before the first click. Clearing the switching
			// flag first lets the next camera-off state show the off image and icon.
			public void onClick(View v) {
				mIsSwitchingCamera=false;				
				mVideoScreen.startStopCamera();
			}

		});

		// Below API 26 the preview surface is attached once, here; from API 26 onward it is
		// attached in onResume instead.
		if(Build.VERSION.SDK_INT<26)
			refreshLmiView();
	}

	public ThumbnailView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public ThumbnailView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs,defStyle);
		init(context);
	}
	
	public ThumbnailView(Context context)
	{
		super(context);
		init(context);	
	}

	public void onVisible(boolean show)
	{
		// Only the video surface is hidden; the toggle button and the camera-off image keep their
		// own visibility.
		mLmiView.setVisibility(show? View.VISIBLE:View.INVISIBLE);
	}

	public void refreshLmiView(){
		// Removing all children first keeps the preview frame holding a single
		// LmiDeviceManagerView, however often this runs.
		mPreviewLayout.removeAllViews();
		mPreviewLayout.addView(mLmiView);
	}

	public void onResume(){
		mIsSwitchingCamera=false;
		if(Build.VERSION.SDK_INT>=26)
			refreshLmiView();

		// Keeps the camera-off image drawn above its siblings after the preview surface is
		// re-added.
		mCameraOffImgView.bringToFront();
	}

	public void onPause(){
	}

	public void setVideoScreen(VideoScreen videoScreen) {
		mVideoScreen=videoScreen;
	}

	public void displayScreen(int screen){

	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if(mIsHideThumbnail)
			setVisibility(View.INVISIBLE);
	}

	public boolean isThumbnailSizeInit(){
		return mIsInit;
	}

	public void setInitThumnbnailSize(boolean flag){
		mIsInit=flag;
	}

	/**
	 * Sizes the thumbnail as a square one sixth of the usable screen height; for a 1920 px display
	 * with a 72 px status bar that is (1920 - 72) / 6 = 308 px. The cast requires
	 * preview_parent_layout to sit inside a LinearLayout.
	 */
	public void initThumnbnailSize(){
		caculateScreenMetrics();
		mPreviewWidth=mPreviewHeight=mScreenHeight/6;
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mPreviewParentLayout.getLayoutParams();
		layoutParams.width = mPreviewWidth;
		layoutParams.height = mPreviewHeight;

		mPreviewParentLayout.setLayoutParams(layoutParams);

		mIsInit=true;
	}
	
	/**
	 * camera_state 0 hides the preview; any other value shows it.
	 */
	public void displayPauseCameraIcon(int camera_state){
		
		// 0 means the camera is paused
		if(camera_state==0){
			mPreviewLayout.setVisibility(View.INVISIBLE);
			// During a camera switch the pause is treated as passing, so the off image stays
			// hidden.
			if(mIsSwitchingCamera){
				mCameraOffImgView.setVisibility(View.INVISIBLE);
			}else{
				mCameraOffImgView.setVisibility(View.VISIBLE);
			}
		}else{
			mPreviewLayout.setVisibility(View.VISIBLE);
			mCameraOffImgView.setVisibility(View.INVISIBLE);
		}
		
	}
	
	public void setStartStopCameraViewStateIcon(boolean isCameraOn){
		// The on icon is also shown during a switch, in step with displayPauseCameraIcon hiding
		// the off image then.
		if(isCameraOn || mIsSwitchingCamera){
			mStartStopCameraView.setBackgroundResource(R.drawable.icon_video_toggle_on);
		}else{
			mStartStopCameraView.setBackgroundResource(R.drawable.icon_video_toggle_off);
		}
	}

	private void caculateNotificationBarHeight(){
		mNotificationBarHeight=0;
		// Looks up the framework dimension by name; getIdentifier returns 0 when it is absent,
		// which leaves the height at 0.
		int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			mNotificationBarHeight = mContext.getResources().getDimensionPixelSize(resourceId);
		}	
	}

	/**
	 * The cast requires the view to have been created with an Activity context. Usable height
	 * excludes the status bar, so all margins and targets are measured within that reduced area.
	 */
	private void caculateScreenMetrics(){
		caculateNotificationBarHeight();
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mScreenWidth=metrics.widthPixels;
		mScreenHeight=metrics.heightPixels-mNotificationBarHeight;
	}
	
	private long mTouchDownTime=-1;
	/**
	 * Wall-clock time, used only to measure the gap between touch-down and release.
	 */
	private long getCurrentTimeInMillis(){
		Calendar rightNow = Calendar.getInstance();
		return rightNow.getTimeInMillis();
	}
	private boolean mDragMode=false;
	/**
	 * While false, onTouchEvent returns before any drag or drop handling.
	 */
	private boolean SUPPORT_DRAP_DROP=false;
	
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With drag support off, the result of the superclass trackball handler is returned and no
		// state below changes.
		if(SUPPORT_DRAP_DROP==false)
			return super.onTrackballEvent(event); 
		
		final int action=event.getAction();

		// Raw screen coordinates keep the deltas unaffected by the view moving under the finger.
		mTouchX = (int) event.getRawX();
		mTouchY = (int) event.getRawY();

		switch (action) {
		// Any action other than down or move, such as ACTION_UP or ACTION_CANCEL, ends the drag.
		// For example, a release 250 ms after touch-down with no move in between is under 400 ms,
		// so it counts as a click and no drop happens. A move resets mTouchDownTime to -1, so a
		// later release goes on to the drop check.
		default:
			mDragMode=false;
			if(mTouchDownTime>-1){
				long currentTime=getCurrentTimeInMillis();
				long timeInterval=currentTime-mTouchDownTime;
				mTouchDownTime=-1;
				if(timeInterval<CLICK_INTERVAL)		//it is a clicking action
					break;
			}			
			if(mDisplayMode==DISPLAY_THUMBNAIL)
				drop();

			break;
		case MotionEvent.ACTION_DOWN:
			mPreTouchX=mTouchX;
			mPreTouchY=mTouchY;
			mTouchDownTime=getCurrentTimeInMillis();
			if(mDisplayMode==DISPLAY_HALFSCREEN)
				mDragMode=false;
			else
				mDragMode=true;
			// Stops any running corner animation so the finger takes over from the view's current
			// spot.
			isMovingCompleted=true;
			mMovingNewPosMode=POSITION_MODE_UNKNOWN;
			mMainHandler.removeMessages(MOVE_TO_CORNER_MSG);
			break;
		case MotionEvent.ACTION_MOVE:
			// Any movement cancels the click timing.
			mTouchDownTime=-1;
			drag();
			break;
		}

		return true;
	}

	/**
	 * Restores the corner stored in the UI engine and re-anchors the view to it.
	 */
	public void validatePositionMode(){
		mPositionMode=RegisterService.getService().getUIEngine().getThumbnailPosition();
		setViewPositionByMode(mPositionMode);
	}
	/**
	 * Moves the view by the finger's delta since the last event. Margins are measured from the
	 * anchored corner, so right and bottom margins use the negated delta: moving the finger 30 px
	 * right lowers rightMargin by 30. Each margin is clamped to the range 0 to screen size minus
	 * thumbnail size, which keeps the view on screen.
	 */
	private void drag(){		
		if(!mDragMode){	//not move when isn't in dragging mode;
			}
		else{
			isMovingCompleted=false;
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getLayoutParams();
			layoutParams.width = mPreviewWidth;
			layoutParams.height = mPreviewHeight;
			int x_deviation=mTouchX-mPreTouchX;
			int y_deviation=mTouchY-mPreTouchY;
			switch(mPositionMode){
			case POSITION_MODE_BOTTOM_RIGHT:
				int rightMargin=layoutParams.rightMargin+x_deviation*-1;
				if(rightMargin<0)
					rightMargin=0;
				else{
					if(rightMargin>(mScreenWidth-mPreviewWidth))
						rightMargin=mScreenWidth-mPreviewWidth;
				}
				int bottomMargin=layoutParams.bottomMargin+y_deviation*-1;
				if((bottomMargin<0))
					bottomMargin=0;
				else{
					if(bottomMargin>(mScreenHeight-mPreviewHeight))
						bottomMargin=mScreenHeight-mPreviewHeight;
				}				

				layoutParams.rightMargin=rightMargin;
				layoutParams.bottomMargin=bottomMargin;
				break;
			case POSITION_MODE_BOTTOM_LEFT:
				int leftMargin=layoutParams.leftMargin+x_deviation;
				if(leftMargin<0)
					leftMargin=0;
				else{
					if(leftMargin>(mScreenWidth-mPreviewWidth))
						leftMargin=mScreenWidth-mPreviewWidth;
				}
				bottomMargin=layoutParams.bottomMargin+y_deviation*-1;
				if((bottomMargin<0))
					bottomMargin=0;
				else{
					if(bottomMargin>(mScreenHeight-mPreviewHeight))
						bottomMargin=mScreenHeight-mPreviewHeight;
				}		

				layoutParams.leftMargin=leftMargin;
				layoutParams.bottomMargin=bottomMargin;
				break;
			case POSITION_MODE_TOP_LEFT:
				leftMargin=layoutParams.leftMargin+x_deviation;
				if(leftMargin<0)
					leftMargin=0;
				else{
					if(leftMargin>(mScreenWidth-mPreviewWidth))
						leftMargin=mScreenWidth-mPreviewWidth;
				}
				int topMargin=layoutParams.topMargin+y_deviation;
				if((topMargin<0))
					topMargin=0;
				else{
					if(topMargin>(mScreenHeight-mPreviewHeight))
						topMargin=mScreenHeight-mPreviewHeight;
				}		

				layoutParams.leftMargin=leftMargin;
				layoutParams.topMargin=topMargin;
				break;
			case POSITION_MODE_TOP_RIGHT:
				rightMargin=layoutParams.rightMargin+x_deviation*-1;
				if(rightMargin<0)
					rightMargin=0;
				else{
					if(rightMargin>(mScreenWidth-mPreviewWidth))
						rightMargin=mScreenWidth-mPreviewWidth;
				}
				topMargin=layoutParams.topMargin+y_deviation;
				if((topMargin<0))
					topMargin=0;
				else{
					if(topMargin>(mScreenHeight-mPreviewHeight))
						topMargin=mScreenHeight-mPreviewHeight;
				}	

				layoutParams.rightMargin=rightMargin;
				layoutParams.topMargin=topMargin;
				break;
			}



			// Storing the current point makes the next move apply only the new delta.
			mPreTouchX=mTouchX;
			mPreTouchY=mTouchY;
			setLayoutParams(layoutParams);
		}
	}

	/**
	 * Converts the margins into the view's centre in screen coordinates, takes the quadrant
	 * holding that centre as the new corner, and animates from the current top-left toward that
	 * corner's top-left. Example: on a 1080 x 1848 area, a 308 px thumbnail anchored bottom-right
	 * with rightMargin 600 and bottomMargin 1200 has its centre at (1080-600-154, 1848-1200-154) =
	 * (326, 494). That is top-left, so the target is (0, 0).
	 */
	private void drop(){
		// Acts only after the release has cleared the drag flag.
		if(!mDragMode){
			isMovingCompleted=false;
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getLayoutParams();
			layoutParams.width = mPreviewWidth;
			layoutParams.height = mPreviewHeight;

			int mappingCenterX=0;
			int mappingCenterY=0;
			switch(mPositionMode){
			case POSITION_MODE_BOTTOM_RIGHT:
				mappingCenterX=mScreenWidth-layoutParams.rightMargin-mPreviewWidth/2;
				mappingCenterY=mScreenHeight-layoutParams.bottomMargin-mPreviewHeight/2;
				break;
			case POSITION_MODE_BOTTOM_LEFT:
				mappingCenterX=layoutParams.leftMargin+mPreviewWidth/2;
				mappingCenterY=mScreenHeight-layoutParams.bottomMargin-mPreviewHeight/2;
				break;
			case POSITION_MODE_TOP_LEFT:
				mappingCenterX=layoutParams.leftMargin+mPreviewWidth/2;
				mappingCenterY=layoutParams.topMargin+mPreviewHeight/2;
				break;
			case POSITION_MODE_TOP_RIGHT:
				mappingCenterX=mScreenWidth-layoutParams.rightMargin-mPreviewWidth/2;
				mappingCenterY=layoutParams.topMargin+mPreviewHeight/2;
				break;
			}

			int posMode=getPosisionMode(mappingCenterX,mappingCenterY);
			mMovingNewPosMode=posMode;
			switch(posMode){
			case POSITION_MODE_BOTTOM_RIGHT:
				mRunToPosX=mScreenWidth-mPreviewWidth;
				mRunToPosY=mScreenHeight-mPreviewHeight;

				break;
			case POSITION_MODE_BOTTOM_LEFT:
				mRunToPosX=0;
				mRunToPosY=mScreenHeight-mPreviewHeight;
				break;
			case POSITION_MODE_TOP_LEFT:
				mRunToPosX=0;
				mRunToPosY=0;
				break;
			case POSITION_MODE_TOP_RIGHT:
				mRunToPosX=mScreenWidth-mPreviewWidth;
				mRunToPosY=0;			
				break;

			}


			int topleftX=mappingCenterX-mPreviewWidth/2;
			int topleftY=mappingCenterY-mPreviewHeight/2;
			// Only the differences matter: the from values are 0 and the to values are the offsets
			// still to travel.
			runToCornerAnimation(0,mRunToPosX-topleftX,0,mRunToPosY-topleftY);
		}
	}

	/**
	 * Splits one step of EACH_MOVING_DISTANCE along the direction (toX-fromX, toY-fromY) into x
	 * and y parts. Example: offsets 300 and 400 give slope 0.75, mY_deviation = sqrt(6400 /
	 * 1.5625) = 64 and mX_deviation = sqrt(6400 - 4096) = 48, a 3:4 step of length 80. The signs
	 * then follow the direction of travel.
	 */
	private void runToCornerAnimation(int fromX,int toX,int fromY,int toY){
		// With no horizontal offset the whole step goes to y, as +80; with no vertical offset it
		// all goes to x.
		if(fromX==toX){
			mX_deviation=0;
			mY_deviation=(int)EACH_MOVING_DISTANCE;
		}
		else{
			if(fromY==toY){
				mX_deviation=(int)EACH_MOVING_DISTANCE;
				mY_deviation=0;
			}else{
				float slope=((float)(toX-fromX)/(float)(toY-fromY));

				mY_deviation=(int)(Math.sqrt(EACH_MOVING_DISTANCE*EACH_MOVING_DISTANCE/(slope*slope+1)));
				mX_deviation=(int)(Math.sqrt(EACH_MOVING_DISTANCE*EACH_MOVING_DISTANCE-(mY_deviation*mY_deviation)));	

				if(mX_deviation>0){
					if(toX-fromX<0)
						mX_deviation=mX_deviation*-1;
				}

				if(mY_deviation>0){
					if(toY-fromY<0)
						mY_deviation=mY_deviation*-1;
				}
			}

		}

		// Only the first step is queued here; mMainHandler queues each following step.
		mMainHandler.sendEmptyMessageDelayed(MOVE_TO_CORNER_MSG,EACH_MOVING_DISTANCE_TIME);
	}

	/**
	 * Built with the default constructor, so it runs on the looper of the thread that created this
	 * view. Each MOVE_TO_CORNER_MSG advances the current anchor's margins by one step and converts
	 * them back to a top-left position. Once that position is within EACH_MOVING_DISTANCE of the
	 * target, the animation stops and that last step is not applied.
	 */
	private Handler mMainHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(isMovingCompleted)
				return;
			if(msg.what==MOVE_TO_CORNER_MSG){
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getLayoutParams();

				if(mDragMode || isMovingCompleted)	//in dragging or movement complete
				{
				}
				else{
					switch(mPositionMode){
					case POSITION_MODE_BOTTOM_RIGHT:
						int maxRightMargin=mScreenWidth-mPreviewWidth;
						int maxBottomMargin=mScreenHeight-mPreviewHeight;
						int rightMargin=layoutParams.rightMargin+mX_deviation*-1;
						if(rightMargin<0)
							rightMargin=0;
						else if(rightMargin>maxRightMargin)
							rightMargin=maxRightMargin;
						int bottomMargin=layoutParams.bottomMargin+mY_deviation*-1;
						if((bottomMargin<0))
							bottomMargin=0;
						else if(bottomMargin>maxBottomMargin)
							bottomMargin=maxBottomMargin;

						// For a bottom-right anchor, each largest margin minus the current margin
						// gives the view's left and top in screen coordinates.
						int restRight=maxRightMargin-rightMargin;
						int restBottom=maxBottomMargin-bottomMargin;						

						// getDistance takes both x values first, then both y values.
						float distance=getDistance(restRight,mRunToPosX,restBottom,mRunToPosY);			
						if(distance>EACH_MOVING_DISTANCE){	
							layoutParams.rightMargin=rightMargin;
							layoutParams.bottomMargin=bottomMargin;
						}
						else{					
							isMovingCompleted=true;
						}
						break;
					case  POSITION_MODE_BOTTOM_LEFT:

						maxBottomMargin=mScreenHeight-mPreviewHeight;
						int leftMargin=layoutParams.leftMargin+mX_deviation;
						if(leftMargin<0)
							leftMargin=0;
						else if(leftMargin>(mScreenWidth-mPreviewWidth))
							leftMargin=mScreenWidth-mPreviewWidth;
						bottomMargin=layoutParams.bottomMargin+mY_deviation*-1;
						if((bottomMargin<0))
							bottomMargin=0;
						else if(bottomMargin>maxBottomMargin)
							bottomMargin=maxBottomMargin;

						restBottom=maxBottomMargin-bottomMargin;
						distance=getDistance(leftMargin,mRunToPosX,restBottom,mRunToPosY);			
						if(distance>EACH_MOVING_DISTANCE){	
							layoutParams.leftMargin=leftMargin;
							layoutParams.bottomMargin=bottomMargin;
						}
						else{					
							isMovingCompleted=true;
						}
						break;
					case  POSITION_MODE_TOP_LEFT:
						leftMargin=layoutParams.leftMargin+mX_deviation;
						if(leftMargin<0)
							leftMargin=0;
						else if(leftMargin>(mScreenWidth-mPreviewWidth))
							leftMargin=mScreenWidth-mPreviewWidth;
						int topMargin=layoutParams.topMargin+mY_deviation;
						if((topMargin<0))
							topMargin=0;
						else if(topMargin>(mScreenHeight-mPreviewHeight))
							topMargin=mScreenHeight-mPreviewHeight;

						// For a top-left anchor the margins already are the top-left position.
						distance=getDistance(leftMargin,mRunToPosX,topMargin,mRunToPosY);			
						if(distance>EACH_MOVING_DISTANCE){	
							layoutParams.leftMargin=leftMargin;
							layoutParams.topMargin=topMargin;
						}
						else{					
							isMovingCompleted=true;
						}

						break;
					case  POSITION_MODE_TOP_RIGHT:
						maxRightMargin=mScreenWidth-mPreviewWidth;
						rightMargin=layoutParams.rightMargin+mX_deviation*-1;
						if(rightMargin<0)
							rightMargin=0;
						else if(rightMargin>maxRightMargin)
							rightMargin=maxRightMargin;
						topMargin=layoutParams.topMargin+mY_deviation;
						if((topMargin<0))
							topMargin=0;
						else if(topMargin>(mScreenHeight-mPreviewHeight))
							topMargin=mScreenHeight-mPreviewHeight;

						restRight=maxRightMargin-rightMargin;
						distance=getDistance(restRight,mRunToPosX,topMargin,mRunToPosY);			
						if(distance>EACH_MOVING_DISTANCE){	
							layoutParams.rightMargin=rightMargin;
							layoutParams.topMargin=topMargin;
						}
						else{					
							isMovingCompleted=true;
						}


						break;
					}
					setLayoutParams(layoutParams);
					// Once the target is reached, the view is re-anchored to the corner chosen by
					// drop.
					if(isMovingCompleted){
						setViewPositionByMode(mMovingNewPosMode);
					}else{
						// A touch-down clears the queue and turns drag mode on, so no further
						// steps are posted while dragging.
						if(!mDragMode)
							mMainHandler.sendEmptyMessageDelayed(MOVE_TO_CORNER_MSG,EACH_MOVING_DISTANCE_TIME);
					}
				}
			}
		}
	};

	/**
	 * Posts its work through the RADialer instance's runOnUiThread, so the changes land on the UI
	 * thread. An unknown mode is ignored. Otherwise gravity switches to the corner, the corner is
	 * saved in the UI engine, any animation is marked finished, and the corner becomes the mode
	 * that later drags use.
	 */
	public void setViewPositionByMode(int mode){
		final int theMode=mode;
		RADialer.getInstance().runOnUiThread(new Runnable() {					
			@Override
			public void run() {
				if(theMode==POSITION_MODE_UNKNOWN)
					return;

				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getLayoutParams();
				int currentMode=theMode;
				switch(currentMode){
				case POSITION_MODE_BOTTOM_RIGHT:
					layoutParams.gravity=Gravity.RIGHT | Gravity.BOTTOM;
					break;
				case POSITION_MODE_BOTTOM_LEFT:
					layoutParams.gravity=Gravity.LEFT | Gravity.BOTTOM;
					break;
				case POSITION_MODE_TOP_LEFT:
					layoutParams.gravity=Gravity.LEFT | Gravity.TOP;
					break;
				case POSITION_MODE_TOP_RIGHT:
					layoutParams.gravity=Gravity.RIGHT | Gravity.TOP;
					break;
				}

				isMovingCompleted=true;
				RegisterService.getService().getUIEngine().setThumbnailPosition(currentMode);
				setLayoutParams(layoutParams);	

				mPositionMode=currentMode;
				mMovingNewPosMode=POSITION_MODE_UNKNOWN;
			}
		});

	}
	

	public int getDisplayMode(){
		return mDisplayMode;
	}
	
	/**
	 * Hiding only sets INVISIBLE and leaves mIsHideThumbnail as it is; showing also clears that
	 * flag, so onVisibilityChanged stops forcing the view hidden.
	 */
	public void displayThumbnail(boolean display) {
		int visibility=View.INVISIBLE;
		if(display){ //show thumbnail
			visibility=View.VISIBLE;
			mIsHideThumbnail=false;
		}
		setVisibility(visibility); 
	}

	/**
	 * Euclidean distance between (x1, y1) and (x2, y2).
	 */
	private float getDistance(int x1,int x2,int y1,int y2){
		float x_deviation=x2-x1;
		float y_deviation=y2-y1;

		return (float) Math.sqrt(x_deviation*x_deviation+y_deviation*y_deviation);
	}

	/**
	 * Splits the usable screen at its midpoints; a point on a midline goes to the right or bottom
	 * quadrant. Example: on a 1080 x 1848 area, (540, 100) is top-right.
	 */
	private int getPosisionMode(int x,int y){
		int posModeMiddleX=mScreenWidth/2;
		int posModeMiddleY=mScreenHeight/2;

		if(x<posModeMiddleX){
			if(y<posModeMiddleY)
				return POSITION_MODE_TOP_LEFT;
			else
				return POSITION_MODE_BOTTOM_LEFT;
		}else{
			if(y<posModeMiddleY)
				return POSITION_MODE_TOP_RIGHT;
			else
				return POSITION_MODE_BOTTOM_RIGHT;
		}
	}


	/**
	 * Corner modes stored in the UI engine and held in mPositionMode.
	 */
	public static final int POSITION_MODE_BOTTOM_RIGHT=0;
	public static final int POSITION_MODE_BOTTOM_LEFT=1;
	public static final int POSITION_MODE_TOP_LEFT=2;
	public static final int POSITION_MODE_TOP_RIGHT=3;
	public static final int POSITION_MODE_UNKNOWN=-1;

	public static final int DISPLAY_THUMBNAIL=0;
	public static final int DISPLAY_HALFSCREEN=1;
	@Override
	public void LmiDeviceManagerViewRender() {
		mVideoManager.renderPreview();
	}
			@Override
	public void LmiDeviceManagerViewOnCLick() { }
		@Override
	public void LmiDeviceManagerViewTouchEvent(int i, int i1, int i2, int i3) { }
			
	@Override
	public void LmiDeviceManagerViewResize(int i, int i1) { 
		mVideoManager.resize(i, i1, 1);
	}

	@Override
	public void LmiDeviceManagerViewRenderRelease() {
		mVideoManager.renderRelease(1);
	}


}
