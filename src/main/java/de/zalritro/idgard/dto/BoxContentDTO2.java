/*
 * Holds one box's content as plain mutable fields: identity and flag values at the top, then four
 * nested beans for the configuration, one user, the root node with its child lists and a box-level
 * permission set. Nothing here computes or validates; each getter returns the stored value and
 * each setter replaces it, so the object can be filled by setters in any order and read back
 * through getters. Nested objects start as null and stay null until a setter assigns them, so
 * readers must check getConfig, getUser, getRoot and getPermission before dereferencing.
 */
package de.zalritro.idgard.dto;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("unused")
public class BoxContentDTO2 implements Serializable {

    private String id;
    private String name;
    /**
     * Typed as Object, so any value can be stored and readers must test the runtime type before
     * casting; the same holds for members and for the Object-typed fields of the nested beans.
     */
    private Object desc;
    private String owner;
    /**
     * Primitive, so an instance whose created was never set reports 0 rather than null; likewise
     * dr and ro default to false.
     */
    private long created;
    private boolean dr;
    private boolean ro;

    private ConfigBean config;
    /**
     * Separate from ConfigBean.members, which is an int; this one is an untyped Object and starts
     * as null.
     */
    private Object members;

    /**
     * Carries its own PermissionBean, separate from the box-level permission field below, so the
     * two flag sets can differ and each must be read from its own object.
     */
    private UserBean user;

    private RootBean root;

    /**
     * PermissionBeanX has the same six booleans as UserBean.PermissionBean but is a different
     * class, so one cannot be assigned to the other; copying between them needs six setter calls.
     */
    private PermissionBeanX permission;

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

    public Object getDesc() {
        return desc;
    }

    public void setDesc(Object desc) {
        this.desc = desc;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    /**
     * Boolean getters use the is-prefix, so JavaBeans-style tools see properties named dr and ro.
     */
    public boolean isDr() {
        return dr;
    }

    public void setDr(boolean dr) {
        this.dr = dr;
    }

    public boolean isRo() {
        return ro;
    }

    public void setRo(boolean ro) {
        this.ro = ro;
    }

    public ConfigBean getConfig() {
        return config;
    }

    public void setConfig(ConfigBean config) {
        this.config = config;
    }

    public Object getMembers() {
        return members;
    }

    public void setMembers(Object members) {
        this.members = members;
    }

    public UserBean getUser() {
        return user;
    }

    public void setUser(UserBean user) {
        this.user = user;
    }

    public RootBean getRoot() {
        return root;
    }

    public void setRoot(RootBean root) {
        this.root = root;
    }

    public PermissionBeanX getPermission() {
        return permission;
    }

    public void setPermission(PermissionBeanX permission) {
        this.permission = permission;
    }

    /**
     * Static nested, so it can be created without an outer instance, e.g. new
     * BoxContentDTO2.ConfigBean(); its int and boolean fields default to 0 and false, while the
     * Object-typed ones (joinCode, drConfig, warnBeforeDelete, autoDeletion, validEnd, validStart)
     * default to null.
     */
    public static class ConfigBean {
        private int members;
        private int backupConfig;
        private boolean forceCode;
        private String key;
        private Object joinCode;
        private boolean drable;
        private Object drConfig;
        private boolean pollable;
        private int contingent;
        private Object warnBeforeDelete;
        private Object autoDeletion;
        private Object validEnd;
        private Object validStart;

        public int getContingent() {
            return contingent;
        }

        public void setContingent(int contingent) {
            this.contingent = contingent;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public boolean isDrable() {
            return drable;
        }

        public void setDrable(boolean drable) {
            this.drable = drable;
        }

        public boolean isPollable() {
            return pollable;
        }

        public void setPollable(boolean pollable) {
            this.pollable = pollable;
        }

        public int getMembers() {
            return members;
        }

        public void setMembers(int members) {
            this.members = members;
        }

        public int getBackupConfig() {
            return backupConfig;
        }

        public void setBackupConfig(int backupConfig) {
            this.backupConfig = backupConfig;
        }

        public boolean isForceCode() {
            return forceCode;
        }

        public void setForceCode(boolean forceCode) {
            this.forceCode = forceCode;
        }

        public Object getJoinCode() {
            return joinCode;
        }

        public void setJoinCode(Object joinCode) {
            this.joinCode = joinCode;
        }

        public Object getDrConfig() {
            return drConfig;
        }

        public void setDrConfig(Object drConfig) {
            this.drConfig = drConfig;
        }

        public Object getValidStart() {
            return validStart;
        }

        public void setValidStart(Object validStart) {
            this.validStart = validStart;
        }

        public Object getValidEnd() {
            return validEnd;
        }

        public void setValidEnd(Object validEnd) {
            this.validEnd = validEnd;
        }

        public Object getAutoDeletion() {
            return autoDeletion;
        }

        public void setAutoDeletion(Object autoDeletion) {
            this.autoDeletion = autoDeletion;
        }

        public Object getWarnBeforeDelete() {
            return warnBeforeDelete;
        }

        public void setWarnBeforeDelete(Object warnBeforeDelete) {
            this.warnBeforeDelete = warnBeforeDelete;
        }
    }

    /**
     * Groups one uid with its name, flag bits, status text, access values and a nested
     * PermissionBean, all stored exactly as given.
     */
    public static class UserBean {
        private int uid;
        private String name;
        /**
         * Raw int with no decoding here; the BoxFlags helpers can test its bits, e.g.
         * BoxFlags.isOwner(2) is true.
         */
        private int flag;
        private int ctaVersion;
        private String status;
        /**
         * firstAccess is a primitive long defaulting to 0, while lastAccess is an Object
         * defaulting to null, so an unset first access and an unset last access read differently.
         */
        private long firstAccess;
        private Object lastAccess;
        private PermissionBean permission;

        public int getUid() {
            return uid;
        }

        public void setUid(int uid) {
            this.uid = uid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public int getCtaVersion() {
            return ctaVersion;
        }

        public void setCtaVersion(int ctaVersion) {
            this.ctaVersion = ctaVersion;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public long getFirstAccess() {
            return firstAccess;
        }

        public void setFirstAccess(long firstAccess) {
            this.firstAccess = firstAccess;
        }

        public Object getLastAccess() {
            return lastAccess;
        }

        public void setLastAccess(Object lastAccess) {
            this.lastAccess = lastAccess;
        }

        public PermissionBean getPermission() {
            return permission;
        }

        public void setPermission(PermissionBean permission) {
            this.permission = permission;
        }

        /**
         * Six independent booleans, all false until set; no combination is enforced, so for
         * example fileW can be true while fileR is false.
         */
        public static class PermissionBean {
            private boolean fileR;
            private boolean fileW;
            private boolean fileD;
            private boolean chatRW;
            private boolean userR;
            private boolean journalR;

            public boolean isFileR() {
                return fileR;
            }

            public void setFileR(boolean fileR) {
                this.fileR = fileR;
            }

            public boolean isFileW() {
                return fileW;
            }

            public void setFileW(boolean fileW) {
                this.fileW = fileW;
            }

            public boolean isFileD() {
                return fileD;
            }

            public void setFileD(boolean fileD) {
                this.fileD = fileD;
            }

            public boolean isChatRW() {
                return chatRW;
            }

            public void setChatRW(boolean chatRW) {
                this.chatRW = chatRW;
            }

            public boolean isUserR() {
                return userR;
            }

            public void setUserR(boolean userR) {
                this.userR = userR;
            }

            public boolean isJournalR() {
                return journalR;
            }

            public void setJournalR(boolean journalR) {
                this.journalR = journalR;
            }
        }
    }

    /**
     * Static nested and not tied to an outer instance; nodeId and pathId are stored as given, and
     * the three FileDTO lists split children by kind and are null, not empty, until their setters
     * run.
     */
    public static class RootBean {
        private String nodeId;
        private String name;
        private Object creator;
        private String pathId;
        private boolean own;
        private Object ts;
        /**
         * Stored as given; defaults to 0.
         */
        private int d;
        private Object desc;
        private List<FileDTO> folders;
        private List<FileDTO> notes;
        private List<FileDTO> files;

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

        public Object getCreator() {
            return creator;
        }

        public void setCreator(Object creator) {
            this.creator = creator;
        }

        public String getPathId() {
            return pathId;
        }

        public void setPathId(String pathId) {
            this.pathId = pathId;
        }

        public boolean isOwn() {
            return own;
        }

        public void setOwn(boolean own) {
            this.own = own;
        }

        public Object getTs() {
            return ts;
        }

        public void setTs(Object ts) {
            this.ts = ts;
        }

        public int getD() {
            return d;
        }

        public void setD(int d) {
            this.d = d;
        }

        public Object getDesc() {
            return desc;
        }

        public void setDesc(Object desc) {
            this.desc = desc;
        }

        /**
         * Returns the stored list itself, not a copy, so adding or removing through the result
         * changes this RootBean; the same applies to getNotes and getFiles.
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
    }

    /**
     * Field-for-field twin of UserBean.PermissionBean kept as a separate static class; all six
     * flags start false.
     */
    public static class PermissionBeanX {
        private boolean fileR;
        private boolean fileW;
        private boolean fileD;
        private boolean chatRW;
        private boolean userR;
        private boolean journalR;

        public boolean isFileR() {
            return fileR;
        }

        public void setFileR(boolean fileR) {
            this.fileR = fileR;
        }

        public boolean isFileW() {
            return fileW;
        }

        public void setFileW(boolean fileW) {
            this.fileW = fileW;
        }

        public boolean isFileD() {
            return fileD;
        }

        public void setFileD(boolean fileD) {
            this.fileD = fileD;
        }

        public boolean isChatRW() {
            return chatRW;
        }

        public void setChatRW(boolean chatRW) {
            this.chatRW = chatRW;
        }

        public boolean isUserR() {
            return userR;
        }

        public void setUserR(boolean userR) {
            this.userR = userR;
        }

        public boolean isJournalR() {
            return journalR;
        }

        public void setJournalR(boolean journalR) {
            this.journalR = journalR;
        }
    }
}
