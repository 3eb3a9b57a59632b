package com.dorvilor.reverseengineering.models;

/**
 * Describes one view property from the view metadata JSON: its name (the getter and setter are
 * "get"/"is"/"set" plus the capitalised name) and its type name ("float", "int", "boolean" or a
 * fully qualified class name such as "java.lang.CharSequence").
 */
public class PropertyMetaData {

    private String name;

    private String type;

    /**
     * Used by Gson when reading the metadata JSON.
     */
    private PropertyMetaData() {
    }

    /**
     * Creates the metadata of a property that is not listed in the metadata JSON.
     *
     * @param name property name, e.g. "text".
     * @param type type name, e.g. "java.lang.CharSequence".
     * @return the new metadata.
     */
    public static PropertyMetaData createPropertyMetaData(String name, String type) {
        PropertyMetaData propertyMetaData = new PropertyMetaData();
        propertyMetaData.name = name;
        propertyMetaData.type = type;
        return propertyMetaData;
    }

    /**
     * @return the property name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return the property type name.
     */
    public String getType() {
        return type;
    }
}
