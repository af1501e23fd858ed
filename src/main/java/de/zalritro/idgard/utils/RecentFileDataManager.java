/*
 * Keeps a list of recently accessed FileDTO entries as one JSON string under the key
 * "recent_files" in a SecurePreferences store. addToRecentFile stamps an entry with the current
 * time, drops any stored entry with the same node id, trims the list at 50 and rewrites it.
 * removeFromRecentFile and isRecentFile look entries up by node id, and getRecentFiles parses the
 * string back and orders it newest first. All reads and writes go through get and save, where an
 * empty stored value reads as the default. One instance is shared through getInstance and keeps
 * the Context from the first call.
 */
package de.zalritro.idgard.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.FavouriteFiles;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.encryption.IDS;
import de.zalritro.idgard.encryption.IES;
import de.zalritro.idgard.parsingutils.IDGGson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager class for recently accessed files handling
 */

public class RecentFileDataManager {

    /**
     * Created lazily under the class lock in getInstance and never reset here, so later Context
     * arguments are ignored.
     */
    private static RecentFileDataManager INSTANCE = null;
    private SecurePreferences sp;
    private IES enc;
    private IDS dec;
    private Context context;

    private RecentFileDataManager(Context context) {

        // The store is named after the app_name string resource and opened with the key from
        // AppUtils.getIk.
        sp = new SecurePreferences(context, context.getString(R.string.app_name), AppUtils.getIk(context), true);
        enc = new IES();
        dec = new IDS();
        this.context = context;
    }

    public static synchronized RecentFileDataManager getInstance(Context context) {

        if (INSTANCE == null) {
            INSTANCE = new RecentFileDataManager(context);
        }
        return INSTANCE;
    }

    public void addToRecentFile(FileDTO accountFile) throws JSONException {

        // The copy is stored unselected and stamped with the current time, which getRecentFiles
        // uses for ordering.
        accountFile.setSelected(false);
        String json = getRecentFileJson();
        accountFile.setLastModified(System.currentTimeMillis());


        LogUtils.LOGI(getClass().getName(), json + "");
        // With nothing stored, a new object holding a one-element "favourite_files" array is saved.
        if (TextUtils.isEmpty(json)) {

            JSONObject obj = new JSONObject();
            JSONArray files = new JSONArray();

            files.put(new JSONObject(IDGGson.gson().toJson(accountFile)));
            obj.put("favourite_files", files);
            save("recent_files", obj.toString());

        } else {
            // Looks for an earlier entry with the same node id. Removing it and appending the new
            // one below moves the file to the end with a fresh timestamp instead of keeping two
            // copies. A null node id on either side never matches.
            FavouriteFiles favouriteFiles = IDGGson.gson().fromJson(getRecentFileJson(), FavouriteFiles.class);
            if (favouriteFiles != null && favouriteFiles.getFavouriteFiles() != null && favouriteFiles.getFavouriteFiles().size() > 0) {
                boolean isStored = false;
                for (FileDTO f : favouriteFiles.getFavouriteFiles()) {
                    if (f.getNodeId() != null && accountFile.getNodeId() != null && f.getNodeId().equals(accountFile.getNodeId())) {
                        isStored = true;
                        break;
                    }
                }
                if (isStored) {
                    //update last modified time
                    removeFromRecentFile(accountFile.getNodeId());
                }

            }


            // Parsed again because removeFromRecentFile may have rewritten the store. A null
            // result or missing list starts an empty one.
            favouriteFiles = IDGGson.gson().fromJson(getRecentFileJson(), FavouriteFiles.class);
            if (favouriteFiles == null || favouriteFiles.getFavouriteFiles() == null) {
                ArrayList<FileDTO> favouriteFilesList = new ArrayList<>();
                favouriteFiles = new FavouriteFiles();
                favouriteFiles.setFavouriteFiles(favouriteFilesList);
            }

            // Entries are appended, so index 0 is the one added longest ago. At 50 entries it is
            // dropped before the add, so the count goes 50, 49, 50.
            if (favouriteFiles.getFavouriteFiles().size() >= 50) {
                favouriteFiles.getFavouriteFiles().remove(0);
            }
            favouriteFiles.getFavouriteFiles().add(accountFile);

            saveRecentFileJson(favouriteFiles);

        }
    }

    /**
     * Serializes the whole FavouriteFiles object with Gson and replaces the stored string.
     */
    public void saveRecentFileJson(FavouriteFiles favouriteFiles) {

        save("recent_files", IDGGson.gson().toJson(favouriteFiles));

    }

    /**
     * Removes only the first entry whose node id equals nodeId. When nothing is stored it
     * returns without saving.
     */
    public void removeFromRecentFile(String nodeId) throws JSONException {

        String json = getRecentFileJson();
        if (TextUtils.isEmpty(json)) {
            return;
        }
        FavouriteFiles favouriteFiles = IDGGson.gson().fromJson(json, FavouriteFiles.class);
        int selectedFileIndex = -1;
        if (favouriteFiles != null && favouriteFiles.getFavouriteFiles() != null) {
            for (int i = 0; i < favouriteFiles.getFavouriteFiles().size(); i++) {
                if (favouriteFiles.getFavouriteFiles().get(i).getNodeId() != null && favouriteFiles.getFavouriteFiles().get(i).getNodeId().equals(nodeId)) {
                    selectedFileIndex = i;
                    break;
                }
            }
        }
        // With no match nothing is removed, but the list is still written back below.
        if (selectedFileIndex != -1) {
            favouriteFiles.getFavouriteFiles().remove(selectedFileIndex);
        }
        LogUtils.LOGI(getClass().getName(), "RecentFile JSON after remove box " + nodeId + "  : " + IDGGson.gson().toJson(json));
        save("recent_files", IDGGson.gson().toJson(favouriteFiles));


    }

    private String getRecentFileJson() {

        return get("recent_files", "");
    }

    /**
     * Collects the array under every top-level key. Entries are found whether they sit under
     * "favourite_files" from the first save or under the key Gson writes for FavouriteFiles. A
     * JSONException is printed, and the entries gathered so far are still sorted and returned.
     */
    public ArrayList<FileDTO> getRecentFiles() throws JSONException {

        ArrayList<FileDTO> files = new ArrayList<>();

        String s = get("recent_files", "");
        if (TextUtils.isEmpty(s)) {
            return files;
        }

        try {
            JSONObject obj = new JSONObject(s);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String nextKey = keys.next();
                Type listType = new TypeToken<List<FileDTO>>() {
                }.getType();
                if (obj.optJSONArray(nextKey) != null) {
                    files.addAll(IDGGson.gson().fromJson(obj.optJSONArray(nextKey).toString(), listType));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sorts descending by lastModified, so stamps 2000 and 1000 come out as 2000, 1000. Equal
        // stamps compare as 0 and keep their stored order, because Collections.sort is stable.
        Collections.sort(files, new Comparator<FileDTO>() {
            @Override
            public int compare(FileDTO boxFile1, FileDTO boxFile2) {

                if (boxFile1.getLastModified() > boxFile2.getLastModified()) {
                    return -1;
                } else if (boxFile1.getLastModified() == boxFile2.getLastModified()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        return files;
    }

    /**
     * Returns true when any stored entry has a non-null node id equal to the file's node id. An
     * empty store gives false.
     */
    public boolean isRecentFile(FileDTO file) {

        String json = getRecentFileJson();
        if (TextUtils.isEmpty(json)) {
            return false;
        } else {
            FavouriteFiles favouriteFiles = IDGGson.gson().fromJson(json, FavouriteFiles.class);
            for (int i = 0; i < favouriteFiles.getFavouriteFiles().size(); i++) {
                if (favouriteFiles.getFavouriteFiles().get(i).getNodeId() != null && favouriteFiles.getFavouriteFiles().get(i).getNodeId().equals(file.getNodeId())) {
                    return true;
                }
            }
        }


        return false;
    }

    public void clearAllData() {
        sp.clear();
    }

    private void save(String key, String data) {
        sp.put(key, data);
    }

    /**
     * A null or empty stored value yields defValue.
     */
    private String get(String key, String defValue) {
        String data = sp.getString(key);
        if (TextUtils.isEmpty(data)) {
            data = defValue;
        }
        return data;
    }
}
