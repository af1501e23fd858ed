/*
 * Integer codes 101 through 107 name the outcomes of a login attempt: success, wrong credentials,
 * verification code required, account deactivated, redirect, blocked after too many failures, and
 * password reset.
 */
package de.zalritro.idgard.transporter;

public class LoginStatus {
    public final static int LOGIN_OK = 101;
    public final static int LOGIN_WRONG_CRED = 102;
    public final static int LOGIN_VERIFYCODE_REQUIRED = 103;
    public final static int LOGIN_ACCOUNT_DEACTIVATED = 104;
    public final static int LOGIN_REDIRECT = 105;
    public final static int LOGIN_BLOCKED_TOOMANY_FAILS = 106;
    public final static int LOGIN_RESET_PASSWORD = 107;
}
