package com.dorvilor.viewtagging;

import android.content.Context;

import com.dorvilor.utils.ArtisanDebug;

public final class ViewIdResolver {

    /**
     * Resolve the resource id of artisan_view_id, which is used as the key for view tags.
     * Logs an error and returns 0 if the resource is not found.
     *
     * @param context a reference to the application or Activity
     * @return the resource id used as the tag key
     */
    public static int resolveViewIdKey(Context context) {
        // The id is looked up by name in the app's package. getIdentifier returns 0 when no such
        // id resource exists, and that 0 is returned to the caller after logging.
        int viewIdKey = context.getResources().getIdentifier("artisan_view_id", "id", context.getPackageName());
        if (viewIdKey == 0) {
            ArtisanDebug.e("****** viewIdKey was 0. com.dorvilor.artisan_view_id was not found in the project. ******");
        }
        return viewIdKey;
    }
}
