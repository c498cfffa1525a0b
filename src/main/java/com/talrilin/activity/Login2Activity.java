/*
 * Login screen offering two routes to the same result: a typed user name and password, or scanning
 * a QR code that encodes a random per-session device id. init_view picks the route: with
 * remember-me on and saved credentials it logs in at once through action_login; otherwise it shows
 * the form, draws the QR codes, starts the scan-code query and checks for an app update. Both
 * login callbacks fill the shared fields avatorurl, lists and gridList before ok() calls goshare,
 * which opens GroupShareActivity and finishes this one. The update path runs checkVersion, then
 * showDownloadDialog, then installApk, then onActivityResult, sharing apkpath, installVersion and
 * ForceUpdate.
 */
package com.talrilin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.umeng.analytics.MobclickAgent;
import com.talrilin.MainApp;
import com.talrilin.R;
import com.talrilin.activity.entry.GroupShare;
import com.talrilin.utils.ActionCallImpl;
import com.talrilin.utils.HttpUtils;
import com.talrilin.utils.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class Login2Activity extends Activity implements View.OnClickListener {

    /**
     * Status line under the progress view; the login callbacks set it to a loading message once
     * login info arrives.
     */
    TextView msgtTextView;

    /**
     * Assigned only on the form branch of init_view, so it stays null while an auto-login is
     * running.
     */
    EditText nameEditText;

    EditText passEditText;

    MainApp mainApp;

    SharedPreferences pref;

    AQuery aq;

    Context ctx;

    Timer timer;

    /**
     * Created on the UI thread, so posts from network callbacks run their view updates there.
     */
    Handler handler = new Handler();

    String TAG = "xxc";

    /**
     * True only while a remembered login is being tried; show_login_lay reads it to decide whether
     * a failure should fall back to the form.
     */
    boolean autologin = false;

    /**
     * Random id shown as the login QR code and returned to the scan-code query; it is replaced
     * after each query error.
     */
    String deviceid;

    /**
     * Version offered by the update dialog; onActivityResult compares it against the installed
     * app.
     */
    String installVersion;

    /**
     * Set from the server's force flag; a forced update hides the cancel button and relaunches the
     * installer if the install did not happen.
     */
    boolean ForceUpdate = false;

    /**
     * Download progress dialog, built on the first progress callback and set back to null before
     * each download.
     */
    MaterialDialog md = null;

    /**
     * Evaluated once when the activity is constructed, so every download and install check in one
     * instance uses the same timestamped file.
     */
    String apkpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/wocloudtv_temp/update_" + System.currentTimeMillis() + ".apk";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        aq = new AQuery(this);
        ctx = this;
        findViewById(R.id.activity_login_btn_sure).setOnClickListener(this);
        findViewById(R.id.activity_login_remember).setOnClickListener(this);
        mainApp = (MainApp) getApplication();
        pref = mainApp.getPreferences();
        init_view();
    }

    @Override
    protected void onResume() {
        super.onResume();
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
        // Releases HttpUtils subscriptions so pending login, polling and download callbacks stop
        // reaching this finished activity.
        HttpUtils.getInstance().releaseSubscriptions();
    }

    public void init_view() {
        msgtTextView = aq.id(R.id.activity_login_pro_msg).getTextView();

        name = mainApp.getPreferences().getString("name", null);
        password = mainApp.getPreferences().getString("password", null);
        boolean isremember = mainApp.getPreferences().getBoolean("login_remember", false);
        // Uses non-short-circuit & but still needs all three: the remember flag plus a saved name
        // and password.
        autologin = isremember & name != null & password != null;

        if (autologin) {
            // The edit texts and device id are not set up on this branch; if the login fails,
            // show_login_lay clears the flag and calls init_view again, which then takes the form
            // branch.
            action_login();
        } else {
            nameEditText = aq.id(R.id.activity_login_username).getEditText();
            passEditText = aq.id(R.id.activity_login_password).getEditText();
            if (name != null) nameEditText.setText(name);
            deviceid = createDeviceid();
            // The new id is also saved as device_id in the shared preferences.
            mainApp.getPreferences().edit().putString("device_id", deviceid).commit();
            refreshQRLogin();
            final String apkurl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.chinaunicom.wocloud";
            final Bitmap apkBitmap = Utils.get_QR_bitmap(apkurl, 240, 240);
            // A null bitmap leaves the image view unchanged instead of failing.
            if (apkBitmap != null)
                aq.id(R.id.activity_login_qr_download).image(apkBitmap);
            query_token_scanCode();
            checkVersion();
        }
    }

    public void refreshQRLogin() {
        // The QR code's content is the device id itself, so it must be redrawn whenever deviceid
        // changes.
        Bitmap bitmap = Utils.get_QR_bitmap(deviceid, 240, 240);
        if (bitmap != null)
            aq.id(R.id.activity_login_qr_login).image(bitmap);
    }

    public String createDeviceid() {
        return random_deviceid();
    }

    // Builds a MAC-style id (xx:xx:xx:xx:xx:xx) from the last segment of a random UUID
    public String random_deviceid() {
        String uuid = UUID.randomUUID().toString().toLowerCase();
        String[] ids = uuid.split("-");
        String macid = ids[ids.length - 1];
        return macid.substring(0, 2) + ":" + macid.substring(2, 4) + ":" + macid.substring(4, 6) + ":" + macid.substring(6, 8) + ":" + macid.substring(8, 10) + ":" + macid.substring(10, 12);
    }

    /**
     * Starts the scan-code login for the current deviceid, with its results passed back through
     * the overridden ActionCallImpl callbacks.
     */
    public void query_token_scanCode() {
        HttpUtils.getInstance().rxquery_token(new ActionCallImpl(mainApp) {
            @Override
            public String getDeviceid() {
                return deviceid;
            }

            @Override
            public void error(int code, Throwable throwable, boolean isMainThread) {
                // Brings the form back, then picks a toast by code: -1 means a network failure,
                // any other code a server error.
                show_login_lay(true);
                if (code != -1) {
                    HttpUtils.getInstance().showToast(ctx, "服务器处理错误");
                } else {
                    HttpUtils.getInstance().showToast(ctx, "网络连接错误");
                }
                // Recovers by issuing a new id, saving it, redrawing the QR code and querying
                // again, so polling never stops after an error.
                deviceid = createDeviceid();
                mainApp.getPreferences().edit().putString("device_id", deviceid).commit();
                refreshQRLogin();
                query_token_scanCode();
            }

            @Override
            public void returnLoginInfo(boolean isScanCode, JSONObject json) {
                super.returnLoginInfo(isScanCode, json);
                // Posted through handler because the view changes must happen on the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        show_login_lay(false);
                        msgtTextView.setText("加载数据...");
                    }
                });
            }

            @Override
            public void returnAvator(String url) {
                avatorurl = url;
            }

            @Override
            public void returnGroups(List<GroupShare> list) {
                // Clears both lists before refilling so a repeated callback does not duplicate
                // groups; format_list then rebuilds gridList from lists.
                lists.clear();
                gridList.clear();
                lists.addAll(list);
                Utils.getInstance().format_list(lists, gridList);
            }

            @Override
            public void ok() {
                super.ok();
                // Both the scan and the password flow end here; goshare's isFinishing check lets
                // only the first completion start the next screen.
                goshare();
            }
        });
    }

    public void checkVersion() {
        HttpUtils.getInstance().rxCheckVersion(new ActionCallImpl(mainApp) {
            @Override
            public void returnHaveVersionUpdate(boolean haveUpdate, boolean isForce, String apkSize, String version, String cont, final String downloadUrl) {
                // No update means no dialog at all. With an update, the dialog cannot be dismissed
                // by back or an outside touch, only by its buttons.
                if (haveUpdate) {
                    View lay = getLayoutInflater().inflate(R.layout.version_update_tip, null);
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(ctx).title(R.string.version_update_title)
                            .customView(lay, true)
                            .positiveText(R.string.version_update_ok)
                            .theme(Theme.LIGHT)
                            .cancelable(false)
                            .canceledOnTouchOutside(false)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    // Dismisses the prompt before starting the download, so the
                                    // two dialogs never show together.
                                    showDownloadDialog(downloadUrl);
                                }
                            });
                    ForceUpdate = isForce;
                    if (!ForceUpdate) {
                        builder.negativeText(R.string.version_update_cancle).onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        });
                    }
                    // Stored in the field dialog so onKeyUp can tell whether it is showing.
                    dialog = builder.build();
                    TextView versionview = lay.findViewById(R.id.version_update_tip_ver_val);
                    TextView size = lay.findViewById(R.id.version_update_tip_size_val);
                    TextView contview = lay.findViewById(R.id.version_update_tip_cont_val);
                    versionview.setText(version);
                    size.setText(apkSize);
                    contview.setText(cont);
                    installVersion = version;
                    dialog.show();
                    // Gives the confirm button initial focus so key navigation starts on it.
                    dialog.getActionButton(DialogAction.POSITIVE).requestFocus();
                }
            }
        });
    }

    public void showDownloadDialog(final String url) {
        // Resetting md makes the first progress callback of this download build a new dialog.
        md = null;
        HttpUtils.getInstance().download(url, apkpath, new ActionCallImpl(mainApp) {
            @Override
            public void error(int code, Throwable throwable, boolean isMainThread) {
                super.error(code, throwable, isMainThread);
                // md is still null if the error comes before any progress, so there is nothing to
                // dismiss.
                if (md != null) {
                    md.dismiss();
                }
            }

            @Override
            public void returnProgress(long bytes, long contentLength, boolean done) {
                if (md == null) {
                    md = new MaterialDialog.Builder(ctx)
                            .title(R.string.version_update_download_title)
                            .progress(false, (int) contentLength, false)
                            .cancelable(false)
                            .theme(Theme.LIGHT)
                            .canceledOnTouchOutside(false).build();
                    md.incrementProgress((int) bytes);
                    md.show();
                }
                // The bytes value is applied as an absolute position on every callback, not as an
                // increment.
                md.setProgress((int) bytes);
                if (done) {
                    md.dismiss();
                    // When done, the same apkpath written by the download is handed to the
                    // installer.
                    installApk(apkpath);
                }
            }
        });
    }

    public void installApk(String apkpath) {
        File apkfile = new File(apkpath);
        // A missing file means nothing is launched and onActivityResult is never called.
        if (apkfile.exists()) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
            // Request code 100 routes the installer's return to the install check in
            // onActivityResult.
            startActivityForResult(i, 100);
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning false on back release while either dialog is showing skips Activity's
            // default back handling, so the screen stays open.
            if (dialog != null && dialog.isShowing()) {
                return false;
            }
            if (md != null && md.isShowing()) {
                return false;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: resultCode=>" + resultCode + ",requestCode=>" + requestCode);
        switch (requestCode) {
            case 100:
                // The install check runs on the computation scheduler, and with no observeOn the
                // subscriber runs there as well.
                Observable.just(apkpath).subscribeOn(Schedulers.computation())
                        .map(new Func1<String, Boolean>() {
                            @Override
                            public Boolean call(String path) {
                                return Utils.checkApkHaveInstalled(ctx, path, installVersion);
                            }
                        }).subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean installed) {
                        Log.i(TAG, "call: installed=>" + installed);
                        // A forced update that is not installed reopens the installer. An optional
                        // update that is not installed is left alone and the file is kept. Only a
                        // confirmed install deletes the file and shows the success toast.
                        if (ForceUpdate && !installed) {
                            installApk(apkpath);
                        } else if (installed) {
                            new File(apkpath).delete();
                            HttpUtils.getInstance().showToast(ctx, "应用更新成功");
                        }
                    }
                });
                break;
        }
    }

    MaterialDialog dialog;

    public boolean validate_login() {
        boolean valid = false;
        // Keeps the untrimmed text for sending, but input that is only whitespace is rejected,
        // e.g. "  " shows the name toast and returns false.
        name = nameEditText.getEditableText().toString();
        password = passEditText.getEditableText().toString();
        if (name.trim().equals("")) {
            Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
        } else if (password.trim().equals("")) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Switches between the form and the progress view; true shows the form, false shows progress.
     */
    public void show_login_lay(boolean show) {
        if (show) {
            aq.id(R.id.activity_login_pro).gone();
            aq.id(R.id.activity_login_lay).visible();
            aq.id(R.id.activity_login_tagimg).visible();
            // the remembered login failed: the form is set up as on a start without remember me
            if (autologin) {
                // Clearing the key makes init_view compute autologin as false, which stops a loop
                // of failed auto-logins.
                mainApp.getPreferences().edit().remove("login_remember").commit();
                init_view();
            }
        } else {
            aq.id(R.id.activity_login_lay).gone();
            aq.id(R.id.activity_login_tagimg).gone();
            aq.id(R.id.activity_login_pro).visible();
        }
    }

    String avatorurl, name, password;

    List<GroupShare> lists = new ArrayList<>();

    List<List<GroupShare>> gridList = new ArrayList<>();

    /**
     * Passes both group lists, the avatar url and the group count as a string, then finishes so
     * back does not return to login.
     */
    public void goshare() {

        if (!isFinishing()) {
            Intent intent = new Intent(Login2Activity.this, GroupShareActivity.class);
            intent.putExtra("groups", (Serializable) gridList);
            intent.putExtra("list", (Serializable) lists);
            // A null avatar becomes an empty string, so the extra is never null.
            avatorurl = avatorurl == null ? "" : avatorurl;
            intent.putExtra("avator", avatorurl);
            intent.putExtra("count", String.valueOf(lists.size()));
            startActivity(intent);
            finish();
        }
    }

    public void action_login() {
        // Auto-login skips validation because the edit texts are null on that path; a failed
        // validation sends no request.
        if (autologin || validate_login()) {
            show_login_lay(false);
            HttpUtils.getInstance().rxlogin(new ActionCallImpl(mainApp) {
                @Override
                public String getUserName() {
                    return name;
                }

                @Override
                public String getUserPwd() {
                    return password;
                }

                @Override
                public void error(int code, Throwable throwable, boolean isMainThread) {
                    show_login_lay(true);
                    // 401 is reported as wrong credentials, -1 as a network failure and any other
                    // code as a server error; show_login_lay(true) runs first, so a failed
                    // auto-login also falls back to the form.
                    if (code == 401) {
                        HttpUtils.getInstance().showToast(ctx, "用户名或密码错误");
                    } else if (code != -1) {
                        HttpUtils.getInstance().showToast(ctx, "服务器处理错误");
                    } else {
                        HttpUtils.getInstance().showToast(ctx, "网络连接错误");
                    }
                }

                @Override
                public void returnLoginInfo(boolean isScanCode, JSONObject json) {
                    super.returnLoginInfo(isScanCode, json);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike the scan flow, the progress view is already showing here
                            // because show_login_lay(false) ran before the request.
                            msgtTextView.setText("加载数据...");
                        }
                    });
                }

                @Override
                public void returnAvator(String url) {
                    avatorurl = url;
                }

                @Override
                public void returnGroups(List<GroupShare> list) {
                    lists.clear();
                    gridList.clear();
                    lists.addAll(list);
                    Utils.getInstance().format_list(lists, gridList);
                }

                @Override
                public void ok() {
                    super.ok();
                    goshare();
                }
            });
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_login_btn_sure:
                action_login();
                break;
            case R.id.activity_login_remember:
                // The key's presence, not its stored value, means remember-me is on, so each click
                // toggles between adding the key and removing it.
                if (!mainApp.getPreferences().contains("login_remember")) {
                    v.setBackgroundResource(R.drawable.login_remember_click_selector);
                    mainApp.getPreferences().edit().putBoolean("login_remember", true).commit();
                } else {
                    v.setBackgroundResource(R.drawable.login_remember_selector);
                    mainApp.getPreferences().edit().remove("login_remember").commit();
                }
                break;
            default:
                break;
        }
    }

}
