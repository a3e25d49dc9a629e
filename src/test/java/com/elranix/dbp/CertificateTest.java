/*
 * Exercises the certificate endpoints against docks brought online through the DockServiceTest
 * helpers. One test uploads Base64-encoded PEM certificates for one dock and for several at once,
 * and checks that non-certificate data is refused with 406. One asks for a CSR, checking who may
 * ask, the default key size and the stored subject. One has the dock replace its own certificate
 * and checks that the service reads back the new subject and the days remaining, both by polling
 * and through a waiting call.
 */
package com.elranix.dbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.StringReader;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Test;

import standin.StandInDock;

/** The certificate endpoints, with stand-in docks. */
public class CertificateTest extends DockServiceTest {

    /** A stand-in dock whose certificate can be replaced on the device. */
    static class Dock extends StandInDock {
        /**
         * Each Dock gets its own MAC from newMac and connects through BROKER; that MAC is what the
         * get2 searches below look up.
         */
        Dock() {
            super(BROKER, newMac());
        }

        void newCertificate(String subject) throws Exception {
            newCertificate(subject, 30);
        }

        /**
         * Replaces the dock's key pair and self-signed certificate, valid for the given days; a
         * negative count gives one already expired, as the last test relies on.
         */
        void newCertificate(String subject, int days) throws Exception {
            keyPair = newKeyPair(1024);
            certificate = selfSigned(keyPair, subject, days);
        }

        String certificatePem() throws Exception {
            return pem(certificate);
        }
    }

    /**
     * The get endpoint answers with an array of rows, each itself an array; the first element of
     * the first row is the certificate object whose fields the tests read.
     */
    private static JsonNode certificate(Client client, int dockId) throws Exception {
        return client.get("/dbpservice/certificate/get?search=dockId:" + dockId).get(0).get(0);
    }

    @Test
    public void getsAndUpdatesCertificates() throws Exception {
        Client admin = admin();
        Dock dock = new Dock();
        // Dock b exists only to receive the multi-dock update below.
        int a = online(dock).get("dockId").asInt();
        int b = online(new Dock()).get("dockId").asInt();
        // A get2 row is a pair whose second element is the dock, so the dock found by a's MAC must
        // have a's id.
        JsonNode pair = admin.get("/dbpservice/certificate/get2?search=mac:" + dock.getMac()).get(0);
        assertEquals(a, pair.get(1).get("dockId").asInt());

        dock.newCertificate("CN=next" + a);
        // The update endpoints take the PEM text Base64-encoded, while the stored
        // scheduledCertificate reads back as PEM, hence the check on its header.
        String upload = Base64.getEncoder().encodeToString(dock.certificatePem().getBytes());
        admin.put("/dbpservice/certificate/update", map("dockId", a, "scheduledCertificate", upload));
        assertEquals(200, admin.status);
        assertTrue(certificate(admin, a).get("scheduledCertificate").asText().startsWith("-----BEGIN CERTIFICATE-----\n"));

        // a dock that has not answered yet has no certificate row: updateMulti makes one, as update does
        int c = SampleRows.presence(admin, newMac());
        // Zero rows for c before updateMulti shows that the row found afterwards was made by that
        // call.
        assertEquals(0, admin.get("/dbpservice/certificate/get?search=dockId:" + c).size());
        admin.put("/dbpservice/certificate/updateMulti", map("scheduledCertificate", upload,
                "dockList", Arrays.asList(map("dockId", b), map("dockId", c))));
        assertEquals(200, admin.status);
        assertTrue(certificate(admin, b).get("scheduledCertificate").asText().startsWith("-----BEGIN CERTIFICATE-----\n"));
        // b and c received the same upload, so their stored certificates must be equal.
        assertEquals(certificate(admin, b).get("scheduledCertificate"), certificate(admin, c).get("scheduledCertificate"));

        // The text is valid Base64 but not a certificate, so the update is refused with 406
        // instead of being stored.
        admin.put("/dbpservice/certificate/update", map("dockId", a,
                "scheduledCertificate", Base64.getEncoder().encodeToString("no certificate".getBytes())));
        assertEquals(406, admin.status);
    }

    @Test
    public void theDockMakesACsrForTheSubjectAsked() throws Exception {
        Client admin = admin();
        Dock dock = new Dock();
        int id = online(dock).get("dockId").asInt();
        // only an admin has a CSR made: nothing reaches the dock for another user
        Client requester = user(3);
        // The body is dockId/strength/days/subject, slash-separated; this request and the next
        // leave the strength empty.
        requester.post("/dbpservice/certificate/get_csr", id + "//365/CN=csr" + id);
        assertEquals(403, requester.status);
        // path rather than get, so a missing csrSubject reads as null; null shows the refused
        // request left nothing behind.
        assertNull(admin.get("/dbpservice/certificate/get2?search=mac:" + dock.getMac()).get(0).get(0).path("csrSubject").textValue());
        // no RSA strength given: the default one (2048 bits), and still the subject asked
        JsonNode answer = admin.post("/dbpservice/certificate/get_csr", id + "//365/CN=csr" + id + ", O=Elranix");
        assertEquals(200, admin.status);
        assertTrue(answer.get("certificateOldCsr").asText().startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
        // Parses the returned PEM with Bouncy Castle and reads the RSA modulus, whose bit length
        // is the key strength.
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(
                new StringReader(answer.get("certificateOldCsr").asText())).readObject();
        assertEquals(2048, ((RSAPublicKey) new JcaPKCS10CertificationRequest(csr).getPublicKey()).getModulus().bitLength());
        JsonNode pair = admin.get("/dbpservice/certificate/get2?search=mac:" + dock.getMac()).get(0);
        // The subject is stored normalised: "CN=csrN, O=Elranix" as sent comes back as
        // "CN=csrN,O=Elranix", without the space.
        assertEquals("CN=csr" + id + ",O=Elranix", pair.get(0).get("csrSubject").asText());
    }

    @Test
    public void asksTheDockForItsCertificate() throws Exception {
        Client admin = admin();
        Dock dock = new Dock();
        int id = online(dock).get("dockId").asInt();
        // until polls the first lambda until the second accepts its value and returns that value;
        // here it waits for the dock's certificate row to exist before the certificate changes.
        until(() -> admin.get("/dbpservice/certificate/get?search=dockId:" + id), c -> c.size() > 0, 10);

        dock.newCertificate("CN=renewed" + id);
        // cert_test only asks the dock, and the new subject arrives later, so the test polls until
        // certificateDN changes.
        admin.post("/dbpservice/certificate/cert_test", map("dockId", id));
        assertEquals(200, admin.status);
        assertEquals("CN=renewed" + id, until(() -> certificate(admin, id),
                c -> c.get("certificateDN").asText().startsWith("CN=renewed"), 10).get("certificateDN").asText());

        dock.newCertificate("CN=again" + id);
        // cert_test/wait answers after the dock has replied, with the certificate read from it.
        JsonNode waited = admin.post("/dbpservice/certificate/cert_test/wait", map("dockId", id));
        assertEquals("CN=again" + id, waited.get("certificateDN").asText());
        // newCertificate defaults to 30 days, yet 29 are read back, so a part-day left over is not
        // counted.
        assertEquals(29, waited.get("daysRemaining").asInt());

        // a certificate that expired five days ago has -5 days left, not 5
        dock.newCertificate("CN=expired" + id, -5);
        waited = admin.post("/dbpservice/certificate/cert_test/wait", map("dockId", id));
        assertEquals("CN=expired" + id, waited.get("certificateDN").asText());
        assertEquals(-5, waited.get("daysRemaining").asInt());
    }
}
