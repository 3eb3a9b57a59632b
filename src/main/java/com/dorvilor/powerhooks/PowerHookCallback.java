package com.dorvilor.powerhooks;

/**
 * Callback the app registers to hear that power hook values changed. It runs on the UI thread of
 * the activity it was registered for.
 */
public interface PowerHookCallback {

    /**
     * Called after power hook values changed.
     *
     * @param previewMode true when the new values are only previewed from edit mode; false when
     *                    they came from the playlist (as every caller in the SDK passes).
     */
    void execute(boolean previewMode);
}
