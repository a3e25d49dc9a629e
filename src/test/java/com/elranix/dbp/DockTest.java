/*
 * Checks dock presence and the dock endpoints against StandInDock instances on BROKER. It covers
 * going online and offline, distro detection, the certificate read at presence, the package and IP
 * refresh jobs, and getting, updating and deleting dock rows. The program learns of docks and
 * their answers through the broker, so most tests wait with until or packagesOf. One test
 * subscribes to a dock's command topics to count the commands sent. The last test builds the
 * program's dock command callback from its beans and checks that it subscribes again after losing
 * the connection.
 */
package com.elranix.dbp;

import static com.elranix.dbp.SampleRows.TODAY;
import static com.elranix.dbp.SampleRows.first;
import static com.elranix.dbp.SampleRows.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elranix.dbp.communication.dock.DockComsCallback;
import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.persistence.repository.CertificateRepository;
import com.elranix.dbp.persistence.repository.DockPackageRepository;
import com.elranix.dbp.persistence.repository.DockRepository;
import com.elranix.dbp.persistence.repository.DockScheduleItemRepository;
import com.elranix.dbp.persistence.repository.DockScheduleRepository;
import com.elranix.dbp.persistence.repository.DockTaskItemRepository;
import com.elranix.dbp.persistence.repository.DockTaskRepository;
import com.elranix.dbp.persistence.repository.JobRepository;
import com.elranix.dbp.persistence.repository.PackageRepository;
import com.elranix.dbp.websocket.WebsocketService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReadWriteLock;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.msgpack.jackson.dataformat.MessagePackFactory;

import standin.StandInDock;

/** Dock presence, the refresh jobs (with stand-in docks), and the dock gets, update and delete. */
public class DockTest extends DockServiceTest {

    /** A stand-in dock that came with packages installed (name, version, ...). */
    static class Dock extends StandInDock {
        /**
         * Name and version pairs go into the inherited packages map before start, and the refresh
         * tests then find them in the dock's package list; an odd count throws on the last name.
         */
        Dock(String mac, String... namesAndVersions) {
            super(BROKER, mac);
            for (int i = 0; i < namesAndVersions.length; i += 2) {
                packages.put(namesAndVersions[i], namesAndVersions[i + 1]);
            }
        }
    }

    /**
     * Polls the dock's package list for up to 15 s until it holds exactly count entries, and
     * returns the last list even if it never got there.
     */
    private static JsonNode packagesOf(Client admin, int dockId, int count) throws Exception {
        return until(() -> admin.get("/dbpservice/dock/get_package?search=" + dockId).get("packages"), p -> p.size() == count, 15);
    }

    /**
     * A new dock comes online with the default distro and gets a certificate whose DN is CN=
     * followed by its mac. It shows offline once stopped.
     */
    @Test
    public void dockPresence() throws Exception {
        Client admin = admin();
        String mac = newMac();
        StandInDock dock = new StandInDock(BROKER, mac);
        JsonNode known = online(dock);
        assertEquals("ELMOS", known.get("distro").asText());
        int id = known.get("dockId").asInt();
        // Waits until the certificate search returns something, then reads the first element of
        // its first element.
        JsonNode certificates = until(() -> admin.get("/dbpservice/certificate/get?search=dockId:" + id), c -> c.size() > 0, 10);
        assertEquals("CN=" + mac, certificates.get(0).get(0).get("certificateDN").asText());
        dock.stop();
        // Waits for status false; the condition reads status without a null check, so the dock row
        // must still exist.
        assertFalse(until(() -> dock(admin, mac), d -> !d.get("status").asBoolean(), 10).get("status").asBoolean());
    }

    /**
     * A dock whose osRelease is null is recorded under the other distro value.
     */
    @Test
    public void aDockWithoutDockInfoIsGuinnux() throws Exception {
        StandInDock dock = new StandInDock(BROKER, newMac()) {
            {
                // Set in the instance initializer, so it takes effect before online starts the
                // dock.
                osRelease = null;
            }
        };
        assertEquals("GUINNUX", online(dock).get("distro").asText());
    }

    /**
     * Brings up two docks, each with one package of its own. Refreshing dock a lists x. Refreshing
     * for x's package id reaches docks lacking x, c among them, so c's list shows y. An unknown
     * package id gives 404.
     */
    @Test
    public void refreshesPackageListsOfADockAndOfDocksLackingAPackage() throws Exception {
        Client admin = admin();
        String x = "px" + System.nanoTime();
        String y = "py" + System.nanoTime();
        int a = online(new Dock(newMac(), x, "1.0")).get("dockId").asInt();
        int c = online(new Dock(newMac(), y, "2.0")).get("dockId").asInt();

        admin.post("/dbpservice/dock/refresh_package", map("dockId", a));
        assertEquals(200, admin.status);
        JsonNode listed = packagesOf(admin, a, 1).get(0);
        assertEquals(x + " 1.0", listed.get("name").asText() + " " + listed.get("version").asText());

        // c lacks x, so it is asked for its list
        admin.post("/dbpservice/dock/refresh_package/for/" + listed.get("packageId").asInt(), "");
        assertEquals(200, admin.status);
        assertEquals(y, packagesOf(admin, c, 1).get(0).get("name").asText());

        admin.post("/dbpservice/dock/refresh_package/for/" + Integer.MAX_VALUE, "");
        assertEquals(404, admin.status);
    }

    /**
     * The dock goes offline and then refresh_package/all runs. When a dock with the same mac comes
     * back, it receives the stored job as exactly one pkglist command.
     */
    @Test
    public void refreshAllSendsTheStoredJobOnceToADockThatComesOnline() throws Exception {
        Client admin = admin();
        String mac = newMac();
        String z = "pz" + System.nanoTime();
        StandInDock first = new StandInDock(BROKER, mac);
        int id = online(first).get("dockId").asInt();
        first.stop();
        // Waits for the offline status, so the refresh runs while the dock is away.
        until(() -> dock(admin, mac), d -> !d.get("status").asBoolean(), 10);

        admin.post("/dbpservice/dock/refresh_package/all", "");
        assertEquals(200, admin.status);

        // The list is written from the MQTT callback thread and read by the test thread, so it
        // must be thread-safe.
        List<String> commands = new CopyOnWriteArrayList<>();
        ObjectMapper msgpack = new ObjectMapper(new MessagePackFactory());
        MqttClient listener = new MqttClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
        listener.connect();
        // Subscribes to every command topic of this mac; empty payloads are skipped, and each
        // other payload is decoded from MessagePack and its lua_script kept.
        listener.subscribe(mac + "/in/cmd/+", (topic, message) -> {
            if (message.getPayload().length > 0) {
                commands.add(msgpack.readTree(message.getPayload()).get("lua_script").asText());
            }
        });
        try {
            // The same mac, so the program sees the former dock come back, now holding package z.
            online(new Dock(mac, z, "3.1"));
            assertEquals(z, packagesOf(admin, id, 1).get(0).get("name").asText());
            // The extra wait lets any repeated command arrive before the list is checked for
            // exactly one pkglist.
            Thread.sleep(2000);
            assertEquals("[pkglist]", commands.toString());
        } finally {
            listener.disconnect();
            listener.close();
        }
    }

    @Test
    public void refreshesTheIpOfADock() throws Exception {
        Client admin = admin();
        String mac = newMac();
        JsonNode known = online(new StandInDock(BROKER, mac));
        assertEquals("0.0.0.0", known.get("lastIp").asText());
        admin.post("/dbpservice/dock/refresh_ip", map("dockId", known.get("dockId").asInt()));
        assertEquals(200, admin.status);
        assertEquals("127.0.0.1", until(() -> dock(admin, mac), d -> !d.get("lastIp").asText().equals("0.0.0.0"), 10)
                .get("lastIp").asText());
    }

    @Test
    public void getsUpdatesAndDeletesADock() throws Exception {
        Client admin = admin();
        String mac = newMac();
        // Creates the dock row without starting a StandInDock; status still reads true.
        int id = SampleRows.presence(admin, mac);
        JsonNode dock = first(admin, "/dbpservice/dock/get", "dockId:" + id);
        assertEquals(mac, dock.get("mac").asText());
        assertTrue(dock.get("status").asBoolean());
        // The dock shows up in both the changed and online listings from TODAY onwards.
        assertTrue(has(admin.get("/dbpservice/dock/get_date_changed?searchAfter=" + TODAY), "mac", mac));
        assertTrue(has(admin.get("/dbpservice/dock/get_date_online?searchAfter=" + TODAY), "mac", mac));

        // The body is raw JSON without a mac, and the mac remains unchanged afterwards.
        admin.put("/dbpservice/dock/update", "{\"dockId\":" + id + ",\"name\":\"test dock\",\"description\":\"of DockTest\"}");
        assertEquals(200, admin.status);
        dock = first(admin, "/dbpservice/dock/get", "dockId:" + id);
        assertEquals("test dock", dock.get("name").asText());
        assertEquals(mac, dock.get("mac").asText());

        admin.call("DELETE", "/dbpservice/dock/delete", "{\"dockId\":" + id + "}");
        assertEquals(200, admin.status);
        assertEquals(0, admin.get("/dbpservice/dock/get?search=dockId:" + id).size());
        // A second delete of the same id gives 404.
        admin.call("DELETE", "/dbpservice/dock/delete", "{\"dockId\":" + id + "}");
        assertEquals(404, admin.status);
    }

    @Test
    public void getsADockWithItsPackagesAndSchedules() throws Exception {
        Client admin = admin();
        // make fills the static ids and names of SampleRows that are read below.
        SampleRows.make(admin);
        JsonNode dock = admin.get("/dbpservice/dock/get_package?search=" + SampleRows.dockId);
        assertTrue(has(dock.get("packages"), "name", SampleRows.pkgName));
        dock = admin.get("/dbpservice/dock/get_schedule?search=" + SampleRows.dockId);
        assertTrue(has(dock.get("schedules"), "name", SampleRows.dockSchedule));
        // Dock id 0 gives 404.
        admin.get("/dbpservice/dock/get_package?search=0");
        assertEquals(404, admin.status);
    }

    /**
     * Builds the program's dock command callback by hand from its beans, including the shared
     * dockJobIdMap and dockJobLock, and runs resubscribesAfterConnectionLoss with the pkglist out
     * topic of a new mac.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void dockCommandClientSubscribesAgainAfterTheConnectionIsLost() throws Exception {
        // The callback is given this same client, which it is tested on.
        MqttAsyncClient client = new MqttAsyncClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
        resubscribesAfterConnectionLoss(client, new DockComsCallback(client, ProgramContext.bean(ConfigAttributes.class),
                ProgramContext.bean(DockRepository.class), ProgramContext.bean(PackageRepository.class),
                ProgramContext.bean(DockPackageRepository.class), ProgramContext.bean(DockTaskRepository.class),
                ProgramContext.bean(DockTaskItemRepository.class), ProgramContext.bean(DockScheduleItemRepository.class),
                (ConcurrentHashMap<String, List<String>>) ProgramContext.context.getBean("dockJobIdMap"),
                (ReadWriteLock) ProgramContext.context.getBean("dockJobLock"), ProgramContext.bean(CertificateRepository.class),
                ProgramContext.bean(DockScheduleRepository.class), ProgramContext.bean(JobRepository.class),
                ProgramContext.bean(WebsocketService.class)), newMac() + "/out/cmd/pkglist");
    }
}
