/*
 * Plays a list of videos one after another in a VideoView. onCreate reads the serialized "plist"
 * extra and starts entry 0. Each completion callback moves to the next entry until the last one
 * ends, and then the activity finishes. index is the only playback state, and play and
 * onCompletion share it.
 */
package com.talrilin.activity.video;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

import com.talrilin.R;

import java.util.List;

/**
 * Plays the "plist" entries in order, showing each one's title, and closes after the last.
 */
public class PlayerActivity extends Activity implements MediaPlayer.OnCompletionListener {

	List<PlayEntity> plist;
	int index = 0;
	VideoView videoView;
	TextView titleView;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		videoView = (VideoView) findViewById(R.id.activity_player_video);
		titleView = (TextView) findViewById(R.id.activity_player_title);
		plist = (List<PlayEntity>) getIntent().getSerializableExtra("plist");
		// The listener is set before play(0) so that the first video's completion is caught too.
		videoView.setOnCompletionListener(this);
		play(0);
	}

	void play(int i) {
		index = i;
		PlayEntity entity = plist.get(i);
		titleView.setText(entity.title);
		videoView.setVideoURI(Uri.parse(entity.url));
		videoView.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// With three entries, completions at index 0 and 1 play 1 and 2; completion at 2 fails 3 <
		// 3 and closes the screen.
		if (index + 1 < plist.size()) {
			play(index + 1);
		} else {
			finish();
		}
	}

}
