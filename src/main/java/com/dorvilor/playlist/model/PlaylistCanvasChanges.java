/*
 * Map from screen name to that screen's changes. Each successful get writes the looked-up key onto
 * the returned object as its screen name, so a screen learns its name when it is looked up;
 * values() and entrySet() skip this. Equality is per-key equal values plus equal size. The hash
 * adds one term per entry.
 */
package com.dorvilor.playlist.model;

import java.util.HashMap;

public class PlaylistCanvasChanges extends HashMap<String, PlaylistScreenChanges> {

    private static final long serialVersionUID = -1247912565092036489L;

    @Override
    public PlaylistScreenChanges get(Object key) {
        PlaylistScreenChanges changes = super.get(key);
        if(changes != null){
            // Only a found entry is stamped, and stored keys are Strings, so the cast holds.
            changes.setScreenName((String) key);
        }
        return changes;
    }

    @Override
    public boolean equals(Object otherObj) {
        if(otherObj == null){
            return false;
        }
        if(otherObj == this){
            return true;
        }

        if(!(otherObj instanceof PlaylistCanvasChanges)){
            return false;
        }

        PlaylistCanvasChanges otherCanvasChanges = (PlaylistCanvasChanges)otherObj;
        // The size check plus the per-key loop give equal key sets. Every key here must map to an
        // equal value there, and a key missing there yields null, which no value equals. Equal
        // sizes then rule out extra keys on the other side.
        boolean sameKeys = this.keySet().size() == otherCanvasChanges.keySet().size();
        for (String thisKey : this.keySet()){
            if(!this.get(thisKey).equals(otherCanvasChanges.get(thisKey))){
                return false;
            }
        }
        return sameKeys;
    }

    @Override
    public int hashCode() {
        // Adds each key and value hash to seed 53, so the iteration order does not matter.
        int result = 53;
        for (String key : keySet()){
            result += key.hashCode() ^ get(key).hashCode();
        }
        return result;
    }
}
