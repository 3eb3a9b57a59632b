/*
 * Holds one property value read from a view, with the type from its metadata and a fallback
 * default when no value was read.
 */
package com.dorvilor.reverseengineering.models;

import android.graphics.drawable.ColorDrawable;

import com.dorvilor.exceptions.ReverseEngineeringException;

import java.util.HashMap;

public class ReverseEngineeredProperty {

    private static final HashMap<String, Object> defaultValues = new HashMap<>();

    static {
        defaultValues.put("background", new ColorDrawable(0));
    }

    private final Object value;
    private final String type;
    private final String name;
    private final Object originalValue;

    public ReverseEngineeredProperty(String name, Object value, PropertyMetaData propertyMetaData)
            throws ReverseEngineeringException {
        this.name = name;
        this.type = propertyMetaData.getType();
        // A null value is replaced by the default registered under the same name. Only
        // "background" has a default, so a null for any other name stays null. originalValue is
        // set from the substituted value, so both getters start out equal.
        this.value = value == null ? defaultValues.get(name) : value;
        this.originalValue = this.value;
    }

    public String getName() {return name; }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public Object getOriginalValue() {
        return originalValue;
    }
}
