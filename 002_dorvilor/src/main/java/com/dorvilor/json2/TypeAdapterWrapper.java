package com.dorvilor.json2;

import com.dorvilor.jsonutil.JsonParser;
import com.dorvilor.jsonutil.Preconditions;
import com.dorvilor.reflect.TypeToken;
import com.dorvilor.stream.JsonReader;
import com.dorvilor.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Adapts a user serializer or deserializer, or both. For whichever half is missing, it falls back
 * to the delegate adapter for the same type.
 */
final class TypeAdapterWrapper<T> extends TypeAdapter<T> {
    private final TypeSerializer<T> serializer;
    private final JsonDeserializer<T> deserializer;
    private final Gson gson;
    private final TypeToken<T> typeToken;
    private final TypeAdapterFactory factory;
    /**
     * Resolved on first use and cached. There is no locking, so concurrent first calls may each
     * look it up.
     */
    private TypeAdapter<T> delegate;

    private TypeAdapterWrapper(TypeSerializer<T> typeSerializer, JsonDeserializer<T> jsonDeserializer, Gson gson, TypeToken<T> typeToken, TypeAdapterFactory typeAdapterFactory) {
        this.serializer = typeSerializer;
        this.deserializer = jsonDeserializer;
        this.gson = gson;
        this.typeToken = typeToken;
        this.factory = typeAdapterFactory;
    }

    @Override
    public final T read(JsonReader jsonReader) throws IOException {
        if (this.deserializer == null) {
            return getDelegate().read(jsonReader);
        }
        // The whole value is read into a tree first. A JSON null yields null without calling the
        // deserializer.
        JsonElement parse = JsonParser.parse(jsonReader);
        if (parse.isJsonNull()) {
            return null;
        }
        JsonDeserializer jsonDeserializer = this.deserializer;
        Type type = this.typeToken.getType();
        JsonDeserializationContext deserializationContext = this.gson.deserializationContext;
        return (T) jsonDeserializer.deserialize(parse, type);
    }

    @Override
    public final void write(JsonWriter jsonWriter, T obj) throws IOException {
        if (this.serializer == null) {
            getDelegate().write(jsonWriter, obj);
        } else if (obj == null) {
            jsonWriter.nullValue();
        } else {
            TypeSerializer typeSerializer = this.serializer;
            this.typeToken.getType();
            JsonSerializable serializationContext = this.gson.serializationContext;
            JsonParser.write(typeSerializer.serialize(obj), jsonWriter);
        }
    }

    private TypeAdapter<T> getDelegate() {
        // Returns the cached adapter once resolved. The lookup passes this wrapper's factory along
        // with the type.
        TypeAdapter<T> typeAdapter = this.delegate;
        if (typeAdapter != null) {
            return typeAdapter;
        }
        typeAdapter = this.gson.getAdapter(this.factory, this.typeToken);
        this.delegate = typeAdapter;
        return typeAdapter;
    }

    /**
     * newFactory matches one exact type token. newFactoryForClass matches the class and any
     * subtype of it.
     */
    public static TypeAdapterFactory newFactory(TypeToken<?> typeToken, Object obj) {
        return new SingleTypeFactory(obj, typeToken, null, (byte) 0);
    }

    public static TypeAdapterFactory newFactoryForClass(Class<?> cls, Object obj) {
        return new SingleTypeFactory(obj, null, cls, (byte) 0);
    }

    TypeAdapterWrapper(TypeSerializer typeSerializer, JsonDeserializer jsonDeserializer, Gson gson, TypeToken typeToken, TypeAdapterFactory typeAdapterFactory, byte unused) {
        this(typeSerializer, jsonDeserializer, gson, typeToken, typeAdapterFactory);
    }

    private static final class SingleTypeFactory implements TypeAdapterFactory {
        private final TypeToken<?> exactType;
        private final boolean matchRawType;
        private final Class<?> hierarchyType;
        private final TypeSerializer<?> serializer;
        private final JsonDeserializer<?> deserializer;

        /**
         * The adapter may implement TypeSerializer, JsonDeserializer or both. One implementing
         * neither fails checkArgument.
         */
        private SingleTypeFactory(Object typeAdapter, TypeToken<?> exactType, Class<?> hierarchyType) {
            serializer = typeAdapter instanceof TypeSerializer ? (TypeSerializer) typeAdapter : null;
            deserializer = typeAdapter instanceof JsonDeserializer ? (JsonDeserializer) typeAdapter : null;
            Preconditions.checkArgument(serializer != null || deserializer != null);
            this.exactType = exactType;
            // Always false here, so an exact-type factory matches only an equal TypeToken, not its
            // raw class.
            matchRawType = false;
            this.hierarchyType = hierarchyType;
        }

        @Override
        public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            // Match the exact type when one is given, otherwise any subtype of the hierarchy type.
            if (exactType != null ? exactType.equals(typeToken) || matchRawType && exactType.getType() == typeToken.getRawType()
                    : hierarchyType.isAssignableFrom(typeToken.getRawType())) {
                return new TypeAdapterWrapper<>(serializer, deserializer, gson, typeToken, this, (byte) 0);
            }
            // Null tells the caller that this factory does not handle the requested type.
            return null;
        }

        SingleTypeFactory(Object typeAdapter, TypeToken exactType, Class hierarchyType, byte unused) {
            this(typeAdapter, exactType, hierarchyType);
        }
    }
}
