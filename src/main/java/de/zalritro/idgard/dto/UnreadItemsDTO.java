package de.zalritro.idgard.dto;

/**
 * One unread item: box, node or message id, type file, note or chat, and the ancestors path.
 */
public class UnreadItemsDTO {

    private String bid;
    private String nid;
    private String type;
    private String pathId;

    public String getBid() {
        return bid;
    }

    public String getNid() {
        return nid;
    }

    public String getType() {
        return type;
    }

    public String getPathId() {
        return pathId;
    }
}
