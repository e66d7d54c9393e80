/*
 * Callbacks for connect, disconnect and each received text line.
 */
package net.zenratix.network.asyncsocket;

public interface ConnectionHandler {
    void didConnect();
    void didDisconnect(Exception error);
    void didReceiveData(String data);
}
