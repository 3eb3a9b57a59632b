package com.dorvilor.json2;

/**
 * DEFAULT writes a long as a JSON number. STRING writes it as text, so 42 becomes "42".
 */
public enum LongSerializationPolicy {
    DEFAULT {
        @Override
        public final JsonElement serialize(Long l) {
            return new JsonPrimitive(l);
        }
    },
    STRING {
        @Override
        public final JsonElement serialize(Long l) {
            return new JsonPrimitive(String.valueOf(l));
        }
    };

    public abstract JsonElement serialize(Long l);
}
