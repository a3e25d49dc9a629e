/*
 * Drives the program's /dbpservice/test endpoints and its test/mqtt handler, then checks both
 * sides. MQTT messages published by the endpoints are captured by a subscriber on the broker.
 * Lines logged by the TestCallback logger are captured by a Logback ListAppender attached to it.
 * Each test polls against a 10-second deadline until enough has arrived, then compares the whole
 * sequence as one string, so both order and count matter. Appenders and MQTT clients are removed
 * and closed in finally.
 */
package com.elranix.dbp;

import static org.junit.Assert.assertEquals;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.msgpack.MessagePack;
import org.msgpack.packer.BufferPacker;
import org.msgpack.jackson.dataformat.MessagePackFactory;
import org.slf4j.LoggerFactory;

/** The /dbpservice/test endpoints publish on MQTT, and TestHandler logs what arrives on test/mqtt. */
public class TestEndpointsTest extends ServiceTest {

    @Test
    public void testEndpointsPublishAndTestHandlerLogs() throws Exception {
        // The cast works only when SLF4J is bound to Logback.
        Logger log = (Logger) LoggerFactory.getLogger("com.elranix.dbp.communication.test.TestCallback");
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        // The appender is started first, because a ListAppender that has not started ignores
        // events.
        logged.start();
        log.addAppender(logged);
        // MQTT callbacks add entries on the client's thread while the test thread reads them,
        // hence the copy-on-write list.
        List<String> published = new CopyOnWriteArrayList<>();
        ObjectMapper msgpack = new ObjectMapper(new MessagePackFactory());
        MqttClient listener = new MqttClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
        listener.connect();
        // Only the lua_script field of each command on this dock topic is kept, for example
        // install_manual.
        listener.subscribe("0050c284a724/in/cmd/20", (topic, message) ->
                published.add(msgpack.readTree(message.getPayload()).get("lua_script").asText()));
        // The + wildcard matches any key id, and the recorded entry includes the full topic.
        listener.subscribe("0050C284A814/in/key/+/request", (topic, message) ->
                published.add(topic + " " + msgpack.readTree(message.getPayload())));
        try {
            Client admin = admin();
            for (String path : new String[] {"publish", "docks/install", "docks/install_many", "docks/pkglist", "keys/install"}) {
                admin.get("/dbpservice/test/" + path);
                assertEquals(path, 200, admin.status);
                // The pause lets each call's messages arrive before the next call.
                Thread.sleep(300);
            }
            long end = System.currentTimeMillis() + 10000;
            // The loop stops once four messages and ten log lines have arrived, or after 10 s; the
            // exact asserts below then report what actually came.
            while ((published.size() < 4 || logged.list.size() < 10) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertEquals("[install_manual, install_manual_many, pkglist, 0050C284A814/in/key/9bcafd/request [true,526593]]",
                    published.toString());
            // The appender's list is copied before streaming because it may still be receiving
            // events.
            List<String> lines = new ArrayList<>(logged.list).stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
            assertEquals("[Array Message received, Value number 0 contains \"hello\", Value number 1 contains \"world\", "
                    + "Raw value Message received, Value contains \"hello world\", Int value Message received, Value contains 10, "
                    + "Map Message received, 2,  key 1 : hello , key 2 : world]", lines.toString());
        } finally {
            log.detachAppender(logged);
            listener.disconnect();
            listener.close();
        }
    }

    @Test
    public void aMapWithoutKeyOneIsLoggedAndTheTestClientListensOn() throws Exception {
        Logger log = (Logger) LoggerFactory.getLogger("com.elranix.dbp.communication.test.TestCallback");
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        log.addAppender(logged);
        // The map is written with the plain MessagePack API: one entry under the integer key 0.
        MessagePack msgpack = new MessagePack();
        BufferPacker map = msgpack.createBufferPacker();
        map.writeMapBegin(1);
        map.write(0);
        map.write("only");
        map.writeMapEnd();
        MqttClient publisher = new MqttClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
        publisher.connect();
        try {
            publisher.publish("test/mqtt", map.toByteArray(), 0, false);
            // The raw string sent after the map shows that the handler still processes messages
            // after that map.
            publisher.publish("test/mqtt", msgpack.write("after"), 0, false);
            long end = System.currentTimeMillis() + 10000;
            // The map lines and the two raw-value lines make five in all.
            while (logged.list.size() < 5 && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            List<String> lines = new ArrayList<>(logged.list).stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
            assertEquals("[Map Message received, 1,  key 1 : only , key 2 : null, Raw value Message received, Value contains \"after\"]",
                    lines.toString());
        } finally {
            log.detachAppender(logged);
            publisher.disconnect();
            publisher.close();
        }
    }
}
