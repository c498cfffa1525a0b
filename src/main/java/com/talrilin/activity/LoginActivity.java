/*
 * Runs the login screen and the first data load after it. Sign-in happens in one of three ways:
 * remembered credentials, typed credentials, or polling the server until it pairs a QR-shown
 * random device id with an account. Each way then calls init_data, which starts the group, avatar
 * and share fetches side by side. showmap is their shared completion registry: each fetch puts its
 * key false when it starts and true when it ends, and every completion asks show_dialog_parse
 * whether all keys are true before goshare opens GroupShareActivity. Share sync is either a full
 * download through OkHttp or an incremental chain (changes, then entries by id), with database
 * writes done in db_task's background thread.
 */
package com.talrilin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.umeng.analytics.MobclickAgent;
import com.talrilin.MainApp;
import com.talrilin.R;
import com.talrilin.activity.entry.Face;
import com.talrilin.activity.entry.GroupShare;
import com.talrilin.db.ShareEntry;
import com.talrilin.utils.DesUtilTo32;
import com.talrilin.utils.UpdateCallBack;
import com.talrilin.utils.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoginActivity extends Activity implements View.OnClickListener {
    /**
     * AQuery helper bound to this activity; it is used for view lookups and for the ajax calls,
     * whose callbacks are handled on the main thread.
     */
    AQuery aq;
    EditText nameEditText,passEditText;
    /**
     * True when a remembered name and password exist and remember-me is set; it makes action_login
     * skip form validation and makes a failed login reset the form.
     */
    boolean autologin = false;
    MainApp mainApp;
    String name,password;
    /**
     * Set in no method of this class.
     */
    boolean islogin = false;
    Context ctx;
    /**
     * Device id used by the QR polling; it is refreshed from preferences on every poll, so it
     * matches the one init_view last stored.
     */
    String deviceID = null;
    /**
     * Pending OkHttp request of the full share download, kept so onDestroy can cancel it.
     */
    Call call;
    TextView msgtTextView;
    /**
     * Offset and page size of the full share download; nothing here changes them, so one request
     * asks for up to 50000 shares starting at 0.
     */
    int http_share_size = 50000;
    int http_offset = 0;
    String avatorurl;
    long sta_share_time=0;
    /**
     * Local clock minus server clock at login, in milliseconds, measured in action_login's
     * callback.
     */
    long off_login_time;
    /**
     * Ids of new and updated shares collected by the fast sync; it is filled in db_task's
     * background thread and read by action_getshares_ids on the main thread.
     */
    JSONArray ids_arr = new JSONArray();
    /**
     * Media server base URL from the latest share response; it is handed to share_db_action along
     * with the entries.
     */
    String mediaserverurl = null;
    long from_share_time;
    long login_time;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before init_view, which looks up its views and may start a login
        // right away.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        aq = new AQuery(this);
        ctx = this;
        findViewById(R.id.activity_login_btn_sure).setOnClickListener(this);
        findViewById(R.id.activity_login_remember).setOnClickListener(this);
        mainApp = (MainApp) getApplication();
        init_view();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause call so the analytics agent sees a matching session start and
        // end.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the OkHttp share download and the polling timer are cancelled here; AQuery
        // callbacks may still arrive, which is why the QR callback checks isFinishing.
        if (call != null) {
            call.cancel();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

    }

    /**
     * Polling timer of the QR login; it exists only while the form is shown.
     */
    Timer timer;

    /**
     * Chooses between an immediate remembered login and the manual form with QR pairing. It is
     * called again from show_login_lay after a remembered login fails.
     */
    public void init_view() {
        msgtTextView = aq.id(R.id.activity_login_pro_msg).getTextView();

        name = mainApp.getPreferences().getString("name", null);
        password = mainApp.getPreferences().getString("password", null);
        boolean isremember = mainApp.getPreferences().getBoolean("login_remember", false);

        // With & both sides are always evaluated; all three conditions must hold, so a stored name
        // without a password still shows the form.
        autologin = isremember & name != null & password != null;
        if (autologin) {
            action_login();
        } else {
            nameEditText = aq.id(R.id.activity_login_username).getEditText();
            passEditText = aq.id(R.id.activity_login_password).getEditText();
            if (name != null)
                nameEditText.setText(name);

            // A fresh id is made on every form setup, so an older QR code stops matching once this
            // one is stored.
            String deviceid = random_deviceid();
            // commit writes synchronously, so the polling task, which reads device_id back from
            // preferences, sees this value.
            mainApp.getPreferences().edit().putString("device_id", deviceid).commit();
            Log.i("xxc", "login qr==>" + deviceid);

            Bitmap bitmap = Utils.get_QR_bitmap(deviceid, 240, 240);
            String apkurl = "http://www.download.example/wap/";
            Bitmap bitmap2 = Utils.get_QR_bitmap(apkurl, 240, 240);

            if (bitmap != null)
                aq.id(R.id.activity_login_qr_login).image(bitmap);
            if (bitmap2 != null)
                aq.id(R.id.activity_login_qr_download).image(bitmap2);

            // Polling starts only on the form path; an automatic login never pairs by QR.
            query_token_scanCode();
        }
    }

    /**
     * Builds a MAC-address-style id from the last UUID group, which always has 12 hex digits. For
     * example, "3f2a9c0b1d4e" becomes "3f:2a:9c:0b:1d:4e".
     */
    public String random_deviceid() {
        String[] str_Arr = UUID.randomUUID().toString().toLowerCase().split("-");
        String last = str_Arr[str_Arr.length - 1];
        return last.substring(0, 2) + ":" + last.substring(2, 4) + ":" + last.substring(4, 6) + ":"
                + last.substring(6, 8) + ":" + last.substring(8, 10) + ":" + last.substring(10, 12);

    }

    /**
     * The Timer thread first runs the query 10 s after setup and then every 2 s. It keeps running
     * after a successful pairing until onDestroy cancels it, but isDecodeResult makes later
     * answers be ignored.
     */
    public void query_token_scanCode() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                query_token_action();
            }
        };
        timer = new Timer();
        timer.schedule(task, 10000, 2000);
    }

    /**
     * isDecodeResult records that a pairing was already used; the lock guards its check and set,
     * so init_data runs at most once from the QR path.
     */
    boolean isDecodeResult = false;
    ReentrantLock lock = new ReentrantLock();

    /**
     * Asks the server whether the device id has been paired. It is called from the Timer thread,
     * but only the request is started there, and the answer is handled in the AQuery callback.
     */
    public void query_token_action() {
        deviceID = mainApp.getPreferences().getString("device_id", "");
        String url = MainApp.server + "tdc4TvServet";
        AjaxCallback<String> cb = new AjaxCallback<String>() {
            @Override
            public void callback(String url, String object, AjaxStatus status) {
                super.callback(url, object, status);
                // Answers that arrive after the activity started finishing are dropped before any
                // preferences are touched.
                if (LoginActivity.this.isFinishing())
                    return;
                lock.lock();
                try {
                    if (isDecodeResult)
                        return;
                    JSONObject jsonObj = null;
                    if (object != null)
                        jsonObj = JSONObject.parseObject(object);
                    // The server answers with a JSON object keyed by device id; until a phone
                    // pairs, the key is absent and the poll simply repeats.
                    if (status.getCode() == 200 && jsonObj != null && jsonObj.containsKey(deviceID)) {
                        String encrypted = jsonObj.getString(deviceID);
                        try {
                            // The value is decrypted with a fixed key. A null result, or a decoded
                            // string with fewer than four fields, leads into the catch block
                            // below, so polling goes on.
                            String decodeStr = DesUtilTo32.decode(encrypted, "DES_KEY_PLACEHOLDER");
                            if (decodeStr != null) {
                                // name|password|userid|token
                                String[] decodeArr = decodeStr.split("\\|");
                                String name = decodeArr[0];
                                String password = decodeArr[1];
                                String userId = decodeArr[2];
                                String token = decodeArr[3];
                                // The token goes both into the static MainApp field and into
                                // preferences, so code reading either finds it.
                                MainApp.access_token = token;
                                mainApp.getPreferences().edit().putString("token", token).commit();
                                mainApp.getPreferences().edit().putString("name", name).commit();
                                mainApp.getPreferences().edit().putString("password", password).commit();
                                mainApp.getPreferences().edit().putString("userid", userId).commit();
                                show_login_lay(false);
                                init_data();

                                // The flag is set only after init_data has started, so a failure
                                // above leaves it false and lets the next poll try again.
                                isDecodeResult = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    lock.unlock();
                }

            }
        };
        cb.header("tv-deviceid", deviceID);
        aq.ajax(url, String.class, cb);

    }

    /**
     * Copies the form into the name and password fields and reports whether both are non-blank.
     * The name is checked first, so only one toast appears.
     */
    public boolean validate_login() {
        boolean valid = false;
        name = nameEditText.getEditableText().toString();
        password = passEditText.getEditableText().toString();

        if (name.trim().equals("")) {
            Toast.makeText(this, "请输入用户名", 1000).show();
        } else if (password.trim().equals("")) {
            Toast.makeText(this, "请输入密码", 1000).show();
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Starts every post-login fetch. Each one registers its showmap key before sending its
     * request, so show_dialog_parse waits for all of them.
     */
    public void init_data() {
        action_getgroups();
        action_getavator();

        // fast
        if (!mainApp.getPreferences()
                .getString("share_responsetime-" + Utils.getUserId(mainApp), "0")
                .equals("0")) {
            if (MainApp.ISDEBUG)
                Log.i("xxc", "<==========快同步========>");
            action_getshares_fast();
        }
        // slow
        else {
            if (MainApp.ISDEBUG)
                Log.i("xxc", "<==========慢同步========>");
            action_getshares();
        }


    }

    /**
     * Switches between the form (true) and the progress view (false). Showing the form is also the
     * error path of both login kinds.
     */
    public void show_login_lay(boolean show) {
        if (show) {
            aq.id(R.id.activity_login_pro).gone();
            aq.id(R.id.activity_login_lay).visible();
            aq.id(R.id.activity_login_tagimg).visible();
            // the remembered login failed: the form is set up as on a start without remember me
            if (autologin) {
                mainApp.getPreferences().edit().remove("login_remember").commit();
                // init_view recomputes autologin from preferences. With login_remember removed it
                // becomes false, so the form branch runs: the stored name is filled in, a new
                // device id and QR code are made, and polling starts.
                init_view();
            }
        } else {
            aq.id(R.id.activity_login_lay).gone();
            aq.id(R.id.activity_login_tagimg).gone();
            aq.id(R.id.activity_login_pro).visible();
        }
    }

    /**
     * Signs in with the name and password fields; on success it stores the session and starts
     * init_data, and on failure it brings the form back.
     */
    public void action_login() {
        if (!autologin && !validate_login()) {
            return;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        // Credentials are URL-encoded with the platform default charset; syncdeviceid is mainApp's
        // device id, not the QR pairing id.
        String url = MainApp.server + "sapi/login?action=login&login=" + URLEncoder.encode(name) + "&password="
                + URLEncoder.encode(password) + "&responsetime=true&syncdeviceid="+mainApp.get_device_id();
        if (MainApp.ISDEBUG)
            Log.i("xxc", "url=>" + url.replace("&password=" + URLEncoder.encode(password), "&password=***"));

        show_login_lay(false);
        // Taken before the request is sent, so the offset computed below also includes the
        // request's travel time.
        login_time = System.currentTimeMillis();
        AjaxCallback<String> cb = new AjaxCallback<String>() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {
                super.callback(url, json, status);

                Log.i("xxc", "=======status--------" + status.getCode());

                if (status.getCode() == 401) {
                    show_login_lay(true);
                    Toast.makeText(LoginActivity.this, "用户名或密码错误", 1000).show();
                } else if (status.getCode() == 200 && json != null && Utils.have_data(json)) {
                    String responsetime = JSON.parseObject(json).getString("responsetime");
                    // For example, login_time 1000500 and a server responsetime of 1000000 give
                    // off_login_time 500. A missing responsetime makes Long.valueOf throw inside
                    // the callback.
                    off_login_time = login_time-Long.valueOf(responsetime);
                    Log.d("xxc", "responsetime=======>"+responsetime);
                    Log.d("xxc", "off_login_time=======>"+off_login_time);

                    if (Utils.have_data(json)) {
                        // Cookie, token and credentials are stored before init_data, because the
                        // fetches it starts read the cookie and token from preferences.
                        Utils.save_cookie(mainApp.getPreferences(), json);
                        Utils.save_token(mainApp.getPreferences(), json);

                        mainApp.getPreferences().edit().putString("name", name).commit();
                        mainApp.getPreferences().edit().putString("password", password).commit();
                        mainApp.getPreferences().edit().putString("userid", Utils.get_key_data(json, "userid")).commit();
                        init_data();
                    }
                } else {
                    show_login_lay(true);
                    Toast.makeText(LoginActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                }
            }
        };
        aq.ajax(url, String.class, cb);

    }

    /**
     * lists holds the groups as parsed; gridList is the grouped form built from them by
     * format_list. Both are passed to GroupShareActivity.
     */
    List<GroupShare> lists = new ArrayList<GroupShare>();
    List<List<GroupShare>> gridList = new ArrayList<List<GroupShare>>();
    List<ShareEntry> addList = new ArrayList<ShareEntry>();
    List<Long> delList = new ArrayList<Long>();

    /**
     * Fetches the first 100 groups into lists and gridList. Success or failure, it then marks
     * "group" done, so a failure never blocks navigation.
     */
    public void action_getgroups() {
        Map<String, Object> map = new HashMap<String, Object>();
        String url = MainApp.server + "sapi/sns/group?action=get&limit=100&offset=0";
        if (MainApp.ISDEBUG)
            Log.i("xxc", "url=>" + url);
        showmap.put("group", false);
        aq.id(R.id.activity_login_pro_msg).text("获取数据中...");

        AjaxCallback<String> cb = new AjaxCallback<String>() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {
                super.callback(url, json, status);
                if (MainApp.ISDEBUG)
                    Log.i("xxc", "action_getgroups status.getCode()-----" + status.getCode());
                if (status.getCode() == 200 && json != null) {
                    if (MainApp.ISDEBUG)
                        Log.i("xxc", "action_getgroups 1");
                    JSONObject jsonObject = JSON.parseObject(json);
                    if (jsonObject != null && jsonObject.containsKey("data")) {
                        if (MainApp.ISDEBUG)
                            Log.i("xxc", "action_getgroups 2");
                        String groups = jsonObject.getJSONObject("data").getString("groups");
                        if (groups != null) {
                            if (MainApp.ISDEBUG)
                                Log.i("xxc", "action_getgroups 3");
                            List<GroupShare> l = JSON.parseArray(groups, GroupShare.class);
                            // An empty or missing group list keeps whatever lists already held.
                            if (l != null && !l.isEmpty()) {
                                if (MainApp.ISDEBUG)
                                    Log.i("xxc", "action_getgroups 4");
                                lists.clear();
                                lists.addAll(l);
                                Utils.getInstance().format_list(lists, gridList);
                            }
                        }
                    }
                } else {
                    Toast.makeText(LoginActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                }
                showmap.put("group", true);
                if (show_dialog_parse())
                    goshare();
            }
        };
        // Only the access token is sent here, unlike the other share and avatar requests, which
        // also send the session cookie.
        cb.header("access-token", Utils.get_token(mainApp.getPreferences()));
        cb.url(url);
        cb.type(String.class);
        aq.ajax(cb);
    }

    /**
     * When ok is called, it marks the full share sync as done and moves on if all other fetches
     * have also finished.
     */
    UpdateCallBack callBack = new UpdateCallBack() {
        @Override
        public void ok() {
            showmap.put("share", true);
            if (show_dialog_parse())
                goshare();
        }

    };

    /**
     * finish sets isFinishing, so a second call after the first navigation does nothing. This
     * matters because several callbacks can each find all showmap entries true.
     */
    public void goshare() {
        if (!isFinishing()) {
            Intent intent = new Intent(LoginActivity.this, GroupShareActivity.class);
            intent.putExtra("groups", (Serializable) gridList);
            intent.putExtra("list", (Serializable) lists);
            // A missing avatar is passed as an empty string, not null.
            avatorurl = avatorurl == null ? "" : avatorurl;
            intent.putExtra("avator", avatorurl);
            intent.putExtra("count", String.valueOf(lists.size()));
            startActivity(intent);
            finish();
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper. Background code (OkHttp callbacks, db_task) uses it to reach the UI.
     */
    final Handler handle = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // isshow makes what 0 take effect only once, however many such messages
                    // arrive.
                    if (!isshow) {
                        isshow = true;
                        show_login_lay(false);
                        aq.id(R.id.activity_login_pro_msg).text("登陆成功...");
                    }
                    break;
                case 3:
                    if (msgtTextView != null)
                        msgtTextView.setText(msg.obj.toString());
                    break;
                case 4:
                    Toast.makeText(LoginActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
    boolean isshow = false;

    /**
     * Completion registry: false while a fetch runs, true once it ends. Keys are "group",
     * "avator", and either "share" or "share_fast" with "share_fast_id".
     */
    Map<String, Boolean> showmap = new HashMap<String, Boolean>();

    /**
     * Fetches one face record (limit=1) and builds avatorurl from the response's media server URL
     * plus the face's relative url. It marks "avator" done whatever the outcome.
     */
    public void action_getavator() {
        Map<String, Object> map = new HashMap<String, Object>();
        String url = MainApp.server + "sapi/media/face?action=get&responsetime=true&limit=1&offset=0";
        if (MainApp.ISDEBUG)
            Log.i("xxc", "url=>" + url);
        showmap.put("avator", false);

        AjaxCallback<String> cb = new AjaxCallback<String>() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {
                super.callback(url, json, status);
                if (MainApp.ISDEBUG)
                    Log.i("xxc", "action_getavator" + "status.getCode()-----" + status.getCode());
                if (MainApp.ISDEBUG) Log.i("xxc", "action_getavator =======json--------" + json);

                if (status.getCode() == 200 && json != null) {
                    if (Utils.have_data(json)) {
                        // This local is used only to build the avatar URL; it neither changes the
                        // field of the same name nor is saved.
                        String mediaserverurl = Utils.get_key_data(json, "mediaserverurl");
                        String faces = Utils.get_key_data(json, "faces");
                        if (faces != null) {
                            List<Face> l = JSON.parseArray(faces, Face.class);
                            if (l != null && !l.isEmpty()) {
                                avatorurl = mediaserverurl + l.get(0).getUrl();

                                if (MainApp.ISDEBUG) Log.i("xxc", "avatorurl==>" + avatorurl);
                            }
                        }
                    }
                } else {
                    Toast.makeText(LoginActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                }
                showmap.put("avator", true);
                if (show_dialog_parse())
                    goshare();
            }
        };
        cb.header("Cookie", "JSESSIONID=" + Utils.get_cookie(mainApp.getPreferences()));
        cb.header("access-token", Utils.get_token(mainApp.getPreferences()));
        cb.url(url);
        cb.type(String.class);
        aq.ajax(cb);
    }


    /**
     * Parses a share response and writes it to the database on an AsyncTask thread. The type
     * doubles as the showmap key that onPostExecute marks done, so navigation waits until the
     * database work ends.
     */
    public void db_task(final String type, final String result) {
        new AsyncTask<String, String, String>() {
            //result =>  type
            @Override
            protected String doInBackground(String... params) {
                String s_type = params[0];
                String s_result = params[1];

                if (s_type.equals("share")) {
                    JSONObject object = JSON.parseObject(s_result);

                    String responsetime = object.getString("responsetime");
                    // The full sync saves its time under "share_time_" plus the user id, a key
                    // separate from the "share_responsetime-" key that init_data checks.
                    mainApp.getPreferences().edit().putString("share_time_" + Utils.getUserId(mainApp), responsetime).commit();
                    String responsetime_format = Utils.time2string(Long.valueOf(responsetime));
                    if (MainApp.ISDEBUG)
                        Log.i("xxc", "utils action_getshares =======responsetime_format--------" + responsetime_format);

                    JSONObject data = object.getJSONObject("data");
                    List<ShareEntry> l = null;
                    if (data != null) {
                        mediaserverurl = data.getString("mediaserverurl");
                        //保存Url地址
                        if (mediaserverurl != null) {
                            mainApp.getPreferences().edit().putString("mediaserverurl", mediaserverurl).commit();
                        }
                        String groupshareds = data.getString("groupshareds");
                        if (groupshareds != null)
                            l = JSON.parseArray(groupshareds, ShareEntry.class);
                    }
                    if (l == null || l.isEmpty()) {
                    } else {
                        Log.d("xxc", "share count 慢同步 =======>" + l.size());
                        // The full sync writes all downloaded entries with mode 1 along with the
                        // media server URL.
                        Utils.getInstance().share_db_action(1, false, l, null, mainApp, mediaserverurl);
                    }
                }
                //更新数据
                if (s_type.equals("share_fast")) {
                    // D, N and U hold the ids of deleted, new and updated shares since the stored
                    // time; the null checks below cover a missing key.
                    String deljson = JSON.parseObject(s_result).getString("D");
                    String addjson = JSON.parseObject(s_result).getString("N");
                    String updatejson = JSON.parseObject(s_result).getString("U");
                    List<Long> dellist = JSON.parseArray(deljson, Long.class);
                    if (dellist == null || dellist.isEmpty()) {

                    } else {
                        if (MainApp.ISDEBUG)
                            Log.i("xxc", "share count 快同步 D=======>" + dellist.size());
                        Utils.getInstance().share_db_action(0, null, dellist, mainApp, null);
                    }

                    List<Long> addlist = JSON.parseArray(addjson, Long.class);
                    List<Long> updatelist = JSON.parseArray(updatejson, Long.class);

                    // Updated shares are fetched again like new ones, so both id lists merge. For
                    // example, N=[5,7] and U=[9] give ids_arr [5,7,9]; with N absent, U alone is
                    // used.
                    if (updatelist != null && !updatelist.isEmpty()) {
                        if (addlist != null) {
                            addlist.addAll(updatelist);
                        } else if (addlist == null) {
                            addlist = updatelist;
                        }
                    }

                    if (addlist == null || addlist.isEmpty()) {
                    } else {
                        if (MainApp.ISDEBUG)
                            Log.i("xxc", "share count 快同步 A=======>" + addlist.size());
                        // Cleared before filling, so ids from an earlier run are never fetched
                        // again.
                        ids_arr.clear();
                        ids_arr.addAll(addlist);
                        // The id fetch uses AQuery and showmap, so it is moved to the main thread.
                        // This runnable is queued during doInBackground, ahead of onPostExecute,
                        // so "share_fast_id" is registered as false before "share_fast" turns
                        // true.
                        handle.post(new Runnable() {

                            @Override
                            public void run() {
                                action_getshares_ids();
                            }
                        });
                    }
                }
                //更新数据
                if (s_type.equals("share_fast_id")) {
                    List<ShareEntry> l = JSON.parseArray(s_result, ShareEntry.class);
                    if (l == null || l.isEmpty()) {
                    } else {
                        if (MainApp.ISDEBUG)
                            Log.i("xxc", "share count 快同步 N=======>" + l.size());
                        // Full entries fetched by id are written with mode 1, the same mode as the
                        // full download, using the mediaserverurl field set by
                        // action_getshares_ids.
                        Utils.getInstance().share_db_action(1, l, null, mainApp, mediaserverurl);
                    }
                }

                return s_type;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                showmap.put(result, true);
                if (MainApp.ISDEBUG)
                    Log.i("xxc", "onPostExecute " + result + "=>ok");
                if (show_dialog_parse())
                    goshare();
            }
        }.execute(type, result);

    }


    /**
     * Downloads all shares in one long request. On success it stores the response time, which
     * turns the next init_data into a fast sync, and hands the body to db_task; on failure it
     * toasts and marks "share" done.
     */
    public void action_getshares() {
        String url = MainApp.server + "sapi/groupshared?action=get&responsetime=true&offset=" + http_offset + "&limit=" + http_share_size;
        if (MainApp.ISDEBUG)
            Log.i("xxc", "url=>" + url);
        showmap.put("share", false);


        // A new client is built per call with a 300-second read timeout, since one response can
        // carry tens of thousands of shares.
        final OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.readTimeout(300, TimeUnit.SECONDS);// 设置读取超时
        final Request request = new Request.Builder()
                .url(url)
                .addHeader("access-token", Utils.get_token(mainApp.getPreferences()))
                .build();

        client = builder.build();
        call = client.newCall(request);
        // a failed request is told on the main thread, as its answer is
        final Runnable failed = new Runnable() {

            @Override
            public void run() {
                showmap.put("share", true);
                if (show_dialog_parse())
                    goshare();
            }
        };
        call.enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();

                handle.sendMessage(handle.obtainMessage(4, "请求失败"));
                handle.post(failed);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("xxc", "getshare response.code()=>" + response.code());
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it.
                    final String json = response.body().string();
                    if (json != null) {
                        JSONObject jsonObject = JSON.parseObject(json);
                        if (jsonObject != null && jsonObject.containsKey("responsetime")) {
                            String responsetime = jsonObject.getString("responsetime");
                            // Stored here at response time, before the database work has run.
                            mainApp.getPreferences().edit().putString("share_responsetime-" + Utils.getUserId(mainApp), responsetime).commit();
                        }
                    }
                    handle.post(new Runnable() {

                        @Override
                        public void run() {
                            db_task("share", json);
                        }
                    });
                } else {
                    // This branch does not read the body, so the response is closed explicitly.
                    response.close();
                    handle.sendMessage(handle.obtainMessage(4, "请求失败"));
                    handle.post(failed);
                }
            }
        });
    }

    /**
     * Client of the latest full download; it is replaced on every call.
     */
    OkHttpClient client;

    //同步时，只更新A
    public void action_getshares_ids() {
        if (ids_arr.isEmpty())
            return;
        JSONObject object = new JSONObject();
        object.put("ids", ids_arr);

        // The ids are sent as a URL-encoded JSON object, for example {"ids":[5,7,9]}.
        String url = MainApp.server + "sapi/groupshared?action=get&id=" + URLEncoder.encode(object.toJSONString());
        if (MainApp.ISDEBUG)
            Log.i("xxc", "url=>" + url);
        showmap.put("share_fast_id", false);

        AjaxCallback<String> cb = new AjaxCallback<String>() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {
                super.callback(url, json, status);
                if (MainApp.ISDEBUG)
                    Log.i("xxc", "action_getshares_ids" + "status.getCode()-----" + status.getCode());
                if (status.getCode() == 200 && json != null) {
                    if (Utils.have_data(json)) {
                        String groupshareds = Utils.get_key_data(json, "groupshareds");
                        mediaserverurl = Utils.get_key_data(json, "mediaserverurl");
                        //保存Url地址
                        if (mediaserverurl != null) {
                            mainApp.getPreferences().edit().putString("mediaserverurl", mediaserverurl).commit();
                        }

                        if (groupshareds != null) {
                            db_task("share_fast_id", groupshareds);
                            // The early return leaves "share_fast_id" false; db_task's
                            // onPostExecute marks it done after the entries are written.
                            return;
                        }
                    }

                }
                showmap.put("share_fast_id", true);
                if (show_dialog_parse())
                    goshare();
            }
        };
        cb.header("Cookie", "JSESSIONID=" + Utils.get_cookie(mainApp.getPreferences()));
        cb.header("access-token", Utils.get_token(mainApp.getPreferences()));
        cb.url(url);
        cb.type(String.class);
        aq.ajax(cb);
    }

    /**
     * Asks for share changes since the stored response time, then passes the change lists to
     * db_task, which may go on to action_getshares_ids.
     */
    public void action_getshares_fast() {
        String share_responsetime = mainApp.getPreferences().getString("share_responsetime-" + Utils.getUserId(mainApp), "0");
        String url = MainApp.server + "sapi/profile/changes?action=get&from=" + share_responsetime + "&type=groupshared&responsetime=true";
        if (MainApp.ISDEBUG)
            Log.i("xxc", "url=>" + url);
        showmap.put("share_fast", false);
        Log.d("xxc", "fast share_responsetime=>" + share_responsetime);
        AjaxCallback<String> cb = new AjaxCallback<String>() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {
                super.callback(url, json, status);
                if (MainApp.ISDEBUG)
                    Log.i("xxc", "action_getshares_fast" + "status.getCode()-----" + status.getCode());
                if (status.getCode() == 200 && json != null) {

                    String responsetime = JSON.parseObject(json).getString("responsetime");
                    // The new response time is saved before the changes are applied, so the next
                    // sync starts from it.
                    mainApp.getPreferences().edit().putString("share_responsetime-" + Utils.getUserId(mainApp), responsetime).commit();
                    if (MainApp.ISDEBUG)
                        Log.i("xxc", "utils action_getshares_fast =======responsetime--------" + responsetime);


                    if (Utils.have_data(json)) {
                        String groupshared = Utils.get_key_data(json, "groupshared");

                        if (groupshared != null) {
                            db_task("share_fast", groupshared);
                            // As in the id fetch, returning here leaves "share_fast" to be marked
                            // done by db_task.
                            return;
                        }
                    }

                } else {
                    Toast.makeText(LoginActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                }
                showmap.put("share_fast", true);
                if (show_dialog_parse())
                    goshare();
            }
        };
        cb.header("Cookie", "JSESSIONID=" + Utils.get_cookie(mainApp.getPreferences()));
        cb.header("access-token", Utils.get_token(mainApp.getPreferences()));
        cb.url(url);
        cb.type(String.class);
        aq.ajax(cb);
    }

    /**
     * Asks the server to revoke the push device token, sending mainApp's device id as JSON in the
     * data parameter; the answer is only logged.
     */
    public void unregister_token() {
        Map<String, Object> map = new HashMap<String, Object>();
        String url = MainApp.server + "sapi/push/devicetoken?action=revoke";
        System.out.println("url=>" + url);
        AjaxCallback<String> cb = new AjaxCallback<String>() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {
                super.callback(url, json, status);
                Log.i("xxc", "unregister_token status.getCode()-----" + status.getCode());
                Log.i("xxc", "unregister_token =======json--------" + json);
            }
        };
        cb.header("Cookie", "JSESSIONID=" + Utils.get_cookie(mainApp.getPreferences()));
        cb.header("access-token", Utils.get_token(mainApp.getPreferences()));
        map.put("token", mainApp.get_device_id());
        cb.param("data", JSON.toJSONString(map));
        aq.ajax(url, String.class, cb);
    }

    /**
     * Returns true only when every value in showmap is true; once a false is seen, the result
     * stays false. For example, {group:true, avator:false, share:true} gives false, and an empty
     * map gives true.
     */
    public boolean show_dialog_parse() {
        boolean isactive = true;
        for (Map.Entry<String, Boolean> entry : showmap.entrySet()) {
            if (isactive && entry.getValue()) {
                isactive = true;
            } else {
                isactive = false;
            }
        }
        return isactive;
    }

    @Override
    public void onClick(View v) {
        // The remember button toggles on whether the login_remember key is present, not on its
        // value, and swaps the button background to match.
        switch (v.getId()) {
            case R.id.activity_login_remember:
                if (!mainApp.getPreferences().contains("login_remember")) {
                    v.setBackgroundResource(R.drawable.login_remember_click_selector);
                    mainApp.getPreferences().edit().putBoolean("login_remember", true).commit();
                } else {
                    v.setBackgroundResource(R.drawable.login_remember_selector);
                    mainApp.getPreferences().edit().remove("login_remember").commit();
                }
                break;
            case R.id.activity_login_btn_sure:
                action_login();
                break;

            default:
                break;
        }

    }


}
