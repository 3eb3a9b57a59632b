package com.dorvilor.services;

import android.app.Activity;
import android.gesture.GestureOverlayView;
import android.view.View;

import com.dorvilor.ui.GestureAuthenticator;

/**
 * Base activity for the host app. While resumed it counts as a connected client of the
 * ArtisanService, and its content view is wrapped in an invisible gesture overlay that listens
 * for the editor login gesture.
 */
public abstract class ArtisanBoundActivity extends Activity {

    /**
     * Tells the service, through the relay, that this activity is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ArtisanServiceRelay.getInstance().notifyClientConnected(this);
    }

    /**
     * Tells the service, through the relay, that this activity left the foreground.
     */
    @Override
    protected void onPause() {
        ArtisanServiceRelay.getInstance().notifyClientDisconnected(this);
        super.onPause();
    }

    /**
     * @return the running service, or null until it has been initialized
     */
    public IArtisanService getArtisanService() {
        return ArtisanServiceRelay.getInstance().getArtisanService();
    }

    /**
     * Sets the layout, wrapped in the gesture overlay.
     *
     * @param layoutResID the layout resource
     */
    @Override
    public void setContentView(int layoutResID) {
        GestureOverlayView overlay = createGestureOverlay();
        getLayoutInflater().inflate(layoutResID, overlay, true);
        super.setContentView(overlay);
    }

    /**
     * Sets the view, wrapped in the gesture overlay.
     *
     * @param view the content view
     */
    @Override
    public void setContentView(View view) {
        GestureOverlayView overlay = createGestureOverlay();
        overlay.addView(view);
        super.setContentView(overlay);
    }

    private GestureOverlayView createGestureOverlay() {
        GestureOverlayView overlay = new GestureOverlayView(this);
        overlay.setGestureVisible(false);
        overlay.addOnGestureListener(new GestureAuthenticator(this));
        return overlay;
    }
}
