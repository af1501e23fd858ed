/*
 * The constructor used decides the kind: the box form sets id, and the folder form sets
 * folderBoxID, folderID and folderPath and leaves id null. AppUtils tells the two apart by
 * comparing a given id with getId or getFolderID, and a box id with getFolderBoxID. Only the sync
 * sequence number and the synchronizing flag change after construction.
 */
package de.zalritro.idgard.dto;

import java.io.Serializable;

/**
 * An entry of the offline list: a box (id) or a folder (folderBoxID, folderID, folderPath);
 * type is a SyncType name.
 */
public class OfflineDTO implements Serializable {

    private String id;
    private String folderBoxID;
    private String folderID;
    /**
     * Stored by the folder constructor but not readable through this class.
     */
    private String folderPath;
    private String type;
    private String name;
    private long size;
    /**
     * Starts at 0 under both constructors; only setSyncSeqNumber changes it.
     */
    private long syncSeqNumber;
    private boolean synchronizing;

    /**
     * Box form: folderBoxID, folderID and folderPath stay null, so AppUtils matches this entry by
     * id alone.
     */
    public OfflineDTO(String id, String type, String name, long size) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.size = size;
    }

    /**
     * A folder entry; id stays null, folder syncs are keyed by folderID.
     */
    public OfflineDTO(String folderBoxID, String folderID, String folderPath, String type, String name, long size) {
        this.folderBoxID = folderBoxID;
        this.folderID = folderID;
        this.folderPath = folderPath;
        this.type = type;
        this.name = name;
        this.size = size;
    }

    public String getId() {
        return id;
    }

    public String getFolderBoxID() {
        return folderBoxID;
    }

    public String getFolderID() {
        return folderID;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public long getSyncSeqNumber() {
        return syncSeqNumber;
    }

    public void setSyncSeqNumber(long syncSeqNumber) {
        this.syncSeqNumber = syncSeqNumber;
    }

    public boolean isSynchronizing() {
        return synchronizing;
    }

    public void setSynchronizing(boolean synchronizing) {
        this.synchronizing = synchronizing;
    }
}
