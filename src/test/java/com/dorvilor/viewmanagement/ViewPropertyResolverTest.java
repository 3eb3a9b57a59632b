package com.dorvilor.viewmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.dorvilor.R;
import com.dorvilor.json.JsonHelper;
import com.dorvilor.playlist.model.PlaylistChangeSetValue;
import com.dorvilor.result.ConfigReadResult;
import com.dorvilor.reverseengineering.models.PropertyMetaData;
import com.dorvilor.reverseengineering.models.ViewMetaData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ViewPropertyResolverTest {

    @Test
    public void setsAndGetsTextAndAlphaOfATextView() {
        Context context = RuntimeEnvironment.getApplication();
        Map<String, ViewMetaData> metaData = JsonHelper.parseViewMetaData(
                context.getResources().openRawResource(R.raw.artisan_view_metadata));
        Map<String, PropertyMetaData> properties = metaData.get("android.widget.TextView").getProperties();
        TextView view = new TextView(context);

        ViewPropertyResolver.setPropertyValue("text", new PlaylistChangeSetValue("hello", "java.lang.CharSequence").getPropertyValue(), view);
        ViewPropertyResolver.setPropertyValue("alpha", new PlaylistChangeSetValue("0.5", "float").getPropertyValue(), view);

        ConfigReadResult<Object> text = ViewPropertyResolver.getPropertyValue(properties.get("text"), view);
        ConfigReadResult<Object> alpha = ViewPropertyResolver.getPropertyValue(properties.get("alpha"), view);
        assertTrue(text.isSuccess());
        assertEquals("hello", text.getValue());
        assertTrue(alpha.isSuccess());
        assertEquals(0.5f, (Float) alpha.getValue(), 0f);

        PropertyMetaData unknown = PropertyMetaData.createPropertyMetaData("noSuchProperty", "int");
        assertFalse(ViewPropertyResolver.getPropertyValue(unknown, view).isSuccess());
    }
}
