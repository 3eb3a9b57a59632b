package com.dorvilor.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Hands out the one Jackson mapper of the SDK. It ignores JSON keys that the target class does
 * not have.
 */
public final class JsonMapperProvider {

    private JsonMapperProvider() {
    }

    /**
     * Created on first use; class initialization makes that thread-safe.
     */
    private static class MapperHolder {
        private static final ObjectMapper INSTANCE = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * @return the shared ObjectMapper
     */
    public static ObjectMapper getMapper() {
        return MapperHolder.INSTANCE;
    }
}
