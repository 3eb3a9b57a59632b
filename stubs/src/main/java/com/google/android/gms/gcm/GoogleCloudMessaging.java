// Stand-in for Google Play services' GCM client, which no package registry serves. Written from the SDK's callers.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Registers the app for push messages and tells the type of a received push intent. A
 * registration id is made from the app's package name, this device's id and the sender ids, so it
 * stays the same until the app unregisters; the next registration then gets a new one.
 */
public class GoogleCloudMessaging {

    /** Message type of an ordinary push message carrying data. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;

    private final Context context;
    /** Counts unregistrations, so an id handed out before one is not handed out again. */
    private int unregistrations = 0;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    /**
     * @param context any context of the app.
     * @return the app's single instance.
     */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @param intent a received push intent.
     * @return the intent's "message_type" extra, or {@link #MESSAGE_TYPE_MESSAGE} when it has none.
     */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        if (messageType == null) {
            return MESSAGE_TYPE_MESSAGE;
        }
        return messageType;
    }

    /**
     * Registers the app to receive messages from the given senders.
     *
     * @param senderIds the ids of the senders allowed to push to this app.
     * @return the registration id.
     * @throws IOException when no sender id is given.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        StringBuilder source = new StringBuilder(context.getPackageName());
        source.append('|').append(deviceId).append('|').append(unregistrations);
        for (String senderId : senderIds) {
            source.append('|').append(senderId);
        }
        return hash(source.toString());
    }

    /**
     * Unregisters the app: the id handed out so far is no longer handed out by {@link #register}.
     *
     * @throws IOException never in this stand-in; declared as the callers expect.
     */
    public synchronized void unregister() throws IOException {
        unregistrations++;
    }

    private static String hash(String source) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SERVICE_NOT_AVAILABLE", e);
        }
    }
}
