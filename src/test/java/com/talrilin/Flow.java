package com.talrilin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.talrilin.activity.GroupShareActivity;
import com.talrilin.activity.Login2Activity;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.cloud.CloudServer;

/** Steps of the app as a user takes them, and waiting for the app's background work. */
public final class Flow {

	public static final String NAME = "user@mail.example";
	public static final String PASSWORD = "PASSWORD_PLACEHOLDER";

	private Flow() {
	}

	/** Runs the main looper until the condition holds (the app works on Rx threads and posts back). */
	public static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Runs the main looper for a while, for checks that something does not happen. */
	public static void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
	}

	/** Moves the main looper's clock on, running what falls due. */
	public static void tick(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A call of the phone's side on the stand-in server (phone/...); its answer's text. */
	public static String phone(String call) throws IOException {
		try (InputStream in = new URL(CloudServer.get().url() + "phone/" + call).openConnection(Proxy.NO_PROXY)
				.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The next activity that the app started, waited for. */
	public static Intent nextStarted() {
		Intent[] next = new Intent[1];
		until("an activity to start", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity()) != null);
		return next[0];
	}

	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		return controller.get();
	}

	/** The launcher screen with the password typed in and sent. */
	public static Login2Activity login(String name, String password) {
		Login2Activity login = Robolectric.buildActivity(Login2Activity.class).setup().get();
		((EditText) login.findViewById(R.id.activity_login_username)).setText(name);
		((EditText) login.findViewById(R.id.activity_login_password)).setText(password);
		login.findViewById(R.id.activity_login_btn_sure).performClick();
		return login;
	}

	/** Logs in from the launcher and opens the home screen with what the login hands it. */
	public static GroupShareActivity home(String name, String password) {
		login(name, password);
		Intent intent = nextStarted();
		assertNotNull(intent.getComponent());
		return open(GroupShareActivity.class, intent);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
