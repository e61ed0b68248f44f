/*
 * Shows how far a voicemail has played by sliding a seeker view across a waveform view and
 * updating elapsed and remaining time labels. A caller hands over the player with
 * setStreamingMediaPlayer, then updateVmDuration stores the length, picks a polling interval and
 * resets the display to the start. startWaving or resume queue a handler message that reads the
 * player position, refreshes both labels, moves the seeker and queues itself again. pauseWaving
 * stops that loop, and finishWaving jumps the display to the end and resets it to the start 200 ms
 * later.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belneza.connect.R;
import com.belneza.connect.StreamingMediaPlayer;
import com.belneza.connect.calendar.CalendarUtils;

public class VmWavingView extends LinearLayout {

    /**
     * Duration and heard position are in the same unit as the player's current position; both are
     * divided by 1000 for the labels, and their ratio places the seeker.
     */
    private long mVMduration = 0;

    private long mTimeHeard = 0;

    private Context mContext = null;

    private TextView mVMTimeHeard = null;
    private TextView mVMTimeLeft = null;

    private View mWavingSeekerView = null;
    private View mWavingView = null;

    /**
     * Waveform width in pixels; stays 0 until a layout pass or startWaving reports a width.
     */
    private int mWavingViewLength = 0;

    private static final int SEEKER_WHAT = 1;
    private Handler mSeekWavingHandler;

    /**
     * Delay between position polls, derived from the duration in updateVmDuration.
     */
    private int mInterval;

    private boolean mIsPaused = false;
    private StreamingMediaPlayer mStreamingMediaPlayer = null;

    public VmWavingView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public VmWavingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public VmWavingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    public VmWavingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init();
    }

    private void init() {
        final View view = LayoutInflater.from(mContext).inflate(R.layout.vm_waving_view, this, true);
        mVMTimeHeard = (TextView) view.findViewById(R.id.vm_time_heard);
        mVMTimeLeft = (TextView) view.findViewById(R.id.vm_time_left);
        mWavingSeekerView = view.findViewById(R.id.waving_seeker);
        mWavingView = view.findViewById(R.id.vm_waving_view);
        ViewTreeObserver viewTreeObserver = mWavingView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Only the first nonzero width is kept; while the width is still 0, each later
                // layout pass tries again.
                if (mWavingViewLength == 0) {
                    mWavingViewLength = mWavingView.getWidth();
                }
            }
        });
        // A no-argument Handler binds to the looper of the thread building the view, so
        // handleMessage runs on that thread.
        mSeekWavingHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SEEKER_WHAT:
                        // Clearing pending polls first keeps at most one poll queued, even if
                        // resume was called while one was waiting.
                        mSeekWavingHandler.removeMessages(SEEKER_WHAT);
                        // Needs the player set beforehand; once playback stops, the loop ends
                        // without queueing another poll.
                        if (mStreamingMediaPlayer.isPlaying()) {
                            mTimeHeard = mStreamingMediaPlayer.getMediaPlayer().getCurrentPosition();
                            updateTimeHeardTextView();
                            updateTimeLeftTextView();
                            // Integer math runs before the float conversion, so the seeker spans
                            // 80% of the width rounded down: a width of 505 gives 4040 / 10 = 404.
                            float waveWidth = mWavingViewLength * 8 / 10;
                            // Example: 15000 heard of 60000 across 404 pixels gives a left margin
                            // of 101.
                            int leftMargin = (int) ((float) mTimeHeard / mVMduration * waveWidth);
                            setSeekerLeftMargin(leftMargin);
                            if (!mIsPaused) {
                                mSeekWavingHandler.sendEmptyMessageDelayed(SEEKER_WHAT, mInterval);
                            }
                        }
                        break;
                }
            }
        };
    }

    public void setStreamingMediaPlayer(StreamingMediaPlayer streamingMediaPlayer) {
        mStreamingMediaPlayer = streamingMediaPlayer;
    }

    /**
     * The interval is the duration divided by 10, 20, 40 and so on until it is at most 120; for
     * 30000 the candidates are 3000, 1500, 750, 375, 187, then 93, which is kept.
     */
    public void updateVmDuration(long vmDuration) {
        mVMduration = vmDuration;
        int factor = 10;
        do {
            mInterval = (int) mVMduration / factor;
            factor *= 2;
        } while (mInterval > 120);
        setToUnPlayState();
    }

    private void setToUnPlayState() {
        mTimeHeard = 0;
        setSeekerLeftMargin(0);
        updateTimeHeardTextView();
        updateTimeLeftTextView();
    }

    private void updateTimeHeardTextView() {
        String timeHeard = CalendarUtils.formatDuration(mTimeHeard / 1000);
        mVMTimeHeard.setText(timeHeard);
    }

    private void updateTimeLeftTextView() {
        String timeLeft = CalendarUtils.formatDuration((mVMduration - mTimeHeard) / 1000);
        mVMTimeLeft.setText("-" + timeLeft);
    }

    public void startWaving() {
        // Reads the width again in case the layout changed after the first measurement.
        mWavingViewLength = mWavingView.getWidth();
        resume();
    }

    public void pauseWaving() {
        mIsPaused = true;
        mSeekWavingHandler.removeMessages(SEEKER_WHAT);
    }

    public void resume() {
        mIsPaused = false;
        mSeekWavingHandler.sendEmptyMessageDelayed(SEEKER_WHAT, mInterval);
    }

    public void finishWaving() {
        // Puts the seeker at the full measured width, beyond the 80% span the polling loop uses.
        setSeekerLeftMargin(mWavingViewLength);
        mTimeHeard = mVMduration;
        updateTimeHeardTextView();
        updateTimeLeftTextView();
        pauseWaving();
        // After 200 ms the seeker and labels return to the start state.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setToUnPlayState();
            }
        }, 200);
    }

    private void setSeekerLeftMargin(int leftMargin) {
        // The cast requires the seeker's parent to be a FrameLayout.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mWavingSeekerView.getLayoutParams();
        lp.setMargins(leftMargin, 0, 0, 0);
        mWavingSeekerView.setLayoutParams(lp);
    }
}
