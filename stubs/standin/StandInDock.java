package standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.msgpack.jackson.dataformat.MessagePackFactory;

/**
 * A STAND-IN for a dock (docking station), not the real device: an MQTT client that plays one dock
 * by its MAC, for runs and tests where no dock is at hand. It speaks the protocol of the server's
 * dock classes: it shows its presence with "1" (retained) on $SYS/broker/connection/MAC/state, with
 * "0" as its last will; it takes msgpack maps {args, lua_script} on MAC/in/cmd/JOB and answers each
 * with {status, reason, data, collected_results} on MAC/out/cmd/JOB, a moment later, as a dock that
 * runs the script does; it answers the server's empty ack with an empty ack.
 * <p>
 * Its answers come from its own state: the packages it was told to install (install_manual), its
 * certificate and key (a self-signed one that it makes at start, then the one given by complete_csr,
 * which must match its key), the CSR that gen_csr makes for the subject asked, its os-release and
 * the address 127.0.0.1 on its network interface (eth0 unless told otherwise).
 * <p>
 * Run: main(broker URL, MAC...), with an optional --interface=NAME. Other topics under MAC/in/ reach
 * {@link #otherMessage}.
 * <p>
 * It also plays the key plugged into it, one at a time ({@link #plugKey}, or --key=HEXSERIAL:x.y.z
 * after a MAC on the command line): the key shows itself with its notification [packedVersion]
 * (retained; the server clears it) on MAC/out/key/HEXSERIAL/notification, and answers a request
 * [true, packedVersion] on MAC/in/key/HEXSERIAL/request, a moment later, with the result [updated,
 * packedVersion] (retained) on MAC/out/key/HEXSERIAL/result, the version asked becoming its own.
 * Versions are packed as x&lt;&lt;16 | y&lt;&lt;8 | z.
 */
public class StandInDock implements MqttCallback {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Time a script takes on the dock before its answer goes out: installing a package or a
     * certificate takes a few seconds (the server's scheduler marks its items Busy only after it has
     * sent all of its commands), the other scripts about a second.
     */
    protected long replyDelayMillis(String script) {
        return script.equals("install_manual") || script.equals("complete_csr") ? 5000 : 1000;
    }

    protected final String brokerUrl;
    protected final String mac;
    protected final String interfaceName;

    /** os-release of the dock, answered to get_dock_info; null for a dock that lacks that script. */
    protected Map<String, String> osRelease = new LinkedHashMap<>();
    /** Installed packages, name to version. */
    protected final Map<String, String> packages = new LinkedHashMap<>();
    protected KeyPair keyPair;
    protected X509Certificate certificate;
    /** Key made by the last gen_csr, waiting for its certificate. */
    protected KeyPair pendingKeyPair;

    /** The key plugged into this dock (at most one): serial number to packed version. */
    protected final Map<Integer, Integer> keys = new java.util.concurrent.ConcurrentHashMap<>();

    protected MqttAsyncClient client;
    protected ScheduledExecutorService worker;

    private final ObjectMapper msgpack = new ObjectMapper(new MessagePackFactory());

    public StandInDock(String brokerUrl, String mac) {
        this(brokerUrl, mac, "eth0");
    }

    public StandInDock(String brokerUrl, String mac, String interfaceName) {
        this.brokerUrl = brokerUrl;
        this.mac = mac;
        this.interfaceName = interfaceName;
        osRelease.put("ID", "elmos");
        osRelease.put("NAME", "Elmos");
        osRelease.put("VERSION_ID", "1.4.0");
    }

    public String getMac() {
        return mac;
    }

    /** Connects, listens on MAC/in/# and shows itself online. */
    public synchronized void start() throws Exception {
        if (keyPair == null) {
            keyPair = newKeyPair(2048);
            certificate = selfSigned(keyPair, "CN=" + mac, 365);
        }
        worker = Executors.newSingleThreadScheduledExecutor();
        client = new MqttAsyncClient(brokerUrl, MqttAsyncClient.generateClientId(), new MemoryPersistence());
        client.setCallback(this);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setWill(stateTopic(), "0".getBytes(StandardCharsets.US_ASCII), 1, true);
        client.connect(options).waitForCompletion(10000);
        client.subscribe(mac + "/in/#", 1).waitForCompletion(10000);
        client.publish(stateTopic(), "1".getBytes(StandardCharsets.US_ASCII), 1, true).waitForCompletion(10000);
        logger.info("Stand-in dock " + mac + " online at " + brokerUrl);
    }

    /** Shows itself offline and disconnects. */
    public synchronized void stop() {
        if (client == null) {
            return;
        }
        try {
            worker.shutdown();
            worker.awaitTermination(5, TimeUnit.SECONDS);
            client.publish(stateTopic(), "0".getBytes(StandardCharsets.US_ASCII), 1, true).waitForCompletion(10000);
            client.disconnect().waitForCompletion(10000);
            client.close();
        } catch (Exception e) {
            logger.warn("Stand-in dock " + mac + " did not stop cleanly: " + e);
        }
        client = null;
        logger.info("Stand-in dock " + mac + " offline");
    }

    protected String stateTopic() {
        return "$SYS/broker/connection/" + mac + "/state";
    }

    protected void publish(String topic, byte[] payload) {
        try {
            client.publish(topic, payload, 0, false);
        } catch (MqttException e) {
            logger.error("Stand-in dock " + mac + " could not publish on " + topic + ": " + e);
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // MAC/in/<kind>/...
        String[] levels = topic.substring(mac.length() + 1).split("/", 3);
        if (levels.length == 3 && levels[1].equals("cmd")) {
            String job = levels[2];
            byte[] payload = message.getPayload();
            if (payload.length == 0) {
                // The server's ack of an answer: ack it back, so the server forgets the job.
                publish(mac + "/out/cmd/" + job, new byte[0]);
            } else {
                worker.schedule(() -> command(job, payload), replyDelayMillis(script(payload)), TimeUnit.MILLISECONDS);
            }
        } else {
            otherMessage(topic, message);
        }
    }

    /** Messages under MAC/in/ other than commands. */
    protected void otherMessage(String topic, MqttMessage message) {
        String[] levels = topic.substring(mac.length() + 1).split("/");
        if (levels.length == 4 && levels[1].equals("key") && levels[3].equals("request")) {
            byte[] payload = message.getPayload();
            worker.schedule(() -> keyRequest(levels[2], payload), 1000, TimeUnit.MILLISECONDS);
            return;
        }
        logger.info("Stand-in dock " + mac + " ignores " + topic);
    }

    /**
     * Plugs a key in (or sets its version): it publishes its notification. A dock holds one key, as
     * the server links one key to a dock, so a key already in it is pulled out first.
     */
    public void plugKey(int serial, String version) throws MqttException {
        for (Integer other : keys.keySet()) {
            if (other != serial) {
                unplugKey(other);
            }
        }
        keys.put(serial, packVersion(version));
        keyNotification(serial);
    }

    /** Pulls a key out: its notification, if still retained, is cleared. */
    public void unplugKey(int serial) throws MqttException {
        keys.remove(serial);
        client.publish(keyTopic(serial, "notification"), new byte[0], 1, true).waitForCompletion(10000);
    }

    /** Version of a key plugged into this dock, as x.y.z, or null. */
    public String keyVersion(int serial) {
        Integer packed = keys.get(serial);
        return packed == null ? null : (packed >> 16 & 0xff) + "." + (packed >> 8 & 0xff) + "." + (packed & 0xff);
    }

    protected void keyNotification(int serial) throws MqttException {
        try {
            client.publish(keyTopic(serial, "notification"), msgpack.writeValueAsBytes(Collections.singletonList(keys.get(serial))), 1, true)
                    .waitForCompletion(10000);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        logger.info("Stand-in dock " + mac + ": key " + Integer.toHexString(serial) + " with version " + keyVersion(serial));
    }

    /** A request for a key: [true, packedVersion] makes that version the key's own; the result tells it. */
    protected void keyRequest(String hexSerial, byte[] payload) {
        int serial = Integer.parseInt(hexSerial, 16);
        if (!keys.containsKey(serial)) {
            logger.warn("Stand-in dock " + mac + " has no key " + hexSerial + ", request not answered");
            return;
        }
        boolean updated = false;
        try {
            List<?> request = msgpack.readValue(payload, List.class);
            if (request.size() == 2 && Boolean.TRUE.equals(request.get(0)) && request.get(1) instanceof Number) {
                keys.put(serial, ((Number) request.get(1)).intValue());
                updated = true;
            }
            client.publish(keyTopic(serial, "result"), msgpack.writeValueAsBytes(java.util.Arrays.asList(updated, keys.get(serial))), 1, true);
            logger.info("Stand-in dock " + mac + ": key " + hexSerial + (updated ? " updated to " : " kept ") + keyVersion(serial));
        } catch (Exception e) {
            logger.error("Stand-in dock " + mac + " could not answer the request for key " + hexSerial + ": " + e);
        }
    }

    protected String keyTopic(int serial, String handle) {
        return mac + "/out/key/" + Integer.toHexString(serial) + "/" + handle;
    }

    /** "x.y.z" (the first three numbers found) packed as x<<16 | y<<8 | z. */
    protected static int packVersion(String version) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("(\\d+)[.](\\d+)[.](\\d+)").matcher(version);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Not a version x.y.z: " + version);
        }
        return Integer.parseInt(matcher.group(1)) << 16 | Integer.parseInt(matcher.group(2)) << 8 | Integer.parseInt(matcher.group(3));
    }

    private Map<String, Object> read(byte[] payload) throws Exception {
        return msgpack.readValue(payload, new TypeReference<HashMap<String, Object>>() {});
    }

    private String script(byte[] payload) {
        try {
            return String.valueOf(read(payload).get("lua_script"));
        } catch (Exception e) {
            return "";
        }
    }

    /** Runs one command and publishes its answer. */
    protected void command(String job, byte[] payload) {
        Map<String, Object> answer;
        try {
            Map<String, Object> cmd = read(payload);
            String script = String.valueOf(cmd.get("lua_script"));
            @SuppressWarnings("unchecked")
            Map<String, Object> args = cmd.get("args") instanceof Map ? (Map<String, Object>) cmd.get("args") : new HashMap<>();
            logger.info("Stand-in dock " + mac + " runs " + script + " for job " + job);
            answer = run(script, args);
        } catch (Exception e) {
            answer = answer(false, "Command failed: " + e, new HashMap<>(), new ArrayList<>());
        }
        try {
            publish(mac + "/out/cmd/" + job, msgpack.writeValueAsBytes(answer));
        } catch (Exception e) {
            logger.error("Stand-in dock " + mac + " could not encode its answer: " + e);
        }
    }

    protected Map<String, Object> run(String script, Map<String, Object> args) throws Exception {
        Map<String, Object> data = new LinkedHashMap<>();
        List<Map<String, Object>> results = new ArrayList<>();
        switch (script) {
            case "get_dock_info":
                if (osRelease == null) {
                    return answer(false, "Unknown lua script " + script, data, results);
                }
                data.put("dock_info", osRelease);
                return answer(true, "", data, results);

            case "get_cert_info": {
                results.add(result("cat /etc/ssl/certs/dock.crt", certificate == null ? "" : pem(certificate)));
                if (certificate == null) {
                    return answer(false, "No certificate installed", data, results);
                }
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("subject", certificate.getSubjectDN().getName());
                info.put("issuer", certificate.getIssuerDN().getName());
                info.put("not_before", opensslDate(certificate.getNotBefore()));
                info.put("not_after", opensslDate(certificate.getNotAfter()));
                info.put("serial", certificate.getSerialNumber().toString(16));
                data.put("cert_info", info);
                return answer(true, "", data, results);
            }

            case "pkglist":
                data.put("packages", new LinkedHashMap<>(packages));
                return answer(true, "", data, results);

            case "interfaces": {
                Map<String, Object> address = new LinkedHashMap<>();
                address.put("addr", "127.0.0.1");
                address.put("netmask", "255.0.0.0");
                Map<String, Object> iface = new LinkedHashMap<>();
                iface.put("name", interfaceName);
                iface.put("addresses", Collections.singletonList(address));
                data.put("interfaces", Collections.singletonList(iface));
                return answer(true, "", data, results);
            }

            case "install_manual": {
                String url = String.valueOf(args.get("pkg_url"));
                String file = url.substring(url.lastIndexOf('/') + 1);
                // name_version_rest, as the server names package files
                String[] parts = file.split("_");
                if (parts.length < 3 || parts[0].isEmpty() || parts[1].isEmpty()) {
                    results.add(result("opkg install " + url, "Unknown package '" + file + "'"));
                    return answer(false, "Could not install " + file + ": not a package file", data, results);
                }
                packages.put(parts[0], parts[1]);
                results.add(result("opkg install " + url, "Installing " + parts[0] + " (" + parts[1] + ")\nConfiguring " + parts[0] + "."));
                return answer(true, "", data, results);
            }

            case "gen_csr": {
                String subject = String.valueOf(args.get("subject"));
                int bits = args.get("rsa_strength") == null ? 2048 : Integer.parseInt(String.valueOf(args.get("rsa_strength")));
                X500Name name;
                try {
                    name = new X500Name(String.join(",", subject.replaceFirst("^/", "").split("/")));
                } catch (IllegalArgumentException e) {
                    return answer(false, "Bad subject " + subject, data, results);
                }
                KeyPair pair = newKeyPair(bits);
                ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate());
                String csr = pem(new JcaPKCS10CertificationRequestBuilder(name, pair.getPublic()).build(signer));
                pendingKeyPair = pair;
                data.put("csr", csr);
                results.add(result("openssl req -new -newkey rsa:" + bits + " -subj " + subject, csr));
                return answer(true, "", data, results);
            }

            case "complete_csr": {
                X509Certificate cert;
                try {
                    cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(String.valueOf(args.get("cert")).getBytes(StandardCharsets.US_ASCII)));
                } catch (Exception e) {
                    return answer(false, "Certificate could not be read", data, results);
                }
                KeyPair pair = pendingKeyPair != null && pendingKeyPair.getPublic().equals(cert.getPublicKey()) ? pendingKeyPair
                        : keyPair.getPublic().equals(cert.getPublicKey()) ? keyPair : null;
                if (pair == null) {
                    return answer(false, "Certificate does not match the key of the dock", data, results);
                }
                keyPair = pair;
                pendingKeyPair = null;
                certificate = cert;
                results.add(result("install certificate /etc/ssl/certs/dock.crt", cert.getSubjectDN().getName()));
                return answer(true, "", data, results);
            }

            default:
                return answer(false, "Unknown lua script " + script, data, results);
        }
    }

    protected static Map<String, Object> answer(boolean status, String reason, Map<String, Object> data,
            List<Map<String, Object>> results) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("reason", reason);
        answer.put("data", data);
        answer.put("collected_results", results);
        return answer;
    }

    protected static Map<String, Object> result(String command, String output) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("command", command);
        result.put("output", output);
        return result;
    }

    protected static KeyPair newKeyPair(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    protected static X509Certificate selfSigned(KeyPair pair, String subject, int days) throws Exception {
        X500Name name = new X500Name(subject);
        Date from = new Date(System.currentTimeMillis() - 60000);
        Date to = new Date(from.getTime() + days * 86400000L);
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate());
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(System.currentTimeMillis()), from, to, name, pair.getPublic()).build(signer));
    }

    protected static String pem(Object object) throws Exception {
        StringWriter text = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            writer.writeObject(object);
        }
        return text.toString().replace("\r\n", "\n");
    }

    /** Dates as openssl prints them, e.g. "Oct 28 12:08:01 2025 GMT". */
    protected static String opensslDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("MMM d HH:mm:ss yyyy 'GMT'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    @Override
    public void connectionLost(Throwable cause) {
        logger.warn("Stand-in dock " + mac + " lost the broker: " + cause);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /**
     * Args: broker URL, then one or more MACs; --interface=NAME names the network interface;
     * --key=HEXSERIAL:x.y.z plugs a key into the dock of the MAC before it (the last one given wins).
     */
    public static void main(String[] args) throws Exception {
        String iface = "eth0";
        List<String> rest = new ArrayList<>();
        Map<String, Integer> plugged = new LinkedHashMap<>();
        for (String arg : args) {
            if (arg.startsWith("--interface=")) {
                iface = arg.substring("--interface=".length());
            } else if (arg.startsWith("--key=")) {
                plugged.put(arg.substring("--key=".length()), rest.size() - 2);
            } else {
                rest.add(arg);
            }
        }
        if (rest.size() < 2) {
            System.err.println("usage: StandInDock BROKER_URL MAC [MAC...] [--interface=NAME]");
            System.exit(2);
        }
        List<StandInDock> docks = new ArrayList<>();
        for (String mac : rest.subList(1, rest.size())) {
            StandInDock dock = new StandInDock(rest.get(0), mac, iface);
            dock.start();
            docks.add(dock);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> docks.forEach(StandInDock::stop)));
        if (!plugged.isEmpty()) {
            // Keys are plugged in once the server has seen the docks come online.
            TimeUnit.SECONDS.sleep(3);
        }
        for (Map.Entry<String, Integer> key : plugged.entrySet()) {
            String[] serialAndVersion = key.getKey().split(":", 2);
            docks.get(Math.max(key.getValue(), 0)).plugKey(Integer.parseInt(serialAndVersion[0], 16), serialAndVersion[1]);
        }
        Thread.currentThread().join();
    }
}
