/*
 * Contract for a remote shell: init opens it first, write and read return its output, and
 * disconnect closes it.
 */
package com.elranix.dbp.websocket;

import java.io.IOException;

public interface IRemoteChannel {
    void init() throws IOException;
    String write(String command) throws IOException;
    String read() throws IOException;
    void disconnect() throws IOException;
}
