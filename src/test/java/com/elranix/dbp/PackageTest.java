/*
 * Tests for the package service: uploading package files parsed from name_version names, replacing
 * a row on re-upload, updating the type, deleting with the active-version rule, and managing plain
 * files. The upload helper sends the file name as the file's content, so every upload is tiny and
 * distinct. Names carry a base-36 nanoTime, so searches see only this run's rows.
 */
package com.elranix.dbp;

import static com.elranix.dbp.SampleRows.first;
import static com.elranix.dbp.SampleRows.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.junit.Test;

public class PackageTest extends ServiceTest {

    /** Sends a file as the multipart parameter "file"; its content is its name. */
    static void upload(Client client, String path, String fileName) throws IOException {
        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM).addFormDataPart("file", fileName,
                RequestBody.create(MediaType.parse("application/octet-stream"), fileName)).build();
        // The upload's answer body is never read, so it is closed to free the connection.
        Response response = client.send(new Request.Builder().url(URL + path).post(body));
        client.status = response.code();
        response.body().close();
    }

    @Test
    public void uploadsUpdatesGetsAndDeletesPackages() throws Exception {
        Client admin = admin();
        String name = "pt" + Long.toString(System.nanoTime(), 36);
        // The name is split at underscores into package name, version and architecture; here the
        // version is 1.0.
        upload(admin, "/dbpservice/package/upload", name + "_1.0_all.ipk");
        assertEquals(201, admin.status);
        upload(admin, "/dbpservice/package/upload", name + "_1.1_all.ipk");
        int id10 = first(admin, "/dbpservice/package/get", "name:" + name + " AND version:1.0").get("packageId").asInt();
        int id11 = first(admin, "/dbpservice/package/get", "name:" + name + " AND version:1.1").get("packageId").asInt();
        // the same name and version again replaces the row, keeping its id
        upload(admin, "/dbpservice/package/upload", name + "_1.0_all.ipk");
        assertEquals(201, admin.status);
        // Uploading 1.0 again leaves two rows for the name, 1.0 and 1.1, and 1.0 keeps its id.
        assertEquals(2, admin.get("/dbpservice/package/get?search=name:" + name).size());
        assertEquals(id10, first(admin, "/dbpservice/package/get", "name:" + name + " AND version:1.0").get("packageId").asInt());
        assertTrue(has(admin.get("/dbpservice/package/get_date_changed?searchAfter=" + SampleRows.TODAY), "name", name));

        String update = "{\"packageId\":" + id11 + ",\"name\":\"" + name + "\",\"version\":\"1.1\",\"activeVersion\":true,"
                + "\"description\":\"test package\",\"type\":";
        admin.put("/dbpservice/package/update", update + "\"gadget\"}");
        // "gadget" is not a known type and gets 406. "key" is accepted and read back as "Key".
        assertEquals(406, admin.status);
        admin.put("/dbpservice/package/update", update + "\"key\"}");
        assertEquals(200, admin.status);
        JsonNode updated = first(admin, "/dbpservice/package/get", "packageId:" + id11);
        assertEquals("Key", updated.get("type").asText());
        assertTrue(updated.get("activeVersion").asBoolean());

        // the active version stays; another goes, and then is not found
        admin.call("DELETE", "/dbpservice/package/delete", "{\"packageId\":" + id11 + "}");
        // Version 1.1 was just set as the active version, so it cannot be deleted.
        assertEquals(403, admin.status);
        admin.call("DELETE", "/dbpservice/package/delete", "{\"packageId\":" + id10 + "}");
        assertEquals(200, admin.status);
        admin.call("DELETE", "/dbpservice/package/delete", "{\"packageId\":" + id10 + "}");
        // A second delete of the same id finds nothing, so only 1.1 remains.
        assertEquals(404, admin.status);
        assertEquals(1, admin.get("/dbpservice/package/get?search=name:" + name).size());
    }

    @Test
    public void aFileNameWithOneUnderscoreIsNameAndVersion() throws Exception {
        Client admin = admin();
        String name = "pu" + Long.toString(System.nanoTime(), 36);
        upload(admin, "/dbpservice/package/upload", name + "_2.0.ipk");
        assertEquals(201, admin.status);
        // With one underscore, everything after it becomes the version, extension included:
        // name_2.0.ipk gives "2.0.ipk".
        assertEquals("2.0.ipk", first(admin, "/dbpservice/package/get", "name:" + name).get("version").asText());
    }

    @Test
    public void uploadsListsAndDeletesFiles() throws Exception {
        Client admin = admin();
        String name = "pt" + Long.toString(System.nanoTime(), 36) + ".txt";
        upload(admin, "/dbpservice/package/upload/file", name);
        assertEquals(201, admin.status);
        assertTrue(has(admin.get("/dbpservice/package/files"), "name", name));
        admin.call("DELETE", "/dbpservice/package/files/delete", "{\"name\":\"" + name + "\"}");
        assertEquals(200, admin.status);
        assertFalse(has(admin.get("/dbpservice/package/files"), "name", name));
        admin.call("DELETE", "/dbpservice/package/files/delete", "{\"name\":\"../" + name + "\"}");
        // A name that climbs out of the files folder with "../" is refused with 406.
        assertEquals(406, admin.status);
    }
}
