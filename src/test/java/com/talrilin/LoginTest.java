/*
 * Drives Login2Activity under Robolectric against CloudServer by each way in: typed password,
 * remembered credentials, a phone scan, and the update dialog raised at start. Successful paths
 * end with Flow.nextStarted returning the intent the screen started, and assertAliceHome checks
 * that it opens GroupShareActivity with Alice's eight groups and that the share database holds
 * every share of those groups. Preferences are written before an activity is built, because the
 * screen acts on them during setup. app() is also used by LoginRulesTest to reach the MainApp of
 * the current test.
 */
package com.talrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talrilin.activity.GroupShareActivity;
import com.talrilin.activity.Login2Activity;
import com.talrilin.activity.entry.GroupShare;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.CloudServer;

/** The launcher Login2Activity: password, remember me, QR scan and version update. */
@RunWith(StandInRunner.class)
public class LoginTest {

	/**
	 * The application Robolectric built for this test, which the manifest makes a MainApp.
	 */
	static MainApp app() {
		return (MainApp) RuntimeEnvironment.getApplication();
	}

	@SuppressWarnings("unchecked")
	static void assertAliceHome(Intent intent) {
		assertEquals(GroupShareActivity.class.getName(), intent.getComponent().getClassName());
		List<GroupShare> groups = (List<GroupShare>) intent.getSerializableExtra("list");
		// Eight groups in the list, and the count is passed as the string "8", not as an int
		// extra.
		assertEquals(8, groups.size());
		assertEquals("8", intent.getStringExtra("count"));
		// The avatar URL is built on MainApp.server, which the runner points at CloudServer before
		// the app starts.
		assertTrue(intent.getStringExtra("avator").startsWith(MainApp.server + "sapi/media/face?action=download"));
		int shares = 0;
		for (GroupShare g : groups) {
			// Each group handed home must really include Alice's user id, the same id checked in
			// preferences after a scan login.
			assertTrue(CloudServer.get().isMember(g.getId(), "20000831543"));
			// Sums the server's shares over the groups; for example groups holding 3 and 2 shares
			// mean 5 rows are expected in the DAO.
			shares += CloudServer.get().shareIds(g.getId()).size();
		}
		// ActionCallImpl.returnShares stored the slow sync of Alice's groups.
		assertEquals(shares, app().getShareEntryDao().count());
	}

	/** Remembered credentials that no longer work: the form comes back and takes the typed password. */
	static Intent staleRememberedLogin(Class<? extends Activity> screen) {
		// A wrong saved password with remember on makes the screen try the login by itself at
		// start, and fail.
		app().getPreferences().edit().putString("name", Flow.NAME).putString("password", "old")
				.putBoolean("login_remember", true).commit();
		// Clears earlier toasts so an old 401 toast cannot satisfy the wait below.
		ShadowToast.reset();
		Activity login = Robolectric.buildActivity(screen).setup().get();
		// Only after the automatic login fails is the form usable; the typed password must then
		// replace the saved "old".
		Flow.until("the 401 toast", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) login.findViewById(R.id.activity_login_password)).setText(Flow.PASSWORD);
		login.findViewById(R.id.activity_login_btn_sure).performClick();
		// The intent of the screen the second, typed login started.
		return Flow.nextStarted();
	}

	@Test
	public void passwordLoginGoesHomeWithGroupsAndShares() {
		Flow.login(Flow.NAME, Flow.PASSWORD);
		assertAliceHome(Flow.nextStarted());
		// A successful login stores a non-empty token in preferences.
		assertTrue(app().getPreferences().getString("token", null).length() > 0);
	}

	@Test
	public void emptyFieldsAndWrongPasswordShowToastsAndTheForm() {
		// The name is checked first: with an empty name the password "x" is never looked at.
		Login2Activity login = Flow.login("", "x");
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		// A password of one space counts as missing, so it is trimmed before the check.
		Flow.login(Flow.NAME, " ");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		login = Flow.login(Flow.NAME, "wrong");
		View form = login.findViewById(R.id.activity_login_lay);
		// The wrong password's 401 comes back asynchronously; afterwards the form is shown again
		// and the progress view hidden.
		Flow.until("the 401 toast", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, form.getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.activity_login_pro).getVisibility());
	}

	@Test
	public void rememberMeLogsInByItselfOnTheNextStart() {
		Login2Activity login = Robolectric.buildActivity(Login2Activity.class).setup().get();
		View remember = login.findViewById(R.id.activity_login_remember);
		// One click both stores login_remember and swaps the button's background to the clicked
		// selector.
		remember.performClick();
		assertTrue(app().getPreferences().getBoolean("login_remember", false));
		assertEquals(R.drawable.login_remember_click_selector, shadowOf(remember.getBackground()).getCreatedFromResId());
		((EditText) login.findViewById(R.id.activity_login_username)).setText(Flow.NAME);
		((EditText) login.findViewById(R.id.activity_login_password)).setText(Flow.PASSWORD);
		login.findViewById(R.id.activity_login_btn_sure).performClick();
		// Takes the first login's home intent, so the next nextStarted sees only what the second
		// start opens.
		Flow.nextStarted();

		// A new start with no typing must log in from the saved name, password and remember flag.
		Robolectric.buildActivity(Login2Activity.class).setup();
		assertAliceHome(Flow.nextStarted());
	}

	@Test
	public void failedRememberedLoginTakesTheTypedPassword() {
		assertAliceHome(staleRememberedLogin(Login2Activity.class));
	}

	@Test
	public void scanLoginGoesHomeOnceThePhoneScans() throws Exception {
		Robolectric.buildActivity(Login2Activity.class).setup();
		// The device id the screen saved during setup; the phone's scan has to name it to log this
		// device in.
		String deviceid = app().getPreferences().getString("device_id", null);
		Flow.phone("scan?deviceid=" + deviceid + "&login=" + Flow.NAME);
		assertAliceHome(Flow.nextStarted());
		assertEquals("20000831543", app().getPreferences().getString("userid", null));
	}

	@Test
	public void newerVersionDialogDownloadsTheApkThenAsksToInstall() throws Exception {
		Login2Activity login = Robolectric.buildActivity(Login2Activity.class).setup().get();
		// The version check runs at start and answers asynchronously, so the test waits for the
		// dialog.
		Flow.until("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
		MaterialDialog update = (MaterialDialog) ShadowDialog.getLatestDialog();
		View lay = update.getCustomView();
		assertEquals("1.5.0", ((TextView) lay.findViewById(R.id.version_update_tip_ver_val)).getText().toString());
		assertTrue(((TextView) lay.findViewById(R.id.version_update_tip_size_val)).getText().length() > 0);
		assertTrue(((TextView) lay.findViewById(R.id.version_update_tip_cont_val)).getText().toString().contains("视频"));
		// The negative button is shown, so this update can be declined.
		assertTrue(update.getActionButton(DialogAction.NEGATIVE).getVisibility() == View.VISIBLE);

		update.getActionButton(DialogAction.POSITIVE).performClick();
		// The install intent only starts once the download has finished.
		Intent install = Flow.nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		Dialog progress = ShadowDialog.getLatestDialog();
		// A separate progress dialog replaced the update dialog during the download.
		assertTrue(progress != update && progress instanceof MaterialDialog);
		File apk = new File(install.getData().getPath());
		byte[] served;
		try (InputStream in = new URL(CloudServer.get().url() + "webclient/resources/clients/tv-1.5.0.apk").openStream()) {
			served = in.readAllBytes();
		}
		// The installed file has the served length, so the whole apk was written before install
		// was asked.
		assertEquals(served.length, apk.length());
	}
}
