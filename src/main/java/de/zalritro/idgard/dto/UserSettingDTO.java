package de.zalritro.idgard.dto;

import java.io.Serializable;

/**
 * <code>UserSettingDTO</code> is a value object holding
 * the settings of a user.
 *
 */
public class UserSettingDTO implements Serializable{

	/**
	 * The option fields hold SettingTypes names as Strings, e.g. "AVAIL_OFFLINE"; the setters
	 * accept any String without checking.
	 */
	private boolean apply;
	private boolean verifyServerCertificate;
	private String storageOption;
	private String cacheOption;
	private String sessionOption;
	/**
	 * The isChange flags are only stored here; nothing in this class sets them when an option
	 * changes.
	 */
	private boolean isChangeStorageOpt;
	private boolean isChangeCacheOpt;
	private boolean isChangeSessionOpt;
	private boolean isChangeCertOpt;

    /**
     * Unlike the boolean constructor, this leaves verifyServerCertificate false and all three
     * options null.
     */
    public UserSettingDTO() {
	}

    /**
     * Defaults: certificate check on, storage AVAIL_OFFLINE, cache KEEP_ON_LOGOUT, session
     * REMEMBER, and every change flag false.
     */
    public UserSettingDTO(boolean apply){
        this.apply = apply;
        this.verifyServerCertificate = true;
        this.storageOption  = SettingTypes.AVAIL_OFFLINE.name();
        this.cacheOption    = SettingTypes.KEEP_ON_LOGOUT.name();
        this.sessionOption  = SettingTypes.REMEMBER.name();
        this.isChangeStorageOpt = false;
        this.isChangeCacheOpt = false;
        this.isChangeSessionOpt = false;
        this.isChangeCertOpt = false;
    }

	/**
	 * @return the isChangeCertOpt
	 */
	public boolean isChangeCertOpt() {
		return isChangeCertOpt;
	}

	/**
	 * @param isChangeCertOpt the isChangeCertOpt to set
	 */
	public void setChangeCertOpt(boolean isChangeCertOpt) {
		this.isChangeCertOpt = isChangeCertOpt;
	}

	/**
	 * @return the isChangeSessionOpt
	 */
	public boolean isChangeSessionOpt() {
		return isChangeSessionOpt;
	}

	/**
	 * @param isChangeSessionOpt the isChangeSessionOpt to set
	 */
	public void setChangeSessionOpt(boolean isChangeSessionOpt) {
		this.isChangeSessionOpt = isChangeSessionOpt;
	}

	/**
	 * @return the isChangeCacheOpt
	 */
	public boolean isChangeCacheOpt() {
		return isChangeCacheOpt;
	}

	/**
	 * @param isChangeCacheOpt the isChangeCacheOpt to set
	 */
	public void setChangeCacheOpt(boolean isChangeCacheOpt) {
		this.isChangeCacheOpt = isChangeCacheOpt;
	}

	/**
	 * @return the isChangeStorageOpt
	 */
	public boolean isChangeStorageOpt() {
		return isChangeStorageOpt;
	}

	/**
	 * @param isChangeStorageOpt the isChangeStorageOpt to set
	 */
	public void setChangeStorageOpt(boolean isChangeStorageOpt) {
		this.isChangeStorageOpt = isChangeStorageOpt;
	}

	/**
     * @return the apply
     */
    public boolean isApply() {
        return apply;
    }
    /**
     * @param apply the apply to set
     */
    public void setApply(boolean apply) {
        this.apply = apply;
    }
	
	/**
	 * @return the verifyServerCertificate
	 */
	public boolean isVerifyServerCertificate() {
		return verifyServerCertificate;
	}
	/**
	 * @param verifyServerCertificate the verifyServerCertificate to set
	 */
	public void setVerifyServerCertificate(boolean verifyServerCertificate) {
		this.verifyServerCertificate = verifyServerCertificate;
	}
	/**
	 * @return the storageOption
	 */
	public String getStorageOption() {
		return storageOption;
	}
	/**
	 * @param storageOption the storageOption to set
	 */
	public void setStorageOption(String storageOption) {
		this.storageOption = storageOption;
	}
	/**
	 * @return the cacheOption
	 */
	public String getCacheOption() {
		return cacheOption;
	}
	/**
	 * @param cacheOption the cacheOption to set
	 */
	public void setCacheOption(String cacheOption) {
		this.cacheOption = cacheOption;
	}
	/**
	 * @return the sessionOption
	 */
	public String getSessionOption() {
		return sessionOption;
	}
	/**
	 * @param sessionOption the sessionOption to set
	 */
	public void setSessionOption(String sessionOption) {
		this.sessionOption = sessionOption;
	}
}
