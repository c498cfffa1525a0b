/*
 * Static and instance helpers for a client of a server API. They parse JSON replies with fastjson,
 * keep the session cookie and access token in SharedPreferences, format dates, sizes and device
 * ids, draw QR codes, and sync group-shared entries into the local ShareEntry DAO. A sync starts
 * in action_getshares_fast, which reads a per-user response-time marker and fetches the changes
 * since then. It deletes removed ids through share_db_action and splits added ids into chunks that
 * action_getshares_ids fetches. Those chunk callbacks record their progress in the param and
 * param2 maps and show a toast once every chunk has answered. Login requests, asynchronous through
 * AQuery or blocking through Apache HttpClient, notify the callbacks gathered in the static
 * logincb_list.
 */
package com.talrilin.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talrilin.MainApp;
import com.talrilin.activity.entry.GroupShare;
import com.talrilin.db.ShareEntry;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;

public class Utils {

	/**
	 * Picture extensions, compared by is_arr_contain without regard to case against the text after
	 * a file name's last dot.
	 */
	static public String[] pic_format = { "jpg", "jpeg", "gif", "png", "bmp" };
	/**
	 * Video extensions, matched the same way as pic_format.
	 */
	static public String[] video_format = { "mp4", "3gp", "flv", "mov", "mkv", "m3u8", "avi", "rmvb", "wmv", "mpe", "mpeg", "mpg", "mpg4", "rm",
			"wav", "wma", "wtv", "dat", "m4v", "mtv", "ts", "vob", "amv", "dmv", "mpeg2", "mpeg3", "mpeg4" };
	/**
	 * Created lazily by getInstance with the no-argument constructor, so its aq, preferences and
	 * callback fields stay null; the sync callbacks call share_db_action through it.
	 */
	public static Utils utils;
	public static Utils getInstance() {
		if (null == utils) {
			utils = new Utils();
		}
		return utils;
	}
	/**
	 * The suffix is the text after the last dot, compared case-insensitively with each entry:
	 * "a.B.JPG" gives "JPG", which matches "jpg". A null name or a name without a dot returns
	 * false, and "photo." gives an empty suffix that matches no entry in the arrays above.
	 */
	public static boolean is_arr_contain(String[] arr, String name)
	{  
		boolean is_contain = false;
		
	    if(name == null) return is_contain;
	    else
	    {
	    	if(name.lastIndexOf(".")!=-1)
	    	{
	    		String suff = name.substring(name.lastIndexOf(".") + 1, name.length());
	    		for (String s : arr) {  
	    			if(s.equalsIgnoreCase(suff))
	    			{
	    				is_contain = true;
	    			}  
	    		}
	    	}  
	    }	   
	    return is_contain;
	} 
	
	/**
	 * Reads data.jsessionid from the reply and commits it under "cookie" only when it is present,
	 * so a reply without it keeps the old cookie; login calls this only after have_data has
	 * confirmed the "data" key.
	 */
	public static void save_cookie(SharedPreferences preferences, String r)
	{
		String jsessionid = null;
		JSONObject jb = JSON.parseObject(r);

		jsessionid = jb.getJSONObject("data").getString("jsessionid");
		if (jsessionid != null) {
			preferences.edit().putString("cookie", jsessionid).commit();
		}
	}
	
	/**
	 * The token goes into MainApp.access_token even when it is null, which makes get_token fall
	 * back to the stored preference; it is committed under "token" only when non-null.
	 */
	public static void save_token(SharedPreferences preferences, String r)
	{
		String token = null;
		JSONObject jb = JSON.parseObject(r);

		token = jb.getJSONObject("data").getString("access_token");
		MainApp.access_token = token;
		if (token != null) {
			preferences.edit().putString("token", token).commit();
		}
		
	}
	
	/**
	 * Parses the whole reply just to test for a top-level "data" key; a null reply gives false.
	 */
	public static boolean have_data(String r)
	{
		if (r != null && JSON.parseObject(r).containsKey("data"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public static boolean have_friends(String r)
	{
		if (r != null && JSON.parseObject(r).containsKey("friends"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Reads "data" as text, parses that text again and returns the named key as a string, so a
	 * nested array such as "groups" comes back as JSON text ready for parseArray.
	 */
	public static String get_key_data(String r,String key)
	{
		String result = JSON.parseObject(r).getString("data");
		result = JSON.parseObject(result).getString(key);
		return result;
	}
	
	
	public static String get_cookie(SharedPreferences preferences)
	{
		// An empty string when no login has stored a cookie, so requests then send the bare
		// "JSESSIONID=" header.
		return preferences.getString("cookie", "");
	}
	
	public static String get_token(SharedPreferences preferences)
	{
		// The in-memory token set by save_token wins; the stored preference is read only while it
		// is null, and the result is empty when neither exists.
		if (MainApp.access_token != null)
		{
			return MainApp.access_token;

		}
		else
		{
			return preferences.getString("token", "");
		}

	}

	long from_share_time;
	AQuery aq;
	SharedPreferences preferences;
	LoginCallBack callback;
	Handler hanlde;

	/**
	 * Keeps the helpers used by instance requests; in debug builds it logs which of the three
	 * references are null.
	 */
	public Utils(AQuery aq, SharedPreferences preferences, LoginCallBack callback, Handler handle) {
		this.aq = aq;
		this.preferences = preferences;
		this.callback = callback;
		hanlde = handle;
		if (MainApp.ISDEBUG) {
			Log.d("xxc2", "(aq==null)==0====>" + (aq == null));
		}
		if (MainApp.ISDEBUG) {
			Log.d("xxc2", "(preferences==null)==0====>" + (preferences == null));
		}
		if (MainApp.ISDEBUG) {
			Log.d("xxc2", "(callback==null)==0====>" + (callback == null));
		}
	}

	/**
	 * Used by getInstance; every field keeps its default value.
	 */
	public Utils() {
	}

	public static String format_date(long l)
	{
		// Gives year, month and day joined by "-", with no zero padding, so single-digit months
		// and days stay one digit.
		return format_date_tag(l, "-");
	}
	
	public static String format_date_tag(long l, String tag)
	{
		// Calendar.getInstance uses the device's default time zone and locale.
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(l);
		
		int year = ca.get(Calendar.YEAR);
		int month = ca.get(Calendar.MONTH);
		int date = ca.get(Calendar.DATE);
		
		// Calendar.MONTH is zero-based (0 to 11), so this branch turns it into 1 to 12.
		if(month < 12)
		{
			month += 1;
		}
		else
		{
			month = 1;
			year += 1;
		}
		return year +tag + month + tag + date;
	}
	
	public static String img_thumbnail(String url, int img_width) {
		// Appends with "&", so url is expected to carry a query string already; width 200 adds
		// "&thumbnail=200x".
		return url + "&thumbnail=" + img_width + "x";
	}
	
	
	public static String time2string(long l) {
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(l);
		// The Calendar built here does not feed the result; time2string2 builds its own.
		return time2string2(l);

	}
	
	/**
	 * Builds a compact form, four-digit year then two-digit month and day, a "T", six zero digits
	 * and a "Z"; for the ninth day of the third month the tail reads "0309T000000Z". The date is
	 * read in the local time zone.
	 */
	public static String time2string2(long l) {
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(l);
		int year = ca.get(Calendar.YEAR);
		int month = ca.get(Calendar.MONTH) + 1;
		int date = ca.get(Calendar.DAY_OF_MONTH);
		// time of day is always written as midnight
		int hours = 0;
		int minutes = 0;
		int seconds = 0;

		return action_doublenum(year) + action_doublenum(month)
				+ action_doublenum(date) + "T"
				+ action_doublenum(hours) + action_doublenum(minutes)
				+ action_doublenum(seconds) + "Z";
	}
	
	
	/**
	 * Takes the first 12 characters and joins them in pairs with colons, so "a1b2c3d4e5f6xx" gives
	 * "a1:b2:c3:d4:e5:f6"; input shorter than 12 characters makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	public static String format_deviceid(String deviceid) {
		String string = "";
		String separator = ":";
		int len = 2;
		String temp = deviceid.substring(0, 12);
		for (int i = 0; i < temp.length() / 2; i++) {
			string += (temp.substring(i * len, (i + 1) * len) + separator);
		}

		// Drops the colon appended after the last pair.
		string = string.substring(0, string.length() - 1);

		if (MainApp.ISDEBUG) {
			Log.i("xxc", "string===>" +string);
		}
		return string;
	}
	
	public static String action_doublenum(int s) {
		// Only 0 to 9 are padded: 7 gives "07", while 12 gives "12" and -3 stays "-3".
		if (s < 10 && s >= 0) {
			return "0" + String.valueOf(s);
		}

		return String.valueOf(s);
	}
	
	
	/**
	 * A non-static inner class holding only constants; they are read as Utils.FrdFaceType.NAME
	 * without any instance.
	 */
	public class FrdFaceType
	{
		 public final static String SMALL_THUMBNAIL = "1"; // 小头像
		 public final static String BIG_THUMBNAIL = "2"; // 大头像
		 public final static String PREVIEW_LOGO = "3"; // 预览图
		 public final static String RAW_LOGO = "4";
	}
	
	/**
	 * Encodes url as a UTF-8 QR matrix of the requested size and copies it into an ARGB_8888
	 * bitmap, black for set modules and white otherwise. A null or empty url returns null, and so
	 * does a WriterException, after its stack trace is printed.
	 */
	public static Bitmap get_QR_bitmap(String url, int QR_WIDTH, int QR_HEIGHT) {
		Bitmap bitmap = null;
		try {

			// 判断URL合法性
			if (url == null || "".equals(url) || url.length() < 1) {
				return bitmap;
			}
			Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
			hst.put(EncodeHintType.CHARACTER_SET, "utf-8");

			// 图像数据转换，使用了矩阵转换
			BitMatrix bitMatrix = new QRCodeWriter().encode(url,
					BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hst);
			// Row-major layout: pixel (x, y) sits at y * QR_WIDTH + x, so with width 300 the point
			// x=5, y=2 is index 605.
			int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
			// 下面这里按照二维码的算法，逐个生成二维码的图片，
			// 两个for循环是图片横列扫描的结果
			for (int y = 0; y < QR_HEIGHT; y++) {
				for (int x = 0; x < QR_WIDTH; x++) {
					if (bitMatrix.get(x, y)) {
						pixels[y * QR_WIDTH + x] = 0xff000000;
					} else {
						pixels[y * QR_WIDTH + x] = 0xffffffff;
					}
				}
			}

			// 生成二维码图片的格式，使用ARGB_8888
			bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT,
					Bitmap.Config.ARGB_8888);
			// The stride QR_WIDTH matches the row-major layout of the pixel array.
			bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);

		} catch (WriterException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * Pages lists into gridList six at a time by index i / 6: items 0 to 5 go to page 0 and 6 to
	 * 11 to page 1. When gridList already holds pages, items are appended to the page at that
	 * index, so such pages can grow past six.
	 */
	public void format_list(List<GroupShare> lists,
			List<List<GroupShare>> gridList) {
		for (int i = 0; i < lists.size(); i++) {
			int pos = i / 6;
			// pos rises by at most one per step, so add(pos, l) always appends a new page at the
			// end rather than inserting one in the middle.
			if (pos > gridList.size() - 1) {
				List<GroupShare> l = new ArrayList<GroupShare>();
				l.add(lists.get(i));
				gridList.add(pos, l);
			} else {
				gridList.get(pos).add(lists.get(i));
			}
		}
	}
	
	
	/**
	 * Static registry shared by every caller; each login overload adds its callback once and
	 * reports the outcome to all of them.
	 */
	static public List<LoginCallBack> logincb_list = new ArrayList<LoginCallBack>();
	/**
	 * Listeners whose ok() share_db_action calls after a change in the share table's row count.
	 */
	static public List<UpdateCallBack> update_list = new ArrayList<UpdateCallBack>();
	static public List<CommonInterface.GroupCallBack> groupback_list = new ArrayList<CommonInterface.GroupCallBack>();
	static public List<ProgressCallBack> progress_list = new ArrayList<ProgressCallBack>();
	/**
	 * Set before a login request and reset in its completion path; showImageView checks it so
	 * several 401 replies start only one re-login.
	 */
	static public boolean logining = false;
	/**
	 * Type 1 inserts or replaces addList and type 0 deletes delList by key; other types, or a null
	 * list, change nothing and return false. The result and the ok() calls to update_list depend
	 * on the row count: with 10 rows, inserting 3 entries of which 2 already exist gives 11 and
	 * true, while 3 that all exist leave 10 and return false. ischeck is only logged.
	 */
	public boolean share_db_action(int type,Boolean ischeck,List<ShareEntry> addList,List<Long> delList, MainApp mainApp,String mediaserverurl)
	{
		boolean is_add = false, is_delete = false;
		
		if (type == 1 ) {
			if(addList!=null)
			{
				if (MainApp.ISDEBUG) {
					Log.i("xxc", "share_db_action  addList.size()=====>" +addList.size());
				}
				if (MainApp.ISDEBUG) {
					Log.i("xxc", "share_db_action  ischeck=====>" + ischeck);
				}
				if (MainApp.ISDEBUG) {
					Log.i("xxc", "share_db_action  before count=====>" + mainApp.getShareEntryDao().queryBuilder().count());
				}
				
				
				
				
				long l = addList.size();
				
				// Fills url2 on each entry before the insert so the stored rows carry the full
				// media URL.
				for (ShareEntry entry : addList) {
					
					entry_url2(entry,mainApp,mediaserverurl);
					
				}
				
				
					// Counts are taken right before and after the transaction; their difference
					// decides is_add.
					long add_count = mainApp.getShareEntryDao().count();
					
					
					long start = System.currentTimeMillis();
					
					mainApp.getShareEntryDao().insertOrReplaceInTx(addList);
					
					
					if (MainApp.ISDEBUG) {
						Log.i("xxc", "time===>" + (System.currentTimeMillis()-start));
					}
					
					long add_count_ = mainApp.getShareEntryDao().count();
					if ((add_count_ - add_count)>0) {
						is_add = true;
					}
					else
					{
						is_add = false;
					}
					
					if (MainApp.ISDEBUG) {
						Log.i("xxc", "share_db_action  after count=====>" + add_count_);
					}
				
					Log.d("xxc", "add_count=====>" + add_count_);
					
					if (is_add) {
						for (UpdateCallBack callBack : update_list) {
							callBack.ok();
						}	
					}

				
				
			}
			
			
		}

		if (type == 0 ) {
			if (delList!=null) {
				// The ids reach deleteByKeyInTx as decimal strings, so 42L becomes "42".
				List<String> keylist = new ArrayList<String>();
				for (long i : delList) {
					keylist.add(String.valueOf(i));
				}
				long del_count = mainApp.getShareEntryDao().count();
				mainApp.getShareEntryDao().deleteByKeyInTx(keylist);
				long del_count_ = mainApp.getShareEntryDao().count();
				// A positive drop in the row count means at least one key matched a stored row.
				if ((del_count - del_count_)>0) {
					is_delete = true;
				}
				else
				{
					is_delete = false;
				}
				if (is_delete) {
					for (UpdateCallBack callBack : update_list) {
						callBack.ok();
					}					
				}
		
			}
		}
		
		return is_add||is_delete;
	}
	
	public boolean share_db_action(int type,List<ShareEntry> addList,List<Long> delList, MainApp mainApp,String mediaserverurl) {
		// Same as the full form with ischeck true, which only affects logging.
		return share_db_action(type,true, addList, delList, mainApp, mediaserverurl);
	}
	
	public void entry_url2(ShareEntry entry, MainApp mainApp, String mediaserverurl)
	{
		// An existing url2 is kept. Otherwise the entry's url is appended to mediaserverurl with
		// no separator added, falling back to the stored "mediaserverurl" preference and then
		// MainApp.server_origin when the argument is null.
		if (entry.getUrl2() == null) {
			if (mediaserverurl==null) {
				mediaserverurl = mainApp.getPreferences().getString(
						"mediaserverurl", MainApp.server_origin);
			}
					
			entry.setUrl2(mediaserverurl + entry.getUrl());

		}		
	}
	
	
	/**
	 * A blocking OkHttp GET with a 300-second read timeout, so it must run off the main thread. It
	 * reads the token through the mainApp field, which is set only by action_getshares_fast, so
	 * that method has to run first.
	 */
	public void action_get_groups() {

		String url = MainApp.server + "sapi/sns/group?action=get&limit=100&offset=0";

		OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
		builder.readTimeout(300, TimeUnit.SECONDS);
		Request request = new Request.Builder().url(url)
				.addHeader("access-token", get_token(mainApp.getPreferences()))
				.build();
		OkHttpClient client = builder.build();
		Call call = client.newCall(request);
		Response response = null;
		try {
			response = call.execute();
			if (response != null && response.isSuccessful()) {
				// The response body can be read only once, so the string is taken and parsed in
				// the same step.
				String groups = Utils.get_key_data(response.body().string(),"groups");
				if (groups != null) {
					if (MainApp.ISDEBUG) {
						Log.i("xxc", "action_getgroups 3");
					}

					List<GroupShare> l = JSON.parseArray(groups, GroupShare.class);
					
					
					if (l!= null && !l.isEmpty()) {


					}
					
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Cached by the first action_getshares_fast call; later calls keep these values and ignore the
	 * new arguments.
	 */
	MainApp mainApp;
	AQuery aQuery;
	/**
	 * Asks the server for group-shared changes since the stored responsetime marker. Deleted ids
	 * ("D") are removed at once, and new ids ("N") are fetched in chunks through
	 * action_getshares_ids, whose callbacks decide whether to show the update toast. When nothing
	 * was added, the toast is shown here if the delete changed rows.
	 */
	public void action_getshares_fast(MainApp mainapp,AQuery aq) {

		if (mainApp == null) {
			mainApp = mainapp;
		}
		if (aQuery == null) {
			aQuery =aq;
		}
		
		// Reset so a delete result from an earlier sync cannot trigger this sync's toast.
		temp_is_delete = false;
		// The marker key includes the user id so each account keeps its own position; it defaults
		// to "0".
		String share_responsetime = mainApp.getPreferences().getString(
				"share_responsetime-" + getUserId(mainApp), "0");

		String url = MainApp.server + "sapi/profile/changes?action=get&from=" + share_responsetime + "&type=groupshared&responsetime=true";
		if (MainApp.ISDEBUG) {
			Log.i("xxc", "url=>" + url);
		}
		Log.d("xxc", "util fast share_responsetime=>" + share_responsetime);

		AjaxCallback<String> cb = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				super.callback(url, json, status);

				if (MainApp.ISDEBUG) {
					Log.i("xxc",
							"utils action_getshares_fast status.getCode()-----"
									+ status.getCode());
				}

				if (status.getCode() == 200 && json != null) {

					// The server's responsetime is stored before the data is looked at, so the
					// next sync asks only for changes after it. putString with a null value
					// removes the key, so a reply without responsetime makes the next read fall
					// back to "0".
					String responsetime = JSON.parseObject(json).getString(
							"responsetime");

					mainApp.getPreferences()
							.edit()
							.putString(
									"share_responsetime-"
											+ getUserId(mainApp), responsetime)
							.commit();

					if (MainApp.ISDEBUG) {
						Log.i("xxc",
								"utils action_getshares_fast "
										+ " =======responsetime--------"
										+ responsetime);
					}

					if (Utils.have_data(json)) {

						String groupshared = Utils.get_key_data(json,
								"groupshared");

						if (groupshared != null) {
							// "D" and "N" are JSON arrays of numeric ids, parsed into Long lists
							// below.
							String deljson = JSON
									.parseObject(groupshared).getString("D");
							String addjson = JSON
									.parseObject(groupshared).getString("N");

							List<Long> dellist = JSON.parseArray(deljson,
									Long.class);
							List<Long> addlist = JSON.parseArray(addjson,
									Long.class);

							if (dellist != null && !dellist.isEmpty()) {

								// The delete runs first and synchronously, so temp_is_delete is
								// known before any chunk callback checks it.
								temp_is_delete = Utils.getInstance().share_db_action(0, null, dellist, mainApp, null);

							}

							
							if (addlist != null && !addlist.isEmpty()) {
								Log.d("xxc", "utils action_getshares_fast addlist.size()===>" + addlist.size());
							
								// Chunks of split_max_num ids each: 4500 ids give chunks of 2000,
								// 2000 and 500, sent with indexes 0, 1 and 2.
								List<List<Long>> l = listSplitByLen(addlist, split_max_num);
								
								// Cleared before any chunk is sent so indexes left from a previous
								// sync cannot satisfy or block the all-answered check.
								param.clear();
								param2.clear();
								for (int i = 0; i < l.size(); i++) {
									action_getshares_ids(mainApp, aq, l.get(i),i);
								}
							
							}
							else //addlist isEmpty
							{
								// With no additions there are no chunk callbacks, so the delete
								// result alone decides the toast here.
								if (temp_is_delete) {
									Toast.makeText(aQuery.getContext(), "群组有图片或视频更新，请注意查看", Toast.LENGTH_SHORT).show();
								}	
								temp_is_delete = false;
							}
			
							
							
						}
					}

				}

			}
			
			
			
		};
		cb.header("Cookie",
				"JSESSIONID="
						+ get_cookie(mainApp.getPreferences()));
		cb.header("access-token",
				get_token(mainApp.getPreferences()));
		cb.url(url).type(String.class);

		// The request is asynchronous; the method returns before the callback runs.
		aq.ajax(cb);

	}
	
	/**
	 * Maximum number of ids sent in one action_getshares_ids request.
	 */
	int split_max_num = 2000;
	/**
	 * Splits l into consecutive runs of len. The pieces are subList views of l, not copies, and a
	 * list no longer than len is returned itself as the only piece. Size 5 with len 2 gives s=2
	 * and r=1, so the pieces are [0,2), [2,4) and [4,5); a len of 0 makes the division throw
	 * ArithmeticException.
	 */
	public <T> List<List<T>> listSplitByLen(List<T> l, int len)
	{
		//(原始集合，每个集合的大小)
		List<List<T>> list2 = new ArrayList<List<T>>();
		int s = l.size() / len; //个数
		int r = l.size() % len; //余数
		
		if (l.size()<=len) {
			list2.add(l);
			return list2;
		}
		
		for (int i = 0; i < s; i++) {
			list2.add(l.subList(i * len, (i + 1) * len));
		}		
		if(r != 0)
		{
			// The remainder piece starts at size - r, where the last full chunk ended.
			list2.add(l.subList(l.size() - r, l.size()));
		}		
	
		return list2;
	}

	
	/**
	 * Carries one sync's delete result from action_getshares_fast into the chunk callbacks.
	 */
	boolean temp_is_delete = false;
	/**
	 * param maps a chunk index to whether its reply has arrived; param2 maps it to whether its
	 * insert added rows, and gets an entry only when that reply carried groupshareds.
	 */
	Map<Integer, Boolean> param = new HashMap<Integer, Boolean>();
	Map<Integer, Boolean> param2 = new HashMap<Integer, Boolean>();
	// true: AND of isAnd and all values; false: OR of isAnd and all values
	public boolean bool_parse(Boolean isAnd,Collection<Boolean> c)
	{
		// Starting from isAnd makes an empty collection return isAnd itself: bool_parse(true,
		// empty) is true and bool_parse(false, empty) is false.
		boolean result = isAnd;
		Iterator<Boolean> it = c.iterator();
        while (it.hasNext()) {
        	boolean b = it.next();
        	
        	if (isAnd) {
        		result =result && b;
			}
        	else
        	{
        		result =result || b;
        	}
        }
		
		return result;
	}
	
	/**
	 * Sends one chunk of ids as URL-encoded JSON {"ids":[...]} and inserts the returned entries.
	 * Every callback re-checks whether all registered chunks have answered, so only the callbacks
	 * that arrive once the last pending chunk is marked see the full picture. An empty id list
	 * sends nothing and leaves param unchanged.
	 */
	public void action_getshares_ids(final MainApp mainapp, final AQuery aq,final List<Long> ids_arr,final int index) {

		if (!ids_arr.isEmpty()) {
			

	
			JSONObject object = new JSONObject();
			object.put("ids", ids_arr);
			if (MainApp.ISDEBUG) {
				Log.d("xxc", "ids_arr.size()=>" + ids_arr.size());
			}
			
			String url = MainApp.server
					+ "sapi/groupshared?action=get&id="
					+ URLEncoder.encode(object.toJSONString());

			if (MainApp.ISDEBUG) {
				Log.i("xxc", "url=>" + url);
			}

			
			// Registered as pending before the request goes out, so the all-answered check waits
			// for this chunk.
			param.put(index, false);
			
			
			AjaxCallback<String> cb = new AjaxCallback<String>() {

				@Override
				public void callback(String url, String json, AjaxStatus status) {
					super.callback(url, json, status);
					Log.d("xxc", "utils action_getshares_ids code=>"+ status.getCode());
					
					// 无论code等于几
					param.put(index, true);
					if (status.getCode() == 200 && json != null) {
						
						JSONObject jb = JSON.parseObject(json)
									.getJSONObject("data");
						
						if (jb != null) {

							String groupshareds = jb
									.getString("groupshareds");
							
							String mediaserverurl = jb
									.getString("mediaserverurl");
										
							
							// Stored so that later entry_url2 fallbacks use the media server most
							// recently reported.
							if (mediaserverurl != null) {
								mainApp.getPreferences().edit()
								.putString("mediaserverurl", mediaserverurl)
								.commit();
							}
							
							if (groupshareds != null) {
							
								List<ShareEntry> l = JSON.parseArray(groupshareds,ShareEntry.class);
								boolean temp_is_add = false;
									
								if (l!= null && !l.isEmpty()) {

									// 添加
									temp_is_add = Utils.getInstance().share_db_action(1,l, null, mainApp, mediaserverurl);
									
								}
								
								if (MainApp.ISDEBUG) {
									Log.d("xxc", "utils action_getshares_ids index===>" + index + ",temp_is_add===>" + temp_is_add);
								}

								// Recorded even when the list is empty, as false, so it never
								// makes the OR below true.
								param2.put(index, temp_is_add);
								
								
							}
						}
				
				}

					if (MainApp.ISDEBUG) {
						Log.d("xxc", "utils action_getshares_ids  index=>" + index + " param.values()===>" + param.values());
					}
					if (MainApp.ISDEBUG) {
						Log.d("xxc", "utils action_getshares_ids  index=>" + index + " param2.values()===>" + param2.values());
					}
					if (MainApp.ISDEBUG) {
						Log.d("xxc", "utils action_getshares_ids bool_parse(true, param.values())===>" + bool_parse(true, param.values()));
					}
					
					if (MainApp.ISDEBUG) {
						Log.d("xxc", "utils action_getshares_ids bool_parse(true, param2.values())===>" + bool_parse(true, param2.values()));
					}
					

					
					// With three chunks, the callback that marks the last pending one sees every
					// param value true; it shows the toast if any chunk added rows or the earlier
					// delete changed rows.
					if (bool_parse(true,param.values())) {

						if (bool_parse(false,param2.values()) || temp_is_delete) {
							Toast.makeText(aq.getContext(), "群组有图片或视频更新，请注意查看", Toast.LENGTH_SHORT).show();	
						}

					}
										
				}

			};
			cb.header("Cookie",
					"JSESSIONID=" + get_cookie(mainApp.getPreferences()));
			cb.header("access-token", get_token(mainApp.getPreferences()));
			cb.url(url).type(String.class);
			aq.ajax(cb);

			
			
		}


	}

	
	
	public static void setAqueryProxy(AjaxCallback<String> cb) {
		// Routes this one AQuery callback through the proxy host and port held in MainApp.
		cb.proxy(MainApp.proxyServer, MainApp.proxyServerPort);
	}
	
	/**
	 * Loads the picture at url into viewId with the saved token; targetWidth 0 keeps the picture's
	 * own size. A 401 logs in again (once while a login runs) and callBack is told the outcome.
	 */
	public void showImageView(final SharedPreferences preferences, String url, final AQuery aq, int viewId, int targetWidth, final LoginCallBack callBack) {
		BitmapAjaxCallback cb = new BitmapAjaxCallback() {
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
				super.callback(url, iv, bm, status);
				// Testing and setting logining here means that while a re-login is pending,
				// further 401 replies neither start another nor register their callBack; the
				// login(aq, ...) overload does not set the flag itself.
				if (status.getCode() == 401 && !logining) {
					logining = true;
					login(aq, preferences, callBack);
				}
			}
		};
		cb.header("Cookie", "JSESSIONID=" + get_cookie(preferences));
		cb.header("access-token", get_token(preferences));
		cb.url(url).targetWidth(targetWidth);
		// Binds the callback to the view with id viewId through AQuery's image loader.
		aq.id(viewId).image(cb);
	}
	
	public static String getUserId(MainApp mainApp) 
	{
		// Empty when no user id is stored, which makes the marker key just "share_responsetime-".
		return mainApp.getPreferences().getString("userid", "");

	}
	
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds half up for positive values: 3dp at density 1.5 gives
		// 4.5 + 0.5 = 5px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Same rounding in the other direction: 5px at density 2 gives 2.5 + 0.5 = 3dp.
		return (int) (pxValue / scale + 0.5f);
	}
	
	public static Uri getResourceUri(Context ctx, int imgId) {
		return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
				+ ctx.getPackageName() + "/" + imgId);
	}
	
	/**
	 * Bytes below 1 MiB are shown in K, below 1 GiB in M, and otherwise in G, always with two
	 * decimals: 1536 gives "1.50K", 3 MiB gives "3.00M" and 500 gives "0.49K".
	 */
	public static String size2format(long totalSize) {
		String totalEndString = "K";
		long perMB = 1024 * 1024L;
		long perGB = 1024 * 1024 * 1024L;

		if (totalSize < perMB) {
			totalEndString = "K";
		} else if (totalSize >= perMB && totalSize < perGB) {
			totalEndString = "M";
		} else {
			totalEndString = "G";
		}


		// DecimalFormat rounds half-even by default, which decides ties in the second decimal.
		DecimalFormat _Format = new DecimalFormat("###0.00");

		String totalString = "";
		if (totalSize < perMB) {
			totalString = _Format.format(Double.valueOf(totalSize)
					/ Math.pow(1024, 1))
					+ "";
		} else if (totalSize >= perMB && totalSize < perGB) {
			totalString = _Format.format(Double.valueOf(totalSize)
					/ Math.pow(1024, 2))
					+ "";
		} else {
			totalString = _Format.format(Double.valueOf(totalSize)
					/ Math.pow(1024, 3))
					+ "";
		}

		return totalString + totalEndString;

	}
	
	/** 检测该包名所对应的应用是否存在 */
	public static boolean checkApkHaveInstalled(Context ctx,String path,String versionName) {
		
		boolean is_apk_already_installed =false;
		PackageManager pm = ctx.getPackageManager();
		// Reads the package name from the archive file at path, then looks up an installed package
		// with that name. The result is true only when the installed versionName equals
		// versionName exactly; an unreadable archive or a package that is not installed gives
		// false.
		PackageInfo info = pm.getPackageArchiveInfo(path,PackageManager.GET_ACTIVITIES);
		if(info!=null)
		{		
			
			String packageName= info.packageName;
			if (packageName!=null) {
				try {
					PackageInfo pi = pm.getPackageInfo(packageName,
							PackageManager.GET_ACTIVITIES);			
					if (pi!=null) {
						
						String version = pi.versionName;
						
						
						Log.i("xxc", "checkApkHaveInstalled: packageName=>" + packageName+",version=>"+version);
						
						if (version.equals(versionName)) {
							is_apk_already_installed = true;
							
						}
							 
					}
						 
				} catch (PackageManager.NameNotFoundException e) {
	              
				}
	
			}
		}
		

		return is_apk_already_installed;
	}
	
	/**
	 * Asynchronous login through AQuery. callBack joins logincb_list only if it is not already
	 * there, and the reply is reported to every waiting callback. Without a stored name and
	 * password it sends nothing and reports error to all of them at once.
	 */
	public static void login(AQuery aq, SharedPreferences preferences,LoginCallBack loginCallBack) {
		
		if (loginCallBack != null && !logincb_list.contains(loginCallBack)) {
			logincb_list.add(loginCallBack);
			
		}
		
		if (preferences.contains("name") && preferences.contains("password")) {
			String name = preferences.getString("name", "");
			String password = preferences.getString("password", "");
			String device_id = preferences.getString("device_id", "");
			String url = MainApp.server + "sapi/login?action=login&login="
					+ URLEncoder.encode(name) + "&password=" + URLEncoder.encode(password) + "&responsetime=true&syncdeviceid=" + device_id;

		
			if (MainApp.ISDEBUG) {
				Log.i("xxc", "utils login >>>>>>>>");
			}
			
			
			
			
			AjaxCallback<String> cb = new AjaxCallback<String>() {
				@Override
				public void callback(String url, String json, AjaxStatus status) {
					super.callback(url, json, status);
					

					if (MainApp.ISDEBUG) {
						Log.i("xxc", "util login status.getCode()-----"
								+ status.getCode());
					}
					
					if (MainApp.ISDEBUG) {
						Log.i("xxc", "util login  " + " =======json--------"
								+ json);
					}
					
					if (status.getCode() == 401) {
						// Iterating over a copy lets a callback add to or remove from logincb_list
						// without a ConcurrentModificationException.
						for (LoginCallBack callBack: new ArrayList<LoginCallBack>(logincb_list)) {
							callBack.error();
						}						
						// Returns here, before the reset of logining at the end of the callback.
						return;
					}
					
					// Success needs status 200 and a "data" key; the cookie and token are saved
					// before ok() so that callbacks retrying a request send the new values.
					if (status.getCode() == 200 && json != null) {
						// 判断json是否正确
						if (Utils.have_data(json)) {
							Utils.save_cookie(preferences, json);
							Utils.save_token(preferences, json);
							
							for (LoginCallBack callBack: new ArrayList<LoginCallBack>(logincb_list)) {
								callBack.ok();
							}	
							
						} else {
							
							for (LoginCallBack callBack: new ArrayList<LoginCallBack>(logincb_list)) {
								callBack.error();
							}						
					}
					} else {
						
						for (LoginCallBack callBack: new ArrayList<LoginCallBack>(logincb_list)) {
							callBack.error();
						}						
					}
					
					// Reached after the 200 and other-status branches.
					logining  = false;
					
				}

			};

			aq.ajax(url, String.class, cb);

		}
		else
		{
			for (LoginCallBack callBack: new ArrayList<LoginCallBack>(logincb_list)) {
				callBack.error();
			}						
		}		
	}
	
	
	/**
	 * Blocking login for use off the main thread; it sets logining itself and runs an Apache
	 * DefaultHttpClient POST on the calling thread. The parameters stay in the URL query and the
	 * POST has no body; the result handling matches the AQuery overload.
	 */
	public static void login(SharedPreferences preferences, LoginCallBack loginCallBack) {
		
		if (loginCallBack != null && !logincb_list.contains(loginCallBack)) {
			logincb_list.add(loginCallBack);
			
		}
		
		if (preferences.contains("name") && preferences.contains("password")) {
			logining = true;
			
			String name = preferences.getString("name", "");
			String password = preferences.getString("password", "");
			String device_id = preferences.getString("device_id", "");
			String url = MainApp.server + "sapi/login?action=login&login="
					+ URLEncoder.encode(name) + "&password=" + URLEncoder.encode(password) + "&responsetime=true&syncdeviceid=" + device_id;

		
			if (MainApp.ISDEBUG) {
				Log.i("xxc", "utils login >>>>>>>>");
			}
			
			DefaultHttpClient client = new DefaultHttpClient(
					new BasicHttpParams());
			
			HttpPost getMethod = new HttpPost(url);
			HttpResponse httpResponse = null;
			try {
				httpResponse = client.execute(getMethod);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// no response means the request failed; fall through to the error callbacks
			int statusCode = httpResponse != null ? httpResponse.getStatusLine().getStatusCode() : -1;
			String json = null;
			
			
			
			// The body is read only when a response exists; a read or parse failure leaves json
			// null, which leads to the error callbacks below.
			if (httpResponse != null) {
				try {
					json = EntityUtils.toString(httpResponse.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}


					if (statusCode == 401) {
						for (LoginCallBack callBack: new ArrayList<LoginCallBack>(logincb_list)) {
							callBack.error();
						}						
						return;
					}
					
					if (statusCode == 200 && json != null) {
						// 判断json是否正确
						if (Utils.have_data(json)) {
							Utils.save_cookie(preferences, json);
							Utils.save_token(preferences, json);
							
							for (LoginCallBack callBack: new ArrayList<LoginCallBack>(logincb_list)) {
								callBack.ok();
							}	
							
						} else {
							
							for (LoginCallBack callBack: new ArrayList<LoginCallBack>(logincb_list)) {
								callBack.error();
							}						
					}
					} else {
						
						for (LoginCallBack callBack: new ArrayList<LoginCallBack>(logincb_list)) {
							callBack.error();
						}						
					}
					
					// Reached after the 200 and other-status branches, but not after the 401
					// return above.
					logining  = false;
					
		
	}
		else
		{
			// Without stored credentials, every waiting callback gets error and logining is left
			// as it was.
			for (LoginCallBack callBack: new ArrayList<LoginCallBack>(logincb_list)) {
				callBack.error();
			}						
		}		
	}
}
