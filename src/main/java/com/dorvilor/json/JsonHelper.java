/*
 * Static helpers that build the shared Gson configuration and use it to turn JSON text into maps
 * of analytics variables or view metadata, read from a string, a file path or a stream. Every
 * parse goes through createGson, so JSON keys are matched to lower_case_with_underscores forms of
 * field names, and dates go through DateTypeAdapter. I/O failures are caught and become empty
 * maps; JSON syntax errors from Gson are not caught here.
 */
package com.dorvilor.json;

import android.util.Log;

import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.reverseengineering.models.ViewMetaData;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorvilor.utils.ArtisanDebug;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class JsonHelper {

    /**
     * creates a Gson object that maps field names to lower case with underscores
     * and reads and writes dates with {@link DateTypeAdapter}
     *
     * @return a Gson json converter
     */
    public static Gson createGson() {
        // The date pattern is the same text as DateTypeAdapter's zoned format, and that adapter is
        // registered for Date.
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .setDateFormat("yyyy-MM-dd HH:mm:ss zzz")
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .create();
    }

    /**
     * Copies the stream one byte at a time through a buffer until read returns -1. It then decodes
     * the bytes with the platform default charset through ByteArrayOutputStream.toString(). The
     * stream is not closed here; the caller owns it.
     */
    private static String readStreamAsString(InputStream inputStream) throws IOException {
        BufferedInputStream in = new BufferedInputStream(inputStream);

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        int ch;
        while ((ch = in.read()) != -1) {
            byteStream.write(ch);
        }

        return byteStream.toString();
    }


    /**
     * The anonymous TypeToken subclass keeps the generic HashMap<String, AnalyticsVariable> type
     * for Gson. Empty input makes Gson return null rather than an empty map.
     */
    public static HashMap<String, AnalyticsVariable> parseAnalyticsVariables(String result) {
        Type type = new TypeToken<HashMap<String, AnalyticsVariable>>() {
        }.getType();
        Gson gson = createGson();
        return gson.fromJson(result, type);
    }

    @Deprecated
    public static HashMap<String, AnalyticsVariable> loadAnalyticsVariablesFromFile(String fullPath) {
        Type type = new TypeToken<HashMap<String, AnalyticsVariable>>() {
        }.getType();
        // Try-with-resources closes the file on every path. A missing file is logged at debug
        // level and any other I/O error as an error; both cases then return a new empty map.
        try (FileInputStream inputStream = new FileInputStream(fullPath)) {
            String fileContent = readStreamAsString(inputStream);
            Gson gson = createGson();
            return gson.fromJson(fileContent, type);
        } catch (FileNotFoundException e1) {
            ArtisanDebug.d("File not found: " + e1.getLocalizedMessage());
        } catch (IOException e2) {
            Log.e("ARTISAN_ERROR", "io exception: " + e2.getLocalizedMessage());
        }
        return new HashMap<String, AnalyticsVariable>();
    }


    /**
     * Reads the whole stream but leaves it open. If the read fails, a new empty map is returned
     * instead of null.
     */
    public static Map<String, ViewMetaData> parseViewMetaData(InputStream inputStream) {
        String viewMetaDataJson;
        try {
            viewMetaDataJson = readStreamAsString(inputStream);
            Type type = new com.google.gson.reflect.TypeToken<Map<String, ViewMetaData>>() {
            }.getType();
            Map<String, ViewMetaData> data = createGson().fromJson(viewMetaDataJson, type);
            return data;
        } catch (IOException e) {
            // an unreadable stream yields an empty map
        }
        return new HashMap<String, ViewMetaData>();
    }
}
