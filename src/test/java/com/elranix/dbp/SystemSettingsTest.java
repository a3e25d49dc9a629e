/*
 * Checks the system settings endpoints: an admin reads and changes the session timeout, a role-3
 * user gets 403, and new sessions expire after the stored timeout. Each test saves the current
 * timeout and restores it in finally, because the settings are shared by every test against the
 * running program.
 */
package com.elranix.dbp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SystemSettingsTest extends ServiceTest {

    /**
     * Only the timeout field is sent, and each update must return 200.
     */
    private static void setTimeout(Client admin, int minutes) throws Exception {
        admin.put("/dbpservice/system/update", "{\"timeout\":" + minutes + "}");
        assertEquals(200, admin.status);
    }

    @Test
    public void getsAndUpdatesTheSettings() throws Exception {
        Client admin = admin();
        int timeout = admin.get("/dbpservice/system/get").get("timeout").asInt();
        try {
            // Adding 5 guarantees a value different from the current one, so a write that did
            // nothing would fail the check.
            setTimeout(admin, timeout + 5);
            assertEquals(timeout + 5, admin.get("/dbpservice/system/get").get("timeout").asInt());
        } finally {
            setTimeout(admin, timeout);
        }
        // Role 3 is named REQUESTER, as UserTest shows, and such a user must be refused both the
        // read and the update.
        Client requester = UserTest.activeUser("st" + Long.toString(System.nanoTime(), 36), 3);
        requester.get("/dbpservice/system/get");
        assertEquals(403, requester.status);
        requester.put("/dbpservice/system/update", "{\"timeout\":1}");
        assertEquals(403, requester.status);
    }

    /** Without server.session.timeout, a new session lives as many minutes as the settings say. */
    @Test
    public void sessionsEndAfterTheTimeoutOfTheSettings() throws Exception {
        Client admin = admin();
        int timeout = admin.get("/dbpservice/system/get").get("timeout").asInt();
        try {
            // The one-minute timeout is set before the new login, so the new session takes it.
            setTimeout(admin, 1);
            Client shortLived = admin();
            shortLived.get("/dbpservice/system/get");
            assertEquals(200, shortLived.status);
            // 62 seconds exceeds the one-minute timeout with a two-second margin.
            Thread.sleep(62000);
            shortLived.get("/dbpservice/system/get");
            assertEquals(401, shortLived.status);
        } finally {
            setTimeout(admin, timeout);
        }
    }
}
