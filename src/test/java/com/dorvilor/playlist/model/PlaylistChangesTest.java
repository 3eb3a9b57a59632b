/*
 * Tests the playlist model classes that carry view changes: building property values from type
 * names, applying a change set to a view and unwinding it, and how screen changes list their
 * download URLs, absorb downloads and merge updates. Change sets are built from JSON with the
 * SDK's own Gson, wrapped by viewChanges in the shape a playlist entry takes. Property values are
 * read back through ViewPropertyResolver, using the view metadata shipped as a raw resource.
 */
package com.dorvilor.playlist.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.dorvilor.R;
import com.dorvilor.exceptions.PropertyBuildException;
import com.dorvilor.json.JsonHelper;
import com.dorvilor.reverseengineering.models.PropertyMetaData;
import com.dorvilor.reverseengineering.models.ViewMetaData;
import com.dorvilor.viewmanagement.ViewPropertyResolver;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistChangesTest {

    private final Gson gson = JsonHelper.createGson();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Property metadata for TextView alone, which the apply tests pass to applyChangesToView.
     */
    private final ViewMetaData textViewMetaData = JsonHelper.parseViewMetaData(
            context.getResources().openRawResource(R.raw.artisan_view_metadata)).get("android.widget.TextView");

    /**
     * Puts the same url in the entry and in its downloaded change set, with the properties as
     * view_changes; url and properties are pasted in unescaped.
     */
    private PlaylistViewChanges viewChanges(String url, String properties) {
        return gson.fromJson("{\"url\":\"" + url + "\",\"downloaded_change_sets\":{\"uploaded_url\":\"" + url
                + "\",\"view_changes\":{" + properties + "}}}", PlaylistViewChanges.class);
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /** A value, other than a new view's own, for each property that the view metadata lists. */
    private static final Map<String, String> CHANGED = Map.of("alpha", "0.5", "visibility", "4", "text", "Hi",
            "imageAlpha", "100", "orientation", "1");

    /**
     * Reads each listed property through ViewPropertyResolver, keyed by name, so two readings can
     * be compared as maps.
     */
    private static Map<String, Object> read(View view, Collection<PropertyMetaData> properties) {
        Map<String, Object> values = new HashMap<>();
        for (PropertyMetaData property : properties) {
            values.put(property.getName(), ViewPropertyResolver.getPropertyValue(property, view).getValue());
        }
        return values;
    }

    @Test
    public void appliesAndUnwindsAChangeToEveryPropertyTheMetadataLists() throws Exception {
        Map<String, ViewMetaData> metaData = JsonHelper.parseViewMetaData(
                context.getResources().openRawResource(R.raw.artisan_view_metadata));
        for (Map.Entry<String, ViewMetaData> viewClass : metaData.entrySet()) {
            // Every listed view class must have a public constructor taking only a Context.
            View view = (View) Class.forName(viewClass.getKey()).getConstructor(Context.class).newInstance(context);
            Collection<PropertyMetaData> properties = viewClass.getValue().getProperties().values();
            Map<String, Object> original = read(view, properties);
            Map<String, Object> changed = new HashMap<>();
            StringBuilder json = new StringBuilder();
            for (PropertyMetaData property : properties) {
                // CHANGED supplies the raw string, and a property it lacks gets null; the expected
                // value is what the change set value itself builds, so building and applying are
                // checked separately.
                PlaylistChangeSetValue value = new PlaylistChangeSetValue(CHANGED.get(property.getName()), property.getType());
                changed.put(property.getName(), value.getPropertyValue());
                // Joins entries with commas, writing each value in the Gson form that a downloaded
                // change set holds.
                json.append(json.length() == 0 ? "" : ",").append('"').append(property.getName()).append("\":")
                        .append(gson.toJson(value));
            }
            PlaylistViewChanges changes = viewChanges("u1", json.toString());

            changes.applyChangesToView(view, viewClass.getValue());
            // Applying must set every listed property, and unwinding must restore every one read
            // before; the class name labels a failure.
            assertEquals(viewClass.getKey(), changed, read(view, properties));
            changes.unwindChangesFromView(view);
            assertEquals(viewClass.getKey(), original, read(view, properties));
        }
    }

    @Test
    public void applyKeepsTheFirstOriginalHandlesNullsAndGoesOnPastAFailure() {
        PlaylistViewChanges changes = viewChanges("u1", "\"text\":{\"value\":null,\"type\":\"java.lang.CharSequence\"},"
                + "\"alpha\":{\"value\":null,\"type\":\"float\"},"
                + "\"background\":{\"value\":\"#f00\",\"type\":\"android.graphics.drawable.Drawable\"},"
                + "\"visibility\":{\"value\":\"8\",\"type\":\"int\"}");
        TextView view = new TextView(context);
        view.setText("Old");
        view.setAlpha(0.3f);

        // Applied twice, yet the unwind below restores Old, so the recorded original is the one
        // from the first apply, not the values that apply left behind.
        changes.applyChangesToView(view, textViewMetaData);
        changes.applyChangesToView(view, textViewMetaData);
        assertEquals("", view.getText().toString());      // a null CharSequence clears the text
        assertEquals(0.3f, view.getAlpha(), 0f);            // a null float is skipped
        // The Drawable value fails to build, so the background is not set and stays null, while
        // visibility, listed after it, still applies.
        assertNull(view.getBackground());                   // a Drawable is not built, so not set
        assertEquals(View.GONE, view.getVisibility());      // and the rest still applies

        changes.unwindChangesFromView(view);
        assertEquals("Old", view.getText().toString());
        assertEquals(View.VISIBLE, view.getVisibility());
        // The unreadable background was recorded as a transparent ColorDrawable.
        assertEquals(0, ((ColorDrawable) view.getBackground()).getColor());
    }

    @Test
    public void buildsValuesByTypeName() {
        assertEquals(1.5f, new PlaylistChangeSetValue("1.5", "float").getPropertyValue());
        assertEquals(7, new PlaylistChangeSetValue("7", "java.lang.Integer").getPropertyValue());
        assertEquals("x", new PlaylistChangeSetValue("x", "java.lang.String").getPropertyValue());
        // A Drawable type yields some value that is not a Drawable, without an exception.
        assertFalse(new PlaylistChangeSetValue("#f00", "android.graphics.drawable.Drawable").getPropertyValue()
                instanceof Drawable);
        // An unparseable float, an unknown type name and a null type each make getPropertyValue
        // throw.
        for (PlaylistChangeSetValue bad : new PlaylistChangeSetValue[]{new PlaylistChangeSetValue("x", "float"),
                new PlaylistChangeSetValue("1", "no.such.Type"), new PlaylistChangeSetValue("1", null)}) {
            try {
                bad.getPropertyValue();
                fail("built " + bad.getType());
            } catch (PropertyBuildException expected) {
                // every build failure comes out as PropertyBuildException
            }
        }
    }

    @Test
    public void screenChangesListUrlsAbsorbDownloadsAndMerge() {
        // exp_title has a variation_id and is read as an experimental change to title; u1 appears
        // twice on the screen.
        String canvasJson = "{\"Home\":{\"title\":{\"url\":\"u1\"},"
                + "\"exp_title\":{\"url\":\"u1\",\"variation_id\":\"v1\"},\"button\":{\"url\":\"u2\"}}}";
        PlaylistCanvasChanges canvas = gson.fromJson(canvasJson, PlaylistCanvasChanges.class);
        // Two parses of the same JSON compare equal, so equality is by content.
        assertEquals(gson.fromJson(canvasJson, PlaylistCanvasChanges.class), canvas);
        PlaylistScreenChanges screen = canvas.get("Home");
        assertEquals("Home", screen.getScreenName());
        // exp_title folds into title, so only the two plain view ids are listed, and the URLs form
        // a set without the duplicate u1.
        assertEquals(set("title", "button"), screen.getViewIds());
        assertEquals(set("u1", "u2"), screen.getChangeSetURLsToDownload());
        List<PlaylistViewChanges> forTitle = screen.getChangeSetsForView("title");
        // The plain change comes first and the experimental one second, with title as its name
        // tag.
        assertEquals(2, forTitle.size());
        assertFalse(forTitle.get(0).isExperimental());
        assertTrue(forTitle.get(1).isExperimental());
        assertEquals("title", forTitle.get(1).getNameTag());

        PlaylistChangeSet downloaded = viewChanges("u1", "\"text\":{\"value\":\"Hi\",\"type\":\"java.lang.CharSequence\"}")
                .getChanges();
        // One download for u1 fills the entries that point at it, exp_title among them, leaving
        // only u2 to fetch.
        screen.absorbDownloadedChangeSets(Collections.singletonMap("u1", downloaded));
        assertEquals(set("u2"), screen.getChangeSetURLsToDownload());
        assertEquals(downloaded, screen.get("exp_title").getChanges());

        // A newer playlist keeps the download of a view whose url is unchanged; "exp_title" is gone.
        PlaylistScreenChanges newer = gson.fromJson("{\"title\":{\"url\":\"u1\"},\"button\":{\"url\":\"u3\"}}",
                PlaylistScreenChanges.class);
        // title's url is unchanged, so it takes the download from screen; button now points at u3,
        // which still needs fetching.
        newer.absorbChangesForScreen(screen);
        assertEquals(set("u3"), newer.getChangeSetURLsToDownload());
        assertEquals(set("title", "button"), newer.keySet());

        // The editor's update adds a view and merges its properties into an existing one.
        PlaylistScreenChanges update = new PlaylistScreenChanges();
        update.put("title", viewChanges("u9", "\"alpha\":{\"value\":\"0.5\",\"type\":\"float\"}"));
        update.put("logo", viewChanges("u9", "\"alpha\":{\"value\":\"0.5\",\"type\":\"float\"}"));
        // merge adds logo and merges the alpha change into title's existing text, keeping url u1;
        // u9 is not added to the URLs to download.
        newer.merge(update);
        assertEquals(set("title", "button", "logo"), newer.keySet());
        PlaylistChangeSet title = newer.get("title").getChanges();
        assertEquals(set("text", "alpha"), title.getPropertyValues().keySet());
        assertEquals("u1", title.getUrl());
        assertEquals("u9", newer.get("logo").getChanges().getUrl());
        assertEquals(set("u3"), newer.getChangeSetURLsToDownload());
    }
}
