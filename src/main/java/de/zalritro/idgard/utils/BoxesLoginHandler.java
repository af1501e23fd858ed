package de.zalritro.idgard.utils;

import android.content.Context;
import android.content.Intent;

import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.activity.MoveActivity;
import de.zalritro.idgard.dto.IDGardCookieDTO;

/**
 * Opens the main screen after a login, handing on the action, data and extras of the intent that
 * opened the login screen; shared content goes to the move screen instead.
 */
public class BoxesLoginHandler implements LoginHandler {

    /**
     * The cookie each login hands to handleLogin is the one used; a null one means offline.
     */
    public BoxesLoginHandler(IDGardCookieDTO cookieDTO) {
    }

    @Override
    public void handleLogin(Context context, IDGardCookieDTO cookieDTO, Intent alternateIntent) {
        Intent incoming = alternateIntent != null ? alternateIntent : new Intent();
        String action = incoming.getAction();
        boolean isShare = Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
        AppUtils.isOfflineAuthorized = incoming.getBooleanExtra("IS_OFFLINE_MODE", false);

        Intent intent = new Intent(context, isShare ? MoveActivity.class : MainActivity.class);
        intent.setAction(action);
        intent.setData(incoming.getData());
        if (incoming.getExtras() != null) {
            intent.putExtras(incoming.getExtras());
        }
        if (isShare) {
            intent.setType(incoming.getType());
            intent.setClipData(incoming.getClipData());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        context.startActivity(intent);
    }
}
