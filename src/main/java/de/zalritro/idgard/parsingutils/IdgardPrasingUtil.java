/*
 * Turns box-related JSON from the server into DTOs. The two parseBoxContentResponse overloads walk
 * a box or folder object by hand with org.json, building folder, note and file FileDTO lists plus
 * box permission and user data. The overload taking isRefreshReq also loads the cached box tree
 * for pathId from BoxDataManager and uses findPathID to give folders and files a local path. The
 * other methods map unread items, box summaries and single notes through the shared Gson from
 * IDGGson. The content and unread parsers return null on bad input, parseBoxesSummary returns an
 * empty list, and parseNoteResponse lets Gson's exception through.
 */
package de.zalritro.idgard.parsingutils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import de.zalritro.idgard.dto.BoxContentDTO;
import de.zalritro.idgard.dto.BoxContentDTO2;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.BoxUser;
import de.zalritro.idgard.dto.DataRoomStat;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.dto.FileLock;
import de.zalritro.idgard.dto.PermissionEntity;
import de.zalritro.idgard.dto.UnreadItemsDTO;
import de.zalritro.idgard.utils.BoxDataManager;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdgardPrasingUtil {

    /**
     * Parses a listing without computing local paths. Null or empty text returns null at once. The
     * folders, notes and files arrays are all required: getJSONArray throws on a missing key, and
     * the outer catch then returns null for the whole call.
     */
    public static BoxContentDTO parseBoxContentResponse(Context context, String pathId, String boxDetail) {
        BoxContentDTO boxContentDTO = new BoxContentDTO();
        if (TextUtils.isEmpty(boxDetail)) {
            return null;
        }
        try {
            JSONObject mainObj = new JSONObject(boxDetail);
            // If the response wraps its listing in root, the listing fields come from root while
            // id, permission and user stay on the outer object; without root both names point to
            // one object, so parentNodeId equals nodeId. A non-object root value makes the cast
            // throw, and the result is null.
            JSONObject contentObj = (JSONObject) mainObj.opt("root");
            if (contentObj == null) {
                contentObj = mainObj;
            }
            if (contentObj != null) {

                // Set Root properties
                boxContentDTO.setId(contentObj.optString("nodeId"));
                boxContentDTO.setBoxId(mainObj.optString("id"));
                boxContentDTO.setParentNodeId(mainObj.optString("nodeId"));
                boxContentDTO.setNodeId(contentObj.optString("nodeId"));
                boxContentDTO.setName(contentObj.optString("name"));
                boxContentDTO.setCreator(contentObj.optString("creator"));
                boxContentDTO.setPathId(contentObj.optString("pathId"));
                boxContentDTO.setOwner(contentObj.optBoolean("own"));
                boxContentDTO.setTs(contentObj.optLong("ts"));


                // Set Folder properties
                JSONArray array = contentObj.getJSONArray("folders");
                List<FileDTO> fileDTOS = new ArrayList<FileDTO>();
                for (int i = 0; i < array.length(); i++) {
                    FileDTO tempDTO = new FileDTO();

                    // A non-object element throws JSONException, which this inner catch absorbs,
                    // so only that entry is skipped and the rest are kept.
                    try {
                        JSONObject object = array.getJSONObject(i);
                        // Every entry's parent is the listing's own nodeId, not a value from the
                        // entry. A folder without nodeId gets an empty id instead of being
                        // dropped.
                        tempDTO.setParentNodeId(contentObj.optString("nodeId"));
                        tempDTO.setNodeId(object.optString("nodeId"));
                        tempDTO.setName(object.optString("name"));
                        tempDTO.setCreator(object.optString("creator"));
                        tempDTO.setPathId(object.optString("pathId"));
                        tempDTO.setOwn(object.optBoolean("own"));
                        tempDTO.setTs(object.optLong("ts"));

                        // Folders get the folder flag, notes the note flag and files neither,
                        // which is how entries of the three lists can be told apart.
                        tempDTO.setFolder(true);
                        fileDTOS.add(tempDTO);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                boxContentDTO.setFolders(fileDTOS);

                // Set Note properties
                array = contentObj.getJSONArray("notes");
                List<FileDTO> noteDTOS = new ArrayList<FileDTO>();
                for (int i = 0; i < array.length(); i++) {
                    FileDTO tempDTO = new FileDTO();

                    try {
                        JSONObject object = array.getJSONObject(i);
                        tempDTO.setParentNodeId(contentObj.optString("nodeId"));
                        // Unlike folders, a note without nodeId throws here and the inner catch
                        // drops that note.
                        tempDTO.setNodeId(object.getString("nodeId"));
                        tempDTO.setName(object.optString("name"));
                        tempDTO.setCreator(object.optString("creator"));
                        tempDTO.setPathId(object.optString("pathId"));
                        tempDTO.setOwn(object.optBoolean("own"));
                        tempDTO.setTs(object.optLong("ts"));

                        // Notes also carry content and hcol strings, which are empty when the keys
                        // are missing.
                        tempDTO.setContent(object.optString("content"));
                        tempDTO.setHcol(object.optString("hcol"));

                        tempDTO.setNote(true);
                        noteDTOS.add(tempDTO);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                boxContentDTO.setNotes(noteDTOS);

                // Set File properties
                array = contentObj.getJSONArray("files");
                List<FileDTO> fileDTOList = new ArrayList<FileDTO>();
                for (int i = 0; i < array.length(); i++) {
                    FileDTO tempDTO = new FileDTO();

                    try {
                        JSONObject object = array.getJSONObject(i);
                        tempDTO.setParentNodeId(contentObj.optString("nodeId"));
                        // As with notes, a file without nodeId is dropped rather than kept with an
                        // empty id.
                        tempDTO.setNodeId(object.getString("nodeId"));
                        tempDTO.setName(object.optString("name"));
                        tempDTO.setCreator(object.optString("creator"));
                        tempDTO.setPathId(object.optString("pathId"));
                        tempDTO.setOwn(object.optBoolean("own"));
                        tempDTO.setTs(object.optLong("ts"));

                        // drStat and lock are nested objects mapped by the shared Gson; missing or
                        // non-object values leave the fields unset. A Gson mapping error is not a
                        // JSONException, so it passes this per-entry catch and the outer catch
                        // returns null for the whole call.
                        JSONObject drStatObj = object.optJSONObject("drStat");
                        if (drStatObj != null) {
                            tempDTO.setDrStat(IDGGson.gson().fromJson(drStatObj.toString(), DataRoomStat.class));
                        }
                        JSONObject lockObj = object.optJSONObject("lock");
                        if (lockObj != null) {
                            tempDTO.setLock(IDGGson.gson().fromJson(lockObj.toString(), FileLock.class));
                        }
                        // A missing fileKey gives an empty string and a missing size gives 0.
                        tempDTO.setFileKey(object.optString("fileKey"));
                        tempDTO.setSize(object.optLong("size"));
                        fileDTOList.add(tempDTO);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Set Permission Properties
                JSONObject permObject = mainObj.optJSONObject("permission");
                if (permObject != null) {
                    PermissionEntity permissionEntity = new PermissionEntity();
                    permissionEntity.setFileR(permObject.optBoolean("fileR"));
                    permissionEntity.setFileW(permObject.optBoolean("fileW"));
                    permissionEntity.setFileD(permObject.optBoolean("fileD"));
                    permissionEntity.setJournalR(permObject.optBoolean("journalR"));
                    permissionEntity.setChatRW(permObject.optBoolean("chatRW"));
                    permissionEntity.setUserR(permObject.optBoolean("userR"));
                    boxContentDTO.setPermission(permissionEntity);
                }

                // Set User Properties
                JSONObject userObject = (JSONObject) mainObj.opt("user");
                if (userObject != null) {
                    BoxUser user = new BoxUser();
                    user.setUid(userObject.optInt("uid"));
                    user.setName(userObject.optString("name"));
                    user.setFlag(userObject.optInt("flag"));
                    user.setStatus(userObject.optString("status"));
                    user.setFirstAccess(userObject.optString("firstAccess"));
                    user.setLastAccess(userObject.optString("lastAccess"));
               // A failure in the nested permission block is caught here, but setUser sits inside
               // the same try, so the box then has no user at all rather than a user without
               // permissions.
               try{
                   JSONObject userPermObject = (JSONObject) userObject.opt("permission");
                   if (userPermObject != null) {
                       PermissionEntity permissionEntity = new PermissionEntity();
                       permissionEntity.setFileD(userPermObject.optBoolean("fileD"));
                       permissionEntity.setFileW(userPermObject.optBoolean("fileW"));
                       permissionEntity.setFileR(userPermObject.optBoolean("fileR"));
                       permissionEntity.setUserR(userPermObject.optBoolean("userR"));
                       permissionEntity.setChatRW(userPermObject.optBoolean("chatRW"));
                       permissionEntity.setJournalR(userPermObject.optBoolean("journalR"));
                       user.setPermission(permissionEntity);
                   }
                   boxContentDTO.setUser(user);
               }catch (Exception ex){
                   ex.printStackTrace();
               }

                }

                boxContentDTO.setFiles(fileDTOList);

            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return boxContentDTO;
    }

    /**
     * Same mapping as the other overload, plus local paths for folders and files taken from the
     * cached box tree. It has no up-front empty check, and it leaves the separate id field unset.
     */
    public static BoxContentDTO parseBoxContentResponse(Context context, boolean isRefreshReq, String pathId, String boxDetail) {
        BoxContentDTO boxContentDTO = new BoxContentDTO();
        BoxContentDTO2 boxContentDTO2 = null;
        try {
            // The cached tree is only a lookup aid: if its JSON can't be parsed, boxContentDTO2
            // stays null and path resolution is skipped while the rest of the parse continues.
            boxContentDTO2 = new Gson().fromJson(BoxDataManager.getInstance(context).getBoxContentJson(pathId), BoxContentDTO2.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Null text makes the JSONObject constructor throw and empty text fails to parse; both
            // end in the outer catch and return null.
            JSONObject mainObj = new JSONObject(boxDetail);
            JSONObject contentObj = (JSONObject) mainObj.opt("root");
            if (contentObj == null) {
                contentObj = mainObj;
            }
            if (contentObj != null) {

                // Set Root properties
                boxContentDTO.setBoxId(mainObj.optString("id"));
                boxContentDTO.setParentNodeId(mainObj.optString("nodeId"));
                boxContentDTO.setNodeId(contentObj.optString("nodeId"));
                boxContentDTO.setName(contentObj.optString("name"));
                boxContentDTO.setCreator(contentObj.optString("creator"));
                boxContentDTO.setPathId(contentObj.optString("pathId"));
                boxContentDTO.setOwner(contentObj.optBoolean("own"));
                boxContentDTO.setTs(contentObj.optLong("ts"));


                // Set Folder properties
                JSONArray array = contentObj.getJSONArray("folders");
                List<FileDTO> fileDTOS = new ArrayList<FileDTO>();
                for (int i = 0; i < array.length(); i++) {
                    FileDTO tempDTO = new FileDTO();

                    try {
                        JSONObject object = array.getJSONObject(i);
                        tempDTO.setParentNodeId(contentObj.optString("nodeId"));
                        tempDTO.setNodeId(object.optString("nodeId"));
                        tempDTO.setName(object.optString("name"));
                        tempDTO.setCreator(object.optString("creator"));
                        tempDTO.setPathId(object.optString("pathId"));
                        tempDTO.setOwn(object.optBoolean("own"));
                        tempDTO.setTs(object.optLong("ts"));

                        tempDTO.setFolder(true);

                        // A throwaway FileDTO wraps the cached root folders so findPathID can
                        // search the whole cached tree for this entry's parent node. The entry's
                        // pathId from JSON is then overwritten, either with the path built from
                        // the matching cached folder or with the fallback made from pathId.
                        if (boxContentDTO2 != null) {
                            FileDTO fileDTO = new FileDTO();
                            fileDTO.setFolders(boxContentDTO2.getRoot().getFolders());
                            findPathID(pathId, tempDTO, fileDTO, tempDTO.getParentNodeId());
                        }
                        fileDTOS.add(tempDTO);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                boxContentDTO.setFolders(fileDTOS);

                // Set Note properties
                array = contentObj.getJSONArray("notes");
                // Notes get no path lookup in this overload, so they keep the pathId from JSON and
                // no local path is set.
                List<FileDTO> noteDTOS = new ArrayList<FileDTO>();
                for (int i = 0; i < array.length(); i++) {
                    FileDTO tempDTO = new FileDTO();

                    try {
                        JSONObject object = array.getJSONObject(i);
                        tempDTO.setParentNodeId(contentObj.optString("nodeId"));
                        tempDTO.setNodeId(object.getString("nodeId"));
                        tempDTO.setName(object.optString("name"));
                        tempDTO.setCreator(object.optString("creator"));
                        tempDTO.setPathId(object.optString("pathId"));
                        tempDTO.setOwn(object.optBoolean("own"));
                        tempDTO.setTs(object.optLong("ts"));
                        tempDTO.setContent(object.optString("content"));
                        tempDTO.setHcol(object.optString("hcol"));

                        tempDTO.setNote(true);
                        noteDTOS.add(tempDTO);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                boxContentDTO.setNotes(noteDTOS);

                // Set File properties
                array = contentObj.getJSONArray("files");
                List<FileDTO> fileDTOList = new ArrayList<FileDTO>();
                for (int i = 0; i < array.length(); i++) {
                    FileDTO tempDTO = new FileDTO();

                    try {
                        JSONObject object = array.getJSONObject(i);
                        tempDTO.setParentNodeId(contentObj.optString("nodeId"));
                        tempDTO.setNodeId(object.getString("nodeId"));
                        tempDTO.setName(object.optString("name"));
                        tempDTO.setCreator(object.optString("creator"));
                        tempDTO.setPathId(object.optString("pathId"));
                        tempDTO.setOwn(object.optBoolean("own"));
                        tempDTO.setTs(object.optLong("ts"));

                        JSONObject drStatObj = object.optJSONObject("drStat");
                        if (drStatObj != null) {
                            tempDTO.setDrStat(IDGGson.gson().fromJson(drStatObj.toString(), DataRoomStat.class));
                        }
                        JSONObject lockObj = object.optJSONObject("lock");
                        if (lockObj != null) {
                            tempDTO.setLock(IDGGson.gson().fromJson(lockObj.toString(), FileLock.class));
                        }
                        tempDTO.setFileKey(object.optString("fileKey"));
                        tempDTO.setSize(object.optLong("size"));

                        // Files are resolved the same way as folders, against their parent node in
                        // the cached tree.
                        if (boxContentDTO2 != null) {
                            FileDTO fileDTO = new FileDTO();
                            fileDTO.setFolders(boxContentDTO2.getRoot().getFolders());
                            findPathID(pathId, tempDTO, fileDTO, tempDTO.getParentNodeId());
                        }
                        fileDTOList.add(tempDTO);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Set Permission Properties
                JSONObject permObject = mainObj.optJSONObject("permission");
                if (permObject != null) {
                    PermissionEntity permissionEntity = new PermissionEntity();
                    permissionEntity.setFileR(permObject.optBoolean("fileR"));
                    permissionEntity.setFileW(permObject.optBoolean("fileW"));
                    permissionEntity.setFileD(permObject.optBoolean("fileD"));
                    permissionEntity.setJournalR(permObject.optBoolean("journalR"));
                    permissionEntity.setChatRW(permObject.optBoolean("chatRW"));
                    permissionEntity.setUserR(permObject.optBoolean("userR"));
                    boxContentDTO.setPermission(permissionEntity);
                }

                // Set User Properties
                JSONObject userObject = (JSONObject) mainObj.opt("user");
                if (userObject != null) {
                    BoxUser user = new BoxUser();
                    user.setUid(userObject.optInt("uid"));
                    user.setName(userObject.optString("name"));
                    user.setFlag(userObject.optInt("flag"));
                    user.setStatus(userObject.optString("status"));
                    user.setFirstAccess(userObject.optString("firstAccess"));
                    user.setLastAccess(userObject.optString("lastAccess"));
                    try{
                        JSONObject userPermObject = (JSONObject) userObject.opt("permission");
                        if (userPermObject != null) {
                            PermissionEntity permissionEntity = new PermissionEntity();
                            permissionEntity.setFileD(userPermObject.optBoolean("fileD"));
                            permissionEntity.setFileW(userPermObject.optBoolean("fileW"));
                            permissionEntity.setFileR(userPermObject.optBoolean("fileR"));
                            permissionEntity.setUserR(userPermObject.optBoolean("userR"));
                            permissionEntity.setChatRW(userPermObject.optBoolean("chatRW"));
                            permissionEntity.setJournalR(userPermObject.optBoolean("journalR"));
                            user.setPermission(permissionEntity);
                        }
                        boxContentDTO.setUser(user);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }


                boxContentDTO.setFiles(fileDTOList);

            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return boxContentDTO;
    }

    // Searches the folder tree for the parent node and sets the local path of tempDTO from its pathId
    private static String findPathID(String pathId, FileDTO tempDTO, FileDTO urlDTO, String nameToLookFor) {

        // Searches depth first, comparing each folder's nodeId with nameToLookFor, which callers
        // pass as the entry's parent node id.
        for (FileDTO fdto : urlDTO.getFolders()) {
            if (fdto.getNodeId().equals(nameToLookFor)) {
                // Builds the path from the matched folder's dotted pathId, dropping the second
                // segment. Example: pathId "a.b.c" and node "n" split into [a,b,c], skip index 1
                // to give "/a/c", then append the node for "/a/c/n" when the separator is "/".
                String[] sp = fdto.getPathId().split("\\.");
                String resultPathID = "";
                for (int i = 0; i < sp.length; i++) {
                    if (i != 1) {
                        resultPathID = resultPathID + File.separator + sp[i];
                    }
                }
                resultPathID = resultPathID + File.separator + nameToLookFor;
                tempDTO.setPathId(resultPathID);
                tempDTO.setLocalPath(resultPathID);
                return fdto.getPathId();
            } else {
                // The nested call's return value is ignored; a match at any depth writes tempDTO
                // directly, and a later match in the traversal overwrites an earlier one. A nested
                // call that finds nothing may already write the fallback path, which a later match
                // then replaces.
                FileDTO fileDTO = new FileDTO();
                fileDTO.setFolders(fdto.getFolders());
                findPathID(pathId, tempDTO, fileDTO, nameToLookFor);
            }
        }

        // The fallback applies only when no match or nested call has set a local path yet: each
        // dot in the caller's pathId becomes a separator, so "a.b" becomes "a/b", with no leading
        // separator, unlike a matched path.
        if (TextUtils.isEmpty(tempDTO.getLocalPath())) {
            String file = pathId.replaceAll("\\.", File.separator);
            tempDTO.setPathId(file);
            tempDTO.setLocalPath(file);
        }
        // Every caller shown ignores the returned string; only the changes to tempDTO matter.
        return null;
    }

    /**
     * Null or empty input returns null. Otherwise the text must be a JSON array; it is parsed by
     * org.json, written back to a string and mapped by Gson into UnreadItemsDTO objects. A failure
     * in either parser also returns null.
     */
    public static List<UnreadItemsDTO> parseUnreadItems(String unreadInfo) {
        if (TextUtils.isEmpty(unreadInfo)) {
            return null;
        }
        Type type = new TypeToken<List<UnreadItemsDTO>>() {
        }.getType();
        JSONArray mainObj = null;
        try {
            mainObj = new JSONArray(unreadInfo);
            return IDGGson.gson().fromJson(mainObj.toString(), type);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an empty list, never null, for null or empty input (where Gson yields null) and for
     * malformed JSON.
     */
    public static ArrayList<BoxSummary> parseBoxesSummary(String boxesSummaryJson) {
        Type type = new TypeToken<ArrayList<BoxSummary>>() {
        }.getType();
        ArrayList<BoxSummary> boxes;
        try {
            boxes = IDGGson.gson().fromJson(boxesSummaryJson, type);
            if (boxes != null) {
                return boxes;
            }

            return new ArrayList<BoxSummary>();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return new ArrayList<BoxSummary>();
        }
    }

    /**
     * Has no error handling: malformed JSON passes Gson's JsonSyntaxException to the caller, and
     * null or empty input yields null.
     */
    public static FileDTO parseNoteResponse(String json) {
        return IDGGson.gson().fromJson(json, FileDTO.class);
    }

}
