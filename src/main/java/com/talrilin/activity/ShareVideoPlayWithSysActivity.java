/*
 * Plays a shared video on a SurfaceView with MediaPlayer, from the url2 of the ShareEntry in the
 * intent extra "entity". surfaceCreated calls playVideo, which builds and wires a new player and
 * calls play_prepare; that adds the login token and prepares asynchronously, onPrepared starts
 * playback, and onCompletion closes the screen. An IO error from the player, or one setup failure
 * message, makes the screen log in once through Utils.login, and loginCallBack then resets the
 * player and prepares again; other failures show an error text. onStop releases the player, so
 * coming back plays from a new one.
 */
package com.talrilin.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.umeng.analytics.MobclickAgent;
import com.talrilin.MainApp;
import com.talrilin.R;
import com.talrilin.db.ShareEntry;
import com.talrilin.utils.LoginCallBack;
import com.talrilin.utils.Utils;

import java.io.IOException;

public class ShareVideoPlayWithSysActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		SurfaceHolder.Callback, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener {
	private MediaPlayer mMediaPlayer;
	private SurfaceView mPreview;
	private SurfaceHolder holder;
	private boolean mIsVideoSizeKnown = false;
	/**
	 * Set by onPrepared and cleared on each new prepare; onPause and onResume only pause or start
	 * the player while it is true.
	 */
	private boolean mIsVideoReadyToBePlayed = false;

	ProgressWheel progressBar;
	AQuery aq;
	MainApp mainApp;
	String url;
	private int mVideoWidth;
	private int mVideoHeight;
	private static final String TAG = "xxc";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_video_play);
		aq = new AQuery(this);
		mainApp = (MainApp) getApplication();
		mPreview = (SurfaceView) findViewById(R.id.activity_video_play_surface);
		holder = mPreview.getHolder();
		// Playback waits for surfaceCreated, since the player needs this holder as its display.
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		ShareEntry entry = (ShareEntry) getIntent().getSerializableExtra("entity");
		url = entry.getUrl2();
		progressBar = (ProgressWheel) findViewById(R.id.activity_video_play_pro);
	}

	private void playVideo() {
		try {
			// A new player is built on each surface creation, because onStop releases the old one
			// and nulls it.
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnInfoListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setDisplay(holder);
			play_prepare();
		} catch (Exception e) {
			String prepareFailed="Prepare failed.: status=0x1";
			// Only the first setup failure with exactly this message starts a login; islogin then
			// stays true, so any later failure shows the error text.
			if (e.getMessage().equals(prepareFailed)&&!islogin) {
				islogin=true;
				Utils.login(aq, mainApp.getPreferences(), loginCallBack);
			} else {
				mPreview.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				aq.id(R.id.activity_video_play_txt).visible();
				aq.id(R.id.activity_video_play_txt).text("视频无法播放");
			}

		}

	}

	public void play_prepare() {
		try {
			// A null url shows the address error and sets no data source, so the player is never
			// prepared.
			if (url == null) {
				mPreview.setVisibility(View.GONE);
				aq.id(R.id.activity_video_play_txt).visible();
				aq.id(R.id.activity_video_play_txt).text("视频地址无法播放");
			} else {
				// The token is appended with "&", so the url must already have a query string. For
				// example, "v?id=3" becomes "v?id=3&access-token=" followed by the token. url itself
				// stays, so a retry after a re-login sends the new token alone.
				String token_url = url + "&access-token=" + Utils.get_token(mainApp.getPreferences());
				if (MainApp.ISDEBUG) {
					Log.d("xxc", "url===>" + token_url);
				}
				mMediaPlayer.setDataSource(token_url);
				mIsVideoReadyToBePlayed = false;
				// prepareAsync() returns at once: onPrepared starts the video, and a failure
				// reaches onError, which logs in again once or shows the error text.
				mMediaPlayer.prepareAsync();
				aq.id(R.id.activity_video_play_txt).gone();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {

	}

	public void onCompletion(MediaPlayer mp) {
		// finish() only schedules the close, so the toast made after it still appears.
		finish();
		Toast.makeText(ShareVideoPlayWithSysActivity.this, "播放完毕", Toast.LENGTH_SHORT).show();
		Log.d(TAG, "onCompletion called");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (MainApp.ISDEBUG) {
			Log.i(TAG, "onConfigurationChanged===>");
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(TAG, "onVideoSizeChanged called");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mSurfaceViewWidth = dm.widthPixels;
		int mSurfaceViewHeight = dm.heightPixels;
		if (MainApp.ISDEBUG) {
			Log.i(TAG, "mSurfaceViewWidth,mSurfaceViewHeight===>" + mSurfaceViewWidth + "," + mSurfaceViewHeight);
		}
		if (MainApp.ISDEBUG) {
			Log.i(TAG, "mp.getVideoWidth(),mp.getVideoHeight()===>" + mp.getVideoWidth() + "," + mp.getVideoHeight());
		}
		if (MainApp.ISDEBUG) {
			Log.i(TAG, "width,height===>" + width + "," + height);
		}
		// A zero width or height counts as unknown, and only the error log runs.
		if (width != 0 && height != 0) {
			mIsVideoSizeKnown = true;
			mVideoWidth = width;
			mVideoHeight = height;
			mIsVideoSizeKnown = true;
			mVideoHeight = height;
			mVideoWidth = width;
			int mPlayerVideoWidth = mp.getVideoWidth();
			int mPlayerVideoHeight = mp.getVideoHeight();
		} else {
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
		}
	}

	/** Called when MediaPlayer is ready */
	public void onPrepared(MediaPlayer player) {
		Log.d(TAG, "onPrepared called");

		// Setting the flag lets onPause and onResume act on the now prepared player.
		mIsVideoReadyToBePlayed = true;
		if (mIsVideoReadyToBePlayed) {
			mMediaPlayer.start();
			progressBar.setVisibility(View.GONE);
		}
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged called");
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.d(TAG, "surfaceDestroyed called");
	}

	/**
	 * Runs again each time the surface is recreated, for example on returning after onStop, and so
	 * builds a new player.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		playVideo();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pause and start are wrong while the stream prepares.
		if (mMediaPlayer != null && mIsVideoReadyToBePlayed) {
			mMediaPlayer.pause();
		}
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check skips a second release when onStop has already released the player.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts a player paused by onPause; after onStop the player is null and surfaceCreated
		// starts playback instead.
		if (mMediaPlayer != null && mIsVideoReadyToBePlayed) {
			mMediaPlayer.start();
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A stopped player cannot start again: the surface made on coming back plays with a new one.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	/**
	 * Both flags are only ever set to true: islogin allows one login per screen, and iscallback
	 * lets loginCallBack.ok act once.
	 */
	boolean islogin=false;
	boolean iscallback=false;
	/**
	 * Runs after a login started by this screen. iscallback makes ok() act only once; both ok() and
	 * error() unregister it from Utils.logincb_list; ok() does nothing if the activity is finishing,
	 * and error() shows the error text.
	 */
	LoginCallBack loginCallBack=new LoginCallBack() {
		
		@Override
		public void ok() {
			if (isFinishing()) {
				return;
			}
			if (iscallback) {
				return;
			}
			iscallback=true;
			Utils.logincb_list.remove(this);
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "loginCallBack  ok===>");
					if (mMediaPlayer == null) {
						return; // released at onStop: the surface made on coming back plays anew
					}
					// reset() puts the player back in the idle state, the only state from which
					// setDataSource may be called again.
					mMediaPlayer.reset();
					play_prepare();
				}
			});
		}
		
		@Override
		public void error() {
			// Logging in again failed too (the network is down, or the account is refused).
			Utils.logincb_list.remove(this);
			mPreview.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			aq.id(R.id.activity_video_play_txt).visible();
			aq.id(R.id.activity_video_play_txt).text("视频无法播放");
		}
	};

@Override
public boolean onInfo(MediaPlayer mp, int what, int extra) {
	// Returning false leaves info events unhandled.
	return false;
}

@Override
public boolean onError(MediaPlayer mp, int what, int extra) {
	if (MainApp.ISDEBUG) {
		Log.i(TAG, "mediaplayer onError what,extra==>" + what + "," + extra);
	}
	// Only an unknown error whose extra is MEDIA_ERROR_IO, before any login, leads to a login and
	// a retry; any other error, or a second such error, shows the error text.
	if (what==MediaPlayer.MEDIA_ERROR_UNKNOWN&&extra == MediaPlayer.MEDIA_ERROR_IO&&!islogin) {
		islogin=true;
		Utils.login(aq, mainApp.getPreferences(), loginCallBack);
	} else {
		mPreview.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		aq.id(R.id.activity_video_play_txt).visible();
		aq.id(R.id.activity_video_play_txt).text("视频无法播放");
	}
	// Returning true marks the error handled, so MediaPlayer does not go on to call onCompletion,
	// which would close the screen.
	return true;
}
}
