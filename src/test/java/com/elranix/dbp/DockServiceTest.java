package com.elranix.dbp;

import com.fasterxml.jackson.databind.JsonNode;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.AfterClass;

import standin.StandInDock;

/** Shared by the dock tests: stand-in docks on the program's broker, users with one role, waiting. */
public abstract class DockServiceTest extends ServiceTest {

    protected static final String BROKER = System.getenv().getOrDefault("BROKER_URL", "tcp://127.0.0.1:1883");

    private static final List<StandInDock> started = new ArrayList<>();

    /** A MAC that no earlier run used. */
    protected static String newMac() {
        byte[] b = new byte[4];
        ThreadLocalRandom.current().nextBytes(b);
        return String.format("02:05:%02x:%02x:%02x:%02x", b[0], b[1], b[2], b[3]);
    }

    /** Starts the dock and waits until the program has it online with its distro. */
    protected static JsonNode online(StandInDock dock) throws Exception {
        dock.start();
        started.add(dock);
        Client admin = admin();
        return until(() -> dock(admin, dock.getMac()),
                d -> d != null && d.get("status").asBoolean() && !d.get("distro").isNull(), 20);
    }

    @AfterClass
    public static void stopDocks() {
        started.forEach(StandInDock::stop);
        started.clear();
    }

    protected static JsonNode dock(Client client, String mac) throws Exception {
        JsonNode docks = client.get("/dbpservice/dock/get?search=mac:" + mac);
        return docks.size() == 0 ? null : docks.get(0);
    }

    protected static JsonNode until(Callable<JsonNode> read, Predicate<JsonNode> done, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        JsonNode node = read.call();
        while (!done.test(node) && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            node = read.call();
        }
        return node;
    }

    protected static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * A logged in user with these roles (3 REQUESTER, 4 APPROVER). The program creates users
     * suspended until a second user admin activates them; with only admin here, the database
     * activates them.
     */
    protected static Client user(int... roleIds) throws Exception {
        String name = "u" + System.nanoTime();
        List<Object> roles = new ArrayList<>();
        for (int roleId : roleIds) {
            roles.add(map("roleId", roleId));
        }
        admin().post("/dbpservice/user/create", map("username", name, "email", name + "@test", "fullname", name,
                "lastname", name, "unencryptedPassword", "secret1", "roles", roles));
        String url = System.getenv().getOrDefault("SPRING_DATASOURCE_URL", "jdbc:mariadb://127.0.0.1:3306/dbp");
        try (Connection db = DriverManager.getConnection(url, "root", "");
                PreparedStatement update = db.prepareStatement("UPDATE dbp_user SET user_suspended = 0 WHERE user_username = ?")) {
            update.setString(1, name);
            update.executeUpdate();
        }
        return login(name, "secret1");
    }

    /** Uploads an (empty) package file name_version_arm.opk for ELMOS docks; returns its id. */
    protected static int dockPackage(Client admin, String name, String version) throws Exception {
        String file = name + "_" + version + "_arm.opk";
        admin.send(new Request.Builder().url(URL + "/dbpservice/package/upload").post(new MultipartBuilder()
                .type(MultipartBuilder.FORM).addFormDataPart("file", file,
                        RequestBody.create(MediaType.parse("application/octet-stream"), new byte[] {1})).build())).body().close();
        JsonNode pkg = admin.get("/dbpservice/package/get?search=name:" + name).get(0);
        admin.put("/dbpservice/package/update", map("packageId", pkg.get("packageId").asInt(), "name", name,
                "version", version, "type", "Dock", "url", pkg.get("url").asText(), "installable", true,
                "activeVersion", false, "distro", "ELMOS"));
        return pkg.get("packageId").asInt();
    }

    /** The CSR (PEM) signed by a CA of the test, as base64 of the PEM certificate that the program takes. */
    protected static String sign(String csrPem) throws Exception {
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(new java.io.StringReader(csrPem)).readObject();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair ca = generator.generateKeyPair();
        Date now = new Date();
        byte[] der = new X509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.valueOf(now.getTime()), now,
                new Date(now.getTime() + 86400000L * 30), csr.getSubject(), csr.getSubjectPublicKeyInfo())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded();
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
                + "\n-----END CERTIFICATE-----\n";
        return Base64.getEncoder().encodeToString(pem.getBytes());
    }
}
