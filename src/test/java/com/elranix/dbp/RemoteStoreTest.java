/*
 * Tests for the remote stores, which upload with scp and delete with sftp on a local SSH host. The
 * choice of store is a field of the program's shared ConfigAttributes. Each test switches it by
 * reflection, so the running program takes the change for this test's requests. The test saves
 * each value first and puts it back in finally, so later tests keep the configured store. The
 * remote directory is read as a local path, so the tests check stored files directly on disk.
 */
package com.elranix.dbp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elranix.dbp.core.utils.ConfigAttributes;
import com.fasterxml.jackson.databind.JsonNode;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The remote stores (scp to upload, sftp to delete) against the SSH host of scripts/ssh-host.sh.
 * Only a setting chooses them, so each test sets it on the program's shared ConfigAttributes for
 * its own calls and puts it back.
 */
public class RemoteStoreTest extends ServiceTest {

    /**
     * This is the running program's own instance, not a copy, so changing a field changes what the
     * server does.
     */
    private final ConfigAttributes config = ProgramContext.bean(ConfigAttributes.class);

    @Test
    public void storesAReportRemotely() throws Exception {
        // The file name comes from the report type and its two days. Deleting it first keeps a
        // file from an earlier run from passing the check.
        Path stored = Paths.get(config.getReportRemoteDirectory(), "KeySchedule-2021-02-03_2021-02-04.pdf");
        Files.deleteIfExists(stored);
        Object preference = ReflectionTestUtils.getField(config, "reportPreference");
        ReflectionTestUtils.setField(config, "reportPreference", "remote");
        try {
            Response response = ReportTest.report(admin(), "KeySchedule", "Pdf", "2021-02-03 00:00:00", "2021-02-04 00:00:00");
            assertEquals(200, response.code());
            // The stored file must hold exactly the bytes the response returned.
            assertArrayEquals(response.body().bytes(), Files.readAllBytes(stored));
        } finally {
            ReflectionTestUtils.setField(config, "reportPreference", preference);
        }
    }

    @Test
    public void closesTheSessionWhenAnUploadOrADeleteFails() throws Exception {
        String missing = "missing" + System.nanoTime() + "_1.0.0_arm.ipk", gone = "gone" + System.nanoTime();
        Object preference = ReflectionTestUtils.getField(config, "filePreference");
        String directory = config.getFileRemoteDirectory();
        ReflectionTestUtils.setField(config, "filePreference", "remote");
        try {
            Client client = admin();
            // an upload into a folder that is not there, then the delete of a package whose file is gone
            ReflectionTestUtils.setField(config, "fileRemoteDirectory", directory + "missing" + System.nanoTime() + "/");
            assertEquals(500, upload(client, missing).code());
            // Nothing named after the failed upload may be left in the working directory.
            assertFalse(Files.exists(Paths.get(missing)));
            ReflectionTestUtils.setField(config, "fileRemoteDirectory", directory);
            assertEquals(201, upload(client, gone + "_1.0.0_arm.ipk").code());
            // The stored file is removed behind the program's back, so the sftp delete of this
            // package fails with 500.
            Files.delete(Paths.get(directory, gone + "_1.0.0_arm.ipk"));
            JsonNode found = client.get("/dbpservice/package/get?search=name:" + gone);
            client.call("DELETE", "/dbpservice/package/delete", "{\"packageId\":" + found.get(0).get("packageId") + "}");
            assertEquals(500, client.status);
            for (int i = 0; i < 20 && Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(thread -> thread.getName().startsWith("Connect thread 127.0.0.1")); i++) {
                Thread.sleep(250);
            }
            assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith("Connect thread 127.0.0.1")));
        } finally {
            ReflectionTestUtils.setField(config, "filePreference", preference);
            ReflectionTestUtils.setField(config, "fileRemoteDirectory", directory);
        }
    }

    /**
     * The content "package "+name gives each upload distinct bytes. The caller reads the status
     * from the returned response.
     */
    private static Response upload(Client client, String fileName) throws Exception {
        return client.send(new Request.Builder().url(URL + "/dbpservice/package/upload").post(new MultipartBuilder()
                .type(MultipartBuilder.FORM).addFormDataPart("file", fileName,
                        RequestBody.create(MediaType.parse("application/octet-stream"), "package " + fileName)).build()));
    }

    @Test
    public void uploadsAndDeletesAPackageRemotely() throws Exception {
        String name = "remote" + System.nanoTime();
        Path stored = Paths.get(config.getFileRemoteDirectory(), name + "_1.0.0_arm.ipk");
        Object preference = ReflectionTestUtils.getField(config, "filePreference");
        ReflectionTestUtils.setField(config, "filePreference", "remote");
        try {
            Client client = admin();
            Response upload = client.send(new Request.Builder().url(URL + "/dbpservice/package/upload").post(
                    new MultipartBuilder().type(MultipartBuilder.FORM).addFormDataPart("file", stored.getFileName().toString(),
                            RequestBody.create(MediaType.parse("application/octet-stream"), "package " + name)).build()));
            assertEquals(201, upload.code());
            // The file reached the remote directory with the exact content sent.
            assertEquals("package " + name, new String(Files.readAllBytes(stored)));

            JsonNode found = client.get("/dbpservice/package/get?search=name:" + name);
            client.call("DELETE", "/dbpservice/package/delete", "{\"packageId\":" + found.get(0).get("packageId") + "}");
            assertEquals(200, client.status);
            // After the delete, the file is gone from the remote directory and the row from the
            // database.
            assertFalse(Files.exists(stored));
            assertEquals(0, client.get("/dbpservice/package/get?search=name:" + name).size());

            // a name that leads out of the remote folder is refused, and nothing is stored
            Response outside = client.send(new Request.Builder().url(URL + "/dbpservice/package/upload").post(
                    new MultipartBuilder().type(MultipartBuilder.FORM).addFormDataPart("file", "../" + stored.getFileName(),
                            RequestBody.create(MediaType.parse("application/octet-stream"), "package " + name)).build()));
            assertEquals(406, outside.code());
            // The path is where "../"+name would land, in the parent of the remote directory. No
            // file may appear there.
            assertFalse(Files.exists(stored.getParent().resolveSibling(stored.getFileName())));
        } finally {
            // This removes any file the refused upload might have left in the parent directory.
            Files.deleteIfExists(stored.getParent().resolveSibling(stored.getFileName()));
            ReflectionTestUtils.setField(config, "filePreference", preference);
        }
    }
}
