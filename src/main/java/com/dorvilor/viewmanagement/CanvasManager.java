package com.dorvilor.viewmanagement;

/**
 * Sends the views of the screen on display to the editor while the device is in edit mode.
 * {@link ArtisanCanvasManager} is the implementation the service creates.
 */
public interface CanvasManager {
}
