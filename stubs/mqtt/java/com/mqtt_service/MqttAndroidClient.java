// Stands in for the Android service client of Paho (org.eclipse.paho.android.service
// MqttAndroidClient, here under the package the app imports), which is not served by the
// registries: the members that MqttUtils calls, over Paho's MqttAsyncClient with in-memory
// persistence. Callbacks arrive on Paho's threads, not on the main thread.
package com.mqtt_service;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttAndroidClient {

	private final MqttAsyncClient client;
	private MqttCallback callback;
	private boolean registered = false;

	public MqttAndroidClient(Context context, String serverURI, String clientId) {
		try {
			client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
		} catch (MqttException e) {
			throw new IllegalArgumentException(e);
		}
	}

	// As with the service client, the callback hears messages only while registered.
	public void registerResources(Context context) {
		registered = true;
		client.setCallback(callback);
	}

	public void unregisterResources() {
		registered = false;
		client.setCallback(null);
	}

	public void setCallback(MqttCallback callback) {
		this.callback = callback;
		if (registered) {
			client.setCallback(callback);
		}
	}

	public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback)
			throws MqttException {
		return client.connect(options, userContext, callback);
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public IMqttToken subscribe(String topic, int qos, Object userContext, IMqttActionListener callback)
			throws MqttException {
		return client.subscribe(topic, qos, userContext, callback);
	}

	public IMqttToken unsubscribe(String topic, Object userContext, IMqttActionListener callback)
			throws MqttException {
		return client.unsubscribe(topic, userContext, callback);
	}

	public void disconnectForcibly() throws MqttException {
		client.disconnectForcibly();
	}
}
