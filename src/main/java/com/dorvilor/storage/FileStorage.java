/*
 * Persists SDK data as UTF-16 text files under an artisan_library folder in the app's private
 * files directory. writeFile and readFile do the raw I/O, and playlist, configuration and profile
 * each have a save/load pair that builds a path, serializes with Gson or org.json, and delegates
 * to them. Playlist and configuration files live in a subfolder named by app id and version, so a
 * new version starts without them, while the profile sits at the storage root. writeFile reports
 * failure by throwing PropertyBuildException, which every save method catches and logs, and
 * readFile reports it by returning null. The path helpers create missing directories, so even a
 * load can create folders.
 */
package com.dorvilor.storage;

import android.content.Context;

import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.exceptions.PropertyBuildException;
import com.dorvilor.json.DateTypeAdapter;
import com.dorvilor.json.JsonHelper;
import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.dorvilor.result.ConfigReadResult;
import com.google.gson.GsonBuilder;
import com.dorvilor.utils.ArtisanDebug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileStorage implements StorageApi {

    /**
     * Supplies the app id and version that name the per-version playlist and configuration
     * folders.
     */
    private ArtisanConfiguration clientInfo;
    /**
     * Only used to locate the private files directory.
     */
    private Context appContext;


    public FileStorage(ArtisanConfiguration configuration, Context appContext) {
        this.clientInfo = configuration;
        this.appContext = appContext;
    }

    @Override
    public final boolean fileExists(String f) {
        return (new File(f)).exists();
    }

    @Override
    public final String getStorageDirectory() {
        // Builds "<files dir>/artisan_library". Nothing here creates the folder; the path helpers
        // below do.
        StringBuilder builder = new StringBuilder();
        builder.append(this.appContext.getFilesDir().getPath());
        builder.append(File.separator);
        builder.append("artisan_library");
        return builder.toString();
    }

    @Override
    public final boolean writeFile(String filePath, String newFileContents) {

        File location = new File(filePath);
        try (FileOutputStream fileOutputStream = new FileOutputStream(location)) {
            // Java's UTF-16 encoder writes big-endian with a leading byte-order mark. readFile
            // decodes with the same charset, so the two must stay in step or stored text reads
            // back garbled.
            byte[] dataInBytes = newFileContents.getBytes("UTF-16");
            fileOutputStream.write(dataInBytes);
            fileOutputStream.flush();
            return true;
        } catch (FileNotFoundException e) {
            throw new PropertyBuildException("FileNotFound - file pathName: " + filePath, e);
        } catch (IOException e) {
            throw new PropertyBuildException("IO - file pathName: " + filePath, e);
        }
    }

    @Override
    public final String readFile(String filePath) {
        String result;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-16"))) {
            StringBuffer buffer = new StringBuffer("");

            int nextCharInt;
            // read() yields one UTF-16 code unit per call and -1 at end of stream. Appending the
            // units in order rebuilds surrogate pairs unchanged.
            while ((nextCharInt = reader.read()) != -1) {
                char nextChar = (char) nextCharInt;
                buffer.append(nextChar);
            }

            return buffer.toString();
        } catch (FileNotFoundException e) {
            result = null;
        } catch (IOException e) {
            result = null;
        }

        return result;
    }

    @Override
    public final boolean savePlaylist(ArtisanPlaylist playlist) {
        // The same Gson setup (date format plus DateTypeAdapter) is repeated in loadPlaylist, and
        // both must match or saved dates will not parse back. A null playlist serializes to the
        // text null and is logged as "Null".
        String playlistSerialized = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss zzz").registerTypeAdapter(Date.class, new DateTypeAdapter()).create().toJson(playlist, ArtisanPlaylist.class);
        ArtisanDebug.d("ArtisanPlaylist - ", "Saving Playlist: " + playlistSerialized);
        String classSimpleName = "Null";
        if (playlist != null) {
            classSimpleName = playlist.getClass().getSimpleName();
        }

        String filePath = this.playlistFilePath();

        try {
            // The boolean from writeFile is ignored; only the exception path decides the return
            // value.
            this.writeFile(filePath, playlistSerialized);
            ArtisanDebug.d("ArtisanPlaylist - ", String.format("%s object saved successfully on %s", classSimpleName, filePath));
            return true;
        } catch (PropertyBuildException e) {
            ArtisanDebug.e("ArtisanPlaylist - ", "Error saving file", e);
            ArtisanDebug.e("ArtisanPlaylist - ", String.format("Failed to write %s object on %s", classSimpleName, filePath));
            return false;
        }
    }

    @Override
    public final ArtisanPlaylist loadPlaylist() {

        String playlistFile = this.playlistFilePath();
        // A missing file gives a null string, which Gson turns into a null playlist. Malformed
        // JSON is not caught here and propagates to the caller.
        String playlistFromFile = this.readFile(playlistFile);
        return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss zzz").registerTypeAdapter(Date.class, new DateTypeAdapter()).create().fromJson(playlistFromFile, ArtisanPlaylist.class);
    }

    private String playlistFilePath() {
        // Example: app id abc and version 2 give <storage>/playlists/abc-2/playlist.json. The
        // folder is created on first use, so callers can write without checking, and a version
        // change switches to a fresh folder.
        String playlistsDirectory = this.getStorageDirectory() + File.separator + "playlists" + File.separator + this.clientInfo.getAppId() + "-" + this.clientInfo.getVersion();
        File playlistDirectoryForAppVersion = new File(playlistsDirectory);
        if (!playlistDirectoryForAppVersion.exists()) {
            ArtisanDebug.d("playlist directory did not exist. Making DIRS");
            playlistDirectoryForAppVersion.mkdirs();
        }

        playlistsDirectory = playlistsDirectory + "/" + "playlist.json";
        return playlistsDirectory;
    }

    private String configFilePath() {
        // Same layout as the playlist path, under configuration and ending in config.json.
        String configDirectory = this.getStorageDirectory() + File.separator + "configuration" + File.separator + this.clientInfo.getAppId() + "-" + this.clientInfo.getVersion();
        File configDirectoryForAppVersion = new File(configDirectory);
        if (!configDirectoryForAppVersion.exists()) {
            ArtisanDebug.d("configuration directory did not exist. Making DIRS");
            configDirectoryForAppVersion.mkdirs();
        }

        configDirectory = configDirectory + "/" + "config.json";
        return configDirectory;
    }

    @Override
    public final boolean saveConfiguration(JSONObject configuration) {

        String configurationJson = configuration.toString();
        ArtisanDebug.d("ArtisanConfiguration - ", "Saving configuration: " + configurationJson);
        String filePath = this.configFilePath();

        try {
            this.writeFile(filePath, configurationJson);
            ArtisanDebug.d("ArtisanConfiguration - ", String.format("Configuration saved successfully at %s", filePath));
            return true;
        } catch (PropertyBuildException e) {
            ArtisanDebug.e("ArtisanConfiguration - ", "Error saving file", e);
            ArtisanDebug.e("ArtisanConfiguration - ", String.format("Failed to write configuration at %s", filePath));
            return false;
        }
    }

    @Override
    public final ConfigReadResult<JSONObject> loadConfiguration() {

        // A missing or unreadable file and a file that fails to parse both reach
        // ConfigReadResult.of with null. Only parse errors are logged here.
        String filePath = configFilePath();
        String configurationFromFile = readFile(filePath);
        JSONObject configurationObject = null;

        try {
            if (configurationFromFile != null) {
                configurationObject = new JSONObject(configurationFromFile);
            }
        } catch (JSONException exception) {
            ArtisanDebug.e("ArtisanConfiguration - ", "Error parsing configuration file from disk", exception);
        }

        return ConfigReadResult.of(configurationObject);
    }

    @Override
    public final Map getProfile() {
        return this.loadProfile();
    }

    @Override
    public final void saveProfile(Map<String, AnalyticsVariable> profileData) {
        String filePath = this.profileFilePath();
        String profileJson = JsonHelper.createGson().toJson(profileData);

        try {
            this.writeFile(filePath, profileJson);
            ArtisanDebug.d("ArtisanProfile - ", String.format("User profile saved successfully on %s", filePath));
        } catch (PropertyBuildException e) {
            ArtisanDebug.e("ArtisanProfile - ", "Error saving user profile", e);
        }

    }

    /**
     * Tries the current JSON format first. If reading or parsing throws, it retries on the same
     * path with JsonHelper's legacy file loader. If both throw, the empty map created up front is
     * returned, so that case yields an empty map rather than null.
     */
    private HashMap<String, AnalyticsVariable> loadProfile() {
        String profileJson;
        HashMap profile = new HashMap();
        try {
            profileJson = this.readFile(this.profileFilePath());
            profile = JsonHelper.parseAnalyticsVariables(profileJson);
        } catch (Exception e) {

            ArtisanDebug.e("ArtisanProfile - ", "Error loading user profile -- maybe legacy will work", e);

            //try it with the old method...
            try {
                profile = JsonHelper.loadAnalyticsVariablesFromFile(this.profileFilePath());
                ArtisanDebug.d("ArtisanProfile - ", "Loaded legacy user profile");
            } catch (Exception legacyException) {
                ArtisanDebug.e("ArtisanProfile - ", "Error loading user profile -- legacy failed", legacyException);
            }

        }

        return profile;
    }

    /**
     * Unlike the playlist and configuration paths, this one has no app id or version segment, so
     * one profile file is used across app versions. It creates the storage root itself because no
     * other helper may have run yet.
     */
    private String profileFilePath() {
        String storageDirectory = this.getStorageDirectory();
        File directory = new File(storageDirectory);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        String profilePath = storageDirectory + File.separator + "profile.json";
        ArtisanDebug.d("ArtisanProfile - ", "User profile file is " + profilePath);
        return profilePath;
    }

}
