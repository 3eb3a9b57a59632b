package com.dorvilor.network;

/**
 * Something that can send a message to the editor over the websocket.
 */
public interface ArtisanMessageListener {

    /**
     * Sends one text message over the socket.
     *
     * @param message the message, usually JSON
     */
    void sendMessage(String message);
}
