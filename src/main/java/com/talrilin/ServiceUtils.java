/*
 * Background service that, on creation, starts HttpUtils' fast-sync refresh and keeps the returned
 * subscription so onDestroy can cancel it. When the refresh callback reports an update, it shows a
 * toast and then calls ok() on each listener in Utils.update_list on the main thread. onBind
 * returns null, so the service can only be started, not bound.
 */
package com.talrilin;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.talrilin.utils.ActionCallImpl;
import com.talrilin.utils.HttpUtils;
import com.talrilin.utils.UpdateCallBack;
import com.talrilin.utils.Utils;

import rx.Subscription;

/**
 * 后台服务，在后台刷新群组
 */
public class ServiceUtils extends Service {

	MainApp mainApp;

	public ServiceUtils() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("xxc", "ServiceUtils onBind");
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("xxc", "ServiceUtils onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The cast throws if the application class is not MainApp.
		mainApp = (MainApp) this.getApplication();
		Log.i("xxc", "ServiceUtils onCreate");
		// 注册异步请求回调方法
		subscription = HttpUtils.getInstance().rxRefreshFastSync(
				new ActionCallImpl(mainApp) {

					@Override
					public void returnHaveUpdate(final boolean result) {
						// Runs ActionCallImpl's own handling before the toast and listener
						// notification.
						super.returnHaveUpdate(result);
						if (result) {
							HttpUtils
									.getInstance()
									.showToast(ServiceUtils.this, "群组有图片或视频更新，请注意查看");
							// Every registered listener is told, but only when an update was
							// reported, on the main thread: the listeners change views.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									for (UpdateCallBack callBack : Utils.update_list) {
										callBack.ok();
									}
								}
							});
						}
					}
				});
	}

	/**
	 * The initializer runs at construction, before onCreate replaces it with the live
	 * subscription, so the null check in onDestroy covers a service destroyed before onCreate
	 * assigned it.
	 */
	Subscription subscription = null;

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("xxc", "ServiceUtils onDestroy");
		if (subscription != null)
			subscription.unsubscribe();//要取消观察者
	}
}
