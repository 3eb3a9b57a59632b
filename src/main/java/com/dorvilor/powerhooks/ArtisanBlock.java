package com.dorvilor.powerhooks;

import android.content.Context;

import java.util.Map;

/**
 * Code the app registers as a power hook block; it runs with the block's current data.
 */
public interface ArtisanBlock {

    /**
     * Runs the block.
     *
     * @param data the block's current data: experimental, published or default.
     * @param extraData data the caller of executeBlock passed along (empty when none).
     * @param context the context to run in; the app context when the caller gave none.
     */
    void execute(Map<String, String> data, Map<String, Object> extraData, Context context);
}
