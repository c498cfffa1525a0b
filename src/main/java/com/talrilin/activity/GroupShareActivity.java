/*
 * Shows the user's groups as pages of a ViewPager, each page a GridView of group tiles, beside a
 * six-cell indicator grid whose lit cell follows the selected tile. Group data, avatar URL and
 * group count arrive as intent extras, but pages are built only when the handler's message 0 runs,
 * once after the first onResume, because tile and row heights are derived from the measured pager
 * height. The fields pos, isnext, cur_pos, gridfocus and lightlList are shared by the focus,
 * selection, key and pager callbacks to keep the lit cell in step with D-pad moves and page
 * changes. Clicking a tile asks the server whether groups are enabled before opening
 * GroupDetailActivity. onCreate starts ServiceUtils and registers a callback in
 * Utils.groupback_list, and onDestroy undoes both.
 */
package com.talrilin.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;
import com.talrilin.MainApp;
import com.talrilin.R;
import com.talrilin.ServiceUtils;
import com.talrilin.activity.entry.GroupShare;
import com.talrilin.db.ShareEntry;
import com.talrilin.db.ShareEntryDao;
import com.talrilin.dialog.GroupEnableDialog;
import com.talrilin.utils.ActionCallImpl;
import com.talrilin.utils.CommonInterface;
import com.talrilin.utils.HttpUtils;
import com.talrilin.utils.Utils;
import com.talrilin.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主页群组
 */
public class GroupShareActivity extends Activity implements View.OnFocusChangeListener,
        AdapterView.OnItemSelectedListener, View.OnClickListener,AdapterView.OnItemClickListener {
    AQuery aq;
    MainApp mainApp;
    ProgressDialog mydialog;
    ViewPager viewPager;
    TextView groupcountView, accountView, totalView;
    SimpleDraweeView bgpic, avatorView;
    /**
     * Pager height in pixels, read in message 0; both adapters use half of it as each row height,
     * so they must not be set before it is known.
     */
    int height_g1 = 0;
    Utils utils = new Utils();
    ViewUtils focus = new ViewUtils();

    private Context mContext;
    private myadapter2 adpter2;

    /**
     * The same instance is added to the static Utils.groupback_list in onCreate and removed in
     * onDestroy, so removal matches by identity.
     */
    CommonInterface.GroupCallBack groupCallBack = new CommonInterface.GroupCallBack() {
        @Override
        public void ok(List<GroupShare> lists, List<List<GroupShare>> gridList) {

        }
    };

    /**
     * Makes onResume schedule the measure-and-build step only once; refresh_data appends to lists,
     * so running it again would duplicate pages and indicator cells.
     */
    boolean isfirst = true;

    int muban_height = 0;
    int muban_img_height = 122;
    /**
     * Bottom margin, in pixels, given to each tile frame by myadapter; it is set in message 0
     * before any tile is drawn.
     */
    int muban_display_height = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupshare);
        aq = new AQuery(this);
        mainApp = (MainApp) getApplication();
        mContext = this;
        // Only creates the per-user msg_tip_ flag when it is absent, so a value already stored for
        // this user is kept.
        if (!mainApp.getPreferences().contains("msg_tip_" + Utils.getUserId(mainApp))) {
            mainApp.getPreferences().edit().putBoolean("msg_tip_" + Utils.getUserId(mainApp), true).commit();
        }
        // 启动后台服务
        startService(new Intent(this, ServiceUtils.class));

        // The contains check keeps the callback from being registered twice if onCreate runs again
        // on this instance.
        if (!Utils.groupback_list.contains(groupCallBack)) {
            Utils.groupback_list.add(groupCallBack);
        }
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getWidth();
        // Screen height in pixels, also published on MainApp.screen_height; refresh_data derives
        // each page height from it.
        height = wm.getDefaultDisplay().getHeight();
        MainApp.screen_height=height;
        init_view();

    }

    /**
     * Message 0 measures the laid-out views and builds the pages; message 1, sent 50 ms later,
     * gives the first page focus and lights cell 0. Both are posted with delays so that a layout
     * pass has run before heights are read.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 0:
                    float density = getResources().getDisplayMetrics().density;
                    height_g1 = viewPager.getHeight();
                    muban_height = aq.id(R.id.activity_groupshare_muban).getView().getHeight();
                    double scale = Double.valueOf(String.valueOf(muban_height))/muban_img_height;
                    double muban_h = muban_height * 0.65;
                    double muban_display_h_double = muban_h/scale;

                    if (MainApp.ISDEBUG)
                        Log.i("xxc", "muban density===>" + density);
                    if (MainApp.ISDEBUG)
                        Log.i("xxc", "muban height_g1/2===>" + height_g1/2);
                    if (MainApp.ISDEBUG)
                        Log.i("xxc", "muban height===>" + muban_height);
                    if (MainApp.ISDEBUG)
                        Log.i("xxc", "muban scale===>" + scale);
                    if (MainApp.ISDEBUG)
                        Log.i("xxc", "muban muban_h===>" + muban_h);
                    if (MainApp.ISDEBUG)
                        Log.i("xxc", "muban muban_display_h_double===>" + muban_display_h_double);

                    muban_display_height = (int)muban_display_h_double;
                    // Replaces the scaled value just assigned: the margin becomes a tenth of the
                    // pager height with integer division, e.g. a 600 px pager gives 300/5 = 60,
                    // and densities of exactly 1 or 2 override it with 60 or 80.
                    muban_display_height = (height_g1/2)/5;
                    if (density==1)
                        muban_display_height=60;
                    if (density==2)
                        muban_display_height=80;
                    // Converts the margin as dp to pixels, e.g. 80 at density 2 gives 160; the
                    // result is written to the debug log.
                    int marginInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,muban_display_height, getResources().getDisplayMetrics());


                    if (MainApp.ISDEBUG)
                        Log.i("xxc", "muban muban_display_height===>" + muban_display_height);
                    if (MainApp.ISDEBUG)
                        Log.i("xxc", "muban marginInDp===>" + marginInDp);
                    if (MainApp.ISDEBUG)
                        Log.i("xxc", "density dip2px 80===>" + Utils.dip2px(GroupShareActivity.this, 80));
                    if (MainApp.ISDEBUG)
                        Log.i("xxc", "density px2dip 80===>" + Utils.px2dip(GroupShareActivity.this, 80));

                    // Must run after height_g1 and muban_display_height are set, because the
                    // adapters created inside it read them for every row.
                    refresh_data();
                    handler.sendEmptyMessageDelayed(1, 50);
                    break;
                case 1:
                    // No pages exist when the count extra is 0 or the groups extra was empty, so
                    // there is nothing to focus.
                    if (views.size() > 0)
                    {
                        GridView gridView = (GridView) views.get(0).findViewById(R.id.lay_groupshare_item_gridview);
                        // Requesting focus fires onFocusChange for this grid, which lights a cell;
                        // the code below then forces cell 0 and pos 0 regardless of what that
                        // callback chose.
                        gridView.requestFocus();
                        gridView.setFocusable(true);
                        gridView.setSelection(0);
                        if (lightlList.size()>0)
                        {
                            lightlList.get(0).setLit(true);
                            pos = 0;
                            adpter2.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        if (isfirst) {
            isfirst = false;
            handler.sendEmptyMessageDelayed(0, 50);
        }
        //友盟的接口
        MobclickAgent.onResume(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_groupshare_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.activity_groupshare_quit: {
                // Quit drops the stored login_remember preference and then closes this screen.
                mainApp.getPreferences().edit().remove("login_remember").commit();
                finish();
                break;
            }
        }
    }

    public void init_view() {
        bgpic = (SimpleDraweeView) findViewById(R.id.activity_groupshare_bgpic);
        bgpic.setImageURI(Uri.parse("res://" + getPackageName() + "/" + R.drawable.groupshare_bg));
        avatorView = (SimpleDraweeView) findViewById(R.id.activity_groupshare_avator);
        groupcountView = aq.id(R.id.activity_groupshare_count).getTextView();
        accountView = aq.id(R.id.activity_groupshare_account).getTextView();
        totalView = aq.id(R.id.activity_groupshare_total).getTextView();

        aq.id(R.id.activity_groupshare_quit).clicked(this);
        // onFocusChange swaps the icon and text color of these two buttons as D-pad focus enters
        // or leaves them.
        aq.id(R.id.activity_groupshare_quit).getView().setOnFocusChangeListener(this);

        aq.id(R.id.activity_groupshare_setting).clicked(this);
        aq.id(R.id.activity_groupshare_setting).getView().setOnFocusChangeListener(this);

        mydialog = new ProgressDialog(this);
        mydialog.setMessage("正在操作...");
        mydialog.setCancelable(true);
        viewPager= (ViewPager) aq.id(R.id.view_pager).getView();
    }

    List<View> views = new ArrayList<View>();
    List<ShareEntry> sharelists = new ArrayList<>();
    Map<String, List<ShareEntry>> group_shares = new HashMap<>();
    List<GroupShare> lists = new ArrayList<>();
    List<List<GroupShare>> gridList = new ArrayList<>();
    int height;
    boolean requestFocus = false;

    /**
     * Indicator state: indices 0 to 2 stand for the first row of a page and 3 to 5 for the second,
     * as onFocusChange treats them; myadapter2 draws one cell per entry.
     */
    List<lightentry> lightlList = new ArrayList<lightentry>();

    /**
     * Index of the last primary page, updated in setPrimaryItem to derive isnext.
     */
    int cur_pos = 0;
    boolean isnext = true;//是否向左，向右
    /**
     * Set by any setLit(true) and cleared by clear_light; dispatchKeyEvent reads it.
     */
    boolean gridfocus = false;//gridivew是否获得焦点 获得焦点后 上键无效
    /**
     * -1 until a tile is selected or the grid first gains focus.
     */
    int pos=-1;//保存选中的哪个按钮
    public void refresh_data() {
        // The avator and count extras must be present: Uri.parse is given avatorurl directly and
        // Integer.valueOf(count) needs a numeric string.
        List<List<GroupShare>> data = (List<List<GroupShare>>) getIntent().getSerializableExtra("groups");
        List<GroupShare> listtemp = (List<GroupShare>) getIntent().getSerializableExtra("list");
         String avatorurl = getIntent().getStringExtra("avator");
         String count = getIntent().getStringExtra("count");
        //获取groups
        if (data != null && data.size() > 0) {
            // Appends rather than replaces, which is why the isfirst guard keeps this method to
            // one run.
            gridList.addAll(data);
        }

        //获取list
        if (listtemp != null && listtemp.size() > 0) {
            lists.addAll(listtemp);
        }

        // Runs its database counts on a worker thread and only logs them, so it does not delay
        // page building.
        show_me_share_count();

        //显示用户头像
        avatorView.setImageURI(Uri.parse(avatorurl));
        groupcountView.setText("群组数量 " + count + "个");
        accountView.setText(mainApp.getPreferences().getString("name", ""));
        if (MainApp.ISDEBUG) Log.i("xxc", "refresh_data avatorurl==>" + avatorurl);
        if (MainApp.ISDEBUG) Log.i("xxc", "refresh_data count==>" + count);
        // The count extra, not gridList's size, decides whether pages are built; with count 0 the
        // pager stays empty while totalView still shows gridList's size.
        if (Integer.valueOf(count) > 0) {//展示群组
            for (List<GroupShare> l : gridList) {
                //初始化布局，加载到view中
                View view = getLayoutInflater().inflate(R.layout.lay_groupshare_item, null);
                // Each page is just under half the screen, e.g. a 1080 px screen gives (1080 - 95)
                // / 2 = 492 px.
                int pageHeight = (height-95)/2;
                LinearLayout.LayoutParams params = new LinearLayout.
                        LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pageHeight);
                if (view.getLayoutParams() == null) {
                    view.setLayoutParams(params);
                } else {
                    view.getLayoutParams().height = pageHeight;
                }
                AQuery aq2 = new AQuery(view);
                myadapter adapter = new myadapter(l);
                aq2.id(R.id.lay_groupshare_item_gridview).adapter(adapter);
                aq2.id(R.id.lay_groupshare_item_gridview).itemClicked(this);
                aq2.id(R.id.lay_groupshare_item_gridview).itemSelected(this);
                aq2.id(R.id.lay_groupshare_item_gridview).getGridView().setOnFocusChangeListener(this);
                // The tag is the page's first group name, read in debug logging; each inner list
                // must be non-empty or get(0) throws.
                aq2.id(R.id.lay_groupshare_item_gridview).getGridView().setTag(l.get(0).getName());
                views.add(view);
            }
        }
        totalView.setText(String.valueOf(gridList.size()));

        // Six indicator cells are added on every call, matching the six row positions used in
        // onFocusChange.
        for (int i=0;i<6;i++)
            lightlList.add(new lightentry());
        adpter2 = new myadapter2();
        aq.id(R.id.activity_groupshare_f_grid).adapter(adpter2);
        // The pager adapter receives the views list itself, holding one pre-inflated view per
        // page.
        viewPager.setAdapter(new pageradapter(views));
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both outcomes of the enable check can open the detail screen: a failed request still
        // opens it, and a reply only blocks entry when status is "0", showing the server's message
        // in a dialog.
        HttpUtils.getInstance().getGroupEnable(new ActionCallImpl(mainApp) {
            @Override
            public void error(int code, Throwable throwable, boolean isMainThread) {
                //访问失败还可以进入
                GroupShare group = (GroupShare) parent.getItemAtPosition(position);
                Intent intent = new Intent(GroupShareActivity.this, GroupDetailActivity.class);
                intent.putExtra("group", group);
                startActivity(intent);
            }

            @Override
            public void returnGroupEnable(JSONObject json) {
                //0 则不可用
                String enableStatus = json.getString("status");
                String enableMessage = json.getString("message");
                if(enableStatus.equals("0")){
                    GroupEnableDialog dialog = new GroupEnableDialog(mContext,R.style.Dialog,enableMessage);
                    dialog.show();
                }else{
                    //进入组详情
                    GroupShare group = (GroupShare) parent.getItemAtPosition(position);
                    Intent intent = new Intent(GroupShareActivity.this, GroupDetailActivity.class);
                    intent.putExtra("group", group);
                    startActivity(intent);
                }
                Log.d("txx","txx");
            }
        });
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.activity_groupshare_setting: //设置按钮
                if (hasFocus) {
                    aq.id(R.id.activity_groupshare_setting_img).image(R.drawable.set2);
                    aq.id(R.id.activity_groupshare_setting_txt).textColor(getResources().getColor(R.color.group_btn_focus));
                } else {
                    aq.id(R.id.activity_groupshare_setting_img).image(R.drawable.set);
                    aq.id(R.id.activity_groupshare_setting_txt).textColor(getResources().getColor(R.color.group_btn));
                }
                break;
            case R.id.activity_groupshare_quit: //退出按钮
                if (hasFocus) {
                    aq.id(R.id.activity_groupshare_quit_img).image(R.drawable.quit2);
                    aq.id(R.id.activity_groupshare_quit_txt).textColor(getResources().getColor(R.color.group_btn_focus));
                } else {
                    aq.id(R.id.activity_groupshare_quit_img).image(R.drawable.quit);
                    aq.id(R.id.activity_groupshare_quit_txt).textColor(getResources().getColor(R.color.group_btn));
                }
                break;
            // On gaining focus the lit cell is picked from pos and the last paging direction:
            // moving right from a row end (2 or 5) jumps to that row's start (0 or 3), moving left
            // from a row start jumps to its end, and -1 becomes 0. Example: pos 5, swipe right to
            // a page of 4 tiles gives pos 3; to a page of 2 tiles, pos 0.
            case R.id.lay_groupshare_item_gridview: //gridivew获得焦点的时候
                if(MainApp.ISDEBUG)Log.i("xxc","lay_groupshare_item_gridview name,hasFocus==>"+v.getTag().toString()+","+hasFocus);
                if(MainApp.ISDEBUG)Log.i("xxc","lay_groupshare_item_gridview isnext,pos==>"+isnext+","+pos);
                // Clearing first also resets gridfocus, so on focus loss every cell goes dark and
                // the indicator is redrawn unlit.
                clear_light();
                if(MainApp.ISDEBUG)Log.i("xxc","lay_groupshare_item_gridview  0  "+" JSONObject.toJSONString(lightlList)==>"+JSON.toJSONString(lightlList));
                if (hasFocus){
                    if (isnext)//方向向右
                {
                    if (pos!=-1)
                        lightlList.get(pos).setLit(true);
                }
                if(MainApp.ISDEBUG)Log.i("xxc","0 pos=>"+pos);
                if (isnext&&pos==2) {//位于第一排最右边，方向向右
                    lightlList.get(0).setLit(true);
                    pos=0;
                }
                if(MainApp.ISDEBUG)Log.i("xxc","1 pos=>"+pos);
                if (isnext&&pos==5)//位于第二排最右边，方向向右
                    {
                    // A page of three or fewer tiles has no second row, so the wrap falls back to
                    // cell 0.
                    if (((GridView) v).getAdapter().getCount()>3) {
                        lightlList.get(3).setLit(true);
                        pos=3;
                        }else{
                        pos=0;
                        lightlList.get(pos).setLit(true);
                    }
                }
                if(MainApp.ISDEBUG)Log.i("xxc","2 pos=>"+pos);
                if (!isnext&&pos==0)//位于第一排最左边，方向向左,
                {
                    lightlList.get(2).setLit(true);
                    pos=2;
                }
                if(MainApp.ISDEBUG)Log.i("xxc","3 pos=>"+pos);
                if (!isnext&&pos==3)//位于第二排最左边，方向向左,
                {
                    lightlList.get(5).setLit(true);
                    pos=5;
                }
                    if(MainApp.ISDEBUG)Log.i("xxc","4 pos=>"+pos);
                    if (pos==-1) { //初始位置为最左边
                        lightlList.get(0).setLit(true);
                        pos=0;
                    }
                    if(MainApp.ISDEBUG)Log.i("xxc","5 pos=>"+pos);
                // Cleared again so that exactly one cell, the final pos, stays lit after the
                // branches above.
                clear_light();
                lightlList.get(pos).setLit(true);

                if(MainApp.ISDEBUG)Log.i("xxc","lay_groupshare_item_gridview JSONObject.toJSONString(lightlList)==>"+JSON.toJSONString(lightlList));
                ((GridView)v).setSelection(pos);
                adpter2.notifyDataSetChanged();
            }else{
                adpter2.notifyDataSetChanged();
            }
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consuming the up key while a first-row cell (0 to 2) is lit keeps D-pad focus from
        // leaving the grid upward; every other key goes through normally.
        if (event.getKeyCode()==KeyEvent.KEYCODE_DPAD_UP&&gridfocus&&(pos==0||pos==1||pos==2))
            return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Also resets gridfocus, so it is true only if some cell was lit after the last clear.
     */
    public void clear_light()
    {
        for (lightentry entry : lightlList) {
            entry.setLit(false);
        }
        gridfocus =false;
    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (MainApp.ISDEBUG)
            Log.i("xxc","----onItemSelected   "+position);
        pos = position;
        clear_light();
        lightlList.get(position).setLit(true);
        adpter2.notifyDataSetChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the same callback instance added in onCreate and stops the service started
        // there.
        Utils.groupback_list.remove(groupCallBack);
        stopService(new Intent(this, ServiceUtils.class));
    }

    /**
     * Serves pre-inflated page views: instantiateItem attaches the stored view and returns it as
     * the page key, so isViewFromObject can compare by identity.
     */
    class pageradapter extends PagerAdapter {
        private List<View> views = new ArrayList<>();

        public pageradapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return this.views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = views.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Called repeatedly, including for the page already shown; a difference of zero or
            // more counts as forward, e.g. going from page 2 to page 1 gives -1, so isnext becomes
            // false.
            isnext = position - cur_pos>=0;
            cur_pos = position;
            super.setPrimaryItem(container, position, object);
            // Shows the page number counting from 1.
            aq.id(R.id.activity_groupshare_curpos).text(String.valueOf(position + 1));
        }
    }


    /**
     * Draws the indicator cells; each row is half the pager height and a cell's image is visible
     * only while its lightentry is lit.
     */
    class myadapter2 extends BaseAdapter{
        @Override
        public int getCount() {
            return lightlList.size();
        }

        @Override
        public Object getItem(int position) {
            return lightlList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView==null)
                convertView=getLayoutInflater().inflate(R.layout.lay_grid_item2,null);
            AbsListView.LayoutParams params= (AbsListView.LayoutParams) convertView.getLayoutParams();
            if (params==null)
            {
                // Rows take half the pager height so two rows fill the indicator grid, mirroring
                // the tile rows in myadapter.
                params=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height_g1/2);
                convertView.setLayoutParams(params);
            }else{
                params.height= height_g1/2;
            }
            if (lightlList.get(position).isLit())
                convertView.findViewById(R.id.lay_grid_item2_image).setVisibility(View.VISIBLE);
            else
                convertView.findViewById(R.id.lay_grid_item2_image).setVisibility(View.INVISIBLE);


            return convertView;
        }
    }


    /**
     * Builds the tiles for one page from that page's GroupShare list, sized to half the pager
     * height like the indicator rows.
     */
    class myadapter extends BaseAdapter {
        public myadapter(List<GroupShare> lists) {
            this.list = lists;
        }

        List<GroupShare> list;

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
            GroupShare entry = (GroupShare) this.getItem(position);
            View root = convertView;
            if (root == null) {
                root = getLayoutInflater().inflate(R.layout.entry_gridview_item, null);
            }

            AbsListView.LayoutParams params = (AbsListView.LayoutParams) root.getLayoutParams();

            if (params == null) {
                params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height_g1/2);
                root.setLayoutParams(params);
            } else {
                params.height = height_g1/2;
            }

            //根据模板图片的高度调整
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) root.findViewById(R.id.entry_gridview_item_lay_frame).getLayoutParams();
            if (params2==null)
            {
                params2 =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params2.setMargins(0, 0, 0, muban_display_height);
                root.setLayoutParams(params);
            }else{
                params2.setMargins(0, 0, 0, muban_display_height);
            }

            AQuery aq2 = new AQuery(root);
            aq2.id(R.id.entry_gridview_tag_lay).visible();
            aq2.id(R.id.entry_gridview_item_lay).getView().setTag(String.valueOf(position));
            // Every tile first gets the default image, so a recycled view never keeps the
            // alternate one; it is swapped when the stored userid equals the group's userid.
            aq2.id(R.id.entry_gridview_imageview).image(R.drawable.xiangce);
            if (mainApp.getPreferences().getString("userid", "").equals(entry.getUserid())) {
                aq2.id(R.id.entry_gridview_imageview).image(R.drawable.xiangce2);
            }
            if (entry != null) {
                aq2.id(R.id.entry_gridview_item_name).text(entry.getName());
            }
            return root;
        }
    }

    /**
     * setLit(true) also raises the activity's gridfocus flag, while setLit(false) leaves the flag
     * alone; only clear_light lowers it.
     */
    class lightentry {
        boolean lit = false;

        public boolean isLit() {
            return lit;
        }

        public void setLit(boolean lit) {
            if (lit)gridfocus=lit;
            this.lit = lit;
        }
    }


    /**
     * Counts ShareEntry rows whose group id matches each group in lists, plus the table total, on
     * a new thread so the queries stay off the UI thread; the results are only logged.
     */
    public void show_me_share_count()
    {

        new Thread(new Runnable() {
            @Override
            public void run() {
                long count = 0;
                // Reads lists from the worker thread; refresh_data has already filled it before
                // starting this thread.
                for (GroupShare groupShare : lists)
                {
                    count += mainApp.getShareEntryDao().queryBuilder().where(ShareEntryDao.Properties.Groupid.eq(groupShare.getId())).count();
                }

                long count2 = mainApp.getShareEntryDao().count();
                if (MainApp.ISDEBUG)
                    Log.i("xxc","show_me_share_count   tatal count-------->"+count2);
                if (MainApp.ISDEBUG)
                    Log.i("xxc","show_me_share_count   me count-------->"+count);
            }
        }).start();
    }
    /**
     * 友盟统计
     */
    @Override
    protected void onPause() {
        // Pairs with the MobclickAgent.onResume call so the analytics session is closed when the
        // screen leaves the foreground.
        super.onPause();
        //友盟的接口
        MobclickAgent.onPause(this);
    }
}
