/*
 * Carries one value string; with no setter, only deserialization fills it.
 */
package de.zalritro.idgard.dto;

public class ClientKeyDTO {

    private String value;

    public String getValue() {
        return value;
    }
}
