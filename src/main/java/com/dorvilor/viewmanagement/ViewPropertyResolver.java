package com.dorvilor.viewmanagement;

import android.view.View;

import com.dorvilor.exceptions.PropertyBuildException;
import com.dorvilor.result.ConfigReadResult;
import com.dorvilor.reverseengineering.models.PropertyMetaData;
import com.dorvilor.utils.ArtisanDebug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and sets view properties by name through the view's public getter ("get" or "is" plus the
 * capitalised name) and setter ("set" plus the capitalised name).
 */
public final class ViewPropertyResolver {

    private static final String TAG = "ViewPropertyResolver";

    private static final Map<Class<?>, Class<?>> BOXES = new HashMap<>();

    static {
        BOXES.put(boolean.class, Boolean.class);
        BOXES.put(byte.class, Byte.class);
        BOXES.put(char.class, Character.class);
        BOXES.put(short.class, Short.class);
        BOXES.put(int.class, Integer.class);
        BOXES.put(long.class, Long.class);
        BOXES.put(float.class, Float.class);
        BOXES.put(double.class, Double.class);
    }

    private ViewPropertyResolver() {
    }

    /**
     * Reads a property of a view through its getter, typed by the metadata: text comes back as a
     * String, "float" and "int" properties as Float and Integer.
     *
     * @param propertyMetaData the property to read; null reads nothing.
     * @param view             the view to read it from.
     * @return the value, or an empty result when the view has no such getter or the getter failed.
     */
    public static ConfigReadResult<Object> getPropertyValue(PropertyMetaData propertyMetaData, View view) {
        if (propertyMetaData == null) {
            return ConfigReadResult.empty();
        }
        String name = propertyMetaData.getName();
        Method getter = findGetter(view.getClass(), name);
        if (getter == null) {
            ArtisanDebug.d(TAG, "No getter for property " + name + " on " + view.getClass().getName());
            return ConfigReadResult.empty();
        }
        try {
            return ConfigReadResult.of(toType(getter.invoke(view), propertyMetaData.getType()));
        } catch (IllegalAccessException | InvocationTargetException e) {
            ArtisanDebug.e(TAG, "Could not read property " + name, e);
            return ConfigReadResult.empty();
        }
    }

    /**
     * Sets a property of a view through the setter that takes one parameter the value fits
     * (boxed or unboxed; null fits any non-primitive parameter).
     *
     * @param name  the property name, e.g. "alpha" for setAlpha.
     * @param value the new value.
     * @param view  the view to change.
     * @throws PropertyBuildException when no setter fits or the setter fails.
     */
    public static void setPropertyValue(String name, Object value, View view) {
        String setterName = "set" + capitalise(name);
        for (Method method : view.getClass().getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (method.getName().equals(setterName) && parameters.length == 1 && fits(parameters[0], value)) {
                try {
                    method.invoke(view, value);
                    return;
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new PropertyBuildException("Could not set property " + name, e);
                }
            }
        }
        throw new PropertyBuildException("No setter " + setterName + " on " + view.getClass().getName()
                + " takes " + (value == null ? "null" : value.getClass().getName()));
    }

    private static Method findGetter(Class<?> viewClass, String name) {
        for (String prefix : new String[]{"get", "is"}) {
            try {
                return viewClass.getMethod(prefix + capitalise(name));
            } catch (NoSuchMethodException ignored) {
                // try the next prefix
            }
        }
        return null;
    }

    private static Object toType(Object value, String type) {
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Number) {
            if ("float".equals(type) || "java.lang.Float".equals(type)) {
                return ((Number) value).floatValue();
            }
            if ("int".equals(type) || "java.lang.Integer".equals(type)) {
                return ((Number) value).intValue();
            }
        }
        return value;
    }

    private static boolean fits(Class<?> parameter, Object value) {
        if (value == null) {
            return !parameter.isPrimitive();
        }
        Class<?> type = parameter.isPrimitive() ? BOXES.get(parameter) : parameter;
        return type.isInstance(value);
    }

    private static String capitalise(String name) {
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
