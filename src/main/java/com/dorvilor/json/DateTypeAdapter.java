/*
 * Converts Date values to and from JSON strings for Gson. Output is always in the zoned format, in
 * UTC. Input may be zoned or zone-less text. Both SimpleDateFormat instances are built once per
 * adapter with Locale.US and a UTC time zone. They are shared by every call on this adapter, so
 * formatting and parsing hold the adapter's monitor and the zoned format's lock, because
 * SimpleDateFormat keeps mutable state between calls.
 */
package com.dorvilor.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
    /**
     * Fallback parser for "yyyy-MM-dd HH:mm:ss" text with no zone part; such text is read as UTC.
     */
    private final DateFormat formatWithoutZone;
    private final DateFormat formatWithZone;

    public DateTypeAdapter() {
        // Locale.US fixes how the "zzz" zone text is written and read, whatever the device locale
        // is.
        String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss zzz";
        formatWithZone = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        formatWithZone.setTimeZone(TimeZone.getTimeZone("UTC"));

        formatWithoutZone = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        formatWithoutZone.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Wraps the formatted text in a JSON string primitive, so a date is always written as a
     * string.
     */
    private synchronized JsonElement formatDate(Date date) {
        synchronized (formatWithZone) {
            return new JsonPrimitive(formatWithZone.format(date));
        }
    }

    /**
     * Tries the zoned pattern first. Only a ParseException from it leads to the zone-less pattern.
     * If both fail, the second exception is wrapped in JsonParseException, which is how Gson
     * reports a malformed value.
     */
    private synchronized Date parseDate(JsonElement json) {
        synchronized (formatWithZone) {
            Date date;
            try {
                date = formatWithZone.parse(json.getAsString());
                return date;
            } catch (ParseException e) {
                try {
                    // Runs under the zoned format's lock as well, so the fallback format is also
                    // never used by two threads through this adapter at once.
                    date = formatWithoutZone.parse(json.getAsString());
                    return date;
                } catch (ParseException me) {
                    throw new JsonParseException(me);
                }
            }
        }
    }

    @Override
    public final JsonElement serialize(Date obj, Type type, JsonSerializationContext context) {
        return formatDate(obj);
    }

    @Override
    public final Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        return parseDate(json);
    }
}
