package com.dorvilor.json2;

import com.dorvilor.reflect.TypeToken;

/**
 * Returns an adapter for types it handles and null for all others, as SingleTypeFactory does.
 */
public interface TypeAdapterFactory {
    <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken);
}
