/*
 * Wraps a Retrofit API client over OkHttp in one shared instance and runs the app's server traffic
 * as RxJava chains: login by password or by polling a scan token, data sync, group membership,
 * version check, video URL lookup, resumable downloads and segmented resumable uploads. initOkhttp
 * must run first, because every request method goes through the api field it sets. Each chain
 * unwraps HTTP responses with rxProceResult, runs requests on the io scheduler and reports through
 * the ActionCall, mostly on the main thread via mainThread(); failures go to proceError. Login
 * state (name, pwd, userid, token, deviceid) lives in fields shared with the token interceptor,
 * and long-lived subscriptions are kept in subs so releaseSubscriptions can stop them.
 */
package com.talrilin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talrilin.MainApp;
import com.talrilin.activity.entry.GroupShare;
import com.talrilin.activity.entry.Member;
import com.talrilin.db.ShareEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.HttpException;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.fastjson.FastJsonConverterFactory;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.FuncN;
import rx.schedulers.Schedulers;

public class HttpUtils {
	String TAG="xxc";
	/**
	 * Base URL for every Retrofit instance built by newApi, and the prefix of the play URL in
	 * rxGetPlayUrl.
	 */
	String baseurl=MainApp.server;
	/**
	 * Api instances keyed by read timeout in milliseconds, so callers asking for different
	 * httpReadTimeout values get separate clients that share the base client's interceptors.
	 */
	public Map<Long, Api> apis=new HashMap<>();
    OkHttpClient okHttpClient;
    Api api;
    /**
     * Subscriptions of the login and membership chains, stopped together by releaseSubscriptions.
     */
    List<Subscription> subs=new ArrayList<>();
    String name;
    /**
     * Starts empty, is set by the login flows and the interceptor, and is reset to empty by
     * cleartoken; the interceptor's getToken asks the ActionCall only when this is null, not when
     * it is empty.
     */
    String token = "";
    String userid;
    String pwd;
    String deviceid;
    /**
     * Download in progress per URL, so cancelDownload can find it by the same URL.
     */
    private Map<String,DownloadParseBodyImpl> downloads=new HashMap<>();
    ActionCall mcall;
    /**
     * Queue of pending uploads; copy-on-write, so scheduleTask can remove finished tasks while
     * Observable.from is still iterating a snapshot of the same list.
     */
    List<Task> uploadTasks= new CopyOnWriteArrayList<>();
	/**
	 * Number of uploads in flight, changed only inside synchronized(HttpUtils.class) blocks in
	 * scheduleTask; with UPLOAD_TASK_MAX_COUNT at 1, queued uploads run one at a time.
	 */
	int UPLOAD_TASK_COUNT=0;
	int UPLOAD_TASK_MAX_COUNT=1;
	/**
	 * Retry budget handed to the first getUploadRange or postUpload of a task; each failure lowers
	 * it by one and waits one second before asking the server again.
	 */
	int MAX_UPLOAD_RETRY_COUNT=5;
	/**
	 * Active UploadRequest per task id, so cancelUpload can stop the segment being sent; each new
	 * segment replaces the entry, and it is removed when a task ends.
	 */
	Map<String,UploadRequest> ids=new HashMap<>();
	/**
	 * Main-looper handler used to move progress callbacks and toasts onto the UI thread.
	 */
	Handler hander=new Handler(Looper.getMainLooper());

	public OkHttpClient getOkHttpClient() {
		return okHttpClient;
	}
	/**
	 * Unsubscribes everything in subs and empties the list; the refresh, version, download and
	 * upload chains are not in it and keep running.
	 */
	public void releaseSubscriptions() {
		for (Subscription sub : subs) {
			sub.unsubscribe();
		}
		subs.clear();
	}

	private static HttpUtils httpUtils;
	private HttpUtils(){}
	/**
	 * The instance is created on the first call and returned unchanged afterwards, so all callers
	 * share the cached credentials and Api instances.
	 */
	public static HttpUtils getInstance() {
		if (httpUtils == null) {
			httpUtils=new HttpUtils();
		}
		return httpUtils;
	}
    /**
     * Builds the shared OkHttpClient with the token interceptor and BASIC logging, then creates
     * the default Api for call's read timeout; the ActionCall passed here is also kept in mcall.
     */
    public void initOkhttp(final ActionCall call) {
    	mcall = call;
   	   // The interceptor asks this action whether a URL is exempt, for the current token, and for
   	   // a new one when it decides the token has expired.
   	   TokenProceInterceptor token_in=new TokenProceInterceptor(new TokenProceInterceptor.TokenExpiredAction() {
   		@Override
   		public boolean isFilterUrl(String url) {
   			return call.isFilterUrl(url);
   		}
   		
   		@Override
		public String getNewToken() throws IOException {
   			//利用接口获取新的token，并更新token
   			token="none";
				// Credentials cached by an earlier login take precedence; the ActionCall is asked
				// only for fields that are still null.
				name=name==null?call.getUserName():name;
				pwd=pwd==null?call.getUserPwd():pwd;
				deviceid=deviceid==null?call.getDeviceid():deviceid;
				// The login runs synchronously with execute(), because the interceptor needs the
				// token before it can continue its request; an IOException from it passes up to
				// the interceptor.
				JSONObject obj=api.login(name, pwd, deviceid).execute().body();
				if (obj!=null) {//obj={"data":{"access_token":"", "userid":0 }}
					JSONObject data=obj.getJSONObject("data");
					token=data.getString("access_token");
					// The login body is reused as the callback payload, cleared and refilled with
					// only the token, and reported with the same true flag that rxquery_token
					// uses, unlike rxlogin's false.
					obj.clear();
					obj.put("token", token);
					call.returnLoginInfo(true, obj);
                }
				return token;
        }

		@Override
   		public String getToken() {
			   token=token==null?call.getToken():token;
   			return token;
   		}
   	   });
   	 HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
  	logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
	  // Token handling is an application interceptor and logging a network interceptor, so logging
	  // runs after the token step on each network call; the read timeout comes from the ActionCall
	  // in milliseconds.
	  OkHttpClient.Builder builder=new OkHttpClient().newBuilder()
	        .addInterceptor(token_in)
			.addNetworkInterceptor(logging)
       .connectTimeout(20, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS).readTimeout(call.httpReadTimeout(), TimeUnit.MILLISECONDS);

	    okHttpClient=builder.build();

	   // apis is still empty here, so getApi builds this Api on a copy of okHttpClient with the
	   // same read timeout; the put below stores that same instance again.
	   api=getApi(call);

	   apis.put(call.httpReadTimeout(), api);
   }
	/**
	 * newBuilder shares the base client's interceptors, connection pool and other settings, and
	 * changes only the read timeout.
	 */
	public OkHttpClient reNewOkHttpClient(ActionCall call) {
		return okHttpClient.newBuilder().readTimeout(call.httpReadTimeout(), TimeUnit.MILLISECONDS).build();
	}

    /**
     * Returns the Api cached for call's read timeout and builds one on first request; for example,
     * calls with 60000 ms and 20000 ms get two Retrofit instances.
     */
    public Api getApi(ActionCall call) {
    	if (!apis.containsKey(call.httpReadTimeout())) {
			Log.i(TAG, "getApi: new httpReadTimeout=>"+call.httpReadTimeout());
    		apis.put(call.httpReadTimeout(), newApi(reNewOkHttpClient(call)));
		}
		return apis.get(call.httpReadTimeout());
	}
/**
 * FastJson converts the bodies, and the RxJava adapter makes each interface method return an
 * Observable, which rxProceResult later unwraps.
 */
public Api newApi(OkHttpClient client) {
	return new Retrofit.Builder()
            .baseUrl(baseurl)
            .client(client)
            .addConverterFactory(FastJsonConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .build()
            .create(Api.class);
}
	public String getName() {
		return name;
	}
	public String getToken() {
		return token;
	}
	public String getUserid() {
		return userid;
	}
	public String getPwd() {
		return pwd;
	}
	public String getDeviceid() {
		return deviceid;
	}
	/**
	 * Polls the scan-token endpoint until a request succeeds, decodes this device's credentials,
	 * caches them, then runs the login sync and calls ok; a missing or undecodable entry ends in
	 * proceError.
	 */
	public void rxquery_token(final ActionCall call) {
		final String deviceID = call.getDeviceid();
		Map<String,String> headers=new HashMap<>();
		headers.put("tv-deviceid", deviceID);
		headers.put("x-wocloud-client", "tv");
		// ob is built once and resubscribed on every tick, and each subscription issues a fresh
		// request.
		final Observable<JSONObject> ob = api.rxquery_scanToken(headers).compose(this.<JSONObject>rxProceResult());

		// retry() resubscribes the whole interval after a failed request, which restarts the
		// initial delay; take(1) stops polling after the first successful body, even when that
		// body does not yet hold this device's entry.
		Subscription sub = Observable.interval(call.getSecondDelay_token(),call.getSecondPeriod_token(),TimeUnit.SECONDS)
				.flatMap(new Func1<Long,Observable<JSONObject>>(){
					@Override
					public Observable<JSONObject> call(Long aLong) {
						return ob;
					}
				}).retry().take(1)
				.map(new Func1<JSONObject, JSONObject>() {
					@Override
					public JSONObject call(JSONObject jsonObj) {
						Log.i(TAG, "rxquery_token call:jsonObj=>" + jsonObj);

						JSONObject object = null;
						// The response is keyed by device id. A missing key, a failed decode, or
						// fewer than four fields (an index error caught below) all leave object
						// null.
						if (jsonObj != null && jsonObj.containsKey(deviceID)) {
							String encoded = jsonObj.getString(deviceID);
							try {
								String decodeStr = DesUtilTo32.decode(encoded, "DES_KEY_PLACEHOLDER");
								Log.i(TAG, "rxquery_token call: decodeStr!=null=>" + (decodeStr != null));
								//解密结果格式：用户名|密码|用户ID|token
								if (decodeStr != null) {
									String[] decodeArr = decodeStr.split("\\|");
									token = decodeArr[3];
									name = decodeArr[0];
									pwd = decodeArr[1];
									// The fields are cached before the callback, so the getters
									// and the token interceptor see the new login at once.
									userid = decodeArr[2];
									deviceid = deviceID;
									object = new JSONObject();
									object.put("name", name);
									object.put("pwd", pwd);
									object.put("userid", userid);
									object.put("token", token);
									// This map runs on a background scheduler, not the main
									// thread, so returnLoginInfo is called off the UI thread; the
									// log below prints which thread it is.
									call.returnLoginInfo(true, object);
									Log.i(TAG, "rxquery_token map:########## isMainThread()=>" + isMainThread());
								}
							} catch (Exception ignored) {
							}
						}
						return object;
					}
				})
				.flatMap(new Func1<JSONObject, Observable<Boolean>>() {
					@Override
					public Observable<Boolean> call(JSONObject jsonObject) {
						// A null result becomes an error, so the chain ends in onError instead of
						// calling ok without credentials.
						return jsonObject == null ? Observable.<Boolean>error(new Exception()) : getLoginGroupOB(call);
					}
				})
				.compose(this.<Boolean>mainThread())
				.subscribe(new Observer<Boolean>() {
			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {
				proceError(call, e);
			}

			@Override
			public void onNext(Boolean object) {
				Log.i(TAG, "rxquery_token onNext:########## isMainThread()=>" + isMainThread());
				call.ok();
			}
		});
		// Kept in subs so releaseSubscriptions can stop the polling if it is no longer wanted
		// before a token arrives.
		subs.add(sub);
	}

	/**
	 * Fetches the latest "androidtv" release and calls returnHaveVersionUpdate only when the
	 * server version is higher than the local one.
	 */
	public void rxCheckVersion(final ActionCall call) {
		api.rxCheckVersion("androidtv")
				.compose(this.<JSONObject>rxProceResult())
				.map(new Func1<JSONObject, JSONObject>() {
					@Override
					public JSONObject call(JSONObject jsonObject) {
						String versionlocal = call.getLocalVersion();
						Log.i(TAG, "rxCheckVersion call: jsonObject=>" + JSON.toJSONString(jsonObject, true));
						JSONObject obj = new JSONObject();
						// With no local version, the empty object reaches onNext, which then
						// reports nothing.
						if (versionlocal != null) {
							String version = parseDataStr(jsonObject, "version");
							String content = parseDataStr(jsonObject, "content");
							String status = parseDataStr(jsonObject, "status");
							String size = parseDataStr(jsonObject, "size");
							// portalurl and downloadpath both sit under data.downloadurl; the
							// download link is the two joined.
							String portalurl = parseData(jsonObject, "downloadurl").getString("portalurl");
							String downloadurl = parseData(jsonObject, "downloadurl").getString("downloadpath");
							obj.put("cont", content);
							// size must be a numeric string; Long.valueOf throws on null or text,
							// and that ends the chain in proceError.
							obj.put("apkSize", Utils.size2format(Long.valueOf(size)));
							obj.put("url", portalurl + downloadurl);
							obj.put("version", version);
							// Only status "N" sets isForce; any other value, or none, gives false.
							obj.put("isForce", status != null && status.equals("N"));
							//判断版本更新逻辑
							///服务器版本不高于本地版本时清空结果
							String[] arr = versionlocal.split("\\.");
							String[] arr2 = version.split("\\.");
							if (!((Integer.valueOf(arr2[0])<=Integer.valueOf(arr[0])
									&&(Integer.valueOf(arr2[0]).intValue()!=Integer.valueOf(arr[0]).intValue()
									|| Integer.valueOf(arr2[1])<=Integer.valueOf(arr[1]))
									&&(Integer.valueOf(arr2[0]).intValue()!=Integer.valueOf(arr[0]).intValue()
									|| Integer.valueOf(arr2[1]).intValue()!=Integer.valueOf(arr[1]).intValue()
									|| Integer.valueOf(arr2[2])<=Integer.valueOf(arr[2]))))){

							}else {
								obj.clear();
							}
						}
						return obj;
					}
				})
				.compose(this.<JSONObject>mainThread())
				.subscribe(new Observer<JSONObject>() {

					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						proceError(call, e);
					}

					@Override
					public void onNext(JSONObject json) {
						Log.i(TAG, "rxCheckVersion onNext: json=>" + JSON.toJSONString(json, true));
						// An empty object means there is no newer version, so nothing is reported
						// and ok is not called on this path.
						if (!json.isEmpty()) {
							call.returnHaveVersionUpdate(true, json.getBooleanValue("isForce"), json.getString("apkSize"), json.getString("version"), json.getString("cont"), json.getString("url"));
						}
					}
				});
	}

	/**
	 * Logs in with the credentials from call, caches them with the returned token and userid, then
	 * runs the login sync of data, groups and avatar before calling ok.
	 */
	public void rxlogin(final ActionCall call) {
			//响应式调用接口，逻辑转换，出错状态处理
			Subscription subscribe = api.rxlogin(call.getUserName(),call.getUserPwd(),call.getDeviceid(),"tv").compose(this.<JSONObject>rxProceResult())
					.map(new Func1<JSONObject, JSONObject>() {
						@Override
						public JSONObject call(JSONObject object) {
							//逻辑转换
							Log.i(TAG, "call: map=>"+object.keySet());
							//{"data":{"access_token":"","userid":0}}
							JSONObject data=object.getJSONObject("data");
							token=data.getString("access_token");
							userid=data.getString("userid");
							Log.i(TAG, "call: token!=null=>"+(token!=null));
							name=call.getUserName();
							pwd=call.getUserPwd();
							deviceid=call.getDeviceid();
							object.clear();
							object.put("name", name);
							object.put("pwd", pwd);
							object.put("userid", userid);
							object.put("token", token);
							// This path reports false, unlike the interceptor and rxquery_token;
							// the callback runs on the io thread, because mainThread() is applied
							// later.
							call.returnLoginInfo(false, object);
							return object;
						}
					})
					//响应式调用接口
					.flatMap(new Func1<JSONObject, Observable<Boolean>>() {
						@Override
						public Observable<Boolean> call(JSONObject object) {
							// Login completes only when getLoginGroupOB emits, so a failed sync or
							// group request turns into onError here.
							return getLoginGroupOB(call);
						}
					})
					.compose(this.<Boolean>mainThread())
					.subscribe(new Observer<Boolean>() {
						@Override
						public void onCompleted() {

						}

						@Override
						public void onError(Throwable e) {
							proceError(call, e);
						}

						@Override
						public void onNext(Boolean b) {
							call.ok();
						}
					});
			subs.add(subscribe);
	
	}
	/// 添加（退出）成员
	/// isjoin true 加入 false 退出
	//// 加入 请求参数:{"data":{"id":群组id, "friends":成员id数组}}
	//// 退出 请求参数:{"data":{"groupid":群组id,"ids":成员id数组}}
	public void rxPostJoinMember(final ActionCall call, final boolean isjoin, final List<String> ids, final String groupid) {
		// The request body has the shape given in the comments above, chosen by isjoin.
		JSONObject data=new JSONObject();
		JSONObject params=new JSONObject();
		
			if(isjoin){
			params.put("id", groupid);
			params.put("friends", ids);
		}else {
			params.put("groupid", groupid);
			params.put("ids", ids);
		}
		data.put("data", params);
			Log.i(TAG, "post_join_member: data.toJSONString()=>"+data.toJSONString());
		Observable<JSONObject> ob;
		if (isjoin) {
			ob = api.rxpost_join_member(data)
					.compose(this.<JSONObject>rxProceResult());
		} else {
			ob = api.rxpost_unjoin_member(data)
					.compose(this.<JSONObject>rxProceResult());
		}
		Subscription sub = ob.flatMap(new Func1<JSONObject, Observable<JSONObject>>() {
			@Override
			public Observable<JSONObject> call(JSONObject object) {
				Log.i(TAG, "rxPostJoinMember call: object=>"+JSON.toJSONString(object, true));
				// A join counts as successful only on status "1", and then the member list is
				// reloaded; an unjoin reports success without checking the status. A failed join
				// still emits an empty object, so onNext calls ok in every case.
				if (isjoin && "1".equals(object.getString("status"))) {
					call.returnMemberJoinOk(true);
					return getMembersGroupOb(call, groupid);
				}else if(isjoin){
					call.returnMemberJoinOk(false);
					return Observable.just(new JSONObject());
				}else {
					call.returnMemberUnJoinOk(true);
					return getMembersGroupOb(call, groupid);
				}
			}
		})
				.compose(this.<JSONObject>mainThread())
				.subscribe(new Observer<JSONObject>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						proceError(call, e);
					}

					@Override
					public void onNext(JSONObject json) {
						call.ok();
					}
				});
		subs.add(sub);
	}
	
	/**
	 * The empty token makes the interceptor's getToken return empty instead of asking the
	 * ActionCall, since it asks only when the field is null.
	 */
	public void cleartoken(){
		token="";
	}
	
	/**
	 * These three helpers read from the response's data object and throw NullPointerException when
	 * data is absent.
	 */
	public  JSONObject parseData(JSONObject obj, String key){
		return obj.getJSONObject("data").getJSONObject(key);
	}
	
	public  JSONArray parseDataArr(JSONObject obj, String key){
		return obj.getJSONObject("data").getJSONArray(key);
	}
	
	public  String parseDataStr(JSONObject obj, String key){
		return obj.getJSONObject("data").getString(key);
	}
	
	///获取群组成员
	//// 先获取成员ID列表，再根据成员ID获取成员信息，转成 List<Member>
	//// groupfriends：List<Member>
	//// mediaserverurl：媒体服务器头像前缀
	public  Observable<JSONObject> getMembersGroupOb(final ActionCall call, final String id) {
		return api.rxquery_group_member(call.getMemberLimit(), call.getMemberOffset(),id)
				.compose(this.<JSONObject>rxProceResult())
				.flatMap(new Func1<JSONObject, Observable<JSONObject>>() {
					@Override
					public Observable<JSONObject> call(JSONObject json) {
						// The id list comes from a top-level friends field, not from data; an
						// empty list skips the detail request and yields an object whose
						// groupfriends is empty.
						List<Long> ids= JSON.parseArray(json.getString("friends"), Long.class);
						if (ids.isEmpty()) {
							return Observable.just(new JSONObject().fluentPut("data", new JSONObject().fluentPut("groupfriends", new JSONArray())));
						}else {
							JSONObject params=new JSONObject();
							params.put("ids", ids);
							// The details are requested with a JSON string body such as
							// {"ids":[3,7]} for the same group id.
							return api.rxquery_group_member_detail(params.toJSONString(), id)
									.compose(HttpUtils.this.<JSONObject>rxProceResult());
						}
					}
				})
				.map(new Func1<JSONObject, JSONObject>() {
					@Override
					public JSONObject call(JSONObject object) {
						// Face URLs come back relative, so mediaserverurl is added in front of url
						// and viewurl of each member before returnMembers.
						List<Member> list = JSON.parseArray(parseDataStr(object, "groupfriends"), Member.class);
						String mediaserverurl = parseDataStr(object, "mediaserverurl");
						for (Member member : list) {
							member.getFace().setUrl(mediaserverurl + member.getFace().getUrl());
							member.getFace().setViewurl(mediaserverurl + member.getFace().getViewurl());
						}
						call.returnMembers(list);
						return object;
					}
				});
	}
	/**
	 * Runs getMembersGroupOb on its own, calls ok on the main thread and keeps the subscription in
	 * subs.
	 */
	public void rxqueryMembersGroup(final ActionCall call, final String id) {
	
		Subscription sub = getMembersGroupOb(call, id)
				.compose(this.<JSONObject>mainThread())
				.subscribe(new Observer<JSONObject>() {
			
			@Override
			public void onCompleted() {
	
			}
			
			@Override
			public void onError(Throwable e) {
				proceError(call, e);
			}
			
			@Override
			public void onNext(JSONObject jsonObject) {
				call.ok();
			}
		});
		subs.add(sub);
	}
	///增量数据同步刷新
	public Subscription rxRefreshFastSync(final ActionCall call) {

		Subscription sub = Observable.interval(call.getSecondDelay_fastsync(), call.getSecondPeriod_fastsync(), TimeUnit.SECONDS)
				.flatMap(new Func1<Long, Observable<JSONObject>>() {
			@Override
			public Observable<JSONObject> call(Long aLong) {
				if (!call.haveSettingAutoUpdate()) {///app是否设置自动刷新
					// When auto update is off, the tick emits an empty object and sends no
					// request, but the timer keeps running, so turning it on takes effect on the
					// next tick.
					return Observable.just(new JSONObject());
				}
				List<Observable<JSONObject>> obs_c=new ArrayList<>();
				for (String type : getTypeName(call.getRefreshType())) {
					obs_c.add(getFastSyncOB(type, call));
				}
				// merge runs all types in parallel; getFastSyncOB replaces its own errors, and
				// retry() restarts the timer for anything that still fails.
				return Observable.merge(obs_c);
			}
		})
		.retry().subscribe();
	return sub;
	}
	///slowsync下载文件列表
	private  Observable<JSONObject> getFilesSlowSync(final String type, long offset, long limit) {
		Observable<JSONObject> obs;
		if (type.equals(SyncType.GROUPSHARED.name().toLowerCase())) {//群组文件
			obs=api.rxquery_groupShare_slow(limit, offset)
					.compose(this.<JSONObject>rxProceResult());
		}else {
			obs=api.rxquery_slowsync(type, offset, limit)
					.compose(this.<JSONObject>rxProceResult());
		}
		return obs;
	}
	///获取文件数量
	private Observable<JSONObject> getFilesCount(final String type) {
		return api.rxquery_file_count(getSapiUrl(type, "count"))
				.compose(this.<JSONObject>rxProceResult());
	}
	/**
	 * Names the array in data that holds a page: "groupshared" becomes "groupshareds", and any
	 * other type t becomes "b"+t+"s", for example "video" gives "bvideos".
	 */
	public String getDataKey(String key) {
		return key.equals(SyncType.GROUPSHARED.name().toLowerCase())?key+"s":"b"+key+"s";
	}
	/**
	 * "groupshared" stays as it is; any other type t becomes "media/b"+t.
	 */
	public String getSapiKey(String key) {
		return key.equals(SyncType.GROUPSHARED.name().toLowerCase())?key:"media/b"+key;
	}
	public String getSapiUrl(String type, String action) {
		return  getSapiUrl(type, action, true);
	}
	/**
	 * Builds paths such as sapi/media/bvideo?action=count&responsetime=true or
	 * sapi/groupshared?action=get&responsetime=true; responsetime=true appears in every form.
	 */
	public String getSapiUrl(String type, String action, boolean haveResponsetime) {
		return  "sapi/"+getSapiKey(type)+"?action="+action+"&responsetime=true";
	}
	///分页获取全部数据
	private Observable<JSONObject> getPageSlowSyncAction(final JSONObject obj, final ActionCall call){
		final List<Observable<JSONObject>> obs=new ArrayList<>();
		// obj holds three maps keyed by type: get (items fetched so far, used as the next offset),
		// count, and isok (type finished).
		final JSONObject get_obj = obj.getJSONObject("get");
		JSONObject count_obj = obj.getJSONObject("count");
		final JSONObject isok_obj = obj.getJSONObject("isok");
		final long limit = call.getShareLimitFragment();//每页
		final List<String> types = new ArrayList<>();
		for (String type : get_obj.keySet()) {
			types.add(type);
			// Finished types emit an empty object, so zip still gets one value per type, in the
			// same order as types.
			obs.add(isok_obj.getBooleanValue(type)?Observable.just(new JSONObject()):getFilesSlowSync(type, get_obj.getLong(type),limit));
		}
		Log.i(TAG, "getFilesSlowSync: types=>" + JSON.toJSONString(types));
		return Observable.zip(obs, new FuncN<Boolean>() {
			@Override
			public Boolean call(Object... args) {
				boolean isok=true;
				for (int i = 0; i < args.length; i++) {
					JSONObject json = (JSONObject) args[i];
					if (json!=null&&!json.isEmpty()) {
						String type = types.get(i);
						long get = get_obj.getLong(type);
						// Besides counting, parseSyncResult passes group-share pages to
						// returnShares.
						JSONObject param=parseSyncResult(type, json, new JSONObject(), call);
						long size = param.getLong(type);
						boolean isRepeated=param.getBooleanValue(type+"_isRepeated");
						Log.i(TAG, "call: "+type+" size=>"+size+",get=>"+get);
						get+=size;
						
						get_obj.put(type, get);
						// A type is finished when the page is not exactly full or repeats stored
						// data; with limit 20, a 20-item page moves the offset from 0 to 20 and
						// fetches again, while a 7-item page ends it.
						isok_obj.put(type, size<limit||size>limit||isRepeated);
						isok&=isok_obj.getBooleanValue(type);
					}
				}
				return isok;
			}
		}).flatMap(new Func1<Boolean, Observable<JSONObject>>() {
			@Override
			public Observable<JSONObject> call(Boolean bool) {
				// When every type is done, one empty object is emitted; otherwise the updated
				// state is written back and the next round starts, waiting for all pending types.
				if (bool) {
					return Observable.just(new JSONObject());
				}
				obj.put("get", get_obj);
				obj.put("isok", isok_obj);
				return getPageSlowSyncAction(obj,call);
			}
		});
	}
	/**
	 * 累计所有数据，返回list不为空
	 * @param type 待同步数据
	 * @param object json
	 * @param params 累加的结果
	 * @return json
	 */
	private JSONObject parseSyncResult(String type, JSONObject object, JSONObject params, ActionCall call) {
		params.put(type, 0);
		if (object!=null&&!object.isEmpty()) {
			if (object.containsKey("responsetime")) {
				String responsetime=object.getString("responsetime");
				if (responsetime!=null) {
					call.returnSyncResponseTime(type, responsetime);
				}
			}
            JSONObject data = object.getJSONObject("data");
			//{"responsetime":"","data":{"mediaserverurl":"","bgroups":[{},{}]}}
			String mediaserverurl = data.getString("mediaserverurl");
			String dataStr = data.getString(getDataKey(type));
			if (type.equals(SyncType.GROUPSHARED.name().toLowerCase())) {//群组文件
				List<ShareEntry> list = JSON.parseArray(dataStr, ShareEntry.class);
				if (list != null && !list.isEmpty()) {
					// One random entry is checked with call.isExist; if it is already stored, the
					// paging loop treats the type as finished even on a full page.
					int randomIndex=new Random().nextInt(list.size());
					boolean isExist = call.isExist(list.get(randomIndex));
					params.put(type+"_isRepeated", isExist);
					Log.i(TAG, "parseSyncResult: "+type+",list.size()=>"+list.size());
					Log.i(TAG, "parseSyncResult: randomIndex=>"+randomIndex+",isExist=>"+isExist);
					params.put(type, list.size());//分页一直获取不到数据，检查该数据位置重复
					for (ShareEntry entry : list) {
						// url2 gets the absolute form, and url keeps the relative path.
						entry.setUrl2(mediaserverurl+entry.getUrl());
					}
					//返回群组文件，归一化整理数据
					call.returnShares(list);
				}
			}else {
				JSONArray arr = JSON.parseArray(dataStr);
				if (arr != null && !arr.isEmpty()) {
					Log.i(TAG, "parseSyncResult: "+type+",list.size()=>"+arr.size());
					params.put(type, arr.size());
				}
			}
		}
		return params;
	}
	/**
	 * 同步全盘分页接口
	 * @param types 待同步数据
	 * @return json
	 */
	private Observable<JSONObject> getPageSlowSync(final List<String> types, final ActionCall call){
		List<Observable<JSONObject>> obs_c=new ArrayList<>();
		for (String type : types) {
			obs_c.add(getFilesCount(type));
		}
		//get 当前已下载的数量
		return Observable.zip(obs_c, new FuncN<JSONObject>() {
			@Override
			public JSONObject call(Object... args) {
				JSONObject get_obj = new JSONObject();
				JSONObject count_obj = new JSONObject();
				JSONObject isok_obj = new JSONObject();

				JSONObject obj = new JSONObject();
				for (int i = 0; i < args.length; i++) {
					JSONObject json = (JSONObject) args[i];
					String count = null;
					// A type whose count response is empty gets no entries, so it is not paged.
					if (json!=null&&!json.isEmpty()) {
						count = parseDataStr(json, "count");
						Log.i(TAG, "call: "+types.get(i)+" count=>"+count);
						count_obj.put(types.get(i), count);///计算总数
						get_obj.put(types.get(i), 0);///初始已下载数
						isok_obj.put(types.get(i), false);///初始完成标识
					}
				}
				if (count_obj.isEmpty()) {
					return null;
				}else {
					obj.put("get", get_obj);
					obj.put("count", count_obj);
					obj.put("isok", isok_obj);
					return obj;
				}
			}
		}).flatMap(new Func1<JSONObject, Observable<JSONObject>>() {
			@Override
			public Observable<JSONObject> call(JSONObject obj) {
				return obj==null?Observable.just(new JSONObject()):getPageSlowSyncAction(obj,call);
			}
		});
	}
	/**
	 * Subscribes to ob only after the timer fires, so the request itself is delayed, not just its
	 * result; used for the one-second pause between upload retries.
	 */
	private <T> Observable<T> rxDelay(final Observable<T> ob,int delay,TimeUnit t) {
		return Observable.timer(delay, t).flatMap(new Func1<Object, Observable<T>>() {
			@Override
			public Observable<T> call(Object o) {
				return ob;
			}
		});
	}
	/**
	 * Asks for the ids changed since the type's last sync time, then fetches the new and updated
	 * items by id. ERROR in obj records how far it got: 0 when the first request failed or
	 * returned nothing, 1 when there were no new ids, 2 just before the fetch by id.
	 */
	private Observable<JSONObject> getFastSyncOB(final String type,final ActionCall call){
		///出错时返回空对象，不中断其它类型的刷新
		final JSONObject obj=new JSONObject();

		return api.rxquery_fastsync(call.getFastSyncTimeFrom(type),type)
				.compose(this.<JSONObject>rxProceResult())
				.onErrorResumeNext(Observable.just(obj))
				.flatMap(new Func1<JSONObject, Observable<JSONObject>>() {///取得新增数据的id
					@Override
					public Observable<JSONObject> call(JSONObject json) {
						if (json.isEmpty()) {
							obj.put("ERROR", 0);
							return Observable.just(obj);
						}else {//有更新
							JSONObject idsResult = getIdsFastRequest(call, json, type);
							final String str = idsResult.getString("data");
							final String responsetime = idsResult.getString("responsetime");

							if (str==null) {///无新增数据
								obj.put("ERROR", 1);
								if (responsetime!=null) {
									call.returnSyncResponseTime(type, responsetime);
								}
								// With no new ids, an empty list still goes to returnShares and
								// responsetime is still recorded, so the next sync starts after
								// it.
								call.returnShares(new ArrayList<ShareEntry>());

								return Observable.just(obj);
							}else {///按ID获取新增数据
								// ERROR is set before the request, so if it fails,
								// onErrorResumeNext emits this same obj and the containsKey check
								// below skips parsing.
								obj.put("ERROR", 2);
								return api.rxquery_fastsyncByIds(str,getSapiUrl(type, "get", false))
										.compose(HttpUtils.this.<JSONObject>rxProceResult())
										.onErrorResumeNext(Observable.just(obj))
										.flatMap(new Func1<JSONObject, Observable<JSONObject>>() {
											@Override
											public Observable<JSONObject> call(JSONObject jsonObject) {
												//{"responsetime":"","data":{"mediaserverurl":"","bgroups":[{},{}]}}
												if (jsonObject.containsKey("ERROR")) {
													return Observable.just(new JSONObject());
												}else {
													// responsetime from the id query is copied into the
													// result, so parseSyncResult reports it for this
													// type.
													jsonObject.put("responsetime", responsetime);
													parseSyncResult(type, jsonObject, new JSONObject(), call);

													return Observable.just(new JSONObject());
												}
											}
										});
									}
								}
							}
						});

	}

	/**
	 * IDs增量更新数据解析
	 * @param json 返回增量更新的ID
	 * @param type 对应类型的数据
	 */
	private JSONObject getIdsFastRequest(ActionCall call, JSONObject json, String type) {
		JSONObject obj = new JSONObject();
		if (json!=null) {
			String responsetime=json.getString("responsetime");//解析
			if (responsetime!=null) {
				obj.put("responsetime", responsetime);
			}
			JSONArray ids_add=parseData(json, type).getJSONArray("N");//新增部分
			JSONArray ids_update=parseData(json, type).getJSONArray("U");//更新部分
			JSONArray ids_del=parseData(json, type).getJSONArray("D");//删除部分
			if (ids_update != null && !ids_update.isEmpty()) {
				if (ids_add!=null) {
					ids_add.addAll(ids_update);
				}else{
					ids_add=ids_update;
				}
			}
			//删除逻辑
			if (ids_del != null && !ids_del.isEmpty()) {
				//返回删除数据列表
				call.returnDelShareIds(JSONArray.parseArray(ids_del.toJSONString(), String.class));
				Log.i(TAG, "getIdsFastRequest: del=>"+ids_del.size());
			}else {
				call.returnDelShareIds(new ArrayList<String>());
			}
			//{"ids":["id","id"]}
			String str = null;
			if (ids_add != null && !ids_add.isEmpty() ){
				JSONObject params=new JSONObject();
				params.put("ids", ids_add);
				Log.i(TAG, "getIdsFastRequest: params.toJSONString()=>"+params.toJSONString());
				str = params.toJSONString();///有更新
			}
			obj.put("data", str);
		}
		return obj;
	}

	/**
	 * Runs incremental sync for each type in parallel and emits one empty object when all have
	 * finished; the results arrive through the ActionCall callbacks.
	 */
	private Observable<JSONObject> getFastSync( List<String> types, final ActionCall call) {
		List<Observable<JSONObject>> obs_c=new ArrayList<>();
		for (String type : types) {
			obs_c.add(getFastSyncOB(type, call));
		}
		return Observable.zip(obs_c, new FuncN<JSONObject>() {
			@Override
			public JSONObject call(Object... args) {//数据合并,可不做处理
				return new JSONObject();
			}
		});
	}
///刷新数据类型名称，去重
	public List<String> getTypeName(List<SyncType> syncTypes) {
		List<String> types=new ArrayList<>();
		for (SyncType t : syncTypes) {
			String name = t.name().toLowerCase();
			if (!types.contains(name)) {
				types.add(name);
			}
		}
		return types;
	}
	//按类型分为分页同步和增量同步
	private Observable<JSONObject> getSyncOB(ActionCall call) {
		List<String> types=getTypeName(call.initSyncType());
		List<String> slow_t=new ArrayList<>();
		List<String> fast_t=new ArrayList<>();
		for (String type : types) {
			if (call.isSlowSyncOfType(type)) {
				slow_t.add(type);
			}else {
				fast_t.add(type);
			}
		}
		List<Observable<JSONObject>> obs_c=new ArrayList<>();
		if (!slow_t.isEmpty()) {
			obs_c.add(getPageSlowSync(slow_t,call));
		}
		if (!fast_t.isEmpty()) {
			obs_c.add(getFastSync(fast_t,call));
		}
		return Observable.zip(obs_c, new FuncN<JSONObject>() {
			@Override
			public JSONObject call(Object... args) {//数据合并,可不做处理
				return new JSONObject();
			}
		});
	}
	///登录时同步数据，获取群组列表和头像
	private Observable<Boolean> getLoginGroupOB(final ActionCall call) {
		final long startTime = System.currentTimeMillis();

		Observable<JSONObject> syncOb = getSyncOB(call);
		Observable<JSONObject> groupsOb = api.rxquery_groups(call.getGroupLimit(),call.getGroupOffset())
				.compose(this.<JSONObject>rxProceResult());
		Observable<JSONObject> avatorOb = api.rxquery_avator(call.getAvatorLimit(),call.getAvatorOffset())
				.compose(this.<JSONObject>rxProceResult())
				.onErrorResumeNext(Observable.just(new JSONObject()));
		List<Observable<JSONObject>> obs=new ArrayList<>();
		obs.add(syncOb);
		obs.add(groupsOb);
		obs.add(avatorOb);

		return Observable.zip(obs, new FuncN<Boolean>() {
					@Override
					public Boolean call(Object... args) {
						Log.i(TAG, "call: time=>" + (System.currentTimeMillis() - startTime));
						Log.i(TAG, "call: args.length=>" + args.length);
						JSONObject object = (JSONObject) args[0];
						JSONObject groupsJson = (JSONObject) args[1];
						JSONObject avatorJson = (JSONObject) args[2];
						if (groupsJson != null && !groupsJson.isEmpty()) {
							List<GroupShare> groups = JSON.parseArray(parseDataStr(groupsJson, "groups"), GroupShare.class);
							call.returnGroups(groups);
						}
						if (!avatorJson.isEmpty() && !avatorJson.isEmpty()) {
							String mediaserverurl = parseDataStr(avatorJson, "mediaserverurl");
							JSONArray arr = parseDataArr(avatorJson, "faces");
							if (!arr.isEmpty()) {
								// Only the first face in the list is used as the avatar, made
								// absolute with mediaserverurl.
								String url = mediaserverurl + arr.getJSONObject(0).getString("url");
								call.returnAvator(url);
							}
						}
						return true;
					}
				});
	}
	/**
	 * Passes the data object to returnGroupEnable, or an empty object when data is missing.
	 */
	public void getGroupEnable(final ActionCall call) {
		api.rxquery_groupEnable()
				.compose(this.<JSONObject>rxProceResult())
				.map(new Func1<JSONObject, JSONObject>() {
					@Override
					public JSONObject call(JSONObject jsonObject) {
						return jsonObject.containsKey("data")?jsonObject.getJSONObject("data"):new JSONObject();
					}
				})
				.compose(this.<JSONObject>mainThread())
				.subscribe(new Observer<JSONObject>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						proceError(call, e);
					}

					@Override
					public void onNext(JSONObject jsonObject) {
						call.returnGroupEnable(jsonObject);
					}
				});
	}



	///播放接口
	public void rxGetPlayUrl(String id, String userid, final ActionCall call) {

		// An absolute URL is passed, for example fileid 42 and userid u1 give
		// <server>v4/vod/url?fileid=42&userid=u1; userid is optional.
		String url=baseurl+"v4/vod/url?fileid="+id;//视频id
		if (userid!=null) {
			url=url+"&userid="+userid;
		}
		api.rxquery_videourl(url)
				.compose(this.<JSONObject>rxProceResult())
				.map(new Func1<JSONObject, JSONObject>() {
					@Override
					public JSONObject call(JSONObject jsonObject) {
						return jsonObject.containsKey("data")?jsonObject.getJSONObject("data"):new JSONObject();
					}
				})
				.compose(this.<JSONObject>mainThread())
				.subscribe(new Observer<JSONObject>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						proceError(call, e);
					}

					@Override
					public void onNext(JSONObject jsonObject) {
						call.returnVideoUrl(jsonObject);
					}
				});
	}
	/**
	 * Only a download registered under this exact URL is cancelled; unknown URLs are ignored.
	 */
	public void cancelDownload(String url) {
		Log.i(TAG, "cancleDownload: downloads.size()=>"+downloads.size()+",downloads.containsKey(url)=>"+downloads.containsKey(url));
		if (downloads.containsKey(url)) {
			downloads.get(url).cancel();
		}
	}
	/**
	 * Resumes or starts a download of url into path, reports progress on the main thread, and
	 * calls ok once the body has been handled; the caller owns the returned subscription.
	 */
	public Subscription download(final String url, final String path, final ActionCall call) {
			if (url==null||path==null) {
				new RuntimeException("download url or path not null!!!");
			}
			//download action
			return Observable.just(path)
					.subscribeOn(Schedulers.newThread())
					.flatMap(new Func1<String, Observable<Response<ResponseBody>>>() {
				@Override
				public Observable<Response<ResponseBody>> call(String s) {
					//下载指定断点
					File file=new File(s+".tmp");
					long filelen=0;
					if (file.exists()) {
						filelen=file.length();
					}
					String range="bytes="+filelen+"-";//设置下载范围
					Log.i(TAG, "download: range=>"+range);
					return api.rx_download_action(url, range);
				}
			}).flatMap(new Func1<Response, Observable<Response>>() {
				@Override
				public Observable<Response> call(Response response) {
					// Non-2xx responses become HttpException, so proceError can report their
					// status code.
					return response.isSuccessful()?Observable.just(response):Observable.<Response>error(new HttpException(response));
				}
			}).map(new Func1<Response, Void>() {
				@Override
				public Void call(Response response) {
					DownloadParseBodyImpl impl=new DownloadParseBodyImpl(response, path, new DownloadParseBodyImpl.Controller() {
						@Override
						public void progress(final long bytes, final long contentLength, final boolean done) {
							// Progress arrives on the download thread and is posted to the main
							// looper before it reaches the ActionCall.
							hander.post(new Runnable() {
								@Override
								public void run() {
									call.returnProgress(bytes, contentLength, done);
								}
							});
						}
					});
					// The running download replaces a paused one, so that cancelDownload stops this one.
					downloads.put(url, impl);
					Log.i(TAG, "call: downloads.size()=>"+downloads.size()+",downloads.containsKey(url)=>"+downloads.containsKey(url));
					// onNext, and so ok, follow only after parseAndDownload returns.
					impl.parseAndDownload();
					return null;
				}
			})
					.compose(this.<Void>mainThread())
					.subscribe(new Observer<Void>() {
				@Override
				public void onCompleted() {

				}

				@Override
				public void onError(Throwable e) {
					proceError(call, e);
				}

				@Override
				public void onNext(Void aVoid) {
					call.ok();
				}
			});
	}
	public void cancelUpload(String id) {
		cancelUpload(id, true);
	}
	/**
	 * Cancels the UploadRequest that postUpload registered for this task id; ids not present are
	 * ignored.
	 */
	public void cancelUpload(String id, boolean isSchedule) {
		if (ids.containsKey(id)) {
			ids.get(id).cancel();
		}
	}
	/**
	 * Adds only tasks not already queued, then starts scheduling over the whole queue; any error
	 * in this chain is reported through proceError on the main thread.
	 */
	public void upload(final List<Task> tasks, final ActionCall call) {//任务调度
		Observable.from(tasks).subscribeOn(Schedulers.computation()).filter(new Func1<Task, Boolean>() {
			@Override
			public Boolean call(Task task) {
				return !uploadTasks.contains(task);
			}
		}).toList().flatMap(new Func1<List<Task>, Observable<Void>>() {
			@Override
			public Observable<Void> call(List<Task> tasks) {
				uploadTasks.addAll(tasks);
				Log.i(TAG, "call: uploadTasks.size()=>" + uploadTasks.size());
				return scheduleTask(uploadTasks, call);
			}
		})
				.compose(this.<Void>mainThread())
				.onErrorReturn(new Func1<Throwable, Void>() {
					@Override
					public Void call(Throwable throwable) {
						proceError(call, throwable);
						return null;
					}
				})
				.subscribe();
	}
	/**
	 * Walks the queue and starts uploads up to the concurrency cap. Each finished task frees its
	 * slot and starts another pass.
	 */
	public Observable<Void> scheduleTask(final List<Task> tasks,final ActionCall call){
		return Observable.from(tasks).subscribeOn(Schedulers.computation()).flatMap(new Func1<Task, Observable<Void>>() {
			@Override
			public Observable<Void> call(final Task task) {
				Log.i(TAG, "scheduleTask UPLOAD_TASK_COUNT=>"+UPLOAD_TASK_COUNT);
				// The counter check and increment share one lock, so two scheduling passes cannot
				// both start an upload past the cap; tasks refused here emit nothing and stay
				// queued.
				synchronized (HttpUtils.class) {
				if (UPLOAD_TASK_COUNT>=UPLOAD_TASK_MAX_COUNT) {
					return Observable.empty();
				}else {
					UPLOAD_TASK_COUNT++;
					Log.i(TAG, "scheduleTask next:" + task.getPath());
					return uploadOb(task, call)
							.onErrorReturn(new Func1<Throwable, Task>() {
								@Override
								public Task call(Throwable throwable) {
									return task;
								}
							}).flatMap(new Func1<Task, Observable<Void>>() {
								@Override
								public Observable<Void> call(Task task) {
									// "302" is the done marker that getUploadRange and postUpload
									// set once all bytes are on the server.
									if (task.getDone() != null && task.getDone().equals(String.valueOf(302))) {
										call.taskFinish();
									}
									synchronized (HttpUtils.class) {
										ids.remove(task.getId());
										tasks.remove(task);
										UPLOAD_TASK_COUNT--;
									}
									// Each finished task starts a new pass over the remaining
									// queue, which picks up the next waiting task.
									return scheduleTask(tasks, call);
								}
							});
				}
				}
			}
		});
	}

	/**
	 * Starts or resumes the upload of one task and emits the task when its segments end, marked
	 * done or not.
	 */
	public Observable<Task> uploadOb(final Task task, final ActionCall call) {
		//无id时先提交元数据，否则查询已上传范围
		return Observable.just(task.getId())
				.subscribeOn(Schedulers.newThread())
				.flatMap(new Func1<String, Observable<Task>>() {
					@Override
					public Observable<Task> call(final String id) {
						Map<String,String> headers=new HashMap<>();
						File file=new File(task.getPath());
						final long size = file.length();
						headers.put("x-wocloud-file-size", String.valueOf(size));
						headers.put("Content-Range", "bytes */"+size);//首次条件一定存在
						headers.put("Content-Type", "application/octet-stream");
						if (id==null) {
							// The metadata JSON comes from call.getUploadMeta; the id the server
							// returns is stored on the task, so a later resume queries its range
							// instead of creating a new entry.
							String str = call.getUploadMeta(task.getPath());
							return api.rx_saveMeta_action("video", JSONObject.parseObject(str))
									.compose(HttpUtils.this.<JSONObject>rxProceResult())
									.flatMap(new Func1<JSONObject, Observable<Task>>() {
										@Override
										public Observable<Task> call(JSONObject jsonObject) {
											Log.i(TAG, "rx_saveMeta_action call: jsonObject=>"+JSON.toJSONString(jsonObject, true));

											final String id = jsonObject.getString("id");
											headers.put("x-wocloud-id", id);
											task.setId(id);
											return postUpload(MAX_UPLOAD_RETRY_COUNT, task, headers, 0, call);
										}
									});
						}else {
							headers.put("x-wocloud-id", id);//获取已上传的数据
							return getUploadRange(MAX_UPLOAD_RETRY_COUNT, task, headers, call);
						}
					}
				});
	}
	/**
	 * Uploads one task outside the queue and scheduler; when the file is missing nothing happens
	 * and no callback fires.
	 */
	public void upload(final Task task, final ActionCall call) {
		String path = task.getPath();
		File file=new File(path);
		if (file.exists()) {
			uploadOb(task, call).map(new Func1<Task, Boolean>() {
				@Override
				public Boolean call(Task task) {
					//完成后移除
					if (task.getDone()!=null&&task.getDone().equals(String.valueOf(302))) {
						//通知任务完成
						call.taskFinish();
					}
					ids.remove(task.getId());
					return true;
				}
			})
					.compose(this.<Boolean>mainThread())
					.subscribe(new Observer<Boolean>() {
						@Override
						public void onCompleted() {

						}

						@Override
						public void onError(Throwable e) {
							proceError(call, e);
						}

						@Override
						public void onNext(Boolean aBoolean) {
							call.ok();
						}
					});
		}
	}
	///获取已上传数据大小
	public Observable<Task> getUploadRange(final int retry, final Task task,final Map<String,String> headers,final ActionCall call) {
		long size=Long.valueOf(headers.get("x-wocloud-file-size"));
		headers.put("Content-Range", "bytes */"+size);//首次条件一定存在
		Log.i(TAG, "getUploadRange: headers=>" + JSON.toJSONString(headers, true));

		return api.rx_uploadRange_action("video", headers)
				.flatMap(new Func1<Response<ResponseBody>, Observable<Task>>() {
					@Override
					public Observable<Task> call(Response<ResponseBody> responseBodyResponse) {
						if (responseBodyResponse.code()==308) {//继续上传
							//Range: bytes=0-3527209
							//Content-Length: 0
							String range = responseBodyResponse.headers().get("Range");
							long fromByte=0;
							if (range!=null&&range.lastIndexOf("-")!=-1) {
								// Range "bytes=0-3527209" gives 3527209, the last stored byte, so
								// the next byte to send is 3527210; a missing header leaves 0, and
								// the upload starts from the beginning.
								fromByte=Long.valueOf(range.split("-")[1]);
							}
							if (fromByte>0) {
								fromByte+=1;
							}
							Log.i(TAG, "getUploadRange call: fromByte=>"+fromByte);
							// Everything is stored: the task is marked done ("302") and nothing
							// more is sent.
							if (fromByte>=size) {
								task.setDone(String.valueOf(302));
								return Observable.just(task);
							}else {
								// The retry count goes back to full when the server offset trails
								// the last reported progress position by less than one
								// MAX_SINGLE_UPLOAD_SIZE segment; otherwise the lowered count
								// carries over.
								boolean haveUpload=fromByte==0||task.getPosition()==null ? false:Long.valueOf(task.getPosition())-fromByte <UploadRequest.MAX_SINGLE_UPLOAD_SIZE;
								task.setPosition(String.valueOf(fromByte));
								return postUpload(haveUpload ? MAX_UPLOAD_RETRY_COUNT: retry, task, headers, fromByte, call);
							}
						}else {
							Log.i(TAG, "getUploadRange error,retry=>"+retry);
							// Any other status repeats the query after one second until the count
							// goes below zero and the chain fails; starting from 5, there are five
							// delayed repeats.
							int r = retry - 1;
							return r < 0 ? Observable.<Task>error(new Exception("retry:<=0")): rxDelay(getUploadRange(r,task, headers, call),1000,TimeUnit.MILLISECONDS);
						}
					}
				});
	}
	///从fromByte开始上传数据
	public Observable<Task> postUpload(final int retry, final Task task, final Map<String,String> headers, long fromByte ,final ActionCall call) {
		final long size = Long.valueOf(headers.get("x-wocloud-file-size"));
		// The range covers the rest of the file: fromByte 400 of a 1000-byte file gives bytes
		// 400-999/1000.
		headers.put("Content-Range", "bytes " + fromByte + "-" + (size-1) +"/"+size );
		//一段新的上传
		final UploadRequest request = new UploadRequest(task.getPath(), fromByte, size, new UploadRequest.ControllerListener() {//通知UI
			@Override
			public void cancel() {
				task.setTaskStatus("P");
			}

			@Override
			public void progress(final long bytes, final long contentLength, final boolean done) {
				int percent= (int) ((float)bytes/contentLength*100);
				// position holds the last progress byte count, which getUploadRange compares with
				// the server offset when it decides whether to reset the retries.
				task.setPosition(String.valueOf(bytes));///进度
				hander.post(new Runnable() {
					@Override
					public void run() {
						call.returnProgress(bytes, contentLength, done);
					}
				});
				Log.i(TAG, "update: bytes=>"+bytes+",contentLength=>"+contentLength+",percent=>"+percent);
			}
		});
		// Registered before sending, so cancelUpload reaches the segment in flight; it replaces
		// the previous segment's request.
		ids.put(task.getId(), request);
		return getApi(call).rx_upload_action("video", request, headers)
				.flatMap(new Func1<Response<ResponseBody>, Observable<Task>>() {
					@Override
					public Observable<Task> call(Response<ResponseBody> responseBodyResponse) {
						// A request that is not to continue ends the task as it is, with no retry
						// and no done marker.
						if (!request.isContinue()) {
							return Observable.just(task);
						}else if (responseBodyResponse.isSuccessful()) {
							///判断总上传数据是否完毕
							if (request.getUploadedByte()>=size) {
								task.setDone(String.valueOf(302));
								return Observable.just(task);
							}else {//继续上传下一段数据
								Log.i(TAG, "rx_upload_action call: continue frombtye=>"+request.getUploadedByte());
								//上传下一段数据
								return postUpload(retry, task, headers, request.getUploadedByte(), call);
							}
						}else {
							int r = retry - 1;
							// A failed status, or an exception below, asks the server offset again
							// after one second with one retry fewer; when the retries run out, the
							// task is emitted unfinished instead of as an error.
							return r < 0 ?Observable.just(task) : rxDelay(getUploadRange(r,task, headers, call), 1,TimeUnit.SECONDS);
						}
					}
				})
				.onErrorResumeNext(new Func1<Throwable, Observable<? extends Task>>() {
					@Override
					public Observable<? extends Task> call(Throwable throwable) {
						if (!request.isContinue()) {
							return Observable.just(task);
						}else {
							int r = retry - 1;
							return r < 0 ?Observable.just(task) : rxDelay(getUploadRange(r,task, headers, call), 1,TimeUnit.SECONDS);
						}
					}
				});
	}

	//切换线程
	public <T> Observable.Transformer<T,T> rxThread(){
		return rxThread(false);
	}
	//切换线程
	public <T> Observable.Transformer<T,T> rxThread(final boolean observeOn){
		return new Observable.Transformer<T, T>() {
			@Override
			public Observable<T> call(Observable<T> observable) {
				Observable<T> ob = observable.subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io());
				if (observeOn) {
					ob = ob.observeOn(AndroidSchedulers.mainThread());
				}
				return ob;
			}
		};
	}
	/**
	 * Changes only where results are delivered; upstream work keeps its own schedulers.
	 */
	public <T> Observable.Transformer<T,T> mainThread(){
		return new Observable.Transformer<T, T>() {
			@Override
			public Observable<T> call(Observable<T> observable) {
				return observable.observeOn(AndroidSchedulers.mainThread());
			}
		};
	}


	/**
	 * Moves the call to the io scheduler and unwraps the Response: a 2xx emits its body, and any
	 * other status fails with an HttpException that holds the code.
	 */
	public <T> Observable.Transformer<Response<T>,T> rxProceResult(){
		return new Observable.Transformer<Response<T>, T>() {
			@Override
			public Observable<T> call(Observable<Response<T>> observable) {
				return observable
						.compose(HttpUtils.this.<Response<T>>rxThread())
						.flatMap(new Func1<Response<T>, Observable<T>>() {
							@Override
							public Observable<T> call(Response<T> tResponse) {
								return tResponse.isSuccessful()?Observable.just(tResponse.body()):Observable.<T>error(new HttpException(tResponse));
							}
						});
			}
		};
	}
	public boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}
	/**
	 * The code is the HTTP status for an HttpException and -1 for anything else, such as a
	 * timeout; the ActionCall is also told whether it is being called on the main thread.
	 */
	public void proceError(ActionCall call, Throwable e) {
		int code = -1;
		if (e instanceof HttpException) {
			code = ((HttpException) e).code();
		}
		if (e!=null) {
			e.printStackTrace();
		}
		Log.e(TAG, "proceError: code=>"+code);
		call.error(code, e, isMainThread());
	}

	/**
	 * Writes synchronously with commit; a null preferences object, key or value skips the write.
	 */
	public void saveValue(SharedPreferences pref, String key,String val) {
		if (pref!=null&&key!=null&&val!=null) {
			pref.edit().putString(key, val).commit();
		}
	}

	/**
	 * A Toast must be shown from the main thread, so calls from other threads are posted to the
	 * main-looper handler.
	 */
	public void showToast(final Context ctx, final String msg) {
		if (!isMainThread()) {
			hander.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ctx,msg,Toast.LENGTH_SHORT).show();
				}
			});
		}else
			Toast.makeText(ctx,msg,Toast.LENGTH_SHORT).show();
	}
}
