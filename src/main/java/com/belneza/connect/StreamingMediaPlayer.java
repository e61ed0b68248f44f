/*
 * Plays audio from a URL through MediaPlayer on the voice-call stream and reports playing,
 * completion and errors to a PlaybackNotifications listener. startStreaming picks one of two
 * paths. The direct path hands the URL to MediaPlayer. The tunnel path downloads the media in
 * chunks into a cache file and plays snapshots of the partial file. Each snapshot is a fresh copy
 * played by a new MediaPlayer that seeks to where the previous one stopped. mPlayerState, shared
 * by the download loop and the player callbacks, decides when a new snapshot is taken and whether
 * it starts or stays paused. interrupt ends playback, the download and the temporary files.
 */
package com.belneza.connect;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.rastunnel.RASTunnel;
import com.belneza.connect.ui.mainscreen.PlaybackNotifications;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class StreamingMediaPlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener {

    protected static final String TAG = "StreamingMediaPlayer";

    /**
     * True while the tunnel download loop is still reading. onCompletion uses it to choose between
     * a larger snapshot and reporting completion, and interrupt uses it to decide when the
     * temporary files are deleted.
     */
    private boolean mIsDownloadingMediaFile;
    /**
     * Numbers the cache files of one stream. The download file takes 0 and each snapshot takes the
     * next value, giving downloadingMedia_0.wav, then playingMedia_1.wav, playingMedia_2.wav and
     * so on.
     */
    private int mCounter;
    /**
     * Set by interrupt on the tunnel path; it stops the download loop and blocks new snapshots.
     */
    private boolean mIsInterupted;
    /**
     * Playback position in ms, saved from the old player before each snapshot and sought to in
     * onPrepared on the tunnel path.
     */
    private int mCurrentPosition;
    /**
     * Length of the download file when the latest snapshot was taken; onCompletion takes a new
     * snapshot only once the file has grown past it.
     */
    private long mLastPlayingMediaLength;
    /**
     * Allows one retry per stream in onError; startStreaming clears it.
     */
    private boolean mDidRetryToPlayAgain;
    private String mMediaUrl;
    private final int PLAYER_STATE_IDLE = 0;
    private final int PLAYER_STATE_PREPARING = 1;
    private final int PLAYER_STATE_PLAYING = 2;
    private final int PLAYER_STATE_PAUSED = 3;
    /**
     * Moves from IDLE to PREPARING on prepareAsync, to PLAYING on start, to PAUSED on pause, and
     * back to IDLE on completion, error or interrupt.
     */
    private int mPlayerState = PLAYER_STATE_IDLE;

    private MediaPlayer mPlayer;
    private File mDownloadFile;
    private PlaybackNotifications mVm;
    /**
     * Chosen per stream in startStreaming; every callback branches on it.
     */
    private boolean mNeedStreamingFromTunnel = false;
    private Context context;

    public StreamingMediaPlayer(Context context, PlaybackNotifications vm) {
        this.context = context;
        mVm = vm;
    }

    public MediaPlayer getMediaPlayer() {
        return mPlayer;
    }

    public void startStreaming(String mediaUrl) {
        // The tunnel path is taken only when the tunnel is connected and configMgr.isMTSystem() is
        // false.
        boolean isTunnelConnected = (new RASTunnel().IsTunnelConnected() && !configMgr.isMTSystem());
        mNeedStreamingFromTunnel = isTunnelConnected;
        // Resets all per-stream state, so onError can also call this method to retry.
        mCounter = 0;
        mCurrentPosition = 0;
        mIsInterupted = false;
        mLastPlayingMediaLength = 0;
        mDidRetryToPlayAgain = false;
        mMediaUrl = mediaUrl;

        if (isTunnelConnected) {
            streamURLFromTunnel(mediaUrl);
        } else {
            streamURLDirect(mediaUrl);
        }
    }

    private void streamURLDirect(String mediaUrl) {
        AxLog.d("StreamingMediaPlayer streamURLDirect - mediaUrl: " + mediaUrl);

        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(mediaUrl);
            mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            mPlayer.setLooping(false);

            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);

            mPlayerState = PLAYER_STATE_PREPARING;

            mPlayer.prepareAsync();
        } catch (Exception e) {
            AxLog.e("StreamingMediaPlayer streamURLDirect error: " + e.getMessage());
            // A failure while setting up the direct player is reported to the listener with the
            // generic message.
            mVm.onPlayerError(context.getString(R.string.toast_error_playing_voicemail));
        }
    }

    private void streamURLFromTunnel(String mediaUrl) {
        AxLog.d("StreamingMediaPlayer streamURLFromTunnel - mediaUrl: " + mediaUrl);

        StreamingTunnelDataSource dataSource = null;
        FileOutputStream outStream = null;
        try {
            final int BUFFER_SIZE = 16384;

            dataSource = new StreamingTunnelDataSource(mediaUrl);
            dataSource.connect();

            // The output stream stays open while snapshots copy this same file, so each copy holds
            // the bytes written so far.
            mDownloadFile = new File(context.getCacheDir(), "downloadingMedia_" + (mCounter++) + ".wav");
            outStream = new FileOutputStream(mDownloadFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            int readBytes;

            mIsDownloadingMediaFile = true;

            // Runs the whole download on the calling thread. Each chunk of up to 16384 bytes is
            // appended and may start a snapshot. A read returning 0 or less ends the download with
            // a final snapshot of the complete file. The loop also stops once interrupt sets
            // mIsInterupted.
            do {
                readBytes = dataSource.read(buffer, 0, BUFFER_SIZE);
                if (readBytes > 0) {
                    outStream.write(buffer, 0, readBytes);
                    checkAndPlayDownloadingMediaBytes();
                } else {
                    mIsDownloadingMediaFile = false;
                    playDownloadingMediBytes();
                }

            } while (mIsDownloadingMediaFile && mIsInterupted == false);

            // Deletes here when interrupt ran mid-download, because interrupt skips deletion while
            // the download is still running.
            if (mIsInterupted) {
                // make sure to delete temporary media files on exit.
                deleteDownloadedMediaFiles();
            }

        } catch (Exception e) {
            AxLog.e("StreamingMediaPlayer streamURLFromTunnel error: " + e.getMessage());
            // Clearing the flag first makes interrupt delete the temporary files immediately.
            mIsDownloadingMediaFile = false;
            interrupt();
            mVm.onPlayerError(context.getString(R.string.toast_error_playing_voicemail));
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    AxLog.e("StreamingMediaPlayer streamURLFromTunnel close error: " + e.getMessage());
                }
            }
            if (dataSource != null) {
                try {
                    dataSource.disconnect();
                } catch (Exception e) {
                    AxLog.e("StreamingMediaPlayer streamURLFromTunnel disconnect error: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Called after each chunk. A snapshot starts only while the state is IDLE, which holds before
     * the first snapshot and after a snapshot finishes playing. While a player is preparing,
     * playing or paused, chunks just accumulate in the file.
     */
    private void checkAndPlayDownloadingMediaBytes() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayerState = PLAYER_STATE_PLAYING;
        }

        if (mPlayerState == PLAYER_STATE_IDLE) {
            playDownloadingMediBytes();
        }
    }

    /**
     * Copies the download file to a new playingMedia file and records the download length. It then
     * saves the old player's position, releases that player, and prepares a new one on the copy;
     * onPrepared seeks and starts it.
     */
    private void playDownloadingMediBytes() {
        if (mIsInterupted) {
            return;
        }

        try {
            File playingFile = new File(context.getCacheDir(), "playingMedia_" + (mCounter++) + ".wav");

            moveFile(mDownloadFile, playingFile);

            mLastPlayingMediaLength = mDownloadFile.length();

            if (mPlayer != null) {

                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
                mCurrentPosition = mPlayer.getCurrentPosition();
                mPlayer.release();
            }

            mPlayer = new MediaPlayer();
            mPlayer.setLooping(false);
            mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

            FileInputStream fis = new FileInputStream(playingFile.getAbsolutePath());
            mPlayer.setDataSource(fis.getFD());
            // setDataSource(FileDescriptor) leaves closing the descriptor to the caller, so it is
            // closed right after.
            fis.close();
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnErrorListener(this);
            // A snapshot taken while paused keeps PAUSED, so onPrepared seeks without starting and
            // resume starts it later.
            if (mPlayerState != PLAYER_STATE_PAUSED) {
                mPlayerState = PLAYER_STATE_PREPARING;
            }

            mPlayer.prepareAsync();
        } catch (Exception e) {
            AxLog.e("StreamingMediaPlayer copyMediaBytesToPlayer Error" + e.getMessage());
        }
    }

    /**
     * Copies the bytes of oldLocation into newLocation, overwriting it, and leaves oldLocation in
     * place. Throws IOException if the source is missing or a read or write fails.
     */
    private void moveFile(File oldLocation, File newLocation) throws IOException {
        if (!oldLocation.exists()) {
            throw new IOException("Old location does not exist when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
        }

        BufferedInputStream reader = new BufferedInputStream(new FileInputStream(oldLocation));
        BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(newLocation, false));
        try {
            byte[] buff = new byte[8192];
            int numChars;
            while ((numChars = reader.read(buff, 0, buff.length)) != -1) {
                writer.write(buff, 0, numChars);
            }
        } catch (IOException ex) {
            throw new IOException("IOException when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                AxLog.e("StreamingMediaPlayer moveFile Error closing files when transferring " + oldLocation.getPath() + " to "
                                + newLocation.getPath());
            }
        }
    }

    /**
     * Deletes every cache file whose name contains either temporary prefix, including files left
     * by earlier streams.
     */
    private void deleteDownloadedMediaFiles() {
        File cacheDir = context.getCacheDir();

        if (cacheDir.isDirectory()) {

            String[] children = cacheDir.list();
            for (int i = children.length - 1; i >= 0; i--) {

                File file = new File(cacheDir, children[i]);

                String fileName = file.getName();

                if (fileName.contains("downloadingMedia_") || fileName.contains("playingMedia_")) {
                    file.delete();
                }
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        AxLog.d("StreamingMediaPlayer onPrepared");

        // A null mPlayer means interrupt ran during preparation, so nothing starts.
        if (mPlayer == null) {
            return;
        }

        // onPlaying is sent whenever a player starts from PREPARING. That includes each snapshot
        // taken while not paused, not only the first one.
        if (mNeedStreamingFromTunnel) {

            mp.seekTo(mCurrentPosition);
            if (mPlayerState != PLAYER_STATE_PAUSED) {
                mPlayer.start();
                if (mPlayerState == PLAYER_STATE_PREPARING) {
                    mVm.onPlaying();
                }
                mPlayerState = PLAYER_STATE_PLAYING;
            }
        } else {
            mPlayerState = PLAYER_STATE_PLAYING;
            mPlayer.start();
            mVm.onPlaying();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // If the file has not grown, the state stays IDLE, and the next chunk starts the snapshot
        // through checkAndPlayDownloadingMediaBytes. Completion is reported only after the
        // download has ended.
        if (mNeedStreamingFromTunnel) {
            mp.stop();
            mPlayerState = PLAYER_STATE_IDLE;

            if (mIsDownloadingMediaFile) {
                if (mDownloadFile.length() > mLastPlayingMediaLength) {
                    playDownloadingMediBytes();
                }
            } else {
                mVm.onPlayingComplete();
            }
        } else {
            mp.stop();
            mPlayerState = PLAYER_STATE_IDLE;
            mVm.onPlayingComplete();
        }

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Picks a message from what, replaced by a hex-coded one when extra is Integer.MIN_VALUE.
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        AxLog.e("StreamingMediaPlayer onError what=" + what + " extra= " + Integer.toHexString(extra));

        String errorMessage = context.getString(R.string.toast_error_playing_voicemail);
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                errorMessage = context.getString(R.string.toast_error_voicemail_not_available);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                errorMessage = context.getString(R.string.toast_error_voicemail_cannot_be_play);
                break;
        }

        if (extra == Integer.MIN_VALUE) {
            errorMessage = context.getString(R.string.toast_media_player_error) + "(" + Integer.toHexString(extra) + ").";
        }

        if (mNeedStreamingFromTunnel) {

            // The tunnel path ignores the first error whose what is -38; the direct path instead
            // retries once through startStreaming.
            if (what == -38 && !mDidRetryToPlayAgain) {
                // Ignore the first occurrence of this error.
                mDidRetryToPlayAgain = true;
            } else {
                mp.stop();
                mPlayerState = PLAYER_STATE_IDLE;
                mVm.onPlayerError(errorMessage);
            }
        } else {

            if (!mDidRetryToPlayAgain) {
                startStreaming(mMediaUrl);
                // Set after startStreaming, because startStreaming clears this flag; in the other
                // order a second error would retry again.
                mDidRetryToPlayAgain = true;
            } else {
                mp.stop();
                mPlayerState = PLAYER_STATE_IDLE;
                mVm.onPlayerError(errorMessage);
            }
        }

        return true;
    }

    /**
     * On the tunnel path, files are deleted here only once the download has ended. During a
     * download, mIsInterupted makes the download loop exit and delete them. Setting mPlayer to
     * null makes a pending onPrepared return early.
     */
    public void interrupt() {
        if (mNeedStreamingFromTunnel) {
            if (!mIsDownloadingMediaFile) {
                // make sure to delete temporary media files on exit.
                deleteDownloadedMediaFiles();
            }
            mIsInterupted = true;
        }

        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            mPlayerState = PLAYER_STATE_IDLE;
        }
    }

    /**
     * Exceptions from MediaPlayer.isPlaying are reported as not playing.
     */
    public boolean isPlaying() {
        try {
            return (mPlayer != null && mPlayer.isPlaying());
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Uses the tracked state, since MediaPlayer offers no paused query.
     */
    public boolean isPaused() {
        return (mPlayer != null && mPlayerState == PLAYER_STATE_PAUSED);
    }

    public void pause() {
        AxLog.e("StreamingMediaPlayer pause");

        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            mPlayerState = PLAYER_STATE_PAUSED;
        }
    }

    /**
     * Unlike interrupt, stop and release leave mPlayer and mPlayerState unchanged.
     */
    public void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    /**
     * Starts whenever a player exists and is not playing, including a prepared snapshot that was
     * held back while paused.
     */
    public void resume() {
        AxLog.e("StreamingMediaPlayer resume");
        if (mPlayer != null && !mPlayer.isPlaying()) {
            mPlayer.start();
            mPlayerState = PLAYER_STATE_PLAYING;
        }
    }
}
