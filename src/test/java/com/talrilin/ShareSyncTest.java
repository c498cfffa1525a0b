/*
 * Checks the share database: the login fills it with every share of Alice's groups, ServiceUtils'
 * periodic sync applies server-side adds and deletes only while the per-user tips preference is
 * on, and the helpers under them work as expected (format_list paging, filter URLs, per-user
 * response times, share_db_action). Changes reach screens through the static Utils.update_list;
 * each test that registers a listener removes it in a finally block, so a failed assertion still
 * unregisters it. Server-side changes are made through CloudServer's phone endpoints, the way a
 * phone would make them.
 */
package com.talrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.alibaba.fastjson.JSON;
import com.talrilin.activity.GroupShareActivity;
import com.talrilin.activity.ShareTimeLineActivity;
import com.talrilin.activity.entry.GroupShare;
import com.talrilin.db.ShareEntry;
import com.talrilin.db.ShareEntryDao;
import com.talrilin.utils.ActionCallImpl;
import com.talrilin.utils.HttpUtils;
import com.talrilin.utils.UpdateCallBack;
import com.talrilin.utils.Utils;

import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.CloudServer;

/** Job 8 and issue 3: the share database filled by the login, kept by the background sync; the rules under them. */
@RunWith(StandInRunner.class)
public class ShareSyncTest {
	/**
	 * The tips switch is kept per user, so the key ends with Alice's id.
	 */
	static final String TIPS = "msg_tip_" + HomeTest.ALICE;

	/**
	 * Proxy.NO_PROXY calls CloudServer's phone endpoint directly instead of through the JVM proxy
	 * the runner sets; returns the "id" of the JSON answer.
	 */
	static String phone(String call) throws Exception {
		try (InputStream in = new URL(CloudServer.get().url() + "phone/" + call).openConnection(Proxy.NO_PROXY).getInputStream()) {
			return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("id");
		}
	}

	static Set<String> timelineIds(ShareTimeLineActivity timeline) {
		GridView grid = timeline.findViewById(R.id.activity_share_timeline_gridview);
		Set<String> ids = new HashSet<>();
		// The adapter stays null until the timeline has loaded, in which case the set is empty.
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			ShareEntry e = (ShareEntry) grid.getAdapter().getItem(i);
			// Only entries whose isIsfocusable is true are counted as shown.
			if (e.isIsfocusable()) ids.add(e.getId());
		}
		return ids;
	}

	/** Family's entries on the server but notes.pdf: a timeline shows no documents. */
	static Set<String> familyPicturesAndVideos() {
		Set<String> ids = new HashSet<>(CloudServer.get().shareIds("175056"));
		// Drops notes.pdf by its id; the assertion also fails if the server no longer holds it.
		assertTrue(ids.remove("3000005"));
		return ids;
	}

	static int aliceShares() {
		int visible = 0; // Alice's groups are 175056 to 175063
		// Sums the shares of each of the eight group ids, the count the login's sync must store.
		for (int g = 175056; g <= 175063; g++) visible += CloudServer.get().shareIds(String.valueOf(g)).size();
		return visible;
	}

	@Test
	public void loginStoresSharesAndTheServiceSyncsChangesOnlyWhileTipsAreOn() throws Exception {
		GroupShareActivity home = HomeTest.home(Flow.NAME, Flow.PASSWORD).get();
		MainApp app = (MainApp) home.getApplication();
		ShareEntryDao dao = app.getShareEntryDao();
		ActionCallImpl call = new ActionCallImpl(app);
		assertEquals(aliceShares(), dao.count());
		// After the login's full sync, groupshared needs no slow sync any more.
		assertFalse(call.isSlowSyncOfType("groupshared"));
		// The first Family share is in the database now and will be deleted on the server below.
		String gone = CloudServer.get().shareIds("175056").get(0);
		assertTrue(call.isExist(dao.load(gone)));

		GroupShare family = new GroupShare();
		family.setId("175056");
		ShareTimeLineActivity timeline = Flow.open(ShareTimeLineActivity.class, new Intent().putExtra("group", family));
		Flow.until("the timeline", () -> timelineIds(timeline).equals(familyPicturesAndVideos()));
		int[] told = {0};
		// Counts notifications to the screens' update listeners.
		UpdateCallBack listener = () -> told[0]++;
		Utils.update_list.add(listener);
		try {
			// Tips are off before the service starts, so its first run must leave the database
			// alone.
			app.getPreferences().edit().putBoolean(TIPS, false).commit();
			String added = JSON.parseObject(Flow.phone("share?action=add&groupid=175056&login=" + Flow.NAME + "&name=new.jpg")).getString("id");
			Flow.phone("share?action=delete&id=" + gone);
			// Builds the service from the intent the app started, the one the login queued.
			ServiceController<ServiceUtils> service = Robolectric.buildService(ServiceUtils.class,
					shadowOf(app).getNextStartedService()).create();
			Flow.idleFor(16500); // the first run, at 15 s, with tips off
			// Neither the add nor the delete was applied, and no listener was told.
			assertNull(dao.load(added));
			assertNotNull(dao.load(gone));
			assertEquals(0, told[0]);

			app.getPreferences().edit().putBoolean(TIPS, true).commit(); // the next run, 8 s later
			// With tips on, the next run applies both the add and the delete.
			Flow.until("the sync", () -> dao.load(added) != null && dao.load(gone) == null);
			Flow.until("the toast", () -> "群组有图片或视频更新，请注意查看".equals(ShadowToast.getTextOfLatestToast()));
			Flow.until("the timeline's refresh", () -> timelineIds(timeline).equals(familyPicturesAndVideos()));
			// Both changes together caused exactly one notification.
			assertEquals(1, told[0]);
			service.destroy();
		} finally {
			Utils.update_list.remove(listener);
		}
	}

	@Test
	public void slowSyncPagesOnPastItsPageSize() {
		MainApp app = (MainApp) RuntimeEnvironment.getApplication();
		boolean[] ok = {false};
		HttpUtils.getInstance().rxlogin(new ActionCallImpl(app) {
			@Override
			public String getUserName() {
				return Flow.NAME;
			}

			@Override
			public String getUserPwd() {
				return Flow.PASSWORD;
			}

			@Override
			public long getShareLimitFragment() {
				return 2;
			}

			@Override
			public void ok() {
				ok[0] = true;
			}
		});
		Flow.until("the login's sync", () -> ok[0]);
		assertEquals(aliceShares(), app.getShareEntryDao().count());
	}

	@Test
	public void formatListMakesPagesOfSix() {
		List<GroupShare> groups = new ArrayList<>();
		for (int i = 0; i < 13; i++) groups.add(new GroupShare());
		List<List<GroupShare>> pages = new ArrayList<>();
		// 13 groups split into pages of six: 6, 6 and the 1 left over.
		new Utils().format_list(groups, pages);
		assertEquals(3, pages.size());
		assertEquals(groups.subList(0, 6), pages.get(0));
		assertEquals(groups.subList(6, 12), pages.get(1));
		assertEquals(groups.subList(12, 13), pages.get(2));
	}

	@Test
	public void filterUrlsAreTheLoginAndTheScanPoll() {
		ActionCallImpl call = new ActionCallImpl((MainApp) RuntimeEnvironment.getApplication());
		// The login and the scan poll are filter URLs, which the token interceptor leaves out of
		// renewal.
		assertTrue(call.isFilterUrl("http://cloud.example/sapi/login?action=login&login=a"));
		assertTrue(call.isFilterUrl("http://cloud.example/tdc4TvServet"));
		// Other API calls are not filtered and so still get a renewal on 401.
		assertFalse(call.isFilterUrl("http://cloud.example/sapi/groupshared?action=get"));
	}

	@Test
	public void responseTimeIsKeptPerTypeAndUserAndEndsTheSlowSync() {
		MainApp app = (MainApp) RuntimeEnvironment.getApplication();
		ActionCallImpl call = new ActionCallImpl(app);
		// Response times are stored per user, so the userid set here is part of the key.
		app.getPreferences().edit().putString("userid", "7").commit();
		// With no stored time a type needs a slow sync and its fast-sync start is "0".
		assertTrue(call.isSlowSyncOfType("groupshared"));
		assertEquals("0", call.getFastSyncTimeFrom("groupshared"));
		// Storing 123 under groupshared_responsetime-7 ends the slow sync for groupshared only;
		// picture stays slow.
		call.returnSyncResponseTime("groupshared", "123");
		assertEquals("123", app.getPreferences().getString("groupshared_responsetime-7", null));
		assertEquals("123", call.getFastSyncTimeFrom("groupshared"));
		assertFalse(call.isSlowSyncOfType("groupshared"));
		assertTrue(call.isSlowSyncOfType("picture"));
		app.getPreferences().edit().putString("userid", "8").commit();
		// User 8 has no stored time, so the same type needs a slow sync again.
		assertTrue(call.isSlowSyncOfType("groupshared"));
	}

	@Test
	public void shareDbActionStoresWithMediaUrlAndDeletesByIdTellingListeners() {
		MainApp app = (MainApp) RuntimeEnvironment.getApplication();
		ShareEntry a = new ShareEntry("41", "a.jpg", "sapi/a", null, "1714521600000", "175056", "1", "2", "A");
		ShareEntry b = new ShareEntry("42", "b.mp4", "sapi/b", null, "1714521600000", "175057", "1", "2", "A");
		int[] told = {0};
		UpdateCallBack listener = () -> told[0]++;
		Utils.update_list.add(listener);
		try {
			assertTrue(Utils.getInstance().share_db_action(1, Arrays.asList(a, b), null, app, "http://m/"));
			assertEquals("http://m/sapi/a", app.getShareEntryDao().load("41").getUrl2());
			// One notification for the whole batch of two.
			assertEquals(1, told[0]);
			// Storing the already-stored entry again returns false and notifies nobody.
			assertFalse(Utils.getInstance().share_db_action(1, Arrays.asList(a), null, app, "http://m/"));
			assertEquals(1, told[0]);
			// Mode 0 deletes by the Long ids only; entry 42 stays and listeners are told once
			// more.
			assertTrue(Utils.getInstance().share_db_action(0, null, Arrays.asList(41L), app, null));
			assertNull(app.getShareEntryDao().load("41"));
			assertNotNull(app.getShareEntryDao().load("42"));
			assertEquals(2, told[0]);
		} finally {
			Utils.update_list.remove(listener);
		}
	}
}
