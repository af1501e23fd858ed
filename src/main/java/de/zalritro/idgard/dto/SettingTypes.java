/*
 * Seven setting values, grouped by blank lines into three sets.
 */
package de.zalritro.idgard.dto;

public enum SettingTypes {
	
	NO_LOCAL,
	REMOTE_ENC,
	AVAIL_OFFLINE,
	
	DELETE_ON_LOGOUT,
	KEEP_ON_LOGOUT,
	
	NOT_REMEMBER,
	REMEMBER

}
