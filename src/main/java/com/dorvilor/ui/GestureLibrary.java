package com.dorvilor.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named gesture templates. GestureRecognizer keeps its templates here, in the order they were
 * added; adding a name again replaces its template.
 */
public final class GestureLibrary {

    private final Map<String, ArrayList<GesturePoint>> gestures =
            new LinkedHashMap<String, ArrayList<GesturePoint>>();

    /**
     * Stores a template under a name.
     *
     * @param name     the gesture name
     * @param template the template's points
     */
    public void addGesture(String name, ArrayList<GesturePoint> template) {
        gestures.put(name, template);
    }

    /**
     * @return every stored template by name
     */
    public Map<String, ArrayList<GesturePoint>> getGestures() {
        return gestures;
    }
}
