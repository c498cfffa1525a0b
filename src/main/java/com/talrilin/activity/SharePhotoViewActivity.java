/*
 * Shows a set of shared entries full screen. A Gallery strip lists them, a Fresco view shows the
 * selected picture large, and a tag panel stands in for videos and other files, with owner and
 * date in the info overlay. init_data loads and sorts the list off the main thread, then
 * resume_data binds the gallery; selection, click and key callbacks all lead into show_big_img or
 * review_item. Two handlers run the idle timeline: after a picture loads, message 101 fades the
 * bottom bar, the end of the fade starts a carousel, and handler2's message 103 steps to the next
 * picture, whose load queues the next step. A key press stops the carousel and brings the overlays
 * back, and clicking a video fetches its play URL and opens PlayerActivity.
 */
package com.talrilin.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.umeng.analytics.MobclickAgent;
import com.talrilin.MainApp;
import com.talrilin.R;
import com.talrilin.activity.video.PlayEntity;
import com.talrilin.activity.video.PlayerActivity;
import com.talrilin.db.ShareEntry;
import com.talrilin.db.ShareEntryDao;
import com.talrilin.utils.ActionCallImpl;
import com.talrilin.utils.HttpUtils;
import com.talrilin.utils.Utils;
import com.talrilin.utils.view.CircleProgressDrawable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as its own click, item-click and item-selection listener; onClick is empty, so only the two
 * gallery callbacks do work.
 */
public class SharePhotoViewActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    public GridAdapter adapter;
    ViewPager viewPager;
    ListView listView;

    MaterialDialog md;

    MainApp mainApp;
    AQuery aq;
    Context ctx;

    int screen_width, screen_height;
    String groupid;
    View bottomlay;
    View infolayView;
    View linelayView;
    Gallery gallery;
    /**
     * Index into entries of the gallery's current item; onItemSelected and onItemClick keep it in
     * step with the gallery, and message 103 reads it.
     */
    public int pos = 0;
    SimpleDraweeView imageView;
    /**
     * Displayed list, sorted by descending getDate; it backs GridAdapter, so gallery positions are
     * indices into it.
     */
    List<ShareEntry> entries;
    /**
     * Picture entries only, without duplicates, sorted the same way as entries so the carousel
     * visits them in gallery order.
     */
    List<ShareEntry> piclist = new ArrayList<ShareEntry>();
    /**
     * Length in ms of the bottom bar fade started by message 101.
     */
    int AnimationDuration = 1000;
    AlphaAnimation fadeOutAnimation;
    /**
     * Carousel step handler: message 103 is queued period_t ms ahead by start_carousel and
     * action_bottom_hide, and never requeues itself.
     */
    Handler handler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 103) {
                bottomlay.setVisibility(View.INVISIBLE);
                linelayView.setVisibility(View.INVISIBLE);
                infolayView.setVisibility(View.INVISIBLE);

                // carousel: move on to the next picture, wrapping around at the end
                ShareEntry entryitem = (ShareEntry) gallery.getItemAtPosition(pos);
                // A current item that is not a picture gives -1 here, which the increment below
                // turns into 0, so the carousel restarts at the first picture. Example: with three
                // pictures and the current one at index 2, the next index wraps to 0.
                int picIndex = piclist.indexOf(entryitem);

                if (picIndex == piclist.size() - 1) {
                    picIndex = 0;
                } else {
                    picIndex = picIndex + 1;
                }

                int galleryIndex = entries.indexOf(piclist.get(picIndex));
                // Selecting the item fires onItemSelected, which loads it; the load callback then
                // calls action_bottom_hide, which queues the next 103.
                gallery.setSelection(galleryIndex);


            }
        }
    };

    /**
     * UI timer: 100 refreshes after a key (queued 100 ms after key events), 101 fades the bottom
     * bar (queued per_t ms after a picture settles), and 102 hides all three overlays at once.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                // pos_pre equals the selection only when the selected picture is already in the
                // big view, so the idle fade is rearmed; otherwise the preview lags behind, for
                // example after selections skipped by the 500 ms throttle in onItemSelected, and
                // review_item catches it up.
                if (pos_pre == gallery.getSelectedItemPosition()) {
                    action_bottom_hide();
                } else {
                    review_item(pos);
                }
            }
            if (msg.what == 101) {
                // Only bottomlay fades; the other two overlays stay until a 102 hides them.
                if (loadanimation) {
                    actionAnimation(bottomlay, 1.0f, 0.0f, AnimationDuration, View.INVISIBLE);
                }
            }
            if (msg.what == 102) {
                bottomlay.setVisibility(View.INVISIBLE);
                linelayView.setVisibility(View.INVISIBLE);
                infolayView.setVisibility(View.INVISIBLE);
            }
        }
    };

    long init_t = 0;
    long last_t = 0;
    /**
     * Idle delay in ms before message 101 fades the bottom bar.
     */
    long per_t = 3000;

    /**
     * Gates the fade in message 101; with it false the bar stays and the carousel never starts by
     * itself, since the end of the fade is what starts it.
     */
    Boolean loadanimation = true;
    /**
     * Gates starting the carousel when the fade ends.
     */
    Boolean setcarousel = true;


    /**
     * Fresco callbacks for the big image; both success and failure call action_bottom_hide, so a
     * failed picture still advances the carousel or arms the fade.
     */
    ControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onSubmit(String id, Object callerContext) {
            super.onSubmit(id, callerContext);
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            super.onFailure(id, throwable);
            action_bottom_hide();
        }

        @Override
        public void onRelease(String id) {
            super.onRelease(id);
        }

        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            super.onFinalImageSet(id, imageInfo, animatable);


            updateViewSize(imageInfo);

            action_bottom_hide();

        }
    };

    /**
     * Gallery position of the last picture sent to the big view; -1 until one is shown. Selections
     * that are not pictures leave it unchanged, so action_bottom_hide and message 100 can tell
     * whether the big view matches the selection.
     */
    int pos_pre = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        aq = new AQuery(this);
        ctx = this;
        mainApp = (MainApp) getApplication();
        // init_view must run first: it fills screen_width, screen_height and the overlay views
        // that resume_data and show_big_img use.
        init_view();
        init_data();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onClick(View v) {

    }


    public void init_view() {
        infolayView = findViewById(R.id.activity_photo_view_linelay);
        linelayView = findViewById(R.id.activity_photo_view_info_lay);
        imageView = (SimpleDraweeView) findViewById(R.id.activity_photo_view_img);
        bottomlay = findViewById(R.id.activity_photo_view_bottom_lay);

        // Screen size in pixels bounds the big image in updateViewSize and sets the thumbnail
        // width requested in show_big_img.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        screen_height = dm.heightPixels;
        screen_width = dm.widthPixels;

        Log.d("xxc", "screen_width=>" + screen_width + ",screen_height=>" + screen_height);
        if (MainApp.ISDEBUG) Log.i("xxc", "SharePhotoViewActivity screen_width=>" + screen_width);
        if (MainApp.ISDEBUG) Log.i("xxc", "SharePhotoViewActivity screen_height=>" + screen_height);

    }

    public void init_data() {
        // pos must be a valid index into the list loaded below, since resume_data reads
        // entries.get(pos) directly.
        pos = getIntent().getIntExtra("pos", 0);
        groupid = getIntent().getStringExtra("groupid");
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {

                // A null groupid loads every entry. Otherwise only entries of that group are
                // loaded. This runs off the main thread, and entries is read only after
                // onPostExecute. The older timelines hand their own list under "list", with pos
                // an index into it, so that list is shown as given (other files too).
                List<ShareEntry> given = (List<ShareEntry>) getIntent().getSerializableExtra("list");
                if (given != null) {
                    entries = given;
                } else if (groupid == null) {
                    entries = mainApp.getShareEntryDao().loadAll();
                } else {
                    entries = mainApp.getShareEntryDao().queryBuilder().where(ShareEntryDao.Properties.Groupid.eq(groupid)).list();

                }
                // For a list from the intent the filter runs on a copy, so entries that are not
                // displayable stay in entries and only piclist is filled; for database lists
                // entries itself loses files that are neither picture nor video.
                clear_nodisplay(given != null ? new ArrayList<ShareEntry>(entries) : entries);

                Comparator<ShareEntry> comparator = new Comparator<ShareEntry>() {
                    @Override
                    public int compare(ShareEntry lhs, ShareEntry rhs) {
                        return lhs.getDate().compareTo(rhs.getDate());
                    }
                };

                // Ascending sort then reverse gives descending getDate order; entries with equal
                // dates end up in the reverse of their loaded order.
                Collections.sort(entries, comparator);

                Collections.reverse(entries);

                // piclist gets the same ordering so its sequence matches the pictures' order in
                // entries, which message 103 relies on when stepping.
                Collections.sort(piclist, comparator);

                Collections.reverse(piclist);

                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Runs on the main thread, the first point where entries and piclist are complete.
                resume_data();
            }
        }.execute();

    }


    /**
     * Checks each name against the picture and video format lists: pictures are added to piclist
     * once each (by equals), and names matching neither list are collected and removed from list
     * afterwards, so list is not modified while iterating. A name matching both lists counts as a
     * picture and stays.
     */
    public void clear_nodisplay(List<ShareEntry> list) {

        List<ShareEntry> temp = new ArrayList<ShareEntry>();

        for (ShareEntry e : list) {
            boolean ispic = Utils.is_arr_contain(Utils.pic_format, e.getName());
            boolean isvideo = Utils.is_arr_contain(Utils.video_format, e.getName());
            if (ispic) {
                if (!piclist.contains(e)) {
                    piclist.add(e);
                }
            }
            if (!ispic && !isvideo) {
                temp.add(e);
            }
        }

        list.removeAll(temp);

    }


    /**
     * Fades view between the given alphas and sets visiable when the fade ends. The end handler
     * starts the carousel only if no step is queued, setcarousel is on and the carousel is not
     * already running.
     */
    public void actionAnimation(final View view, float fromAlphaVal, float toAlphaVal, int duration, final int visiable) {
        fadeOutAnimation = new AlphaAnimation(fromAlphaVal, toAlphaVal);
        fadeOutAnimation.setDuration(duration);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(visiable);
                if (!handler2.hasMessages(103)) {
                    if (setcarousel) {
                        if (!isCarousel) {
                            start_carousel(true);
                        }
                    }
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        view.startAnimation(fadeOutAnimation);
    }


    /**
     * Runs once the list is ready: swaps the loading indicator for the info panel, binds the
     * gallery and shows the entry at pos the same way a selection would.
     */
    public void resume_data() {
        aq.id(R.id.activity_photo_view_loading).gone();
        aq.id(R.id.activity_photo_view_info_lay).visible();
        adapter = new GridAdapter(entries);
        gallery = (Gallery) aq.id(R.id.activity_photo_view_gallery).getView();
        gallery.setAdapter(adapter);
        gallery.setSelection(pos);

        gallery.setOnItemClickListener(this);
        gallery.setOnItemSelectedListener(this);

        ShareEntry entry = entries.get(pos);

        boolean ispic = Utils.is_arr_contain(Utils.pic_format, entry.getName());
        boolean isvideo = Utils.is_arr_contain(Utils.video_format, entry.getName());


        if (entry.getName() != null && ispic) {
            show_big_img(pos);
        }

        if (entry.getName() != null && isvideo) {
            aq.id(R.id.activity_photo_view_tag).visible();
            aq.id(R.id.activity_photo_view_owner_val).text(entry.getOwnerName());
            aq.id(R.id.activity_photo_view_date_val).text(Utils.format_date_tag(Long.valueOf(entry.getDate()), "."));
            aq.id(R.id.activity_photo_view_tag_img).image(R.drawable.movie);
            aq.id(R.id.activity_photo_view_tag_txt).text("请点击'ok'键播放此视频");
        }
        if (entry.getName() != null && !ispic && !isvideo) {
            aq.id(R.id.activity_photo_view_tag).visible();
            aq.id(R.id.activity_photo_view_owner_val).text(entry.getOwnerName());
            aq.id(R.id.activity_photo_view_date_val).text(Utils.format_date_tag(Long.valueOf(entry.getDate()), "."));
            aq.id(R.id.activity_photo_view_tag_img).image(R.drawable.qita);
            aq.id(R.id.activity_photo_view_tag_txt).text("无法预览或打开此文件");
        }

        // Stamping time_ now means a selection callback from setSelection arriving within 500 ms
        // is skipped by onItemSelected instead of loading the same entry twice.
        time_ = System.currentTimeMillis();
        init_t = System.currentTimeMillis();
    }


    /**
     * Called after each big-image load or failure. In carousel mode it hides the overlays and
     * queues the next step period_t ms ahead. Otherwise it rearms the fade timer, replacing any
     * pending 101, but only when the big view shows the selected item; with a video or other file
     * selected nothing is queued, so the overlays stay up.
     */
    public void action_bottom_hide() {
        // Fresco callbacks can arrive after the activity starts finishing; no timers are queued
        // then.
        if (!isFinishing()) {
            if (isCarousel) {
                handler.sendEmptyMessage(102);
                handler2.sendEmptyMessageDelayed(103, period_t);
            } else {
                if (pos_pre == gallery.getSelectedItemPosition()) {
                    if (handler.hasMessages(101)) {

                        handler.removeMessages(101);
                    }
                    handler.sendEmptyMessageDelayed(101, per_t);
                }
            }

        }
    }


    /**
     * Fills owner and date for any entry, but only pictures start a Fresco load and update
     * pos_pre. The thumbnail URL is requested at the screen width, the old controller is passed
     * for reuse, and the listener drives updateViewSize and action_bottom_hide.
     */
    public void show_big_img(int pos) {
        // During the carousel the overlays are hidden before the new picture loads.
        if (isCarousel) {
            handler.sendEmptyMessage(102);
        }

        ShareEntry entry = entries.get(pos);


        aq.id(R.id.activity_photo_view_owner_val).text(entry.getOwnerName());
        aq.id(R.id.activity_photo_view_date_val).text(Utils.format_date_tag(Long.valueOf(entry.getDate()), "."));
        if (entry.getName() != null && Utils.is_arr_contain(Utils.pic_format, entry.getName())) {
            String url = Utils.img_thumbnail(entry.getUrl2(), screen_width);
            ImageRequest request =
                    ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                            .setProgressiveRenderingEnabled(true)
                            .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(imageView.getController())
                    .setControllerListener(listener)
                    .build();

            GenericDraweeHierarchy hierarchy = imageView.getHierarchy();
            CircleProgressDrawable pg = new CircleProgressDrawable();
            pg.setColor(getResources().getColor(R.color.load_color));
            // Radius is the dimension in dp units less 15; for example a 40 dp radius resource
            // gives 25.
            pg.setRadius(getdimen(R.dimen.load_circleRadius) - 15);
            pg.setBarWidth(getdimen(R.dimen.load_bar_width_size));
            hierarchy.setProgressBarImage(pg);
            imageView.setController(controller);

            pos_pre = pos;
        }

    }

    // dimension resource converted back to dp units
    public int getdimen(int id) {
        // Example: 96 px at density 2.0 gives 48; the cast truncates any fraction.
        return (int) (getResources().getDimension(id) / getResources().getDisplayMetrics().density);
    }

    /**
     * Fits the big view to the loaded image, centered. When the image is smaller than the screen
     * in both dimensions, it keeps the image's own size; otherwise it scales by the smaller of the
     * two screen-to-image ratios so the whole image fits. Example on 1920x1080: a 4000x3000 image
     * gives ratios 0.48 and 0.36, so height becomes 1080 and width 4000*0.36 = 1440. A null
     * imageInfo leaves the layout as it was.
     */
    public void updateViewSize(ImageInfo imageInfo) {

        if (imageInfo != null) {
            if (imageInfo.getWidth() < screen_width && imageInfo.getHeight() < screen_height) {
                FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(imageInfo.getWidth(), imageInfo.getHeight());
                parms.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                imageView.setLayoutParams(parms);
            } else {
                int param_w, param_h;
                double scale_w = (double) screen_width / (double) imageInfo.getWidth();
                double scale_h = (double) screen_height / (double) imageInfo.getHeight();
                if (MainApp.ISDEBUG) Log.i("xxc", "scale_w,scale_h=>" + scale_w + "," + scale_h);

                // Equal ratios take this branch; an image exactly as wide or as high as the screen
                // also reaches here, with a ratio of 1.0 on that side.
                if (scale_w <= scale_h) {
                    param_w = screen_width;
                    param_h = (int) (imageInfo.getHeight() * scale_w);
                } else {
                    param_h = screen_height;
                    param_w = (int) (imageInfo.getWidth() * scale_h);

                }
                if (MainApp.ISDEBUG) Log.i("xxc", "param_w,param_h=>" + param_w + "," + param_h);
                FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(param_w, param_h);
                parms.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                imageView.setLayoutParams(parms);
            }


        }


    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        pos = position;
        show_big_img(position);
        final ShareEntry entry = (ShareEntry) parent.getItemAtPosition(position);
        boolean isvideo = Utils.is_arr_contain(Utils.video_format, entry.getName());


        if (isvideo) {
            final Intent intent = new Intent(SharePhotoViewActivity.this, PlayerActivity.class);
            final List<PlayEntity> playEntries = new ArrayList<PlayEntity>();

            // The progress dialog is built once and reused for later clicks; it cannot be
            // cancelled by back or outside touch, so it stays until a callback dismisses it.
            if (md == null) {
                md = new MaterialDialog.Builder(ctx)
                        .content(R.string.get_video_url)
                        .progressIndeterminateStyle(false).

                                cancelable(false).theme(Theme.LIGHT).canceledOnTouchOutside(false).build();
            }
            if (md != null) md.show();
            HttpUtils.getInstance().rxGetPlayUrl(entry.getFileid(), entry.getOwnerid(), new ActionCallImpl(mainApp) {
                @Override
                public void error(int code, Throwable throwable, boolean isMainThread) {
                    if (md != null) {
                        md.dismiss();
                        HttpUtils.getInstance().showToast(ctx, getResources().getString(R.string.get_video_url_error));
                    }

                }

                @Override
                public void returnVideoUrl(JSONObject jsonObject) {
                    if (md != null && md.isShowing()) md.dismiss();
                    // Only a type of "6" opens the player, with a one-item play list passed under
                    // "plist"; any other reply shows its tips text, or the stock error message
                    // when tips is missing.
                    if (jsonObject.getString("type").equals("6")) {
                        playEntries.add(new PlayEntity(1, jsonObject.getString("url"), entry.getName()));
                        // ArrayList implements Serializable, which lets this cast succeed.
                        intent.putExtra("plist", (Serializable) playEntries);
                        startActivity(intent);
                    } else {
                        String s = jsonObject.getString("tips");
                        if (s == null) {
                            s = getResources().getString(R.string.get_video_url_error);
                        }
                        HttpUtils.getInstance().showToast(ctx, s);
                    }
                }
            });
        }

    }

    /**
     * true hides the overlays and queues the first step period_t ms ahead; false only clears the
     * flag and does not remove a step already queued on handler2.
     */
    public void start_carousel(boolean isCarousel0) {
        if (!isFinishing()) {
            this.isCarousel = isCarousel0;
            if (isCarousel) {
                handler.sendEmptyMessage(102);
                handler2.sendEmptyMessageDelayed(103, period_t);
            }
        }


    }

    /**
     * Cancels a running fade, then makes the three overlays visible again; key handling uses it so
     * each key that reaches the activity brings the info back.
     */
    public void showbottom() {
        if (fadeOutAnimation != null) fadeOutAnimation.cancel();
        bottomlay.setVisibility(View.VISIBLE);
        linelayView.setVisibility(View.VISIBLE);
        infolayView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        showbottom();

        if (handler.hasMessages(101)) handler.removeMessages(101);

        handler.sendEmptyMessageDelayed(100, 100);

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (handler.hasMessages(101)) handler.removeMessages(101);

        showbottom();

        handler.sendEmptyMessageDelayed(100, 100);

        return super.onKeyUp(keyCode, event);

    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // any key stops a running carousel and is consumed
        if (isCarousel) {
            isCarousel = false;
            // Removing the queued step stops the carousel; message 100 then rearms the fade or
            // refreshes the preview.
            handler2.removeMessages(103);
            showbottom();
            handler.sendEmptyMessageDelayed(100, 100);

            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }

    }


    /**
     * True while the carousel runs; set by start_carousel, cleared by dispatchKeyEvent.
     */
    boolean isCarousel = false;

    /**
     * Gallery adapter over the same list object as entries, so adapter positions and entries
     * indices agree.
     */
    class GridAdapter extends BaseAdapter {

        List<ShareEntry> list;

        public GridAdapter(List<ShareEntry> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.entry_img_item, null);
            }


            final SimpleDraweeView imageView = (SimpleDraweeView) convertView.findViewById(R.id.entry_img_item_view);
            final AQuery aq2 = new AQuery(convertView);
            final ShareEntry entry = (ShareEntry) getItem(position);

            // Recycled rows keep their old state, so the badge is reset to invisible for every row
            // before this entry decides whether to show it.
            aq2.id(R.id.entry_img_item_tagview).invisible();


            if (entry != null) {
                if (entry.getName() != null) {
                    boolean ispic = Utils.is_arr_contain(Utils.pic_format, entry.getName());
                    boolean isvideo = Utils.is_arr_contain(Utils.video_format, entry.getName());
                    if (ispic) {
                        // Pictures load a thumbnail at img_width; videos and other files get a
                        // badge drawable instead.
                        String url = Utils.img_thumbnail(entry.getUrl2(), img_width);
                        imageView.setImageURI(Uri.parse(url));
                    }

                    if (isvideo) {
                        aq2.id(R.id.entry_img_item_tagview).visible();
                        aq2.id(R.id.entry_img_item_tagview).image(R.drawable.video);
                    }


                    if (!ispic && !isvideo) {
                        aq2.id(R.id.entry_img_item_tagview).visible();
                        aq2.id(R.id.entry_img_item_tagview).image(R.drawable.qita);
                    }
                }
            }


            return convertView;
        }
    }

    /**
     * Width passed to Utils.img_thumbnail for the gallery thumbnails; the big view passes
     * screen_width instead.
     */
    int img_width = 100;


    /**
     * Delay in ms between carousel steps.
     */
    int period_t = 4000;

    /**
     * Time of the last onItemSelected call, or of resume_data; used for the 500 ms throttle.
     */
    long time_ = 0;

    /**
     * Last position whose selection passed the throttle.
     */
    long pos2 = 0;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // pos follows every selection, even throttled ones, so messages 100 and 103 work from the
        // actual selection.
        pos = position;
        long now = System.currentTimeMillis();
        long elapsed = (now - time_);
        time_ = now;
        // selections coming faster than 500 ms apart (fast scrolling) skip the preview update
        if (elapsed >= 500) {
            ShareEntry entry = (ShareEntry) parent.getItemAtPosition(position);

            boolean ispic = Utils.is_arr_contain(Utils.pic_format, entry.getName());
            boolean isvideo = Utils.is_arr_contain(Utils.video_format, entry.getName());


            // Both the tag panel and the big view are hidden first; the branches below show the
            // one that fits the entry.
            aq.id(R.id.activity_photo_view_tag).invisible();
            aq.id(R.id.activity_photo_view_img).invisible();

            if (entry.getName() != null && ispic) {
                aq.id(R.id.activity_photo_view_img).visible();
                show_big_img(position);
            }

            // Blank or missing owner names show a fixed placeholder here; for pictures,
            // show_big_img writes the raw owner name instead.
            String ownername = "未知";
            if (entry.getOwnerName() != null && !entry.getOwnerName().trim().equals("")) {
                ownername = entry.getOwnerName();
            }
            if (entry.getName() != null && isvideo) {
                aq.id(R.id.activity_photo_view_tag).visible();
                aq.id(R.id.activity_photo_view_owner_val).text(ownername);
                aq.id(R.id.activity_photo_view_date_val).text(Utils.format_date_tag(Long.valueOf(entry.getDate()), "."));
                aq.id(R.id.activity_photo_view_tag_img).image(R.drawable.movie);
                aq.id(R.id.activity_photo_view_tag_txt).text("请点击'ok'键播放此视频");
            }

            if (entry.getName() != null && !ispic && !isvideo) {
                aq.id(R.id.activity_photo_view_tag).visible();
                aq.id(R.id.activity_photo_view_owner_val).text(ownername);
                aq.id(R.id.activity_photo_view_date_val).text(Utils.format_date_tag(Long.valueOf(entry.getDate()), "."));
                aq.id(R.id.activity_photo_view_tag_img).image(R.drawable.qita);
                aq.id(R.id.activity_photo_view_tag_txt).text("无法预览或打开此文件");
            }
            pos2 = position;
        }


    }

    /**
     * Unthrottled copy of the preview update in onItemSelected; message 100 calls it to catch the
     * big view up to pos after throttled selections.
     */
    public void review_item(int pos) {

        ShareEntry entry = entries.get(pos);
        boolean ispic = Utils.is_arr_contain(Utils.pic_format, entry.getName());
        boolean isvideo = Utils.is_arr_contain(Utils.video_format, entry.getName());

        aq.id(R.id.activity_photo_view_tag).invisible();
        aq.id(R.id.activity_photo_view_img).invisible();

        if (entry.getName() != null && ispic) {
            aq.id(R.id.activity_photo_view_img).visible();
            show_big_img(pos);
        }

        String ownername = "未知";
        if (entry.getOwnerName() != null && !entry.getOwnerName().trim().equals("")) {
            ownername = entry.getOwnerName();
        }
        if (entry.getName() != null && isvideo) {
            aq.id(R.id.activity_photo_view_tag).visible();
            aq.id(R.id.activity_photo_view_owner_val).text(ownername);
            aq.id(R.id.activity_photo_view_date_val).text(Utils.format_date_tag(Long.valueOf(entry.getDate()), "."));
            aq.id(R.id.activity_photo_view_tag_img).image(R.drawable.movie);
            aq.id(R.id.activity_photo_view_tag_txt).text("请点击'ok'键播放此视频");
        }

        if (entry.getName() != null && !ispic && !isvideo) {
            aq.id(R.id.activity_photo_view_tag).visible();
            aq.id(R.id.activity_photo_view_owner_val).text(ownername);
            aq.id(R.id.activity_photo_view_date_val).text(Utils.format_date_tag(Long.valueOf(entry.getDate()), "."));
            aq.id(R.id.activity_photo_view_tag_img).image(R.drawable.qita);
            aq.id(R.id.activity_photo_view_tag_txt).text("无法预览或打开此文件");
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking, paired with the call in onPause.
        MobclickAgent.onResume(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending fade and clears the app-wide cache before releasing handler.
        super.onDestroy();
        handler.removeMessages(101);
        mainApp.clear_cache();
        handler = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mainApp.clear_cache();
    }

    @Override
    @SuppressLint("NewApi")
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Every trim level clears the cache the same way.
        mainApp.clear_cache();
    }
}
