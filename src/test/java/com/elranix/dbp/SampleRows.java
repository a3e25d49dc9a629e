/*
 * Builds the shared rows at most once per test JVM, driving the running program and then reading
 * back through its HTTP get endpoints. make follows dependency order: the dock must exist before
 * its package list is sent, and the schedules need the package, dock and key ids. The program
 * handles MQTT messages asynchronously, so await polls a get endpoint until the row shows up. The
 * static fields are filled only while make runs, so callers read them after make returns.
 */
package com.elranix.dbp;

import com.elranix.dbp.ServiceTest.Client;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.msgpack.jackson.dataformat.MessagePackFactory;

/**
 * One row of each kind, made once through the started program (HTTP, and MQTT as a dock would
 * send it) and shared by HistoryTest, SearchTest and DockTest: a user, a package that the dock
 * reports installed, a dock, a key in it, a dock schedule and a key schedule. Names are unique per
 * run.
 */
final class SampleRows {

    /**
     * This is an ISO yyyy-MM-dd date fixed at class load, used as the searchAfter bound of the
     * date-changed endpoints.
     */
    static final String TODAY = LocalDate.now().toString();
    private static final Random RANDOM = new Random();

    static String tag, username, pkgName, mac, keyId, dockSchedule, keySchedule;
    static int userId, packageId, dockId;
    /**
     * Together with the synchronized make, this flag lets the first caller build the rows while
     * later callers return at once.
     */
    private static boolean made;

    static synchronized void make(Client admin) throws Exception {
        if (made) {
            return;
        }
        // A base-36 timestamp keeps the tag short yet unique per run; the usernames, package names
        // and file names all carry it.
        tag = Long.toString(System.nanoTime(), 36);
        username = "sr" + tag;
        admin.post("/dbpservice/user/create", "{\"username\":\"" + username + "\",\"email\":\"" + username
                + "@test\",\"unencryptedPassword\":\"pw\",\"roles\":[{\"roleId\":3}]}");
        // The new id is found by searching for the username, because the create call's answer is
        // not used.
        userId = first(admin, "/dbpservice/user/get", "username:" + username).get("userId").asInt();

        pkgName = "sr" + tag;
        // The version 1.0 in this file name is what SearchTest later matches with version:1.0.
        PackageTest.upload(admin, "/dbpservice/package/upload", pkgName + "_1.0_all.ipk");
        packageId = first(admin, "/dbpservice/package/get", "name:" + pkgName).get("packageId").asInt();
        // A plain file upload is logged as a Created activity holding the tag, which SearchTest
        // finds with activity~tag.
        PackageTest.upload(admin, "/dbpservice/package/upload/file", "sr" + tag + ".txt");

        mac = ServiceTest.newMac();
        // The dock's id comes back first because the package wait below searches by it.
        dockId = presence(admin, mac);
        Map<String, Object> data = new HashMap<>();
        // The reply takes the shape of a dock's answer to pkglist: status, reason and a packages
        // map from name to version.
        data.put("packages", Collections.singletonMap(pkgName, "1.0"));
        Map<String, Object> reply = new HashMap<>();
        reply.put("status", true);
        reply.put("reason", "ok");
        reply.put("data", data);
        publish(mac + "/out/cmd/pkglist", msgpack(reply));
        // The wait lasts until the dock's list holds exactly the one package.
        await(() -> admin.get("/dbpservice/dock/get_package?search=" + dockId), d -> d.get("packages").size() == 1);

        // The range 0x10000000 to 0x6FFFFFFF always gives eight hex digits; nextInt of 0 gives
        // "10000000".
        keyId = Integer.toHexString(0x10000000 + RANDOM.nextInt(0x60000000));
        // A notification on the dock's key topic makes the program record the key, which the wait
        // below detects.
        publish(mac + "/out/key/" + keyId + "/notification", msgpack(new int[] { 5 }));
        await(() -> admin.get("/dbpservice/key/get?search=" + q("keyId:" + keyId)), k -> k.size() == 1);

        // Both schedules use the same fixed window and a single Upgrade task for the sample
        // package.
        String dates = "\"startDate\":\"2030-01-01 00:00:00\",\"endDate\":\"2030-01-02 00:00:00\"";
        String task = "\"tasks\":[{\"type\":\"Upgrade\",\"packageId\":" + packageId + "}]";
        dockSchedule = "ds" + tag;
        admin.post("/dbpservice/dock/schedule/create", "{\"name\":\"" + dockSchedule + "\"," + dates + "," + task
                + ",\"docks\":[{\"dockId\":" + dockId + "}]}");
        keySchedule = "ks" + tag;
        admin.post("/dbpservice/key/schedule/create", "{\"name\":\"" + keySchedule + "\"," + dates + "," + task
                + ",\"keys\":[{\"keyId\":\"" + keyId + "\"}]}");
        // The flag is set only after every step; if a step throws, the next call starts over with
        // a new tag.
        made = true;
    }

    /** Announces a dock as the broker does when it connects, and returns the id the program gave it. */
    static int presence(Client admin, String mac) throws Exception {
        // The payload "1" on the broker's connection-state topic for this MAC marks the dock as
        // connected.
        publish("$SYS/broker/connection/" + mac + "/state", "1".getBytes("US-ASCII"));
        return await(() -> admin.get("/dbpservice/dock/get?search=" + q("mac:" + mac)), d -> d.size() == 1)
                .get(0).get("dockId").asInt();
    }

    static void publish(String topic, byte[] payload) throws Exception {
        // Each message uses a fresh client that is connected, used once, then disconnected and
        // closed.
        MqttClient client = new MqttClient(ServiceTest.BROKER, MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        // The message is sent at QoS 1 and not retained, so later subscribers do not receive it
        // again.
        client.publish(topic, payload, 1, false);
        client.disconnect();
        client.close();
    }

    static byte[] msgpack(Object value) throws Exception {
        // With MessagePackFactory, Jackson writes MessagePack bytes instead of JSON text.
        return new ObjectMapper(new MessagePackFactory()).writeValueAsBytes(value);
    }

    /** Polls until the answer fits, for at most 20 seconds. */
    static JsonNode await(Callable<JsonNode> get, Predicate<JsonNode> fits) throws Exception {
        JsonNode answer = get.call();
        // One first call plus up to 80 retries 250 ms apart give roughly 20 seconds in total.
        for (int i = 0; i < 80 && !fits.test(answer); i++) {
            Thread.sleep(250);
            answer = get.call();
        }
        if (!fits.test(answer)) {
            // The last answer goes into the error so a failure shows what the program returned.
            throw new AssertionError("Not reached: " + answer);
        }
        return answer;
    }

    static JsonNode first(Client client, String path, String search) throws Exception {
        // Jackson's get(0) returns null when the search finds no rows.
        return client.get(path + "?search=" + q(search)).get(0);
    }

    static String q(String search) throws Exception {
        // Search terms contain spaces and colons; URLEncoder turns "a AND b" into "a+AND+b".
        return URLEncoder.encode(search, "UTF-8");
    }

    /** True when some element of the list has the field with this text. */
    static boolean has(JsonNode list, String field, String text) {
        for (JsonNode item : list) {
            // path() yields a missing node whose text is empty, so items without the field are
            // skipped instead of throwing.
            if (item.path(field).asText().equals(text)) {
                return true;
            }
        }
        return false;
    }
}
