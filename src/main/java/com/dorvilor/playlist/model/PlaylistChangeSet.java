/*
 * One change set: the URL it was uploaded to and a map of PlaylistChangeSetValue entries, read
 * from uploaded_url and view_changes. merge folds another set's values into this one; it takes the
 * other set's URL only when this set had no value map yet. Equality compares the URL and the
 * values key by key.
 */
package com.dorvilor.playlist.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class PlaylistChangeSet {

    @SerializedName(value = "uploaded_url")
    private String url;

    @SerializedName(value = "view_changes")
    private Map<String, PlaylistChangeSetValue> propertyValues;

    public String getUrl() {
        return url;
    }

    /**
     * Returns a new unstored empty map when none was read, so callers never get null.
     */
    public Map<String, PlaylistChangeSetValue> getPropertyValues() {
        if (propertyValues == null) {
            return new HashMap<String, PlaylistChangeSetValue>();
        }
        return propertyValues;
    }

    public void setPropertyValues(Map<String, PlaylistChangeSetValue> propertyValues) {
        this.propertyValues = propertyValues;
    }

    @Override
    public boolean equals(Object otherObj) {
        if(otherObj == null){
            return false;
        }
        if(otherObj == this){
            return true;
        }

        if(!(otherObj instanceof PlaylistChangeSet)){
            return false;
        }

        PlaylistChangeSet otherChangeSet = (PlaylistChangeSet)otherObj;

        // A null URL is equal only to another null URL.
        boolean sameUrl = url == null  ? otherChangeSet.getUrl() == null : url.equals(otherChangeSet.getUrl());
        for (String key : getPropertyValues().keySet()){
            if(!getPropertyValues().get(key).equals(otherChangeSet.getPropertyValues().get(key))){
                return false;
            }
        }
        // Together with the loop above, equal sizes mean equal key sets; see the same pattern in
        // PlaylistCanvasChanges.
        boolean sameKeys = getPropertyValues().keySet().size() == otherChangeSet.getPropertyValues().keySet().size();
        return sameUrl && sameKeys;
    }

    @Override
    public int hashCode() {
        final int PRIME = 37;
        int result = 1961;
        // Uses the raw map, while equals goes through the getter. A null map hashes as 0, and an
        // empty HashMap also hashes as 0, so sets that equals treats as alike still hash alike.
        result = PRIME * result + ((url == null) ? 0 : url.hashCode());
        result = PRIME * result + ((propertyValues == null) ? 0 : propertyValues.hashCode());
        return result;
    }

    /**
     * When this set has no map, it starts one and copies the other set's URL, even a null one.
     * Otherwise its own URL is kept. On shared keys the other set's value wins: {a:1} merged with
     * {a:2, b:3} gives {a:2, b:3}.
     */
    public void merge(PlaylistChangeSet canvasUpdateChanges) {
        Map<String, PlaylistChangeSetValue> otherPropertyValues = canvasUpdateChanges.getPropertyValues();
        if(propertyValues == null) {
            propertyValues = new HashMap<String, PlaylistChangeSetValue>();
            setUrl(canvasUpdateChanges.getUrl());
        }
        propertyValues.putAll(otherPropertyValues);
    }

    private void setUrl(String url){
        this.url = url;
    }
}
