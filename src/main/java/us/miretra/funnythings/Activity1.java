/*
 * Main screen of a detection app: it toggles a background service (Vca) and an ongoing
 * notification on or off, shows FAQ and policy dialogs, links to other packages, and shows ads.
 * The shared preferences file holds the state every handler reads: "running" (the on/off switch),
 * PRefsSettings.SCREEN (whether detection runs only while the screen is off), "one" (first launch)
 * and "rating". In screen-off mode a static receiver on the application context restarts Vca when
 * the screen turns off and stops it when it turns on. On startup, randomly chosen branches show a
 * rating dialog, an ad, or a promo fetched by TextDownloadTask and ImageDownloadTask.
 */
package us.miretra.funnythings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.appnext.ads.interstitial.Interstitial;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class Activity1 extends Activity {
	private ImageView onOffView;
	private TextView info;
	/**
	 * Both alias this so the anonymous listeners below, where this means the listener, can still
	 * reach the activity.
	 */
	private Context activityContext = this;
	private Activity activity = this;

	private SharedPreferences prefs;

	/**
	 * Static so the receiver registered on the application context can be found and unregistered
	 * by a later instance of this activity.
	 */
	private static BroadcastReceiver screenReceiver;

	private ImageView infoView;

	/**
	 * Passed as the app id to StartAppSDK.init; AppNext is the placement id for the Interstitial.
	 */
	public final static String StartApp = "STARTAPP_APP_ID";

	public final static String AppNext = "APPNEXT_PLACEMENT_ID";
	private Interstitial interstitial_Ad;

	/**
	 * Uses the same API 14 test as onCreate, so interstitial_Ad is only touched when it was
	 * created. If a loaded interstitial exists it is shown, otherwise the StartApp ad is shown;
	 * either way a new interstitial load starts for the next call.
	 */
	private void ads() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (interstitial_Ad.isAdLoaded()) {
				interstitial_Ad.showAd();
				interstitial_Ad.loadAd();
			} else {
				StartAppAd.showAd(this);
				interstitial_Ad.loadAd();
			}
		} else {
			StartAppAd.showAd(this);
		}
	}

	/** Called when leaving the activity */
	@Override
	public void onBackPressed() {
		// The ad SDK sees the back press before super finishes the activity.
		StartAppAd.onBackPressed(this);
		super.onBackPressed();
	}

	String URLIMAGE = "http://promo.example/makefunads.png";
	String URLTXT = "http://promo.example/makefunads.html";

	/**
	 * Picks the on or off drawable from the "running" flag, defaulting to off when the key is
	 * absent.
	 */
	private void refreshInfoOnOff() {
		if (prefs.getBoolean("running", false)) {
			onOffView.setImageResource(R.drawable.cxz);
		} else {
			onOffView.setImageResource(R.drawable.awe);

		}
	}

	@Override
	protected void onResume() {
		// Re-read on every resume so switch and screen-mode changes made elsewhere show up here.
		refreshInfoOnOff();
		info = (TextView) findViewById(R.id.screeninfo);
		if (prefs.getBoolean(PRefsSettings.SCREEN, PRefsSettings.SCREEN_DEF)) {
			info.setText("Works only when screen is OFF");
		} else {
			info.setText("Works no matter if screen is ON or OFF");
		}
		super.onResume();
	}

	@SuppressLint("NewApi")
	private void createNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				Notification.Builder mBuilder = new Notification.Builder(
						this)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(getString(R.string.app_name))
						.setOngoing(true).setAutoCancel(true)
						.setContentText("Waiting for clap");
				// Creates an intent for the Activity
				Intent resultIntent = new Intent(this, Activity2.class);

				// Builds a back stack for the Activity
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
				stackBuilder.addNextIntent(resultIntent);

				// Creates the PendingIntend
				PendingIntent resultPendingIntent = stackBuilder
						.getPendingIntent(0,
								PendingIntent.FLAG_UPDATE_CURRENT);

				// Puts the PendingIntent into the notification builder
				mBuilder.setContentIntent(resultPendingIntent);

				NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// Builds the notification and issues it.
				mNotificationManager.notify(5, mBuilder.build());
			} catch (NoSuchMethodError e) {

			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// full screen, keep screen on
		android.view.Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Private preferences file named after the package; every preference key in this class
		// lives here.
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		StartAppSDK.init(this, StartApp, false);
		StartAppAd.disableSplash();
		setContentView(R.layout.open);
		// -----------------------------------------------------------------------
		// APPNEXT
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The interstitial is created only on API 14+, and its first load starts now so ads()
			// can find it loaded later.
			interstitial_Ad = new Interstitial(this, AppNext);
			interstitial_Ad.loadAd();
		}

		// On the first launch the promo download always runs and "one" is set so it is not forced
		// again.
		if (!prefs.getBoolean("one", false)) {

			new TextDownloadTask(getApplicationContext()).execute();
			prefs.edit().putBoolean("one", true).commit();

		} else {
			boolean rating = prefs.getBoolean("rating", true);
			// On later launches two coin flips choose: half the time the rating branch (the dialog
			// if "rating" is still true, otherwise an ad), a quarter of the time an ad, and a
			// quarter of the time the promo download.
			if (new Random().nextBoolean()) {
				// Rating
				if (rating) {
					MyRatingRequest alert = new MyRatingRequest();
					alert.showDialog(this);
				} else {
					ads();
				}
			} else {
				if (new Random().nextBoolean()) {
					ads();
				} else {
					new TextDownloadTask(getApplicationContext()).execute();
				}
			}
		}

		ImageView optionsView = (ImageView) findViewById(R.id.options);
		optionsView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				startActivity(new Intent(activityContext, Activity2.class));
			}
		});

		onOffView = (ImageView) findViewById(R.id.onoff);
		onOffView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Flips "running" and commits before reading it back, so the branch below sees the
				// new state.
				prefs.edit()
						.putBoolean("running",
								!prefs.getBoolean("running", false)).commit();
				if (prefs.getBoolean("running", false)) {
					if (prefs.getBoolean(PRefsSettings.SCREEN,
							PRefsSettings.SCREEN_DEF)) {
						// Screen-off mode: the service is not started here; the receiver starts it
						// on the next screen-off, and sending the user home lets the screen go
						// off.
						registerScreenReceiver();
						createNotification();
						Intent mainIntent = new Intent(Intent.ACTION_MAIN);
						mainIntent.addCategory(Intent.CATEGORY_HOME);
						mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(mainIntent);

					} else {
						// Always-on mode starts Vca immediately with the "start" action.
						Intent intent = new Intent(getApplicationContext(),
								Vca.class);
						intent.putExtra("action", "start");
						startService(intent);
						createNotification();
					}
				} else {
					// Turning off removes the receiver, delivers "stop" to Vca through
					// startService, then stops the service.
					unregisterScreenReceiver();
					Intent intent = new Intent(getApplicationContext(),
							Vca.class);
					intent.putExtra("action", "stop");
					startService(intent);
					stopService(intent);
					try {
						NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						// Cancels the notification id 5 posted by createNotification.
						mNotificationManager.cancel(5);
					} catch (Exception ex) {

					}

				}
				refreshInfoOnOff();
			}
		});

		infoView = (ImageView) findViewById(R.id.info);
		infoView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				new AlertDialog.Builder(activityContext)
						.setTitle("FAQ")
						.setMessage(
										"1. What if this app for?\n"
												+ "If you can't find your phone this app can help you. Whistle to turn on the alert and find phone!\n\n"
												+ "2. Does it work in silent mode?\n"
												+ "Yes, this app can turn on sound alert even if phone is in silent mode.\n\n"
												+ "3. App is not working. Why?\n"
												+ "Open OPTIONS and set higher SENSITIVITY.")
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										ads();
									}
								}).setIcon(android.R.drawable.ic_dialog_alert)
						.show();

			}
		});

		TextView more = (TextView) findViewById(R.id.textView1);
		TextView policy = (TextView) findViewById(R.id.textView2);
		more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ads();
			}
		});
		policy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				new AlertDialog.Builder(activityContext)
						.setTitle("Privacy policy")
						.setMessage(
								"'Clap finder' has RECORD_AUDIO_PERMISSION for detecting sound of clapping.\n\n"
										+ "'Clap finder' has CAMERA_PERMISSION to turn on the flashlight.\n\n"
										+ "'Clap finder' uses two advertising networks. Their policies are here: www.appnext.com/policy.html , www.startapp.com/privacy_apps/")

						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										ads();
									}
								}).setCancelable(false)
						.setIcon(android.R.drawable.ic_dialog_alert).show();

			}
		});
		ImageView whistleFindView = (ImageView) findViewById(R.id.whistlefind);
		whistleFindView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// If the package is absent, opens its store page; when no activity can handle the
				// market link, an ad is shown instead.
				if (!isAppInstalled("us.whistlefinder.funnythings")) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri
								.parse("market://details?id=us.whistlefinder.funnythings"));
						activity.startActivity(i);
					} catch (Exception ex) {
						ads();
					}
				} else {

					openApp(activityContext, "us.whistlefinder.funnythings");
				}
			}
		});
		ImageView clapFlashView = (ImageView) findViewById(R.id.clapflash);
		clapFlashView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				if (!isAppInstalled("us.clapflashlight.funnythings2")) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri
								.parse("market://details?id=us.clapflashlight.funnythings2"));
						activity.startActivity(i);
					} catch (Exception ex) {
						ads();
					}
				} else {
					openApp(activityContext, "us.clapflashlight.funnythings2");
				}
			}
		});
		ImageView fakecall = (ImageView) findViewById(R.id.fakecall);
		fakecall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (!isAppInstalled("us.appmaker.fakecall")) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri
								.parse("market://details?id=us.appmaker.fakecall"));
						activity.startActivity(i);
					} catch (Exception ex) {
						ads();
					}
				} else {
					openApp(activityContext, "us.appmaker.fakecall");
				}
			}
		});
	}

	/**
	 * Launches the package's launcher activity; when the package has no launch intent or starting
	 * it throws, an ad is shown instead.
	 */
	public void openApp(Context context, String packageName) {
		PackageManager manager = context.getPackageManager();
		try {
			Intent i = manager.getLaunchIntentForPackage(packageName);
			if (i == null) {
				ads();
				return;
			}
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			context.startActivity(i);
		} catch (Exception ex) {
			ads();
		}
	}

	/**
	 * Relies on getApplicationInfo throwing NameNotFoundException for a package that is not
	 * installed.
	 */
	public boolean isAppInstalled(java.lang.String packageName) {
		boolean isInstalled = false;
		try {
			activityContext.getPackageManager().getApplicationInfo(packageName,
					0);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}
		return isInstalled;
	}

	/**
	 * Fetches the promo image from URLIMAGE, ignoring its varargs, and shows it in a MyAdvertising
	 * dialog for the given package.
	 */
	private class ImageDownloadTask extends AsyncTask<String, Integer, Bitmap> {
		private String packageName;

		public ImageDownloadTask(String pack) {
			packageName = pack;
		}

		@Override
		protected Bitmap doInBackground(String... sUrl) {

			return getBitmapFromURL(URLIMAGE);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Nothing is shown when the download or decode failed, when no package was given, or
			// when the activity is already finishing.
			if (result != null) {
				if (packageName != null) {
					MyAdvertising alert = new MyAdvertising();
					if (!activity.isFinishing())
						alert.showDialog(activity, packageName, result);

				}
			}
		}

		/**
		 * Returns null on any IOException; decodeStream also yields null for data it cannot
		 * decode, which onPostExecute treats the same way.
		 */
		public Bitmap getBitmapFromURL(String src) {
			try {
				URL url = new URL(src);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				Bitmap myBitmap = BitmapFactory.decodeStream(input);
				input.close();
				connection.disconnect();
				return myBitmap;
			} catch (IOException e) {
				return null;
			}
		}
	}

	private class TextDownloadTask extends AsyncTask<String, Integer, String> {
		private Context context;

		public TextDownloadTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... sUrl) {

			String tmp = null;
			try {

				// An IOException leaves tmp null, which onPostExecute turns into an ad.
				tmp = downloadUrl(URLTXT);
			} catch (IOException e) {

			}
			return tmp;
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty response does nothing: no promo and no ad.
			if (result != null) {
				if (!result.equals("")) {
					try {
						String[] tmp = result.split(" ");
						// first token is "key=packageName"
						String packageName = tmp[0].split("=")[1];
						// The promo image is fetched only for a package not yet installed; an
						// installed one gets an ad instead.
						if (!isPackageInstalled(packageName, this.context))
							new ImageDownloadTask(packageName).execute();
						else {
							if (!activity.isFinishing())
								ads();
						}

					} catch (Exception e) {
						if (!activity.isFinishing())
							ads();
					}
				}

			} else {
				if (!activity.isFinishing())
					ads();
			}
		}

		private boolean isPackageInstalled(String packagename, Context context) {
			PackageManager packageManager = context.getPackageManager();
			try {
				packageManager.getPackageInfo(packagename,
						PackageManager.GET_ACTIVITIES);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		private String downloadUrl(String myurl) throws IOException {
			InputStream is = null;
			// Only read the first 800 characters of the retrieved
			// web page content.
			int len = 800;
			try {
				URL url = new URL(myurl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// Times out after 15 s connecting or 10 s waiting for data, so the background
				// thread cannot hang forever.
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				// Starts the query
				conn.connect();
				// Its value is unused, but HttpURLConnection's getInputStream throws IOException
				// for error statuses, ending in the null path.
				conn.getResponseCode();
				is = conn.getInputStream();

				// Convert the InputStream into a string
				return readIt(is, len);

				// Makes sure that the InputStream is closed after the app is
				// finished using it.
			} finally {
				if (is != null) {
					is.close();
				}
			}
		}

		public String readIt(InputStream stream, int len) throws IOException,
				UnsupportedEncodingException {
			Reader reader = new InputStreamReader(stream, "UTF-8");
			char[] buffer = new char[len];
			// A single read call fills at most len chars, so the result may be shorter than 800
			// even when more data exists.
			int count = reader.read(buffer);
			// At end of stream read returns -1; max turns it into 0, giving an empty string rather
			// than an exception.
			return new String(buffer, 0, Math.max(count, 0));
		}

	}

	/**
	 * Any failure, such as a receiver that was never registered, is swallowed and the static
	 * reference is cleared.
	 */
	private void unregisterScreenReceiver() {
		try {
			getApplicationContext().unregisterReceiver(screenReceiver);
		} catch (Exception e) {
			screenReceiver = null;
		}

	}

	private void registerScreenReceiver() {

		// Registers only while "running" is true, so the caller must commit the toggle first, as
		// the on/off handler does.
		if (prefs.getBoolean("running", false)) {

			final IntentFilter theFilter = new IntentFilter();
			/** System Defined Broadcast */
			theFilter.addAction(Intent.ACTION_SCREEN_ON);
			theFilter.addAction(Intent.ACTION_SCREEN_OFF);

			screenReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String strAction = intent.getAction();
					// On screen-off in screen-off mode, a running Vca is stopped first, so each
					// screen-off starts a fresh service with "start".
					if (strAction.equals(Intent.ACTION_SCREEN_OFF)) {
						if (prefs.getBoolean(PRefsSettings.SCREEN,
								PRefsSettings.SCREEN_DEF)) {
							if (isMyServiceRunning(Vca.class)) {
								Intent intent1 = new Intent(
										getApplicationContext(), Vca.class);
								intent1.putExtra("action", "stop");
								startService(intent1);
								stopService(intent1);
							}

							Intent intent2 = new Intent(
									getApplicationContext(), Vca.class);
							intent2.putExtra("action", "start");
							startService(intent2);
						}
					} else {
						// On screen-on in screen-off mode, "stop" is delivered and the service
						// stopped, so detection runs only while the screen is dark.
						if (strAction.equals(Intent.ACTION_SCREEN_ON)) {
							if (prefs.getBoolean(PRefsSettings.SCREEN,
									PRefsSettings.SCREEN_DEF)) {
								Intent intent1 = new Intent(
										getApplicationContext(), Vca.class);
								intent1.putExtra("action", "stop");
								startService(intent1);
								stopService(intent1);
							}

						}
					}
				}

			};

			// Registers the receiver on the application context
			getApplicationContext().registerReceiver(screenReceiver,
					theFilter);

		}

	}

	/**
	 * Matches the class's full name against every running service the system reports; false when
	 * none match.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
