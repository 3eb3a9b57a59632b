/*
 * Declares the storage operations: file existence, reading and writing under a storage directory,
 * plus save and load pairs for the playlist, the configuration JSON and the profile map of
 * analytics variables.
 */
package com.dorvilor.storage;

import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.dorvilor.result.ConfigReadResult;

import java.util.Map;

import org.json.JSONObject;

public interface StorageApi
{

    boolean fileExists(String fileName);

    String getStorageDirectory();

    boolean writeFile(String filePath, String fileContents);

    String readFile(String filePath);

    boolean savePlaylist(ArtisanPlaylist playlist);

    ArtisanPlaylist loadPlaylist();

    boolean saveConfiguration(JSONObject configuration);

    ConfigReadResult<JSONObject> loadConfiguration();

    void saveProfile(Map<String, AnalyticsVariable> profileData);

    Map<String, AnalyticsVariable> getProfile();
}
