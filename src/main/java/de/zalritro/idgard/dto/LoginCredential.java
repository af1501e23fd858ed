/*
 * Bundles the values of one login attempt, fixed by the constructor: the user name, the password
 * and two token strings.
 */
package de.zalritro.idgard.dto;

public class LoginCredential {

    private String username;
    private String password;
    private String clientToken;
    private String verifyToken;

    public LoginCredential(String username, String password, String clientToken, String verifyToken) {
        this.username = username;
        this.password = password;
        this.clientToken = clientToken;
        this.verifyToken = verifyToken;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The only setter: the password can be replaced after construction, while the user name and
     * both tokens keep their first values.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getClientToken() {
        return clientToken;
    }

    public String getVerifyToken() {
        return verifyToken;
    }
}
