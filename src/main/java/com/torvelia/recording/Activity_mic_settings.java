/*
 * Runs a screen that calibrates the microphone's peak level and then lets the user set an
 * ambient-noise threshold and a count of loud readings, both saved in SharedPreferences. Pressing
 * start runs a five-second countdown: a Timer thread posts tick messages to a Handler on the UI
 * thread, and that Handler then starts Methods.MyAudioRecord, which posts level readings back
 * through the same Handler. Calibration plays a sound at full music volume for four seconds while
 * recording, then reads the static Methods.TEST_MAX_LEVEL. The button's "start"/"stop" text serves
 * as the flag that says whether a test is running.
 */
package com.torvelia.recording;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class Activity_mic_settings extends Activity {
	RelativeLayout layout_mic_settings;
	Button bt_start_test;
	SeekBar seekBar_volume,seekBar_intensity;
	TextView txt_volume,txt_intensity;
	/**
	 * volume is the noise threshold, and during a test it is also the maximum of progress_volume;
	 * intensity is the number of readings at or above that threshold; int_progress_intensity
	 * counts such readings and is reset each time start is pressed.
	 */
	int volume,intensity,int_progress_intensity=0;  
	ProgressBar progress_volume,progress_intensity;
	TextView txt_info;
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;
	Handler handler;
	Timer timer=null;
	int countdown_test=5;
	/**
	 * Not persisted, so the count of low calibration results starts again at 0 whenever the
	 * activity is recreated.
	 */
	int attempts_test_microphone_max_level=0;
	/**
	 * Holds the user's music volume while calibration forces the stream to maximum, so the delayed
	 * end of calibration can put it back.
	 */
	int STREAM_MUSIC_USER_VOLUME=0;
	SoundPool soundPool=null;
	AudioManager audioManager=null;
	final String TAG = "Activity_mic_settings";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView, because the views and the action bar take their
		// style from it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { 
			setTheme(android.R.style.Theme_Material);
		} else {
			setTheme(android.R.style.Theme_Holo);
		}
		getActionBar().setDisplayShowHomeEnabled(false);
		setContentView(R.layout.layout_mic_settings);
		
		sharedPreferences=getSharedPreferences("KeySharedPreferences",Context.MODE_PRIVATE);
		editor=sharedPreferences.edit();
		
		layout_mic_settings=findViewById(R.id.layout_mic_settings);
		
		bt_start_test=findViewById(R.id.bt_start_test);
		
		seekBar_volume=findViewById(R.id.seekBar_volume);
		txt_volume=findViewById(R.id.txt_volume);
		
		seekBar_intensity=findViewById(R.id.seekBar_intensity);
		txt_intensity=findViewById(R.id.txt_intensity);

		txt_info=findViewById(R.id.txt_info);
		
		progress_volume=findViewById(R.id.progress_volume);
		progress_intensity=findViewById(R.id.progress_intensity);
	
		// The saved peak level marks a finished calibration. Without it the settings stay hidden
		// and the start button opens the calibration dialog instead of a test.
		if (sharedPreferences.contains("Key_mic_settings_MAX_LEVEL")) {
			layout_mic_settings.setVisibility(View.VISIBLE);
		} else {
			layout_mic_settings.setVisibility(View.INVISIBLE);
			alertDialogInfo(R.drawable.ic_settings_voice_white_48dp, R.string.noise_sensor, R.string.help_ambient_noise_sensor);
		}
	
		// Before any calibration the maximum is 0, so the volume seek bar has no range until a
		// calibration or the defaults set one.
		seekBar_volume.setMax(sharedPreferences.getInt("Key_mic_settings_MAX_LEVEL", 0));

		volume=sharedPreferences.getInt("Key_ambient_noise_level", 0);
		seekBar_volume.setProgress(volume);
		// The label text from the layout keeps its wording, and the value is appended to it.
		txt_volume.append(": "+volume);
		seekBar_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {	
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The threshold is saved only when a drag ends. onProgressChanged updates the
				// field on every step, including steps caused by setProgress in code.
				editor.putInt("Key_ambient_noise_level", volume);
				editor.apply();
			}	
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
					
			}	
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				volume=progress;
				txt_volume.setText(getString(R.string.noise_level)+": "+volume);
				Log.i(TAG, "volume = "+volume);
			}
		});
		
		// The default of 5 is the same intensity that the default-settings dialog writes.
		intensity=sharedPreferences.getInt("Key_noise_intensity", 5);
		seekBar_intensity.setProgress(intensity);
		txt_intensity.append(": "+intensity);
		seekBar_intensity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				editor.putInt("Key_noise_intensity",intensity);
				editor.apply();
			}	
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}	
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				intensity=progress;
				txt_intensity.setText(getString(R.string.noise_intensity)+": "+intensity);
			}
		});
		
		// arg1 > 0: measured level, arg1 < 0: recording finished (-1 / -2 status); arg2 == 1: countdown tick
		handler= new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1>0) {
					// On API 21 and later the bar is tinted green once a reading reaches the
					// threshold, and red below it. For example, with a threshold of 40, a reading
					// of 55 turns it green and fills the bar.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						if (msg.arg1>=progress_volume.getMax()) {
							progress_volume.setProgressTintList(ContextCompat.getColorStateList(getApplicationContext(),android.R.color.holo_green_light));
						} else {
							progress_volume.setProgressTintList(ContextCompat.getColorStateList(getApplicationContext(),android.R.color.holo_red_dark));
						}
					}
					progress_volume.setProgress(msg.arg1);
					// Each reading at or above the threshold adds one step to the intensity bar,
					// whose maximum is intensity. With intensity 5, five loud readings fill it.
					if (msg.arg1>=volume) {
						int_progress_intensity++;
						progress_intensity.setProgress(int_progress_intensity);
					}
				} else if (msg.arg1<0) {	
					if (msg.arg1==-1) {
						txt_info.setText(null);
						txt_info.setBackgroundResource(R.drawable.ic_mic_white_144);
					} else if (msg.arg1==-2) {
						txt_info.setText(null);
						txt_info.setBackgroundResource(R.drawable.ic_mic_off_white_144);
					}
					seekBar_intensity.setVisibility(View.VISIBLE);
					seekBar_volume.setVisibility(View.VISIBLE);
					progress_intensity.setVisibility(View.INVISIBLE);
					progress_volume.setVisibility(View.INVISIBLE);
					bt_start_test.setText("start");
				}
				// The counter starts at 5 and ticks once a second, showing 4, 3, 2, 1. On the tick
				// that finds it at 1, recording starts, about 5 s after pressing start. A tick
				// that comes in after stop (the timer field is then null) is ignored.
				if (msg.arg2==1 && timer!=null) {
					if (countdown_test==1) {
						// Any earlier recorder is released before the test recording starts.
						if (Methods.mediaRecorder!=null) {
							Methods.mediaRecorder.release();
						}
						// Mode 0 passes the current threshold and intensity, and this Handler is
						// where the recording sends its readings and final status.
						Methods.MyAudioRecord(null, volume, intensity, handler,0);
						txt_info.setTextSize(16);
						txt_info.setText(R.string.checking);
					} else {
						countdown_test--;
						txt_info.setText(String.valueOf(countdown_test));
					}
				}
			}
		};
		
		bt_start_test.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Until a peak level is saved, the button only offers calibration.
				if (layout_mic_settings.getVisibility()!=View.VISIBLE) {
					alertDialog_test_MicrophoneMaxLevel();
				} else {
					txt_info.setText(null);
					txt_info.setBackground(null);
					// The literal text comparison here depends on the button text being exactly
					// "start" or "stop", which this class sets itself.
					if (((Button)v).getText().equals("start")) {
						bt_start_test.setText("stop");
						seekBar_intensity.setVisibility(View.INVISIBLE);
						seekBar_volume.setVisibility(View.INVISIBLE);
						progress_intensity.setVisibility(View.VISIBLE);
						progress_volume.setVisibility(View.VISIBLE);
						// The maxima are set before the progress is reset, so each bar's scale
						// matches the settings at the moment start is pressed.
						progress_intensity.setMax(intensity);
						progress_intensity.setProgress(0);
						progress_volume.setMax(volume); 
						progress_volume.setProgress(0);
						int_progress_intensity=0;
						countdown_test=5;
						txt_info.setBackgroundResource(R.drawable.circle_white);
						txt_info.setText(String.valueOf(countdown_test));
						txt_info.setTextSize(90);
						// An earlier timer is cancelled so that two countdowns never tick at once.
						if (timer!=null) {
							timer.cancel();
						}
						timer=new Timer(true);
						timer.schedule(new TimerTask() {							
							// The timer counts its own ticks: the UI thread changes countdown_test.
							int ticks=countdown_test;
							@Override
							public void run() {
								// The message is built on the timer thread but handled on the UI
								// thread, where the Handler was created, so views are touched only
								// there.
								Message msg=handler.obtainMessage();
								msg.arg2=1;
								handler.sendMessage(msg);
								// The timer stops itself after the tick that finds the countdown at 1,
								// so no ticks arrive after recording begins.
								if (--ticks==0) {
									cancel();
								}
							}
						},1000,1000);
					} else {
						bt_start_test.setText("start");
						// Mode 1 with no Handler is the same call that onDestroy and the end of
						// calibration use to stop a recording.
						Methods.MyAudioRecord(null, 0, 0, null, 1);
						seekBar_intensity.setVisibility(View.VISIBLE);
						seekBar_volume.setVisibility(View.VISIBLE);
						progress_intensity.setVisibility(View.INVISIBLE);
						progress_volume.setVisibility(View.INVISIBLE);
						if (timer!=null) {
							timer.cancel();
							timer=null;
						}
					}
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_mic_settings, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.help:
			alertDialogInfo(R.drawable.ic_settings_voice_white_48dp, R.string.noise_sensor, R.string.help_ambient_noise_sensor);
			return true;
		case R.id.default_settings:
			// Resetting to defaults is ignored while a test is running.
			if (bt_start_test.getText().equals("stop")) {
				return true;
			}
			alertDialog_MicrophoneMaxLevelDefault();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (soundPool!=null) {
			soundPool.release();
			soundPool=null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A countdown, calibration sound or recording still running ends with the activity.
		if (timer!=null) {
			timer.cancel();
			timer=null;
		}
		Methods.MyAudioRecord(null, 0, 0, null, 1);
	}

	protected void alertDialog_test_MicrophoneMaxLevel() {
		AlertDialog.Builder builder=new AlertDialog.Builder(Activity_mic_settings.this);
		builder.setIcon(android.R.drawable.ic_lock_silent_mode_off);
		builder.setTitle(R.string.microphone_calibration);
		builder.setMessage(R.string.attention_sound_maximum);
		builder.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Any recorder left from a test is released before calibration records.
				if (Methods.mediaRecorder!=null) {
					Methods.mediaRecorder.release();
				}
				// The button stays disabled until the delayed end of calibration, so no test or
				// second calibration can overlap this one.
				bt_start_test.setEnabled(false);
				
				audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
				int STREAM_MUSIC_MAX_VOLUME=audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				STREAM_MUSIC_USER_VOLUME=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, STREAM_MUSIC_MAX_VOLUME,0);
					
				// Mode 2 records for calibration. The peak is then read from
				// Methods.TEST_MAX_LEVEL when calibration ends.
				Methods.MyAudioRecord(null, 0, 0, handler, 2);
				if (timer!=null) {
					timer.cancel();
				}
				timer=new Timer(true);
				// Starting at once and then every 1.5 s on the timer thread, the previous pool is
				// released and Methods.MySoundPool builds a new one for R.raw.nasa.
				timer.schedule(new TimerTask() {					
					@Override
					public void run() {
						if (soundPool!=null) {
							soundPool.release();
						}
						soundPool = Methods.MySoundPool(getApplicationContext(), soundPool, R.raw.nasa, true);
					}
				}, 0, 1500);
			
				// This local Handler hides the field. It exists only to run the end of calibration
				// on the UI thread 4000 ms later.
				Handler handler=new Handler();
				handler.postDelayed(new Runnable() {				
					@Override
					public void run() {
						if (timer!=null) {
							timer.cancel();
						}
						Methods.MyAudioRecord(null, 0, 0, null, 1);
						bt_start_test.setEnabled(true);
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, STREAM_MUSIC_USER_VOLUME, 0);
						if (soundPool!=null) {
							soundPool.release();
							soundPool=null;
						}
						// Only a peak above 80 is accepted. It becomes the seek bar's maximum, and
						// half of it becomes the threshold. For example, a peak of 120 stores a
						// maximum of 120 and a threshold of 60. The setProgress call also updates
						// the volume field through the listener.
						if (Methods.TEST_MAX_LEVEL>80) {
							editor.putInt("Key_mic_settings_MAX_LEVEL", Methods.TEST_MAX_LEVEL);
							editor.putInt("Key_ambient_noise_level", Methods.TEST_MAX_LEVEL/2);
							editor.apply();
							layout_mic_settings.setVisibility(View.VISIBLE);
							seekBar_volume.setMax(Methods.TEST_MAX_LEVEL);
							seekBar_volume.setProgress(Methods.TEST_MAX_LEVEL/2);
							// The hint appears after 2 s, unless a test has been started in the
							// meantime.
							txt_info.postDelayed(new Runnable() {								
								@Override
								public void run() {
									if (!bt_start_test.getText().equals("stop")) {
										txt_info.setText(R.string.click_start_check);
									}	
								}
							}, 2000);
						} else if (!isFinishing()) {
							// Low results are counted across runs, and the count is reset only
							// when it reaches 3. So the third low result since then offers the
							// defaults instead of another warning. A screen the user has left
							// shows no dialog.
							attempts_test_microphone_max_level++;
							if (attempts_test_microphone_max_level==3) {
								attempts_test_microphone_max_level=0;
								alertDialog_MicrophoneMaxLevelDefault();
							} else {
								alertDialogInfo(android.R.drawable.ic_dialog_alert, R.string.attention, R.string.test_microphone_level_is_low);
							}
						}
						txt_info.setBackgroundResource(R.drawable.circle_white);
						txt_info.setText(getString(R.string.test_result)+":\n"+Methods.TEST_MAX_LEVEL);
						// The static peak is cleared after it is shown, so the next calibration
						// measures from 0.
						Methods.TEST_MAX_LEVEL=0;
					}
				}, 4000);
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();		
			}
		});
		builder.setCancelable(false);
		builder.show();
	}
	
	protected void alertDialog_MicrophoneMaxLevelDefault() {
		AlertDialog.Builder builder=new AlertDialog.Builder(Activity_mic_settings.this);
		builder.setIcon(R.drawable.ic_settings_white_48dp);
		builder.setTitle(R.string.default_settings);				
		builder.setMessage(R.string.alert_default_settings);		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				layout_mic_settings.setVisibility(View.VISIBLE);
				// The defaults are a maximum of 80, a threshold of 40 and an intensity of 5. The
				// setProgress calls fire the listeners, which refresh the labels, and the values
				// have already been saved, so the listeners do not need to save them.
				seekBar_volume.setMax(80);
				volume=40;
				intensity=5;
	
				editor.putInt("Key_mic_settings_MAX_LEVEL", 80);
				editor.putInt("Key_ambient_noise_level", volume);
				editor.putInt("Key_noise_intensity",intensity);					
				editor.apply();							
											
				seekBar_volume.setProgress(volume);
				seekBar_intensity.setProgress(intensity);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});						
		builder.setCancelable(false);
		builder.show();						
	}
	
	/**
	 * Unlike the other two dialogs, this one can be dismissed with back or an outside tap. It is
	 * used for the help text and for low calibration warnings.
	 */
	protected void alertDialogInfo(int icon,int title,int message) {
		AlertDialog.Builder builder=new AlertDialog.Builder(Activity_mic_settings.this);
		builder.setIcon(icon);
		builder.setTitle(title);	
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setCancelable(true);
		builder.show();
	}
	
}
