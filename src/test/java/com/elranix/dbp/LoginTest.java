package com.elranix.dbp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Checks that an admin login opens a session and logout ends it, after which the same client gets
 * 401. A wrong password is refused with 401.
 */
public class LoginTest extends ServiceTest {

    @Test
    public void logsInAndOut() throws Exception {
        Client client = admin();
        assertEquals(200, client.status);
        client.get("/dbpservice/user/get");
        assertEquals(200, client.status);
        client.post("/dbpservice/logout", "");
        assertEquals(200, client.status);
        client.get("/dbpservice/user/get");
        assertEquals(401, client.status);
    }

    @Test
    public void refusesAWrongPassword() throws Exception {
        assertEquals(401, login("admin", "wrong").status);
    }
}
