/*
 * Read-only view of a login reply; with no setters, its status code, server token, session id and
 * uid come only from deserialization and are otherwise 0 or null.
 */
package de.zalritro.idgard.dto;

public class LoginResponse {

    private int statusCode;
    private String serverToken;
    private String sessionId;
    private long uid;

    public int getStatusCode() {
        return statusCode;
    }

    public String getServerToken() {
        return serverToken;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getUid() {
        return uid;
    }
}
