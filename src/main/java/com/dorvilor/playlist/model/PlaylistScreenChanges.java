/*
 * Map for one screen from view key to that view's changes. A key may be a plain id or the same id
 * prefixed with "exp_". get writes the key onto the returned view changes as its name tag. The
 * class collects the URLs of change sets not yet downloaded and attaches downloaded sets by URL.
 * It also merges or absorbs another screen's entries view by view.
 */
package com.dorvilor.playlist.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlaylistScreenChanges extends HashMap<String, PlaylistViewChanges> {

    private static final long serialVersionUID = -6985529092631535150L;

    /**
     * Transient, so it is not stored in JSON; PlaylistCanvasChanges.get sets it on lookup.
     */
    private transient String screenName;

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * replaceFirst takes a regex and removes the first "exp_" anywhere in the key, not only at the
     * start. "exp_btn" and "btn" both become "btn", so plain and prefixed keys for one view
     * collapse into one id.
     */
    public Set<String> getViewIds(){
        Set<String> ids = new HashSet<String>();
        for (String key : keySet()){
            key = key.replaceFirst("exp_", "");
            ids.add(key);
        }
        return ids;
    }

    /**
     * Counts view keys, not the changes held inside each view.
     */
    public int numberOfChanges(){
        return super.size();
    }

    @Override
    public PlaylistViewChanges get(Object key) {
        PlaylistViewChanges viewChanges = super.get(key);
        if(viewChanges != null){
            viewChanges.setNameTag((String) key);
        }
        return viewChanges;
    }

    /**
     * Returns up to two entries, the plain key first and then the "exp_" key. The list is empty if
     * neither key exists.
     */
    public List<PlaylistViewChanges> getChangeSetsForView(String key){
        List<PlaylistViewChanges> viewChanges = new ArrayList<PlaylistViewChanges>();
        if(containsKey(key)){
            viewChanges.add(get(key));
        }
        if(containsKey("exp_"+key)){
            viewChanges.add(get("exp_"+key));
        }
        return viewChanges;
    }


    /**
     * Walks only this screen's keys. Views found only in the old screen are not carried over.
     * Lookups go through get, so both sides get their name tags set.
     */
    public void absorbChangesForScreen(PlaylistScreenChanges oldScreenChanges) {
        for (String id : keySet()){
            PlaylistViewChanges oldViewChanges = oldScreenChanges.get(id);
            if(oldViewChanges != null){
                get(id).absorbChangesForView(oldViewChanges);
            }
        }

    }

    /**
     * A Set, so views that share one URL lead to a single download.
     */
    public Set<String> getChangeSetURLsToDownload() {
        Set<String> neededUrls = new HashSet<String>();
        for (PlaylistViewChanges viewChanges : values()){
            if(!viewChanges.isDownloaded()){
                neededUrls.add(viewChanges.getUrl());
            }
        }
        return neededUrls;
    }

    /**
     * Only views not yet downloaded whose URL is in the map are filled and marked. Views sharing a
     * URL receive the same PlaylistChangeSet instance.
     */
    public void absorbDownloadedChangeSets(Map<String, PlaylistChangeSet> downloadedChangeSets) {
        for (PlaylistViewChanges viewChanges : values()){
            String url = viewChanges.getUrl();
            if(!viewChanges.isDownloaded() && downloadedChangeSets.containsKey(url)){
                viewChanges.setChanges(downloadedChangeSets.get(url));
                viewChanges.setDownloaded(true);
            }
        }
    }

    @Override
    public boolean equals(Object otherObj) {
        if(otherObj == null){
            return false;
        }
        if(otherObj == this){
            return true;
        }

        if(!(otherObj instanceof PlaylistScreenChanges)){
            return false;
        }

        PlaylistScreenChanges otherPlaylistScreenChanges = (PlaylistScreenChanges)otherObj;
        // Same key-by-key check as PlaylistCanvasChanges.equals; a key missing on the other side
        // gives null, which fails the comparison.
        for (String thisViewChangesId : keySet()){
            if(!get(thisViewChangesId).equals(otherPlaylistScreenChanges.get(thisViewChangesId))){
                return false;
            }
        }
        boolean sameKeys = keySet().size() == otherPlaylistScreenChanges.keySet().size();
        return sameKeys;
    }

    @Override
    public int hashCode() {
        // Folds each key hash and then its value hash into a running total, multiplying by 37 from
        // a seed of 53. The result follows the key-set iteration order.
        int result = 53;
        for (String key : keySet()){
            final int PRIME = 37;
            result = PRIME * result + (key.hashCode());
            result = PRIME * result + (get(key).hashCode());
        }
        return result;
    }

    /**
     * For each incoming view, an empty entry is created and stored if absent, and then merged
     * into. Views missing from the incoming screen are left as they were.
     */
    public void merge(PlaylistScreenChanges canvasUpdateScreenChanges) {
        for (String viewId : canvasUpdateScreenChanges.keySet()){
            PlaylistViewChanges canvasUpdateViewChanges = canvasUpdateScreenChanges.get(viewId);
            PlaylistViewChanges viewChanges = get(viewId);
            if(viewChanges == null){
                viewChanges = new PlaylistViewChanges();
                put(viewId, viewChanges);
            }
            viewChanges.merge(canvasUpdateViewChanges);
        }
    }
}
