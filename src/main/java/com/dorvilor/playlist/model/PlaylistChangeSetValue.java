/*
 * One property change: a raw value and a type name from JSON, plus a one-time record of the
 * property's value before the change. getPropertyValue turns the type name into a class and then
 * converts the raw value. "float" and "int" become primitive classes and any other name goes to
 * Class.forName. Numbers are parsed from strings, String and CharSequence pass through, and any
 * other class goes to buildValueWithMapper. Any failure comes out as PropertyBuildException.
 */
package com.dorvilor.playlist.model;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.dorvilor.exceptions.PropertyBuildException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class PlaylistChangeSetValue {

    @SerializedName(value = "value")
    private Object value;

    @SerializedName(value = "type")
    private String type;

    /**
     * Transient, so it never comes from or goes to JSON, and it is ignored by equals.
     */
    private transient Object originalValue;

    /**
     * Lets a null original count as recorded, so later calls still cannot overwrite it.
     */
    private transient boolean originalValueSet;

    public PlaylistChangeSetValue(){
    }

    public PlaylistChangeSetValue(String value, String type){
        this.value = value;
        this.type = type;
    }
    public Object getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    /**
     * Wraps every exception in PropertyBuildException: a null type, an unknown class name, a value
     * that is not a String, or an unparsable number. For example, type "int" with value "12"
     * yields Integer 12.
     */
    public Object getPropertyValue(){
        try {
            Class<?> clazz = getPropertyClass();
            return buildValue(clazz, value);

        } catch (Exception e) {
            throw new PropertyBuildException("could not construct value for setter", e);
        }
    }

    /**
     * Boxed and primitive classes share one parse. For example, "1.5" with float.class gives 1.5f,
     * boxed as a Float. A non-String value fails the cast with ClassCastException.
     */
    public Object buildValue(Class<?> clazz, Object value) {
        if(clazz == Float.class){
            return Float.parseFloat((String) value);
        }
        if(clazz == float.class){
            return Float.parseFloat((String) value);
        }
        if(clazz == Integer.class){
            return Integer.parseInt((String) value);
        }
        if(clazz == int.class){
            return Integer.parseInt((String) value);
        }
        // Returned as is, with no cast, so any object passes through for these two classes.
        if (clazz == String.class || clazz == CharSequence.class){
            return value;
        }
        return buildValueWithMapper(clazz, value);
    }

    /*
    maps property classes to the Gson type tokens used for custom object conversion
     */
    private Map<Class, Type> getTokens(){
        Map<Class, Type> tokens = new HashMap<Class,Type>();
        tokens.put(ColorStateList.class, new TypeToken<ColorStateList>(){}.getType());
        tokens.put(Drawable.class, new TypeToken<Drawable>(){}.getType());
        tokens.put(Typeface.class, new TypeToken<Typeface>(){}.getType());
        return tokens;
    }


    public Object buildValueWithMapper(Class<?> destinationClazz, Object value) {
        // other types are not converted; a plain placeholder object is returned
        return new Object();
    }

    /**
     * A null type throws NullPointerException here. A name such as "java.lang.String" resolves to
     * String.class, whose value buildValue then passes through.
     */
    public Class<?> getPropertyClass() throws ClassNotFoundException {
        if (type.equals("float")) {
            return float.class;
        } else if (type.equals("int")) {
            return int.class;
        }
        return Class.forName(type);
    }

    public Object getOriginalValue() {
        return originalValue;
    }

    /**
     * Only the first call stores a value; later calls are ignored, even when the first one stored
     * null.
     */
    public void setOriginalValue(Object originalValue) {
        if(!originalValueSet){
            this.originalValue = originalValue;
            originalValueSet = true;
        }
    }

    /**
     * Compares type and raw value only. For example, the string "12" and a numeric 12 are not
     * equal.
     */
    @Override
    public boolean equals(Object otherObj) {
        if (otherObj == null) {
            return false;
        }
        if (otherObj == this) {
            return true;
        }

        if (!(otherObj instanceof PlaylistChangeSetValue)) {
            return false;
        }

        PlaylistChangeSetValue otherPlaylistChangeSetValue = (PlaylistChangeSetValue) otherObj;

        boolean sameType;
        if (type == null) {
            sameType = otherPlaylistChangeSetValue.getType() == null;
        } else {
            sameType = type.equals(otherPlaylistChangeSetValue.getType());
        }
        boolean sameValue;
        if (value == null) {
            sameValue = otherPlaylistChangeSetValue.getValue() == null;
        } else {
            sameValue = value.equals(otherPlaylistChangeSetValue.getValue());
        }
        return sameType && sameValue;
    }

    @Override
    public int hashCode() {
        final int PRIME = 37;
        int result = 1961;
        result = PRIME * result + ((type == null) ? 0 : type.hashCode());
        result = PRIME * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }
}
