package com.dorvilor.trackevent;

/**
 * How a control was used; its control event becomes the action of the {@link
 * com.dorvilor.analytics.AnalyticsEvent} built by {@link EventFactory}.
 */
public enum ViewControl {
    /** The control was clicked (tapped). */
    CLICK("click");

    private final String controlEvent;

    ViewControl(String controlEvent) {
        this.controlEvent = controlEvent;
    }

    /**
     * @return the control event name, such as "click".
     */
    public String getControlEvent() {
        return controlEvent;
    }
}
