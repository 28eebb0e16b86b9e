/*
 * Records from the microphone and turns its loudness into levels: MyAudioRecord starts a
 * MediaRecorder plus a daemon Timer. Every 250 ms that Timer converts the peak amplitude to a
 * level, then either reports it to a Handler or keeps the highest in TEST_MAX_LEVEL. The recorder
 * and the timer sit in static fields under the class lock, so each call stops the previous
 * recording first. MySoundPool separately loads one sound into a new SoundPool.
 */
package com.torvelia.recording;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class Methods {
	static MediaRecorder mediaRecorder=null;
	static int TEST_MAX_LEVEL=0;
	static Timer timer=null;

	/**
	 * mode 0: noise test, each level goes to the handler as arg1; after intensity levels at or over
	 * volume the recording ends with arg1 -1. mode 1: ends the recording. mode 2: calibration, the
	 * highest level goes to TEST_MAX_LEVEL. A microphone that can't record sends arg1 -2.
	 */
	static synchronized void MyAudioRecord(String path, final int volume, final int intensity, final Handler handler, final int mode) {
		// Runs with the class lock held, as the task body does, so the old task is never mid-poll
		// while the recorder under it is released.
		if (timer!=null) {
			timer.cancel();
			timer=null;
		}
		releaseRecorder();
		if (mode==1) {
			return;
		}
		mediaRecorder=new MediaRecorder();
		try {
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder.setOutputFile(path!=null ? path : "/dev/null");
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (Exception e) {
			releaseRecorder();
			sendMessage(handler, -2);
			return;
		}
		final MediaRecorder recorder=mediaRecorder;
		timer=new Timer(true);
		timer.schedule(new TimerTask() {
			int count=0;
			@Override
			public void run() {
				synchronized (Methods.class) {
					// A recording that has ended or been replaced is polled no more.
					if (recorder!=mediaRecorder) {
						cancel();
						return;
					}
					int amplitude=recorder.getMaxAmplitude();
					// getMaxAmplitude gives 0 when nothing was heard since the last poll. Such
					// ticks are skipped, which also keeps log10 from giving minus infinity.
					if (amplitude<=0) {
						return;
					}
					// The level is 20·log10 of the peak, truncated: 1000 gives 60, 100 gives 40
					// and 31623 gives 90.
					int level=(int)(20*Math.log10(amplitude));
					if (mode==2) {
						TEST_MAX_LEVEL=Math.max(TEST_MAX_LEVEL, level);
						return;
					}
					sendMessage(handler, level);
					// count is never reset, so qualifying readings need not be consecutive.
					if (level>=volume) {
						count++;
						if (count>=intensity) {
							// The lock is reentrant, so this nested stop runs at once and cancels
							// this timer. The -1 is sent after the last level.
							MyAudioRecord(null, 0, 0, null, 1);
							sendMessage(handler, -1);
						}
					}
				}
			}
		}, 250, 250);
	}

	static void releaseRecorder() {
		if (mediaRecorder!=null) {
			mediaRecorder.release();
			mediaRecorder=null;
		}
	}

	static void sendMessage(Handler handler, int arg1) {
		if (handler!=null) {
			Message msg=handler.obtainMessage();
			msg.arg1=arg1;
			handler.sendMessage(msg);
		}
	}

	/** A new pool on the music stream holding resId; with play it plays once at full volume when loaded. */
	static SoundPool MySoundPool(Context context, SoundPool soundPool, int resId, final boolean play) {
		soundPool=new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				if (play && status==0) {
					soundPool.play(sampleId, 1, 1, 1, 0, 1);
				}
			}
		});
		soundPool.load(context, resId, 1);
		return soundPool;
	}
}
