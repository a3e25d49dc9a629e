/*
 * Runs an interactive shell over an authenticated SSH ClientSession and collects its standard
 * output in an in-memory buffer. init must run before write or read, because it creates the
 * channel and the input stream they use. write sends the bytes to the shell and then reads. read
 * waits briefly for output, then returns everything buffered and empties the buffer, so each call
 * returns only output that is new since the previous one.
 */
package com.elranix.dbp.websocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.channel.ClientChannel;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;

public class SshCoreChannel implements IRemoteChannel {

    private final long defaultTimeoutSeconds = 30L;

    private final ClientSession session;

    final ByteArrayOutputStream responseStream = new ByteArrayOutputStream();

    OutputStream pipedIn = null;

    ClientChannel channel = null;

    public SshCoreChannel(ClientSession session) {
        this.session = session;
    }

    public void init() throws IOException {
        channel = session.createChannel("shell");
        // The output target is set before the channel opens, so output from the shell's start,
        // such as the banner, is captured.
        channel.setOut(responseStream);
        channel.open().verify(defaultTimeoutSeconds, TimeUnit.SECONDS);
        // The inverted input is the stream whose bytes reach the remote shell's stdin.
        pipedIn = channel.getInvertedIn();
    }

    public String write(String command) throws IOException {
        // getBytes uses the platform default charset.
        pipedIn.write(command.getBytes());
        pipedIn.flush();
        return read();
    }

    public String read() {
      // The wait ends at the first listed event or after 150 ms, whichever comes first. Slower
      // output stays in the buffer for the next read.
      channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED,
              ClientChannelEvent.STDOUT_DATA, ClientChannelEvent.STDERR_DATA,
              ClientChannelEvent.EOF), TimeUnit.MILLISECONDS.toMillis(150));

      String responseString;
      // Prepare buffer for next command; the SSH thread's writes wait until both steps are done
      synchronized (responseStream) {
        responseString = new String(responseStream.toByteArray());
        responseStream.reset();
      }
      System.out.println(responseString);

      return responseString;
    }

    public void disconnect() throws IOException {
        // The channel is null if init never ran or failed before creating it.
        if (channel != null) {
          channel.close();
        }
        if (!session.isClosed()) {
            session.close();
        }
    }

}
