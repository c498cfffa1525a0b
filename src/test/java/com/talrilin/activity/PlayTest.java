/*
 * Checks how the photo viewer handles a click on an entry whose name marks it as a video: the
 * first tip text, then the server's video url passed to PlayerActivity, the server's own message
 * for a picture renamed as a video, and the error toast when the request cannot reach the server.
 * The cases run in order on one viewer, and the last one changes HttpUtils' base url by
 * reflection.
 */
package com.talrilin.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import android.widget.VideoView;
import com.talrilin.Flow;
import com.talrilin.R;
import com.talrilin.StandInRunner;
import com.talrilin.activity.video.PlayEntity;
import com.talrilin.activity.video.PlayerActivity;
import com.talrilin.utils.HttpUtils;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stub.cloud.CloudServer;

@RunWith(StandInRunner.class)
public class PlayTest {
	@Test
	public void videoPlaysWithTheServersUrlOtherwiseTipsOrTheErrorText() throws Exception {
		// A picture share renamed by the phone: a video by name, not for the server.
		Flow.phone("share?action=update&id=3000002&name=clip.mp4");
		Flow.login(Flow.NAME, Flow.PASSWORD);
		Flow.nextStarted();
		// Family, newest first: IMG_0006, IMG_0004, VID_0003, clip.mp4, IMG_0001
		SharePhotoViewActivity v = Flow.open(SharePhotoViewActivity.class, new Intent().putExtra("pos", 2).putExtra("groupid", "175056"));
		Flow.until("the gallery", () -> v.gallery != null);
		assertEquals("请点击'ok'键播放此视频", ((TextView) v.findViewById(R.id.activity_photo_view_tag_txt)).getText().toString());

		// The click shows a dialog that stays open until the player's start; starting the player
		// closes it.
		v.gallery.performItemClick(null, 2, 2);
		Dialog md = ShadowDialog.getLatestDialog();
		assertTrue(md.isShowing());
		Intent play = Flow.nextStarted();
		assertFalse(md.isShowing());
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		PlayEntity entity = ((List<PlayEntity>) play.getSerializableExtra("plist")).get(0);
		// The url is the server's stream address for the video with an access token added.
		assertTrue(entity.url, entity.url.startsWith(CloudServer.get().url() + "sapi/media/bvideo?action=download&id=1372190584337448&access-token="));
		PlayerActivity player = Flow.open(PlayerActivity.class, play);
		assertEquals("VID_0003.mp4", ((TextView) player.findViewById(R.id.activity_player_title)).getText().toString());
		// The same url reaches the VideoView unchanged.
		assertEquals(entity.url, shadowOf((VideoView) player.findViewById(R.id.activity_player_video)).getVideoURIString());

		// Position 3 is clip.mp4, a picture on the server, whose answer is shown as a toast.
		v.gallery.performItemClick(null, 3, 3);
		Flow.until("the server's tips", () -> "图片不能播放".equals(ShadowToast.getTextOfLatestToast()));

		// Nothing listens on port 1, so the same request fails and the app's own error string is
		// toasted instead.
		ReflectionHelpers.setField(HttpUtils.getInstance(), "baseurl", "http://127.0.0.1:1/"); // nothing listens there
		v.gallery.performItemClick(null, 2, 2);
		Flow.until("the error text", () -> v.getString(R.string.get_video_url_error).equals(ShadowToast.getTextOfLatestToast()));
	}
}
