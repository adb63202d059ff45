package us.miretra.funnythings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

/**
 * Promotion of another app: shows its downloaded image, and accepting opens its store page.
 */
public class MyAdvertising {

	public void showDialog(final Activity activity, final String packageName, Bitmap image) {
		ImageView imageView = new ImageView(activity);
		imageView.setImageBitmap(image);
		new AlertDialog.Builder(activity)
				.setView(imageView)
				.setPositiveButton("Install",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								openStorePage(activity, packageName);
							}
						}).setNegativeButton("No, thanks", null).show();
	}

	/** Opens market://details?id=packageName; without a store app nothing opens. */
	static void openStorePage(Activity activity, String packageName) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://details?id=" + packageName));
			activity.startActivity(i);
		} catch (Exception ex) {
		}
	}
}
