/*
 * Exercises the report endpoint over HTTP against the running program: every report type in every
 * format, concurrent requests, database connection use, failure answers, an unknown format and the
 * separate test-report endpoint. The static report helper posts a JSON body of type, format and
 * date range with a logged-in client and hands back the unread response. The tests compare its
 * headers and bytes with the file the program leaves in its configured local report directory. One
 * test changes live configuration fields by reflection and puts them back in a finally block,
 * because the configuration bean is shared with every other test.
 */
package com.elranix.dbp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elranix.dbp.core.utils.ConfigAttributes;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

public class ReportTest extends ServiceTest {

    /** Type, file title and report title. */
    static final String[][] TYPES = { { "Key", "Key", "Key Report" }, { "Dock", "Dock", "Dock Report" },
            { "KeySchedule", "KeySchedule", "Key Schedule Report" },
            { "DockSchedule", "DockSchedule", "Dock Schedule Report" },
            { "Activity", "UserActivity", "User Activity Report" } };
    /**
     * Each row holds the request format, the file extension and the exact Content-Type the
     * response must carry.
     */
    static final String[][] FORMATS = { { "Pdf", "pdf", "application/pdf" },
            { "Xlsx", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
            { "Csv", "csv", "text/csv" }, { "Html", "html", "text/html" } };

    /**
     * The response comes back unread, so callers can check the status and headers before they
     * consume the body.
     */
    static Response report(Client client, String type, String format, String start, String end) throws Exception {
        Map<String, String> dto = new HashMap<>();
        dto.put("type", type);
        dto.put("format", format);
        dto.put("startDate", start);
        dto.put("endDate", end);
        return client.send(new Request.Builder().url(URL + "/dbpservice/report/create").post(
                RequestBody.create(MediaType.parse("application/json"), JSON.writeValueAsString(dto))));
    }

    @Test
    public void createsEachTypeInEachFormatAndStoresItLocally() throws Exception {
        Client client = admin();
        // an activity row inside the dates: uploading a file is logged as "User uploaded file <name>"
        String name = "report-" + System.nanoTime() + ".txt";
        client.send(new Request.Builder().url(URL + "/dbpservice/package/upload/file").post(new MultipartBuilder()
                .type(MultipartBuilder.FORM).addFormDataPart("file", name,
                        RequestBody.create(MediaType.parse("text/plain"), "report")).build()));
        // The directory is read from the running program's own configuration bean, so the
        // comparison uses the place the service actually writes to.
        String store = ProgramContext.bean(ConfigAttributes.class).getReportLocalDirectory();
        for (String[] type : TYPES) {
            for (String[] format : FORMATS) {
                // The range runs from 2020 to 2099, so it includes the upload made just above.
                Response response = report(client, type[0], format[0], "2020-01-01 00:00:00", "2099-12-31 23:59:59");
                byte[] body = response.body().bytes();
                // The name joins the file title, both dates without their times, and the
                // extension; Key with Pdf gives Key-2020-01-01_2099-12-31.pdf.
                String fileName = type[1] + "-2020-01-01_2099-12-31." + format[1];
                assertEquals(type[0] + " " + format[0], 200, response.code());
                assertEquals(format[2], response.header("Content-Type"));
                assertEquals("attachment; filename=" + fileName, response.header("content-disposition"));
                // The download must equal, byte for byte, the stored file of the same name, which
                // proves each report is both kept and returned.
                assertArrayEquals(Files.readAllBytes(Paths.get(store, fileName)), body);
                String text = new String(body, StandardCharsets.UTF_8);
                if (format[1].equals("csv")) {
                    // A CSV opens with the report title followed by two empty cells.
                    assertTrue(text, text.startsWith(type[2] + ",,"));
                    // The upload row must appear in the Activity CSV and must be absent from the
                    // other four types, so the two booleans are compared rather than only
                    // asserting presence.
                    assertEquals(type[0].equals("Activity"), text.contains("admin,Created,User uploaded file " + name));
                }
                if (format[1].equals("pdf")) {
                    // PDF bytes decoded as UTF-8 still keep the ASCII %PDF header at the start.
                    assertTrue(text.startsWith("%PDF"));
                }
            }
        }
        // the same row is left out of a report whose dates end before it
        Response before = report(client, "Activity", "Csv", "2020-01-01 00:00:00", "2020-12-31 23:59:59");
        // This range ends in 2020, before the upload just made, so the uploaded name must not
        // appear.
        assertTrue(!before.body().string().contains(name));
    }

    @Test
    public void makesEachUserTheReportAskedWhenTwoAskAtOnce() throws Exception {
        Client client = admin();
        // Three threads serve ten requests, so several reports are built at the same time.
        ExecutorService users = Executors.newFixedThreadPool(3);
        try {
            List<Future<String>> reports = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                // The index wraps over the five types; i = 7 picks TYPES[2], KeySchedule.
                String[] type = TYPES[i % TYPES.length];
                // Start dates run from 2020-01-10 for i = 0 to 2020-01-19 for i = 9, so no two
                // requests are identical.
                String start = "2020-01-1" + i + " 00:00:00";
                // The task prefixes the body with the title it asked for, so each answer carries
                // its own expectation.
                reports.add(users.submit(() -> type[2] + "|" + report(client, type[0], "Csv", start, "2099-12-31 23:59:59").body().string()));
            }
            for (Future<String> report : reports) {
                // A split limit of 2 keeps any "|" inside the report text in the second part.
                String[] titleAndText = report.get().split("\\|", 2);
                // An answer built for another user's request would start with a different title.
                assertTrue(titleAndText[1], titleAndText[1].startsWith(titleAndText[0] + ",,"));
            }
        } finally {
            users.shutdown();
        }
    }

    @Test
    public void closesTheDatabaseConnectionOfEachReport() throws Exception {
        Client client = admin();
        ConfigAttributes config = ProgramContext.bean(ConfigAttributes.class);
        // The test opens its own JDBC connection with the program's datasource settings;
        // try-with-resources closes both that connection and the statement.
        try (Connection db = DriverManager.getConnection(config.getSpringDatasourceURL(), config.getSpringDatasourceUsername(),
                config.getSpringDatasourcePassword()); Statement statement = db.createStatement()) {
            // PROCESSLIST counts every connection to the current schema, including this test's
            // own.
            String count = "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE DB = DATABASE()";
            ResultSet before = statement.executeQuery(count);
            before.next();
            int connections = before.getInt(1);
            for (int i = 0; i < 5; i++) {
                assertEquals(200, report(client, "Key", "Csv", "2020-01-01 00:00:00", "2099-12-31 23:59:59").code());
            }
            ResultSet after = statement.executeQuery(count);
            after.next();
            // Fewer than three extra connections are allowed, so five reports that each left a
            // connection open would fail the check.
            assertTrue(after.getInt(1) + " connections after " + connections, after.getInt(1) < connections + 3);
        }
    }

    @Test
    public void answersAnErrorForAReportItCannotMake() throws Exception {
        Client client = admin();
        ConfigAttributes config = ProgramContext.bean(ConfigAttributes.class);
        String templates = config.getReportTemplateDirectory();
        // The password is saved as the raw field value so the finally block can put back exactly
        // what was there.
        Object password = ReflectionTestUtils.getField(config, "springDatasourcePassword");
        // A Key report is first shown to succeed with the real settings, so the later 500 answers
        // come from the changes alone.
        assertEquals(200, report(client, "Key", "Csv", "2020-01-01 00:00:00", "2099-12-31 23:59:59").code());
        // a Dock template whose query reads a table that is not there, and no Key template
        Path broken = Files.createTempDirectory("templates");
        // If the template text lacks "FROM dbp_dock " with its trailing space, the copy stays
        // unchanged and the Dock report would not fail.
        Files.write(broken.resolve("DockReport.jrxml"), new String(Files.readAllBytes(Paths.get(templates, "DockReport.jrxml")),
                StandardCharsets.UTF_8).replace("FROM dbp_dock ", "FROM dbp_nothing ").getBytes(StandardCharsets.UTF_8));
        try {
            ReflectionTestUtils.setField(config, "reportTemplateDirectory", broken.toString());
            assertEquals(500, report(client, "Dock", "Csv", "2020-01-01 00:00:00", "2099-12-31 23:59:59").code());
            assertEquals(500, report(client, "Key", "Csv", "2020-01-01 00:00:00", "2099-12-31 23:59:59").code());
            // The template directory is restored before the password is changed, so the next 500
            // comes only from the wrong password.
            ReflectionTestUtils.setField(config, "reportTemplateDirectory", templates);
            ReflectionTestUtils.setField(config, "springDatasourcePassword", "not-the-password");
            assertEquals(500, report(client, "Key", "Csv", "2020-01-01 00:00:00", "2099-12-31 23:59:59").code());
        } finally {
            // These fields are restored even when an assertion fails; otherwise later tests would
            // run against a missing template or a wrong password.
            ReflectionTestUtils.setField(config, "reportTemplateDirectory", templates);
            ReflectionTestUtils.setField(config, "springDatasourcePassword", password);
        }
    }

    @Test
    public void refusesAnUnknownFormat() throws Exception {
        // "Doc" matches no supported format, so the answer is 406 (Not Acceptable) instead of a
        // report.
        assertEquals(406, report(admin(), "Key", "Doc", "2020-01-01 00:00:00", "2020-01-02 00:00:00").code());
    }

    @Test
    public void createsATestReport() throws Exception {
        // The start is a unique marker rather than a date; the test endpoint places it in the file
        // name, which lets the test find the file.
        String start = "t" + System.nanoTime();
        Client client = admin();
        client.post("/dbpservice/test/report/create",
                "{\"type\":\"Activity\",\"format\":\"Pdf\",\"startDate\":\"" + start + "\",\"endDate\":\"end\"}");
        assertEquals(201, client.status);
        // The file sits in the pdf subfolder and is named from type and both dates; a start of t1
        // gives pdf/UserActivity_(t1_end).pdf.
        File file = new File(ProgramContext.bean(ConfigAttributes.class).getReportFileDirectory(),
                "pdf/UserActivity_(" + start + "_end).pdf");
        // ISO-8859-1 maps each byte to one character, so the header check does not depend on valid
        // UTF-8.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }
}
