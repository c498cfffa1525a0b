/*
 * Part of the stand-in for the cloud service and its push server, used by tests and the start
 * command. Push: the push server, a real MQTT broker (moquette, in memory) on 127.0.0.1:61613, and
 * the phone's push login, published with a Paho client as RSA/ECB/PKCS1Padding blocks made with
 * the public key in push_public.key (or the X.509 base64 file named by -Dstub.cloud.pushKey).
 *
 * The broker learns each TV's topic from its subscription ("<prefix>/push/<device id>"), so the
 * topic name is not repeated here; a push for a device that has not subscribed yet waits for it.
 */
package stub.cloud;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

final class Push {
    static final String HOST = "127.0.0.1";
    static final int PORT = 61613;
    private static final String MARK = "/push/";

    private Server broker;
    private MqttClient publisher;
    private final Map<String, String> topics = new ConcurrentHashMap<>();          // device id -> topic
    private final Map<String, String> subscribers = new ConcurrentHashMap<>();     // device id -> MQTT client id
    private final Map<String, List<byte[]>> waiting = new ConcurrentHashMap<>();   // device id -> payloads
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "cloud-stub-push");
        t.setDaemon(true);
        return t;
    });

    /** Starts the broker; false (with a warning) when the port is taken, e.g. by another instance. */
    boolean start() {
        Properties p = new Properties();
        p.setProperty("host", HOST);
        p.setProperty("port", String.valueOf(PORT));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("netty.mqtt.message_size", "65536");
        try {
            p.setProperty("data_path", Files.createTempDirectory("cloud-stub-broker").toString());
            Server s = new Server();
            s.startServer(new MemoryConfig(p), List.of(new Watcher()));
            broker = s;
            return true;
        } catch (IOException | RuntimeException e) {
            System.err.println("[cloud stub] push broker not started on " + HOST + ":" + PORT + ": " + e);
            return false;
        }
    }

    void stop() {
        try {
            if (publisher != null && publisher.isConnected()) publisher.disconnect();
        } catch (MqttException ignored) {
            // going away anyway
        }
        if (broker != null) broker.stopServer();
        broker = null;
        timer.shutdownNow();
    }

    boolean running() {
        return broker != null;
    }

    void reset() {
        waiting.clear();
    }

    /** Encrypts json and publishes it to the device's topic; "published", or "queued" until it subscribes. */
    synchronized String send(String deviceid, String json) throws Exception {
        byte[] payload = encrypt(json.getBytes(StandardCharsets.UTF_8));
        if (!topics.containsKey(deviceid)) {
            waiting.computeIfAbsent(deviceid, k -> new ArrayList<>()).add(payload);
            return "queued";
        }
        publish(topics.get(deviceid), payload);
        return "published";
    }

    private synchronized void flush(String deviceid) {
        List<byte[]> l = waiting.remove(deviceid);
        String topic = topics.get(deviceid);
        if (l == null || topic == null) return;
        for (byte[] payload : l) {
            try {
                publish(topic, payload);
            } catch (MqttException e) {
                System.err.println("[cloud stub] push to " + topic + " failed: " + e);
            }
        }
    }

    private void publish(String topic, byte[] payload) throws MqttException {
        if (publisher == null || !publisher.isConnected()) {
            publisher = new MqttClient("tcp://" + HOST + ":" + PORT, "cloud-stub-phone", new MemoryPersistence());
            MqttConnectOptions o = new MqttConnectOptions();
            o.setCleanSession(true);
            publisher.connect(o);
        }
        publisher.publish(topic, payload, 1, false);
    }

    /** RSA/ECB/PKCS1Padding over chunks of (key bytes - 11), the cipher blocks concatenated. */
    static byte[] encrypt(byte[] plain) throws Exception {
        RSAPublicKey key = publicKey();
        int block = (key.getModulus().bitLength() + 7) / 8;
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < plain.length; i += block - 11) {
            out.write(c.doFinal(plain, i, Math.min(block - 11, plain.length - i)));
        }
        return out.toByteArray();
    }

    static RSAPublicKey publicKey() throws Exception {
        String file = System.getProperty("stub.cloud.pushKey");
        String text = file != null ? Files.readString(Path.of(file)) : Store.resourceText("push_public.key");
        byte[] der = Base64.getMimeDecoder().decode(text.trim());
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    private final class Watcher extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "cloud-stub-push-watcher";
        }

        @Override
        public void onSubscribe(InterceptSubscribeMessage msg) {
            String t = msg.getTopicFilter();
            int i = t.lastIndexOf(MARK);
            if (i < 0 || t.contains("+") || t.contains("#")) return;
            String deviceid = t.substring(i + MARK.length());
            topics.put(deviceid, t);
            subscribers.put(deviceid, msg.getClientID());
            // the broker tells interceptors on its own thread; give the subscription a moment to be in place
            timer.schedule(() -> flush(deviceid), 300, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onUnsubscribe(InterceptUnsubscribeMessage msg) {
            String t = msg.getTopicFilter();
            topics.values().remove(t);
        }

        @Override
        public void onDisconnect(InterceptDisconnectMessage msg) {
            gone(msg.getClientID());
        }

        @Override
        public void onConnectionLost(InterceptConnectionLostMessage msg) {
            gone(msg.getClientID());
        }

        /** A TV that went away no longer gets pushes; later ones wait for it to subscribe again. */
        private void gone(String clientId) {
            subscribers.entrySet().removeIf(e -> {
                boolean match = e.getValue().equals(clientId);
                if (match) topics.remove(e.getKey());
                return match;
            });
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            System.err.println("[cloud stub] broker session error: " + error);
        }
    }
}
