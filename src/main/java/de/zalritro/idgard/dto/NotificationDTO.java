package de.zalritro.idgard.dto;

import java.io.Serializable;

/**
 * A server event: ne is a NotificationType code; cr.permission carries the new rights as
 * decimal text.
 */
public class NotificationDTO implements Serializable {

    private int ne;
    private String bid;
    private String nid;
    private String pid;
    private long seq;
    private CrBean cr;

    public int getNe() {
        return ne;
    }

    public String getBid() {
        return bid;
    }

    public String getNid() {
        return nid;
    }

    public String getPid() {
        return pid;
    }

    public long getSeq() {
        return seq;
    }

    public CrBean getCr() {
        return cr;
    }

    public static class CrBean implements Serializable {

        private String permission;

        public String getPermission() {
            return permission;
        }
    }
}
