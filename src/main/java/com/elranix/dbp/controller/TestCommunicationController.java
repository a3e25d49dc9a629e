/*
 * Serves test HTTP endpoints under /dbpservice/test. Most of them build a fixed payload, pack it
 * as MessagePack and publish it once over MQTT, and one checks roles and renders a PDF report.
 * Every MQTT handler takes the same path: file persistence in the configured backup directory, a
 * clean-session client with a freshly generated id, connect, publish at QoS 0, then disconnect and
 * close. The report handler drives the injected filler and exporter in a fixed order: set
 * template, compile, set parameters, fill, then pass the filler's JasperPrint to the exporter.
 * Failures other than the permission and file-name checks are logged or printed rather than
 * thrown, so callers still get the declared status.
 */
package com.elranix.dbp.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elranix.dbp.core.exceptions.NotAcceptableException;
import com.elranix.dbp.core.exceptions.NotPermittedException;
import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.core.utils.SimpleReportExporter;
import com.elranix.dbp.core.utils.SimpleReportFiller;
import com.elranix.dbp.core.validate.ValidateReport;
import com.elranix.dbp.persistence.dto.ReportDto;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.msgpack.MessagePack;
import org.msgpack.jackson.dataformat.MessagePackFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(value = "/dbpservice/test")
public class TestCommunicationController {
    /**
     * Named after the runtime class, so log lines from a subclass carry the subclass name.
     */
    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Supplies the broker URL and backup directory for every MQTT handler, and is passed through
     * to report compilation and export.
     */
    @Autowired
    ConfigAttributes configAttributes;

    /**
     * testReport stores a template name and parameters on this injected object before filling and
     * then reads its JasperPrint, so those calls must stay in that order.
     */
    @Autowired
    SimpleReportFiller reportFiller;

    @Autowired
    SimpleReportExporter reportExporter;

    /**
     * Publishes a key-update request for one fixed device and serial. An MQTT or packing failure
     * is only logged, so the caller still receives 200.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/keys/install")
    @ResponseStatus(HttpStatus.OK)
    public void testKeyInstall(){
        logger.info("Constructing test key update message");
        Map<String, Object> msgMap = new HashMap<String, Object>();
        List<Object> msgArr = new ArrayList<Object>();
        // Per convertVersion, "8.9.1" becomes 8<<16 | 9<<8 | 1 = 526593.
        int intVersion = convertVersion("8.9.1");

        msgMap.put("should_update", true);
        msgMap.put("version", intVersion);

        // The payload sent is the two-element array [true, 526593], so the receiver reads the flag
        // and version by position, not by key.
        msgArr.add(true);
        msgArr.add(intVersion);

        MessagePack msgpack = new MessagePack();
        // Paho keeps in-flight message state in files under this directory.
        MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(configAttributes.getBrokerBackupDirectory());
        MqttConnectOptions conOpt = new MqttConnectOptions();
        // A clean session starts without stored subscriptions or queued messages from an earlier
        // session.
        conOpt.setCleanSession(true);
        try {
            // generateClientId gives a new id per request, so concurrent calls do not collide; an
            // MQTT broker drops an older connection that reuses an id.
            MqttClient client = new MqttClient(configAttributes.getBrokerUrl(),
                    MqttClient.generateClientId(), dataStore);
            client.connect(conOpt);

            try {
                byte[] raw = msgpack.write(msgArr);
                MqttMessage message = new MqttMessage(raw);
                // QoS 0 is sent at most once with no acknowledgement, so a dock that is offline
                // misses the message.
                message.setQos(0);
                String dockMac = "0050C284A814";
                int serial = 10210045;
                // Serial 10210045 is 9bcafd in hex, giving the topic
                // 0050C284A814/in/key/9bcafd/request. toHexString writes lower-case digits with no
                // leading zeros.
                String topic = dockMac + "/in/key/" + Integer.toHexString(serial) + "/request";
                logger.info("Publishing message on topic : " + topic);
                client.publish(topic, message);
                logger.info("Message sent to dock");

            } catch(IOException e) {
                logger.warn("Could not construct map message for message pack");
            } finally {
                client.disconnect();
                client.close();
            }
        } catch (MqttException e) {
            logger.error("Client could not be created for publishing cmd");
        }
    }

    // Packs a "major.minor.patch" version string into one int, one byte each for minor and patch
    private Integer convertVersion(String stringVersion) {
        String dot = ".";
        int firstIndex = 0;
        // Starts at the first dot, so the first pass reads the major part from index 0 up to it.
        int lastIndex = stringVersion.indexOf(dot);
        int length = stringVersion.length();
        List<Integer> numbers = new ArrayList<>();
        // For "8.9.1", pass 0 reads 8. Pass 1 reads 9, then everything after the second dot as the
        // patch, 1. Pass 2 reads that last segment again. Only the first three entries of numbers
        // are used below.
        for (int iterator = 0; iterator <= 2; iterator ++) {
            if (iterator == 1) {
                // With fewer than two dots, indexOf yields -1 and substring throws
                // StringIndexOutOfBoundsException; "8.9" fails here in pass 1. Non-numeric parts
                // throw NumberFormatException. Neither exception is caught.
                Integer value = Integer.parseInt(stringVersion.substring(firstIndex, lastIndex));
                numbers.add(value);
                firstIndex = lastIndex + 1;
                lastIndex = length;
                value = Integer.parseInt(stringVersion.substring(firstIndex, lastIndex));
                numbers.add(value);
            } else {
                Integer value = Integer.parseInt(stringVersion.substring(firstIndex, lastIndex));
                numbers.add(value);
                firstIndex = lastIndex + 1;
                lastIndex = stringVersion.indexOf(dot, firstIndex);
            }
        }
        Integer intVersion = 0;
        // Major sits in bits 16 and up. Minor and patch must be 0..255 to stay inside their byte:
        // 8.9.1 gives 524288 + 2304 + 1 = 526593.
        intVersion = intVersion | (numbers.get(0)<<16 | numbers.get(1)<<8 | numbers.get(2));
        return intVersion;
    }


    /**
     * Asks the dock on a fixed command topic to run the install_manual script, with a package URL
     * in args.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/docks/install")
    @ResponseStatus(HttpStatus.OK)
    public void testInstall(){
        // Create pkg map
        Map<String, String> pkgMap = new HashMap<String, String>();
        pkgMap.put("pkg_url", "http://pkgrepo.example/integration_tests/test-pkg_2.0.0-g4_arm.opk");
        // The second put replaces the first under the same key, so the published args hold only
        // the 1.0.0 package URL.
        pkgMap.put("pkg_url", "http://pkgrepo.example/integration_tests/test-pkg_1.0.0-g4_arm.opk");

        // Create message map
        Map<String, Object> srcMap = new HashMap<String, Object>();
        srcMap.put("args", pkgMap);
        srcMap.put("lua_script", "install_manual");

        MessagePack msgpack = new MessagePack();
        MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(configAttributes.getBrokerBackupDirectory());
        MqttConnectOptions conOpt = new MqttConnectOptions();
        conOpt.setCleanSession(true);
        try {
            MqttClient client = new MqttClient(configAttributes.getBrokerUrl(),
                    MqttClient.generateClientId(), dataStore);
            client.connect(conOpt);

            try {
                // Jackson with the MessagePack factory encodes the nested maps as MessagePack maps
                // keyed by strings: {args: {pkg_url: ...}, lua_script: install_manual}.
                ObjectMapper objectMapper = new ObjectMapper(new MessagePackFactory());
                // HashMap iteration order, and so the encoded key order, is unspecified, so the
                // receiver must look keys up by name.
                byte[] bytes = objectMapper.writeValueAsBytes(srcMap);

                MqttMessage message = new MqttMessage(bytes);
                message.setQos(0);
                client.publish("0050c284a724/in/cmd/20", message);
                logger.info("Message sent to dock");

            } catch(IOException e) {
                logger.warn("Could not construct map message for message pack");
            } finally {
                client.disconnect();
                client.close();
            }
        } catch (MqttException e) {
            logger.error("Client could not be created for publishing install cmd");
        }
    }

    /**
     * Same flow as testInstall, but args carries a pkg_urls list so that several packages go in
     * one install_manual_many command. List order is kept in the encoded array.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/docks/install_many")
    @ResponseStatus(HttpStatus.OK)
    public void testInstallMany(){
        // Create pkg map
        List<String> packages = new ArrayList<>();
        packages.add("http://pkgrepo.example/v4/arm/zeromq_4.1.2-g4_arm.opk");
        packages.add("http://pkgrepo.example/integration_tests/test-pkg_1.0.0-g4_arm.opk");
        Map<String, List<String>> pkgMap = new HashMap<>();
        pkgMap.put("pkg_urls", packages);

        // Create message map
        Map<String, Object> srcMap = new HashMap<String, Object>();
        srcMap.put("args", pkgMap);
        srcMap.put("lua_script", "install_manual_many");

        MessagePack msgpack = new MessagePack();
        MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(configAttributes.getBrokerBackupDirectory());
        MqttConnectOptions conOpt = new MqttConnectOptions();
        conOpt.setCleanSession(true);
        try {
            MqttClient client = new MqttClient(configAttributes.getBrokerUrl(),
                    MqttClient.generateClientId(), dataStore);
            client.connect(conOpt);

            try {
                ObjectMapper objectMapper = new ObjectMapper(new MessagePackFactory());
                byte[] bytes = objectMapper.writeValueAsBytes(srcMap);

                MqttMessage message = new MqttMessage(bytes);
                message.setQos(0);
                client.publish("0050c284a724/in/cmd/20", message);
                logger.info("Message sent to dock");

            } catch(IOException e) {
                logger.warn("Could not construct map message for message pack");
            } finally {
                client.disconnect();
                client.close();
            }
        } catch (MqttException e) {
            logger.error("Client could not be created for publishing install cmd");
        }
    }


    @RequestMapping(method = RequestMethod.GET, value = "/docks/pkglist")
    @ResponseStatus(HttpStatus.OK)
    public void testPkglist() {
        // Create message map
        Map<String, Object> srcMap = new HashMap<String, Object>();
        // Jackson writes null map values by default, so args is sent as a MessagePack nil and the
        // key is still present.
        srcMap.put("args", null);
        srcMap.put("lua_script", "pkglist");

        MessagePack msgpack = new MessagePack();
        MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(configAttributes.getBrokerBackupDirectory());
        MqttConnectOptions conOpt = new MqttConnectOptions();
        conOpt.setCleanSession(true);
        try {
            MqttClient client = new MqttClient(configAttributes.getBrokerUrl(),
                    MqttClient.generateClientId(), dataStore);
            client.connect(conOpt);

            try {
                ObjectMapper objectMapper = new ObjectMapper(new MessagePackFactory());
                byte[] bytes = objectMapper.writeValueAsBytes(srcMap);

                MqttMessage message = new MqttMessage(bytes);
                message.setQos(0);
                client.publish("0050c284a724/in/cmd/20", message);
                logger.info("Message sent to dock");

            } catch(IOException e) {
                logger.warn("Could not construct map message for message pack");
            } finally {
                client.disconnect();
                client.close();
            }
        } catch (MqttException e) {
            logger.error("Client could not be created for publishing pkglist cmd");

        }
    }

    /**
     * Publishes four separate messages on one connection to test/mqtt: a string array, a string,
     * an int and an Integer-keyed map, each packed with MessagePack.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/publish")
    @ResponseStatus(HttpStatus.OK)
    public void testMqtt() {
        // Create a test array
        List<String> srcArray = new ArrayList<>();
        srcArray.add("hello");
        srcArray.add("world");
        // Create test string
        String srcString = "hello world";
        // Create test number
        int srcInt = 10;
        // Create test map
        HashMap<Integer, String> srcMap = new HashMap<Integer, String>();
        srcMap.put(0,  "hello");
        srcMap.put(1,  "world");

        MessagePack msgpack = new MessagePack();
        MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(configAttributes.getBrokerBackupDirectory());
        MqttConnectOptions conOpt = new MqttConnectOptions();
        conOpt.setCleanSession(true);
        try {
            MqttClient client = new MqttClient(configAttributes.getBrokerUrl(),
                    MqttClient.generateClientId(), dataStore);
            client.connect(conOpt);

            // Each payload has its own try, so a packing failure skips only that message. An
            // MqttException from any publish jumps to the outer catch, and the remaining messages
            // are not sent.
            try {
                byte[] raw = msgpack.write(srcArray);
                MqttMessage message = new MqttMessage(raw);
                message.setQos(0);
                client.publish("test/mqtt", message);
            } catch(IOException e) {
                logger.info("Could not construct array message for message pack");
            }
            try {
                byte[] raw = msgpack.write(srcString);
                MqttMessage message = new MqttMessage(raw);
                message.setQos(0);
                client.publish("test/mqtt", message);
            } catch (IOException e) {
                logger.info("Could not construct string message for message pack");
            }

            try {
                byte[] raw = msgpack.write(srcInt);
                MqttMessage message = new MqttMessage(raw);
                message.setQos(0);
                client.publish("test/mqtt", message);
            } catch (IOException e) {
                logger.info("Could not construct int message for message pack");
            }

            try {
                // The map is keyed by integers, so its MessagePack keys are the ints 0 and 1, not
                // strings.
                byte[] raw = msgpack.write(srcMap);
                MqttMessage message = new MqttMessage(raw);
                message.setQos(0);
                client.publish("test/mqtt", message);
            } catch (IOException e) {
                logger.info("Could not construct map message for message pack");
            }
            client.disconnect();
            client.close();

        } catch (MqttException e) {
            logger.info("Client could not be created for publishing");

        }

    }

    /**
     * Returns 201 once the checks pass, even if export later fails.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/report/create")
    @ResponseStatus(HttpStatus.CREATED)
    public void testReport(@RequestBody ReportDto dto) {
        ValidateReport validateReport = new ValidateReport();
        validateReport.checkReportCreate(dto);

        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        // SimpleGrantedAuthority compares by its authority string, so contains matches granted
        // role names exactly, case included.
        SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
        SimpleGrantedAuthority userAdminAuthority = new SimpleGrantedAuthority("USER_ADMIN");
        SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
        SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");

        // getType must be non-null. Activity, in any letter case, needs ADMIN or USER_ADMIN; every
        // other type needs ADMIN, REQUESTER or APPROVER. A caller with only REQUESTER asking for
        // activity gets NotPermittedException.
        if (dto.getType().equalsIgnoreCase("Activity")){
            if (!(authentication.getAuthorities().contains(adminAuthority) ||
                    authentication.getAuthorities().contains(userAdminAuthority))) {
                logger.error("User does not have permission to create User activity report");
                throw new NotPermittedException("User does not have permission to create User activity report");
            }
        } else {
            if (!(authentication.getAuthorities().contains(adminAuthority) ||
                    authentication.getAuthorities().contains(requesterAuthority) ||
                    authentication.getAuthorities().contains(approverAuthority))) {
                logger.error("User does not have permission to create Schedule report");
                throw new NotPermittedException("User does not have permission to create User Schedule report");
            }
        }
        logger.info("User has permission to create report, creating now");

        // Every type uses the same activity template and fixed parameters; only the output name
        // depends on the request.
        reportFiller.setReportFileName("UserActivityTemplate.jrxml");
        reportFiller.compileReport(configAttributes);

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("ReportTitle", "User Activity Report Test");
        parameters.put("Author", "Admin");
        parameters.put("Type", "Created");
        parameters.put("Activity", "Created a user");

        reportFiller.setParameters(parameters);

        reportFiller.fillReport();

        // The dates are spliced in as given. A start of a/b and an end of c give
        // UserActivity_(a/b_c).pdf, whose last path element b_c).pdf differs from the whole name,
        // so it is rejected below.
        String outputName = "UserActivity_("+dto.getStartDate()+"_"+dto.getEndDate()+").pdf";
        if (!isPlainFileName(outputName)) {
            logger.error("Report dates cannot be used in a file name");
            throw new NotAcceptableException("Report dates cannot be used in a file name");
        }

        // Export errors are printed and swallowed, so the response stays 201 Created.
        try {
            reportExporter.setJasperPrint(reportFiller.getJasperPrint());
            reportExporter.exportToPdf(outputName, "admin", configAttributes);
            logger.info(dto.getType() + " Report Created");
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * True only when the name is a single path element. getFileName keeps the last element, which
     * equals the whole string only when there is no separator. A root path yields null. A string
     * the platform cannot parse raises InvalidPathException, which returns false.
     */
    private boolean isPlainFileName(String name) {
        try {
            Path fileName = Paths.get(name).getFileName();
            return fileName != null && fileName.toString().equals(name);
        } catch (InvalidPathException e) {
            return false;
        }
    }

}
