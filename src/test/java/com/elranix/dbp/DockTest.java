package com.elranix.dbp;

import static com.elranix.dbp.SampleRows.TODAY;
import static com.elranix.dbp.SampleRows.first;
import static com.elranix.dbp.SampleRows.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

/** Docks come into being when the broker reports them connected (SampleRows.presence). */
public class DockTest extends ServiceTest {

    @Test
    public void getsUpdatesAndDeletesADock() throws Exception {
        Client admin = admin();
        String mac = SampleRows.newMac();
        int id = SampleRows.presence(admin, mac);
        JsonNode dock = first(admin, "/dbpservice/dock/get", "dockId:" + id);
        assertEquals(mac, dock.get("mac").asText());
        assertTrue(dock.get("status").asBoolean());
        assertTrue(has(admin.get("/dbpservice/dock/get_date_changed?searchAfter=" + TODAY), "mac", mac));
        assertTrue(has(admin.get("/dbpservice/dock/get_date_online?searchAfter=" + TODAY), "mac", mac));

        admin.put("/dbpservice/dock/update", "{\"dockId\":" + id + ",\"name\":\"test dock\",\"description\":\"of DockTest\"}");
        assertEquals(200, admin.status);
        dock = first(admin, "/dbpservice/dock/get", "dockId:" + id);
        assertEquals("test dock", dock.get("name").asText());
        assertEquals(mac, dock.get("mac").asText());

        admin.call("DELETE", "/dbpservice/dock/delete", "{\"dockId\":" + id + "}");
        assertEquals(200, admin.status);
        assertEquals(0, admin.get("/dbpservice/dock/get?search=dockId:" + id).size());
        admin.call("DELETE", "/dbpservice/dock/delete", "{\"dockId\":" + id + "}");
        assertEquals(404, admin.status);
    }

    @Test
    public void getsADockWithItsPackagesAndSchedules() throws Exception {
        Client admin = admin();
        SampleRows.make(admin);
        JsonNode dock = admin.get("/dbpservice/dock/get_package?search=" + SampleRows.dockId);
        assertTrue(has(dock.get("packages"), "name", SampleRows.pkgName));
        dock = admin.get("/dbpservice/dock/get_schedule?search=" + SampleRows.dockId);
        assertTrue(has(dock.get("schedules"), "name", SampleRows.dockSchedule));
        admin.get("/dbpservice/dock/get_package?search=0");
        assertEquals(404, admin.status);
    }
}
