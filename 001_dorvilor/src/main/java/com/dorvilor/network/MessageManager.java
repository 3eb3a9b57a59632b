package com.dorvilor.network;

/**
 * The websocket channel between this device and the editor, as the service hands it out.
 * Implemented by {@link ArtisanMessageManager}.
 */
public interface MessageManager {

    /**
     * Opens the socket to the message host.
     */
    void connect();

    /**
     * Closes the socket; no reconnect follows.
     */
    void stopWebSocket();

    /**
     * @return true while the socket is open
     */
    boolean isConnected();

    /**
     * Sends one text message over the socket.
     *
     * @param message the message, usually JSON
     */
    void sendMessage(String message);
}
