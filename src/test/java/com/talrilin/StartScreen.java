package com.talrilin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The start: MainApp and one screen under Robolectric, against the stand-in server. Prints the texts the
 * screen shows and saves a PNG of it to target/screen-NAME.png.
 * mvn -q test -Dtest=StartScreen [-Dscreen=SettingActivity]
 */
@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
public class StartScreen {

	@Test
	public void start() throws Exception {
		String name = System.getProperty("screen", "Login2Activity");
		Class<?> screen = Class.forName((name.contains(".") ? "" : "com.talrilin.activity.") + name);
		Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen " + name + ":");
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Fresco fades a picture in over 300 ms from its first draw; the clock moves on without running the screen's messages.
		root.draw(new Canvas(bitmap));
		ShadowSystemClock.advanceBy(Duration.ofMillis(300));
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen-" + screen.getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
