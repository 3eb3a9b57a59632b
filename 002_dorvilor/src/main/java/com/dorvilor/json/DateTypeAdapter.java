package com.dorvilor.json;

import com.dorvilor.json2.JsonElement;
import com.dorvilor.json2.JsonParseException;
import com.dorvilor.json2.JsonPrimitive;
import com.dorvilor.json2.k;
import com.dorvilor.json2.s;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes dates in UTC as "yyyy-MM-dd HH:mm:ss zzz" and reads text either with or without the
 * trailing zone.
 */
public final class DateTypeAdapter implements k, s {
    private final DateFormat formatWithoutZone;
    private final DateFormat formatWithZone;

    public DateTypeAdapter() {
        String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss zzz";
        formatWithZone = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        formatWithZone.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Fallback pattern for text with no zone suffix, which is then read as UTC.
        formatWithoutZone = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        formatWithoutZone.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * SimpleDateFormat is not thread-safe, so every use of either format goes through the lock on
     * formatWithZone.
     */
    private synchronized JsonElement formatDate(Date date) {
        synchronized (formatWithZone) {
            return new JsonPrimitive(formatWithZone.format(date));
        }
    }

    private synchronized Date parseDate(JsonElement json) {
        synchronized (formatWithZone) {
            Date date;
            try {
                date = formatWithZone.parse(json.getAsString());
                return date;
            } catch (ParseException e) {
                try {
                    date = formatWithoutZone.parse(json.getAsString());
                    return date;
                } catch (ParseException me) {
                    // Thrown only after both patterns fail, and it carries the second failure.
                    throw new JsonParseException(me);
                }
            }
        }
    }

    @Override
    public final JsonElement a(Object obj) {
        return formatDate((Date) obj);
    }

    @Override
    public final Object a(JsonElement json, Type type) throws JsonParseException {
        return parseDate(json);
    }
}
