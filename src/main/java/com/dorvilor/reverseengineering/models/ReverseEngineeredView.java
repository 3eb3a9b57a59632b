/*
 * Builds a snapshot of a live Android view tree. The constructor records the view's class, its
 * name tag, whether it is a control and which property carries its context text. It then reads
 * every property the metadata lists for that class and recurses into each child, so one call on a
 * root captures the whole subtree. Gson serialises the class, control flag, context property and
 * property map, while the transient view, tag, metadata and children are left out of the JSON.
 */
package com.dorvilor.reverseengineering.models;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvilor.result.ConfigReadResult;
import com.dorvilor.exceptions.ReverseEngineeringException;
import com.google.gson.annotations.SerializedName;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.viewmanagement.ViewPropertyResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReverseEngineeredView {

    @SerializedName("class")
    private String className;

    @SerializedName("isControl")
    private boolean isControl;

    @SerializedName("contextTagValueProperty")
    private String contextTagValueProperty;


    @SerializedName("properties")
    private Map<String, ReverseEngineeredProperty> properties = null;


    private transient View wrappedView;

    private transient String nameTag;

    private transient Map<String, ViewMetaData> metaDataHierarchy = new HashMap<>();

    private transient List<ReverseEngineeredView> children = null;

    public ReverseEngineeredView(View wrappedView,
                                 Map<String, ViewMetaData> metaDataHierarchy) {
        this.wrappedView = wrappedView;
        this.metaDataHierarchy = metaDataHierarchy;

        // getIdentifier returns 0 if no artisan_view_id id resource exists in the app package; the
        // tag read below uses whatever key comes back, the same key name ViewTagger labels views
        // with.
        int viewIdKey = wrappedView.getResources().getIdentifier("artisan_view_id", "id", wrappedView.getContext().getPackageName());
        className = wrappedView.getClass().getCanonicalName();
        nameTag = (String)wrappedView.getTag(viewIdKey);
        // A view counts as a control if it accepts either a click or a long click.
        isControl = wrappedView.isClickable() || wrappedView.isLongClickable();
        contextTagValueProperty = findContextTagValueProperty();

        // Properties must be read after className and nameTag are set, because the metadata lookup
        // and addNameTag depend on them.
        reverseEngineerProperties();
        reverseEngineerChildViews();
    }

    /**
     * Stores nameTag as a string-typed property; an untagged view yields a property with a null
     * value, since "nameTag" has no default.
     */
    private void addNameTag() {
        PropertyMetaData propertyMetaData = PropertyMetaData.createPropertyMetaData("nameTag", "string");

        try {
            ReverseEngineeredProperty nameTagProperty = new ReverseEngineeredProperty("nameTag", nameTag, propertyMetaData);
            properties.put(nameTagProperty.getName(), nameTagProperty);
        } catch (ReverseEngineeringException e) {
            ArtisanDebug.e("problem creating nameTag property");
        }
    }

    private void reverseEngineerProperties() {
        properties = new HashMap<>();

        // For a known class, each listed subtype's properties are merged in order, so a later
        // subtype overwrites an earlier one with the same name. Any other class is read with the
        // metadata stored under android.view.View.
        if(metaDataHierarchy.containsKey(className)) {
            ViewMetaData viewMetaData = metaDataHierarchy.get(className);

            for(String subtypeName : viewMetaData.getViewSubtypes()) {
                properties.putAll(constructReverseEngineeredPropertiesForClass(subtypeName));
            }

        }
        else {
            properties.putAll(constructReverseEngineeredPropertiesForClass("android.view.View"));
        }

        // Added last, so it replaces any metadata property that is also named nameTag.
        addNameTag();
    }

    private void reverseEngineerChildViews() {
        children = new ArrayList<>();
        if(wrappedView instanceof ViewGroup) {
            ViewGroup wrappedViewGroup = (ViewGroup)wrappedView;

            for(int i = 0; i < wrappedViewGroup.getChildCount(); i++) {
                // Each child is wrapped recursively with the same metadata map, in child order.
                children.add(new ReverseEngineeredView(wrappedViewGroup.getChildAt(i), metaDataHierarchy));
            }
        }
    }

    /**
     * The className parameter shadows the field, so the lookup uses the subtype name passed in
     * rather than the view's own class.
     */
    private Map<String, ReverseEngineeredProperty> constructReverseEngineeredPropertiesForClass(String className) {
        Map<String, ReverseEngineeredProperty> properties = new HashMap<>();
        ViewMetaData metaData = metaDataHierarchy.get(className);
        for (PropertyMetaData propertyMetaData : metaData.getProperties().values()) {
            try {
                ReverseEngineeredProperty reverseEngineeredProperty = constructProperty(propertyMetaData);
                properties.put(reverseEngineeredProperty.getName(), reverseEngineeredProperty);
            }
            catch(ReverseEngineeringException ex) {
                // properties that cannot be constructed are skipped
            }
        }

        return properties;
    }

    private ReverseEngineeredProperty constructProperty(PropertyMetaData propertyMetaData)
            throws  ReverseEngineeringException {
        String propertyName = propertyMetaData.getName();
        // A failed read still produces a property, with a null value that takes the name's
        // default. For example, an unreadable "background" becomes the default ColorDrawable.
        ConfigReadResult readResult = ViewPropertyResolver.getPropertyValue(propertyMetaData, wrappedView);
        if (readResult.isSuccess()) {
            Object readProperty = readResult.getValue();
            return new ReverseEngineeredProperty(propertyName, readProperty, propertyMetaData);
        }
        else {
            return new ReverseEngineeredProperty(propertyName, null, propertyMetaData);
        }
    }

    private String findContextTagValueProperty() {
        // Only TextView and its subclasses report "text" as their context property; every other
        // view reports null.
        if(wrappedView instanceof TextView) {
            return "text";
        }
        else {
            return null;
        }
    }

    public String getClassName() {
        return className;
    }

    public String getNameTag() {
        return nameTag;
    }

    public String getContextTagValueProperty() { return contextTagValueProperty; }

    public boolean isControl() {
        return isControl;
    }

    public Map<String, ReverseEngineeredProperty> getProperties() {
        return properties;
    }

    public List<ReverseEngineeredView> getChildren() {
        return children;
    }
}
