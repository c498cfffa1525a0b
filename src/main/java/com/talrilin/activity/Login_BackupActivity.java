/*
 * Logs a user in from credentials saved with the remember flag, from the form, or from a login
 * JSON that the MQTT helper hands to the handler. It then fetches groups, the avatar and shared
 * items before opening GroupShareActivity. Each successful path stores cookie, token, name,
 * password and userid in the app preferences and calls init_data, which starts three requests.
 * Each request sets its key in showmap to false when it starts and to true when it ends, and
 * whichever callback finds every key true calls goshare. Shared items are synced in full on the
 * first login and by change list afterwards, keyed by the stored share_time_ value.
 */
package com.talrilin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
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
import com.talrilin.db.ShareEntry;
import com.talrilin.activity.entry.Face;
import com.talrilin.activity.entry.GroupShare;
import com.talrilin.utils.UpdateCallBack;
import com.talrilin.utils.Utils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

public class Login_BackupActivity extends Activity implements View.OnClickListener {
	AQuery aq;
	Context ctx;
	MainApp mainApp;
	/**
	 * name and password hold either the saved values (auto login) or the form text read by
	 * validate_login; action_login sends whichever is present.
	 */
	String name, password,avatorurl;
	EditText nameEditText, passEditText;
	/**
	 * autologin is recomputed on each init_view; islogin and isshow make messages 1 and 0 take
	 * effect at most once each, even if the MQTT helper delivers them repeatedly.
	 */
	boolean autologin = false, islogin = false, isshow = false;// 是否自动登陆

	/**
	 * Created as a field, so it is bound to the main thread's looper; it receives MQTT messages
	 * and also carries the database-done callback back from the slow sync thread.
	 */
	Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Message 0 only swaps the form for the progress view and shows the success text; it
			// starts no requests.
			case 0:
				if (isshow==false) {
					isshow=true;
					show_login_lay(false);
					aq.id(R.id.activity_login_pro_msg).text("登陆成功...");
				}
				break;
			case 1:
				if (MainApp.ISDEBUG) {
					Log.i("xxc", "login handleMessage 1------>");
				}
				if (islogin==false) {
					islogin=true;
					mainApp.getMqttUtils().setTopicMessageHandled(false);
					String json = msg.obj.toString();
					// islogin is already true here, so if the JSON has no data nothing happens and
					// any later message 1 is ignored as well.
					if (Utils.have_data(json)) {
						Utils.save_cookie(mainApp.getPreferences(), json);
						Utils.save_token(mainApp.getPreferences(), json);
						mainApp.getPreferences().edit()
								.putString("name", Utils.get_key_data(json, "login"))
								.commit();
						mainApp.getPreferences()
								.edit()
								.putString("password",
										Utils.get_key_data(json, "password")).commit();
						mainApp.getPreferences()
								.edit()
								.putString("userid",
										Utils.get_key_data(json, "userid")).commit();

						// Both calls are asynchronous, so the token revoke and the data requests
						// may finish in any order.
						unregister_token();
						init_data();
					}
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * lists holds the groups as parsed, gridList the grouped form built from it by format_list;
	 * both travel to the next activity as Serializable extras.
	 */
	List<GroupShare> lists = new ArrayList<GroupShare>();
	List<List<GroupShare>> gridList = new ArrayList<List<GroupShare>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		aq = new AQuery(this);
		ctx = this;
		findViewById(R.id.activity_login_btn_sure).setOnClickListener(this);
		findViewById(R.id.activity_login_remember).setOnClickListener(this);
		mainApp = (MainApp) getApplication();
		init_view();
	}

	/**
	 * The handler is added before connect so that messages produced while connecting can already
	 * reach it; the work runs off the main thread.
	 */
	public void connect_mqtt() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				mainApp.getMqttUtils().getHandlers().add(handle);
				mainApp.getMqttUtils().connect(ctx,mainApp.getPreferences());
			}
		}).start();

	}

	@Override
	protected void onResume() {
		super.onResume();
		mainApp.getMqttUtils().registerconnect();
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
		// Removing handle stops the MQTT helper from delivering login messages to this destroyed
		// activity.
		mainApp.getMqttUtils().getHandlers().remove(handle);
		mainApp.getMqttUtils().unregisterconnect();
	}

	/**
	 * Auto login needs the remember flag plus both a saved name and a saved password; for example,
	 * remember true with password null leads to the form path. This also runs again from
	 * show_login_lay after a failed auto login; the flag is removed by then, so the form path is
	 * taken.
	 */
	public void init_view() {
		name = mainApp.getPreferences().getString("name", null);
		password = mainApp.getPreferences().getString("password", null);
		boolean isremember = mainApp.getPreferences().getBoolean(
				"login_remember", false);
		autologin = (isremember == true & ((name != null) & (password != null)));
		if (autologin) {
			action_login();
		} else {
			// The edit texts are bound only on this path, which is why validate_login must not run
			// during auto login.
			nameEditText = aq.id(R.id.activity_login_username).getEditText();
			passEditText = aq.id(R.id.activity_login_password).getEditText();
			if (name != null) {
				nameEditText.setText(name);
			}
			
			String deviceid=mainApp.get_device_id();
			if (MainApp.ISDEBUG) {
				Log.i("xxc", "login qr==>"+deviceid);
			}
			// Both QR images are 240 by 240; a null bitmap leaves the image view as it is.
			Bitmap bitmap = Utils.get_QR_bitmap(deviceid,240,240);
			String apkurl="http://www.wocloud.com.cn/wap/";
			Bitmap bitmap2 = Utils.get_QR_bitmap(apkurl,240,240);
			if (bitmap!=null) {
				aq.id(R.id.activity_login_qr_login).image(bitmap);
			}
			if (bitmap2!=null) {
				aq.id(R.id.activity_login_qr_download).image(bitmap2);
			}
			// MQTT is connected only when the form is shown, so the handler's login message can
			// arrive only in that state.
			connect_mqtt();
		}
	}

	/**
	 * Blank checks use trimmed text, but the untrimmed text is kept and sent, so " bob " goes to
	 * the server with its spaces.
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
	 * Groups and avatar are always requested. A missing share_time_ key reads as "" and selects
	 * the full sync. Each action puts its showmap key to false synchronously here, and AQuery runs
	 * callbacks on the main thread, so no callback can see an incomplete map.
	 */
	public void init_data() {
		action_getgroups();//获取分组
		action_getavator();//同步头像
		if (!mainApp.getPreferences()
				.getString("share_time_" + Utils.getUserId(mainApp), "")
				.equals("")) {
			if (MainApp.ISDEBUG) {
				Log.i("xxc", "<==========快同步========>");
			}
			action_getshares_fast();//快同步
		} else {
			if (MainApp.ISDEBUG) {
				Log.i("xxc", "<==========慢同步========>");
			}
			action_getshares();//慢同步
		}
	}

	/**
	 * true restores the form after a failure, false shows the progress view while requests run.
	 */
	public void show_login_lay(boolean show) {
		if (show) {
			aq.id(R.id.activity_login_pro).gone();
			aq.id(R.id.activity_login_lay).visible();
			aq.id(R.id.activity_login_tagimg).visible();
			// the remembered login failed: the form is set up as on a start without remember me
			if (autologin) {
				mainApp.getPreferences().edit().remove("login_remember").commit();
				init_view();
			}
		} else {
			aq.id(R.id.activity_login_lay).gone();
			aq.id(R.id.activity_login_tagimg).gone();
			aq.id(R.id.activity_login_pro).visible();
		}
	}
	
	/**
	 * avatorurl becomes "" when no face was found, so the extra is always a string; count is the
	 * group total as text, for example "3" for three groups.
	 */
	public void goshare(){
		Intent intent = new Intent(Login_BackupActivity.this,GroupShareActivity.class);
		intent.putExtra("groups",(Serializable)gridList);
		intent.putExtra("list",(Serializable)lists);
		avatorurl=avatorurl==null?"":avatorurl;
		intent.putExtra("avator", avatorurl);
		intent.putExtra("count", String.valueOf(lists.size()));
		startActivity(intent);
		// Finishing removes the login screen from the back stack.
		finish();
	}

	/** 服务请求 **/
	public void action_login() {
		// autologin short-circuits the form check, since no edit texts were bound in that case.
		if (autologin || validate_login()) {
			Map<String, Object> params = new HashMap<String, Object>();
			// Name and password are URL-encoded; the device id is appended unencoded.
			String url = MainApp.server
					+ "sapi/login?action=login&login=" 
					+ URLEncoder.encode(name)
					+ "&password="
					+ URLEncoder.encode(password)+"&responsetime=true&syncdeviceid="+mainApp.get_device_id();

			if (MainApp.ISDEBUG) {
				// The encoded password is replaced with *** before logging.
				Log.i("xxc", "url=>" + url.replace("&password=" + URLEncoder.encode(password), "&password=***"));
			}
			show_login_lay(false);//加载dialog,与登陆界面切换
			AjaxCallback<String> cb = new AjaxCallback<String>() {
				@Override
				public void callback(String url, String json, AjaxStatus status) {
					super.callback(url, json, status);
					Log.i("xxc", "status.getCode()-----" + status.getCode());
					Log.i("xxc", "=======json--------" + (json != null));
					// 401 means wrong credentials; 200 with data means success; anything else,
					// including 200 without data, shows the network toast and the form again.
					if (status.getCode() == 401) {
						show_login_lay(true);
						Toast.makeText(Login_BackupActivity.this, "用户名或密码错误",
								1000).show();
					} else if (status.getCode() == 200 && json!=null && Utils.have_data(json)) {
						if (Utils.have_data(json)) {
							Utils.save_cookie(mainApp.getPreferences(), json);
							Utils.save_token(mainApp.getPreferences(), json);
							if (MainApp.ISDEBUG) {
								Log.i("xxc", "login cookie=>"+(Utils.get_cookie(mainApp.getPreferences()) != null));
							}
							if (MainApp.ISDEBUG) {
								Log.i("xxc", "login token=>"+(Utils.get_token(mainApp.getPreferences()) != null));
							}
							// This path stores the name and password typed or saved locally, while
							// the MQTT path takes them from the JSON.
							mainApp.getPreferences().edit().putString("name", name).commit();
							mainApp.getPreferences().edit().putString("password", password).commit();
							mainApp.getPreferences().edit().putString("userid", Utils.get_key_data(json, "userid")).commit();
							init_data();
						}
					}else{
						show_login_lay(true);
						Toast.makeText(Login_BackupActivity.this, "网络异常",Toast.LENGTH_SHORT).show();
					}
				}
			};
			aq.ajax(url, String.class, cb);
		}
	}

	public void action_getgroups() {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = MainApp.server
				+ "sapi/sns/group?action=get&limit=100&offset=0";
		if (MainApp.ISDEBUG) {
			Log.i("xxc", "url=>" + url);
		}
		// The group key is false until this callback ends, whether the request succeeds or fails.
		showmap.put("group", false);
		aq.id(R.id.activity_login_pro_msg).text("获取数据中...");
		AjaxCallback<String> cb = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				super.callback(url, json, status);
				if (MainApp.ISDEBUG) {
					Log.i("xxc", "action_getgroups status.getCode()-----" + status.getCode());
				}
				if (status.getCode()==200&& json!=null) {
					if (MainApp.ISDEBUG) {
						Log.i("xxc", "action_getgroups 1");
					}
					if (Utils.have_data(json)) {
						if (MainApp.ISDEBUG) {
							Log.i("xxc", "action_getgroups 2");
						}
						String groups = Utils.get_key_data(json, "groups");
						if (groups != null) {
							if (MainApp.ISDEBUG) {
								Log.i("xxc", "action_getgroups 3");
							}
							List<GroupShare> l = JSON.parseArray(groups,
									GroupShare.class);
							// An empty or missing list leaves lists and gridList unchanged, so
							// goshare may pass count "0".
							if (l != null && !l.isEmpty()) {
								if (MainApp.ISDEBUG) {
									Log.i("xxc", "action_getgroups 4");
								}
								lists.clear();
								lists.addAll(l);
								Utils.getInstance().format_list(lists, gridList);
							}
						}
					}
				}else{
					Toast.makeText(Login_BackupActivity.this, "网络异常",Toast.LENGTH_SHORT).show();
				}
				
				// Marking done even on failure keeps one failed request from blocking navigation.
				showmap.put("group", true);
				if (show_dialog_parse()) {
					goshare();
				}
			}
		};
		// Session cookie and access token from preferences are sent as headers, the same way in
		// each data request.
		cb.header("Cookie", "JSESSIONID="+Utils.get_cookie(mainApp.getPreferences()));
		cb.header("access-token", Utils.get_token(mainApp.getPreferences()));
		cb.url(url);
		cb.type(String.class);
		aq.ajax(cb);
	}
	
	public void action_getavator() {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = MainApp.server+ "sapi/media/face?action=get&responsetime=true&limit=1&offset=0";
		if (MainApp.ISDEBUG) {
			Log.i("xxc", "url=>" + url);
		}
		showmap.put("avator", false);
		AjaxCallback<String> cb = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				super.callback(url, json, status);
				if (MainApp.ISDEBUG) {
					Log.i("xxc", "action_getavatorstatus.getCode()-----"
							+ status.getCode());
				}
				if (MainApp.ISDEBUG) {
					Log.i("xxc", "action_getavator" + " =======json--------"
							+ json);
				}
				if (status.getCode()==200&& json!=null) {
					if (Utils.have_data(json)) {
						String mediaserverurl = Utils.get_key_data(json, "mediaserverurl");
						String faces = Utils.get_key_data(json, "faces");
						if (faces != null) {
							List<Face> l = JSON.parseArray(faces, Face.class);
							if (l != null && !l.isEmpty()) {
								// Only the first face is used (limit=1); the server base and the
								// face path are joined as is, e.g. base "B/" and path "x.png" give
								// "B/x.png".
								avatorurl=mediaserverurl+l.get(0).getUrl();
								if (MainApp.ISDEBUG) {
									Log.i("xxc", "avatorurl==>"+avatorurl);
								}
							}
						}
					}
				}else{
					Toast.makeText(Login_BackupActivity.this, "网络异常",Toast.LENGTH_SHORT).show();
				}
				
				showmap.put("avator", true);
				if (show_dialog_parse()) {
					goshare();
				}
			}
		};
		cb.header("Cookie", "JSESSIONID="+Utils.get_cookie(mainApp.getPreferences()));
		cb.header("access-token", Utils.get_token(mainApp.getPreferences()));
		cb.url(url);
		cb.type(String.class);
		aq.ajax(cb);
	}

	/**
	 * POSTs a JSON body of the form {"data":{"id":…,"friends":[…]}} built from fixed values; the
	 * response only decides whether the network toast appears.
	 */
	public void action_join() {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = MainApp.server + "sapi/sns/group?action=join";
		if (MainApp.ISDEBUG) {
			Log.i("xxc", "url=>" + url);
		}
		AjaxCallback<String> cb = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				super.callback(url, json, status);
				if (MainApp.ISDEBUG) {
					Log.i("xxc", "action_join" + ".getCode()-----"
							+ status.getCode());
				}
				if (MainApp.ISDEBUG) {
					Log.i("xxc", "action_join" + " =======json--------" + json);
				}
				if (status.getCode() != 200 || json == null) {
					Toast.makeText(Login_BackupActivity.this, "网络异常",Toast.LENGTH_SHORT).show();
				}

			}
		};
		
		JSONArray friendsArray = new JSONArray();
		friendsArray.add("13900000000");
		JSONObject dataObject = new JSONObject();
		dataObject.put("id", "23009");
		dataObject.put("friends", friendsArray);
		JSONObject bodyJson = new JSONObject();
		bodyJson.put("data", dataObject);
		String body = bodyJson.toJSONString();
		
		
		HttpEntity entity = null;
		try {
			// If the encoding is unsupported, entity stays null and the request is still sent.
			entity = new StringEntity(body);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (MainApp.ISDEBUG) {
			Log.i("xxc", "action_join" + " =======obString2--------" + body);
		}
		if (MainApp.ISDEBUG) {
			Log.i("xxc", "action_join" + " =======(entity==null)--------" + (entity==null));
		}
		
		cb.method(AQuery.METHOD_POST);
		cb.header("Cookie", "JSESSIONID="+Utils.get_cookie(mainApp.getPreferences()));
		cb.header("access-token", Utils.get_token(mainApp.getPreferences()));
		cb.url(url);
		cb.type(String.class);
		
		JSONObject headers = new JSONObject();
		headers.put("Content-type", "text/json");
		
		aq.ajax(cb.url(url).type(String.class).method(AQuery.METHOD_POST).header("Content-Type", headers.toJSONString()).param(AQuery.POST_ENTITY, entity));
	}
	
	/**
	 * Set once the full sync has entries; the callback then leaves "share" false for callBack.ok
	 * to set after the database write.
	 */
	boolean iscallback_s=false;
	public void action_getshares() {
		String url = MainApp.server+ "sapi/groupshared?action=get&limit=100000";
		if (MainApp.ISDEBUG) {
			Log.i("xxc", "url=>" + url);
		}

		showmap.put("share", false);
		AjaxCallback<String> cb = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				super.callback(url, json, status);
				if (MainApp.ISDEBUG) {
					Log.i("xxc", "action_getshares status.getCode()-----" + status.getCode());
				}
				if (status.getCode()==200 && json != null) {
					if (Utils.have_data(json)) {
						// Saving responsetime under share_time_<userid> makes the next init_data
						// take the fast path; Long.valueOf needs it to be a numeric string.
						String responsetime = JSON.parseObject(json).getString("responsetime");
						mainApp.getPreferences()
								.edit()
								.putString(
										"share_time_"
												+ Utils.getUserId(mainApp),
										responsetime).commit();
						String responsetime_format = Utils.time2string(Long
								.valueOf(responsetime));
						if (MainApp.ISDEBUG) {
							Log.i("xxc",
									"utils action_getshares_fast =======responsetime_format--------"
											+ responsetime_format);
						}
						String groupshareds = Utils
								.get_key_data(json, "groupshareds");
						
						// Stored in a field because the background thread below reads it after
						// this callback returns.
						mediaserverurl = Utils.get_key_data(json, "mediaserverurl");
						if (mediaserverurl!=null) {
							mainApp.getPreferences().edit().putString("mediaserverurl",mediaserverurl).commit();
						}
						
						if (groupshareds != null) {
							List<ShareEntry> l = JSON.parseArray(groupshareds,ShareEntry.class);
							if (l != null && !l.isEmpty()) {
								if (MainApp.ISDEBUG) {
									Log.i("xxc", "share count 慢同步 =======>"+l.size());
								}
								iscallback_s=true;
								addList.clear();
								addList.addAll(l);
								// The database write runs off the main thread, and handle.post
								// brings completion back so showmap and goshare are only touched
								// on the main thread.
								new Thread(new Runnable() {
									@Override
									public void run() {
										Utils.getInstance().share_db_action(1,addList, delList,mainApp,mediaserverurl);
										handle.post(new Runnable() {
											@Override
											public void run() {
												callBack.ok();
											}
										});
									}
								}).start();
							}
						}
					}
				}else{
					Toast.makeText(Login_BackupActivity.this, "网络异常",Toast.LENGTH_SHORT).show();
				}
				
				// With no entries or on failure, the share step is marked done here at once.
				if (!iscallback_s) {
					showmap.put("share", true);
					if (show_dialog_parse()) {
						goshare();
					}
				}
			}
		};
		cb.header("Cookie", "JSESSIONID="+Utils.get_cookie(mainApp.getPreferences()));
		cb.header("access-token", Utils.get_token(mainApp.getPreferences()));
		cb.url(url);
		cb.type(String.class);
		aq.ajax(cb);
	}

	String mediaserverurl=null;
	/**
	 * Does nothing when ids_arr is empty. The ids go in the query as the URL-encoded JSON
	 * {"ids":[…]}. Unlike the full sync, the database write here runs inside the callback on the
	 * main thread.
	 */
	public void action_getshares_ids() {
		if (!ids_arr.isEmpty()) {
			JSONObject idsJson = new JSONObject();
			idsJson.put("ids", ids_arr);
			
			String url=MainApp.server + "sapi/groupshared?action=get&id="+URLEncoder.encode(idsJson.toJSONString());
			if (MainApp.ISDEBUG) {
				Log.i("xxc", "url=>" + url);
			}
			AjaxCallback<String> cb = new AjaxCallback<String>() {
				@Override
				public void callback(String url, String json, AjaxStatus status) {
					super.callback(url, json, status);
					if (MainApp.ISDEBUG) {
						Log.i("xxc",
								"action_getshares_ids status.getCode()-----"
										+ status.getCode());
					}
					if (status.getCode()==200&& json!=null) {
						if (Utils.have_data(json)) {
							String groupshareds = Utils.get_key_data(json,
									"groupshareds");
							mediaserverurl = Utils.get_key_data(json, "mediaserverurl");
							if (mediaserverurl!=null) {
								mainApp.getPreferences().edit().putString("mediaserverurl",mediaserverurl).commit();
							}

							if (groupshareds != null) {
								List<ShareEntry> l = JSON.parseArray(groupshareds,
										ShareEntry.class);
								if (l != null && !l.isEmpty()) {
									addList.clear();
									addList.addAll(l);
									if (MainApp.ISDEBUG) {
										Log.i("xxc", "action_getshares_ids    addList.size()=======>"+addList.size());
									}
									Utils.getInstance().share_db_action(1,addList, delList,mainApp,mediaserverurl);
								}
							}
						}
					}else{
						Toast.makeText(Login_BackupActivity.this, "网络异常",Toast.LENGTH_SHORT).show();
					}

					// share_fast is marked done in every outcome, ending the fast sync started by
					// action_getshares_fast.
					showmap.put("share_fast", true);
					if (show_dialog_parse()) {
						goshare();
					}
				}
			};
			cb.header("Cookie", "JSESSIONID="+Utils.get_cookie(mainApp.getPreferences()));
			cb.header("access-token", Utils.get_token(mainApp.getPreferences()));
			cb.url(url);
			cb.type(String.class);
			aq.ajax(cb);
		}
	}
	
	/**
	 * Buffers reused by every sync call: each fill clears them first, and share_db_action receives
	 * both lists whatever its mode.
	 */
	List<ShareEntry> addList = new ArrayList<ShareEntry>();
	List<Long> delList = new ArrayList<Long>();
	public void action_getshares_fast() {
		// Falls back to the current time if no sync time is saved, though init_data only calls
		// this when one exists.
		String shareTime = mainApp
				.getPreferences()
				.getString("share_time_" + Utils.getUserId(mainApp),
						String.valueOf(System.currentTimeMillis()));
		String from = Utils.time2string(Long.valueOf(shareTime));
		String url = MainApp.server+ "sapi/profile/changes?action=get&from=" + from+ "&type=groupshared" + "&responsetime=" + true;
		if (MainApp.ISDEBUG) {
			Log.i("xxc", "url=>" + url);
		}
		
		showmap.put("share_fast", false);
		AjaxCallback<String> cb = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				super.callback(url, json, status);

				if (MainApp.ISDEBUG) {
					Log.i("xxc", "action_getshares_fast status.getCode()-----" + status.getCode());
				}
				if (MainApp.ISDEBUG) {
					Log.i("xxc", "action_getshares_fast =======json--------" + json);
				}
				if (status.getCode()==200&& json!=null) {
					if (Utils.have_data(json)) {
						String responsetime = JSON.parseObject(json).getString("responsetime");
						mainApp.getPreferences()
								.edit()
								.putString(
										"share_time_"
												+ Utils.getUserId(mainApp),
										responsetime).commit();
						String responsetime_format = Utils.time2string(Long
								.valueOf(responsetime));
						if (MainApp.ISDEBUG) {
							Log.i("xxc",
									"utils action_getshares_fast =======responsetime_format--------"
											+ responsetime_format);
						}
						// The change object carries "D" with ids to delete and "N" with ids to
						// fetch.
						String groupshared = Utils.get_key_data(json,
								"groupshared");
						if (groupshared != null) {
							String deljson = JSON.parseObject(groupshared)
									.getString("D");
							String addjson = JSON.parseObject(groupshared)
									.getString("N");
							List<Long> dellist = JSON.parseArray(deljson,
									Long.class);
							if (dellist != null && !dellist.isEmpty()) {
								delList.clear();
								delList.addAll(dellist);
								// Mode 0 applies deletions from delList; addList is passed as it
								// currently stands.
								Utils.getInstance().share_db_action(0,addList, delList,mainApp,null);
							}
							List<Long> addlist = JSON.parseArray(addjson,
									Long.class);
							// With new ids, completion is left to action_getshares_ids; otherwise
							// the step is marked done here.
							if (addlist != null && !addlist.isEmpty()) {
								ids_arr.clear();
								ids_arr.addAll(addlist);
								action_getshares_ids();
							}else{
								showmap.put("share_fast", true);
								if (show_dialog_parse()) {
									goshare();
								}
							}
						}else{
							showmap.put("share_fast", true);
							if (show_dialog_parse()) {
								goshare();
							}
						}
					}else{
						showmap.put("share_fast", true);
						if (show_dialog_parse()) {
							goshare();
						}
					}
				}else{
					// A failed change request still marks the step done so navigation can proceed,
					// then shows the network toast.
					showmap.put("share_fast", true);
					if (show_dialog_parse()) {
						goshare();
					}
					
					Toast.makeText(Login_BackupActivity.this, "网络异常",Toast.LENGTH_SHORT).show();
				}
				
			}
		};
		cb.header("Cookie", "JSESSIONID="+Utils.get_cookie(mainApp.getPreferences()));
		cb.header("access-token", Utils.get_token(mainApp.getPreferences()));
		cb.url(url);
		cb.type(String.class);
		aq.ajax(cb);
	}

	/**
	 * Called only from the MQTT login path; its result is only logged and is not tracked in
	 * showmap.
	 */
	public void unregister_token() {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = MainApp.server + "sapi/push/devicetoken?action=revoke";
		System.out.println("url=>" + url);
		AjaxCallback<String> cb = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				super.callback(url, json, status);
				Log.i("xxc", "unregister_token status.getCode()-----"
						+ status.getCode());
				Log.i("xxc", "unregister_token" + " =======json--------" + json);
			}
		};
		cb.header("Cookie", "JSESSIONID="+Utils.get_cookie(mainApp.getPreferences()));
		cb.header("access-token", Utils.get_token(mainApp.getPreferences()));

		// The params map becomes the JSON {"token":<device id>} and is sent as the "data"
		// parameter.
		params.put("token", mainApp.get_device_id());
		cb.param("data", JSON.toJSONString(params));
		aq.ajax(url, String.class, cb);
	}

	/**
	 * Runs on the main thread via handle.post once the full sync's database write has finished.
	 */
	UpdateCallBack callBack=new UpdateCallBack() {
		@Override
		public void ok() {
			showmap.put("share", true);
			if (show_dialog_parse()) {
				goshare();
			}
		}
	};
	
	/**
	 * Holds the new ids from "N" between the fast change request and the id fetch.
	 */
	JSONArray ids_arr=new JSONArray();
	/**
	 * Maps each pending step to whether it has finished: group, avator, and one of share or
	 * share_fast.
	 */
	Map<String,Boolean> showmap=new HashMap<String, Boolean>();
	/**
	 * Once any value is false, isok stays false, so the result is true only if every value is
	 * true; an empty map gives true. For example {group:true, avator:false, share:true} gives
	 * false.
	 */
	public boolean show_dialog_parse(){
		boolean isok=true;
		for (Map.Entry<String, Boolean> entry : showmap.entrySet()) {
			if (isok&entry.getValue()==true) {
				isok=true;
			}else{
				isok=false;
			}
		}
		return isok;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The remember flag is toggled by whether the key exists, and the button background
		// changes to match.
		case R.id.activity_login_remember:
			// 记住密码
			if (!mainApp.getPreferences().contains("login_remember")) {
				v.setBackgroundResource(R.drawable.login_remember_click_selector);
				mainApp.getPreferences().edit()
						.putBoolean("login_remember", true).commit();
			} else {
				v.setBackgroundResource(R.drawable.login_remember_selector);
				mainApp.getPreferences().edit().remove("login_remember")
						.commit();
			}
			break;

		case R.id.activity_login_btn_sure:
			// 手动登录
			action_login();
			break;
		}
	}

}
