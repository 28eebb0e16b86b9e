// Stand-in for the device's microphone, which this machine lacks: a Robolectric shadow of
// MediaRecorder. getMaxAmplitude() returns the amplitudes a caller queued (0 when none are left);
// with noMicrophone set, prepare() fails as it does on a device that can't record.
package com.torvelia.recording;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
	static final ConcurrentLinkedQueue<Integer> amplitudes=new ConcurrentLinkedQueue<>();
	static volatile boolean noMicrophone=false;

	/**
	 * Returns queued values, or 0 when none remain, not the real microphone peak since the last
	 * call.
	 */
	@Implementation
	protected int getMaxAmplitude() {
		Integer amplitude=amplitudes.poll();
		return amplitude==null ? 0 : amplitude;
	}

	@Override
	@Implementation
	protected void prepare() {
		if (noMicrophone) {
			throw new IllegalStateException("no microphone");
		}
		super.prepare();
	}
}
