/*
 * Plays the video at the "url" intent extra on a SurfaceView, adding the stored access token to
 * the address. Playback starts when the surface is created: playVideo builds a MediaPlayer wired
 * to this activity's listeners, play_prepare sets the source and prepares it asynchronously, and
 * onPrepared starts it. An I/O error, or a prepare exception with the matching message, triggers
 * one re-login through Utils.login. The login callback resets the player and prepares it again
 * with the new token. Any other failure hides the surface and progress wheel and shows an error
 * text.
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
import com.talrilin.utils.LoginCallBack;
import com.talrilin.utils.Utils;

import java.io.IOException;

public class ShareVideoPlay2Activity extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, MediaPlayer.OnInfoListener,MediaPlayer.OnErrorListener
{

    private static final String TAG = "xxc";
    private MediaPlayer mMediaPlayer;
    private int mVideoWidth;
    private int mVideoHeight;
    private SurfaceView mPreview;
    private SurfaceHolder holder;
    private boolean mIsVideoSizeKnown = false;
    /**
     * True only from onPrepared until the next play_prepare. It keeps onPause and onResume from
     * calling pause or start on a player that is not yet prepared.
     */
    private boolean mIsVideoReadyToBePlayed = false;
    AQuery aq;
    MainApp mainApp;
    String url;
    ProgressWheel progressBar;
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.activity_video_play);
        aq = new AQuery(this);
        mainApp = (MainApp) getApplication();
        
        mPreview = (SurfaceView) findViewById(R.id.activity_video_play_surface);
        holder = mPreview.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        url = getIntent().getStringExtra("url");
        progressBar = (ProgressWheel) findViewById(R.id.activity_video_play_pro);
    }

    /**
     * Runs from surfaceCreated, so setDisplay always receives a holder whose surface exists. A
     * fresh player is built on each call.
     */
    private void playVideo()
    {
        try
        {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnInfoListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDisplay(holder);

            //添加 token到 url
            play_prepare();
        }

        catch (Exception e)
        {
            String err = "Prepare failed.: status=0x1";
            // Only the first failure with exactly this message, and no login tried yet, leads to a
            // re-login. Every other case ends in the error text.
            if(e.getMessage().equals(err) && !islogin){
                islogin = true;
                Utils.login(aq,mainApp.getPreferences(), loginCallBack);
            }else{
                mPreview.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                aq.id(R.id.activity_video_play_txt).visible();
                aq.id(R.id.activity_video_play_txt).text("视频无法播放");
            }
        }
    }
    
    /**
     * The player must be idle, either new or just reset, or setDataSource throws
     * IllegalStateException. That exception is caught here and only printed. A null url shows an
     * error text and prepares nothing.
     */
    public void play_prepare(){
        try {
            if(url==null){
                mPreview.setVisibility(View.GONE);
                aq.id(R.id.activity_video_play_txt).visible();
                aq.id(R.id.activity_video_play_txt).text("视频地址无法播放");
            }else{
                // The current token is added to each play, so a retry after a re-login sends the new one alone.
                String token_url = url + "&access-token="+Utils.get_token(mainApp.getPreferences());
                if (MainApp.ISDEBUG) {
                    // The token value is masked as *** before logging.
                    Log.d("xxc", "url===>" + token_url.replaceAll("access-token=[^&]*", "access-token=***"));
                }
                mMediaPlayer.setDataSource(token_url);
                mIsVideoReadyToBePlayed = false;
                // returns at once: onPrepared starts the video, a failure reaches onError (re-login or error text)
                mMediaPlayer.prepareAsync();
                // Hides any earlier error text once preparation has been requested.
                aq.id(R.id.activity_video_play_txt).gone();
            }
            
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } 

    }
    
    /**
     * Set to true before the single re-login and never reset here. This allows at most one
     * re-login for each activity instance.
     */
    boolean islogin = false;
    /**
     * Guards against ok() being handled twice.
     */
    boolean iscallback = false;
    LoginCallBack loginCallBack = new LoginCallBack() {
        
        @Override
        public void ok() {
            // Does nothing if the activity is already closing.
            if (isFinishing() || iscallback)
                return;
            iscallback = true;
            Utils.logincb_list.remove(loginCallBack);
            
            // A Handler made here posts to the looper of the calling thread. The reset and prepare
            // therefore run in a later message on that thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Log.i("xxc", "loginCallBack  ok===>");
                    if (mMediaPlayer == null) return; // released at onStop: the surface made on coming back plays anew
                    // reset returns the player to the idle state so that play_prepare can set the
                    // new token URL.
                    mMediaPlayer.reset();
                    play_prepare();
                }
            });
            
        }
        
        @Override
        public void error() {
            // logging in again failed too (the network is down, or the account is refused)
            Utils.logincb_list.remove(loginCallBack);
            mPreview.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            aq.id(R.id.activity_video_play_txt).visible();
            aq.id(R.id.activity_video_play_txt).text("视频无法播放");
        }
    };

    /**
     * 当前缓冲百分比
     */
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {

    }

    /**
     * The activity closes as soon as playback ends.
     */
    public void onCompletion(MediaPlayer mp)
    {
        finish();
        Toast.makeText(this, "播放完毕", 1500).show();
        Log.d(TAG, "onCompletion called");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (MainApp.ISDEBUG) {
            Log.i("xxc", "onConfigurationChanged===>");
        }
    }

    /**
     * The screen metrics and reported sizes are only logged. A zero width or height is rejected
     * before anything is stored.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
    {
        Log.v(TAG, "onVideoSizeChanged called");
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mSurfaceViewWidth = dm.widthPixels;
        int mSurfaceViewHeight = dm.heightPixels;
        if (MainApp.ISDEBUG) {
            Log.i("xxc", "mSurfaceViewWidth,mSurfaceViewHeight===>"
                    + mSurfaceViewWidth + "," + mSurfaceViewHeight);
        }
        if (MainApp.ISDEBUG) {
            Log.i("xxc", "mp.getVideoWidth(),mp.getVideoHeight()===>"
                    + mp.getVideoWidth() + "," + mp.getVideoHeight());
        }
        if (MainApp.ISDEBUG) {
            Log.i("xxc", "width,height===>" + width + "," + height);
        }

        if (width == 0 || height == 0)
        {
            Log.e(TAG, "invalid video width(" + width + ") or height(" + height
                    + ")");
            return;
        }
        mIsVideoSizeKnown = true;
        mVideoWidth = width;
        mVideoHeight = height;
        mIsVideoSizeKnown = true;
        mVideoHeight = height;
        mVideoWidth = width;
        mp.getVideoWidth();
        mp.getVideoHeight();
    }

    /**
     * Playback begins immediately, without waiting for onResume.
     */
    public void onPrepared(MediaPlayer mediaplayer)
    {
        Log.d(TAG, "onPrepared called");
        mIsVideoReadyToBePlayed = true;
        mMediaPlayer.start();
        progressBar.setVisibility(View.GONE);
    }

    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height)
    {
        Log.d(TAG, "surfaceChanged called");

    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder)
    {
        Log.d(TAG, "surfaceDestroyed called");
    }

    /**
     * Each new surface, including the one made when returning after onStop, builds a new player
     * and prepares it from the start.
     */
    public void surfaceCreated(SurfaceHolder holder)
    {
        playVideo();
    }



    @Override
    protected void onPause()
    {
        super.onPause();
        // pause and start are wrong while the stream prepares
        if (mMediaPlayer != null && mIsVideoReadyToBePlayed)
        {
            mMediaPlayer.pause();
        }
        
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the player if onStop has not already done so.
        if (mMediaPlayer != null)
        {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // After onStop the player is null, so nothing happens here and surfaceCreated starts
        // playback again.
        if (mMediaPlayer != null && mIsVideoReadyToBePlayed)
        {
            mMediaPlayer.start();
        }
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // a stopped player cannot start again: the surface made on coming back plays with a new one
        if (mMediaPlayer != null)
        {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Returning false means no info event is handled here.
     */
    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
        return false;
    }
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (MainApp.ISDEBUG) {
            Log.i("xxc", "mediaplayer onError what,extra==>"+what+","+extra);
        }
        // unknown error with an I/O cause (-1004): log in again once and retry
        if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_IO && !islogin){
            islogin = true;
            Utils.login(aq,mainApp.getPreferences(), loginCallBack);
        }else{
            mPreview.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            aq.id(R.id.activity_video_play_txt).visible();
            aq.id(R.id.activity_video_play_txt).text("视频无法播放");
        }
        // Returning true marks the error as handled. MediaPlayer then does not call onCompletion,
        // so the activity stays open to show the error or retry.
        return true;
    }
}
