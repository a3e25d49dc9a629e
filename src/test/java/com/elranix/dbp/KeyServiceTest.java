package com.elranix.dbp;

import com.fasterxml.jackson.databind.JsonNode;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.StandInKeyServer;

/** What the key tests share besides the dock tests' helpers: the key server stand-in, forms, dates. */
public abstract class KeyServiceTest extends DockServiceTest {

    protected static final int KEY_SERVER_PORT = URI.create(
            System.getenv().getOrDefault("KEY_SERVER_URL", "http://127.0.0.1:8091")).getPort();

    /** A stand-in key server on the program's key server port, serving these lines. */
    protected static StandInKeyServer keyServer(Path file, List<String> lines, String password) throws IOException {
        Files.write(file, lines, StandardCharsets.UTF_8);
        StandInKeyServer server = new StandInKeyServer(KEY_SERVER_PORT, file, "dbp", password);
        server.start();
        return server;
    }

    /** Multipart form post of text fields and one file. */
    protected static JsonNode postForm(Client client, String path, Map<String, String> fields, String file)
            throws IOException {
        MultipartBuilder form = new MultipartBuilder().type(MultipartBuilder.FORM);
        fields.forEach(form::addFormDataPart);
        form.addFormDataPart("file", "boxes.csv", RequestBody.create(MediaType.parse("text/csv"), file));
        Response response = client.send(new Request.Builder().url(URL + path).post(form.build()));
        client.status = response.code();
        return JSON.readTree(response.body().string());
    }

    /** A date as the schedules take it, minutes from now. */
    protected static String minutesFromNow(long minutes) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + minutes * 60000));
    }

    protected static String keyList(String... keyIds) {
        StringBuilder list = new StringBuilder();
        for (String keyId : keyIds) {
            list.append(list.length() == 0 ? "[" : ",").append("{\"keyId\":\"").append(keyId).append("\"}");
        }
        return list.append("]").toString();
    }

    /** Polls every 2 s until the condition holds, or fails after the given seconds. */
    protected static void await(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Waited " + seconds + " s for " + what);
            }
            Thread.sleep(2000);
        }
    }
}
