package com.dorvilor.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A message the server sends over the socket, for example {"command": "login", "deviceId": "..."}.
 * The command names the executor class (com.dorvilor.messages.commands.LoginARImpl for "login");
 * keys this class does not know are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtisanMessage {

    @JsonProperty("command")
    private String command;

    @JsonProperty("deviceId")
    private String deviceId;

    /**
     * Used by Jackson.
     */
    public ArtisanMessage() {
    }

    /**
     * @return the command, for example "login"
     */
    public String getCommand() {
        return command;
    }

    /**
     * @return the device id the server assigned, or null when the message has none
     */
    public String getDeviceId() {
        return deviceId;
    }
}
