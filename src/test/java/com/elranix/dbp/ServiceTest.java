package com.elranix.dbp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.CookieManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Assert;
import org.junit.BeforeClass;

/**
 * Starts the program once through Application.main, against the hosts that the README names, and
 * shares it between all test classes. SERVER_PORT, SPRING_DATASOURCE_URL, BROKER_URL and the other
 * settings may be overridden through the environment.
 */
public abstract class ServiceTest {

    protected static final String URL = "http://127.0.0.1:" + System.getenv().getOrDefault("SERVER_PORT", "8080");

    protected static final String BROKER = System.getenv().getOrDefault("BROKER_URL", "tcp://127.0.0.1:1883");

    protected static final ObjectMapper JSON = new ObjectMapper();

    private static boolean started;

    @BeforeClass
    public static synchronized void startProgram() {
        if (!started) {
            Application.main(new String[0]);
            started = true;
        }
    }

    /** A logged in HTTP client: its cookie keeps the session. */
    protected static Client login(String username, String password) throws IOException {
        Client client = new Client();
        Response response = client.send(new Request.Builder().url(URL + "/dbpservice/login")
                .post(new FormEncodingBuilder().add("username", username).add("password", password).build()));
        client.status = response.code();
        return client;
    }

    /** A locally administered MAC that no earlier run used. */
    protected static String newMac() {
        byte[] b = new byte[4];
        ThreadLocalRandom.current().nextBytes(b);
        return String.format("02:05:%02x:%02x:%02x:%02x", b[0], b[1], b[2], b[3]);
    }

    /**
     * Connects the client with the program's callback, drops the connection and lets the callback
     * reconnect; then a message on the topic must reach the client again.
     */
    protected static void resubscribesAfterConnectionLoss(MqttAsyncClient client, MqttCallback callback, String topic) throws Exception {
        client.setCallback(callback);
        client.connect().waitForCompletion();
        client.disconnect().waitForCompletion();
        callback.connectionLost(new Exception("connection lost"));
        List<String> arrived = new CopyOnWriteArrayList<>();
        client.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) {
            }

            public void messageArrived(String arrivedTopic, MqttMessage message) {
                arrived.add(arrivedTopic);
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttClient publisher = new MqttClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
        publisher.connect();
        try {
            for (int i = 0; i < 20 && arrived.isEmpty(); i++) {
                publisher.publish(topic, new byte[0], 0, false);
                Thread.sleep(250);
            }
            Assert.assertEquals(topic, arrived.isEmpty() ? null : arrived.get(0));
        } finally {
            publisher.disconnect();
            publisher.close();
            client.disconnect().waitForCompletion();
            client.close();
        }
    }

    protected static Client admin() throws IOException {
        return login("admin", "admin123");
    }

    protected static class Client {
        private final OkHttpClient http = new OkHttpClient();
        /** Status of the last call. */
        public int status;

        Client() {
            http.setCookieHandler(new CookieManager());
            // some calls wait for a device's answer (get_csr waits 10 s, cert_test/wait up to 30 s)
            http.setReadTimeout(60, TimeUnit.SECONDS);
        }

        Response send(Request.Builder request) throws IOException {
            return http.newCall(request.build()).execute();
        }

        private JsonNode read(Request.Builder request) throws IOException {
            Response response = send(request);
            status = response.code();
            String body = response.body().string();
            return body.isEmpty() ? null : JSON.readTree(body);
        }

        public JsonNode get(String path) throws IOException {
            return read(new Request.Builder().url(URL + path));
        }

        /** Sends the body as JSON: a String as it is, anything else through Jackson. */
        public JsonNode call(String method, String path, Object body) throws IOException {
            String text = body instanceof String ? (String) body : JSON.writeValueAsString(body);
            return read(new Request.Builder().url(URL + path)
                    .method(method, RequestBody.create(MediaType.parse("application/json"), text)));
        }

        public JsonNode post(String path, Object body) throws IOException {
            return call("POST", path, body);
        }

        public JsonNode put(String path, Object body) throws IOException {
            return call("PUT", path, body);
        }
    }
}
