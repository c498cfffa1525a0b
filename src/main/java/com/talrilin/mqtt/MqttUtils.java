/*
 * Connects an MQTT client to a fixed broker, using the stored "device_id" as client id. It
 * subscribes once the connection succeeds and passes incoming messages to the registered Handlers.
 * The action field records which request is pending, so the one shared listener can tell a connect
 * success, which triggers subscribe, from other successes. Each accepted message first sends empty
 * message 0 to every handler. A background thread then decrypts the payload and sends it as
 * message 1, with the text as obj. Messages on the device's own topic pass only while
 * topicMessageHandled is false.
 */
package com.talrilin.mqtt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.talrilin.MainApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

public class MqttUtils {

    MqttAndroidClient client;
    String clientId;
    String topic;
    /**
     * A copy-on-write list lets handlers be added or removed while the MQTT callback and decrypt
     * threads iterate over it.
     */
    List<Handler> handlers = new CopyOnWriteArrayList<Handler>();
    /**
     * Once true, further messages on the device's own topic are dropped.
     * setTopicMessageHandled(false) lets the next one through.
     */
    boolean topicMessageHandled = false;

    public List<Handler> getHandlers() {
        return handlers;
    }

    public void setTopicMessageHandled(boolean topicMessageHandled) {
        this.topicMessageHandled = topicMessageHandled;
    }

    public MqttCallback callback = new MqttCallback() {

        @Override
        public void messageArrived(String arrivedTopic, final MqttMessage message) throws Exception {
            if (MainApp.ISDEBUG) {
                Log.i("xxc", "messageArrived topic==>" + arrivedTopic);
            }
            // Before subscribe sets topic it is null, so equals returns false and every message
            // takes the else branch.
            if (arrivedTopic.equals(topic)) {
                if (!topicMessageHandled) {
                    topicMessageHandled = true;
                    parseMsg(message);
                }
            } else {
                parseMsg(message);
            }

        }

        // Message 0 is queued on each handler before the thread starts, so each handler sees 0
        // before the matching 1.
        public void parseMsg(MqttMessage message) {
            for (Handler handler : handlers) {
                handler.sendEmptyMessage(0);//通知handler做处理
            }
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Decryption runs on its own thread, off the MQTT callback thread.
                    String msg = RSAEncrypt.decrypt_msg(message.getPayload());
                    if (MainApp.ISDEBUG) {
                        Log.i("xxc", "messageArrived msg==>" + msg);
                    }
                    if (MainApp.ISDEBUG) {
                        Log.i("xxc", "messageArrived handlers.size()==>" + handlers.size());
                    }
                    for (Handler handler : handlers) {

                        if (MainApp.ISDEBUG) {
                            Log.i("xxc", "messageArrived handler==>");
                        }
                        handler.sendMessage(handler.obtainMessage(1, msg));
                    }
                }
            }).start();
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {

        }

        @Override
        public void connectionLost(Throwable cause) {

        }
    };

    public IMqttActionListener listener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            switch (action) {
                case 0:
                    if (MainApp.ISDEBUG) {
                        Log.i("xxc", "disconnect------>ok");
                    }
                    break;
                case 1:
                    if (MainApp.ISDEBUG) {
                        Log.i("xxc", "Connect------>ok");
                    }
                    // Moves to 2 before subscribe so that the next success is logged as the
                    // subscribe.
                    action = 2;
                    subscribe();
                    break;
                case 2:
                    if (MainApp.ISDEBUG) {
                        Log.i("xxc", "subscribe------>ok");
                    }
                    break;
                case 3:
                    if (MainApp.ISDEBUG) {
                        Log.i("xxc", "unsubscribe------>ok");
                    }
                    break;
            }

        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

        }
    };

    Context ctx_;
    SharedPreferences preferences_;
    /**
     * Pending request: 1 means connect, 2 means subscribe, 3 means unsubscribe.
     */
    int action = 1;

    public void connect(Context ctx, SharedPreferences preferences) {
        ctx_ = ctx;
        preferences_ = preferences;
        action = 1;
        if (MainApp.ISDEBUG) {
            Log.i("xxc", "MqttUtils------>connect");
        }

        MqttConnectOptions conOpt = new MqttConnectOptions();
        // A clean session keeps no subscriptions on the broker between connections. For that
        // reason, a subscribe follows every successful connect.
        conOpt.setCleanSession(true);
        // Paho takes both values in seconds: a 5-second connect timeout and a 20-second
        // keep-alive.
        conOpt.setConnectionTimeout(5);
        conOpt.setKeepAliveInterval(20);
        conOpt.setUserName("admin");
        conOpt.setPassword("password".toCharArray());

        String serverURI = "tcp://push.example:61613";

        clientId = preferences.getString("device_id", null);

        client = new MqttAndroidClient(ctx, serverURI, clientId);
        client.registerResources(ctx);
        client.setCallback(callback);

        try {
            // The connect is asynchronous. Its result reaches listener, which subscribes when
            // action is 1.
            client.connect(conOpt, null, listener);

        } catch (MqttException e) {
            Log.e("xxc", "MqttException Occured", e);
        }
    }

    public void subscribe() {
        // For example, clientId "abc" gives "wocloud/push/abc". QoS 2 asks for exactly-once
        // delivery.
        topic = "wocloud/push/" + clientId;
        if (MainApp.ISDEBUG) {
            Log.i("xxc", "subscribe topic------>" + topic);
        }
        // When not connected, this logs the topic and returns without subscribing.
        if (client != null && client.isConnected()) {
            try {
                client.subscribe(topic, 2, null, listener);
            } catch (MqttSecurityException e) {
                Log.e("xxc", "Failed to subscribe to" + topic + " the client with the handle ", e);
            } catch (MqttException e) {
                Log.e("xxc", "Failed to subscribe to" + topic + " the client with the handle ", e);
            }
        }
    }

    public void unsubscribe() {
        topic = "wocloud/push/" + clientId;
        if (client != null) {
            try {
                // Set before the call so that the listener logs the success as an unsubscribe.
                // action is not restored afterwards.
                action = 3;
                client.unsubscribe(topic, null, listener);
                if (MainApp.ISDEBUG) {
                    Log.i("xxc", "unsubscribe topic------>" + topic);
                }

            } catch (MqttSecurityException e) {
                Log.e("xxc", "Failed to subscribe to" + topic + " the client with the handle ", e);
            } catch (MqttException e) {
                Log.e("xxc", "Failed to subscribe to" + topic + " the client with the handle ", e);
            }
        }
    }

    public void disconnect() {
        if (client != null) {
            try {
                // Closes the connection at once, without waiting for in-flight work to finish.
                client.disconnectForcibly();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * callback and listener are set to null here and are not reassigned in this class. A later
     * connect or registerconnect therefore hands null to the client.
     */
    public void unregisterconnect() {
        if (client != null) {
            client.unregisterResources();
        }
        client = null;
        callback = null;
        listener = null;
    }

    /**
     * Re-binds using ctx_ from the last connect. It does nothing once client is null.
     */
    public void registerconnect() {
        if (client != null) {
            client.registerResources(ctx_);
            client.setCallback(callback);
        }

    }

}
