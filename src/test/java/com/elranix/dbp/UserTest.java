/*
 * Covers user management over HTTP: create, read, update, delete, activation by a second user
 * admin, keeping two user admins, what a role-3 user may see and change, and the activity log.
 * create and activeUser are shared helpers, and SystemSettingsTest uses activeUser. Each test
 * makes unique usernames from a base-36 nanoTime, so rows from earlier runs never collide.
 */
package com.elranix.dbp;

import static com.elranix.dbp.SampleRows.TODAY;
import static com.elranix.dbp.SampleRows.first;
import static com.elranix.dbp.SampleRows.has;
import static com.elranix.dbp.SampleRows.q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

public class UserTest extends ServiceTest {

    private static String unique(String prefix) {
        // The prefix "ut" plus a base-36 timestamp gives names like "ut" followed by a dozen
        // digits and letters.
        return prefix + Long.toString(System.nanoTime(), 36);
    }

    /** Created by admin with the given role ids; suspended, as every new user is. Returns its id. */
    static int create(Client admin, String username, int... roles) throws Exception {
        // The roles array is built by hand; roles 3 and 4 give [{"roleId":3},{"roleId":4}], and no
        // roles give [].
        StringBuilder body = new StringBuilder("{\"username\":\"" + username + "\",\"email\":\"" + username
                + "@test\",\"unencryptedPassword\":\"pw\",\"roles\":[");
        for (int i = 0; i < roles.length; i++) {
            body.append(i == 0 ? "" : ",").append("{\"roleId\":").append(roles[i]).append("}");
        }
        admin.post("/dbpservice/user/create", body + "]}");
        assertEquals(201, admin.status);
        return first(admin, "/dbpservice/user/get", "username:" + username).get("userId").asInt();
    }

    /** A new user activated by the second user admin (not its creator), logged in. */
    static Client activeUser(String username, int... roles) throws Exception {
        int id = create(admin(), username, roles);
        // The activation's status is not checked here; the login below shows whether it took
        // effect.
        login("useradmin", "useradmin123").put("/dbpservice/user/manage?action=Activate", "{\"userId\":" + id + "}");
        return login(username, "pw");
    }

    @Test
    public void createsGetsUpdatesAndDeletesUsers() throws Exception {
        Client admin = admin();
        String name = unique("ut");
        int id = create(admin, name, 3);
        JsonNode user = first(admin, "/dbpservice/user/get", "userId:" + id);
        assertTrue(user.get("suspended").asBoolean());
        // validatorA on the new user must equal the id of admin, who created it.
        assertEquals(first(admin, "/dbpservice/user/get", "username:admin").get("userId"), user.get("validatorA"));
        // usernames are unique, whatever their case
        admin.post("/dbpservice/user/create", "{\"username\":\"" + name.toUpperCase()
                + "\",\"email\":\"other@test\",\"unencryptedPassword\":\"pw\"}");
        assertEquals(406, admin.status);
        assertTrue(has(admin.get("/dbpservice/user/get_role?search=3"), "username", name));
        assertTrue(has(admin.get("/dbpservice/user/get_date_changed?searchAfter=" + TODAY), "username", name));

        admin.put("/dbpservice/user/update", "{\"userId\":" + id + ",\"username\":\"" + name + "\",\"email\":\"" + name
                + "@test\",\"fullname\":\"Test User\",\"roles\":[{\"roleId\":3},{\"roleId\":4}]}");
        assertEquals(200, admin.status);
        user = first(admin, "/dbpservice/user/get", "userId:" + id);
        assertEquals("Test User", user.get("fullname").asText());
        // Both requested roles must be saved.
        assertEquals(2, user.get("roles").size());

        // DELETE carries a JSON body, so it goes through call with an empty roles list.
        admin.call("DELETE", "/dbpservice/user/delete", "{\"userId\":" + id + ",\"roles\":[]}");
        assertEquals(200, admin.status);
        assertEquals(0, admin.get("/dbpservice/user/get?search=userId:" + id).size());
    }

    @Test
    public void suspendsAndActivatesWithASecondUserAdmin() throws Exception {
        Client admin = admin();
        String name = unique("ut");
        String body = "{\"userId\":" + create(admin, name, 3) + "}";
        // A suspended user cannot log in.
        assertEquals(401, login(name, "pw").status);
        // the creator may not activate the user it made
        admin.put("/dbpservice/user/manage?action=Activate", body);
        assertEquals(403, admin.status);
        Client second = login("useradmin", "useradmin123");
        second.put("/dbpservice/user/manage?action=Activate", body);
        assertEquals(200, second.status);
        assertEquals(200, login(name, "pw").status);
        admin.put("/dbpservice/user/manage?action=Suspend", body);
        assertEquals(200, admin.status);
        assertEquals(401, login(name, "pw").status);
        // An unknown action is answered with 406.
        admin.put("/dbpservice/user/manage?action=Pause", body);
        assertEquals(406, admin.status);
    }

    @Test
    public void keepsTheLastTwoUserAdmins() throws Exception {
        Client admin = admin();
        // The new user guarantees at least three holders of role 2 before the cleanup below.
        create(admin, unique("ut"), 2);
        for (JsonNode holder : admin.get("/dbpservice/user/get_role?search=2")) {
            // Every role-2 holder except admin and useradmin is deleted, which leaves exactly two.
            if (!holder.get("username").asText().matches("admin|useradmin")) {
                admin.call("DELETE", "/dbpservice/user/delete", "{\"userId\":" + holder.get("userId") + ",\"roles\":[]}");
                assertEquals(200, admin.status);
            }
        }
        JsonNode second = first(admin, "/dbpservice/user/get", "username:useradmin");
        admin.call("DELETE", "/dbpservice/user/delete", "{\"userId\":" + second.get("userId") + ",\"roles\":[]}");
        // With only two user admins left, deleting one of them is refused.
        assertEquals(403, admin.status);
        // Dropping role 2 from useradmin by an update is refused as well.
        admin.put("/dbpservice/user/update", "{\"userId\":" + second.get("userId")
                + ",\"username\":\"useradmin\",\"email\":\"useradmin@localhost\",\"roles\":[{\"roleId\":3}]}");
        assertEquals(403, admin.status);
        assertEquals(2, admin.get("/dbpservice/user/get_role?search=2").size());
    }

    @Test
    public void aUserSeesAndChangesOnlyItself() throws Exception {
        String name = unique("ut");
        Client user = activeUser(name, 3);
        JsonNode list = user.get("/dbpservice/user/get");
        // A role-3 user's list holds only itself.
        assertEquals(1, list.size());
        assertEquals(name, list.get(0).get("username").asText());
        user.get("/dbpservice/user/get_role?search=3");
        assertEquals(403, user.status);
        // The update asks for role 2; it succeeds but only the fullname changes, and the role
        // stays REQUESTER.
        user.put("/dbpservice/user/update", "{\"userId\":" + list.get(0).get("userId") + ",\"username\":\"" + name
                + "\",\"email\":\"" + name + "@test\",\"fullname\":\"Me\",\"roles\":[{\"roleId\":2}]}");
        assertEquals(200, user.status);
        JsonNode me = user.get("/dbpservice/user/get").get(0);
        assertEquals("Me", me.get("fullname").asText());
        assertEquals("REQUESTER", me.get("roles").get(0).get("name").asText());
        assertEquals(1, me.get("roles").size());
        JsonNode admin = first(admin(), "/dbpservice/user/get", "username:admin");
        // Changing another user is refused with 403.
        user.put("/dbpservice/user/update", "{\"userId\":" + admin.get("userId") + ",\"username\":\"admin\",\"email\":\"x@test\"}");
        assertEquals(403, user.status);
    }

    @Test
    public void listsUserActivity() throws Exception {
        Client admin = admin();
        int id = create(admin, unique("ut"), 3);
        String text = "Created user with id " + id;
        int adminId = first(admin, "/dbpservice/user/get", "username:admin").get("userId").asInt();
        // Creating a user writes an activity under the creator's id with the text "Created user
        // with id" and the new id.
        assertTrue(has(admin.get("/dbpservice/user/activity/get?search=" + q("activityType:Created AND userId:" + adminId)),
                "activity", text));
        assertTrue(has(admin.get("/dbpservice/user/activity/get_date_changed?searchAfter=" + TODAY), "activity", text));
    }
}
