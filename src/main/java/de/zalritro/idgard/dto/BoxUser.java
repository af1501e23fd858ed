/*
 * Serializable record for one user: uid, raw flag bits, status text, name, access values as
 * strings, a permission object, an optional Company and an isMe marker. BoxMembers.setCurrentUser
 * sets isMe to true; otherwise it stays false unless setIsMe is called.
 */
package de.zalritro.idgard.dto;

import java.io.Serializable;

@SuppressWarnings("unused")
public class BoxUser implements Serializable {
    private int uid;
    /**
     * Raw bits testable with BoxFlags, e.g. isGuest(1) and isManager(3) are both true.
     */
    private int flag;
    private String status;
    private String name;
    private String firstAccess;
    private PermissionEntity permission;
    private String lastAccess;
    private boolean isMe;
    private Company company;

    public boolean isMe() {
        return isMe;
    }

    public void setIsMe(boolean isMe) {
        this.isMe = isMe;
    }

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

    public Company getCompany() {
        return company;
    }

    /**
     * Company is a non-static inner class, so each Company instance is created as user.new
     * Company(), keeps a reference to that BoxUser, and serializing the Company writes that
     * BoxUser too.
     */
    public void setCompany(Company company) {
        this.company = company;
    }

    /**
     * Package-private: code outside de.zalritro.idgard.dto can call getCompany but cannot refer to
     * the Company type by name.
     */
    class Company implements Serializable {
        private String companyName;

        public String getCompanyName() {
            return companyName;
        }

        public void setCompanyName(String companyName) {
            this.companyName = companyName;
        }
    }
}
