package com.dorvilor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dorvilor.example.ExampleHostApp;
import com.dorvilor.messages.ArtisanMessage;
import com.dorvilor.standin.StandInServer;
import com.fasterxml.jackson.core.type.TypeReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArtisanJsonRequestTest {

    /**
     * Both listeners write to the same slot, so the slot fills whether the request succeeds or
     * fails; the body is null, as for a plain GET.
     */
    private static ArtisanJsonRequest<List<ArtisanMessage>> request(String url, Object[] results, int slot) {
        return new ArtisanJsonRequest<>(Request.Method.GET, url, null, new TypeReference<List<ArtisanMessage>>() {
        }, reply -> results[slot] = reply, error -> results[slot] = error);
    }

    @Test
    public void parsesAListWithJacksonAndReportsAMalformedReplyAsParseError() throws Exception {
        StandInServer server = new StandInServer();
        // The unknown extra field must not stop parsing, and the second message has no deviceId.
        server.putPlaylist("/messages", "[{\"command\":\"login\",\"deviceId\":\"d1\",\"extra\":1},{\"command\":\"logout\"}]");
        server.putPlaylist("/broken", "[{\"command\":");
        server.start();
        RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        try {
            Object[] results = new Object[2];
            ArtisanJsonRequest<List<ArtisanMessage>> good = request(server.apiHost() + "/messages", results, 0);
            queue.add(good);
            queue.add(request(server.apiHost() + "/broken", results, 1));
            // waitFor gives up silently after ten seconds, so a reply that never comes shows up as
            // a failure in the checks below.
            ExampleHostApp.waitFor(() -> results[0] != null && results[1] != null);

            // Expects the SDK version, the platform name and the running Android release, joined
            // by semicolons.
            assertEquals("2.2.3;Android;" + Build.VERSION.RELEASE, good.getHeaders().get("Artisan-SDK-OS-Version"));
            @SuppressWarnings("unchecked")
            List<ArtisanMessage> messages = (List<ArtisanMessage>) results[0];
            assertEquals(2, messages.size());
            assertEquals("login", messages.get(0).getCommand());
            assertEquals("d1", messages.get(0).getDeviceId());
            assertEquals("logout", messages.get(1).getCommand());
            assertNull(messages.get(1).getDeviceId());
            assertTrue(String.valueOf(results[1]), results[1] instanceof ParseError);
        } finally {
            queue.stop();
            server.stop();
        }
    }
}
