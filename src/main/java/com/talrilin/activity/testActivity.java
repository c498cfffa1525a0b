/*
 * Test screen that wires buttons to operations on the HttpUtils singleton: password login,
 * device-id token login, group member query/add/remove, repeated fast-sync checks, file download
 * and upload with pause, and a version check that downloads and installs an APK. Each button
 * builds an anonymous ActionCallImpl that overrides only the hooks it needs, and HttpUtils calls
 * those hooks with results and errors. Login and scan both fill the shared lists and gridList
 * fields, and upload reuses the task held in tasks. The update flow runs in order: rxCheckVersion,
 * the prompt dialog, showDownloadDialog, installApk, then onActivityResult with request code 100
 * checks whether the install took.
 */
package com.talrilin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talrilin.MainApp;
import com.talrilin.R;
import com.talrilin.activity.entry.GroupShare;
import com.talrilin.activity.entry.Member;
import com.talrilin.utils.ActionCallImpl;
import com.talrilin.utils.HttpUtils;
import com.talrilin.utils.Task;
import com.talrilin.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class testActivity extends Activity implements android.view.View.OnClickListener {

	Handler hander = new Handler();

	Task task;
	/**
	 * Holds at most one upload task, created on the first upload press; index 0 is reused by the
	 * upload pause button to cancel by id.
	 */
	List<Task> tasks = new ArrayList<Task>();
	/**
	 * Read again in onActivityResult to decide whether a failed install is retried.
	 */
	boolean ForceUpdate = false;
	/**
	 * The update prompt; onKeyUp checks it and md so Back does not leave the screen while either
	 * is showing.
	 */
	MaterialDialog dialog;
	MaterialDialog md = null;	// 下载提示框
	/**
	 * Fixed once per activity instance by the timestamp, so the download target, install and later
	 * delete all refer to the same file.
	 */
	String apkpath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/rxjava_test/" + System.currentTimeMillis() +".apk";

	String avatorurl;
	Context ctx;
	MainApp mainApp ;
	Subscription sub ;
	String url = "http://www.wocloud.com.cn/sapi/media/bvideo?action=download&id=1372190584337448";
	/**
	 * Download target for the download button; the upload case declares a local with the same
	 * name, which is why that case uses this.path.
	 */
	String path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/rxjava_test/" + System.currentTimeMillis() + ".mp4";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mainApp = (MainApp)getApplication();
		ctx = this;
		setContentView(R.layout.activity_test);
		findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_scan).setOnClickListener(this);
        findViewById(R.id.btn_member).setOnClickListener(this);
        findViewById(R.id.btn_join).setOnClickListener(this);
        findViewById(R.id.btn_unjoin).setOnClickListener(this);
        findViewById(R.id.btn_refresh).setOnClickListener(this);
        findViewById(R.id.btn_clear).setOnClickListener(this);
        findViewById(R.id.btn_download).setOnClickListener(this);
        findViewById(R.id.btn_d_pause).setOnClickListener(this);
        findViewById(R.id.btn_upload).setOnClickListener(this);
        findViewById(R.id.btn_u_pause).setOnClickListener(this);
        findViewById(R.id.btn_version).setOnClickListener(this);
		findViewById(R.id.btn_slow_refresh).setOnClickListener(this);
		findViewById(R.id.btn_material).setOnClickListener(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the HttpUtils subscriptions so no callbacks reach this activity after it is
		// destroyed.
		HttpUtils.getInstance().releaseSubscriptions();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			login();
			break;
		case R.id.btn_scan:
			scan();
			break;
		case R.id.btn_unjoin:
			unjoin();
			break;
		case R.id.btn_member:
			member();
			break;
		case R.id.btn_refresh:
			refresh();
			break;
		case R.id.btn_join:
			join();
			break;
		case R.id.btn_clear:
			clear();
			break;
		case R.id.btn_download:
			// The Subscription is kept in sub, but pausing goes through cancelDownload keyed by
			// the same url.
			actionCallimpl = new ActionCallImpl(mainApp) {
			};
			sub = HttpUtils.getInstance().download(url, this.path, actionCallimpl );
			break;
		case R.id.btn_upload:

			Log.i(TAG, "onClick upload" );
			String path = "/storage/emulated/0/DCIM/Camera/VID_20170118_104403.mp4";
			if (tasks.isEmpty()){ // a second press resumes the first task
				Task task = new Task();
				task.setPath(path);
				tasks.add(task);
			}

			// Only the first press creates a task; later presses pass the same Task back, so
			// HttpUtils can continue it by its id.
			HttpUtils.getInstance().upload(tasks.get(0),new ActionCallImpl(mainApp){
				@Override
				public long httpReadTimeout() {
					return 3000;
				}

				@Override
				public void taskFinish() {
					super.taskFinish();
					task = null;
				}
				@Override
				public String getUploadMeta(String path) {
					// File.length() gives 0 for a missing file, so the metadata then reports size
					// 0; the size is read each time the hook is called.
					File file = new File(path);
					long size = file.length();
					return "{'data':{'contenttype':'application/octet-stream','creationdate':'20170116T114909Z','encrypt':'N','folderId':'1235197','modificationdate':'20170116T114909Z','name':'VID_20170118_104403.mp4','size':"+size+"}}";
				}
			} );
			break;
		case R.id.btn_d_pause:
			Log.i(TAG, "onClick: download pause");
			HttpUtils.getInstance().cancelDownload(this.url);
			break;
		case R.id.btn_u_pause:
			// Does nothing if upload was never pressed, since the task only exists after that.
			if (!tasks.isEmpty() && tasks.get(0)!= null){
				Log.i(TAG, "onClick upload pasue task.getId()=>"+ tasks.get(0).getId());
				HttpUtils.getInstance().cancelUpload(tasks.get(0).getId());
			}
			break;
		case R.id.btn_version:

			HttpUtils.getInstance().rxCheckVersion(new ActionCallImpl(mainApp){
				@Override
				public void returnHaveVersionUpdate(boolean haveUpdate, boolean isForce, String apkSize, String version, String cont, String downloadUrl) {

					if (haveUpdate){
						// The custom view is inflated before building so its text fields can be
						// filled after build() and before show().
						View lay = getLayoutInflater().inflate(R.layout.version_update_tip, null);
						MaterialDialog.Builder builder = new MaterialDialog.Builder(testActivity.this)
								.title(R.string.version_update_title)
								.customView(lay, true)
								.positiveText(R.string.version_update_ok)
								.cancelable(false)
								.canceledOnTouchOutside(false)
								.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
										dialog.dismiss();
										showDownloadDialog("http://www.wocloud.com.cn/webclient/resources/clients/WoCloud.apk");
									}
								});
						ForceUpdate = isForce;
						ForceUpdate=false;
						// A cancel button is added only when the update is not forced; with
						// cancelable(false) the positive button is otherwise the only way to close
						// the dialog.
						if(!ForceUpdate){
							builder.negativeText(R.string.version_update_cancle)
									.onNegative(new MaterialDialog.SingleButtonCallback() {
										@Override
										public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
											dialog.dismiss();
										}
									});
						}
						dialog = builder.build();
						TextView versionview = (TextView) lay.findViewById(R.id.version_update_tip_ver_val);
						TextView size = (TextView) lay.findViewById(R.id.version_update_tip_size_val);
						TextView contview = (TextView) lay.findViewById(R.id.version_update_tip_cont_val);
						versionview.setText(version);
						size.setText(apkSize);
						contview.setText(cont);
						dialog.show();
					}
				}
			});
			break;
		case R.id.btn_material:
			startActivity(new Intent(this, test2Activity.class));
		default:
			break;
		}
	}


	public void showDownloadDialog(String url){
		// Reset so the first progress callback of this download builds a fresh progress dialog.
		md = null;
		HttpUtils.getInstance().download(url, apkpath, new ActionCallImpl(mainApp){
			@Override
			public void error(int code, Throwable throwable, boolean isMainThread) {
				super.error(code, throwable, isMainThread);
				if (md != null)
					md.dismiss();
			}
			@Override
			public void returnProgress(long bytes, long contentLength, boolean done) {

				// The dialog is built lazily because the total length for the progress maximum is
				// only known once progress starts arriving.
				if (md == null){
					md = new MaterialDialog.Builder(testActivity.this)
							.title(R.string.version_update_download_title)
							.progress(false, (int)contentLength,false)
							.cancelable(false)
							.canceledOnTouchOutside(false)
							.build();
					md.incrementProgress((int)bytes);
					md.show();
				}

				// Runs on every callback, including the one that created the dialog; when done is
				// set the dialog closes and installation starts from apkpath.
				md.setProgress((int)bytes);
				if (done){
					md.dismiss();
					installApk(apkpath);
				}
			}
		});
	}

	/**
	 * Does nothing if the file is absent; request code 100 is what onActivityResult matches to
	 * check the install.
	 */
	public void installApk(String path){
		File file = new File(path);
		if (file.exists()){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			startActivityForResult(intent, 100);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Returning false without calling super keeps the Back release from reaching the activity
		// while the prompt or progress dialog is up.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if (dialog != null && dialog.isShowing()){
				return false;
			}
			if (md != null && md.isShowing()){
				return false;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult: resultCode=>" + resultCode +",requestCode=>" + requestCode);

		switch (requestCode){
			case 100:
				// The installed check runs on the computation scheduler with apkpath as input, and
				// its Boolean result picks the branch below.
				Observable.just(apkpath)
						.subscribeOn(Schedulers.computation())
						.map(new Func1<String, Boolean>() {
							@Override
							public Boolean call(String s) {
								return Utils.checkApkHaveInstalled(testActivity.this, s, null);
							}
						}).subscribe(new Action1<Boolean>() {
					@Override
					public void call(Boolean aBoolean) {
						Log.i(TAG, "call: installed=>" + aBoolean );

						//安装失败，且为强制升级，再次触发安装程序
						if (ForceUpdate  && !aBoolean){
							installApk(apkpath);
						//安装成功
						}else if (aBoolean){
							//删除安装包
							new File(apkpath).delete();
							HttpUtils.getInstance().showToast(ctx, "应用更新成功");
						}
					}
				});
				break;
		}
	}

	public void clear(){
		HttpUtils.getInstance().releaseSubscriptions();
	}
	/**
	 * Credentials come from the name and password fields through the getUserName and getUserPwd
	 * hooks.
	 */
	public void login(){
		HttpUtils.getInstance().rxlogin(new ActionCallImpl(mainApp){
			@Override
			public String getUserName() {
				return name;
			}

			@Override
			public String getUserPwd() {
				return password;
			}

			@Override
			public String getFastSyncTimeFrom(String type) {
				return "1479507439000";
			}
			@Override
			public void error(int code, Throwable throwable, boolean isMainThread) {
				// Code 401 shows a wrong-credentials toast; every other code goes to the default
				// ActionCallImpl handling.
				if (code == 401 ){
					HttpUtils.getInstance().showToast(ctx, "用户名或密码错误");
				}else{
					super.error(code, throwable, isMainThread);
				}
			}

			@Override
			public void returnLoginInfo(boolean isScanCode, JSONObject json) {
				super.returnLoginInfo(isScanCode, json);
			}

			@Override
			public void returnAvator(String url) {
				avatorurl = url;
			}

			// Both lists are cleared before refilling so a repeated login does not duplicate
			// entries; gridList is rebuilt from lists by format_list.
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
				Log.i(TAG, "ok: avatorurl=>" + avatorurl);
				Log.i(TAG, "ok: lists=>" + JSON.toJSONString(lists, true));
			}

		});
	}

	/**
	 * Takes the last UUID group, 12 hex characters, and joins it in pairs with colons, e.g.
	 * "abcdef012345" becomes "ab:cd:ef:01:23:45".
	 */
	public String random_deviceid(){
		String[] str_Arr = UUID.randomUUID().toString().toLowerCase().split("-");
		String last = str_Arr[str_Arr.length-1];
		return last.substring(0,2) + ":"+ last.substring(2,4) + ":" +
				last.substring(4,6) + ":"+ last.substring(6,8) + ":" +
				last.substring(8,10) + ":"+ last.substring(10,12);
	}

	public void scan(){

		// Stored in the field so getDeviceid returns the same value HttpUtils was started with.
		deviceid = random_deviceid();
		Log.i(TAG, "scan: deviceid=>" + deviceid );
		HttpUtils.getInstance().rxquery_token(new ActionCallImpl(mainApp){
			@Override
			public String getDeviceid() {
				return deviceid;
			}

			@Override
			public void error(int code, Throwable throwable, boolean isMainThread) {

				// Code -1 is shown as a network error and any other code as a server error; either
				// way scan() runs again with a new device id, with no retry limit or delay.
				if (code != -1){
					HttpUtils.getInstance().showToast(ctx, "服务器处理错误");
				}else{
					HttpUtils.getInstance().showToast(ctx, "网络连接错误");
				}
				scan();
			}

			@Override
			public void returnLoginInfo(boolean isScanCode, JSONObject json) {
				super.returnLoginInfo(isScanCode, json);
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
			}
		});
	}

	/**
	 * Queries the group named by the groupid field.
	 */
	public void member(){
		HttpUtils.getInstance().rxqueryMembersGroup(new ActionCallImpl(mainApp){
			@Override
			public void returnMembers(List<Member> list) {
				super.returnMembers(list);
				Log.i(TAG, "member returnMembers=>"+ JSON.toJSONString(list, true));
			}
		}, groupid);

	}

	/**
	 * The same rxPostJoinMember call serves add and remove; true here selects adding, and success
	 * arrives through returnMemberJoinOk.
	 */
	public void join(){
		List<String> ids = new ArrayList<String>();
		ids.add("13800000000");
		HttpUtils.getInstance().rxPostJoinMember(new ActionCallImpl(mainApp){
			@Override
			public void returnMemberJoinOk(boolean bool) {
				super.returnMemberJoinOk(bool);
				Log.i(TAG, "returnMemberJoinOk: bool=>" + bool );
				if (bool){
					HttpUtils.getInstance().showToast(ctx,"加入成功");
				}
			}

			@Override
			public void returnMembers(List<Member> list) {
				super.returnMembers(list);
				Log.i(TAG, "join returnMembers=>"+ JSON.toJSONString(list, true));
			}
		}, true, ids, groupid);

	}

	public void unjoin(){
		List<String> ids = new ArrayList<String>();
		ids.add("20000831543ssss");
		// false selects removal, so success arrives through returnMemberUnJoinOk rather than
		// returnMemberJoinOk.
		HttpUtils.getInstance().rxPostJoinMember(new ActionCallImpl(mainApp){
			@Override
			public void returnMemberUnJoinOk(boolean bool) {
				super.returnMemberUnJoinOk(bool);
				if (bool){
					HttpUtils.getInstance().showToast(ctx,"删除成功");
				}
			}
		}, false, ids, groupid);
	}
	public void refresh(){
		// The overrides supply a fixed start value and a delay of 4 and period of 2 for the
		// repeated checks; each result arrives through returnHaveUpdate.
		HttpUtils.getInstance().rxRefreshFastSync(new ActionCallImpl(mainApp){

			@Override
			public String getFastSyncTimeFrom(String type) {
				return "1479507439000";

			}
			@Override
			public int getSecondDelay_fastsync() {
				return 4;
			}
			@Override
			public int getSecondPeriod_fastsync() {
				return 2;
			}

			@Override
			public void returnHaveUpdate(boolean bool) {
				super.returnHaveUpdate(bool);
				Log.i(TAG, "returnHaveUpdate: bool=>" + bool );
				if (bool){
					HttpUtils.getInstance().showToast(ctx,"群组有图片或视频更新，请注意查看");
				}
			}
		});
	}


	/**
	 * Filled by the login and scan callbacks; gridList is the nested form produced by format_list
	 * from lists.
	 */
	List<GroupShare> lists = new ArrayList<GroupShare>();
	List<List<GroupShare>> gridList =new ArrayList<List<GroupShare>>();
	String name ="user@mail.example";
	String password = "PASSWORD_PLACEHOLDER";
	String TAG = "xxc";
	/**
	 * Replaced by a random value each time scan runs.
	 */
	String deviceid = "43:f7:b7:2b:6a:82";
	/**
	 * Shared by member, join and unjoin as the target group.
	 */
	String groupid = "175056";
    /**
     * Holds the callback of the most recent download button press.
     */
    ActionCallImpl actionCallimpl;


}
