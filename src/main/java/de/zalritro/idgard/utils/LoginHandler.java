/*
 * One-method callback that finishes a login from a context, cookie data and an alternate intent.
 */
package de.zalritro.idgard.utils;

import android.content.Context;
import android.content.Intent;

import de.zalritro.idgard.dto.IDGardCookieDTO;

public interface LoginHandler {

    void handleLogin(Context context, IDGardCookieDTO cookieDTO, Intent alternateIntent );
}
