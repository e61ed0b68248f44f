/*
 * Plays the default ringtone and a repeating vibration, each on its own thread, through a single
 * shared instance. startRinging checks the ringer mode, the vibrate settings and the ring volume
 * to decide which of the two threads to start, and stopRinging interrupts both and waits briefly
 * for each to finish. The thread fields double as the ringing state: isRinging is true while
 * either one is set, so a second startRinging does nothing until stopRinging clears them.
 * startRinging needs RegisterService.getService() to return the running service.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import com.belneza.connect.RegisterService;

public class RingtoneHelper {

    /**
     * Set by startRinging and copied by each RingerThread when it is constructed, so a thread
     * already running keeps the ringtone it started with.
     */
    Ringtone				ringtone		= null;
	Vibrator				vibrator		= null;
	/**
	 * These thread fields are non-null only between a start and the matching stop, and isRinging
	 * reads them directly.
	 */
	VibratorThread			vibratorThread	= null;
	RingerThread			ringerThread	= null;
	
	/**
	 * One vibration cycle is a 1000 ms pulse followed by a 2000 ms sleep, which leaves 1000 ms of
	 * pause after each pulse.
	 */
	private final static int	VIBRATE_LENGTH	= 1000;
	private final static int	PAUSE_LENGTH	= 1000;
	private static RingtoneHelper ringtoneHelperInstance = null;

	private RingtoneHelper() {
		getVibrator();
	}

	/**
	 * Creates the instance on first use; synchronized so that two concurrent first calls still
	 * create only one.
	 */
	public static synchronized RingtoneHelper getInstance() {
		if (ringtoneHelperInstance == null) {
			ringtoneHelperInstance = new RingtoneHelper();
		}
		return ringtoneHelperInstance;
	}

	private void getVibrator() {
		// Leaves vibrator null while the service is unavailable; VibratorThread calls this again,
		// so a later start can still obtain it.
		if (vibrator == null && RegisterService.getService() != null) {
			vibrator = (Vibrator) RegisterService.getService().getSystemService(Context.VIBRATOR_SERVICE);
		}
	}

	public void startRinging(String ringtoneUrl) {
		synchronized (this) {
			if (isRinging()) {
				return;
			}

			AudioManager audioManager = (AudioManager) RegisterService.getService().getSystemService(Context.AUDIO_SERVICE);
			int ringerMode = audioManager.getRingerMode();

			// if silent, do nothing
			if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
				return;
			}

			// See if we should vibrate
			if ((audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ON)
					|| ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
				startVibratorThread();
			}

			// if we are vibrate only or not ringing, we can stop here
			if (ringerMode == AudioManager.RINGER_MODE_VIBRATE || audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0)
				return;

			// Load the default system ringtone; quit if it is unavailable.
			ringtone = getRingtone(ringtoneUrl);

			if (ringtone == null) {
				return;
			}

			// now handle the vibration... check the settings database
			if (0 != Settings.System.getInt(RegisterService.getService().getContentResolver(),
					Settings.System.VIBRATE_WHEN_RINGING, 0) && vibratorThread == null) {
				startVibratorThread();
			}

			startRingerThread();
		}
	}
	
	public void stopRinging() {
		synchronized (this) {
			stopVibratorThread();

			stopRingerThread();
		}
	}
	
	public boolean isRinging() {
		return (ringerThread != null || vibratorThread != null);
	}

	private Ringtone getRingtone(String ringToneUrl) {
		Uri ringToneUri = Settings.System.DEFAULT_RINGTONE_URI;

		return RingtoneManager.getRingtone(RegisterService.getService(), ringToneUri);
	}

	private void startRingerThread() {
		ringerThread = new RingerThread();
		ringerThread.start();
	}

	private void stopRingerThread() {
		if (ringerThread != null) {
			ringerThread.interrupt();						
			try {
				// Waits at most 250 ms; the field is cleared even if the thread has not finished,
				// and an interrupt of the calling thread during the wait is ignored.
				ringerThread.join(250);
			} catch (InterruptedException e) {
			}
			ringerThread = null;
		}
	}

	private void startVibratorThread() {
		vibratorThread = new VibratorThread();
		vibratorThread.start();
	}

	private void stopVibratorThread() {
		if (vibratorThread != null) {
			vibratorThread.interrupt();
			try {
				vibratorThread.join(250);
			} catch (InterruptedException e) {
			}
			vibratorThread = null;
		}
	}

	private class VibratorThread extends Thread {
		
		public void run() {
			getVibrator();
			if (vibrator == null) {
				return;
			}

			try	{
				while (true) {
					vibrator.vibrate(VIBRATE_LENGTH);
					// The loop ends by itself once nothing is ringing; otherwise the interrupt
					// from stopVibratorThread breaks the sleep, and finally cancels the vibration
					// in both cases.
					if(isRinging()){
						Thread.sleep(VIBRATE_LENGTH + PAUSE_LENGTH);
					}else{
						break;
					}
				}
			} 
			catch (InterruptedException e){
				//thread was interrupted
			}
			finally {
				vibrator.cancel();
			}
		}
	}

	private class RingerThread extends Thread {
		private Ringtone ringtone = RingtoneHelper.this.ringtone;
		
		public void run() {
			try	{
				while (true) {
					// play is called again every 200 ms while the ringtone reports it is playing;
					// the loop ends as soon as isPlaying returns false, and an interrupt stops
					// playback in the catch or finally block.
					ringtone.play();

					if(ringtone.isPlaying()){
						Thread.sleep(200);
					} else {
						break;
					}
				}
			} 
			catch (InterruptedException e){
				if (ringtone != null)
				{
					ringtone.stop();		
					ringtone = null;
				}
			}
			finally{
				if (ringtone!=null)
				{
					ringtone.stop();
					ringtone=null;
				}
			}
		}
	}
}
