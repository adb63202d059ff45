/*
 * Drives the alarm screen, Activity3, under Robolectric with a faked back camera that has a flash,
 * media that always loads, and a hook that keeps the last MediaPlayer created. Each test writes
 * shared preferences first, builds the activity, then checks the vibrator's shadow, the player and
 * the camera held in Activity3's static field cam. The remaining tests check that tapping, back,
 * staying away too long or closing all end the alarm the same way, through the shared check
 * assertAlarmStopped.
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
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	private final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
	/**
	 * Filled by the create listener in setUp with the player Activity3 makes; it stays null until
	 * an activity is built, so tests read it only after setup().
	 */
	private MediaPlayer player;

	@Before
	public void setUp() {
		// Declaring the flash feature and one back-facing camera with id 0 gives Activity3 a
		// camera it can put in torch mode.
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.flash", true);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// Every data source reports as a one-second clip with no preparation delay, so any
		// ringtone URI can be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
	}

	/**
	 * Reads Activity3's private static camera by reflection; it is null when no torch was opened.
	 */
	private static Camera torch() {
		return ReflectionHelpers.getStaticField(Activity3.class, "cam");
	}

	/**
	 * An alarm stop must end vibration, sound and torch alike; the camera is passed in because
	 * callers take it before the stop.
	 */
	private void assertAlarmStopped(Camera torch) {
		assertFalse(shadowOf(vibrator).isVibrating());
		assertFalse(player.isPlaying());
		assertTrue(shadowOf(torch).isReleased());
	}

	@Test
	public void alarmVibratesRingsLightsBlinksAndResets() throws Exception {
		// Detection marked on and volume 3, so the test can see the alarm set the music stream to
		// 3 and turn detection off.
		prefs.edit().putBoolean("running", true).putInt(PRefsSettings.VOLUME, 3).commit();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 5 is the id the launcher posts while waiting for a clap; the alarm must
		// cancel it.
		notifications.notify(5, new Notification());
		ActivityController<Activity3> controller = Robolectric.buildActivity(Activity3.class).setup();

		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(3, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		// With no saved ringtone position, the player is expected on the system's default ringtone
		// URI.
		assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				shadowOf(player).getDataSource());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch().getParameters().getFlashMode());
		assertTrue(shadowOf(torch()).isPreviewing());

		View background = controller.get().findViewById(R.id.all);
		List<Integer> blackAndWhite = Arrays.asList(Color.BLACK, Color.WHITE);
		Set<Integer> seen = new HashSet<>();
		// Samples the background about every 50 ms for at most 2 s, about 40 samples, stopping as
		// soon as both black and white have shown.
		long end = System.currentTimeMillis() + 2000;
		while (!seen.containsAll(blackAndWhite) && System.currentTimeMillis() < end)
			seen.add(blink(background));
		assertTrue(seen.containsAll(blackAndWhite));

		// Reaching the alarm turns detection off the same way opening the options screen does:
		// running false, "stop" sent to Vca, Vca stopped and notification 5 cancelled.
		assertFalse(prefs.getBoolean("running", true));
		assertEquals("stop", shadowOf(app).getNextStartedService().getStringExtra("action"));
		assertEquals(Vca.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(notifications).getNotification(5));
		controller.pause().stop().destroy();
	}

	/**
	 * Lets 50 ms of real time pass, runs the tasks then due on the main looper and returns the
	 * background color, or 0 while the view has no background yet.
	 */
	private static int blink(View background) throws InterruptedException {
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		Drawable color = background.getBackground();
		return color == null ? 0 : ((ColorDrawable) color).getColor();
	}

	@Test
	public void savedRingtonePlaysAndSwitchedOffPartsStayOff() {
		// Inserts one internal ringtone, so it is the only row and sits at position 0, the
		// position saved below.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, "Bell");
		values.put(MediaStore.Audio.Media.TITLE_KEY, "bell");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
		Uri bell = app.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
		// Ringtone position 0 must pick the inserted row; with vibration and flashlight off
		// neither the vibrator nor the camera may be used, so cam stays null.
		prefs.edit().putInt(PRefsSettings.RINGTONE, 0).putBoolean(PRefsSettings.VIBRATE, false)
				.putBoolean(PRefsSettings.FLASHLIGHT, false).commit();
		ActivityController<Activity3> controller = Robolectric.buildActivity(Activity3.class).setup();

		assertEquals(DataSource.toDataSource(app, bell), shadowOf(player).getDataSource());
		assertFalse(shadowOf(vibrator).isVibrating());
		assertNull(torch());
		controller.pause().stop().destroy();
		// Destroying the activity must stop playback even without a tap.
		assertFalse(player.isPlaying());
	}

	@Test
	public void tapOrBackStopsAlarmAndReturnsToLauncher() {
		// Runs once with a tap on the background and once with back; each way must stop
		// everything, start Activity1 and finish the alarm.
		for (boolean tap : new boolean[] { true, false }) {
			ActivityController<Activity3> controller = Robolectric.buildActivity(Activity3.class).setup();
			// Taken before the stop so the release check applies to the camera this alarm opened.
			Camera torch = torch();
			if (tap) {
				controller.get().findViewById(R.id.all).performClick();
			} else {
				controller.get().onBackPressed();
			}
			assertAlarmStopped(torch);
			assertEquals(Activity1.class.getName(),
					shadowOf(app).getNextStartedActivity().getComponent().getClassName());
			assertTrue(controller.get().isFinishing());
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void leavingForOver4SecondsOrClosingStopsAlarm() {
		// A 3-second absence stays under the limit, so vibration goes on after return; the later
		// 4-second absence reaches it and stops the alarm.
		ActivityController<Activity3> controller = Robolectric.buildActivity(Activity3.class).setup();
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(vibrator).isVibrating());
		Camera torch = torch();
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertAlarmStopped(torch);
		controller.stop().destroy();

		// Closing the alarm right after it opened must also stop it, with no waiting.
		controller = Robolectric.buildActivity(Activity3.class).setup();
		torch = torch();
		controller.pause().stop().destroy();
		assertAlarmStopped(torch);
	}
}
