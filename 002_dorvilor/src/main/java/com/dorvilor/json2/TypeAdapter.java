package com.dorvilor.json2;

import com.dorvilor.jsontree.JsonTreeWriter;
import com.dorvilor.stream.JsonReader;
import com.dorvilor.stream.JsonWriter;

import java.io.IOException;

public abstract class TypeAdapter<T> {
    public abstract void write(JsonWriter jsonWriter, T obj) throws IOException;

    /**
     * Writes into an in-memory tree instead of a stream. Any IOException is rethrown as the
     * unchecked JsonIOException.
     */
    public final JsonElement toJsonTree(T obj) {
        try {
            JsonTreeWriter jsonTreeWriter = new JsonTreeWriter();
            write(jsonTreeWriter, obj);
            return jsonTreeWriter.get();
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }

    public abstract T read(JsonReader jsonReader) throws IOException;
}
