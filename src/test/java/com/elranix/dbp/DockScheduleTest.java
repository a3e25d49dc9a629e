/*
 * Drives the dock schedule endpoints over HTTP as admin, requester and approver clients, and
 * checks both the status codes and the rows read back. Each test brings docks online with online
 * or adds a presence row. It then creates a schedule whose name ends in nanoTime, so runs cannot
 * collide, and looks up its id by that name before acting on it. Because at builds times relative
 * to now, the date windows checked in the listings move with the clock.
 */
package com.elranix.dbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.joda.time.DateTime;
import org.junit.Test;

import standin.StandInDock;

/** Editing and managing dock schedules. */
public class DockScheduleTest extends DockServiceTest {

    /**
     * Base path of every schedule endpoint; each call appends its action and query.
     */
    private static final String S = "/dbpservice/dock/schedule";

    /**
     * Local wall-clock time the given number of minutes from now, in the text form the create and
     * update bodies carry; run at 10:15, at(60) gives the same day at 11:15:00. Its first ten
     * characters are the day the date listings take.
     */
    static String at(long minutesFromNow) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + minutesFromNow * 60000));
    }

    /**
     * Takes the first result of a search by id; if the search finds nothing, get(0) yields null
     * and the caller's next get throws.
     */
    private static JsonNode schedule(Client client, int id) throws Exception {
        return client.get(S + "/get?search=dockScheduleId:" + id).get(0);
    }

    /**
     * Walks one schedule through its life. The requester creates it on dock a and edits it, while
     * an admin's edit gets 403. The admin adds a task and removes it, and the requester adds dock
     * b and removes it. The approver activates the schedule and the admin suspends it. An admin
     * delete is still refused.
     */
    @Test
    public void schedulesAreCreatedEditedManagedAndRead() throws Exception {
        Client admin = admin();
        // By the role ids of user, 3 gives only the requester role and 4 only the approver role.
        Client requester = user(3);
        Client approver = user(4);
        int a = online(new StandInDock(BROKER, newMac())).get("dockId").asInt();
        int b = online(new StandInDock(BROKER, newMac())).get("dockId").asInt();
        // The nanoTime suffix makes the name unique, so the name search below finds only this
        // schedule.
        String name = "s" + System.nanoTime();
        // Starts one day ahead; the value is kept so the update can resend the same start and the
        // listings can search by its day.
        String start = at(24 * 60);

        requester.post(S + "/create", map("name", name, "description", "d", "startDate", start, "endDate", at(48 * 60),
                "tasks", Collections.singletonList(map("type", "Hostname", "hostname", "h1")),
                "docks", Collections.singletonList(map("dockId", a))));
        // Create answers 201, unlike the 200 of the other calls; the id is then found by the
        // unique name.
        assertEquals(201, requester.status);
        int id = requester.get(S + "/get?search=name:" + name).get(0).get("dockScheduleId").asInt();

        // Every field is sent again, with the name suffixed b and the end an hour later; the
        // listing checks at the end search for name + b.
        requester.put(S + "/update", map("dockScheduleId", id, "name", name + "b", "description", "d2",
                "startDate", start, "endDate", at(49 * 60)));
        assertEquals(200, requester.status);
        assertEquals(name + "b", schedule(admin, id).get("name").asText());
        // The same kind of update from the admin gets 403, so the name stays name + b.
        admin.put(S + "/update", map("dockScheduleId", id, "name", name, "startDate", start, "endDate", at(49 * 60)));
        assertEquals(403, admin.status);

        // The schedule id goes in the search parameter and the body lists the tasks to add; the
        // dock now has task h1 from create and this h2.
        admin.post(S + "/create_tasks?search=" + id, Collections.singletonList(map("type", "Hostname", "hostname", "h2")));
        assertEquals(200, admin.status);
        // Index 1 is taken to be the task just added; its single task item starts as Pending.
        JsonNode tasks = admin.get(S + "/get_task_details?searchSchedule=" + id + "&searchDock=" + a).get("tasks");
        assertEquals(2, tasks.size());
        assertEquals("Pending", tasks.get(1).get("taskItems").get(0).get("status").asText());
        // Removes the added task by its dockTaskId, which leaves one.
        admin.call("DELETE", S + "/delete_tasks?search=" + id, Collections.singletonList(map("dockTaskId", tasks.get(1).get("dockTaskId"))));
        assertEquals(200, admin.status);
        assertEquals(1, admin.get(S + "/get_task_details?searchSchedule=" + id + "&searchDock=" + a).get("tasks").size());

        // Docks are added and removed like tasks, as a list of dockId maps; get_dock counts two
        // and then one again.
        requester.post(S + "/create_docks?search=" + id, Collections.singletonList(map("dockId", b)));
        assertEquals(200, requester.status);
        assertEquals(2, admin.get(S + "/get_dock?search=" + id).get("docks").size());
        requester.call("DELETE", S + "/delete_docks?search=" + id, Collections.singletonList(map("dockId", b)));
        assertEquals(200, requester.status);
        assertEquals(1, admin.get(S + "/get_dock?search=" + id).get("docks").size());

        // The approver, who did not create the schedule, may activate it; the active flag is read
        // back from the schedule.
        approver.put(S + "/manage?action=Activate", map("dockScheduleId", id));
        assertEquals(200, approver.status);
        assertTrue(schedule(admin, id).get("active").asBoolean());
        admin.put(S + "/manage?action=Suspend", map("dockScheduleId", id));
        assertEquals(200, admin.status);
        assertFalse(schedule(admin, id).get("active").asBoolean());

        // The admin's delete of this schedule gets 403, and the schedule stays for the listings
        // below.
        admin.call("DELETE", S + "/delete", map("dockScheduleId", id));
        assertEquals(403, admin.status);

        // The yyyy-MM-dd day of the start, that is, tomorrow.
        String day = start.substring(0, 10);
        assertTrue(admin.get(S + "/get_date_scheduled?searchAfter=" + day).toString().contains(name + "b"));
        // Changed between today and tomorrow: the edits above were made today.
        assertTrue(admin.get(S + "/get_date_changed?searchAfter=" + at(0).substring(0, 10)
                + "&searchBefore=" + day).toString().contains(name + "b"));
        // Dock a belongs to no other schedule, so this one comes first in its dock-side list.
        assertEquals(id, admin.get("/dbpservice/dock/get_schedule?search=" + a).get("schedules").get(0).get("dockScheduleId").asInt());
    }

    /**
     * A user with role 4 alone cannot create a schedule. A user holding both roles creates one,
     * yet cannot activate it.
     */
    @Test
    public void theOriginalRequesterCannotActivate() throws Exception {
        // Holds both the requester and approver roles.
        Client requester = user(3, 4);
        Client approver = user(4);
        int a = online(new StandInDock(BROKER, newMac())).get("dockId").asInt();
        String name = "r" + System.nanoTime();
        approver.post(S + "/create", map("name", name, "startDate", at(60), "endDate", at(120),
                "tasks", Collections.singletonList(map("type", "Hostname", "hostname", "h")),
                "docks", Collections.singletonList(map("dockId", a))));
        assertEquals(403, approver.status);
        // This create is not checked for status; the name search that follows finds the schedule.
        requester.post(S + "/create", map("name", name, "startDate", at(60), "endDate", at(120),
                "tasks", Collections.singletonList(map("type", "Hostname", "hostname", "h")),
                "docks", Collections.singletonList(map("dockId", a))));
        int id = requester.get(S + "/get?search=name:" + name).get(0).get("dockScheduleId").asInt();
        requester.put(S + "/manage?action=Activate", map("dockScheduleId", id));
        // Refused with 403 even though this user holds role 4.
        assertEquals(403, requester.status);
    }

    /**
     * Puts two schedules on one dock, each with two tasks, then checks that task changes are
     * refused or applied as a whole.
     */
    @Test
    public void tasksChangeOnlyInTheirScheduleAndOnlyByThoseAllowed() throws Exception {
        Client admin = admin();
        Client requester = user(3);
        int a = online(new StandInDock(BROKER, newMac())).get("dockId").asInt();
        int[] ids = new int[2];
        for (int i = 0; i < 2; i++) {
            // Putting i before the nanoTime keeps the two names apart.
            String name = "t" + i + System.nanoTime();
            admin.post(S + "/create", map("name", name, "startDate", at(24 * 60), "endDate", at(48 * 60),
                    "tasks", Collections.singletonList(map("type", "Hostname", "hostname", "h1")),
                    "docks", Collections.singletonList(map("dockId", a))));
            ids[i] = admin.get(S + "/get?search=name:" + name).get(0).get("dockScheduleId").asInt();
            // Each schedule now holds h1 from create and h2 from this call.
            admin.post(S + "/create_tasks?search=" + ids[i], Collections.singletonList(map("type", "Hostname", "hostname", "h2")));
        }
        // neither admin nor approver: refused, nothing added
        requester.post(S + "/create_tasks?search=" + ids[0], Collections.singletonList(map("type", "Hostname", "hostname", "h3")));
        // With only the requester role the call gets 403.
        assertEquals(403, requester.status);
        // a task of the second schedule is not deleted through the first
        JsonNode other = schedule(admin, ids[1]).get("tasks").get(0);
        // The search names ids[0], but the task belongs to ids[1]; the result is 404.
        admin.call("DELETE", S + "/delete_tasks?search=" + ids[0], Collections.singletonList(map("dockTaskId", other.get("dockTaskId"))));
        assertEquals(404, admin.status);
        // nor is a task of its own deleted beside an id that does not exist
        JsonNode own = schedule(admin, ids[0]).get("tasks").get(0);
        // Integer.MAX_VALUE is used as a task id that no task has, and the whole request gets 404.
        admin.call("DELETE", S + "/delete_tasks?search=" + ids[0], Arrays.asList(
                map("dockTaskId", own.get("dockTaskId")), map("dockTaskId", Integer.MAX_VALUE)));
        assertEquals(404, admin.status);
        // Both schedules still hold two tasks, so the valid id in the failed request was not
        // removed.
        assertEquals(2, schedule(admin, ids[0]).get("tasks").size());
        assertEquals(2, schedule(admin, ids[1]).get("tasks").size());
    }

    /**
     * A schedule from an hour ahead to four days ahead (96 * 60 minutes) is listed by get?date for
     * a day inside it.
     */
    @Test
    public void aScheduleRunningThroughTheDayAskedIsListed() throws Exception {
        Client requester = user(3);
        int a = online(new StandInDock(BROKER, newMac())).get("dockId").asInt();
        String name = "w" + System.nanoTime();
        requester.post(S + "/create", map("name", name, "startDate", at(60), "endDate", at(96 * 60),
                "tasks", Collections.singletonList(map("type", "Hostname", "hostname", "h")),
                "docks", Collections.singletonList(map("dockId", a))));
        assertEquals(201, requester.status);
        // the day after tomorrow lies wholly between the schedule's start and end
        String day = URLEncoder.encode(new DateTime().plusDays(2).toString(), "UTF-8");
        // The check is on the text of the whole response, so the name found anywhere in it passes.
        assertTrue(requester.get(S + "/get?date=" + day).toString().contains(name));
    }

    /**
     * Creating a Certificate task for a dock without a certificate row still gives 201.
     */
    @Test
    public void aCertificateTaskSkipsADockWithNoCertificateRow() throws Exception {
        Client requester = user(3);
        // a dock that has never answered get_cert_info has no certificate row
        int a = SampleRows.presence(admin(), newMac());
        String name = "c" + System.nanoTime();
        requester.post(S + "/create", map("name", name, "startDate", at(60), "endDate", at(120),
                "tasks", Collections.singletonList(map("type", "Certificate")),
                "docks", Collections.singletonList(map("dockId", a))));
        assertEquals(201, requester.status);
    }
}
