/*
 * Builds a LinearLayout holding a TextView, a Button and a FrameLayout, tags it with ViewTagger,
 * and snapshots it as a ReverseEngineeredView using the raw view-metadata resource. The assertions
 * fix the snapshot's class name and name tags, the properties read for each class, which views
 * count as controls, and the JSON keys Gson writes for a snapshot.
 */
package com.dorvilor.reverseengineering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvilor.R;
import com.dorvilor.json.JsonHelper;
import com.dorvilor.reverseengineering.models.ReverseEngineeredView;
import com.dorvilor.viewtagging.ViewTagger;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReverseEngineeredViewTest {

    @Test
    public void snapshotsATaggedViewTreeAndSerialisesIt() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout root = new LinearLayout(context);
        TextView text = new TextView(context);
        text.setText("Hi");
        root.addView(text);
        root.addView(new Button(context));
        root.addView(new FrameLayout(context));
        // Tagging runs before the snapshot so each view carries a tag for it to report: the root
        // gets "A", and each child appends a letter for its position, giving AA, AB and AC in add
        // order.
        new ViewTagger().tagHierarchy(root, "", 0, false);

        // The parsed metadata decides which properties the snapshot reads for each class, so the
        // expected keys and values below depend on that resource.
        ReverseEngineeredView snapshot = new ReverseEngineeredView(root, JsonHelper.parseViewMetaData(
                context.getResources().openRawResource(R.raw.artisan_view_metadata)));
        assertEquals("android.widget.LinearLayout", snapshot.getClassName());
        assertEquals("A", snapshot.getNameTag());
        // The root has no context-tag property, while the TextView's is "text".
        assertNull(snapshot.getContextTagValueProperty());
        // A LinearLayout built without settings keeps its default HORIZONTAL orientation, and the
        // snapshot stores that raw int as the property's value.
        assertEquals(LinearLayout.HORIZONTAL, snapshot.getProperties().get("orientation").getValue());

        // Children come back in the order they were added to the root, so indexes 0 to 2 match the
        // text, the button and the frame.
        List<ReverseEngineeredView> children = snapshot.getChildren();
        ReverseEngineeredView textView = children.get(0);
        ReverseEngineeredView button = children.get(1);
        ReverseEngineeredView frame = children.get(2);
        assertEquals("AA", textView.getNameTag());
        assertEquals("Hi", textView.getProperties().get("text").getValue());
        assertEquals("text", textView.getContextTagValueProperty());
        assertFalse(textView.isControl());
        assertTrue(button.isControl());
        // FrameLayout is not in the metadata: it gets android.view.View's properties.
        assertEquals(new HashSet<>(Arrays.asList("alpha", "visibility", "nameTag")),
                frame.getProperties().keySet());
        assertEquals("AC", frame.getProperties().get("nameTag").getValue());

        // Serialising through JsonHelper's Gson gives the keys "class", "isControl" and
        // "properties", with each property an object that holds a "value".
        JsonObject json = JsonHelper.createGson().toJsonTree(button).getAsJsonObject();
        assertEquals("android.widget.Button", json.get("class").getAsString());
        assertTrue(json.get("isControl").getAsBoolean());
        assertEquals("AB", json.getAsJsonObject("properties").getAsJsonObject("nameTag").get("value").getAsString());
    }
}
