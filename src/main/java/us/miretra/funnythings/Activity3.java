/*
 * Full-screen alarm screen. On each resume it shows over the lock screen and starts enabled
 * effects: looped vibration, a looping ringtone at the saved volume, the torch, and a thread that
 * switches the background between black and white every 100 ms. Vibrator, player and camera are
 * static and checked for null, so a repeated resume does not start a second copy. deactivateAlarm
 * releases them and sets them back to null. A tap, back press, destroy, or a pause that lasts 4 s
 * without a resume ends the alarm.
 */
package us.miretra.funnythings;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class Activity3 extends Activity {

	/**
	 * Volatile because the blink thread reads working and toggles backcolor while the UI thread
	 * changes them.
	 */
	private static volatile boolean working = false, backcolor = false;
	private Window window;
	private RelativeLayout background;
	private Thread blink;
	private static MediaPlayer mediaPlayer = null;
	private static Vibrator vibrator = null;
	private static Camera cam = null;

	private static SharedPreferences prefs;
	private List<Uri> ringtonesUri = new ArrayList<Uri>();
	private List<String> ringtonesNames = new ArrayList<String>();

	/**
	 * Set on pause and cleared at the end of onResume, so the delayed check in onPause only acts
	 * if no resume came first.
	 */
	private boolean pausedMoreThan4sec = false;

	@Override
	protected void onPause() {

		// Ends the blink loop at its next check; the interrupt ends it at once, so a quick
		// resume doesn't leave it running beside a new one.
		working = false;
		blink.interrupt();
		pausedMoreThan4sec = true;

		// Stop the alarm if the activity has not been resumed shortly after pausing
		Handler handler = new Handler();
		// Scheduled on the main thread, so the check runs in order with lifecycle callbacks; a
		// resume within 4000 ms clears the flag first.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (pausedMoreThan4sec) {
					deactivateAlarm();
				}
			}
		}, 4000);

		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.alarm);

		prefs = this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);

		background = (RelativeLayout) findViewById(R.id.all);

		background.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				deactivateAlarm();
				startActivity(new Intent(getApplicationContext(), Activity1.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));

				finish();
			}
		});
	}

	@Override
	protected void onResume() {

		window = this.getWindow();
		// These let the alarm wake the screen and appear above the keyguard.
		window.addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(LayoutParams.FLAG_TURN_SCREEN_ON);

		working = true;

		if (prefs.getBoolean(PRefsSettings.VIBRATE, PRefsSettings.VIBRATE_DEF) && vibrator == null) {

			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// Waits 0 ms, vibrates 500 ms, pauses 500 ms, and repeat index 0 loops the whole
			// pattern until cancel.
			long[] pattern = { 0, 500, 500 };
			vibrator.vibrate(pattern, 0);
		}

		getRingtones();

		if (prefs.getBoolean(PRefsSettings.SOUND, PRefsSettings.SOUND_DEF)) {

			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Uses the volume stored by the settings screen, or the stream maximum when none is
			// saved.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prefs.getInt(PRefsSettings.VOLUME, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
			try {
				// -1 marks "never chosen" and selects the system default ringtone; any other value
				// is a position in the list built by getRingtones.
				int ringtoneInt = prefs.getInt(PRefsSettings.RINGTONE, -1);

				Uri ringtoneUri = null;

				if (ringtoneInt == -1) {
					ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				} else {
					ringtoneUri = ringtonesUri.get(ringtoneInt);
				}

				if (mediaPlayer == null) {
					mediaPlayer = MediaPlayer.create(this.getApplicationContext(), ringtoneUri);
					mediaPlayer.setLooping(true);
					mediaPlayer.start();
				}

			} catch (Exception e) {
			}
		}

		if (prefs.getBoolean(PRefsSettings.FLASHLIGHT, PRefsSettings.FLASHLIGHT_DEF)) {
			turnOnFlashLight();
		}

		// Blink the background between black and white while the alarm is active
		blink = new Thread() {
			@Override
			public void run() {
				try {
					while (working) {
						// With the 100 ms sleep, each color lasts about a tenth of a second; the
						// interrupt from onPause ends the sleep and the loop through the catch.
						Thread.sleep(100);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (backcolor) {
									background.setBackgroundColor(Color.BLACK);
								} else {
									background.setBackgroundColor(Color.WHITE);
								}
								backcolor = !backcolor;
							}
						});
					}
				} catch (Exception e) {
				}
			}
		};
		blink.start();

		// Stops Vca and clears its notification each time the alarm is shown.
		prefs.edit().putBoolean("running", false).commit();
		Intent vcaIntent = new Intent(this.getApplicationContext(), Vca.class);
		vcaIntent.putExtra("action", "stop");
		startService(vcaIntent);
		stopService(vcaIntent);

		try {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(5);
		} catch (Exception e) {
		}
		pausedMoreThan4sec = false;
		super.onResume();
	}

	public void getRingtones() {

		RingtoneManager ringtoneManager = new RingtoneManager(this);

		ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
		Cursor cursor = ringtoneManager.getCursor();

		while (cursor.moveToNext()) {

			String ringtoneTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
			String collectionUri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
			String ringtoneId = cursor.getString(RingtoneManager.ID_COLUMN_INDEX);

			Uri ringtoneURI = Uri.parse(collectionUri + "/" + ringtoneId);

			ringtonesUri.add(ringtoneURI);
			ringtonesNames.add(ringtoneTitle);
		}
	}

	private void turnOnFlashLight() {
		// The null check stops a second Camera.open while the torch from an earlier resume is
		// still held.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && cam == null) {
			try {
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
					cam = Camera.open();
					Parameters p = cam.getParameters();
					p.setFlashMode(Parameters.FLASH_MODE_TORCH);
					cam.setParameters(p);
					// Preview is started after FLASH_MODE_TORCH is set.
					cam.startPreview();
				}
			} catch (Exception e) {
			}
		}
	}

	private void deactivateAlarm() {
		// Each resource has its own try block, so a null or failing one does not stop the others
		// from being released.
		try {
			vibrator.cancel();
			vibrator = null;
		} catch (Exception e) {
		}
		try {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		} catch (Exception e) {
		}
		try {
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
				cam.stopPreview();
				cam.release();
				cam = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		deactivateAlarm();
		// Opens the main screen before the activity finishes, with single top so an existing copy
		// of it at the top is reused.
		startActivity(new Intent(getApplicationContext(), Activity1.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		super.onBackPressed();
	}


	@Override
	protected void onDestroy() {
		deactivateAlarm();
		super.onDestroy();
	}
}
