package us.miretra.funnythings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Asks the user to rate the app. Rating opens its store page and sets "rating" false, so the
 * launcher shows the prompt no more.
 */
public class MyRatingRequest {

	public void showDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("Rate " + activity.getString(R.string.app_name))
				.setMessage("Do you like this app? Please rate it.")
				.setPositiveButton("Rate",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								activity.getSharedPreferences(activity.getPackageName(),
										Context.MODE_PRIVATE).edit()
										.putBoolean("rating", false).commit();
								MyAdvertising.openStorePage(activity, activity.getPackageName());
							}
						}).setNegativeButton("Later", null).show();
	}
}
