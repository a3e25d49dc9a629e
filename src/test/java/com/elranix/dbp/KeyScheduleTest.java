package com.elranix.dbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInKeyServer;

/** Key schedules: create, the gets, update, tasks and keys, manage, delete, upload. */
public class KeyScheduleTest extends KeyServiceTest {

    /**
     * nanoTime makes the prefix differ between runs, so key ids and schedule names from earlier
     * runs against the same database are not matched.
     */
    private static final String P = "S" + System.nanoTime();
    private static final String A = P + "-a", B = P + "-b", C = P + "-c";
    private static int packageId;

    @BeforeClass
    public static void keysAndPackage() throws Exception {
        // The serial is random in 1 to 2^29 (536870912), and A, B and C take serial, serial+1 and
        // serial+2.
        int serial = 1 + new Random().nextInt(1 << 29);
        List<String> lines = new ArrayList<>();
        for (String key : new String[] { A, B, C }) {
            // Each CSV line holds a key id, a serial, a box number and a version. For example, key
            // A gets box "Box"+A, which the upload test later names in its file.
            lines.add(key + "," + serial++ + ",Box" + key + ",1.0.0");
        }
        // The server is stopped once the refresh has stored the keys. The tests themselves then
        // run against the program's stored copy only.
        StandInKeyServer server = keyServer(Files.createTempFile("keys", ".csv"), lines, "dbp");
        try {
            Client admin = admin();
            admin.get("/dbpservice/key/refresh_keys");
            assertEquals(200, admin.status);
            // The returned id is kept in packageId, which upgrade() reads.
            packageId = dockPackage(admin, "kpkg" + System.nanoTime(), "2.0.1");
        } finally {
            server.stop();
        }
    }

    /**
     * The JSON is built by concatenation with no escaping, so the name must hold no quote. The
     * start is 24 hours and the end 48 hours from now. The keys and tasks arguments must already
     * be JSON arrays, for example keyList(A) and upgrade().
     */
    private static String schedule(String name, String keys, String tasks) {
        return "{\"name\":\"" + name + "\",\"description\":\"d\",\"startDate\":\"" + minutesFromNow(24 * 60)
                + "\",\"endDate\":\"" + minutesFromNow(48 * 60) + "\",\"keys\":" + keys + ",\"tasks\":" + tasks + "}";
    }

    /**
     * Reads packageId, so it is only valid after keysAndPackage has run.
     */
    private String upgrade() {
        return "[{\"type\":\"Upgrade\",\"packageId\":" + packageId + "}]";
    }

    /**
     * Keeps array order, so comparing toString() against "[A, B]" also checks order. An empty
     * array gives an empty list.
     */
    private static List<String> ids(JsonNode nodes, String field) {
        List<String> ids = new ArrayList<>();
        nodes.forEach(node -> ids.add(node.get(field).asText()));
        return ids;
    }

    @Test
    public void createsGetsChangesAndManagesASchedule() throws Exception {
        Client admin = admin();
        Client requester = user(3);
        Client approver = user(4);
        String name = P + "-one";
        admin.post("/dbpservice/key/schedule/create", schedule(name, keyList(A, B), upgrade()));
        assertEquals(201, admin.status);
        // A get answers with an array, and the unique name makes the first element the schedule
        // just created.
        JsonNode created = admin.get("/dbpservice/key/schedule/get?search=name:" + name).get(0);
        int id = created.get("keyScheduleId").asInt();
        String s = "/dbpservice/key/schedule/";

        // The gets
        String start = created.get("startDate").asText();
        assertTrue(ids(admin.get(s + "get?date=" + start), "keyScheduleId").contains("" + id));
        // Changes are searched from today because the schedule was made just now, and scheduled
        // dates from the day its start falls on.
        String today = new DateTime().toString("yyyy-MM-dd"), startDay = new DateTime(start).toString("yyyy-MM-dd");
        assertTrue(ids(admin.get(s + "get_date_changed?searchAfter=" + today), "keyScheduleId").contains("" + id));
        assertTrue(ids(admin.get(s + "get_date_scheduled?searchAfter=" + startDay), "keyScheduleId").contains("" + id));
        assertEquals(ids(admin.get(s + "get_key?search=" + id).get("keys"), "keyId").toString(), "[" + A + ", " + B + "]");
        // Before activation, key A has one item in the schedule's first task, still Pending.
        JsonNode items = admin.get(s + "get_task_details?searchSchedule=" + id + "&searchKey=" + A).get("tasks").get(0).get("taskItems");
        assertEquals(1, items.size());
        assertEquals("Pending", items.get(0).get("status").asText());
        // Key-side view: the same schedule shows up under key A.
        assertTrue(ids(admin.get("/dbpservice/key/get_schedule?search=" + A).get("schedules"), "keyScheduleId").contains("" + id));

        // Update, keys and tasks
        requester.put(s + "update", "{\"keyScheduleId\":" + id + ",\"name\":\"" + name + "-b\",\"description\":\"e\",\"startDate\":\""
                + minutesFromNow(25 * 60) + "\",\"endDate\":\"" + minutesFromNow(50 * 60) + "\"}");
        // A requester may update. The schedule is now named name+"-b", so later lookups must use
        // that name.
        assertEquals(200, requester.status);
        assertEquals("e", admin.get(s + "get?search=name:" + name + "-b").get(0).get("description").asText());
        requester.post(s + "create_keys?search=" + id, keyList(C));
        assertEquals(200, requester.status);
        requester.call("DELETE", s + "delete_keys?search=" + id, keyList(B));
        assertEquals(200, requester.status);
        // After adding C and removing B, the keys come back in the order A, C.
        assertEquals("[" + A + ", " + C + "]", ids(admin.get(s + "get_key?search=" + id).get("keys"), "keyId").toString());
        admin.post(s + "create_tasks?search=" + id, upgrade());
        assertEquals(200, admin.status);
        JsonNode tasks = admin.get(s + "get?search=keyScheduleId:" + id).get(0).get("tasks");
        // The create made one task and create_tasks added a second. The test takes the second
        // entry as the one to delete.
        assertEquals(2, tasks.size());
        admin.call("DELETE", s + "delete_tasks?search=" + id, "[{\"keyTaskId\":" + tasks.get(1).get("keyTaskId") + "}]");
        assertEquals(200, admin.status);
        assertEquals(1, admin.get(s + "get?search=keyScheduleId:" + id).get(0).get("tasks").size());

        // Manage: the approver activates, an admin suspends
        approver.put(s + "manage?action=Activate", "{\"keyScheduleId\":" + id + "}");
        assertEquals(200, approver.status);
        // Activation by the approver shows up as active=true, and the admin's Suspend sets it back
        // to false.
        assertTrue(admin.get(s + "get?search=keyScheduleId:" + id).get(0).get("active").asBoolean());
        admin.put(s + "manage?action=Suspend", "{\"keyScheduleId\":" + id + "}");
        assertEquals(200, admin.status);
        assertFalse(admin.get(s + "get?search=keyScheduleId:" + id).get(0).get("active").asBoolean());
    }

    @Test
    public void uploadMakesASchedulePerUploadAndCountsUnknownBoxesAsFailed() throws Exception {
        Client admin = admin();
        // A LinkedHashMap keeps the form fields in insertion order in the multipart body.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("name", P + "-upload");
        fields.put("start", minutesFromNow(24 * 60));
        fields.put("end", minutesFromNow(48 * 60));
        fields.put("packageId", "" + packageId);
        // The file lists one box number per line. BoxA and BoxC match keys from setup, and NoBox+P
        // matches none.
        JsonNode result = postForm(admin, "/dbpservice/key/schedule/upload", fields, "Box" + A + "\nBox" + C + "\nNoBox" + P + "\n");
        assertEquals(200, admin.status);
        // Three lines give total 3. The two known boxes succeed, and only the unknown box is
        // listed in failedItems.
        assertEquals(3, result.get("total").asInt());
        assertEquals(2, result.get("successful").asInt());
        assertEquals("[\"NoBox" + P + "\"]", result.get("failedItems").toString());
        JsonNode schedule = admin.get("/dbpservice/key/schedule/get?search=name:" + P + "-upload").get(0);
        assertEquals("[" + A + ", " + C + "]", ids(admin.get("/dbpservice/key/schedule/get_key?search="
                + schedule.get("keyScheduleId")).get("keys"), "keyId").toString());
        // The upload's packageId becomes the package of the schedule's first task.
        assertEquals(packageId, schedule.get("tasks").get(0).get("packageId").asInt());
    }

    @Test
    public void refusesWhatTheRulesForbid() throws Exception {
        Client admin = admin();
        Client requester = user(3);
        String s = "/dbpservice/key/schedule/";
        // An Install task is refused with 406.
        admin.post(s + "create", schedule(P + "-bad", keyList(A), "[{\"type\":\"Install\",\"packageId\":1}]"));
        assertEquals(406, admin.status);
        // A key id that was never refreshed gives 404.
        admin.post(s + "create", schedule(P + "-none", keyList(P + "-none"), upgrade()));
        assertEquals(404, admin.status);
        // One unknown id among known ones refuses the whole list.
        admin.post(s + "create", schedule(P + "-part", keyList(A, P + "-none"), upgrade()));
        assertEquals(404, admin.status);

        String name = P + "-rules";
        requester.post(s + "create", schedule(name, keyList(A), upgrade()));
        // A requester may create a schedule.
        assertEquals(201, requester.status);
        int id = admin.get(s + "get?search=name:" + name).get(0).get("keyScheduleId").asInt();
        JsonNode task = admin.get(s + "get?search=keyScheduleId:" + id).get(0).get("tasks").get(0).get("keyTaskId");
        // Integer.MAX_VALUE is taken as a task id that does not exist. Together with a real id,
        // the request still gets 404.
        admin.call("DELETE", s + "delete_tasks?search=" + id, "[{\"keyTaskId\":" + task + "},{\"keyTaskId\":" + Integer.MAX_VALUE + "}]");
        assertEquals(404, admin.status);
        // Only an approver activates; at least one key stays; only a completed schedule is deleted.
        requester.put(s + "manage?action=Activate", "{\"keyScheduleId\":" + id + "}");
        assertEquals(403, requester.status);
        requester.call("DELETE", s + "delete_keys?search=" + id, keyList(A));
        assertEquals(403, requester.status);
        admin.call("DELETE", s + "delete", "{\"keyScheduleId\":" + id + "}");
        assertEquals(403, admin.status);
    }

    @Test
    public void deletesOnlyTheTasksOfTheScheduleGiven() throws Exception {
        Client admin = admin();
        String s = "/dbpservice/key/schedule/";
        int[] ids = new int[2];
        for (int i = 0; i < 2; i++) {
            String name = P + "-t" + i;
            admin.post(s + "create", schedule(name, keyList(A), upgrade()));
            ids[i] = admin.get(s + "get?search=name:" + name).get(0).get("keyScheduleId").asInt();
            admin.post(s + "create_tasks?search=" + ids[i], upgrade());
        }
        JsonNode other = admin.get(s + "get?search=keyScheduleId:" + ids[1]).get(0).get("tasks").get(0);
        // The task id is real but belongs to the second schedule, so deleting it through the first
        // gives 404. The counts then show that neither schedule lost a task.
        admin.call("DELETE", s + "delete_tasks?search=" + ids[0], "[{\"keyTaskId\":" + other.get("keyTaskId") + "}]");
        assertEquals(404, admin.status);
        assertEquals(2, admin.get(s + "get?search=keyScheduleId:" + ids[0]).get(0).get("tasks").size());
        assertEquals(2, admin.get(s + "get?search=keyScheduleId:" + ids[1]).get(0).get("tasks").size());
    }

    @Test
    public void aScheduleRunningThroughTheDayAskedIsListed() throws Exception {
        Client admin = admin();
        String name = P + "-through";
        // The schedule starts in one hour and ends in 96 hours (4 days), so it covers all of the
        // day two days ahead.
        admin.post("/dbpservice/key/schedule/create", "{\"name\":\"" + name + "\",\"description\":\"d\",\"startDate\":\""
                + minutesFromNow(60) + "\",\"endDate\":\"" + minutesFromNow(96 * 60) + "\",\"keys\":" + keyList(A)
                + ",\"tasks\":" + upgrade() + "}");
        assertEquals(201, admin.status);
        // the day after tomorrow lies wholly between the schedule's start and end
        String day = URLEncoder.encode(new DateTime().plusDays(2).toString(), "UTF-8");
        assertTrue(admin.get("/dbpservice/key/schedule/get?date=" + day).toString().contains(name));
    }
}
