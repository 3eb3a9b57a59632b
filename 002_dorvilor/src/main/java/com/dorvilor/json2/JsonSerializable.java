package com.dorvilor.json2;

/**
 * Marker interface with no methods. Gson's serializationContext has this type.
 */
public interface JsonSerializable {
}
