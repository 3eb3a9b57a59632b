package com.dorvilor.auth;

import static com.dorvilor.example.ExampleHostApp.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorvilor.example.ExampleHostApp;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.utils.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** GestureAuthenticator's template, drawn 200 px a unit around (400, 400). */
    private static final double[][] STROKE = {{1.34, 0}, {1.26, 0.04}, {0.89, 0.17}, {0.11, 0.4},
            {-0.05, 0.44}, {-0.38, 0.5}, {-0.59, 0.54}, {-0.66, 0.54}, {-0.66, 0.51}, {-0.47, 0.08},
            {-0.03, -0.96}, {0.03, -1.08}, {0.03, -1.1}, {-0.01, -1.1}};

    @Test
    public void gestureOpensLoginDialogWhoseCredentialsEnterEditMode() throws Exception {
        ExampleHostApp.Run run = ExampleHostApp.start();
        try {
            run.server.addUser("editor", "secret");
            gesture(run);

            assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
            ViewGroup form = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog()
                    .findViewById(android.R.id.content)).getChildAt(0); // user, password, OK
            ((EditText) form.getChildAt(0)).setText("editor");
            ((EditText) form.getChildAt(1)).setText("secret");
            // Clicking the third child submits the typed credentials; waitForEditMode with 1 waits
            // for the first entry into edit mode.
            form.getChildAt(2).performClick();
            ExampleHostApp.waitForEditMode(run, 1);
            ArtisanState state = run.service.getState();
            // The token saved under KEY_TOKEN becomes the state's user id and is sent as userId
            // when the first socket opens.
            String token = new PreferencesHelper(run.service).getString(AuthCredentials.KEY_TOKEN, null);
            assertEquals(token, state.getUserId());
            assertTrue(run.server.socketOpenings().get(0).contains("userId=" + token));
        } finally {
            run.stop();
        }
    }

    @Test
    public void wrongPasswordConnectsNothingAndStoredLoginNeedsNoDialog() throws Exception {
        ExampleHostApp.Run run = ExampleHostApp.start();
        try {
            run.server.addUser("editor", "secret");
            ArtisanState state = run.service.getState();
            PreferencesHelper preferences = new PreferencesHelper(run.service);
            // After connecting has stopped, the wrong password has left no token, no connection
            // and no socket opening.
            AuthCredentials.login(run.service, run.service, "editor", "wrong");
            waitFor(() -> !state.isConnecting());
            assertNull(preferences.getString(AuthCredentials.KEY_TOKEN, null));
            assertFalse(state.isConnected());
            assertTrue(run.server.socketOpenings().isEmpty());

            // Stored credentials ask the server for a token; a stored token connects with it.
            preferences.putString(AuthCredentials.KEY_USER, "editor");
            preferences.putString(AuthCredentials.KEY_PASSWORD, "secret");
            // hasCredentials reports the stored pair, and the wait below shows that a login with
            // it follows and enters edit mode.
            assertTrue(AuthCredentials.hasCredentials(run.service, run.service));
            ExampleHostApp.waitForEditMode(run, 1);
            String token = preferences.getString(AuthCredentials.KEY_TOKEN, null);
            // Clearing drops the stored login and the connection; only the token is written back,
            // so the next login must use it alone.
            AuthCredentials.clear(run.service);
            waitFor(() -> !run.service.getMessageManager().isConnected());
            preferences.putString(AuthCredentials.KEY_TOKEN, token);
            // Counting requests first lets the sublist below hold only those made by the token
            // login, none of which may go to an /auth path.
            int requests = run.server.requests().size();
            assertTrue(AuthCredentials.hasAuthToken(run.service));
            ExampleHostApp.waitForEditMode(run, 2);
            assertEquals(0, run.server.requests().subList(requests, run.server.requests().size())
                    .stream().filter(r -> r.startsWith("/auth")).count());
            assertTrue(run.server.socketOpenings().get(1).contains("userId=" + token));
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            run.stop();
        }
    }

    @Test
    public void movingBeforeTheToastRejectsGestureAndLoginOnForegroundOpensDialog() throws Exception {
        ExampleHostApp.Run run = ExampleHostApp.start();
        try {
            View overlay = ((ViewGroup) run.activity.get().findViewById(android.R.id.content)).getChildAt(0);
            // The move shifts 0.1 unit, 20 px, before the hold ends; after 2.5 s, longer than the
            // 2 s hold, drawing the stroke brings neither a toast nor a dialog.
            touch(overlay, MotionEvent.ACTION_DOWN, STROKE[0]);
            touch(overlay, MotionEvent.ACTION_MOVE, new double[] {STROKE[0][0] + 0.1, 0});
            long holdEnd = System.currentTimeMillis() + 2500;
            waitFor(() -> System.currentTimeMillis() > holdEnd);
            drawStrokeAndLift(overlay);
            assertNull(ShadowToast.getLatestToast());
            assertNull(ShadowDialog.getLatestDialog());

            // What ArtisanConfigOption.setShowLoginOnForeground(true) sets at start.
            ArtisanManager.ARTISAN_SHOW_LOGIN_ON_FOREGROUND = true;
            // Pause and resume make a new foreground, which with the flag set opens the login
            // dialog.
            run.activity.pause().resume();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        } finally {
            // Resetting the static flag keeps later tests from opening the dialog on every resume.
            ArtisanManager.ARTISAN_SHOW_LOGIN_ON_FOREGROUND = false;
            run.stop();
        }
    }

    @Test
    public void storedTokenThatTheSocketRefusesIsDroppedAndTheNextGestureAsksForCredentials() throws Exception {
        ExampleHostApp.Run run = ExampleHostApp.start();
        try {
            // The stored token lets the gesture log in without a dialog; once the socket has
            // refused it, the token is gone and no notification has been posted.
            new PreferencesHelper(run.service).putString(AuthCredentials.KEY_TOKEN, "token-of-an-earlier-login");
            gesture(run); // logs in with the stored token
            waitFor(() -> run.server.socketOpenings().size() == 1 && !run.service.getState().isConnecting());
            assertNull(ShadowDialog.getLatestDialog());
            assertNull(new PreferencesHelper(run.service).getString(AuthCredentials.KEY_TOKEN, null));
            assertEquals(0, shadowOf(run.service.getSystemService(NotificationManager.class)).size());

            // With no token left, the next gesture asks for credentials and no further socket is
            // opened.
            gesture(run);
            assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
            assertEquals(1, run.server.socketOpenings().size());
        } finally {
            run.stop();
        }
    }

    @Test
    public void logoutIntentOfTheNotificationLeavesEditMode() throws Exception {
        ExampleHostApp.Run run = ExampleHostApp.start();
        try {
            ExampleHostApp.logIn(run);
            waitFor(() -> run.server.socketMessages().toString().contains("\"command\":\"canvas\""));
            ShadowNotificationManager notifications =
                    shadowOf(run.service.getSystemService(NotificationManager.class));
            // The first notification's content intent carries the logout action.
            Intent logout = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
            assertEquals("com.dorvilor.ACTION_LOGOUT", logout.getAction());

            // Clearing the log first means the later check sees only ArtisanCanvasManager entries
            // written after the logout.
            ShadowLog.clear();
            // Delivers the logout intent as a new start command to the running service; the checks
            // right after it pass without waiting, so leaving edit mode and clearing the login
            // happen in that call.
            run.serviceController.withIntent(logout).startCommand(0, 0);
            assertFalse(run.service.getState().isInEditMode());
            assertFalse(AuthCredentials.hasAuthToken(run.service));
            assertFalse(AuthCredentials.hasCredentials(run.service, run.service));
            // The playlist manager pushes the downloaded playlist back.
            waitFor(() -> !run.service.getMessageManager().isConnected()
                    && run.service.getChangeManager().getPlaylist().getVariationIds().contains("v-42"));
            // Cancelled, and the close posted no "reconnecting" one; the canvas manager missed the exit.
            assertEquals(0, notifications.size());
            assertTrue(ShadowLog.getLogsForTag("ArtisanCanvasManager").isEmpty());
        } finally {
            run.stop();
        }
    }

    /** The login gesture on the activity: hold still for 2 s until the toast, then draw the stroke. */
    private static void gesture(ExampleHostApp.Run run) throws InterruptedException {
        View overlay = ((ViewGroup) run.activity.get().findViewById(android.R.id.content)).getChildAt(0);
        // Counting toasts before the touch lets the wait spot the new one even when this run has
        // shown toasts before.
        int toasts = ShadowToast.shownToastCount();
        touch(overlay, MotionEvent.ACTION_DOWN, STROKE[0]);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        drawStrokeAndLift(overlay);
    }

    private static void drawStrokeAndLift(View overlay) {
        // Every point, the first included, is sent as a move, and the lift repeats the last point.
        for (double[] point : STROKE) {
            touch(overlay, MotionEvent.ACTION_MOVE, point);
        }
        touch(overlay, MotionEvent.ACTION_UP, STROKE[STROKE.length - 1]);
    }

    /**
     * Maps unit coordinates to pixels as 400 + 200 times each value, so the first STROKE point
     * {1.34, 0} lands at (668, 400); down and event time are both now, with no meta state.
     */
    private static void touch(View view, int action, double[] point) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                (float) (400 + 200 * point[0]), (float) (400 + 200 * point[1]), 0));
    }
}
