/*
 * Runs schedules end to end through the service's REST endpoints and its background schedulers,
 * with docks connected over the broker. The first test activates a schedule with an upgrade and a
 * certificate task on two docks and builds an already-ended schedule by package. It then polls
 * until no item is Pending or Busy and the ended schedule is completed, and checks each item's
 * outcome, the installed package and certificate, deletion, and a 404 for an unknown package. The
 * second checks that an item stays Busy, and its schedule open, when its dock is reported online
 * but never answers.
 */
package com.elranix.dbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import standin.StandInDock;

/**
 * The schedulers at work: the dock scheduler sends an install and a certificate to online stand-in
 * docks, whose answers end the task items; the cleaner fails the items of a schedule that ended.
 */
public class DockScheduleRunTest extends DockServiceTest {

    /**
     * Base path shared by every schedule endpoint called here.
     */
    private static final String S = "/dbpservice/dock/schedule";

    /** "Upgrade Successful, Certificate Failed: reason" for the dock's items in the schedule. */
    private static String items(Client client, int scheduleId, int dockId) throws Exception {
        // Flattens every item of every task of the dock in the schedule, in the order the endpoint
        // returns them, into one comma-separated string such as "Upgrade Successful, Certificate
        // Failed: reason".
        StringBuilder text = new StringBuilder();
        for (JsonNode task : client.get(S + "/get_task_details?searchSchedule=" + scheduleId + "&searchDock=" + dockId).get("tasks")) {
            for (JsonNode item : task.get("taskItems")) {
                // The separator is skipped only while the text is still empty, that is before the
                // first entry.
                text.append(text.length() == 0 ? "" : ", ").append(task.get("type").asText()).append(" ")
                        .append(item.get("status").asText());
                // Only failed items add a reason, so a passing item reads just "Upgrade
                // Successful" and the whole string can be compared exactly.
                if (item.get("status").asText().equals("Failed")) {
                    text.append(": ").append(item.get("statusDescription").asText());
                }
            }
        }
        return text.toString();
    }

    @Test
    public void schedulesRunOnOnlineDocksAndEndedOnesAreCleaned() throws Exception {
        Client admin = admin();
        Client approver = user(4);
        // Suffixing every name with nanoTime lets the name searches below match only rows this run
        // made.
        long n = System.nanoTime();
        // pkg is what the active schedule installs; other is only the target of the ended
        // schedule.
        int pkg = dockPackage(admin, "run" + n, "1.0.0");
        int other = dockPackage(admin, "other" + n, "1.0.0");
        StandInDock dockA = new StandInDock(BROKER, newMac());
        int a = online(dockA).get("dockId").asInt();
        int b = online(new StandInDock(BROKER, newMac())).get("dockId").asInt();

        // a certificate for the key of dock a, also given to dock b, whose key it does not match
        JsonNode csr = admin.post("/dbpservice/certificate/get_csr", a + "/2048/365/CN=run" + n);
        // The CSR was made by dock a, so the signed certificate carries a's key; giving it to b as
        // well sets up the mismatch checked later.
        String certificate = sign(csr.get("certificateOldCsr").asText());
        admin.put("/dbpservice/certificate/update", map("dockId", a, "scheduledCertificate", certificate));
        admin.put("/dbpservice/certificate/updateMulti", map("scheduledCertificate", certificate,
                "dockList", Collections.singletonList(map("dockId", b))));

        // The window opens before now, at(-1), and closes after, at(10), so the items can run as
        // soon as the schedule is activated.
        admin.post(S + "/create", map("name", "run" + n, "startDate", DockScheduleTest.at(-1), "endDate", DockScheduleTest.at(10),
                "tasks", Arrays.asList(map("type", "Upgrade", "packageId", pkg), map("type", "Certificate")),
                "docks", Arrays.asList(map("dockId", a), map("dockId", b))));
        assertEquals(201, admin.status);
        int run = admin.get(S + "/get?search=name:run" + n).get(0).get("dockScheduleId").asInt();
        approver.put(S + "/manage?action=Activate", map("dockScheduleId", run));
        assertEquals(200, approver.status);

        // all docks lacking the other package, in a window that has ended
        JsonNode ended = admin.post(S + "/by/package/" + other, map("name", "ended" + n,
                "startDate", DockScheduleTest.at(-20), "endDate", DockScheduleTest.at(-10)));
        assertEquals(201, admin.status);
        // At least two, because both new docks lack the other package and docks left by earlier
        // tests may add more.
        assertTrue(ended.get("dockScheduleCount").asInt() >= 2);
        int endedId = ended.get("scheduleId").asInt();

        // Polls a four-element array, the items of a and of b in the run, the items of a in the
        // ended schedule, and the ended schedule's completed flag, until nothing is Pending or
        // Busy and element 3 is true, within a limit of 200.
        JsonNode done = until(() -> JSON.valueToTree(Arrays.asList(items(admin, run, a), items(admin, run, b),
                items(admin, endedId, a), schedule(admin, endedId).get("completed").asText())),
                s -> !s.toString().contains("Pending") && !s.toString().contains("Busy") && s.get(3).asBoolean(), 200);
        // Dock a's certificate matches its key, so both of its items succeed.
        assertEquals("Upgrade Successful, Certificate Successful", done.get(0).asText());
        // Dock b installs the package as well, but its certificate item fails on the key mismatch.
        assertEquals("Upgrade Successful, Certificate Failed: Certificate does not match the key of the dock", done.get(1).asText());
        // The ended schedule's window closed before it ran, so its item is failed for time instead
        // of being sent.
        assertEquals("Upgrade Failed: Task failed to complete within designated time frame", done.get(2).asText());

        // The installed package and the certificate subject read back from dock a show that its
        // items really changed the dock.
        assertEquals("run" + n, admin.get("/dbpservice/dock/get_package?search=" + a).get("packages").get(0).get("name").asText());
        assertEquals("CN=run" + n, admin.get("/dbpservice/certificate/get?search=dockId:" + a).get(0).get(0).get("certificateDN").asText());

        // Deleting removes the schedule outright, so a search by its id then finds nothing.
        admin.call("DELETE", S + "/delete", map("dockScheduleId", endedId));
        assertEquals(200, admin.status);
        assertEquals(0, admin.get(S + "/get?search=dockScheduleId:" + endedId).size());
        // Integer.MAX_VALUE is taken as an id no package has, so scheduling by it answers 404.
        admin.post(S + "/by/package/" + Integer.MAX_VALUE, map("name", "none" + n, "startDate", DockScheduleTest.at(1),
                "endDate", DockScheduleTest.at(2)));
        assertEquals(404, admin.status);
    }

    @Test
    public void aScheduleWithBusyItemsStaysOpenWhileAnotherDockIsOffline() throws Exception {
        Client admin = admin();
        Client approver = user(4);
        long n = System.nanoTime();
        int pkg = dockPackage(admin, "busy" + n, "1.0.0");
        // two docks that the program knows with their distro; both go, and one is announced again
        // with no device behind it, so its upgrade stays busy
        StandInDock gone = new StandInDock(BROKER, newMac());
        // gone stays offline; silent is stopped too, but is then reported connected again by hand.
        StandInDock silent = new StandInDock(BROKER, newMac());
        int off = online(gone).get("dockId").asInt();
        int on = online(silent).get("dockId").asInt();
        gone.stop();
        silent.stop();
        // Publishing "1" on the broker's connection-state topic for silent's MAC makes the service
        // show it online, while nothing on the device side answers.
        SampleRows.publish("$SYS/broker/connection/" + silent.getMac() + "/state", "1".getBytes("US-ASCII"));
        // Waits until the statuses read [false,true], meaning gone is offline and silent is
        // online.
        until(() -> JSON.valueToTree(Arrays.asList(dock(admin, gone.getMac()).get("status"), dock(admin, silent.getMac()).get("status"))),
                s -> s.toString().equals("[false,true]"), 20);

        int[] ids = new int[2];
        // Schedule 0 targets the offline dock and schedule 1 the silent one, each with a single
        // upgrade item.
        for (int i = 0; i < 2; i++) {
            admin.post(S + "/create", map("name", "busy" + i + n, "startDate", DockScheduleTest.at(-1), "endDate", DockScheduleTest.at(10),
                    "tasks", Collections.singletonList(map("type", "Upgrade", "packageId", pkg)),
                    "docks", Collections.singletonList(map("dockId", i == 0 ? off : on))));
            assertEquals(201, admin.status);
            ids[i] = admin.get(S + "/get?search=name:busy" + i + n).get(0).get("dockScheduleId").asInt();
        }
        for (int id : ids) {
            approver.put(S + "/manage?action=Activate", map("dockScheduleId", id));
            assertEquals(200, approver.status);
        }
        // The silent dock's item turns Busy once its upgrade has been sent, even though no reply
        // will come.
        until(() -> JSON.valueToTree(items(admin, ids[1], on)), s -> s.asText().equals("Upgrade Busy"), 150);
        // The pause gives the schedulers time to pass again, so the checks below show a lasting
        // state and not a passing one.
        Thread.sleep(3000);
        // The offline dock's item is never sent, so it stays Pending.
        assertEquals("Upgrade Pending", items(admin, ids[0], off));
        assertEquals("Upgrade Busy", items(admin, ids[1], on));
        // A Busy item keeps its schedule from completing.
        assertFalse(schedule(admin, ids[1]).get("completed").asBoolean());
    }

    /**
     * The first schedule row found for the id, read for fields such as completed.
     */
    private static JsonNode schedule(Client client, int id) throws Exception {
        return client.get(S + "/get?search=dockScheduleId:" + id).get(0);
    }
}
