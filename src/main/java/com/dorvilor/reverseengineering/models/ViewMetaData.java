package com.dorvilor.reverseengineering.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata of one view class, read by Gson from the view metadata JSON where it is keyed by the
 * class name: the class names whose properties it has ("view_subtypes", from android.view.View
 * down to the class itself) and its properties keyed by name ("properties").
 */
public class ViewMetaData {

    private List<String> viewSubtypes = new ArrayList<>();

    private Map<String, PropertyMetaData> properties = new HashMap<>();

    /**
     * @return the class names whose properties a view of this class has.
     */
    public Iterable<String> getViewSubtypes() {
        return viewSubtypes;
    }

    /**
     * @return the properties of this class, keyed by property name.
     */
    public Map<String, PropertyMetaData> getProperties() {
        return properties;
    }
}
