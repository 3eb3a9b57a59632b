package com.dorvilor.websocket;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * A websocket to one URI that reports what happens on it to a {@link WebSocketListener}.
 * The listener is called on the socket's own thread.
 */
public class WebSocketClient {

    /**
     * Receives the events of a {@link WebSocketClient}.
     */
    public interface WebSocketListener {
        /**
         * The socket is open and ready to send and receive.
         */
        void onOpen();

        /**
         * A text message arrived.
         *
         * @param message the message
         */
        void onMessage(String message);

        /**
         * The socket closed.
         *
         * @param code   the close code
         * @param reason the close reason, possibly empty
         */
        void onClose(int code, String reason);

        /**
         * An error happened; a close usually follows.
         *
         * @param ex the error
         */
        void onError(Exception ex);
    }

    private final URI uri;
    private final WebSocketListener listener;
    private org.java_websocket.client.WebSocketClient client;

    /**
     * @param uri      the ws:// or wss:// address
     * @param listener receives the socket's events
     */
    public WebSocketClient(URI uri, WebSocketListener listener) {
        this.uri = uri;
        this.listener = listener;
    }

    /**
     * Creates the socket for the URI. Call before {@link #connect()}.
     */
    public void initialize() {
        client = new org.java_websocket.client.WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onOpen();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                listener.onClose(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                listener.onError(ex);
            }
        };
    }

    /**
     * Starts connecting in the background; returns at once.
     */
    public void connect() {
        client.connect();
    }

    /**
     * Sends a text message; the socket must be open.
     *
     * @param message the message
     */
    public void send(String message) {
        client.send(message);
    }

    /**
     * Starts closing the socket.
     */
    public void close() {
        client.close();
    }

    /**
     * @return true while the socket is open
     */
    public boolean isOpen() {
        return client != null && client.isOpen();
    }
}
