/*
 * Tests the older login screens, LoginActivity and Login_BackupActivity, against the server. The
 * cases are typed-password login, a remembered login that fails and falls back to the typed
 * password, scan login by device id, and push login over MQTT, including a second open of the
 * screen. passwordLogin fills and sends the form and returns the started activity's intent, which
 * LoginTest.assertAliceHome checks. Flow.phone makes the server act for the phone side by adding
 * or deleting shares, scanning, or pushing a login.
 */
package com.talrilin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.talrilin.activity.LoginActivity;
import com.talrilin.activity.Login_BackupActivity;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stub.cloud.CloudServer;

/** The AQuery login screens of other versions: LoginActivity and Login_BackupActivity (push login). */
@RunWith(StandInRunner.class)
public class LoginOtherVersionsTest {

	static <T extends Activity> Intent passwordLogin(Class<T> screen) {
		T login = Robolectric.buildActivity(screen).setup().get();
		((EditText) login.findViewById(R.id.activity_login_username)).setText(Flow.NAME);
		((EditText) login.findViewById(R.id.activity_login_password)).setText(Flow.PASSWORD);
		login.findViewById(R.id.activity_login_btn_sure).performClick();
		return Flow.nextStarted();
	}

	@Test
	public void loginActivitySlowSyncsThenFastSyncsAndGoesHome() throws Exception {
		LoginTest.assertAliceHome(passwordLogin(LoginActivity.class));

		// Only the fast sync (changes since the saved responsetime) also drops a deleted share.
		Flow.phone("share?action=add&groupid=175056&login=" + Flow.NAME + "&name=new.jpg");
		// Deletes the first share of group 175057, so the second login has a deletion to pick up.
		Flow.phone("share?action=delete&id=" + CloudServer.get().shareIds("175057").get(0));
		// Logging in a second time on the same screen must still reach the expected home after the
		// server's data changed.
		LoginTest.assertAliceHome(passwordLogin(LoginActivity.class));
	}

	@Test
	public void failedRememberedLoginTakesTheTypedPassword() {
		LoginTest.assertAliceHome(LoginTest.staleRememberedLogin(LoginActivity.class));
		LoginTest.assertAliceHome(LoginTest.staleRememberedLogin(Login_BackupActivity.class));
	}

	@Test
	public void loginActivityScanLogin() throws Exception {
		Robolectric.buildActivity(LoginActivity.class).setup();
		// The screen saves device_id in preferences when it is created; the scan call names that
		// id so the login goes to this device.
		String deviceid = LoginTest.app().getPreferences().getString("device_id", null);
		Flow.phone("scan?deviceid=" + deviceid + "&login=" + Flow.NAME);
		LoginTest.assertAliceHome(Flow.nextStarted());
	}

	@Test
	public void backupPasswordLogin() {
		LoginTest.assertAliceHome(passwordLogin(Login_BackupActivity.class));
	}

	@Test
	public void backupPushLoginOverMqttOnEachOpen() throws Exception {
		for (int open = 1; open <= 2; open++) { // the screen closed and opened again in the same process
			ActivityController<Login_BackupActivity> screen = Robolectric.buildActivity(Login_BackupActivity.class).setup();
			String deviceid = LoginTest.app().get_device_id();
			// The topic field of the app's MqttUtils is read by reflection; it is set once the
			// screen has subscribed.
			Flow.until("the push topic", () -> ReflectionHelpers.getField(LoginTest.app().getMqttUtils(), "topic") != null);
			Flow.idleFor(500); // the phone's push comes a moment later, once the topic is subscribed
			String answer = Flow.phone("pushlogin?deviceid=" + deviceid + "&login=" + Flow.NAME);
			LoginTest.assertAliceHome(Flow.nextStarted());
			// The push call's answer is the failure message, so a wrong name shows what the server
			// replied.
			assertEquals(answer, Flow.NAME, LoginTest.app().getPreferences().getString("name", null));
			screen.pause().stop().destroy();
			// Removing the saved name means the second round's check proves a new push login, not
			// a leftover value from the first.
			LoginTest.app().getPreferences().edit().remove("name").commit();
		}
	}

	@Test
	public void backupPushLoginWhenOpenedAgainBeforeTheFirstCloses() throws Exception {
		Robolectric.buildActivity(Login_BackupActivity.class).setup();
		Object push = LoginTest.app().getMqttUtils();
		Flow.until("the push topic", () -> ReflectionHelpers.getField(push, "topic") != null);
		// Keeps the first MQTT client; the wait below ends only when the field holds a different
		// client that is also connected.
		Object first = ReflectionHelpers.getField(push, "client");
		Robolectric.buildActivity(Login_BackupActivity.class).setup(); // the same MqttUtils connects again
		Flow.until("the new connection", () -> ReflectionHelpers.getField(push, "client") != first
				&& ((MqttAndroidClient) ReflectionHelpers.getField(push, "client")).isConnected());
		Flow.idleFor(500);
		Flow.phone("pushlogin?deviceid=" + LoginTest.app().get_device_id() + "&login=" + Flow.NAME);
		LoginTest.assertAliceHome(Flow.nextStarted());
	}
}
