package com.talrilin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.eclipse.paho.android.service.MqttService;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import stub.cloud.CloudServer;
import stub.fresco.ShadowNativeMemoryChunk;

/**
 * Runs a test (and the start) under Robolectric against the stand-in cloud server of stubs/server: one
 * server for the JVM, reset before each test; the app's server setting (MainApp.server) pointed at it
 * before the app starts; the urls with a fixed host sent to it through the JVM's proxy setting. Fresco's
 * native image memory is the shadow of stubs/fresco, so that the app's own Fresco setup loads pictures; the
 * push service is bound for the app.
 */
public class StandInRunner extends RobolectricTestRunner {

	public StandInRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The server lives outside the sandbox, so that one instance serves every sandbox of the JVM.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("stub.cloud")
				.addInstrumentedClass("com.facebook.imagepipeline.memory.NativeMemoryChunk").build();
	}

	@Override
	protected Class<?>[] getExtraShadows(FrameworkMethod method) {
		Class<?>[] shadows = super.getExtraShadows(method);
		Class<?>[] all = Arrays.copyOf(shadows, shadows.length + 1);
		all[shadows.length] = ShadowNativeMemoryChunk.class;
		return all;
	}

	@Override
	protected Class<? extends TestLifecycle> getTestLifecycleClass() {
		return ServiceBinding.class;
	}

	/** Android binds an app's services through the system; Robolectric binds the push service here. */
	public static class ServiceBinding extends DefaultTestLifecycle {
		@Override
		public void beforeTest(Method method) {
			super.beforeTest(method);
			Application app = RuntimeEnvironment.getApplication();
			Intent bind = new Intent(app, MqttService.class);
			shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
					Robolectric.setupService(MqttService.class).onBind(bind));
		}
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		CloudServer server = CloudServer.get();
		server.reset();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		ClassLoader loader = sandbox.getRobolectricClassLoader();
		Class<?> app = loader.loadClass("com.talrilin.MainApp");
		app.getField("server").set(null, server.url());
		// Each test is a new process: no token is held from an earlier one.
		app.getField("access_token").set(null, null);
		// A device has an ANDROID_ID, which MainApp reads as its device id; Robolectric's has none.
		loader.loadClass("android.provider.Settings$Secure")
				.getMethod("putString", loader.loadClass("android.content.ContentResolver"), String.class, String.class)
				.invoke(null, null, "android_id", "a200c360475866fe");
		// HttpUtils is a process singleton: each test's app process starts without one.
		Field instance = loader.loadClass("com.talrilin.utils.HttpUtils").getDeclaredField("httpUtils");
		instance.setAccessible(true);
		instance.set(null, null);
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}
}
