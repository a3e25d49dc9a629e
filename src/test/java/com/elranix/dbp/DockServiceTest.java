/*
 * Shared base for the dock tests. It starts StandInDock instances on BROKER, waits for the program
 * to report them, polls reads until a condition holds, builds request bodies, makes users, uploads
 * dock packages and signs certificate requests. Every dock started through online goes into a
 * static list that stopDocks empties after each test class, so docks started any other way are not
 * stopped here.
 */
package com.elranix.dbp;

import com.fasterxml.jackson.databind.JsonNode;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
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

    /**
     * Docks started by online in the current class; shared by all its tests and emptied once after
     * the class.
     */
    private static final List<StandInDock> started = new ArrayList<>();

    /** Starts the dock and waits until the program has it online with its distro. */
    protected static JsonNode online(StandInDock dock) throws Exception {
        dock.start();
        // Added only after start returns, so a dock whose start throws is not stopped later.
        started.add(dock);
        Client admin = admin();
        // Polls for up to 20 s until the row exists with status true and a distro set. It returns
        // the last read either way, which may be null or offline if time runs out.
        return until(() -> dock(admin, dock.getMac()),
                d -> d != null && d.get("status").asBoolean() && !d.get("distro").isNull(), 20);
    }

    @AfterClass
    public static void stopDocks() {
        started.forEach(StandInDock::stop);
        started.clear();
    }

    /**
     * First dock row matching the mac, or null when there is none; online waits past that null.
     */
    protected static JsonNode dock(Client client, String mac) throws Exception {
        JsonNode docks = client.get("/dbpservice/dock/get?search=mac:" + mac);
        return docks.size() == 0 ? null : docks.get(0);
    }

    /**
     * Reads once, then every 500 ms until done holds or the deadline passes, and returns the last
     * node either way, so a timeout shows up as a failing assert on the result. seconds * 1000L is
     * computed in long. done must accept whatever read returns, null included.
     */
    protected static JsonNode until(Callable<JsonNode> read, Predicate<JsonNode> done, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        JsonNode node = read.call();
        while (!done.test(node) && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            node = read.call();
        }
        return node;
    }

    /**
     * Turns alternating key and value arguments into a map, so map("a", 1, "b", 2) gives {a=1,
     * b=2}. An odd count throws ArrayIndexOutOfBoundsException, a non-String key throws
     * ClassCastException, and a repeated key keeps its last value.
     */
    protected static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** A logged in user with these roles (3 REQUESTER, 4 APPROVER), activated by the second user admin. */
    protected static Client user(int... roleIds) throws Exception {
        // nanoTime gives each call a fresh user name.
        return UserTest.activeUser("u" + System.nanoTime(), roleIds);
    }

    /** Uploads an (empty) package file name_version_arm.opk for ELMOS docks; returns its id. */
    protected static int dockPackage(Client admin, String name, String version) throws Exception {
        // Name p and version 1.0 give p_1.0_arm.opk; the uploaded body is a single byte.
        String file = name + "_" + version + "_arm.opk";
        admin.send(new Request.Builder().url(URL + "/dbpservice/package/upload").post(new MultipartBuilder()
                .type(MultipartBuilder.FORM).addFormDataPart("file", file,
                        RequestBody.create(MediaType.parse("application/octet-stream"), new byte[] {1})).build())).body().close();
        // Found by name after the upload; the update then sets version, type, distro and
        // installable, and keeps the url the upload assigned.
        JsonNode pkg = admin.get("/dbpservice/package/get?search=name:" + name).get(0);
        admin.put("/dbpservice/package/update", map("packageId", pkg.get("packageId").asInt(), "name", name,
                "version", version, "type", "Dock", "url", pkg.get("url").asText(), "installable", true,
                "activeVersion", false, "distro", "ELMOS"));
        return pkg.get("packageId").asInt();
    }

    /** The CSR (PEM) signed by a CA of the test, as base64 of the PEM certificate that the program takes. */
    protected static String sign(String csrPem) throws Exception {
        // The PEM must hold a PKCS#10 request, since anything else fails the cast.
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(new java.io.StringReader(csrPem)).readObject();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // Each call makes a new CA key pair, so certificates from two calls are signed by
        // different keys; the key pair is not kept.
        KeyPair ca = generator.generateKeyPair();
        Date now = new Date();
        // The serial is the current time in ms, validity runs from now for 30 days, the subject
        // and public key come from the CSR, and the issuer is CN=Test CA.
        byte[] der = new X509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.valueOf(now.getTime()), now,
                new Date(now.getTime() + 86400000L * 30), csr.getSubject(), csr.getSubjectPublicKeyInfo())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded();
        // The DER is wrapped in base64 lines of 64 characters under PEM headers, and the whole PEM
        // text is then base64-encoded again.
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
                + "\n-----END CERTIFICATE-----\n";
        return Base64.getEncoder().encodeToString(pem.getBytes());
    }
}
