/*
 * Checks automatic view tagging and click tracking in a host activity. open() starts the example
 * app, registers for local "EventActuated" broadcasts, builds FormActivity, and waits until its
 * button carries a tag under R.id.artisan_view_id. One test clicks the button and follows the
 * event from broadcast to upload. The other checks the tags of existing and later-added views,
 * which views get a ViewAccessibilityDelegate, what removal does, and the effect of
 * ARTISAN_DISABLE_AUTO_EVENT_COLLECTION.
 */
package com.dorvilor.viewtagging;

import static com.dorvilor.example.ExampleHostApp.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvilor.R;
import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.ViewAccessibilityDelegate;
import com.dorvilor.example.ExampleHostApp;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.services.ArtisanBoundActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AutoEventCollectionTest {

    /** A host screen: a button and a web view in a row. */
    public static class FormActivity extends ArtisanBoundActivity {
        /**
         * Package-visible so the tests can reach the views directly.
         */
        LinearLayout row;
        Button buy;
        WebView web;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            row = new LinearLayout(this);
            buy = new Button(this);
            buy.setText("Buy");
            web = new WebView(this);
            row.addView(buy);
            row.addView(web);
            setContentView(row);
        }
    }

    private final List<Intent> actuated = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            actuated.add(intent);
        }
    };
    private ExampleHostApp.Run run;
    private ActivityController<FormActivity> screen;

    @After
    public void tearDown() throws Exception {
        // The flag is static, so it is reset here to keep one test's setting from reaching the
        // next.
        ArtisanManager.ARTISAN_DISABLE_AUTO_EVENT_COLLECTION = false;
        // The finally block stops the app even when an earlier step throws. For example, if open()
        // failed before screen was set, screen.pause() throws a NullPointerException, but
        // run.stop() still runs.
        try {
            LocalBroadcastManager.getInstance(run.service).unregisterReceiver(receiver);
            screen.pause();
        } finally {
            run.stop();
        }
    }

    private FormActivity open() throws Exception {
        run = ExampleHostApp.start();
        // The receiver is registered before the activity is built, so broadcasts caused by the
        // activity are not missed.
        LocalBroadcastManager.getInstance(run.service).registerReceiver(receiver, new IntentFilter("EventActuated"));
        screen = Robolectric.buildActivity(FormActivity.class).setup();
        // The wait is needed because the tag may still be missing when setup() returns.
        waitFor(() -> tag(screen.get().buy) != null);
        return screen.get();
    }

    private static String tag(View view) {
        // Returns null for a view that has not been tagged.
        return (String) view.getTag(R.id.artisan_view_id);
    }

    @Test
    public void clickOnATaggedViewIsTrackedAndBroadcast() throws Exception {
        FormActivity activity = open();
        activity.buy.performClick();
        // Idling the main looper runs the work the click posted, including the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        AnalyticsEvent event = (AnalyticsEvent) actuated.get(0).getSerializableExtra("data");
        // The expected identifier is "example-app::" followed by the button's tag. The category is
        // the button text, and the location is the activity's canonical class name.
        String identifier = "example-app::" + tag(activity.buy);
        assertEquals(identifier, event.getIdentifier());
        assertEquals("Buy", event.getCategory());
        assertEquals("click", event.getAction());
        assertEquals(FormActivity.class.getCanonicalName(), event.getLocation());
        // One supplier serves both the wait and the assertion, so both check the same condition.
        BooleanSupplier uploaded = () -> run.server.receivedAnalytics().stream().anyMatch(e -> e.contains(identifier));
        waitFor(uploaded);
        assertTrue(uploaded.getAsBoolean());
    }

    @Test
    public void labelsPlaceholdersWebViewsAndTheDisableFlag() throws Exception {
        FormActivity activity = open();
        String row = tag(activity.row);
        // Each child's tag is its parent's tag plus a letter for its position: the button is
        // first, so A, and the web view second, so B.
        assertEquals(row + "A", tag(activity.buy));
        assertEquals(row + "B", tag(activity.web));
        assertTrue(activity.buy.getAccessibilityDelegate() instanceof ViewAccessibilityDelegate);
        // The web view is tagged but gets no accessibility delegate.
        assertNull(activity.web.getAccessibilityDelegate());

        LinearLayout added = new LinearLayout(activity);
        TextView inner = new TextView(activity);
        added.addView(inner);
        activity.row.addView(added);
        // The added child's letter is the parent's child count, the child included.
        assertEquals(row + "D?", tag(added));
        // A nested view's tag is built from its parent's tag without the "?": "D" plus "A", then
        // "?".
        assertEquals(row + "DA?", tag(inner));
        assertNotNull(inner.getAccessibilityDelegate());
        activity.row.removeView(activity.buy);
        // Removing a view from the tagged tree takes its delegate away.
        assertNull(activity.buy.getAccessibilityDelegate());

        // With the flag set, new views are still tagged but get no delegate, and removing a view
        // leaves its delegate in place.
        ArtisanManager.ARTISAN_DISABLE_AUTO_EVENT_COLLECTION = true;
        TextView late = new TextView(activity);
        activity.row.addView(late);
        // After the button was removed, the row holds the web view, the added layout and this
        // view, again 3 children, so this view also gets D.
        assertEquals(row + "D?", tag(late));
        assertNull(late.getAccessibilityDelegate());
        activity.row.removeView(added);
        assertNotNull(added.getAccessibilityDelegate());
    }
}
