/*
 * Settings screen for the alarm. It loads the stored switches, volume and ringtone position from
 * the package-named preferences into the widgets, then writes each change back with commit and
 * sets the "running" flag to false. Opening it sends a stop request to Vca, stops that service and
 * cancels notification 5, so settings are edited while nothing runs. Most user changes end in
 * ads(). Ringtone choices come from getRingtones(), which fills two lists whose indexes match the
 * saved position.
 */
package us.miretra.funnythings;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.appnext.ads.interstitial.Interstitial;
import com.startapp.android.publish.ads.splash.SplashConfig;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.util.ArrayList;
import java.util.List;

public class Activity2 extends Activity {

	/**
	 * Kept so the anonymous click listeners can start activities, since inside them `this` is the
	 * listener, not the activity.
	 */
	private Context context = this;
	private Spinner ringtone;
	private CheckBox flashCheckBox, vibrateCheckBox, sound, screen;
	private SeekBar volume;

	private SharedPreferences prefs;

	private TextView ringtoneLabel, volumeLabel;

	/**
	 * Filled in step with ringtonesNames, so index i in both lists is the same ringtone; only the
	 * names are used on this screen.
	 */
	private List<Uri> ringtonesUri = new ArrayList<Uri>();
	private List<String> ringtonesNames = new ArrayList<String>();
	/**
	 * Created only on Ice Cream Sandwich and later; on older versions it stays null.
	 */
	private Interstitial interstitial_Ad;

	/**
	 * When a loaded interstitial exists it is shown and the next one is requested at once.
	 * Otherwise a StartApp ad is shown and another interstitial load is started. The version check
	 * keeps older devices away from the null interstitial field.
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

	@Override
	public void onBackPressed() {
		StartAppAd.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Runs before the sound listener is attached, so the setChecked call here neither writes
	 * preferences nor triggers an ad.
	 */
	private void updateSoundInfo() {

		if (prefs.getBoolean(PRefsSettings.SOUND, PRefsSettings.SOUND_DEF)) {
			sound.setChecked(true);
			ringtoneLabel.setVisibility(View.VISIBLE);
			volumeLabel.setVisibility(View.VISIBLE);
			ringtone.setVisibility(View.VISIBLE);
			volume.setVisibility(View.VISIBLE);
		} else {
			sound.setChecked(false);
			ringtoneLabel.setVisibility(View.INVISIBLE);
			volumeLabel.setVisibility(View.INVISIBLE);
			ringtone.setVisibility(View.INVISIBLE);
			volume.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getWindow().setFlags(
				android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
				android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
		StartAppAd.showSplash(this, savedInstanceState,
				new SplashConfig().setTheme(SplashConfig.Theme.GLOOMY));

		setContentView(R.layout.options);

		// Starts loading early so that ads() can usually show it on the first change.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			interstitial_Ad = new Interstitial(this,
					"YOUR_APPNEXT_PLACEMENT_ID");
			interstitial_Ad.loadAd();
		}

		// The same file and name that the alarm screen opens, so both screens share these values.
		prefs = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
		// Marks nothing as running, sends Vca an intent with action "stop", then stops the
		// service, so edits happen with the service down.
		prefs.edit().putBoolean("running", false).commit();
		Intent vcaIntent = new Intent(this.getApplicationContext(), Vca.class);
		vcaIntent.putExtra("action", "stop");
		startService(vcaIntent);
		stopService(vcaIntent);

		try {
			// Any failure while cancelling notification 5 is ignored so that the screen still
			// opens.
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(5);
		} catch (Exception e) {
		}

		flashCheckBox = (CheckBox) findViewById(R.id.flash);
		vibrateCheckBox = (CheckBox) findViewById(R.id.vibr);
		sound = (CheckBox) findViewById(R.id.sound);
		screen = (CheckBox) findViewById(R.id.screen);
		ringtoneLabel = (TextView) findViewById(R.id.a);
		volumeLabel = (TextView) findViewById(R.id.b);
		ringtone = (Spinner) findViewById(R.id.ringtone);
		volume = (SeekBar) findViewById(R.id.vol);

		updateSoundInfo();

		sound.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Two separate edits, each committed synchronously, so both values are on disk
				// before the ad is shown.
				prefs.edit().putBoolean(PRefsSettings.SOUND, isChecked).commit();
				prefs.edit().putBoolean("running", false).commit();
				if (isChecked) {
					ringtoneLabel.setVisibility(View.VISIBLE);
					volumeLabel.setVisibility(View.VISIBLE);
					ringtone.setVisibility(View.VISIBLE);
					volume.setVisibility(View.VISIBLE);
				} else {
					ringtoneLabel.setVisibility(View.INVISIBLE);
					volumeLabel.setVisibility(View.INVISIBLE);
					ringtone.setVisibility(View.INVISIBLE);
					volume.setVisibility(View.INVISIBLE);
				}
				ads();
			}
		});

		// Initial states are set before listeners are attached, so restoring them does not count
		// as a user change.
		if (prefs.getBoolean(PRefsSettings.VIBRATE, PRefsSettings.VIBRATE_DEF)) {
			vibrateCheckBox.setChecked(true);
		} else {
			vibrateCheckBox.setChecked(false);
		}

		vibrateCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						prefs.edit().putBoolean(PRefsSettings.VIBRATE, isChecked).commit();
						prefs.edit().putBoolean("running", false).commit();
						ads();
					}
				});

		if (prefs.getBoolean(PRefsSettings.SCREEN, PRefsSettings.SCREEN_DEF)) {
			screen.setChecked(true);
		} else {
			screen.setChecked(false);
		}

		screen.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				prefs.edit().putBoolean(PRefsSettings.SCREEN, isChecked).commit();
				prefs.edit().putBoolean("running", false).commit();
				ads();
			}
		});

		// The flash option is only loaded and wired up when the device reports a camera flash.
		if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {

			if (prefs.getBoolean(PRefsSettings.FLASHLIGHT, PRefsSettings.FLASHLIGHT_DEF)) {
				flashCheckBox.setChecked(true);
			} else {
				flashCheckBox.setChecked(false);
			}

			flashCheckBox
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							prefs.edit().putBoolean(PRefsSettings.FLASHLIGHT, isChecked).commit();
							prefs.edit().putBoolean("running", false).commit();
							ads();
						}

					});
		} else {
			// Hidden but still in the layout, so the other widgets keep their positions.
			flashCheckBox.setVisibility(View.INVISIBLE);
		}

		ImageView back = (ImageView) findViewById(R.id.back);
		ImageView logo = (ImageView) findViewById(R.id.logo);

		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns to the main screen and finishes this one, so back from there does not
				// return here.
				startActivity(new Intent(context, Activity1.class));

				finish();
			}
		});

		logo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, Activity1.class));

				finish();
			}
		});

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The bar matches the music stream's range; the alarm screen later sets that stream to the
		// saved value. For example, with a maximum of 15 and a saved 10, the alarm plays at 10 of
		// 15.
		volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		// With no saved value, the bar starts at full volume.
		volume.setProgress(prefs.getInt(PRefsSettings.VOLUME, volume.getMax()));
		volume.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				ads();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Runs for every step while dragging, so each step commits; the ad waits for the
				// drag to end.
				prefs.edit().putInt(PRefsSettings.VOLUME, progress).commit();
			}
		});

		// Must run before the adapter is built, because the adapter shows ringtonesNames as it
		// stands.
		getRingtones();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, ringtonesNames);
		ringtone.setAdapter(adapter);
		// The saved value is a list position; the alarm screen rebuilds the same list and takes
		// the URI at that index.
		// Without animation the selection is laid out at once, so the listener set below does
		// not hear it when the screen opens.
		ringtone.setSelection(prefs.getInt(PRefsSettings.RINGTONE, PRefsSettings.RINGTONE_DEF), false);
		ringtone.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				prefs.edit().putInt(PRefsSettings.RINGTONE, position).commit();
				ads();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				// Falls back to the first list entry and stores 0 without showing an ad.
				ringtone.setSelection(0);
				prefs.edit().putInt(PRefsSettings.RINGTONE, 0).commit();
			}

		});
	}

	/**
	 * Each row's URI is formed as collection URI + "/" + id, so a collection "X" with id "12"
	 * gives "X/12". The alarm screen builds its list the same way, so the saved position points at
	 * the same ringtone in both. Each call appends to the lists, and it is called once here.
	 */
	public void getRingtones() {

		RingtoneManager ringtoneManager = new RingtoneManager(this);

		ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
		Cursor cursor = ringtoneManager.getCursor();

		while (cursor.moveToNext()) {

			String ringtoneTitle = cursor
					.getString(RingtoneManager.TITLE_COLUMN_INDEX);
			String collectionUri = cursor
					.getString(RingtoneManager.URI_COLUMN_INDEX);
			String ringtoneId = cursor
					.getString(RingtoneManager.ID_COLUMN_INDEX);

			Uri ringtoneURI = Uri.parse(collectionUri + "/"
					+ ringtoneId);

			ringtonesUri.add(ringtoneURI);
			ringtonesNames.add(ringtoneTitle);
		}
	}
}
