package de.zalritro.idgard.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.reflect.TypeToken;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.dto.OfflineDTO;
import de.zalritro.idgard.dto.UserInfo;
import de.zalritro.idgard.encryption.IDS;
import de.zalritro.idgard.encryption.IES;
import de.zalritro.idgard.parsingutils.IDGGson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Use this data manager to conveniently store data on the disk
 * via secure preferences
 * 
 *
 */
public class BoxDataManager {

    private static BoxDataManager INSTANCE;
    private SecurePreferences sp;
    private IES enc;
    private IDS dec;
    private Context context;

    private BoxDataManager(Context context) {
        sp = new SecurePreferences(context, context.getString(R.string.app_name), AppUtils.getIk(context), true);
        enc = new IES();
        dec = new IDS();
        this.context = context;
    }

    public synchronized static BoxDataManager getInstance(Context context) {
        if (INSTANCE != null) {
            return INSTANCE;
        } else {
            INSTANCE = new BoxDataManager(context);
            return INSTANCE;
        }
    }

    /**
     * save Json for Folder/Box
     * @param id
     *            - folder/box id - uniquely identifies the folder/box
     * @param json
     *            - folder/box json - should be json representation of
     *            FolderDTO/BoxDTO class
     */
    public synchronized void saveBoxJson(final String id, final String json) {
        save(id + "BOXJSON", json);
    }

    /**
     * save content Json for Folder/Box
     * @param id
     *            - folder/box id - uniquely identifies the folder/box
     * @param json
     *            - folder/box content json
     */
    public synchronized void saveBoxContentJson(final String id, final String json) {
        save(id + "BOXCONTENTJSON", json);
    }

    /**
     * get content Json for Folder/Box
     * @param id
     *            - folder/box id - uniquely identifies the folder/box
     * @return Json as String
     */
    public synchronized String getBoxContentJson(String id) {
        return get(id + "BOXCONTENTJSON", null);
    }

    /**
     * @param id
     *            - folder/box id - uniquely identifies the folder/box
     * @return Json as String
     */
    public synchronized String getBoxJson(String id) {
        return get(id + "BOXJSON", null);
    }

    /**
     * @param user
     *            -  userinfo DTO
     */
    public synchronized void saveUserinfoJson(UserInfo user) {
        save("USERJSON", AppUtils.getGson().toJson(user));
    }

    /**
     * get saved userinfo
     * @return userinfo, or null if none saved or parsing fails
     */
    public synchronized UserInfo getUserinfoJson() {
        String user = get("USERJSON", null);
        try {
            if (!TextUtils.isEmpty(user)) {
                return AppUtils.getGson().fromJson(user, UserInfo.class);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * save Json for File in Folder
     */
    public synchronized void saveFileJson(String id, final String json) {
        save(id, json);
    }

    /**
     * @param id
     *            - file id - uniquely identifies the file
     * @return file Json
     */
    public synchronized String getFileJson(String id) {
        return get(id, null);
    }

    /**
     * save Json for Notes
     * @param id
     *            - notes id - uniquely identifies the notes
     * @param json
     */
    public synchronized void saveNoteJson(String id, final String json) {
        save(id + "NOTE", json);
    }

    @SuppressWarnings("unused")
    public synchronized String getNoteJson(String id) {
        return get(id + "NOTE", null);
    }

    /**
     * add a Box to the offline list if it is not already there
     * @param offlineDTO
     */
    public synchronized void addToOffline(OfflineDTO offlineDTO) throws JSONException {
        try {
            String offlineJson = getOfflineBoxesJson();
            LogUtils.LOGI(getClass().getName(), "" + offlineJson);
            List<OfflineDTO> offlineList = IDGGson.gson().fromJson(offlineJson, new TypeToken<List<OfflineDTO>>() {
            }.getType());
            if (offlineList == null) {
                offlineList = new ArrayList<OfflineDTO>();
            }

            if (isAddinOfflineList(offlineDTO)) {
                offlineList.add(offlineDTO);
                saveOfflineJson(offlineList);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private synchronized boolean isAddinOfflineList(OfflineDTO offlineDTO) {
        String offlineJson = getOfflineBoxesJson();
        LogUtils.LOGI(getClass().getName(), "" + offlineJson);
        List<OfflineDTO> offlineList = IDGGson.gson().fromJson(offlineJson, new TypeToken<List<OfflineDTO>>() {
        }.getType());
        if (offlineList != null && offlineList.size() != 0) {
            for (OfflineDTO dtoOffline : offlineList) {
                if (dtoOffline.getId() != null && offlineDTO.getId() != null) {
                    if (dtoOffline.getId().equals(offlineDTO.getId())) {
                        if (dtoOffline.getType() != null && offlineDTO.getType() != null) {
                            if (dtoOffline.getType().equals(offlineDTO.getType())) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * @param list - list of offline boxes
     *             to be saved offline
     */
    public synchronized void saveOfflineJson(List<OfflineDTO> list) {
        save("offline_boxes", IDGGson.gson().toJson(list));
    }

    public synchronized String getOfflineBoxesJson() {
        return get("offline_boxes", null);
    }


    /**
     * remove from list of offline boxes
     */
    public synchronized void removeFromOffline(String id) throws Exception {
        String offlineJsonList = getOfflineBoxesJson();

        if (TextUtils.isEmpty(offlineJsonList)) {
            return;
        }
        List<OfflineDTO> offlineList = IDGGson.gson().fromJson(offlineJsonList, new TypeToken<List<OfflineDTO>>() {
        }.getType());
        for (OfflineDTO offlineDTO : offlineList) {
            if ((offlineDTO.getId() != null && offlineDTO.getId().equals(id)) || (offlineDTO.getFolderID() != null && offlineDTO.getFolderID().equals(id))) {
                offlineList.remove(offlineDTO);
                break;
            }
        }
        LogUtils.LOGI(getClass().getName(), "Offline JSON after remove box " + id + "  : " + IDGGson.gson().toJson(offlineList));
        save("offline_boxes", IDGGson.gson().toJson(offlineList));

    }

    /**
     * get list of offline boxes
     */
    public synchronized List<OfflineDTO> getOfflineBoxesList() {
        try {
            String jsonList = getOfflineBoxesJson();
            Type listType = new TypeToken<List<OfflineDTO>>() {
            }.getType();
            if (!TextUtils.isEmpty(jsonList)) {
                List<OfflineDTO> boxList = IDGGson.gson().fromJson(jsonList, listType);
                if (boxList != null) {
                    return boxList;
                } else {
                    return new ArrayList<OfflineDTO>();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Sometimes user will have files which he didn't upload when network was available
     * Those files are stored per folder and uploaded when network comes
     * @param folderId
     *            - current at which the file was created
     * @param file
     */
    public synchronized void addFileToOfflineUpload(String folderId, FileDTO file) {
        try {
            ArrayList<FileDTO> filesToUpload = getOfflineUploadFiles(folderId);
            if (filesToUpload != null) {
                filesToUpload.add(file);
            }
            saveOfflineUploadFiles(folderId, filesToUpload);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public synchronized void addEditedFilesforUpload(FileDTO file) {
        try {
            ArrayList<FileDTO> filesToUpload = getEditedFiles();
            if (filesToUpload != null) {
                boolean isSame = false;
                for (FileDTO temp : filesToUpload) {
                    if (temp.getNodeId().equals(file.getNodeId())) {
                        isSame = true;
                        break;
                    }
                }
                if (!isSame)
                    filesToUpload.add(file);
            }
            saveEditedFiles(filesToUpload);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private synchronized void saveEditedFiles(ArrayList<FileDTO> editedFiles) throws JSONException {
        JSONObject files = null;
        String s = get("edited_files", "");
        if (TextUtils.isEmpty(s)) {
            files = new JSONObject();
        } else {
            files = new JSONObject(s);
        }
        files.put("EDITED_FILES_LIST", new JSONArray(IDGGson.gson().toJson(editedFiles)));
        LogUtils.LOGI(getClass().getName(), "Offline Edited files:" + files.toString());
        save("edited_files", files.toString());
    }

    /**
     * Get files that were edited and need to be uploaded
     * @return list of edited files, or null if parsing fails
     */
    public synchronized ArrayList<FileDTO> getEditedFiles() {
        String s = get("edited_files", "");
        if (TextUtils.isEmpty(s)) {
            return new ArrayList<FileDTO>();
        }
        try {
            JSONObject json = new JSONObject(s);
            JSONArray filesJson = json.optJSONArray("EDITED_FILES_LIST");
            if (filesJson == null) {
                return new ArrayList<FileDTO>();
            }
            Type listType = new TypeToken<List<FileDTO>>() {
            }.getType();
            return IDGGson.gson().fromJson(filesJson.toString(), listType);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public synchronized void removeFileFromEditUpload(FileDTO file) {
        try {
            ArrayList<FileDTO> filesToUpload = getEditedFiles();
            if (filesToUpload != null) {
                for (FileDTO dto : filesToUpload) {
                    if (dto.getNodeId().equals(file.getNodeId())) {
                        filesToUpload.remove(dto);
                        break;
                    }
                }
            }
            saveEditedFiles(filesToUpload);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public synchronized void removeFileFromOfflineUpload(String folderId, FileDTO file) {
        try {
            ArrayList<FileDTO> filesToUpload = getOfflineUploadFiles(folderId);
            if (filesToUpload != null) {
                for (FileDTO dto : filesToUpload) {
                    if (dto.getTs() == file.getTs()) {
                        filesToUpload.remove(dto);
                        break;
                    }
                }
            }
            saveOfflineUploadFiles(folderId, filesToUpload);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get files that user has added when netwotk is unavailable
     * at a given folder
     * To get all files refer {@link #getAllOfflineUploadFiles()}
     * @param folderId
     * @return list of files that needs to be uploaded once netwotk is available
     */
    public synchronized ArrayList<FileDTO> getOfflineUploadFiles(String folderId) throws JSONException {
        String s = get("offline_files", "");
        if (TextUtils.isEmpty(s)) {
            return new ArrayList<FileDTO>();
        }
        JSONObject json = new JSONObject(s);
        JSONArray filesJson = json.optJSONArray(folderId);
        if (filesJson == null) {
            return new ArrayList<FileDTO>();
        }
        Type listType = new TypeToken<List<FileDTO>>() {
        }.getType();
        return IDGGson.gson().fromJson(filesJson.toString(), listType);
    }

    /**
     * get All files in offline upload across all folders
     * @return all files that are awaiting upload
     */
    public synchronized ArrayList<FileDTO> getAllOfflineUploadFiles() {
        ArrayList<FileDTO> filesList = new ArrayList<FileDTO>();
        String s = get("offline_files", "");
        if (TextUtils.isEmpty(s)) {
            return filesList;
        }

        try {
            JSONObject json = new JSONObject(s);
            Iterator<String> folderNode = json.keys();
            while (folderNode.hasNext()) {
                String node = folderNode.next();
                Type listType = new TypeToken<List<FileDTO>>() {
                }.getType();
                filesList.addAll(IDGGson.gson().fromJson(json.optJSONArray(node).toString(), listType));
            }
            return filesList;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return filesList;
    }


    /**
     * @param folderId - id of parent folder
     *                 at which the files need to be uploaded
     * @param files    - list of files that needs to be uploaded
     *                 once we have network
     */
    private synchronized void saveOfflineUploadFiles(String folderId, ArrayList<FileDTO> files) throws JSONException {
        JSONObject fileList = null;

        String s = get("offline_files", "");
        if (TextUtils.isEmpty(s)) {
            fileList = new JSONObject();
        } else {
            fileList = new JSONObject(s);
        }

        fileList.put(folderId, new JSONArray(IDGGson.gson().toJson(files)));
        LogUtils.LOGI(getClass().getName(), "Offline Upload files:" + fileList.toString());
        save("offline_files", fileList.toString());
    }

    /**
     * Temporarily store offline Chat messages
     */
    public void saveChatJson(String chatId, int index, String chat) {
        save(chatId + "_C=" + index, chat);
    }

    /**
     * Temporarily get offline Chat messages
     */
    public String getChatJson(String chatId, int index) {
        return get(chatId + "_C=" + index, null);
    }

    /**
     * @param docId
     * @param version
     * @param json
     */
    public synchronized void saveDocumentJson(String docId, String version, String json) {
        save("DOC_" + docId + "_" + version, json);
    }

    /**
     * get saved document Json
     */
    @SuppressWarnings("unused")
    public synchronized String getDocumentJson(String docId, String version) {
        return get("DOC_" + docId + "_" + version, null);
    }

    /**
     * @param box_Id  Id of chat BOX
     * @param message Draft message string
     * @Description: save chat draft for a particular chat/group
     */
    public synchronized void saveChatDraft(String box_Id, String message) {
        save("CHAT_DRAFT_" + box_Id, message);
    }

    /**
     * @param box_Id Id of chat BOX
     * @return Saved draft chat
     */
    public synchronized String getChatDraft(String box_Id) {
        return get("CHAT_DRAFT_" + box_Id, "");
    }

    /**
     * Clear all stored data
     */
    public void clearAllData() {
        sp.clear();
    }


    /**
     * @param key   - the key value
     * @param value - the string value that you want to store encrypted
     */
    private synchronized void save(String key, String value) {
        sp.put(key, value);
    }

    /**
     * @param key - the key value
     * @return decrypt the saved string and return back to the user
     */
    private synchronized String get(String key, String defValue) {
        return sp.getString(key);
    }

    public static String encrypt(String word) {
        return Base64.encodeToString(word.getBytes(), Base64.DEFAULT);
    }

    public static String decrypt(String word) {
        return new String(Base64.decode(word, Base64.DEFAULT));
    }

}
