/*
 * Holds one favourite file entry as plain serializable state: the box, parent node and node
 * identifiers as strings, a long timestamp and a local path, all set through the constructor and
 * changeable through setters.
 */
package de.zalritro.idgard.dto;

import java.io.Serializable;

public class FavFileDTO implements Serializable {
    private String boxID;
    private String parentNodeID;
    private String nodeID;
    private long ts;
    private String localPath;

    /**
     * This is the only constructor and it takes all five values, so every instance starts with
     * each field supplied by the caller. There is no no-argument constructor.
     */
    public FavFileDTO(String boxID, String parentNodeID, String nodeID, long ts, String localPath) {
        this.boxID = boxID;
        this.parentNodeID = parentNodeID;
        this.nodeID = nodeID;
        this.ts = ts;
        this.localPath = localPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public String getBoxID() {
        return boxID;
    }

    public void setBoxID(String boxID) {
        this.boxID = boxID;
    }

    public String getParentNodeID() {
        return parentNodeID;
    }

    public void setParentNodeID(String parentNodeID) {
        this.parentNodeID = parentNodeID;
    }

    public String getNodeID() {
        return nodeID;
    }

    public void setNodeID(String nodeID) {
        this.nodeID = nodeID;
    }
}
