/*
 * Drives a launch and records what each screen shows. It starts StartActivity, advances the clock
 * 2 s so the splash's delayed start fires, and starts MainActivity from the intent that the splash
 * queued. It then polls until a dialog appears. Each view is laid out at 480×800, its visible
 * texts are printed, and it is drawn to a PNG. NATIVE graphics mode is needed for the drawing to
 * produce real pixels.
 */
package com.cyveren.ingredientspedia;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The launch example (README): plays the host's part. Robolectric creates App; this starts
 * StartActivity with the server stand-in running, waits out the splash, follows its intent into
 * MainActivity, and for each screen prints the texts it shows and saves a picture under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample extends JobTestBase {

	@Test
	public void launch() throws Exception {
		StartActivity splash = start(StartActivity.class, new Intent(Intent.ACTION_MAIN));
		show(splash, "target/launch-1-start.png");
		// 2000 ms is the delay after which LaunchTest expects the splash to open MainActivity.
		idleFor(2000);
		MainActivity main = start(MainActivity.class, nextStarted(splash));
		idleUntil("server's notice", () -> {
			// Each poll moves the clock 500 ms so that delayed posts can run. Without this, a
			// notice scheduled for later would never appear and the wait would time out.
			idleFor(500);
			return latestDialog() != null;
		});
		show(main.getWindow().getDecorView(), "MainActivity", "target/launch-2-main.png");
		show(latestDialog().getWindow().getDecorView(), "notice dialog", "target/launch-3-notice.png");
	}

	private static void show(Activity activity, String png) throws Exception {
		show(activity.getWindow().getDecorView(), activity.getClass().getSimpleName(), png);
	}

	private static void show(View decor, String name, String png) throws Exception {
		// The views are measured and laid out explicitly so they have a fixed 480×800 size that
		// matches the bitmap. Without this, the decor view may have no size and draw nothing.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		System.out.println("== " + name);
		printTexts(decor);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The paths are relative to the working directory, so the target folder must already exist
		// or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream(png)) {
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		System.out.println("   picture: " + png);
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE is skipped together with all of its children, so texts inside
		// a hidden container are not printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and EditTexts are TextViews too, so their labels and contents are printed as
		// well.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
