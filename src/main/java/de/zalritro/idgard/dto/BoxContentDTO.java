/*
 * Mutable holder for one listing reply: the fields of the container node itself and three separate
 * child lists of FileDTO for folders, notes and files. Every field is set through a setter or by
 * deserialization; nothing is computed or checked here.
 */
package de.zalritro.idgard.dto;

import java.util.List;

/**
 * A parsed listing: the container node of a box or folder with its folders, notes and files.
 */
public class BoxContentDTO {

    private String id;
    private String boxId;
    private String parentNodeId;
    private String nodeId;
    private String name;
    private String creator;
    private String pathId;
    /**
     * Exposed as isOwner and setOwner rather than under the field name.
     */
    private boolean own;
    private long ts;
    /**
     * Unlike those of FileDTO, the three child lists start null, so a caller must check before
     * iterating.
     */
    private List<FileDTO> folders;
    private List<FileDTO> notes;
    private List<FileDTO> files;
    private PermissionEntity permission;
    private BoxUser user;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBoxId() {
        return boxId;
    }

    public void setBoxId(String boxId) {
        this.boxId = boxId;
    }

    /**
     * Write-only in this class: there is no getter for parentNodeId, permission or user.
     */
    public void setParentNodeId(String parentNodeId) {
        this.parentNodeId = parentNodeId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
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

    public boolean isOwner() {
        return own;
    }

    public void setOwner(boolean own) {
        this.own = own;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up here.
     */
    public List<FileDTO> getFolders() {
        return folders;
    }

    public void setFolders(List<FileDTO> folders) {
        this.folders = folders;
    }

    public List<FileDTO> getNotes() {
        return notes;
    }

    public void setNotes(List<FileDTO> notes) {
        this.notes = notes;
    }

    public List<FileDTO> getFiles() {
        return files;
    }

    public void setFiles(List<FileDTO> files) {
        this.files = files;
    }

    public void setPermission(PermissionEntity permission) {
        this.permission = permission;
    }

    public void setUser(BoxUser user) {
        this.user = user;
    }
}
