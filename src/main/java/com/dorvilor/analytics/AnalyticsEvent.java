package com.dorvilor.analytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * One recorded analytics datum set. It is Serializable because it travels as the "data" extra of
 * the "EventActuated" local broadcast, and Gson writes it into the local store and the upload.
 * Fields that an event kind does not use stay null (or 0).
 */
public class AnalyticsEvent implements Serializable {

    private static final long serialVersionUID = -2404519617620335184L;

    /**
     * Where an experiment view was recorded from.
     */
    public enum ViewOrigin {
        /** An in-code experiment. */
        INCODE,
        /** A power hook variable or block of an experiment. */
        POWERHOOK
    }

    private final EventType eventType;
    /** Epoch milliseconds when the event happened; set to now when the event is built. */
    private long timestamp;
    private String sessionId;
    private String category;
    private String target;
    private String screen;
    private String controlEvent;
    private String identifier;
    private String eventName;
    private String eventValue;
    private String experimentName;
    private ViewOrigin viewOrigin;
    private ArrayList<AnalyticsVariable> variables;
    private HashMap<String, String> properties;
    private AnalyticsState appState;
    private String campaignId;
    private String pushId;
    private int secondsToReport;

    /**
     * Builds an event of the given kind, stamped with the current time.
     *
     * @param eventType the kind of event
     */
    public AnalyticsEvent(EventType eventType) {
        this.eventType = eventType;
        this.timestamp = System.currentTimeMillis();
    }

    /** @return the kind of event. */
    public EventType getEventType() {
        return eventType;
    }

    /** @return the control event, such as "click". */
    public String getAction() {
        return controlEvent;
    }

    /** @return the screen the event happened on. */
    public String getLocation() {
        return screen;
    }

    /** @return the event name; for a control event, which has none, its view's identifier. */
    public String getEventName() {
        return eventName != null ? eventName : identifier;
    }

    /** @param eventName the event name */
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /**
     * @return the event value (the description of a custom event); for a control event, which has
     * none, its view's label (the category).
     */
    public String getEventValue() {
        return eventValue != null ? eventValue : category;
    }

    /** @param eventValue the event value */
    public void setEventValue(String eventValue) {
        this.eventValue = eventValue;
    }

    /** @return the label of the control, or of its screen. */
    public String getCategory() {
        return category;
    }

    /** @param category the label of the control */
    public void setCategory(String category) {
        this.category = category;
    }

    /** @param target the simple class name of the control */
    public void setTarget(String target) {
        this.target = target;
    }

    /** @param screen the screen (activity name) the event happened on */
    public void setScreen(String screen) {
        this.screen = screen;
    }

    /** @param controlEvent the control event, such as "click" */
    public void setControlEvent(String controlEvent) {
        this.controlEvent = controlEvent;
    }

    /** @param timestamp epoch milliseconds when the event happened */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** @return the identifier of the control, "appId::viewTag". */
    public String getIdentifier() {
        return identifier;
    }

    /** @param identifier the identifier of the control */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /** @return the id of the session the event belongs to, or null. */
    public String getSessionId() {
        return sessionId;
    }

    /** @param sessionId the id of the session the event belongs to */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /** @param experimentName the experiment the event belongs to */
    public void setExperimentName(String experimentName) {
        this.experimentName = experimentName;
    }

    /** @param viewOrigin where an experiment view was recorded from */
    public void setViewOrigin(ViewOrigin viewOrigin) {
        this.viewOrigin = viewOrigin;
    }

    /** @param variables the variables sent with the event, copied; null keeps none */
    public void setVariables(Collection<AnalyticsVariable> variables) {
        this.variables = variables == null ? null : new ArrayList<AnalyticsVariable>(variables);
    }

    /** @param properties extra properties of the event, copied; null keeps none */
    public void setProperties(Map<String, String> properties) {
        this.properties = properties == null ? null : new HashMap<String, String>(properties);
    }

    /** @param appState the app state of an app-state event */
    public void setAppState(AnalyticsState appState) {
        this.appState = appState;
    }

    /** @return the campaign id of a push event, or null. */
    public String getCampaignId() {
        return campaignId;
    }

    /** @param campaignId the campaign id of a push event */
    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    /** @param pushId the push id of a push event */
    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    /** @param secondsToReport the push message's reporting period in seconds */
    public void setSecondsToReport(int secondsToReport) {
        this.secondsToReport = secondsToReport;
    }

    @Override
    public String toString() {
        return eventType + " " + (eventName != null ? eventName : "") + " @" + timestamp;
    }
}
