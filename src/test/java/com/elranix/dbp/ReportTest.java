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
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ReportTest extends ServiceTest {

    /** Type, file title and report title. */
    static final String[][] TYPES = { { "Key", "Key", "Key Report" }, { "Dock", "Dock", "Dock Report" },
            { "KeySchedule", "KeySchedule", "Key Schedule Report" },
            { "DockSchedule", "DockSchedule", "Dock Schedule Report" },
            { "Activity", "UserActivity", "User Activity Report" } };
    static final String[][] FORMATS = { { "Pdf", "pdf", "application/pdf" },
            { "Xlsx", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
            { "Csv", "csv", "text/csv" }, { "Html", "html", "text/html" } };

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
        String store = ProgramContext.bean(ConfigAttributes.class).getReportLocalDirectory();
        for (String[] type : TYPES) {
            for (String[] format : FORMATS) {
                Response response = report(client, type[0], format[0], "2020-01-01 00:00:00", "2099-12-31 23:59:59");
                byte[] body = response.body().bytes();
                String fileName = type[1] + "-2020-01-01_2099-12-31." + format[1];
                assertEquals(type[0] + " " + format[0], 200, response.code());
                assertEquals(format[2], response.header("Content-Type"));
                assertEquals("attachment; filename=" + fileName, response.header("content-disposition"));
                assertArrayEquals(Files.readAllBytes(Paths.get(store, fileName)), body);
                String text = new String(body, StandardCharsets.UTF_8);
                if (format[1].equals("csv")) {
                    assertTrue(text, text.startsWith(type[2] + ",,"));
                    assertEquals(type[0].equals("Activity"), text.contains("admin,Created,User uploaded file " + name));
                }
                if (format[1].equals("pdf")) {
                    assertTrue(text.startsWith("%PDF"));
                }
            }
        }
        // the same row is left out of a report whose dates end before it
        Response before = report(client, "Activity", "Csv", "2020-01-01 00:00:00", "2020-12-31 23:59:59");
        assertTrue(!before.body().string().contains(name));
    }

    @Test
    public void refusesAnUnknownFormat() throws Exception {
        assertEquals(406, report(admin(), "Key", "Doc", "2020-01-01 00:00:00", "2020-01-02 00:00:00").code());
    }

    @Test
    public void createsATestReport() throws Exception {
        String start = "t" + System.nanoTime();
        Client client = admin();
        client.post("/dbpservice/test/report/create",
                "{\"type\":\"Activity\",\"format\":\"Pdf\",\"startDate\":\"" + start + "\",\"endDate\":\"end\"}");
        assertEquals(201, client.status);
        File file = new File(ProgramContext.bean(ConfigAttributes.class).getReportFileDirectory(),
                "pdf/UserActivity_(" + start + "_end).pdf");
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }
}
