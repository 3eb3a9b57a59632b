package com.dorvilor.messages;

import com.dorvilor.analytics.EventType;
import com.dorvilor.json.JsonMapperProvider;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the JSON of the messages the device sends over the socket.
 */
public final class OutboundMessageManager {

    private OutboundMessageManager() {
    }

    /**
     * Builds the message for an event actuated on the device, for example
     * {"command":"event_actuated","eventType":"EVENT","eventName":"..","eventValue":..,
     * "properties":[{"action":"..","location":".."}]}.
     *
     * @param eventType  the event's type (written as its name)
     * @param eventName  the event's name
     * @param eventValue the event's value
     * @param properties the event's property maps
     * @return the JSON text, or null if it could not be written
     */
    public static String buildEventActuationMessage(EventType eventType, String eventName, String eventValue,
                                                    ArrayList<HashMap<String, String>> properties) {
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        message.put("command", "event_actuated");
        message.put("eventType", eventType);
        message.put("eventName", eventName);
        message.put("eventValue", eventValue);
        message.put("properties", properties);
        try {
            return JsonMapperProvider.getMapper().writeValueAsString(message);
        } catch (JsonProcessingException ex) {
            ArtisanDebug.e("OutboundMessageManager", "Could not write message: " + ex.getLocalizedMessage());
            return null;
        }
    }
}
