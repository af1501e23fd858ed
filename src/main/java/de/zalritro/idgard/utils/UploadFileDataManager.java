/*
 * Keeps the list of pending uploads as one JSON string in a SecurePreferences store under a single
 * fixed key. Each change reads that string, turns it into an UploadPendingFiles object with the
 * app's Gson instance, edits its list and writes the whole object back. Adds and removals are
 * therefore read-modify-write cycles on the same entry. One shared instance is created on first
 * use and reused afterwards, and clearAllData clears the store and then calls AppUtils.deleteXML.
 */
package de.zalritro.idgard.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.UploadFileDTO;
import de.zalritro.idgard.dto.UploadPendingFiles;
import de.zalritro.idgard.encryption.IDS;
import de.zalritro.idgard.encryption.IES;
import de.zalritro.idgard.parsingutils.IDGGson;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileDataManager {

    private static final String PENDING_UPLOAD_FILES = "pending_upload_files";
    /**
     * Created lazily by getInstance and then reused, so it keeps the context from the first call.
     */
    private static UploadFileDataManager INSTANCE;
    private SecurePreferences sp;
    private IES enc;
    private IDS dec;
    private Context context;

    private UploadFileDataManager(Context context) {
        sp = new SecurePreferences(context, context.getString(R.string.app_name), AppUtils.getIk(context), true);
        enc = new IES();
        dec = new IDS();
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; later calls ignore
     * their context argument.
     */
    public synchronized static UploadFileDataManager getInstance(Context context) {
        if (INSTANCE != null) {
            return INSTANCE;
        } else {
            INSTANCE = new UploadFileDataManager(context);
            return INSTANCE;
        }
    }

    public void addToUploadFile(UploadFileDTO uploadJSON) throws JSONException {
        String uploadFiles = getUploadJSON();
        // An empty stored string parses to no object, so the null checks start a fresh list
        // holding just this entry.
        UploadPendingFiles files = IDGGson.gson().fromJson(uploadFiles, UploadPendingFiles.class);

        if (files == null || files.getUploadFiles()==null) {
            files = new UploadPendingFiles();
            ArrayList<UploadFileDTO> uploadFileDTOS = new ArrayList<>();
            uploadFileDTOS.add(uploadJSON);
            files.setUploadFiles(uploadFileDTOS);
        } else {
            files.getUploadFiles().add(uploadJSON);
        }
        saveUploadJson(files);
    }

    public void saveUploadJson(UploadPendingFiles files) {
        save(PENDING_UPLOAD_FILES, IDGGson.gson().toJson(files));
    }

    public void removeFromUpload(UploadFileDTO uploadJSON) throws JSONException {
        ArrayList<UploadFileDTO> uploadFiles = new ArrayList<>();
        String uploadJSONString = getUploadJSON();

        UploadPendingFiles files = IDGGson.gson().fromJson(uploadJSONString, UploadPendingFiles.class);
        if (files == null || files.getUploadFiles() == null) {
            files = new UploadPendingFiles();
            files.setUploadFiles(new ArrayList<>());

        }


        if (files.getUploadFiles().size() > 0) {
            int currentRow = -1;
            for (int i = 0; i < files.getUploadFiles().size(); i++) {
                // Stored paths are compared with every "/root" substring removed, against the
                // given path as is; only the first match is removed, and with no match the
                // unchanged list is still written back.
                if (files.getUploadFiles().get(i).getPath().replace("/root", "").equals(uploadJSON.getPath())) {
                    currentRow = i;
                    break;
                }
            }
            if (currentRow != -1) {
                files.getUploadFiles().remove(currentRow);
            }
        }

        saveUploadJson(files);
    }
    public void deleteAllFromUploadList() throws JSONException {
        // Parsing an empty string yields no object, so this falls through to a fresh object with
        // an empty list, which then replaces the stored pending list.
        UploadPendingFiles uploadPendingFiles = IDGGson.gson().fromJson("",UploadPendingFiles.class);
        if (uploadPendingFiles == null || uploadPendingFiles.getUploadFiles() == null) {
            uploadPendingFiles = new UploadPendingFiles();
            uploadPendingFiles.setUploadFiles(new ArrayList<>());
        }
        save(PENDING_UPLOAD_FILES, IDGGson.gson().toJson(uploadPendingFiles));
    }

    private String getUploadJSON() {
        return get(PENDING_UPLOAD_FILES, "");
    }

    public ArrayList<UploadFileDTO> getUploadFiles() throws JSONException {
        ArrayList<UploadFileDTO> uploadPaths = new ArrayList<>();

        String uploadFiles = get(PENDING_UPLOAD_FILES, "");

        // Reads the raw JSON through org.json to pull out the "upload_files" array, then lets Gson
        // map that array to UploadFileDTO objects; an empty store gives an empty list, and a
        // stored object lacking that array makes getJSONArray throw JSONException.
        if (!TextUtils.isEmpty(uploadFiles)) {
            JSONObject pendingJson = new JSONObject(uploadFiles);
                JSONArray jsonArray = pendingJson.getJSONArray("upload_files");
                Type collectionType = new TypeToken<ArrayList<UploadFileDTO>>() {
                }.getType();
                uploadPaths =  IDGGson.gson().fromJson(jsonArray.toString(),collectionType);
                if(uploadPaths==null){
                    uploadPaths = new ArrayList<>();
                }
        }

        return uploadPaths;
    }
    public void clearAllData() {
        sp.clear();
        try {
            AppUtils.deleteXML(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void save(String key, String value) {
        sp.put(key, value);
    }

    private String get(String key, String defaultValue) {
        String value = sp.getString(key);
        // An empty stored value is treated the same as a missing one and replaced by the default.
        if (TextUtils.isEmpty(value))
            return defaultValue;
        return value;
    }
}
