/*
 * Lists four member states: OUT, IN, MANAGER and OWNER.
 */
package de.zalritro.idgard.dto;

public enum MemberStatus {
	
	OUT, 
    IN, 
    MANAGER, 
    OWNER

}
