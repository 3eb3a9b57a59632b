package com.dorvilor.viewtagging;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.dorvilor.analytics.ViewAccessibilityDelegate;
import com.dorvilor.analytics.ViewCompatAccessibilityDelegate;
import com.dorvilor.manager.ArtisanManager;

/**
 * Gives each view a label built from its position, the parent's label plus one letter for its
 * index, stored under the artisan_view_id tag key.
 */
public final class ViewTagger {
    private int viewIdKey;
    private boolean initialized;

    /**
     * Tag a view hierarchy.
     *
     * @param view                 root of the view hierarchy to be tagged.
     * @param parentTagLabel       a string that will be used as the base of every tag within the hierarchy.
     * @param index                index of the view within its parent
     * @param shouldAddPlaceholder if true, then add a "?" character to the tag of views that have no tag yet.
     */
    @SuppressWarnings("rawtypes")
    public final void tagHierarchy(View view, String parentTagLabel, int index, boolean shouldAddPlaceholder) {
        // The existing children of an AdapterView are not walked; only children added later are
        // tagged, through the hierarchy listener.
        if (view instanceof AdapterView) {
            tagView(view, parentTagLabel, index, shouldAddPlaceholder);
            if (shouldCollectEvents(view)) {
                AdapterView adapterView = (AdapterView) view;
                adapterView.setOnHierarchyChangeListener(new ArtisanHierarchyListener());
            }
        } else if (view instanceof ViewGroup) {
            String tagLabel = tagView(view, parentTagLabel, index, shouldAddPlaceholder);

            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                tagHierarchy(viewGroup.getChildAt(i), tagLabel, i, shouldAddPlaceholder);
            }

            if (shouldCollectEvents(view)) {
                viewGroup.setOnHierarchyChangeListener(new ArtisanHierarchyListener());
            }
        } else {
            tagView(view, parentTagLabel, index, shouldAddPlaceholder);
        }
    }

    /**
     * Tag an individual view.
     *
     * @param view           view to be tagged.
     * @param parentTagLabel a string that will be used as the parent tag of the view.
     * @param index          index of the view within its parent.
     * @return the tag that was set on the view.
     */
    @SuppressLint("NewApi")
    private String tagView(View view, String parentTagLabel, int index, boolean shouldAddPlaceholder) {
        // 65 is 'A', so index 0 gives "A", and index 2 under parent "AB" gives "ABC". Indices
        // above 25 give characters past 'Z'.
        String tagLabel = parentTagLabel + (char) (index + 65);
        // A view with no tag yet gets a trailing "?". Every "?" is first stripped from the parent
        // label, so parent "A?" with index 1 gives "AB?".
        if (shouldAddPlaceholder && view.getTag(getViewIdKey(view)) == null) {
            if (parentTagLabel == null) {
                parentTagLabel = "";
            }
            parentTagLabel = parentTagLabel.replace("?", "");
            tagLabel = parentTagLabel + (char) (index + 65) + "?";
        }
        view.setTag(getViewIdKey(view), tagLabel);

        // Delegates are only installed when shouldCollectEvents allows it, and detachListeners
        // clears them under the same check.
        if (shouldCollectEvents(view)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                view.setAccessibilityDelegate(new ViewAccessibilityDelegate());
            } else {
                ViewCompat.setAccessibilityDelegate(view, new ViewCompatAccessibilityDelegate());
            }
        }
        return tagLabel;
    }

    /**
     * Resolves the tag key from the view's context.
     *
     * @param v used to get context.
     * @return the key used with {@link View#setTag(int, Object)}.
     */
    private int getViewIdKey(View v) {
        if (!initialized) {
            viewIdKey = ViewIdResolver.resolveViewIdKey(v.getContext());
        }
        return viewIdKey;
    }

    /**
     * Tag new child.
     *
     * @param parent         parent of the child. This must be the viewGroup that received the
     *                       OnHierarchyChangedListener.onChildViewAdded() call.
     * @param newlyAddedView newly created base view that is a child of the ViewGroup.
     */
    public final void tagNewChild(View parent, View newlyAddedView) {
        // The parent's label is the prefix, and the new child's index is the parent's current
        // child count.
        String tagToUse = getTagLabel(parent);
        int index = 0;
        if (parent instanceof ViewGroup) {
            index = ((ViewGroup) parent).getChildCount();
        }
        tagHierarchy(newlyAddedView, tagToUse, index, true);
    }

    /**
     * Gets a string that can be used as a string label to the parent.
     * The View.getTag() is not guaranteed to be a string.
     *
     * @param view to lookup parent tag for.
     * @return a string that can be used as a parent tag
     */
    private String getTagLabel(View view) {
        int key = getViewIdKey(view);
        String tag = "";
        // A non-String tag fails the cast and yields ""; a missing tag yields null.
        try {
            tag = (String) view.getTag(key);
        } catch (Exception ignored) {
        }

        return tag;
    }

    /**
     * Remove the hierarchy change listener and the accessibility delegate from the passed in view.
     *
     * @param view to remove hierarchy listeners from.
     */
    @SuppressLint("NewApi")
    public static void detachListeners(View view) {
        // The same flags are checked as when attaching, so nothing is removed while collection is
        // off or Artisan is inactive.
        if (shouldCollectEvents(view)) {
            if (view instanceof ViewGroup) {
                ((ViewGroup) view).setOnHierarchyChangeListener(null);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                view.setAccessibilityDelegate(null);
            } else {
                ViewCompat.setAccessibilityDelegate(view, null);
            }
        }
    }

    /**
     * Determines if we should auto-instrument this view. WebViews are never instrumented.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    private static boolean shouldCollectEvents(View view) {
        // WebViews are excluded before the global flags are consulted.
        if (view instanceof WebView) {
            return false;
        }

        if (ArtisanManager.ARTISAN_DISABLE_AUTO_EVENT_COLLECTION || !ArtisanManager.ARTISAN_ACTIVE) {
            return false;
        }
        return true;
    }
}
