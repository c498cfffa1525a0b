/*
 * Tests ShareTimeLineActivity and the photo viewer: how entries are grouped into days and padded
 * to full rows of four, focus and key handling over placeholder cells, refreshes off the main
 * thread, the carousel, the low-memory cache clear and the small Utils helpers for file kinds and
 * dates. Local rows are written straight into the database with db, and group builds the intent
 * the screens expect. Every test runs with the default time zone set to UTC and restored
 * afterwards, so day boundaries match the fixed timestamps.
 */
package com.talrilin.activity;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.cache.CountingMemoryCache;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.talrilin.Flow;
import com.talrilin.MainApp;
import com.talrilin.R;
import com.talrilin.StandInRunner;
import com.talrilin.activity.entry.GroupShare;
import com.talrilin.db.ShareEntry;
import com.talrilin.utils.Utils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(StandInRunner.class)
public class TimelineTest {
	/**
	 * DAY is 24 × 60 × 60 × 1000 ms; both dates are at 10:00 UTC, so a day's offsets of a few ms
	 * stay on the same day.
	 */
	static final long DAY = 86400000L, MAY1 = 1714557600000L, FEB1 = 1706781600000L; // 2024-05-01, 2024-02-01 10:00 UTC
	TimeZone zone;

	/**
	 * Days are found in the default zone, so without UTC the fixed timestamps could fall on other
	 * dates.
	 */
	@Before public void utc() { zone = TimeZone.getDefault(); TimeZone.setDefault(TimeZone.getTimeZone("UTC")); }
	@After public void back() { TimeZone.setDefault(zone); }


	static String text(android.app.Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	/** Rows of the local database, as the sync writes them. */
	static void db(String group, Object... nameAndDate) {
		// Arguments come in name and date pairs, so i steps by 2; db("7", "a.jpg", MAY1) writes
		// one row keyed "70" with url2 "u2?id=0".
		for (int i = 0; i < nameAndDate.length; i += 2) {
			((MainApp) RuntimeEnvironment.getApplication()).getShareEntryDao().insert(new ShareEntry(group + i,
					(String) nameAndDate[i], "u", "u2?id=" + i, String.valueOf(nameAndDate[i + 1]), group, "f" + i, "o", null));
		}
	}

	static Intent group(String id) {
		// Only the id is set, which is all the screens read from the group here.
		GroupShare g = new GroupShare();
		g.setId(id);
		return new Intent().putExtra("group", g);
	}

	static String layout(List<ShareEntry> l) {
		StringBuilder s = new StringBuilder();
		// A real entry gives its name and a placeholder gives "_"; a "*" follows every entry on a
		// day's last row.
		for (ShareEntry e : l) s.append(e.isIsfocusable() ? e.getName() : "_").append(e.isIslastline() ? "* " : " ");
		return s.toString().trim();
	}

	// Fresco fetches only for a view in a visible window and decodes into a reused bitmap: this host's
	// native graphics mode has both, the legacy one neither.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void timelineFromGroupDetailOpensViewerWhoseCarouselSkipsVideos() throws Exception {
		Flow.login(Flow.NAME, Flow.PASSWORD);
		GroupShare family = ((List<GroupShare>) Flow.nextStarted().getSerializableExtra("list")).get(0);
		GroupDetailActivity detail = Flow.open(GroupDetailActivity.class, new Intent().putExtra("group", family));
		detail.findViewById(R.id.activity_groupdetail_name_lay).performClick();
		ShareTimeLineActivity t = Flow.open(ShareTimeLineActivity.class, Flow.nextStarted());
		Flow.until("the grid", () -> { Flow.tick(100); return t.gridView.getChildCount() > 0; });
		// Each day is padded to a multiple of four; IMG_0002 and IMG_0001 share a day, so they
		// fill one row with two placeholders.
		assertEquals("IMG_0006.jpg* _* _* _* IMG_0004.png* _* _* _* VID_0003.mp4* _* _* _* IMG_0002.jpg* IMG_0001.jpg* _* _*",
				layout(t.list_show));
		assertEquals("2024.5 5", text(t, R.id.lay_timeline_item_date) + " " + text(t, R.id.lay_timeline_item_day));
		SimpleDraweeView thumb = t.gridView.getChildAt(0).findViewById(R.id.entry_gridview_imageview);
		// The thumbnail is asked from the entry's url2 with a 510-pixel-wide size.
		assertTrue(String.valueOf(thumb.getController()).contains(t.list_show.get(0).getUrl2() + "&thumbnail=510x"));
		// Placeholder cells are hidden, not just empty.
		assertEquals(View.GONE, t.gridView.getChildAt(1).getVisibility());

		// Position 4 is IMG_0004.png, the first cell of the second day's row.
		t.gridView.performItemClick(t.gridView.getChildAt(4), 4, 4);
		SharePhotoViewActivity v = Flow.open(SharePhotoViewActivity.class, Flow.nextStarted());
		Flow.until("the gallery", () -> v.gallery != null);
		assertEquals("carol@mail.example 2024.5.3", text(v, R.id.activity_photo_view_owner_val) + " " + text(v, R.id.activity_photo_view_date_val));
		// Fresco's listener sizes the big picture (800x600, asked at screen width) to the screen once it is set.
		Flow.until("the big picture", () -> v.imageView.getLayoutParams().height == v.screen_width * 3 / 4);
		assertEquals(v.screen_width, v.imageView.getLayoutParams().width);
		// The carousel starts after 3000 ms without input; the extra 1100 ms lets it begin.
		Flow.tick(3000 + 1100);
		assertTrue(v.isCarousel);
		assertEquals(View.INVISIBLE, v.bottomlay.getVisibility());
		Thread.sleep(600); // the viewer skips previews of selections less than 500 ms (wall clock) apart
		Flow.tick(4000);
		// The carousel has moved to position 3, whose owner is Alice.
		assertEquals(3, v.gallery.getSelectedItemPosition());
		assertEquals("Alice", text(v, R.id.activity_photo_view_owner_val));
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		// A DPAD key stops the carousel and takes its pending message 103 off the handler.
		assertFalse(v.isCarousel || v.handler2.hasMessages(103));
	}

	@Test
	public void emptyGroupSaysSoUntilAnUpdateBringsEntries() {
		ShareTimeLineActivity t = Flow.open(ShareTimeLineActivity.class, group("175063"));
		Flow.until("the empty text", () -> t.findViewById(R.id.activity_share_timeline_line_tagtxt).isShown());
		db("175063", "a.jpg", MAY1);
		// The screen has registered its listener while open, which is what lets ok refresh it.
		assertTrue(Utils.update_list.contains(t.updateCallBack)); // the sync tells every listener; here, this one
		t.updateCallBack.ok();
		Flow.until("the grid", () -> t.findViewById(R.id.activity_share_timeline_fra_lay).isShown());
		assertEquals("a.jpg* _* _* _*", layout(t.list_show));
	}

	@Test
	public void daysArePaddedToFullRowsWithTheLastRowMarkedAndDpadSkipsPlaceholders() {
		db("9", "a.jpg", MAY1, "b.jpg", MAY1 + 1, "c.mp4", MAY1 + 2, "d.png", MAY1 + 3, "e.gif", MAY1 + 4, "f.pdf", MAY1 + 5,
				"g.jpg", MAY1 - DAY, "h.jpg", MAY1 - DAY + 1, "i.jpg", MAY1 - DAY + 2, "j.jpg", MAY1 - DAY + 3);
		ShareTimeLineActivity t = Flow.open(ShareTimeLineActivity.class, group("9"));
		Flow.until("the grid", () -> { Flow.tick(200); return t.gridView.getChildCount() > 0; });
		// The May 1 day keeps five of its six entries, newest first (f.pdf is not among them), so
		// its five fill a row and a half: e d c b, then a and three placeholders, all marked as
		// the last row. Apr 30 has exactly four entries and fills one marked row.
		assertEquals("e.gif d.png c.mp4 b.jpg a.jpg* _* _* _* j.jpg* i.jpg* h.jpg* g.jpg*", layout(t.list_show));
		t.gridView.setSelection(4);
		Flow.tick(100);
		// From a.jpg, right leads only to a placeholder, so the key is not handled and the
		// selection stays at 4.
		assertFalse(t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
		assertEquals(4, t.gridView.getSelectedItemPosition());

		// With four columns, each position falls on row pos / 4 + 1: 0 and 3 on 1, 4 and 7 on 2, 8
		// on 3.
		assertEquals(Arrays.asList(1, 1, 2, 2, 3), Arrays.asList(t.getLineByPos(0, 4), t.getLineByPos(3, 4),
				t.getLineByPos(4, 4), t.getLineByPos(7, 4), t.getLineByPos(8, 4)));
		List<ShareEntry> l = new ArrayList<>(Arrays.asList(new ShareEntry(), t.list.get(0), t.list.get(0)));
		l.get(0).setName("x.PDF");
		// The list of three, a PDF-named entry and the same entry twice, comes back one shorter.
		t.clear_nodisplay(l);
		assertEquals(2, l.size());
	}

	@Test
	public void allGroupsTimelineSortsDaysAcrossAMonthEndOpensTheViewerAndRefillsOnTheMainThread() throws Exception {
		db("7", "feb1.jpg", FEB1, "jan31.jpg", FEB1 - DAY);
		ShareTimeLineActivity t = Flow.open(ShareTimeLineActivity.class, new Intent()); // no group: every entry
		Flow.until("the grid", () -> { Flow.tick(200); return t.gridView.getChildCount() > 0; });
		// With no group, every row in the database is read, across groups.
		assertEquals("feb1.jpg* _* _* _* jan31.jpg* _* _* _*", layout(t.list_show));
		t.gridView.performItemClick(t.gridView.getChildAt(4), 4, 4);
		Intent viewer = Flow.nextStarted();
		// Grid position 4 is jan31.jpg, the second real entry, so the viewer opens at index 1, and
		// no group id is passed.
		assertEquals(1, viewer.getIntExtra("pos", -1));
		assertNull(viewer.getStringExtra("groupid"));
		db("6", "feb2.jpg", FEB1 + DAY);
		t.updateCallBack.ok();
		Thread.sleep(500); // the refresh's query and grouping, off the main thread
		// While the refresh is still off the main thread, the grid and its adapter still agree on
		// the old list.
		assertEquals(t.gridView.getCount(), t.adapter.getCount()); // the grid's list is kept until the main thread
		// Three days of four cells each make 12 once the main thread swaps the list in.
		Flow.until("the refresh", () -> t.gridView.getCount() == 12);
	}

	@Test
	public void lowMemoryClearsThePictureMemoryCache() {
		CountingMemoryCache<CacheKey, CloseableImage> cache = ImagePipelineFactory.getInstance().getBitmapCountingMemoryCache();
		cache.cache(new SimpleCacheKey("a"), CloseableReference.of((CloseableImage) new CloseableStaticBitmap(
				Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), b -> {}, ImmutableQualityInfo.FULL_QUALITY, 0))).close();
		assertEquals(1, cache.getCount());
		((MainApp) RuntimeEnvironment.getApplication()).onLowMemory();
		assertEquals(0, cache.getCount());
	}

	@Test
	public void carouselWrapsFromTheLastPictureToTheFirst() {
		db("8", "new.jpg", MAY1 + 2, "clip.mp4", MAY1 + 1, "old.jpg", MAY1);
		// Newest first the order is new.jpg, clip.mp4, old.jpg, so pos 2 is the last picture.
		SharePhotoViewActivity v = Flow.open(SharePhotoViewActivity.class, new Intent().putExtra("pos", 2).putExtra("groupid", "8"));
		Flow.until("the gallery", () -> v.gallery != null);
		v.start_carousel(true);
		Flow.tick(4000);
		// From the last position, the carousel goes round to position 0.
		assertEquals(0, v.gallery.getSelectedItemPosition());
	}

	@Test
	public void fileKindsAndDayFormat() {
		// The kind comes from the text after the last dot, in any case; a bare "jpg" has no dot
		// and no match.
		assertTrue(Utils.is_arr_contain(Utils.pic_format, "a.b.JPG"));
		assertFalse(Utils.is_arr_contain(Utils.pic_format, "jpg"));
		assertFalse(Utils.is_arr_contain(Utils.video_format, null));
		// Only the last extension counts, so a PDF ending with mp4 before it is not a video.
		assertFalse(Utils.is_arr_contain(Utils.video_format, "a.mp4.pdf"));
		// Months and days have no leading zeros.
		assertEquals("2024-5-1", Utils.format_date(MAY1));
		assertEquals("2024-12-31", Utils.format_date(1735639200000L));
		assertEquals("2024.5.1", Utils.format_date_tag(MAY1, "."));
	}
}
