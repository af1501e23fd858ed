/*
 * Mutable, Serializable record of one box item that mixes fields read from a listing with fields
 * the app sets locally, such as paths, sync sequence, read and selection flags and progress.
 * Nested folders, notes and files are FileDTO again, so serializing an item also serializes its
 * whole subtree. OfflineFileUploaderService decides the kind of a queued entry from these fields
 * in a fixed order: non-null text, then the note flag, then the folder flag, then a non-null path.
 */
package de.zalritro.idgard.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One box item as the server lists it (folder, note, file or chat message) plus the local
 * state kept with it.
 */
public class FileDTO implements Serializable {

    private String id;
    private String nodeId;
    private String parentNodeId;
    private String boxId;
    private String name;
    private String creator;
    private String pathId;
    private String content;
    private String hcol;
    /**
     * hcol and fileKey have setters only; this class offers no getter for them.
     */
    private String fileKey;
    /**
     * A non-null text makes OfflineFileUploaderService send the entry as a chat message, whatever
     * the note or folder flags say; that service also overwrites author with the stored user name
     * before sending.
     */
    private String text;
    private String author;
    private String authorId;
    private long ts;
    private long size;
    private boolean own;
    private boolean folder;
    private boolean note;
    /**
     * For a queued upload, OfflineFileUploaderService reads drStat.getOption() and passes it to
     * FileOption.valueOf, so such an entry needs a drStat whose option is the name of a FileOption
     * constant.
     */
    private DataRoomStat drStat;
    private FileLock lock;
    /**
     * The child lists start empty rather than null, so a new object can be iterated at once; only
     * folders can be replaced through a setter, while notes and files change only through the
     * returned lists.
     */
    private List<FileDTO> folders = new ArrayList<>();
    private List<FileDTO> notes = new ArrayList<>();
    private List<FileDTO> files = new ArrayList<>();
    private String containerId;
    private String localPath;
    /**
     * Local file path: OfflineFileUploaderService uploads from it, and getFileViewerIntent in
     * AppUtils sets it to the absolute path of the opened copy.
     */
    private String path;
    /**
     * getFileViewerIntent sets this together with path, to the file's modification time when the
     * copy is handed to a viewer.
     */
    private long lastModified;
    private long lastSyncSeqNo;
    /**
     * NotificationRouteFinder sets this for folders only: false when an unread item lists the
     * folder's node id in its pathId, true otherwise.
     */
    private boolean hasRead;
    private boolean selected;
    private boolean editedFile;
    private int folderSyncPer;
    /**
     * This class has no setter for it, so it reads 0 unless deserialization fills it.
     */
    private int downloadProgress;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getParentNodeId() {
        return parentNodeId;
    }

    public void setParentNodeId(String parentNodeId) {
        this.parentNodeId = parentNodeId;
    }

    public String getBoxId() {
        return boxId;
    }

    public void setBoxId(String boxId) {
        this.boxId = boxId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getPathId() {
        return pathId;
    }

    public void setPathId(String pathId) {
        this.pathId = pathId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setHcol(String hcol) {
        this.hcol = hcol;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isOwn() {
        return own;
    }

    public void setOwn(boolean own) {
        this.own = own;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public boolean isNote() {
        return note;
    }

    public void setNote(boolean note) {
        this.note = note;
    }

    public DataRoomStat getDrStat() {
        return drStat;
    }

    public void setDrStat(DataRoomStat drStat) {
        this.drStat = drStat;
    }

    public FileLock getLock() {
        return lock;
    }

    public void setLock(FileLock lock) {
        this.lock = lock;
    }

    public List<FileDTO> getFolders() {
        return folders;
    }

    public void setFolders(List<FileDTO> folders) {
        this.folders = folders;
    }

    public List<FileDTO> getNotes() {
        return notes;
    }

    public List<FileDTO> getFiles() {
        return files;
    }

    public String getContainerId() {
        return containerId;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getLastSyncSeqNo() {
        return lastSyncSeqNo;
    }

    public void setLastSyncSeqNo(long lastSyncSeqNo) {
        this.lastSyncSeqNo = lastSyncSeqNo;
    }

    public boolean isHasRead() {
        return hasRead;
    }

    public void setHasRead(boolean hasRead) {
        this.hasRead = hasRead;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEditedFile() {
        return editedFile;
    }

    public void setEditedFile(boolean editedFile) {
        this.editedFile = editedFile;
    }

    public int getFolderSyncPer() {
        return folderSyncPer;
    }

    public void setFolderSyncPer(int folderSyncPer) {
        this.folderSyncPer = folderSyncPer;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }
}
