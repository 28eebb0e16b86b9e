/*
 * Drives Activity_mic_settings under Robolectric with ShadowMicrophone in place of MediaRecorder,
 * so each queued amplitude becomes exactly one level reading from the 250 ms timer in Methods.
 * Tests open the screen through open, which can seed a stored calibration before creation. They
 * then act through buttons, menu items, dialogs and seek bars, and check views, SharedPreferences
 * and the static Methods.mediaRecorder. The recording and the countdown run on real timers while
 * their results arrive on the main looper, so waitFor sleeps and idles that looper in turn.
 */
package com.torvelia.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The Config applies ShadowMicrophone to every test, so MediaRecorder calls here reach its queue
 * and flag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows=ShadowMicrophone.class)
public class Activity_mic_settingsTest {
	SharedPreferences prefs;
	ActivityController<Activity_mic_settings> controller;

	@Before
	public void setUp() {
		prefs=RuntimeEnvironment.getApplication().getSharedPreferences("KeySharedPreferences", Context.MODE_PRIVATE);
		// Methods and the shadow keep static state across tests, so the queue, the flag and the
		// peak are reset here.
		ShadowMicrophone.amplitudes.clear();
		ShadowMicrophone.noMicrophone=false;
		Methods.TEST_MAX_LEVEL=0;
	}

	@After
	public void tearDown() {
		// Mode 1 cancels any timer and releases any recorder a test left behind, so none of them
		// polls into the next test.
		Methods.MyAudioRecord(null, 0, 0, null, 1);
	}

	Activity_mic_settings open(boolean calibrated) {
		if (calibrated) {
			// Written before the activity is built, so it reads them while being created: peak 80,
			// noise level 40, intensity 2.
			prefs.edit().putInt("Key_mic_settings_MAX_LEVEL", 80).putInt("Key_ambient_noise_level", 40).putInt("Key_noise_intensity", 2).commit();
		}
		controller=Robolectric.buildActivity(Activity_mic_settings.class).setup();
		return controller.get();
	}

	/** Runs the main looper until the condition holds; the recording and countdown timers run in real time. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Tries at most 200 rounds of 50 ms, about 10 s. Idling delivers the Handler messages the
		// timer thread posted, and the final assert fails the test on timeout.
		for (int i=0; i<200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	static String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	static void clickPositive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void openingShowsHelpBeforeCalibrationAndStoredSettingsAfter() {
		Activity_mic_settings activity=open(false);
		assertEquals(View.INVISIBLE, activity.layout_mic_settings.getVisibility());
		assertEquals("Noise sensor", dialogTitle());

		// The second screen is built after the preferences are seeded, so the maximum and position
		// of the bar come from them.
		activity=open(true);
		assertEquals(View.VISIBLE, activity.layout_mic_settings.getVisibility());
		assertEquals(80, activity.seekBar_volume.getMax());
		assertEquals(40, activity.seekBar_volume.getProgress());
		assertEquals("Noise level: 40", activity.txt_volume.getText().toString());
		assertEquals(2, activity.seekBar_intensity.getProgress());
		assertEquals("Noise intensity: 2", activity.txt_intensity.getText().toString());
	}

	/**
	 * Mimics a user drag: the runnable sees the state while the thumb is still held, before
	 * onStopTrackingTouch.
	 */
	static void drag(SeekBar seekBar, int progress, Runnable beforeRelease) {
		SeekBar.OnSeekBarChangeListener listener=shadowOf(seekBar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(seekBar);
		seekBar.setProgress(progress);
		beforeRelease.run();
		listener.onStopTrackingTouch(seekBar);
	}

	@Test
	public void seekBarsUpdateLabelsAndSaveWhenDragEnds() {
		final Activity_mic_settings activity=open(true);
		// The label follows the bar during the drag, but the stored value only changes on release.
		drag(activity.seekBar_volume, 55, () -> {
			assertEquals("Noise level: 55", activity.txt_volume.getText().toString());
			assertEquals(40, prefs.getInt("Key_ambient_noise_level", 0));
		});
		assertEquals(55, prefs.getInt("Key_ambient_noise_level", 0));

		drag(activity.seekBar_intensity, 7, () -> {
			assertEquals("Noise intensity: 7", activity.txt_intensity.getText().toString());
			assertEquals(2, prefs.getInt("Key_noise_intensity", 0));
		});
		assertEquals(7, prefs.getInt("Key_noise_intensity", 0));
	}

	@Test
	public void helpMenuShowsNoiseSensorDialog() {
		Activity_mic_settings activity=open(true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(activity).clickMenuItem(R.id.help);
		assertEquals("Noise sensor", dialogTitle());
	}

	@Test
	public void defaultSettingsStoreDefaultsExceptDuringTest() {
		Activity_mic_settings activity=open(false);
		shadowOf(activity).clickMenuItem(R.id.default_settings);
		assertEquals("Default settings", dialogTitle());
		clickPositive();
		assertEquals(80, prefs.getInt("Key_mic_settings_MAX_LEVEL", 0));
		assertEquals(40, prefs.getInt("Key_ambient_noise_level", 0));
		assertEquals(5, prefs.getInt("Key_noise_intensity", 0));
		assertEquals(View.VISIBLE, activity.layout_mic_settings.getVisibility());
		assertEquals("Noise level: 40", activity.txt_volume.getText().toString());

		// Defaults count as calibration, so the click now starts a noise test. While it runs, the
		// menu item opens no dialog, and the second click stops it.
		AlertDialog last=ShadowAlertDialog.getLatestAlertDialog();
		activity.bt_start_test.performClick();
		shadowOf(activity).clickMenuItem(R.id.default_settings);
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
		activity.bt_start_test.performClick();
	}

	@Test
	public void noiseTestCountsDownMovesBarsAndEndsAtIntensity() throws Exception {
		final Activity_mic_settings activity=open(true);
		// The countdown shows 5 at once; the recorder only exists once the countdown reaches its
		// end.
		activity.bt_start_test.performClick();
		assertEquals("stop", activity.bt_start_test.getText().toString());
		assertEquals("5", activity.txt_info.getText().toString());
		assertEquals(View.VISIBLE, activity.progress_volume.getVisibility());
		waitFor(() -> Methods.mediaRecorder!=null);
		assertEquals("Checking…", activity.txt_info.getText().toString());

		int green=activity.getColor(android.R.color.holo_green_light);
		int red=activity.getColor(android.R.color.holo_red_dark);
		// Each value yields one reading, because the shadow returns 0 once the queue is empty and
		// zero ticks are skipped. Here 31623 is level 90, at or over the threshold 40, so
		// intensity counts 1.
		ShadowMicrophone.amplitudes.add(31623);
		waitFor(() -> activity.progress_intensity.getProgress()==1);
		assertEquals(40, activity.progress_volume.getProgress());
		assertEquals(green, activity.progress_volume.getProgressTintList().getDefaultColor());
		// 10 is level 20, under 40, so the bar turns red and intensity stays at 1.
		ShadowMicrophone.amplitudes.add(10);
		waitFor(() -> activity.progress_volume.getProgress()==20);
		assertEquals(red, activity.progress_volume.getProgressTintList().getDefaultColor());
		assertEquals(1, activity.progress_intensity.getProgress());

		// 100 is level 40, reaching 40 for the second time; that meets intensity 2 and ends the
		// test.
		ShadowMicrophone.amplitudes.add(100);
		waitFor(() -> activity.bt_start_test.getText().toString().equals("start"));
		assertEquals(2, activity.progress_intensity.getProgress());
		assertEquals(R.drawable.ic_mic_white_144, background(activity.txt_info));
		assertNull(Methods.mediaRecorder);
		assertEquals(View.VISIBLE, activity.seekBar_volume.getVisibility());
	}

	@Test
	public void stopOrLeavingEndsRunningTestAndReleasesRecorder() throws Exception {
		final Activity_mic_settings activity=open(true);
		activity.bt_start_test.performClick();
		waitFor(() -> Methods.mediaRecorder!=null);
		activity.bt_start_test.performClick();
		assertNull(Methods.mediaRecorder);
		assertEquals("start", activity.bt_start_test.getText().toString());
		assertEquals(View.INVISIBLE, activity.progress_volume.getVisibility());
		assertEquals(View.VISIBLE, activity.seekBar_intensity.getVisibility());

		// The last tick comes in just before stop is pressed: no recording starts after stop.
		activity.bt_start_test.performClick();
		waitFor(() -> activity.txt_info.getText().toString().equals("1"));
		Thread.sleep(1200);
		activity.bt_start_test.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(Methods.mediaRecorder);

		activity.bt_start_test.performClick();
		waitFor(() -> Methods.mediaRecorder!=null);
		// Leaving the screen has to release the recorder by itself, without a stop click.
		controller.pause().stop().destroy();
		assertNull(Methods.mediaRecorder);
	}

	@Test
	public void calibrationStoresPeakPlaysSoundAndRestoresVolume() throws Exception {
		final Activity_mic_settings activity=open(false);
		AudioManager audioManager=(AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		// A volume below the maximum, so the test can check that it is raised for calibration and
		// put back afterwards.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		activity.bt_start_test.performClick();
		assertEquals("Microphone calibration", dialogTitle());
		clickPositive();
		assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(activity.bt_start_test.isEnabled());

		// These give levels 90 and 40; the peak kept is 90.
		ShadowMicrophone.amplitudes.addAll(Arrays.asList(31623, 100));
		waitFor(() -> Methods.TEST_MAX_LEVEL==90 && ShadowMicrophone.amplitudes.isEmpty() && activity.soundPool!=null);
		SoundPool soundPool=activity.soundPool;
		// The shadow pool only calls the load listener when told to, and that call is what makes
		// it play here.
		shadowOf(soundPool).notifyResourceLoaded(R.raw.nasa, true);
		assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.nasa));

		// Runs what the activity posted within the next 4 s, which includes the end of
		// calibration.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(90, prefs.getInt("Key_mic_settings_MAX_LEVEL", 0));
		// With a peak of 90, the stored noise level is 45.
		assertEquals(45, prefs.getInt("Key_ambient_noise_level", 0));
		assertEquals(View.VISIBLE, activity.layout_mic_settings.getVisibility());
		assertEquals(45, activity.seekBar_volume.getProgress());
		assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(activity.bt_start_test.isEnabled());
		assertNull(Methods.mediaRecorder);
		assertEquals("Result:\n90", activity.txt_info.getText().toString());
		activity.onPause();
		assertNull(activity.soundPool);
	}

	@Test
	public void lowCalibrationWarnsAndThirdOffersDefaults() {
		Activity_mic_settings activity=open(false);
		// No amplitudes are queued, so every poll reads 0, no level is recorded and the peak stays
		// 0, the low-result case.
		for (String title : new String[] {"Attention", "Attention", "Default settings"}) {
			activity.bt_start_test.performClick();
			clickPositive();
			ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
			assertEquals(title, dialogTitle());
			// A failed calibration never stores a peak.
			assertFalse(prefs.contains("Key_mic_settings_MAX_LEVEL"));
		}
		// Left during calibration: no dialog comes up for the closed screen.
		activity.bt_start_test.performClick();
		clickPositive();
		AlertDialog calibration=ShadowAlertDialog.getLatestAlertDialog();
		// Finished while calibration is pending; after its delay passes, the latest dialog must
		// still be the calibration one.
		activity.finish();
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertSame(calibration, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void methodsReadingsEndsAndMissingMicrophone() throws Exception {
		final List<Integer> readings=new ArrayList<>();
		// Messages land on the main looper, so readings only grow when waitFor or idle runs it.
		Handler handler=new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				readings.add(msg.arg1);
			}
		};
		// Amplitude 0 gives no reading; one reading at the threshold ends an intensity 1 test.
		ShadowMicrophone.amplitudes.addAll(Arrays.asList(0, 1000));
		Methods.MyAudioRecord(null, 60, 1, handler, 0);
		waitFor(() -> readings.size()==2);
		assertEquals(Arrays.asList(60, -1), readings);
		assertNull(Methods.mediaRecorder);

		readings.clear();
		// prepare now throws, so MyAudioRecord sends -2 and releases the recorder without starting
		// a timer.
		ShadowMicrophone.noMicrophone=true;
		Methods.MyAudioRecord(null, 0, 5, handler, 0);
		// The -2 is posted to the looper, so the looper has to run before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(-2), readings);
		assertNull(Methods.mediaRecorder);
	}
}
