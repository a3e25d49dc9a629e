/*
 * Runs a key upgrade end to end. A package is uploaded, a dock comes online with a key plugged in,
 * and a key schedule with one Upgrade task is created and activated. The test then polls the task
 * item until it reads Successful. Afterwards it checks that the item had waited for the dock to
 * get the package, that the schedule is completed, and that the key and dock report the new
 * version. It also checks that the dock lists the package and that the completed schedule can be
 * deleted.
 */
package com.elranix.dbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import standin.StandInDock;

/** Key schedule execution: the scheduler asks the key's dock to upgrade it, the result completes it. */
public class KeyScheduleExecutionTest extends KeyServiceTest {

    @Test
    public void upgradesAKeyOnceItsDockHasThePackage() throws Exception {
        Client admin = admin();
        Client approver = user(4);
        Random random = new Random();
        String mac = newMac();
        // The serial lies between 1 and 2^29, and its hex form is the keyId listed, so 255 gives
        // ff.
        int serial = 1 + random.nextInt(1 << 29);
        String keyId = Integer.toHexString(serial);
        String pkg = "kfw" + System.nanoTime();
        int packageId = dockPackage(admin, pkg, "2.3.4");
        StandInDock dock = new StandInDock(BROKER, mac);
        online(dock);
        dock.plugKey(serial, "1.0.0");
        // Waits up to 30 s for the plugged key's row to appear.
        await("the key", 30, () -> admin.get("/dbpservice/key/get?search=keyId:" + keyId).size() == 1);

        String s = "/dbpservice/key/schedule/";
        String name = "exec" + System.nanoTime();
        // Starts now and ends 15 minutes later, with one Upgrade task for the uploaded package.
        admin.post(s + "create", "{\"name\":\"" + name + "\",\"startDate\":\"" + minutesFromNow(0) + "\",\"endDate\":\""
                + minutesFromNow(15) + "\",\"keys\":" + keyList(keyId) + ",\"tasks\":[{\"type\":\"Upgrade\",\"packageId\":"
                + packageId + "}]}");
        assertEquals(201, admin.status);
        int id = admin.get(s + "get?search=name:" + name).get(0).get("keyScheduleId").asInt();
        approver.put(s + "manage?action=Activate", "{\"keyScheduleId\":" + id + "}");
        assertEquals(200, approver.status);

        // The dock lacks the package: the item waits for a dock schedule that installs it, then
        // the key's request goes out and its result completes the item and the schedule.
        List<String> seen = new ArrayList<>();
        // Allows up to 300 s, since the item first waits for the dock to obtain the package.
        await("the upgrade", 300, () -> {
            JsonNode item = admin.get(s + "get_task_details?searchSchedule=" + id + "&searchKey=" + keyId)
                    .get("tasks").get(0).get("taskItems").get(0);
            String status = item.get("status").asText() + ": " + item.get("statusDescription").asText();
            if (!seen.contains(status)) {
                seen.add(status);
            }
            return status.startsWith("Successful");
        });
        assertTrue(seen.toString(), seen.contains("Pending: Waiting for dock to obtain package for upgrade"));
        assertTrue(admin.get(s + "get?search=keyScheduleId:" + id).get(0).get("completed").asBoolean());
        JsonNode key = admin.get("/dbpservice/key/get?search=keyId:" + keyId).get(0);
        assertEquals("2.3.4", key.get("version").asText());
        assertEquals("1.0.0", key.get("versionOld").asText());
        // The dock itself now reports the new version for the key's serial.
        assertEquals("2.3.4", dock.keyVersion(serial));
        int dockId = admin.get("/dbpservice/dock/get?search=mac:" + mac).get(0).get("dockId").asInt();
        // The check is on the text of the whole response, for the package name as a name field.
        assertTrue(admin.get("/dbpservice/dock/get_package?search=" + dockId).toString().contains("\"name\":\"" + pkg + "\""));

        // A completed schedule may be deleted.
        admin.call("DELETE", s + "delete", "{\"keyScheduleId\":" + id + "}");
        assertEquals(200, admin.status);
        assertEquals(0, admin.get(s + "get?search=keyScheduleId:" + id).size());
    }
}
