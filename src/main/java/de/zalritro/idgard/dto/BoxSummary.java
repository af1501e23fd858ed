/*
 * Flat serializable summary of one box: identifiers, counts, size, sync progress, flag bits, a
 * creation value and a few text fields, each stored and returned unchanged.
 */
package de.zalritro.idgard.dto;

import java.io.Serializable;

@SuppressWarnings("unused")
public class BoxSummary implements Serializable{

    /**
     * EXTRA_BOX and EXTRA_BOX_ID are public string constants for callers; this class reads
     * neither.
     */
    public final static String EXTRA_BOX = "extrabox";
    public final static String EXTRA_BOX_ID = "extraboxid";

    private String   id;
    private String   name;
    /**
     * owner is an int while ownerName holds text; the two are set independently and nothing here
     * keeps them in step.
     */
    private int      owner;
    /**
     * Read by BoxType.getBoxType: a value above 0 maps to a Blue type, 0 to a Green type.
     */
    private int      contingent;
    private String   filePathText;
    private String   offlineFilePath;

    public String getFilePathText() {
        return filePathText;
    }

    public void setFilePathText(String filePathText) {
        this.filePathText = filePathText;
    }

    public String getOfflineFilePath() {
        return offlineFilePath;
    }

    public void setOfflineFilePath(String offlineFilePath) {
        this.offlineFilePath = offlineFilePath;
    }

    private String   joinName;
    private int view;
    private int guests;
    /**
     * A long, so sizes beyond the int range fit.
     */
    private long bytes;
    /**
     * Stored as given with no range check.
     */
    private int boxSyncProgress;
    /**
     * Raw bit set; BoxType.getBoxType passes it to BoxFlags.isOwner, so flag 2 selects an owner
     * type and flag 1 does not.
     */
    private int flag;
    private long created;
    private String desc;
    private PermissionEntity permission;
    /**
     * Kept as text, unlike the long autoDelete in BoxMetaData.AutoDeletionConfigBean.
     */
    private String autoDelete;
    private String ownerName;

    /**
     * Leaves numbers at 0 and references null until setters run.
     */
    public BoxSummary() { }

    public int getBoxSyncProgress() {
        return boxSyncProgress;
    }

    public void setBoxSyncProgress(int boxSyncProgress) {
        this.boxSyncProgress = boxSyncProgress;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOwner() {
        return owner;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getJoinName() {
        return joinName;
    }

    public void setJoinName(String joinName) {
        this.joinName = joinName;
    }

    public int getContingent() {
        return contingent;
    }

    public void setContingent(int contingent) {
        this.contingent = contingent;
    }

    public int getView() {
        return view;
    }

    public void setView(int view) {
        this.view = view;
    }

    public int getGuests() {
        return guests;
    }

    public void setGuests(int guests) {
        this.guests = guests;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public PermissionEntity getPermission() {
        return permission;
    }

    public void setPermission(PermissionEntity permission) {
        this.permission = permission;
    }

    public String getAutoDelete() {
        return autoDelete;
    }

    public void setAutoDelete(String autoDelete) {
        this.autoDelete = autoDelete;
    }
}
