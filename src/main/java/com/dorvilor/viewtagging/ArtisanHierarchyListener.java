/*
 * Tags each child added to an instrumented parent, using a new ViewTagger, while ArtisanManager is
 * active. When a child is removed, its hierarchy listener and accessibility delegate are detached.
 */
package com.dorvilor.viewtagging;

import android.view.View;
import android.view.ViewGroup;

import com.dorvilor.manager.ArtisanManager;

/**
 * OnHierarchyChangeListener that is attached to tagged parent views.
 */
public final class ArtisanHierarchyListener implements ViewGroup.OnHierarchyChangeListener {
    @Override
    public final void onChildViewAdded(View parent, View child) {
        if (!ArtisanManager.ARTISAN_ACTIVE) {
            return;
        }

        ViewTagger tagger = new ViewTagger();
        tagger.tagNewChild(parent, child);
    }

    @Override
    public final void onChildViewRemoved(View parent, View child) {
        ViewTagger.detachListeners(child);
    }
}
