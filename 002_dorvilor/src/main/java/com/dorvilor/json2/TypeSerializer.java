package com.dorvilor.json2;

/**
 * Builds a JSON tree from a value. TypeAdapterWrapper never passes it null.
 */
public interface TypeSerializer<T> {
    JsonElement serialize(T t);
}
