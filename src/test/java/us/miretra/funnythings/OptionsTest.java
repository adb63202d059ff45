/*
 * Tests the options screen, Activity2: opening it turns detection off, and its check boxes, volume
 * bar and ringtone spinner load and save settings in the app's shared preferences. Most changes
 * also show an ad, counted through LauncherTest.adsShown(). Each test opens the screen through
 * open(), which settles startup work and clears the log, so ad counts start at zero for the
 * actions under test.
 */
package us.miretra.funnythings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

	private Activity2 open() {
		// Idling and clearing the log leave out startup work and ads, so later counts cover only
		// the test's own actions.
		Activity2 activity = Robolectric.setupActivity(Activity2.class);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowLog.clear();
		return activity;
	}

	@Test
	public void openingStopsDetection() {
		prefs.edit().putBoolean("running", true).commit();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification with id 5 stands for the waiting-for-clap notice that opening must
		// cancel.
		notifications.notify(5, new Notification());
		open();

		assertFalse(prefs.getBoolean("running", true));
		assertEquals("stop", shadowOf(app).getNextStartedService().getStringExtra("action"));
		assertEquals(Vca.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(notifications).getNotification(5));
	}

	@Test
	public void checkBoxesLoadAndSaveSettings() {
		prefs.edit().putBoolean(PRefsSettings.SOUND, false).putBoolean(PRefsSettings.VIBRATE, false).commit();
		Activity2 activity = open();
		CheckBox sound = activity.findViewById(R.id.sound);
		CheckBox vibrate = activity.findViewById(R.id.vibr);
		CheckBox screen = activity.findViewById(R.id.screen);
		assertFalse(sound.isChecked());
		assertFalse(vibrate.isChecked());
		// With sound off, the volume bar and its label a are hidden.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.a).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.vol).getVisibility());

		// Any change while detection runs must also turn it off.
		prefs.edit().putBoolean("running", true).commit();
		sound.performClick();
		assertTrue(prefs.getBoolean(PRefsSettings.SOUND, false));
		assertFalse(prefs.getBoolean("running", true));
		// Turning sound on shows label b and the ringtone spinner.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.b).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ringtone).getVisibility());
		assertTrue(LauncherTest.adsShown() > 0);

		vibrate.performClick();
		screen.performClick();
		assertTrue(prefs.getBoolean(PRefsSettings.VIBRATE, false));
		assertTrue(prefs.getBoolean(PRefsSettings.SCREEN, false));
	}

	@Test
	public void flashBoxOnlyWithFlash() {
		// Without the flash feature the flash box is hidden.
		assertEquals(View.INVISIBLE, open().findViewById(R.id.flash).getVisibility());

		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.flash", true);
		CheckBox flash = open().findViewById(R.id.flash);
		assertEquals(View.VISIBLE, flash.getVisibility());
		// Flashlight is on by default when no value is saved, so the box starts checked.
		assertTrue(flash.isChecked());
		flash.performClick();
		assertFalse(prefs.getBoolean(PRefsSettings.FLASHLIGHT, true));
		assertTrue(LauncherTest.adsShown() > 0);
	}

	@Test
	public void volumeRangesToMusicMaximumAndIsSaved() {
		SeekBar volume = open().findViewById(R.id.vol);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The bar's range is 0 to the music stream's maximum volume.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
		volume.setProgress(3);
		assertEquals(3, prefs.getInt(PRefsSettings.VOLUME, -1));

		// One drag down to 0 across several steps saves each step and shows a single ad.
		long time = SystemClock.uptimeMillis();
		// Presses at the middle of the bar, moves to 4/10, 3/10, 2/10, 1/10 and 0 of the width,
		// and lifts at 0; the last move, step 5, gives (5 - 5) / 10 = 0.
		volume.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, volume.getWidth() / 2f, 1, 0));
		for (int step = 1; step <= 5; step++)
			volume.dispatchTouchEvent(MotionEvent.obtain(time, time + step, MotionEvent.ACTION_MOVE, volume.getWidth() * (5 - step) / 10f, 1, 0));
		volume.dispatchTouchEvent(MotionEvent.obtain(time, time + 6, MotionEvent.ACTION_UP, 0, 1, 0));
		// Each step is saved as it happens, but the ad comes once for the whole drag.
		assertEquals(0, prefs.getInt(PRefsSettings.VOLUME, -1));
		assertEquals(1, LauncherTest.adsShown());
	}

	@Test
	public void ringtoneSpinnerListsRingtonesAndSavesPosition() {
		// Inserts two internal ringtones whose titles sort as Bell, then Chime.
		for (String title : new String[] { "Bell", "Chime" }) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.TITLE, title);
			values.put(MediaStore.Audio.Media.TITLE_KEY, title.toLowerCase());
			values.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
			app.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
		}
		Spinner ringtone = open().findViewById(R.id.ringtone);
		// The last index is used because the list may hold more rows than the two inserted.
		int last = ringtone.getCount() - 1;
		assertEquals("Bell", ringtone.getItemAtPosition(0));
		assertEquals("Chime", ringtone.getItemAtPosition(last));
		ringtone.setSelection(last);
		// Idles so the spinner's selection listener, which runs from the main looper, saves the
		// position.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(last, prefs.getInt(PRefsSettings.RINGTONE, -1));
	}

	@Test
	public void backAndLogoReturnToLauncher() {
		// The back button and the logo both return to the launcher and finish.
		for (int id : new int[] { R.id.back, R.id.logo }) {
			Activity2 activity = open();
			activity.findViewById(id).performClick();
			assertEquals(Activity1.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			assertTrue(activity.isFinishing());
		}
	}
}
