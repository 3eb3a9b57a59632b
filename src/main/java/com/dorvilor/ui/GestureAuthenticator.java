/*
 * Recognizes a hold-then-draw gesture on a GestureOverlayView and, on a match, signs the user in
 * or opens the login dialog. onGestureStarted collects points only when the service is ready and
 * not connecting, and it arms the toast timer. onGesture watches for movement before the toast
 * appears. onGestureEnded runs the recognizer once and then clears all per-gesture state. The
 * service is either passed in directly or fetched lazily from a bound activity.
 */
package com.dorvilor.ui;

import android.content.Context;
import android.gesture.GestureOverlayView;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import com.dorvilor.auth.AuthCredentials;
import com.dorvilor.auth.LoginDialog;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.services.ArtisanBoundActivity;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import static java.util.Arrays.asList;

/**
 * A tracked gesture starts a 2 s timer. If the finger stays within 10 of the start point until it
 * fires, a toast appears and toastShown is set. The stroke drawn after that is matched when the
 * gesture ends.
 */
public final class GestureAuthenticator
        implements GestureOverlayView.OnGestureListener {

    /**
     * The public constructors set exactly one of activity or service; getService uses the activity
     * to fill in a missing service.
     */
    private final ArtisanBoundActivity activity;
    private IArtisanService service;

    /**
     * Null whenever no gesture is being tracked. addPoint and onGesture then do nothing, so events
     * outside a tracked gesture are ignored.
     */
    private ArrayList<GesturePoint> points;

    private GesturePoint startPoint;
    private GesturePoint lastPoint;

    private Timer gestureTimer = null;

    private boolean toastShown = false;
    /**
     * Set when the finger moves before the toast. It blocks matching in onGestureEnded even though
     * the timer has already been cancelled.
     */
    private boolean gestureRejected;

    public GestureAuthenticator(ArtisanBoundActivity activity) {
        this(null, activity);
    }

    public GestureAuthenticator(IArtisanService service) {
        this(service, null);
    }

    private GestureAuthenticator(IArtisanService service, ArtisanBoundActivity activity) {
        this.service = service;
        this.activity = activity;
    }

    /**
     * Timer.cancel drops the pending toast task, so an abandoned or moved gesture never shows the
     * toast. Points are left alone; callers that end tracking clear them separately.
     */
    private void resetGesture() {

        if (gestureTimer != null) {
            gestureTimer.cancel();
        }

        gestureRejected = false;
        toastShown = false;
    }

    /**
     * Caches the activity's service on first success. While the activity has none, this returns
     * null and the next call asks again.
     */
    private IArtisanService getService() {

        if (service == null && activity != null) {
            service = activity.getArtisanService();
        }

        return service;
    }

    public final void showToast(Context context) {

        // No toast while connecting or connected. toastShown then stays false, so the stroke is
        // not matched.
        boolean editorConnecting = getService().getState().isConnecting() || getService().getState().isConnected();
        if (editorConnecting) {
            return;
        }

        toastShown = true;

        Toast toast = Toast.makeText(context, "Artisan", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
        toast.show();
    }

    public final void onGesture(GestureOverlayView overlay, MotionEvent event) {
        addPoint(event);

        if (points == null) {
            return;
        }

        lastPoint = points.get(points.size() - 1);

        // Example: start at (100,100). A move to (108,95) gives deltas 8 and 5 and counts as
        // holding still, while (112,100) gives deltaX 12 and rejects the gesture if the toast has
        // not shown yet. After the toast, movement is expected and no longer checked.
        double deltaX = Math.abs(lastPoint.getX() - startPoint.getX());    //difference across X axis
        double deltaY = Math.abs(lastPoint.getY() - startPoint.getY());    //difference across Y axis
        boolean heldStill = deltaX <= 10.0 && deltaY <= 10.0;

        if (!toastShown && !heldStill) {
            // resetGesture clears gestureRejected, so the flag must be set after it, not before.
            resetGesture();
            gestureRejected = true;
        }
    }

    public final void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {

        points = null;
        resetGesture();
    }

    public final void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {

        if (toastShown && !gestureRejected) {
            // The stroke passed to the recognizer includes the hold-phase points as well as the
            // drawn shape.
            addPoint(event);

            GestureRecognizer gestureRecognizer = new GestureRecognizer();


            // A single template named A is rebuilt on every match attempt.
            gestureRecognizer.addGesture("A", new ArrayList<> (asList(
                    GesturePoint.create(1.34, 0),
                    GesturePoint.create(1.26, 0.04),
                    GesturePoint.create(0.89, 0.17),
                    GesturePoint.create(0.11, 0.4),
                    GesturePoint.create(-0.05, 0.44),
                    GesturePoint.create(-0.38, 0.5),
                    GesturePoint.create(-0.39, 0.5),
                    GesturePoint.create(-0.42, 0.51),
                    GesturePoint.create(-0.59, 0.54),
                    GesturePoint.create(-0.66, 0.54),
                    GesturePoint.create(-0.66, 0.51),
                    GesturePoint.create(-0.47, 0.08),
                    GesturePoint.create(-0.03, -0.96),
                    GesturePoint.create(0.03, -1.08),
                    GesturePoint.create(0.03, -1.1),
                    GesturePoint.create(-0.01, -1.1)
            )));

            double score = gestureRecognizer.recognize(points);

            // A score below 0.65 counts as a match. Auth is then tried in order: stored token,
            // then stored credentials, and only when neither exists the login dialog is shown.
            if (score < 0.65) {

                if (AuthCredentials.hasAuthToken(service)) {
                    ArtisanDebug.d("ArtisanAuthentication", "Detected Artisan Gesture. Logged in with existing authentication token");
                } else if (AuthCredentials.hasCredentials(service, overlay.getContext())) {
                    ArtisanDebug.d("ArtisanAuthentication", "Detected Artisan Gesture. Logged in with existing credentials");
                } else {
                    ArtisanDebug.d("ArtisanAuthentication", "Detected Artisan Gesture. Displaying Artisan Dialog");
                    this.showLoginDialog(overlay.getContext());
                }
            }

        }

        // Runs whether or not matching happened, so the next gesture starts from a clean state.
        points = null;
        resetGesture();
    }

    public final void onGestureStarted(GestureOverlayView view, MotionEvent event) {

        if (ArtisanManager.ARTISAN_ACTIVE && getService() != null) {

            ArtisanState state = getService().getState();

            boolean canTrack = state != null && !state.isConnecting() && state.isReady();

            if (canTrack) {

                points = new ArrayList<GesturePoint>();
                addPoint(event);

                // Called after the new list is filled but before the new Timer is created, so it
                // cancels only a timer left from an earlier gesture.
                resetGesture();

                startPoint = points.get(0);

                gestureTimer = new Timer();

                // The task runs on the timer's background thread. The toast is posted to the main
                // looper because Android UI must be touched there.
                gestureTimer.schedule(new TimerTask() {
                    @Override
                    public final void run() {

                        (new Handler(Looper.getMainLooper())).post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    showToast(view.getContext());
                                }

                            }
                        );
                    }

                }, 2000);
            }
        }
    }

    private void addPoint(MotionEvent event) {

        if (points == null) {
            return;
        }

        GesturePoint point = new GesturePoint(event.getX(), event.getY());
        points.add(point);
    }

    public final void showLoginDialog(Context context) {

        (new LoginDialog(context, getService())).show();
    }
}
