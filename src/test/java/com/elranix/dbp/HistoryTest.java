/*
 * Makes the sample rows, renames a dock, creates a user and deletes it. It then reads each history
 * table through its list endpoint and asserts at least one row with the expected action for the
 * key searched. The only writes are ordinary changes made through the service endpoints.
 */
package com.elranix.dbp;

import static com.elranix.dbp.SampleRows.first;
import static com.elranix.dbp.SampleRows.q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

/** The history tables are filled by the database triggers only; the program just lists them. */
public class HistoryTest extends ServiceTest {

    /**
     * Searches history/<kind>/get for term AND historyAction:<action>, with the query passed
     * through q. It asserts 200 and a non-empty result, and the failure message names kind, term
     * and action, for example "user userId:7 INSERT".
     */
    private static JsonNode rows(Client admin, String kind, String term, String action) throws Exception {
        JsonNode rows = admin.get("/dbpservice/history/" + kind + "/get?search=" + q(term + " AND historyAction:" + action));
        assertEquals(200, admin.status);
        assertTrue(kind + " " + term + " " + action, rows.size() > 0);
        return rows;
    }

    @Test
    public void listsTheRowsThatTheTriggersWrote() throws Exception {
        Client admin = admin();
        SampleRows.make(admin);
        int dockId = SampleRows.dockId;
        admin.put("/dbpservice/dock/update", "{\"dockId\":" + dockId + ",\"name\":\"history\"}");
        // Base 36 of nanoTime keeps the user name short and unique; role 4 is the approver.
        int gone = UserTest.create(admin, "ht" + Long.toString(System.nanoTime(), 36), 4);
        // Deleting with empty roles gives both the user and user_role histories a DELETE row.
        admin.call("DELETE", "/dbpservice/user/delete", "{\"userId\":" + gone + ",\"roles\":[]}");

        rows(admin, "user", "userId:" + SampleRows.userId, "INSERT");
        rows(admin, "user", "userId:" + gone, "DELETE");
        rows(admin, "user_role", "userId:" + SampleRows.userId, "INSERT");
        rows(admin, "user_role", "userId:" + gone, "DELETE");
        rows(admin, "package", "packageId:" + SampleRows.packageId, "INSERT");
        // The UPDATE row must carry the new name "history" set above.
        assertTrue(SampleRows.has(rows(admin, "dock", "dockId:" + dockId, "UPDATE"), "name", "history"));
        rows(admin, "dock_package", "dockId:" + dockId, "INSERT");

        // Finds the schedule by its sample name, then searches its item, task and task item
        // histories by the ids found.
        int dockScheduleId = first(admin, "/dbpservice/dock/schedule/get", "name:" + SampleRows.dockSchedule)
                .get("dockScheduleId").asInt();
        rows(admin, "dock_schedule", "dockScheduleId:" + dockScheduleId, "INSERT");
        JsonNode dockItem = rows(admin, "dock_schedule_item", "dockScheduleId:" + dockScheduleId, "INSERT").get(0);
        rows(admin, "dock_task", "dockScheduleId:" + dockScheduleId, "INSERT");
        // The task item is searched by the schedule item id from the first item row.
        rows(admin, "dock_task_item", "dockScheduleItemId:" + dockItem.get("dockScheduleItemId"), "INSERT");

        rows(admin, "key", "keyId:" + SampleRows.keyId, "INSERT");
        int keyScheduleId = first(admin, "/dbpservice/key/schedule/get", "name:" + SampleRows.keySchedule)
                .get("keyScheduleId").asInt();
        rows(admin, "key_schedule", "keyScheduleId:" + keyScheduleId, "INSERT");
        JsonNode keyItem = rows(admin, "key_schedule_item", "keyScheduleId:" + keyScheduleId, "INSERT").get(0);
        rows(admin, "key_task", "keyScheduleId:" + keyScheduleId, "INSERT");
        rows(admin, "key_task_item", "keyScheduleItemId:" + keyItem.get("keyScheduleItemId"), "INSERT");
    }
}
