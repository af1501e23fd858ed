/*
 * Five bare status constants with no fields or methods.
 */
package de.zalritro.idgard.dto;

@SuppressWarnings("unused")
public enum BoxUserStatus {
    OWNER, IN, MANAGER, INACTIVE, TEMP;
}
