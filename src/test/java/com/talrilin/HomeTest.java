/*
 * Robolectric tests of the home screen, reached through a real login. They cover the groups grid
 * split into pages, focus highlighting, the settings and quit buttons, opening a group's detail
 * screen and its three actions, a disabled account's dialog, and the settings screen's per-user
 * tip choice. Most tests start from home(), which drives the login screen, opens
 * GroupShareActivity with the intent that login started, and runs the main looper until the group
 * pages are laid out. The helpers read texts, image resource ids and freshly built item views.
 */
package com.talrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrilin.activity.GroupDetailActivity;
import com.talrilin.activity.GroupShareActivity;
import com.talrilin.activity.MemberManager2Activity;
import com.talrilin.activity.SettingActivity;
import com.talrilin.activity.ShareTimeLineActivity;
import com.talrilin.activity.entry.GroupShare;
import com.talrilin.dialog.GroupEnableDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 6, 7, 9, 10, 15: home, opening a group, settings, group detail, quit. */
@RunWith(StandInRunner.class)
public class HomeTest {
	/**
	 * The user id these tests expect for the Flow.NAME login: groups whose userid equals it count
	 * as the user's own, and the tip preference key ends with it.
	 */
	static final String ALICE = "20000831543";

	/** Logs in from the launcher and opens home with the login's intent, its delayed set-up run. */
	static ActivityController<GroupShareActivity> home(String name, String pwd) {
		Flow.login(name, pwd);
		ActivityController<GroupShareActivity> c = Robolectric.buildActivity(GroupShareActivity.class, Flow.nextStarted()).setup();
		// The total-pages text stays empty until the groups arrive; each check also moves the
		// looper clock 60 ms so that home's delayed posts can run.
		Flow.until("groups shown", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
			return ((TextView) c.get().findViewById(R.id.activity_groupshare_total)).getText().length() > 0;
		});
		// A further 200 ms of looper time lets the rest of the delayed set-up run before tests
		// inspect focus and highlights.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return c;
	}

	static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	static int pictureOf(View v) {
		// Returns the resource id that the ImageView's drawable was created from, so pictures are
		// compared by their R.drawable ids.
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Builds a fresh item view of the highlight grid at position i and returns its image's
	 * visibility, where VISIBLE marks the highlighted position.
	 */
	static int light(GroupShareActivity home, int i) {
		GridView row = home.findViewById(R.id.activity_groupshare_f_grid);
		return row.getAdapter().getView(i, null, row).findViewById(R.id.lay_grid_item2_image).getVisibility();
	}

	/**
	 * Page i is the i-th child view of the ViewPager, so this only finds pages that the pager has
	 * already created.
	 */
	static GridView page(GroupShareActivity home, int i) {
		return ((ViewPager) home.findViewById(R.id.view_pager)).getChildAt(i).findViewById(R.id.lay_groupshare_item_gridview);
	}

	@Test
	public void homeShowsAccountGroupPagesFocusAndRunsTheService() {
		ActivityController<GroupShareActivity> c = home(Flow.NAME, Flow.PASSWORD);
		GroupShareActivity home = c.get();
		// Creating home must have started the ServiceUtils service.
		assertEquals(ServiceUtils.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// 8 groups shown as 6 on the first page and 2 on the second, with position 1 of 2 pages.
		assertEquals("群组数量 8个", text(home, R.id.activity_groupshare_count));
		assertEquals(Flow.NAME, text(home, R.id.activity_groupshare_account));
		assertEquals("1", text(home, R.id.activity_groupshare_curpos));
		assertEquals("2", text(home, R.id.activity_groupshare_total));
		assertEquals(6, page(home, 0).getCount());
		assertEquals(2, page(home, 1).getCount());
		// each group's name, the user's own groups with the other picture
		GridView grid = page(home, 0);
		for (int i = 0; i < grid.getCount(); i++) {
			GroupShare g = (GroupShare) grid.getItemAtPosition(i);
			View item = grid.getAdapter().getView(i, null, grid);
			assertEquals(g.getName(), text(item.findViewById(R.id.entry_gridview_item_name)));
			// Groups owned by ALICE must show xiangce2, and every other group must show xiangce.
			assertEquals(ALICE.equals(g.getUserid()) ? R.drawable.xiangce2 : R.drawable.xiangce,
					pictureOf(item.findViewById(R.id.entry_gridview_imageview)));
		}
		// the highlight row marks the focused first group
		assertTrue(grid.hasFocus());
		assertEquals(View.VISIBLE, light(home, 0));
		assertEquals(View.INVISIBLE, light(home, 1));
		// settings and quit change picture and colour on focus
		assertTrue(home.findViewById(R.id.activity_groupshare_setting).requestFocus());
		assertEquals(R.drawable.set2, pictureOf(home.findViewById(R.id.activity_groupshare_setting_img)));
		assertEquals(home.getResources().getColor(R.color.group_btn_focus),
				((TextView) home.findViewById(R.id.activity_groupshare_setting_txt)).getCurrentTextColor());
		assertTrue(home.findViewById(R.id.activity_groupshare_quit).requestFocus());
		assertEquals(R.drawable.set, pictureOf(home.findViewById(R.id.activity_groupshare_setting_img)));
		assertEquals(R.drawable.quit2, pictureOf(home.findViewById(R.id.activity_groupshare_quit_img)));
		// Tearing home down must stop the same service it started.
		c.pause().stop().destroy();
		assertEquals(ServiceUtils.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void disabledAccountShowsServerMessageAndOkClosesIt() {
		// Logs in with the carol account; opening its first group must bring up GroupEnableDialog
		// with the server's message instead of a new screen.
		GroupShareActivity home = home("carol", "carol123").get();
		GridView grid = page(home, 0);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Flow.until("the dialog", () -> ShadowDialog.getLatestDialog() instanceof GroupEnableDialog);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("您的群组分享功能已被停用，请联系客服", text(d.findViewById(R.id.dialog_group_enable_message)));
		d.findViewById(R.id.dialog_group_enable_ok).performClick();
		assertFalse(d.isShowing());
		// No activity may start once the dialog is closed, so the refused click must not fall
		// through to the detail screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void enabledGroupOpensDetailWithNameQrAndItsThreeActions() {
		GroupShareActivity home = home(Flow.NAME, Flow.PASSWORD).get();
		GridView grid = page(home, 0);
		// The second group is used; its name and id are then checked against what the detail
		// screen and the screens after it receive.
		GroupShare group = (GroupShare) grid.getItemAtPosition(1);
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		Intent intent = Flow.nextStarted();
		assertEquals(GroupDetailActivity.class.getName(), intent.getComponent().getClassName());
		GroupDetailActivity detail = Flow.open(GroupDetailActivity.class, intent);
		assertEquals(group.getName(), text(detail, R.id.activity_groupdetail_name));
		assertNotNull(((ImageView) detail.findViewById(R.id.activity_groupdetail_qr)).getDrawable());
		// The name row must open the timeline and the member row must open MemberManager2Activity,
		// each with the same group as the Serializable "group" extra; the quit row must finish the
		// detail screen.
		detail.findViewById(R.id.activity_groupdetail_name_lay).performClick();
		Intent timeline = Flow.nextStarted();
		assertEquals(ShareTimeLineActivity.class.getName(), timeline.getComponent().getClassName());
		assertEquals(group.getId(), ((GroupShare) timeline.getSerializableExtra("group")).getId());
		detail.findViewById(R.id.activity_groupdetail_member_lay).performClick();
		Intent members = Flow.nextStarted();
		assertEquals(MemberManager2Activity.class.getName(), members.getComponent().getClassName());
		assertEquals(group.getId(), ((GroupShare) members.getSerializableExtra("group")).getId());
		detail.findViewById(R.id.activity_groupdetail_quit_lay).performClick();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void groupDetailOpenedWithoutAGroupShowsItsQr() {
		// A bare Intent with no "group" extra must still produce the QR image.
		GroupDetailActivity detail = Flow.open(GroupDetailActivity.class, new Intent());
		assertNotNull(((ImageView) detail.findViewById(R.id.activity_groupdetail_qr)).getDrawable());
	}

	@Test
	public void quitForgetsRememberMeAndClosesHome() {
		GroupShareActivity home = home(Flow.NAME, Flow.PASSWORD).get();
		MainApp app = (MainApp) home.getApplication();
		// Setting login_remember first shows that the quit click removes the key itself, not just
		// a value left unset.
		app.getPreferences().edit().putBoolean("login_remember", true).commit();
		home.findViewById(R.id.activity_groupshare_quit).performClick();
		assertFalse(app.getPreferences().contains("login_remember"));
		assertTrue(home.isFinishing());
	}

	@Test
	public void settingsShowVersionAndStoreTipsPerUser() {
		GroupShareActivity home = home(Flow.NAME, Flow.PASSWORD).get();
		MainApp app = (MainApp) home.getApplication();
		home.findViewById(R.id.activity_groupshare_setting).performClick();
		Intent intent = Flow.nextStarted();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		SettingActivity settings = Flow.open(SettingActivity.class, intent);
		// The settings screen must show this exact version text.
		assertEquals("v1.4.2", text(settings, R.id.activity_setting_version));
		// home turned this user's tips on: that choice is shown and focused
		assertEquals(View.VISIBLE, settings.findViewById(R.id.activity_setting_tip_img_true).getVisibility());
		assertTrue(settings.findViewById(R.id.activity_setting_tip_lay_true).isFocused());
		settings.findViewById(R.id.activity_setting_tip_lay_false).performClick();
		// The default true in getBoolean makes a missing key fail, so the "off" click must really
		// store false under msg_tip_ plus the user id.
		assertFalse(app.getPreferences().getBoolean("msg_tip_" + ALICE, true));
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.activity_setting_tip_img_true).getVisibility());
	}
}
