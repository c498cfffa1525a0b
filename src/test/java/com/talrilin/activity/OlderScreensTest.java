/*
 * Exercises the older timeline screens (ShareTimeLine2, ShareTimeLine3 and ShareTimeLine_Backup)
 * and the two video play screens under Robolectric against the CloudServer backend, after a real
 * login through Flow. Shared helpers set the scene: onFamilyAndMusic opens one screen on the
 * groups 175056 and 175063 with touch mode off, syncPhoneChanges changes the server and runs the
 * background sync until a caller's condition holds, and surfaceCreated plays the platform's part
 * for a video surface. The video tests read private player fields by reflection (mMediaPlayer,
 * iscallback) and ask the server directly for stream status codes. ShadowMediaPlayer's media info
 * provider and MainApp.server are static, so a test that changes them leaves them changed.
 */
package com.talrilin.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.talrilin.Flow;
import com.talrilin.MainApp;
import com.talrilin.R;
import com.talrilin.ServiceUtils;
import com.talrilin.StandInRunner;
import com.talrilin.activity.entry.GroupShare;
import com.talrilin.db.ShareEntry;
import com.talrilin.utils.Utils;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import stub.cloud.CloudServer;

@RunWith(StandInRunner.class)
public class OlderScreensTest {

	/** The viewer that the click started, and the name of the entry it opens at. */
	static String viewerEntry() {
		// Flow.nextStarted supplies the intent that the click started, so this must run right
		// after the click and before any other start.
		SharePhotoViewActivity v = Flow.open(SharePhotoViewActivity.class, Flow.nextStarted());
		// The gallery field is filled in later than the screen's creation, so its selected item is
		// read only once it is set.
		Flow.until("the gallery", () -> v.gallery != null);
		return ((ShareEntry) v.gallery.getSelectedItem()).getName();
	}

	@Test
	public void olderTimelinesListTheGroupAndOpenTheViewerAtTheClickedEntry() {
		Flow.login(Flow.NAME, Flow.PASSWORD);
		// The login's next started intent carries the groups in its "list" extra, and the first of
		// them is Family.
		GroupShare family = ((List<GroupShare>) Flow.nextStarted().getSerializableExtra("list")).get(0);
		Intent intent = new Intent().putExtra("group", family);

		ShareTimeLine2Activity t2 = Flow.open(ShareTimeLine2Activity.class, intent);
		// Five rows means each day gets a row, including the day that holds only the PDF.
		assertEquals(5, t2.line.getChildCount()); // one row a day, the pdf's day too
		assertEquals("notes.pdf", t2.list.get(1).getName());
		// Rows are found through maptag, keyed by entry id, whose value is the view's tag.
		t2.line.findViewWithTag(t2.maptag.get(t2.list.get(1).getId())).performClick();
		assertEquals("notes.pdf", viewerEntry());

		ShareTimeLine3Activity t3 = Flow.open(ShareTimeLine3Activity.class, intent);
		// ShareTimeLine3 fills its ListView after the clock moves on, so the rows exist only after
		// this tick.
		Flow.tick(200);
		ListView days = t3.findViewById(R.id.activity_share_timeline_listview);
		assertEquals(5, days.getAdapter().getCount());
		// Child 2 is the third day row, and the next line checks that its day label reads 3.
		GridView day3 = days.getChildAt(2).findViewById(R.id.lay_timeline_item_gridview);
		assertEquals("3", ((TextView) days.getChildAt(2).findViewById(R.id.lay_timeline_item_day)).getText().toString());
		day3.performItemClick(day3.getChildAt(0), 0, 0);
		assertEquals("IMG_0004.png", viewerEntry());

		ShareTimeLine_BackupActivity tb = Flow.open(ShareTimeLine_BackupActivity.class, intent);
		Flow.until("the day rows", () -> { Flow.tick(100); return tb.line.getChildCount() > 0; });
		// One row fewer than ShareTimeLine2's five, because the day with only the PDF has no
		// picture or video.
		assertEquals(4, tb.line.getChildCount()); // pictures and videos only
		// Child 3 is the last, oldest day row, and it holds two cells; clicking the second opens
		// IMG_0001.jpg.
		GridView day1 = tb.line.getChildAt(3).findViewById(R.id.lay_timeline_item_gridview);
		assertEquals(2, day1.getChildCount());
		day1.performItemClick(day1.getChildAt(1), 1, 1);
		assertEquals("IMG_0001.jpg", viewerEntry());
	}

	/** Alice logged in on a TV (no touch mode), the screen open on Family and on the empty Music. */
	static <T extends android.app.Activity> List<T> onFamilyAndMusic(Class<T> screen) {
		Flow.login(Flow.NAME, Flow.PASSWORD);
		Flow.nextStarted();
		// With touch mode off, views can take focus on request, which the focus checks in the
		// ShareTimeLine2 test need.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
		// Family comes first in the list and Music second; every test below indexes them as 0 and
		// 1.
		return Arrays.asList(Flow.open(screen, TimelineTest.group("175056")), Flow.open(screen, TimelineTest.group("175063")));
	}

	/**
	 * The phone renames Family's newest entry (the same day), adds one to Family (a new day) and one to Music;
	 * the background service's sync tells the screens, which are waited for until shown.
	 */
	static void syncPhoneChanges(BooleanSupplier shown) throws Exception {
		// The three changes go to the server before the service starts, so its first sync picks
		// them all up.
		Flow.phone("share?action=update&id=3000006&name=IMG_0006b.jpg");
		Flow.phone("share?action=add&groupid=175056&login=" + Flow.NAME + "&name=new.jpg");
		Flow.phone("share?action=add&groupid=175063&login=" + Flow.NAME + "&name=song.jpg");
		// Only create is called on the service, and it is destroyed once the screens show the
		// changes so it stops syncing for the rest of the test.
		ServiceController<ServiceUtils> service = Robolectric.buildService(ServiceUtils.class).create();
		Flow.idleFor(15000); // the sync's first run
		// Each check moves the clock 50 ms, so the main thread's messages that post the refresh
		// get to run.
		Flow.until("the screens' refresh", () -> { Flow.tick(50); return shown.getAsBoolean(); });
		service.destroy();
	}

	@Test
	public void timeline2ShowsSyncedSharesAndRestoresFocusOnlyWhereACellHadIt() throws Exception {
		List<ShareTimeLine2Activity> t = onFamilyAndMusic(ShareTimeLine2Activity.class);
		// The focused cell is the one for entry 3000006, the entry the phone renames, so the test
		// can see whether focus survives the refresh.
		assertTrue(t.get(0).line.findViewWithTag(t.get(0).maptag.get("3000006")).requestFocus());
		// Family grows from 5 to 6 day rows because new.jpg lands on a new day, while the rename
		// stays on its day; Music goes from none to 1.
		syncPhoneChanges(() -> t.get(0).line.getChildCount() == 6 && t.get(1).line.getChildCount() == 1);
		assertEquals("new.jpg", t.get(0).list.get(0).getName());
		// The renamed entry is still under the same id in maptag, now with the new name.
		assertEquals("IMG_0006b.jpg", t.get(0).maptag.get("3000006").getEntry().getName());
		assertTrue(t.get(0).line.findViewWithTag(t.get(0).maptag.get("3000006")).isFocused());
		// Music had no focused cell, so no current view is set after the refresh.
		assertNull(t.get(1).curview);
		assertTrue(t.get(1).findViewById(R.id.activity_share_timeline_scrollview).isShown());
	}

	static ShareEntry first(View dayRow) {
		// The first cell's entry is read from the grid's adapter rather than its child views, so
		// it works whether or not the cells are laid out.
		return (ShareEntry) ((GridView) dayRow.findViewById(R.id.lay_timeline_item_gridview)).getAdapter().getItem(0);
	}

	@Test
	public void timeline3ShowsSyncedSharesInItsList() throws Exception {
		List<ShareTimeLine3Activity> t = onFamilyAndMusic(ShareTimeLine3Activity.class);
		ListView family = t.get(0).findViewById(R.id.activity_share_timeline_listview), music = t.get(1).findViewById(R.id.activity_share_timeline_listview);
		// Family goes from 5 to 6 day rows and Music from 0 to 1, as in the ShareTimeLine2 test.
		syncPhoneChanges(() -> family.getCount() == 6 && music.getCount() == 1);
		// ShareTimeLine3 draws its days in the ListView and leaves the line container empty.
		assertEquals(0, t.get(0).line.getChildCount());
		assertEquals("new.jpg", first(family.getChildAt(0)).getName());
		assertEquals("IMG_0006b.jpg", first(family.getChildAt(1)).getName());
		assertTrue(music.isShown());
		// Once Music has an entry, its empty-group text is hidden.
		assertFalse(t.get(1).findViewById(R.id.activity_share_timeline_line_tagtxt).isShown());
	}

	@Test
	public void timelineBackupShowsSyncedShares() throws Exception {
		List<ShareTimeLine_BackupActivity> t = onFamilyAndMusic(ShareTimeLine_BackupActivity.class);
		// Family goes from the 4 picture and video days to 5 with new.jpg's day.
		syncPhoneChanges(() -> t.get(0).line.getChildCount() == 5 && t.get(1).line.getChildCount() == 1);
		assertEquals("new.jpg", first(t.get(0).line.getChildAt(0)).getName());
		assertEquals("IMG_0006b.jpg", first(t.get(0).line.getChildAt(1)).getName());
		assertTrue(t.get(1).findViewById(R.id.activity_share_timeline_scrollview).isShown());
	}

	@Test
	public void timeline2PutsDaysAcrossAMonthEndNewestFirst() {
		// Two entries on either side of a month end, Feb 1 and the day before it, Jan 31.
		TimelineTest.db("7", "feb1.jpg", TimelineTest.FEB1, "jan31.jpg", TimelineTest.FEB1 - TimelineTest.DAY);
		ShareTimeLine2Activity t = Flow.open(ShareTimeLine2Activity.class, TimelineTest.group("7"));
		// The newest day, Feb 1, comes first even though its month differs from Jan 31's; tags use
		// unpadded month and day.
		assertEquals("2024-2-1", t.line.getChildAt(0).getTag());
	}

	@Test
	public void timelineBackupPutsNewDaysNewestFirst() {
		ShareTimeLine_BackupActivity t = Flow.open(ShareTimeLine_BackupActivity.class, TimelineTest.group("7"));
		// The screen opens on the empty group first, so its empty text shows before any rows
		// exist.
		Flow.until("the empty text", () -> { Flow.tick(100); return t.findViewById(R.id.activity_share_timeline_line_tagtxt).isShown(); });
		TimelineTest.db("7", "may1.jpg", TimelineTest.MAY1, "apr30.jpg", TimelineTest.MAY1 - TimelineTest.DAY);
		// Calling the update listener directly stands for the sync telling the screen, without
		// running the service.
		t.updateCallBack.ok();
		// Across the month end, May 1 still comes before Apr 30.
		assertEquals(Arrays.asList("2024-5-1", "2024-4-30"), Arrays.asList(t.line.getChildAt(0).getTag(), t.line.getChildAt(1).getTag()));
	}

	@Test
	public void timeline3DrawsGridsWithNoSelectionDropsAnEmptiedDayAndLeavesTheUpdateListWhenClosed() {
		TimelineTest.db("7", "a.jpg", TimelineTest.MAY1, "b.jpg", TimelineTest.MAY1 - TimelineTest.DAY);
		// In touch mode, grids do not select a cell when they are drawn.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a touch screen: no grid cell is selected
		ActivityController<ShareTimeLine3Activity> c = Robolectric.buildActivity(ShareTimeLine3Activity.class, TimelineTest.group("7")).setup();
		Flow.tick(200);
		View root = c.get().getWindow().getDecorView();
		// Drawing the window once takes the grids through their draw path before the change.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		// db keys each row as group plus its even index, so with group 7 a.jpg is "70" and b.jpg
		// is "72".
		c.get().mainApp.getShareEntryDao().deleteByKey("72"); // b.jpg, the only entry of its day
		c.get().updateCallBack.ok();
		Flow.tick(200);
		// Two days become one row once b.jpg's day is empty.
		assertEquals(1, ((ListView) c.get().findViewById(R.id.activity_share_timeline_listview)).getChildCount());
		// Closing the screen must take its listener out of Utils.update_list, or the sync would
		// keep calling a destroyed screen.
		c.pause().stop().destroy();
		assertFalse(Utils.update_list.contains(c.get().updateCallBack));
	}

	static void surfaceCreated(android.app.Activity screen) { // the platform's part: the surface is ready
		// The fake holder only records callbacks, so the test calls surfaceCreated on each
		// registered one, as the platform would once the surface is ready.
		SurfaceHolder holder = shadowOf((SurfaceView) screen.findViewById(R.id.activity_video_play_surface)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : shadowOf((SurfaceView) screen.findViewById(R.id.activity_video_play_surface)).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(holder);
	}

	static String text(android.app.Activity a) { return ((TextView) a.findViewById(R.id.activity_video_play_txt)).getText().toString(); }

	@Test
	public void videoScreensWithoutAUrlSaySo() {
		// An intent without a url extra, and below an entity without a url, both end in the same
		// error text once the surface is ready.
		ShareVideoPlay2Activity p2 = Flow.open(ShareVideoPlay2Activity.class, new Intent());
		surfaceCreated(p2);
		assertEquals("视频地址无法播放", text(p2));
		ShareVideoPlayWithSysActivity sys = Flow.open(ShareVideoPlayWithSysActivity.class, new Intent().putExtra("entity", new ShareEntry()));
		surfaceCreated(sys);
		assertEquals("视频地址无法播放", text(sys));
	}

	@Test
	public void videoScreensPrepareTheStreamWithoutWaitingPlayAgainWhenTheUserComesBackAndSayWhenTheNetworkIsDown() {
		Flow.login(Flow.NAME, Flow.PASSWORD);
		Flow.nextStarted();
		// The stream url for the shared video, on whatever server the login used.
		String url = MainApp.server + "sapi/media/bvideo?action=download&id=1372190584337448";
		// Every source is reported as 600000 ms long and prepares only after 3000 ms of the clock.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 3000)); // buffers for 3 s
		ShareEntry entry = new ShareEntry();
		entry.setUrl2(url);
		// The same steps run for both video screens, each built and set up by its own controller.
		for (org.robolectric.android.controller.ActivityController<? extends android.app.Activity> c : Arrays.asList(
				Robolectric.buildActivity(ShareVideoPlayWithSysActivity.class, new Intent().putExtra("entity", entry)).setup(),
				Robolectric.buildActivity(ShareVideoPlay2Activity.class, new Intent().putExtra("url", url)).setup())) {
			long before = android.os.SystemClock.uptimeMillis();
			surfaceCreated(c.get());
			android.media.MediaPlayer first = ReflectionHelpers.getField(c.get(), "mMediaPlayer");
			// The clock has not moved, so surfaceCreated returned before the player finished
			// preparing.
			assertEquals(before, android.os.SystemClock.uptimeMillis()); // the main thread goes on while it buffers
			assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(first).getState());
			shadowOf(first).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as the platform's player
			c.pause().resume(); // something covers the screen for a moment
			// After pause and resume, the 3000 ms of preparing still run to the end and the player
			// starts.
			Flow.tick(3000);
			assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
			c.pause().stop(); // the user leaves, the platform destroys the surface
			c.restart().resume(); // and comes back: the surface is created again
			surfaceCreated(c.get());
			// Making a new surface releases the old player and builds a new one that prepares
			// again.
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState()); // released
			android.media.MediaPlayer second = ReflectionHelpers.getField(c.get(), "mMediaPlayer");
			assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(second).getState());
			assertEquals("", text(c.get()));
			// Port 1 on the local host refuses connections, so the login that an error sets off
			// fails as well.
			MainApp.server = "http://127.0.0.1:1/"; // the network goes down: the stream and the login fail
			shadowOf(second).invokeErrorListener(1, -1004);
			Flow.until("the error text", () -> text(c.get()).equals("视频无法播放"));
			// Once the error text shows, the progress wheel is gone too.
			assertEquals(View.GONE, c.get().findViewById(R.id.activity_video_play_pro).getVisibility());
		}
	}

	static boolean told(android.app.Activity videoScreen) {
		// The screen's private flag that is set once the login after a stream error has answered
		// it.
		return ReflectionHelpers.getField(videoScreen, "iscallback");
	}

	/** The stand-in's answer to a stream request. */
	static int status(String url) throws Exception {
		// NO_PROXY sends the request straight to the server, so any proxy configured for the JVM
		// plays no part.
		HttpURLConnection stream = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
		try {
			return stream.getResponseCode();
		} finally {
			// disconnect runs in finally so the connection is closed even when reading the code
			// throws.
			stream.disconnect();
		}
	}

	/** What the player was given to play. */
	static String played(android.media.MediaPlayer mp) {
		// The shadow's data source holds the string the player was given, read here from its
		// private field.
		return ReflectionHelpers.getField(shadowOf(mp).getDataSource(), "dataSource");
	}

	@Test
	public void streamErrorsAfterTheSessionEndedLogInAgainOnceAndBothScreensRetryWithTheNewTokenAlone() throws Exception {
		Flow.login(Flow.NAME, Flow.PASSWORD);
		Flow.nextStarted();
		String url = MainApp.server + "sapi/media/bvideo?action=download&id=1372190584337448";
		String token = Utils.get_token(((MainApp) RuntimeEnvironment.getApplication()).getPreferences());
		// A zero preparation delay lets both players start within the next short tick.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShareEntry entry = new ShareEntry();
		entry.setUrl2(url);
		ShareVideoPlayWithSysActivity sys = Flow.open(ShareVideoPlayWithSysActivity.class, new Intent().putExtra("entity", entry));
		ShareVideoPlay2Activity p2 = Flow.open(ShareVideoPlay2Activity.class, new Intent().putExtra("url", url));
		ProgressWheel wheel = p2.findViewById(R.id.activity_video_play_pro);
		assertTrue(wheel.isSpinning());
		// The wheel uses load_color, not its default bar color.
		assertEquals(p2.getColor(R.color.load_color), wheel.getBarColor()); // it shows on the black screen
		surfaceCreated(sys);
		surfaceCreated(p2);
		Flow.tick(100);
		// Once the players start, the wheel is hidden.
		assertEquals(android.view.View.GONE, wheel.getVisibility());
		android.media.MediaPlayer[] mps = {ReflectionHelpers.getField(sys, "mMediaPlayer"), ReflectionHelpers.getField(p2, "mMediaPlayer")};
		CloudServer.get().expireSessions(Flow.NAME); // the session ends: the stream with the old token is refused
		// Asking the server directly shows that the old token is now refused.
		assertEquals(401, status(url + "&access-token=" + token));
		for (android.media.MediaPlayer mp : mps) {
			assertEquals(url + "&access-token=" + token, played(mp));
			assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
			shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as the platform's player
			// The state is set to ERROR before the listener runs so that later calls on the player
			// behave as they would after a real error.
			shadowOf(mp).setState(ShadowMediaPlayer.State.ERROR); // is when it reports an error
			shadowOf(mp).invokeErrorListener(1, -1004);
		}
		// Each screen logs in again; the first answer that the main thread runs tells both screens waiting.
		for (long end = System.currentTimeMillis() + 20000; !told(sys) && !told(p2) && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertTrue(told(sys) && told(p2));
		Flow.tick(100); // the retries: the player reset and given the url with the new token
		for (android.media.MediaPlayer mp : mps) {
			// The new url must be the old one with an access token that differs from the old
			// token, made of word characters only.
			assertTrue(played(mp), played(mp).matches(java.util.regex.Pattern.quote(url) + "&access-token=(?!" + token + ")\\w+"));
			assertEquals(200, status(played(mp))); // the stand-in accepts the retry
			assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
		}
		// After a successful retry, no error text is shown.
		assertEquals("", text(p2));
		// A second error after the retry is not retried again: the error text shows at once.
		shadowOf(mps[1]).invokeErrorListener(1, -1004);
		assertEquals("视频无法播放", text(p2));
	}
}
