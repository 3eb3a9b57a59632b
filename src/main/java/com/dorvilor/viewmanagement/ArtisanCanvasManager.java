package com.dorvilor.viewmanagement;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dorvilor.R;
import com.dorvilor.json.JsonHelper;
import com.dorvilor.result.ConfigReadResult;
import com.dorvilor.reverseengineering.models.ReverseEngineeredView;
import com.dorvilor.reverseengineering.models.ViewMetaData;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.viewtagging.ViewTagger;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Registered by the service while in edit mode for "ActivityScreenAppeared" and
 * {@link com.dorvilor.state.ArtisanState#PLAYLIST_UPDATE_ACTION}. On either broadcast it tags the
 * views of the last connected activity and sends their {@link ReverseEngineeredView} snapshot to
 * the editor as {"command": "canvas", "deviceId": ..., "data": snapshot}.
 */
public class ArtisanCanvasManager extends BroadcastReceiver implements CanvasManager {

    private static final String TAG = "ArtisanCanvasManager";

    private final IArtisanService service;

    /**
     * The view metadata, read from the raw resource on first use.
     */
    private Map<String, ViewMetaData> viewMetaData;

    /**
     * @param service the service whose connected activity and message manager are used.
     */
    public ArtisanCanvasManager(IArtisanService service) {
        this.service = service;
    }

    /**
     * Sends the canvas of the last connected activity; does nothing when no activity is connected.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        ConfigReadResult<Activity> client = service.getLastConnectedClient();
        if (!client.isSuccess()) {
            ArtisanDebug.d(TAG, "No connected activity, canvas not sent for " + intent.getAction());
            return;
        }
        final Activity activity = client.getValue();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendCanvas(context, activity);
            }
        });
    }

    private void sendCanvas(Context context, Activity activity) {
        // Tagged from the same root as ArtisanAnalyticsManager, so both give the same name tags.
        View rootView = activity.getWindow().getDecorView();
        new ViewTagger().tagHierarchy(rootView, "", 0, false);
        ReverseEngineeredView snapshot = new ReverseEngineeredView(rootView, getViewMetaData(context));

        Gson gson = JsonHelper.createGson();
        JsonObject message = new JsonObject();
        message.addProperty("command", "canvas");
        message.addProperty("deviceId", service.getState().getDeviceId());
        message.add("data", toJsonTree(gson, snapshot));
        ArtisanDebug.d(TAG, "Sending canvas of " + activity.getClass().getName());
        service.getMessageManager().sendMessage(gson.toJson(message));
    }

    /**
     * Children are transient in ReverseEngineeredView, so they are added here, recursively.
     */
    private static JsonObject toJsonTree(Gson gson, ReverseEngineeredView view) {
        JsonObject node = gson.toJsonTree(view).getAsJsonObject();
        JsonArray children = new JsonArray();
        for (ReverseEngineeredView child : view.getChildren()) {
            children.add(toJsonTree(gson, child));
        }
        node.add("children", children);
        return node;
    }

    private Map<String, ViewMetaData> getViewMetaData(Context context) {
        if (viewMetaData == null) {
            try (InputStream in = context.getResources().openRawResource(R.raw.artisan_view_metadata)) {
                viewMetaData = JsonHelper.parseViewMetaData(in);
            } catch (IOException e) {
                ArtisanDebug.e(TAG, "Could not close the view metadata resource", e);
            }
        }
        return viewMetaData;
    }
}
