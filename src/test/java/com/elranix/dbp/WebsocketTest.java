/*
 * Tests the service's two web sockets against a running server, and checks
 * WebsocketService.notifyAll on its own. Each socket test logs in over HTTP for a session cookie,
 * opens a Socket with it, sends JSON maps built by map, and takes the replies in arrival order
 * with next. Dock tests start a StandInDock on BROKER, then poll dock/get with await until the
 * server shows the dock's state, and act only after that. The refusal test switches a config field
 * off by reflection and turns it back on in finally.
 */
package com.elranix.dbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.websocket.WebsocketService;
import com.elranix.dbp.websocket.message.StatusMessage;
import com.fasterxml.jackson.databind.JsonNode;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import standin.StandInDock;

/** The web sockets: a dock's remote shell (/dbpservice/wssh) and the dock job notifications (/dbpservice/wsjob). */
public class WebsocketTest extends ServiceTest {

    @Test
    public void opensAShellOnTheDock() throws Exception {
        StandInDock dock = new StandInDock(BROKER, newMac());
        dock.start();
        try (Socket shell = new Socket("/dbpservice/wssh", "admin", "admin123")) {
            Client admin = admin();
            // The dockId comes from the dock's entry once the server lists it online.
            int dockId = await(admin, dock.getMac(), "status", "true").get("dockId").asInt();
            admin.post("/dbpservice/dock/refresh_ip", map("dockId", dockId));
            await(admin, dock.getMac(), "lastIp", "127.0.0.1");

            shell.send(connect(dockId));
            assertEquals("term", shell.next().path("type").asText()); // the login
            // The shell expands $((6*7)) to 42, so "dbp-42" appears only in the command's output.
            // The echo of the typed line shows "dbp-$((6*7))" instead.
            shell.send(map("type", "term", "action", "cmd", "text", base64("echo dbp-$((6*7))\n")));
            String output = "";
            // Output may come in several chunks, with at most 20 rounds. After the first message,
            // each round asks for more with a read action.
            for (int i = 0; i < 20 && !output.contains("dbp-42"); i++) {
                if (i > 0) {
                    shell.send(map("type", "term", "action", "read"));
                }
                JsonNode message = shell.next();
                assertEquals("term", message.path("type").asText());
                // Chunks are joined as text, so the marker is still found when it is split across
                // two messages.
                output += new String(Base64.getDecoder().decode(message.path("data").asText()));
            }
            assertTrue(output, output.contains("dbp-42"));
            shell.send(map("type", "disconnect"));
        } finally {
            dock.stop();
        }
    }

    @Test
    public void refusesTheShell() throws Exception {
        Client admin = admin();
        // nanoTime gives each run a fresh user name.
        String name = "shell" + System.nanoTime();
        UserTest.activeUser(name);
        try (Socket shell = new Socket("/dbpservice/wssh", name, "pw")) {
            shell.send(connect(1));
            assertStatus("SFC_SSH_FORBIDDEN", shell.next());
        }

        StandInDock dock = new StandInDock(BROKER, newMac());
        dock.start();
        // online, and its info reply handled, so that the reply cannot mark it online after it stops
        int dockId = await(admin, dock.getMac(), "distro", "ELMOS").get("dockId").asInt();
        dock.stop();
        // Confirms the server has seen the dock go offline before the shell is asked for it.
        await(admin, dock.getMac(), "status", "false");
        ConfigAttributes config = ProgramContext.bean(ConfigAttributes.class);
        try (Socket shell = new Socket("/dbpservice/wssh", "admin", "admin123")) {
            // No dock is expected to have this id.
            shell.send(connect(Integer.MAX_VALUE));
            assertStatus("SFC_UNKNOWN_DOCK", shell.next());
            shell.send(connect(dockId));
            assertStatus("SFC_DOCK_OFFLINE", shell.next());
            // The test expects the disabled setting to be reported even though the dock is also
            // offline.
            ReflectionTestUtils.setField(config, "dockRemoteShellEnabled", false);
            shell.send(connect(dockId));
            assertStatus("SFC_SSH_SHELL_DISABLED", shell.next());
        } finally {
            // Restored in finally so later tests sharing the context find the shell enabled.
            ReflectionTestUtils.setField(config, "dockRemoteShellEnabled", true);
        }
    }

    @Test
    public void sendsTheDockPackageList() throws Exception {
        StandInDock dock = new StandInDock(BROKER, newMac());
        dock.start();
        try (Socket jobs = new Socket("/dbpservice/wsjob", "admin", "admin123")) {
            // Registers this socket for user 2, the same userId that connect sends.
            jobs.send(map("type", "registration", "userId", 2));
            Client admin = admin();
            int dockId = await(admin, dock.getMac(), "status", "true").get("dockId").asInt();
            admin.post("/dbpservice/dock/refresh_package", map("dockId", dockId));
            assertEquals(200, admin.status);
            JsonNode message;
            // Other notifications may come first and are skipped. The loop ends at the pkglist for
            // this dock's MAC, or at null after 30 s without a message.
            do {
                message = jobs.next();
            } while (message != null && !("pkglist".equals(message.path("type").asText())
                    && dock.getMac().equals(message.path("dock").path("mac").asText())));
            assertNotNull("no pkglist message for " + dock.getMac(), message);
            assertEquals(dockId, message.path("dock").path("dockId").asInt());
        } finally {
            dock.stop();
        }
    }

    @Test
    public void notifiesEachSessionWhileOthersRegister() throws Exception {
        // each session that gets the message registers another one, as a browser may at that moment
        WebsocketService service = new WebsocketService();
        List<String> reached = new ArrayList<>();
        for (String id : new String[] { "a", "b", "c" }) {
            // Each proxy session returns its id from getId and null from every other method. Its
            // sendMessage records the id and adds a new session for the same user while notifyAll
            // is still running.
            service.addSessoin(2, (WebSocketSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { WebSocketSession.class }, (proxy, method, args) -> {
                        if (method.getName().equals("sendMessage")) {
                            reached.add(id);
                            service.addSessoin(2, (WebSocketSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                                    new Class<?>[] { WebSocketSession.class }, (p, m, a) -> m.getName().equals("getId") ? id + reached.size() : null));
                        }
                        return method.getName().equals("getId") ? id : null;
                    }));
        }
        service.notifyAll(new StatusMessage("SFC_OK", "ok"));
        // Sorted, so the check does not depend on the order in which sessions are reached.
        Collections.sort(reached);
        // The added sessions record nothing. So the list shows each of the first three reached
        // once, and notifyAll must finish while the set grows.
        assertEquals("[a, b, c]", reached.toString());
    }

    /** Waits until the dock with the MAC shows the value in its field (dock/get), and returns it. */
    private static JsonNode await(Client client, String mac, String field, String value) throws Exception {
        // 60 rounds, 500 ms apart, give the server about 30 s.
        for (int i = 0; i < 60; i++) {
            for (JsonNode dock : client.get("/dbpservice/dock/get")) {
                if (mac.equals(dock.path("mac").asText()) && value.equals(dock.path(field).asText())) {
                    return dock;
                }
            }
            Thread.sleep(500);
        }
        throw new AssertionError("dock " + mac + " never had " + field + " " + value);
    }

    private static Map<String, Object> connect(int dockId) {
        // Signs in to the dock with the user id that the job socket registers.
        return map("type", "connect", "userId", 2, "dockId", dockId, "username", "dbpdock", "password", "dbpdock");
    }

    private static void assertStatus(String code, JsonNode message) {
        assertEquals("status", message.path("type").asText());
        assertEquals(code, message.path("code").asText());
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    /**
     * Arguments alternate key and value, so {"a", 1} becomes a=1. An odd count fails at the last
     * key with ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** A browser's web socket: it opens with the session cookie of a login and keeps the JSON messages that come in. */
    private static class Socket extends TextWebSocketHandler implements AutoCloseable {
        private final BlockingQueue<JsonNode> received = new LinkedBlockingQueue<>();
        private final WebSocketSession session;

        Socket(String path, String username, String password) throws Exception {
            // Only the part before the first ";" is kept, the cookie's name=value, without
            // attributes such as Path.
            String cookie = new Client().send(new Request.Builder().url(URL + "/dbpservice/login")
                    .post(new FormEncodingBuilder().add("username", username).add("password", password).build()))
                    .header("Set-Cookie").split(";")[0];
            WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
            headers.add("Cookie", cookie);
            session = new StandardWebSocketClient().doHandshake(this, headers, URI.create(URL.replace("http", "ws") + path))
                    .get(10, TimeUnit.SECONDS);
        }

        @Override
        protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
            // Runs on the socket's own thread. The blocking queue hands each parsed message to the
            // test thread.
            received.add(JSON.readTree(message.getPayload()));
        }

        void send(Object message) throws IOException {
            session.sendMessage(new TextMessage(JSON.writeValueAsString(message)));
        }

        /** The next message, or null after 30 seconds. */
        JsonNode next() throws InterruptedException {
            // poll gives null when the wait runs out, and callers treat that as no message.
            return received.poll(30, TimeUnit.SECONDS);
        }

        @Override
        public void close() throws IOException {
            // Closing the session ends the socket when a try-with-resources block exits, on
            // failure too.
            session.close();
        }
    }
}
