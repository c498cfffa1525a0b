/*
 * Sets up app-wide services once at process start: it loads the private "my_message" preferences,
 * then in init() prepares the shared HTTP client, the device id, the local database and the Fresco
 * image loader, in that order. The order matters because device_id() writes through the
 * preferences, and Fresco and the media data-source factories are built on HttpUtils' OkHttp
 * client after initOkhttp has run. Server addresses, the device id and the token live in static
 * fields that other code reads directly. Both memory callbacks clear Fresco's memory caches and
 * request a GC.
 */
package com.talrilin;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.facebook.common.memory.MemoryTrimType;
import com.facebook.common.memory.MemoryTrimmable;
import com.facebook.common.memory.MemoryTrimmableRegistry;
import com.facebook.common.memory.NoOpMemoryTrimmableRegistry;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.decoder.SimpleProgressiveJpegConfig;
import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.imagepipeline.listener.RequestLoggingListener;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.talrilin.db.DaoMaster;
import com.talrilin.db.DaoSession;
import com.talrilin.db.ShareEntryDao;
import com.talrilin.mqtt.MqttUtils;
import com.talrilin.utils.ActionCallImpl;
import com.talrilin.utils.HttpUtils;
import com.talrilin.utils.Utils;

import java.util.HashSet;
import java.util.Set;

public class MainApp extends Application {
	/**
	 * 默认地址端口
	 */
	public static Boolean ISDEBUG = false;
	public static int server_port = 80;
	public static String server_origin = "https://www.media-cloud.example";
	/**
	 * Built once when the class loads, so changing server_origin at runtime does not update
	 * server.
	 */
	public static String server = server_origin+ "/";
	public static String proxyServer = "203.0.113.10";
	public static int proxyServerPort = 10011;
	public static int proxySocketServerPort= 10010;
	
	
	/**
	 * 屏幕的高度值
	 */
	public static int screen_height = 0;
	/**
	 * 设备id
	 */
	public static String device_id = null;
	public static String access_token = null;
	/**
	 * Null until setMediaserverurl is called; nothing in this class assigns it.
	 */
	public String mediaserverurl;
	private DaoMaster daoMaster;
	private DaoSession daoSession;
	private SQLiteDatabase db;
	private ShareEntryDao shareEntryDao;
	private MqttUtils mqttUtils = new MqttUtils();
	SharedPreferences preferences;
	Utils utils;

	public SharedPreferences getPreferences() {
		return preferences;
	}

	public void setPreferences(SharedPreferences preferences) {
		this.preferences = preferences;
	}
	
	public String getMediaserverurl() {
		return mediaserverurl;
	}

	public void setMediaserverurl(String mediaserverurl) {
		this.mediaserverurl = mediaserverurl;
	}

	/**
	 * app启动
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Must be assigned before init(), because device_id() calls preferences.edit() and would
		// throw on a null reference.
		preferences = MainApp.this.getSharedPreferences("my_message",
				Context.MODE_PRIVATE);

		init();
	}

	/**
	 * 初始化接口
	 */
	public void init() {

		// Runs first because init_fresco below takes its client from
		// HttpUtils.getInstance().getOkHttpClient().
		HttpUtils.getInstance().initOkhttp(new ActionCallImpl(this));
		device_id();
		init_db();
		init_fresco();

	}

	public ShareEntryDao getShareEntryDao() {
		return shareEntryDao;
	}

	public MqttUtils getMqttUtils() {
		// A screen's onDestroy unregisters it (callback and listener dropped): the next screen gets a new one.
		if (mqttUtils.callback == null) {
			mqttUtils = new MqttUtils();
		}
		return mqttUtils;
	}

	/**
	 * 数据库初始化
	 */
	public void init_db() {
		// getWritableDatabase opens or creates "ybk-tv.db". The session and ShareEntryDao come
		// from it, so getShareEntryDao returns null until init_db has run.
		DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(this,
				"ybk-tv.db", null) {
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion,
					int newVersion) {
			}
		};
		db = helper.getWritableDatabase();
		daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();
		shareEntryDao = daoSession.getShareEntryDao();
	}

	/**
	 * 获取设备id
	 */
	public void device_id() {
		// ANDROID_ID is normalised by Utils.format_deviceid, kept in the static field, and stored
		// under "device_id"; commit() writes the preference synchronously.
		device_id = Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		device_id = Utils.format_deviceid(device_id);
		preferences.edit().putString("device_id", device_id).commit();
	}

	// device_id为空时重新获取
	public String get_device_id() {
		// Only refetches when the static field is null; it relies on preferences having been set
		// in onCreate.
		if (device_id == null)
			device_id();
		return device_id;
	}

	public void init_fresco() {
		Set<RequestListener> listeners = new HashSet<>();
		// Every image request made through the pipeline is reported to the logging listener.
		listeners.add(new RequestLoggingListener());
		// 配置Fresco参数
		ImagePipelineConfig config = OkHttpImagePipelineConfigFactory
				.newBuilder(this, HttpUtils.getInstance().getOkHttpClient())
				.setRequestListeners(listeners)
				.setProgressiveJpegConfig(new SimpleProgressiveJpegConfig())
				.build();
		// 初始化
		Fresco.initialize(this, config);

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		clear_cache();
	}

	@Override
	@SuppressLint("NewApi")
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Called at every trim level, so any trim signal empties the image memory caches just as
		// onLowMemory does.
		clear_cache();
	}

	public void clear_cache() {
		frescoClearCache();
		System.gc();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void frescoClearCache() {
		MemoryTrimmableRegistry memoryTrimmableRegistry = NoOpMemoryTrimmableRegistry
				.getInstance();
		MemoryTrimmable memoryTrimmable = new MemoryTrimmable() {
			@Override
			public void trim(MemoryTrimType trimType) {

				final double suggestedTrimRatio = trimType
						.getSuggestedTrimRatio();
				// Caches are cleared only when the given type's suggested ratio equals that of one
				// of these three low-memory types. The call below passes
				// OnSystemLowMemoryWhileAppInForeground, so the comparison matches and clearing
				// happens.
				if (MemoryTrimType.OnCloseToDalvikHeapLimit
						.getSuggestedTrimRatio() == suggestedTrimRatio
						|| MemoryTrimType.OnSystemLowMemoryWhileAppInBackground
								.getSuggestedTrimRatio() == suggestedTrimRatio
						|| MemoryTrimType.OnSystemLowMemoryWhileAppInForeground
								.getSuggestedTrimRatio() == suggestedTrimRatio) {
					ImagePipelineFactory.getInstance().getImagePipeline()
							.clearMemoryCaches();
				}
			}
		};
		memoryTrimmableRegistry.registerMemoryTrimmable(memoryTrimmable);
		// The no-op registry never calls what it holds, so the trim is run here, as for low memory.
		memoryTrimmable.trim(MemoryTrimType.OnSystemLowMemoryWhileAppInForeground);
	}

	public DataSource.Factory buildDataSourceFactory(
			TransferListener<? super DataSource> bandwidthMeter) {
		// The default factory handles local URIs itself and passes http(s) to the OkHttp factory,
		// with the same transfer listener on both.
		return new DefaultDataSourceFactory(this, bandwidthMeter,
				buildHttpDataSourceFactory(bandwidthMeter));
	}

	HttpDataSource.Factory buildHttpDataSourceFactory(
			TransferListener<? super DataSource> bandwidthMeter) {
		// Reuses the app's OkHttp client, so media requests share its settings; the package name
		// is sent as the user agent.
		return new OkHttpDataSourceFactory(HttpUtils.getInstance()
				.getOkHttpClient(), getPackageName(), bandwidthMeter);
	}
}
