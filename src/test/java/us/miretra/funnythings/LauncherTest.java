/*
 * Tests the launcher screen, Activity1: its on/off image, screen-off mode, the option and app
 * buttons, back, and the promotion and rating dialogs. Each test launches through launch(), which
 * points the promotion fetches at a local HTTP server or at a closed port before the activity is
 * set up. Ads are counted by the "ad shown" log messages, and services, activities and
 * notifications are read from Robolectric's shadows. Shared preferences carry state between the
 * test and the app: "running", the settings keys, "one" for the first launch and "rating".
 */
package us.miretra.funnythings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	private HttpServer server;
	/**
	 * Read at each request to /promo.txt, so a test can change the promotion between launches on
	 * the same server.
	 */
	private String promoText;

	@Before
	public void setUp() {
		// The promotion's fetches run in place, so each launch has settled when setup() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// Frees the server's port after tests that started one; the others leave it null.
		if (server != null) {
			server.stop(0);
		}
	}

	private ActivityController<Activity1> launch() {
		// Nothing listens on port 1, so without a server each fetch fails.
		return launch(server == null ? "http://localhost:1" : "http://localhost:" + server.getAddress().getPort());
	}

	/** Launches the screen with the promotion fetched from base, a local server or a closed port. */
	static ActivityController<Activity1> launch(String base) {
		ActivityController<Activity1> controller = Robolectric.buildActivity(Activity1.class);
		// Set before setup() because the launch runs the fetches during setup, with the executor
		// from setUp running them at once.
		controller.get().URLTXT = base + "/promo.txt";
		controller.get().URLIMAGE = base + "/promo.png";
		controller.setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private void serve() throws Exception {
		// Port 0 lets the system pick a free loopback port, read back by launch() through
		// getAddress().
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/promo.txt", exchange -> respond(exchange, promoText.getBytes(StandardCharsets.UTF_8)));
		server.createContext("/promo.png", exchange -> respond(exchange,
				Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"))));
		server.start();
	}

	private static void respond(HttpExchange exchange, byte[] body) throws IOException {
		// The exact body length is declared up front, then the body is written and the stream
		// closed to end the response.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static int adsShown() {
		// Counts matching messages under every tag since the last ShadowLog.clear(), so callers
		// clear the log after launch to leave out ads shown on startup.
		return (int) ShadowLog.getLogs().stream().filter(l -> l.msg.equals("ad shown")).count();
	}

	private static void accept(AlertDialog dialog) {
		// Idles the main looper so work posted by the button, such as starting an activity or
		// showing an ad, has run before the checks.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int image(Activity1 activity) {
		ImageView onOff = activity.findViewById(R.id.onoff);
		// The resource id the on/off image's drawable was created from: awe while off, cxz while
		// on.
		return shadowOf(onOff.getDrawable()).getCreatedFromResId();
	}

	private static String info(Activity1 activity) {
		return ((TextView) activity.findViewById(R.id.screeninfo)).getText().toString();
	}

	private Notification notification5() {
		// Id 5 is the notification posted while waiting for a clap.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
	}

	private Intent nextService() {
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void showsStateAndScreenModeOnEveryResume() {
		ActivityController<Activity1> controller = launch();
		// Defaults: detection off shows awe, and screen mode off shows the works-anyway text.
		assertEquals(R.drawable.awe, image(controller.get()));
		assertEquals("Works no matter if screen is ON or OFF", info(controller.get()));

		prefs.edit().putBoolean("running", true).putBoolean(PRefsSettings.SCREEN, true).commit();
		// Pausing and resuming must re-read the preferences changed behind the activity's back.
		controller.pause().resume();
		assertEquals(R.drawable.cxz, image(controller.get()));
		assertEquals("Works only when screen is OFF", info(controller.get()));
	}

	@Test
	public void turningOnStartsVcaAndPostsNotification() {
		Activity1 activity = launch().get();
		activity.findViewById(R.id.onoff).performClick();

		assertTrue(prefs.getBoolean("running", false));
		assertEquals(R.drawable.cxz, image(activity));
		Intent service = nextService();
		assertEquals(Vca.class.getName(), service.getComponent().getClassName());
		assertEquals("start", service.getStringExtra("action"));
		Notification notification = notification5();
		assertEquals("Waiting for clap", shadowOf(notification).getContentText());
		// The notification's pending intent must open the options screen, Activity2.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Activity2.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void screenOffModeGoesHomeAndListensOnlyWhileScreenIsOff() {
		// In screen-off mode, turning on sends the user home and posts the notification, but
		// starts Vca only when the screen goes off.
		prefs.edit().putBoolean(PRefsSettings.SCREEN, true).commit();
		Activity1 activity = launch().get();
		activity.findViewById(R.id.onoff).performClick();

		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertNull(nextService());
		assertNotNull(notification5());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("start", nextService().getStringExtra("action"));

		// Screen on sends "stop" and also stops the service.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("stop", nextService().getStringExtra("action"));
		assertEquals(Vca.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void turningOffStopsVcaReceiverAndNotification() {
		prefs.edit().putBoolean(PRefsSettings.SCREEN, true).commit();
		Activity1 activity = launch().get();
		activity.findViewById(R.id.onoff).performClick();
		// The second tap turns detection off again, undoing each effect of the first.
		activity.findViewById(R.id.onoff).performClick();

		assertFalse(prefs.getBoolean("running", true));
		assertEquals(R.drawable.awe, image(activity));
		assertEquals("stop", nextService().getStringExtra("action"));
		assertEquals(Vca.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(notification5());
		// The screen-off receiver must be gone, so a later screen-off starts nothing.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(nextService());
	}

	@Test
	public void optionsImageOpensOptionsScreen() {
		Activity1 activity = launch().get();
		activity.findViewById(R.id.options).performClick();
		assertEquals(Activity2.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void faqPrivacyAndMoreShowAds() {
		Activity1 activity = launch().get();
		// Clears the startup ads so each button adds exactly one to the count.
		ShadowLog.clear();
		activity.findViewById(R.id.info).performClick();
		AlertDialog faq = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("FAQ", shadowOf(faq).getTitle());
		accept(faq);
		assertEquals(1, adsShown());

		activity.findViewById(R.id.textView2).performClick();
		AlertDialog policy = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Privacy policy", shadowOf(policy).getTitle());
		accept(policy);
		assertEquals(2, adsShown());

		activity.findViewById(R.id.textView1).performClick();
		// The "more" text shows an ad at once, without a dialog.
		assertEquals(3, adsShown());
	}

	private void install(String packageName, boolean launcher) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
		// With a launcher activity the package has a launch intent; without one it is only
		// installed.
		if (launcher) {
			ComponentName main = new ComponentName(packageName, packageName + ".Main");
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		}
	}

	@Test
	public void appButtonsOpenStorePageAppOrAd() throws Exception {
		// One app installed and launchable, one installed without a launcher activity, and the
		// whistle finder not installed at all.
		install("us.clapflashlight.funnythings2", true);
		install("us.appmaker.fakecall", false);
		Activity1 activity = launch().get();
		ShadowLog.clear();

		activity.findViewById(R.id.whistlefind).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Not installed, so its button opens the store page.
		assertEquals("market://details?id=us.whistlefinder.funnythings", store.getDataString());

		activity.findViewById(R.id.clapflash).performClick();
		assertEquals("us.clapflashlight.funnythings2", shadowOf(activity).getNextStartedActivity().getPackage());

		activity.findViewById(R.id.fakecall).performClick();
		// Installed but not launchable: nothing starts and an ad is shown instead.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(1, adsShown());
	}

	@Test
	public void backLetsAdSdkSeeItThenCloses() {
		Activity1 activity = launch().get();
		ShadowLog.clear();
		activity.onBackPressed();
		// The ad SDK's tag must log the back press before the activity finishes.
		assertTrue(ShadowLog.getLogsForTag("StartAppAd").stream().anyMatch(l -> l.msg.equals("back pressed")));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void firstLaunchPromotesAppThatIsNotInstalled() throws Exception {
		serve();
		// The id is the text after "id=" up to the space, as the store URI checked below shows.
		promoText = "id=com.example.promoted x";
		Activity1 activity = launch().get();

		AlertDialog promo = (AlertDialog) ShadowDialog.getLatestDialog();
		ImageView image = (ImageView) shadowOf(promo).getView();
		assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
		accept(promo);
		assertEquals("market://details?id=com.example.promoted",
				shadowOf(activity).getNextStartedActivity().getDataString());
		// Preference "one" records that the first launch has happened.
		assertTrue(prefs.getBoolean("one", false));
	}

	@Test
	public void promotionFallsBackToAd() throws Exception {
		serve();
		// The app's own package, which is installed, and text with no id both give no dialog and
		// one ad.
		for (String text : new String[] { "id=" + app.getPackageName() + " x", "nothing to promote" }) {
			promoText = text;
			// Clearing the preferences makes each launch count as the first again.
			prefs.edit().clear().commit();
			ShadowLog.clear();
			launch();
			assertNull(text, ShadowDialog.getLatestDialog());
			assertEquals(text, 1, adsShown());
		}
		// With the server down the fetch fails, and the launch still shows one ad.
		server.stop(0);
		prefs.edit().clear().commit();
		ShadowLog.clear();
		launch();
		assertEquals(1, adsShown());
	}

	@Test
	public void ratingOpensStorePageAndIsNotAskedAgain() {
		// Marking the first launch done lets later launches ask for a rating.
		prefs.edit().putBoolean("one", true).commit();
		AlertDialog rating = null;
		ActivityController<Activity1> controller = null;
		// Later launches pick at random; about every second one asks for a rating.
		for (int i = 0; i < 40 && rating == null; i++) {
			controller = launch();
			rating = (AlertDialog) ShadowDialog.getLatestDialog();
		}
		assertEquals("Rate Clap finder", shadowOf(rating).getTitle());
		accept(rating);
		assertEquals("market://details?id=" + app.getPackageName(),
				shadowOf(controller.get()).getNextStartedActivity().getDataString());
		// Rating stores false under "rating" so the prompt is not shown again.
		assertFalse(prefs.getBoolean("rating", true));
	}
}
