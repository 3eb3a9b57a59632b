/*
 * Gson exclusion strategy that drops every field whose declared Java name is in the given list,
 * whatever class declares it. Whole classes are never excluded. Names are matched against
 * FieldAttributes.getName, so the list holds Java field names, not the snake_case JSON keys.
 */
package com.dorvilor.json;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.util.HashMap;
import java.util.Map;

public final class FieldExclusionStrategy implements ExclusionStrategy {
    Class<?> excludedType;
    Map<String, Boolean> excludedFieldNames;

    public FieldExclusionStrategy(String[] fieldNames, Class<?> excludedClass) {
        this.excludedType = excludedClass;
        this.excludedFieldNames = new HashMap<>();
        // Repeated names just rewrite the same TRUE entry. An empty array excludes nothing.
        for (String fieldName : fieldNames) {
            this.excludedFieldNames.put(fieldName, Boolean.TRUE);
        }
    }

    @Override
    public final boolean shouldSkipField(FieldAttributes f) {
        // A name that is not in the map gives null, which is read as "keep the field".
        Boolean skipField = this.excludedFieldNames.get(f.getName());
        return skipField != null ? skipField.booleanValue() : false;
    }

    /**
     * Every class is kept; only fields are filtered.
     */
    @Override
    public final boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
