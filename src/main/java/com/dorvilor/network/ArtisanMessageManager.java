/*
 * Keeps a websocket open for messaging. connect reads the stored device id, then builds the socket
 * URL from configuration, state and network status and opens it. The WebSocketListener callbacks
 * keep the connected flag, show connection notifications, route each incoming command to an
 * executor class found by name, and schedule delayed reconnects after a close. The device id is
 * persisted as JSON in the storage directory: it is read before each open and written when the
 * first message supplies it. As a BroadcastReceiver, the class also turns analytics broadcasts
 * into event messages sent over the same socket.
 */
package com.dorvilor.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.exceptions.PropertyBuildException;
import com.dorvilor.storage.StorageApi;
import com.dorvilor.messages.ArtisanMessage;
import com.dorvilor.messages.CommandExecutor;
import com.dorvilor.messages.OutboundMessageManager;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanStopEditModeEvent;
import com.dorvilor.ui.NotificationHelper;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.websocket.WebSocketClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the web socket connection used for Artisan messaging
 */
public class ArtisanMessageManager extends BroadcastReceiver implements WebSocketClient.WebSocketListener,
        ArtisanMessageListener {

    private WebSocketClient socket;
    private IArtisanService service;
    private Context context;
    /**
     * Counts reopen attempts since the last connect() or onOpen. The delayed reopen gives up once
     * this reaches 3.
     */
    private int reconnectAttempts = 0;
    private StorageApi fileManager;
    /**
     * Set by connect and cleared by either stop method. It is checked both when onClose schedules
     * a retry and again when the delayed retry runs, so a stop in between cancels it.
     */
    private boolean shouldReconnect;
    /**
     * Set in onOpen and cleared in onClose. It is the only gate sendMessage checks.
     */
    private boolean connected;

    /**
     * The context and file manager are taken from the service once. No socket exists until connect
     * is called.
     */
    public ArtisanMessageManager(IArtisanService service) {
        this.service = service;
        this.context = service.getContext();
        fileManager = service.getFileManager();
        connected = false;
    }

    /**
     * Starts the message manager and opens a new socket for Artisan messaging.
     */
    public final void connect() {

        // Resetting the count gives a fresh connect all three retries, even if an earlier session
        // used them up.
        reconnectAttempts = 0;
        shouldReconnect = true;
        openWebSocket();
    }

    /**
     * Returns true if the socket is open.
     *
     * @return boolean true if socket is open, false otherwise
     */
    public final boolean isConnected() {
        return connected;
    }

    /**
     * Sends a message over the socket if it is open.
     */
    @Override
    public final void sendMessage(String message) {
        // While closed, the message is logged and dropped; nothing is queued for later.
        if (connected) {
            socket.send(message);
        } else {
            ArtisanDebug.d("", "Socket Is Closed. Can't Send Message");
        }
    }

    private void openWebSocket() {

        //First Read A file In Internal Storage To Get Device Id
        String deviceInfoFilePath = getDeviceIdFilePath();

        // When the file is missing or unreadable, the state's device id is left as it was. The URL
        // then carries deviceId only if the state already had one.
        if (fileManager.fileExists(deviceInfoFilePath)) {
            String deviceJsonFromFile = fileManager.readFile(deviceInfoFilePath);
            ArtisanDebug.d("", String.format("FilePath for DeviceId:%s", deviceInfoFilePath));
            ArtisanDebug.d("", String.format("Content from DeviceId File:%s", deviceJsonFromFile));
            try {
                JSONObject jsonObject = new JSONObject(deviceJsonFromFile);
                // A missing deviceId key makes getString throw JSONException, which the catch
                // below logs, leaving the state unchanged.
                String possibleDeviceId = jsonObject.getString("deviceId");
                if (possibleDeviceId != null) {
                    service.getState().setDeviceId(possibleDeviceId);
                    ArtisanDebug.d("", String.format("Got DeviceId/CanvasSocketId from file: %s",
                            possibleDeviceId));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                ArtisanDebug.e("", String.format("Exception in Serializing DeviceId JSON:%s",
                        ex.getLocalizedMessage()));
            }
        } else {
            ArtisanDebug.e("", String.format("Unable To find device Id in path:%s", deviceInfoFilePath));
        }

        ArtisanDebug.d("", "Starting Up Web Socket");

        String socketUrlStr = "";
        ArtisanConfiguration config = service.getConfiguration();
        ArtisanState state = service.getState();

        // Only the scheme and authority of the message URL are kept, because path() replaces the
        // path with /ms. The parameters are then appended URL-encoded, giving for example
        // <base>/ms?userId=..&appId=..&version=..&deviceSdkVersion=2.2.3&type=APP-Android&deviceId=..&ns=2.
        Uri.Builder builder = Uri.parse(config.buildMessageUrl("")).buildUpon();
        builder.path("/ms");
        builder.appendQueryParameter("userId", state.getUserId());
        builder.appendQueryParameter("appId", config.getAppId());
        builder.appendQueryParameter("version", config.getVersion());
        builder.appendQueryParameter("deviceSdkVersion", "2.2.3");
        builder.appendQueryParameter("type", "APP-Android");
        String deviceId = state.getDeviceId();
        // On a first run with no stored id, the parameter is omitted and onMessage adopts the id
        // from the first incoming message.
        if (deviceId != null) {
            builder.appendQueryParameter("deviceId", deviceId);
        }

        if (this.context != null) {
            builder.appendQueryParameter("ns", String.format("%d", getNetworkStatus()));
        }
        socketUrlStr = builder.build().toString();
        ArtisanDebug.d("", "Web Socket URL String: " + socketUrlStr);

        try {
            // Each open creates a new client and replaces the socket field. A malformed URL is
            // only logged, and no connection attempt is made.
            socket = new WebSocketClient(new URI(socketUrlStr), this);
            socket.initialize();
            socket.connect();
        } catch (URISyntaxException ex) {
            ArtisanDebug.e("", String.format("Error creating URI from urlString: %s", socketUrlStr));
        }
    }

    // 0 = no connection, 1 = mobile connected, 2 = wifi connecting or connected
    private int getNetworkStatus() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service, the status is reported as 0.
        if (connectivityManager == null) {
            return 0;
        }
        int status = 0;
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Mobile is checked first, so when both mobile and wifi are connected the result is 1, not
        // 2.
        if (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
            status = 1;
        } else if (wifiInfo != null && (wifiInfo.getState() == NetworkInfo.State.CONNECTING
                || wifiInfo.getState() == NetworkInfo.State.CONNECTED)) {
            status = 2;
        }
        return status;
    }

    /**
     * Closes the socket and waits until it has disconnected.
     */
    public final void stopWebSocketAndWait() {
        shutdownWebSocket(true);
    }

    /**
     * Disconnect the socket, previously established with {@link #connect()}.
     * No reconnect is attempted after this.
     */
    public final void stopWebSocket() {
        shutdownWebSocket(false);
    }

    private void shutdownWebSocket(boolean waitForDisconnect) {

        ArtisanDebug.d("Shutting Down Web Socket");
        // This is cleared before close so that the resulting onClose schedules no retry, and any
        // retry already posted exits on its shouldReconnect check.
        shouldReconnect = false;
        if (socket != null) {
            socket.close();
        }

        if (waitForDisconnect && socket != null) {
            // Polls every 100 ms, blocking the calling thread until isOpen turns false. An
            // interrupt is only logged and the wait continues.
            while (socket.isOpen()) {
                try {
                    ArtisanDebug.d("Waiting for Web Socket to disconnect");
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ArtisanDebug.e("MessageManager", "Interrupted while waiting for socket to Disconnect", ex);
                }
            }
        }

    }

    private String getDeviceIdFilePath() {
        // The result is the storage directory, then the platform separator, then DeviceInfo.json.
        // Reads and writes share this path.
        StringBuilder pathBuilder = new StringBuilder(fileManager.getStorageDirectory());
        pathBuilder.append(File.separator).append("DeviceInfo.json");
        return pathBuilder.toString();
    }

    /**
     * Message Received after connection has been successfully established. At this point the
     * connection is ready to send and receive messages.
     */
    @Override
    public final void onOpen() {
        // Zeroing the count here means each later drop gets a fresh set of three retries.
        connected = true;
        reconnectAttempts = 0;
        // framework drawable resource id
        new NotificationHelper(context).showConnectionNotification(17301611, "Click to Logout");
        ArtisanDebug.d("", "Socket Connection has been established");
    }

    /**
     * Message Received After A Message Has Been Received From Server.
     */
    @Override
    @SuppressWarnings("TryWithIdenticalCatches")
    public final void onMessage(String message) {

        String command = null;

        try {
            //Parse Into POJO.
            ArtisanMessage messageObj = new ObjectMapper().readValue(message, ArtisanMessage.class);
            command = messageObj.getCommand();
            // Only when the state has no device id yet is the id from the message adopted and
            // written to the file. Later messages never overwrite it.
            if (service.getState().getDeviceId() == null) {
                String deviceId = messageObj.getDeviceId();
                ArtisanState state = service.getState();
                state.setDeviceId(deviceId);
                writeDeviceId(state);
            }

            if (command != null) {
                // Only the first character is upper-cased. Example: command "login" maps to
                // com.dorvilor.messages.commands.LoginARImpl.
                char[] commandArr = command.toCharArray();
                commandArr[0] = command.toUpperCase(Locale.US).charAt(0);
                String commandClass = new String(commandArr);
                String fullName = String.format("%s.%sARImpl", "com.dorvilor.messages.commands", commandClass);

                // Look up the command executor class by name
                CommandExecutor executor = null;
                // An unknown command makes forName throw ClassNotFoundException, which is logged
                // with the command name below.
                Class<?> clazz = Class.forName(fullName);
                // The class needs an accessible no-argument constructor; otherwise
                // InstantiationException or IllegalAccessException is thrown and caught below.
                Object o = clazz.newInstance();
                if (o instanceof CommandExecutor) {
                    executor = (CommandExecutor) o;
                    ArtisanDebug.d("", String.format("Got Executor: %s Command:%s", fullName, command));
                } else {
                    ArtisanDebug.e("", String.format("Class for %s is not a command executor", command));
                }

                //Set The Service & Execute
                executor.setService(service);
                // setService runs before execute so the executor can reach the service while it
                // handles the message.
                executor.execute(messageObj);
            }

        } catch (JsonMappingException ex) {
            // JsonMappingException and JsonParseException are Jackson subtypes of IOException, so
            // their catches must come before the IOException catch to compile. Each catch only
            // logs, and the socket stays open for later messages.
            ArtisanDebug.e("", "JSONMappingException: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
            ArtisanDebug.e("", "No Class Found For Command:" + command);
            ex.printStackTrace();
        } catch (InstantiationException ex) {
            ArtisanDebug.e("", "Exception in execution of command: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ArtisanDebug.e("", "Exception in execution of command: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        } catch (NullPointerException ex) {
            ArtisanDebug.e("", "Null Pointer: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        } catch (JsonParseException ex) {
            ArtisanDebug.e("", "JSON Parse Exception: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        } catch (IOException ex) {
            ArtisanDebug.e("", "IO Exception: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    private void writeDeviceId(ArtisanState state) {

        // toWrite stays null if the JSON cannot be built, and the write-error log then shows null.
        String toWrite = null;
        String deviceInfoFilePath = getDeviceIdFilePath();

        try {
            JSONObject obj = new JSONObject();
            obj.put("deviceId", state.getDeviceId());
            toWrite = obj.toString();
            ArtisanDebug.d("", String.format("FilePath for DeviceId:%s", deviceInfoFilePath));
            // The success log below runs only if writeFile returns normally. A
            // PropertyBuildException is logged, and the id stays in the state, so only its
            // persistence is lost.
            fileManager.writeFile(deviceInfoFilePath, toWrite);
            ArtisanDebug.d("", String.format("File write operation %s for Device Id :%s",
                    "Succeeded", state.getDeviceId()));
        } catch (JSONException ex) {
            ArtisanDebug.e("", String.format("Error Constructing JSON For Device Id:%s",
                    state.getDeviceId()));
        } catch (PropertyBuildException ex) {
            ArtisanDebug.e("Error writing message: " + toWrite + " to filepath: " + deviceInfoFilePath);
        }

    }

    /**
     * Connection has ended. Caught by both sender and receiver.
     */
    @Override
    public final void onClose(int code, String reason) {
        // Clearing the flag first makes sendMessage drop messages as soon as the close is
        // reported.
        connected = false;
        ArtisanDebug.d("", String.format("Socket Connection has been closed. Code:%d\n" +
                " Reason:%s", code, reason));
        // 1008 (policy violation): the server refused the token. Logging out drops it and stops
        // the socket, so no reconnect follows and the next gesture asks for credentials.
        if (code == 1008) {
            EventBus.post(new ArtisanStopEditModeEvent());
        }

        if (shouldReconnect) {
            // framework drawable resource id
            new NotificationHelper(context).showConnectionNotification(17301608, "Click " +
                    "to Logout");
            Timer reconnectTimer = new Timer();
            // After 5000 ms the timer thread posts the reopen to the main looper, so openWebSocket
            // runs on the main thread, and the timer ends its thread. Each close schedules one
            // attempt, which a stop in between cancels; attempts stop after the third until onOpen
            // or connect() resets the count.
            reconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable handle = new Runnable() {
                        public void run() {
                            if (shouldReconnect && reconnectAttempts < 3) {
                                reconnectAttempts++;
                                ArtisanDebug.d("", String.format("Trying to Establish Web" +
                                        " Socket Connection for the %dth time", reconnectAttempts));
                                openWebSocket();
                            }
                        }
                    };
                    mainHandler.post(handle);
                    reconnectTimer.cancel();
                }
            }, 5000);
        }
    }

    @Override
    public final void onError(Exception ex) {
        // Errors are only logged here. The connected flag and reconnect scheduling change only in
        // onClose.
        ArtisanDebug.e("", String.format("Exception while Establishing WebSocket Connection:%s",
                ex.getLocalizedMessage()));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //Bundle And Send This Message To Server.

        Bundle bundle = intent.getExtras();
        // An intent without extras is ignored.
        if (bundle != null) {

            // The message type is only logged; every broadcast with extras is handled as an
            // analytics event.
            String messageType = bundle.getString("broadcast_msg_type");
            ArtisanDebug.d("ART", "messageManager got a broadcast msg: " + messageType);

            // The action and location of the data extra form one property map inside a one-element
            // list. The event type, name and value are passed to the message builder separately.
            AnalyticsEvent analyticsEvent = (AnalyticsEvent) bundle.get("data");

            //This Is An Event So Bundle It Into A Json
            ArrayList<HashMap<String, String>> properties = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> eventProperties = new HashMap<String, String>();
            eventProperties.put("action", analyticsEvent.getAction());
            eventProperties.put("location", analyticsEvent.getLocation());
            properties.add(eventProperties);
            // The built message goes through sendMessage, so it is dropped if the socket is not
            // connected.
            String messageToSend = OutboundMessageManager.buildEventActuationMessage(analyticsEvent.getEventType(),
                    analyticsEvent.getEventName(), analyticsEvent.getEventValue(), properties);

            //Now Send The Bundle
            this.sendMessage(messageToSend);
        }

    }
}
