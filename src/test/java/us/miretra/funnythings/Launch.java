/*
 * Resolves the main activity from the package manager's launch intent instead of naming a class,
 * builds it with that intent, and reads its title, info text and the saved running flag for the
 * printout.
 */
package us.miretra.funnythings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app under Robolectric as Android's launcher does, prints the launcher
 * screen and saves its picture to target/launcher.png. Run with: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
		// Runs work posted during startup so the printed text and the picture show the settled
		// screen.
		shadowOf(Looper.getMainLooper()).idle();

		boolean running = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getBoolean("running", false);
		System.out.println(activity.getTitle() + ": " + ((TextView) activity.findViewById(R.id.screeninfo)).getText());
		System.out.println("Clap detection: " + (running ? "ON" : "OFF"));

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and the decor view spans the whole
		// window.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// PNG is lossless, so the quality 100 has no effect; the target directory must already
		// exist or opening the stream fails.
		try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: target/launcher.png");
	}
}
