/*
 * Models a box as a serializable graph: top-level identity and flag values plus a ConfigEntity, a
 * permission object, one UserEntity and a list of MembersEntity. Getters and setters store and
 * return references without copying or checking, so the object can be filled by setters in any
 * order. ConfigEntity, UserEntity, MembersEntity and DrConfigEntity are inner classes bound to an
 * enclosing instance, so they are built as meta.new ConfigEntity() and config.new
 * DrConfigEntity(), while AutoDeletionConfigBean is static and needs no outer object.
 */
package de.zalritro.idgard.dto;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape; adding or removing
 * a member changes it and copies serialized before the change no longer read back.
 */
@SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration", "WeakerAccess"})
public class BoxMetaData implements Serializable {

    // Plain public string constant; nothing in this class reads it.
    public static final String EXTRA_METADATA = "boxMetaData";

    private String id;
    // ro and dr are primitives defaulting to false, while the reference fields start as null.
    private boolean ro;
    private String desc;
    private String root;
    private String name;
    private String owner;
    private ConfigEntity config;
    private PermissionEntity permission;
    private UserEntity user;
    // Declared as ArrayList rather than List, so setMembers accepts only ArrayList instances;
    // getMembers hands back that same list, and edits through it change this object.
    private ArrayList<MembersEntity> members;
    private boolean dr;

    // Leaves every field at its default; all state arrives through setters.
    public BoxMetaData() { }

    public void setId(String id) {
        this.id = id;
    }

    public void setRo(boolean ro) {
        this.ro = ro;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setRoot(String root) {
        this.root = root;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setConfig(ConfigEntity config) {
        this.config = config;
    }

    public void setPermission(PermissionEntity permission) {
        this.permission = permission;
    }

    public void setUser(UserEntity user) {
        this.user = user;
    }

    public void setMembers(ArrayList<MembersEntity> members) {
        this.members = members;
    }

    public void setDr(boolean dr) {
        this.dr = dr;
    }

    public String getId() {
        return id;
    }

    public boolean isRo() {
        return ro;
    }

    public String getDesc() {
        return desc;
    }

    public String getRoot() {
        return root;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public ConfigEntity getConfig() {
        return config;
    }

    public PermissionEntity getPermission() {
        return permission;
    }

    public UserEntity getUser() {
        return user;
    }

    public ArrayList<MembersEntity> getMembers() {
        return members;
    }

    public boolean isDr() {
        return dr;
    }

    // Static nested and Serializable, so it can be created with new
    // BoxMetaData.AutoDeletionConfigBean() and serialized without any BoxMetaData; autoDelete
    // starts at 0 and warnBeforeDelete at null.
    public static class AutoDeletionConfigBean implements Serializable {
        private long autoDelete;
        private Object warnBeforeDelete;

        public long getAutoDelete() {
            return autoDelete;
        }

        public void setAutoDelete(long autoDelete) {
            this.autoDelete = autoDelete;
        }

        public Object getWarnBeforeDelete() {
            return warnBeforeDelete;
        }

        public void setWarnBeforeDelete(Object warnBeforeDelete) {
            this.warnBeforeDelete = warnBeforeDelete;
        }
    }

    // Inner class: each instance keeps a hidden reference to the BoxMetaData that created it, and
    // serializing it also writes that outer object.
    public class ConfigEntity implements Serializable {
        private int members;
        private String joinCode;
        private boolean forceCode;
        private String key;
        private int contingent;
        private boolean drable;
        /**
         * The autoDeletion text and autoDeletionConfig are independent fields; setting one leaves
         * the other unchanged, so readers must decide which one to consult.
         */
        private String autoDeletion;
        private AutoDeletionConfigBean autoDeletionConfig;
        /**
         * Typed as Object, so readers must check the runtime type before casting.
         */
        private Object validityConfig;
        private DrConfigEntity drConfig;

        public boolean isForceCode() {
            return forceCode;
        }

        public void setForceCode(boolean forceCode) {
            this.forceCode = forceCode;
        }

        public void setDrable(boolean drable) {
            this.drable = drable;
        }

        public void setContingent(int contingent) {
            this.contingent = contingent;
        }

        public void setJoinCode(String joinCode) {
            this.joinCode = joinCode;
        }

        public void setDrConfig(DrConfigEntity drConfig) {
            this.drConfig = drConfig;
        }

        public void setMembers(int members) {
            this.members = members;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public boolean isDrable() {
            return drable;
        }

        public int getContingent() {
            return contingent;
        }

        public String getJoinCode() {
            return joinCode;
        }

        public DrConfigEntity getDrConfig() {
            return drConfig;
        }

        public int getMembers() {
            return members;
        }

        public String getKey() {
            return key;
        }

        public String getAutoDeletion() {
            return autoDeletion;
        }

        public void setAutoDeletion(String autoDeletion) {
            this.autoDeletion = autoDeletion;
        }

        public AutoDeletionConfigBean getAutoDeletionConfig() {
            return autoDeletionConfig;
        }

        public void setAutoDeletionConfig(AutoDeletionConfigBean autoDeletionConfig) {
            this.autoDeletionConfig = autoDeletionConfig;
        }

        public Object getValidityConfig() {
            return validityConfig;
        }

        public void setValidityConfig(Object validityConfig) {
            this.validityConfig = validityConfig;
        }

        /**
         * Inner class of ConfigEntity, so creating one requires a ConfigEntity instance, e.g.
         * config.new DrConfigEntity(), and each instance refers back to that ConfigEntity and
         * through it to the BoxMetaData.
         */
        public class DrConfigEntity implements Serializable {
            /**
             * mins and downloads are long fields; their int and long setter overloads write the
             * same field.
             */
            private long mins;
            private long downloads;
            private boolean alertOn;
            private boolean journalPriv;
            private boolean ctaOn;
            private String ctaText;
            private int ctaVersion;

            public void setJournalPriv(boolean journalPriv) {
                this.journalPriv = journalPriv;
            }

            /**
             * Overloads setMins(long): a call with an int argument such as setMins(30) binds here
             * and stores 30 widened to long, the same result as the long version; values beyond
             * the int range need the long overload.
             */
            public void setMins(int value) {
                mins = value;
            }

            /**
             * Same pairing as setMins: an int argument lands here, a long one in
             * setDownloads(long), and both write downloads.
             */
            public void setDownloads(int value) {
                downloads = value;
            }

            public void setAlertOn(boolean alertOn) {
                this.alertOn = alertOn;
            }

            public boolean isJournalPriv() {
                return journalPriv;
            }

            public long getMins() {
                return mins;
            }

            public void setMins(long mins) {
                this.mins = mins;
            }

            public long getDownloads() {
                return downloads;
            }

            public void setDownloads(long downloads) {
                this.downloads = downloads;
            }

            public boolean isAlertOn() {
                return alertOn;
            }

            public boolean isCtaOn() {
                return ctaOn;
            }

            public void setCtaOn(boolean ctaOn) {
                this.ctaOn = ctaOn;
            }

            public int getCtaVersion() {
                return ctaVersion;
            }

            public void setCtaVersion(int ctaVersion) {
                this.ctaVersion = ctaVersion;
            }

            public String getCtaText() {
                return ctaText;
            }

            public void setCtaText(String ctaText) {
                this.ctaText = ctaText;
            }
        }
    }

    // Inner class holding one uid, a raw flag int, status and name, with both access values kept
    // as strings rather than numbers.
    public class UserEntity implements Serializable {
        private int uid;
        private int flag;
        private String status;
        private String name;
        private String firstAccess;
        private PermissionEntity permission;
        private String lastAccess;

        public void setUid(int uid) {
            this.uid = uid;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setFirstAccess(String firstAccess) {
            this.firstAccess = firstAccess;
        }

        public void setPermission(PermissionEntity permission) {
            this.permission = permission;
        }

        public void setLastAccess(String lastAccess) {
            this.lastAccess = lastAccess;
        }

        public int getUid() {
            return uid;
        }

        public int getFlag() {
            return flag;
        }

        public String getStatus() {
            return status;
        }

        public String getName() {
            return name;
        }

        public String getFirstAccess() {
            return firstAccess;
        }

        public PermissionEntity getPermission() {
            return permission;
        }

        public String getLastAccess() {
            return lastAccess;
        }
    }

    // Same seven fields as UserEntity but a separate inner class, so a UserEntity cannot be stored
    // in the members list; converting one into the other needs a setter call per field.
    public class MembersEntity implements Serializable {
        private int uid;
        private int flag;
        private String status;
        private String name;
        private String firstAccess;
        private PermissionEntity permission;
        private String lastAccess;

        public void setUid(int uid) {
            this.uid = uid;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setFirstAccess(String firstAccess) {
            this.firstAccess = firstAccess;
        }

        public void setPermission(PermissionEntity permission) {
            this.permission = permission;
        }

        public void setLastAccess(String lastAccess) {
            this.lastAccess = lastAccess;
        }

        public int getUid() {
            return uid;
        }

        public int getFlag() {
            return flag;
        }

        public String getStatus() {
            return status;
        }

        public String getName() {
            return name;
        }

        public String getFirstAccess() {
            return firstAccess;
        }

        public PermissionEntity getPermission() {
            return permission;
        }

        public String getLastAccess() {
            return lastAccess;
        }
    }

}
