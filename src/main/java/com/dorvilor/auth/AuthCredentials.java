package com.dorvilor.auth;

import android.app.NotificationManager;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.ui.NotificationHelper;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.PreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The editor login of this device. The auth token and the user's credentials are kept in the
 * preferences. The token becomes the state's user id, which ArtisanMessageManager sends as the
 * socket's userId query parameter; the server answers a known token with the "login" command
 * (LoginARImpl), which puts the device into edit mode.
 */
public final class AuthCredentials {

    static final String KEY_TOKEN = "artisan_auth_token";
    static final String KEY_USER = "artisan_auth_user";
    static final String KEY_PASSWORD = "artisan_auth_password";

    private static final String TAG = "ArtisanAuthentication";
    /**
     * Id of the connection notification that NotificationHelper.showConnectionNotification posts.
     */
    private static final int CONNECTION_NOTIFICATION_ID = 2784726;

    private AuthCredentials() {
    }

    /**
     * Connects the message manager with the stored auth token, if one is stored.
     *
     * @param service the running service
     * @return true if a token was stored and the connection was started
     */
    public static boolean hasAuthToken(IArtisanService service) {
        String token = new PreferencesHelper(service.getContext()).getString(KEY_TOKEN, null);
        if (token == null) {
            return false;
        }
        connect(service, token);
        return true;
    }

    /**
     * Logs in with the stored user name and password, if both are stored.
     *
     * @param service the running service
     * @param context a context for the preferences
     * @return true if credentials were stored and the login was started
     */
    public static boolean hasCredentials(IArtisanService service, Context context) {
        PreferencesHelper preferences = new PreferencesHelper(context);
        String user = preferences.getString(KEY_USER, null);
        String password = preferences.getString(KEY_PASSWORD, null);
        if (user == null || password == null) {
            return false;
        }
        login(service, context, user, password);
        return true;
    }

    /**
     * Asks the API for a token (POST {"username", "password"} to the auth url). On success the
     * token and the credentials are stored and the message manager connects with the token; on
     * an error (such as 401) nothing is stored or cleared, the failure is logged and the state
     * stops connecting.
     *
     * @param service  the running service
     * @param context  a context for the preferences
     * @param user     the user name
     * @param password the password
     */
    public static void login(final IArtisanService service, Context context, final String user,
                             final String password) {
        final PreferencesHelper preferences = new PreferencesHelper(context);
        Map<String, String> body = new HashMap<String, String>();
        body.put("username", user);
        body.put("password", password);

        service.getState().setConnecting(true);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                service.getArtisanAPI().getAuthUrl(), new JSONObject(body),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String token;
                        try {
                            token = response.getString("token");
                        } catch (JSONException ex) {
                            ArtisanDebug.e(TAG, "Auth reply has no token: " + response);
                            service.getState().setConnecting(false);
                            return;
                        }
                        preferences.putString(KEY_TOKEN, token);
                        preferences.putString(KEY_USER, user);
                        preferences.putString(KEY_PASSWORD, password);
                        ArtisanDebug.d(TAG, "Logged in as " + user);
                        connect(service, token);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // No response at all (e.g. connection refused) is reported as status 0.
                        int status = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                        ArtisanDebug.e(TAG, String.format("Login failed for %s (status %d)", user, status));
                        service.getState().setConnecting(false);
                    }
                });
        service.getRequestQueue().add(request);
    }

    /**
     * Logs out: forgets the token and credentials, and, when the context is the running service
     * (as ArtisanService passes itself), stops the socket, cancels the connection notification,
     * unregisters the canvas manager's receiver, drops the user id and leaves edit mode.
     *
     * @param context the service, or any context (then only the stored values are forgotten and
     *                the notification cancelled)
     */
    public static void clear(Context context) {
        PreferencesHelper preferences = new PreferencesHelper(context);
        preferences.putString(KEY_TOKEN, null);
        preferences.putString(KEY_USER, null);
        preferences.putString(KEY_PASSWORD, null);

        if (context instanceof IArtisanService) {
            IArtisanService service = (IArtisanService) context;
            // Stopping the socket first means its close shows no "reconnecting" notification.
            service.getMessageManager().stopWebSocket();
            service.unregisterCanvasManagerReceiver();
            ArtisanState state = service.getState();
            state.setUserId(null);
            state.setConnecting(false);
            state.setConnected(false);
            state.setInEditMode(false);
        }

        // Null until a NotificationHelper was made, and then no notification was shown.
        NotificationManager notificationManager = NotificationHelper.getNotificationManager();
        if (notificationManager != null) {
            notificationManager.cancel(CONNECTION_NOTIFICATION_ID);
        }
        ArtisanDebug.d(TAG, "Credentials cleared, edit mode left");
    }

    private static void connect(IArtisanService service, String token) {
        ArtisanState state = service.getState();
        state.setUserId(token);
        state.setConnecting(true);
        service.getMessageManager().connect();
    }
}
