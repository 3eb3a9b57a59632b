package com.dorvilor.localstore;

import android.content.Context;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.json.JsonHelper;
import com.dorvilor.utils.ArtisanDebug;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the analytics events that were not yet accepted by the server. They are held in memory
 * and written, as a JSON array, to a file in the app's files directory after every change, so
 * they outlive the process.
 */
public class AnalyticsLocalStore {

    private static final String TAG = "ArtisanAnalytics";
    private static final String FILE_NAME = "artisan_analytics_events.json";

    private final File file;
    private final List<AnalyticsEvent> pending = new ArrayList<AnalyticsEvent>();

    /**
     * Opens the store and loads the events left pending by an earlier run.
     *
     * @param context used for the files directory
     */
    public AnalyticsLocalStore(Context context) {
        this.file = new File(context.getFilesDir(), FILE_NAME);
        load();
    }

    /**
     * Adds an event to the pending ones.
     *
     * @param event the event
     */
    public synchronized void add(AnalyticsEvent event) {
        pending.add(event);
        save();
    }

    /**
     * @return a copy of the pending events, oldest first.
     */
    public synchronized List<AnalyticsEvent> getPendingEvents() {
        return new ArrayList<AnalyticsEvent>(pending);
    }

    /**
     * Removes events (the same objects returned by {@link #getPendingEvents()}) from the pending
     * ones.
     *
     * @param events the events to remove
     */
    public synchronized void remove(List<AnalyticsEvent> events) {
        pending.removeAll(events);
        save();
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        Type type = new TypeToken<ArrayList<AnalyticsEvent>>() {
        }.getType();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            List<AnalyticsEvent> stored = JsonHelper.createGson().fromJson(reader, type);
            if (stored != null) {
                pending.addAll(stored);
            }
            ArtisanDebug.d(TAG, "Loaded " + pending.size() + " pending analytics events");
        } catch (IOException e) {
            ArtisanDebug.e(TAG, "Could not read " + file, e);
        }
    }

    private void save() {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            JsonHelper.createGson().toJson(pending, writer);
        } catch (IOException e) {
            ArtisanDebug.e(TAG, "Could not write " + file, e);
        }
    }
}
