package com.elranix.dbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elranix.dbp.communication.key.KeyComsCallback;
import com.elranix.dbp.communication.key.KeyStatusCallback;
import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.persistence.repository.DockKeyRepository;
import com.elranix.dbp.persistence.repository.DockPackageRepository;
import com.elranix.dbp.persistence.repository.DockRepository;
import com.elranix.dbp.persistence.repository.KeyRepository;
import com.elranix.dbp.persistence.repository.KeyScheduleItemRepository;
import com.elranix.dbp.persistence.repository.KeyScheduleRepository;
import com.elranix.dbp.persistence.repository.KeyTaskItemRepository;
import com.elranix.dbp.persistence.repository.KeyTaskRepository;
import com.elranix.dbp.persistence.repository.PackageRepository;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.ReadWriteLock;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

import standin.StandInDock;
import standin.StandInKeyServer;

/** Keys: refresh from the key server, presence through a dock, the gets. */
public class KeyTest extends KeyServiceTest {

    @Test
    public void refreshesKeysFromTheKeyServerInPages() throws Exception {
        String prefix = "K" + System.nanoTime();
        int serial = 1 + new Random().nextInt(1 << 29);
        List<String> lines = new ArrayList<>();
        // Versions run 1.0.0 to 1.0.149, since i%200 equals i for i below 150. All 150 lines must
        // arrive, however the refresh splits the fetch.
        for (int i = 0; i < 150; i++) {
            lines.add(prefix + "-" + i + "," + (serial + i) + ",B" + prefix + "-" + i + ",1.0." + (i % 200));
        }
        Path file = Files.createTempFile("keys", ".csv");
        StandInKeyServer server = keyServer(file, lines, "dbp");
        try {
            Client admin = admin();
            admin.get("/dbpservice/key/refresh_keys");
            assertEquals(200, admin.status);
            // "keyId~" with the prefix matches all 150 keys of this run, while "keyId:" is used
            // below for one exact id.
            JsonNode keys = admin.get("/dbpservice/key/get?search=keyId~" + prefix);
            assertEquals(150, keys.size());

            // A known key takes the box number that the key server now gives it.
            lines.set(7, prefix + "-7," + (serial + 7) + ",Moved" + prefix + ",1.0.7");
            Files.write(file, lines);
            admin.get("/dbpservice/key/refresh_keys");
            assertEquals(200, admin.status);
            assertEquals("Moved" + prefix, admin.get("/dbpservice/key/get?search=keyId:" + prefix + "-7").get(0)
                    .get("boxNumber").asText());
            // Still 150 keys: the refresh updated key 7 and did not add a row for it.
            assertEquals(150, admin.get("/dbpservice/key/get?search=keyId~" + prefix).size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void refusedLoginAtTheKeyServerRefreshesNothing() throws Exception {
        String prefix = "R" + System.nanoTime();
        List<String> lines = new ArrayList<>();
        lines.add(prefix + "," + (1 + new Random().nextInt(1 << 29)) + ",B" + prefix + ",1.0.0");
        StandInKeyServer server = keyServer(Files.createTempFile("keys", ".csv"), lines, "not-dbp");
        try {
            Client admin = admin();
            admin.get("/dbpservice/key/refresh_keys");
            assertEquals(404, admin.status);
            assertEquals(0, admin.get("/dbpservice/key/get?search=keyId:" + prefix).size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void notificationRecordsTheKeyItsVersionAndItsDock() throws Exception {
        Client admin = admin();
        Random random = new Random();
        String mac = newMac();
        int serial = 1 + random.nextInt(1 << 29);
        // The key is looked up by its serial in lower-case hex, for example serial 255 gives "ff".
        String keyId = Integer.toHexString(serial);
        StandInDock dock = new StandInDock(BROKER, mac);
        online(dock);
        dock.plugKey(serial, "1.2.3");
        // Polls every 2 s for up to 30 s. The test waits until get_dock succeeds and the key's
        // dock carries a mac.
        await("the key in its dock", 30, () -> {
            JsonNode key = admin.get("/dbpservice/key/get_dock?search=" + keyId);
            return admin.status == 200 && key.get("dock").has("mac");
        });
        JsonNode key = admin.get("/dbpservice/key/get_dock?search=" + keyId);
        assertEquals(mac, key.get("dock").get("mac").asText());
        assertEquals(serial, key.get("serialNumber").asInt());
        assertEquals("1.2.3", key.get("version").asText());

        // LocalDate prints as yyyy-MM-dd, the form searchAfter takes elsewhere in these tests.
        JsonNode changed = admin.get("/dbpservice/key/get_date_changed?searchAfter=" + LocalDate.now());
        assertTrue(changed.toString().contains("\"keyId\":\"" + keyId + "\""));
        // A key that only a dock has reported belongs to no schedule yet.
        assertEquals(0, admin.get("/dbpservice/key/get_schedule?search=" + keyId).get("schedules").size());

        // The key comes back with another version: the key keeps the old one beside it.
        dock.plugKey(serial, "1.3.0");
        // The wait ends on the new version. The old one must then sit in versionOld.
        await("the new version", 30, () -> "1.3.0".equals(
                admin.get("/dbpservice/key/get?search=keyId:" + keyId).get(0).get("version").asText()));
        assertEquals("1.2.3", admin.get("/dbpservice/key/get?search=keyId:" + keyId).get(0).get("versionOld").asText());
    }

    @Test
    public void keyClientsSubscribeAgainAfterTheConnectionIsLost() throws Exception {
        ConfigAttributes config = ProgramContext.bean(ConfigAttributes.class);
        // The lock is fetched by bean name, so the hand-built callbacks share the lock instance
        // from the program's context.
        ReadWriteLock lock = (ReadWriteLock) ProgramContext.context.getBean("keyJobLock");
        String mac = newMac();
        MqttAsyncClient status = new MqttAsyncClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
        // Each callback is passed with the topic it must subscribe to again: notifications for the
        // status callback, results for the comms callback.
        resubscribesAfterConnectionLoss(status, new KeyStatusCallback(status, config, ProgramContext.bean(PackageRepository.class),
                ProgramContext.bean(DockRepository.class), ProgramContext.bean(DockPackageRepository.class),
                ProgramContext.bean(DockKeyRepository.class), ProgramContext.bean(KeyRepository.class),
                ProgramContext.bean(KeyScheduleRepository.class), ProgramContext.bean(KeyScheduleItemRepository.class),
                ProgramContext.bean(KeyTaskRepository.class), ProgramContext.bean(KeyTaskItemRepository.class), lock, null), mac + "/out/key/1f/notification");
        MqttAsyncClient results = new MqttAsyncClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
        resubscribesAfterConnectionLoss(results, new KeyComsCallback(results, config, ProgramContext.bean(PackageRepository.class),
                ProgramContext.bean(DockRepository.class), ProgramContext.bean(DockKeyRepository.class),
                ProgramContext.bean(KeyRepository.class), ProgramContext.bean(KeyTaskRepository.class),
                ProgramContext.bean(KeyTaskItemRepository.class), ProgramContext.bean(KeyScheduleRepository.class),
                ProgramContext.bean(KeyScheduleItemRepository.class), lock), mac + "/out/key/1f/result");
    }
}
