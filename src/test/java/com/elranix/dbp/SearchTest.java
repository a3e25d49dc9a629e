/*
 * Checks the search language of each get endpoint by counting the rows each search returns for the
 * rows SampleRows makes. counts sends the searches in order, asserts status 200 for each one and
 * returns the list sizes. Most endpoints are given a term alone, the term ANDed with a condition
 * the sample row meets, and ANDed with one it fails. A bare word with no operator must be refused.
 */
package com.elranix.dbp;

import static com.elranix.dbp.SampleRows.q;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The search parameter of the get endpoints: one term, two terms, and terms that match nothing. */
public class SearchTest extends ServiceTest {

    /**
     * Sizes come back in the same order as the searches, and a failing status names the search
     * that caused it.
     */
    private static int[] counts(Client client, String path, String... searches) throws Exception {
        int[] counts = new int[searches.length];
        for (int i = 0; i < searches.length; i++) {
            counts[i] = client.get(path + "?search=" + q(searches[i])).size();
            assertEquals(searches[i], 200, client.status);
        }
        return counts;
    }

    @Test
    public void searchesEachKind() throws Exception {
        Client admin = admin();
        SampleRows.make(admin);
        String user = "username:" + SampleRows.username, pkg = "name:" + SampleRows.pkgName;
        String dock = "mac:" + SampleRows.mac, key = "keyId:" + SampleRows.keyId, file = "activity~" + SampleRows.tag;
        // The expected counts are: the term alone finds the row, AND with a true condition still
        // finds it, AND with a false one finds nothing.
        int[] oneTwoNone = { 1, 1, 0 };

        assertArrayEquals(oneTwoNone, counts(admin, "/dbpservice/user/get",
                user, user + " AND suspended:true", user + " AND suspended:false"));
        // The OR adds the admin row for a count of 2; "~" with only the tag still finds the sample
        // user, whose id is above 1.
        assertArrayEquals(new int[] { 2, 1 }, counts(admin, "/dbpservice/user/get",
                user + " OR username:admin", "username~" + SampleRows.tag + " AND userId>1"));
        assertArrayEquals(oneTwoNone, counts(admin, "/dbpservice/user/activity/get",
                file, file + " AND activityType:Created", file + " AND activityType:Deleted"));
        assertArrayEquals(oneTwoNone, counts(admin, "/dbpservice/package/get",
                pkg, pkg + " AND version:1.0", pkg + " AND version>1.0"));
        assertArrayEquals(oneTwoNone, counts(admin, "/dbpservice/dock/get",
                dock, dock + " AND dockId:" + SampleRows.dockId, dock + " AND dockId!" + SampleRows.dockId));
        assertArrayEquals(oneTwoNone, counts(admin, "/dbpservice/key/get",
                key, key + " AND boxNumber:Temp", key + " AND version:9.9.9"));
        String dockSchedule = "name:" + SampleRows.dockSchedule, keySchedule = "name:" + SampleRows.keySchedule;
        assertArrayEquals(oneTwoNone, counts(admin, "/dbpservice/dock/schedule/get",
                dockSchedule, dockSchedule + " AND active:false", dockSchedule + " AND active:true"));
        assertArrayEquals(oneTwoNone, counts(admin, "/dbpservice/key/schedule/get",
                keySchedule, keySchedule + " AND completed:false", keySchedule + " AND completed:true"));
        // Uploading the package left an INSERT history row and no DELETE row.
        assertArrayEquals(oneTwoNone, counts(admin, "/dbpservice/history/package/get",
                pkg, pkg + " AND historyAction:INSERT", pkg + " AND historyAction:DELETE"));

        // A term without an operator and value is answered with 406.
        admin.get("/dbpservice/user/get?search=username");
        assertEquals(406, admin.status);
    }
}
