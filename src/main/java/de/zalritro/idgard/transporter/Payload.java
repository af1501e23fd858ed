/*
 * Builds the JSON request bodies used by IdgardServices, each returned as an application/json
 * RequestBody. Most builders start from getCommonPayload and then replace its payload field with a
 * string or a nested object. That envelope holds the client token of the stored login credential
 * and the server token from the stored session cookie. When no cookie is stored, or JSON building
 * fails, these builders return null instead of a body. Login, share-box and generic object bodies
 * are built without the envelope.
 */
package de.zalritro.idgard.transporter;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import de.zalritro.idgard.dto.IDGardCookieDTO;
import de.zalritro.idgard.dto.LoginCredential;
import de.zalritro.idgard.parsingutils.IDGGson;
import de.zalritro.idgard.utils.AppPref;
import de.zalritro.idgard.utils.AppUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payload {
    /**
     * These single-letter keys are used only by getBoxIDFromShareBox, where HOME_SERVICE is the
     * value stored under F.
     */
    private final static String TAG_F = "F";
    private final static String TAG_O = "O";
    private final static String TAG_P = "P";
    private final static String TAG_I = "I";
    private final static String HOME_SERVICE = "de.idgard.shared.services.HomeServiceRF";

    /**
     * Nests the four credential fields under payload beside a version number from AppUtils:
     * {"version":..., "payload":{"username", "password", "clientToken", "verifyToken"}}.
     */
    public static RequestBody getLoginPayload(LoginCredential credential) {
        JsonObject myCustomObject = new JsonObject();
        myCustomObject.addProperty("username", credential.getUsername());
        myCustomObject.addProperty("password", credential.getPassword());
        myCustomObject.addProperty("clientToken", credential.getClientToken());
        myCustomObject.addProperty("verifyToken", credential.getVerifyToken());
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("version", AppUtils.getVersionnumberForLogin());
        jsonObject.add("payload", myCustomObject);
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * Replaces the envelope's empty payload with the given string; for example, "x" gives
     * clientToken, serverToken and payload "x".
     */
    public static RequestBody getCommonPayload(Context context, String payLoad) {
        try {
            JSONObject jsonObject = getCommonPayload(context);
            if (jsonObject == null)
                return null;
            jsonObject.put("payload", payLoad);
            return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Requires a stored session cookie and returns null without one. The payload starts as an
     * empty string that each caller overwrites.
     */
    public static JSONObject getCommonPayload(Context context) {
        JSONObject jsonObject = new JSONObject();
        IDGardCookieDTO idGardCookieDTO = AppPref.get(context).getIDGardCookie();
        LoginCredential loginCredential = AppPref.get(context).getLoginCredential();
        if (idGardCookieDTO == null)
            return null;
        try {
            jsonObject.put("clientToken", loginCredential.getClientToken());
            jsonObject.put("serverToken", idGardCookieDTO.getIdgardId());
            jsonObject.put("payload", "");
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Serializes any object with the shared IDGGson instance, without the token envelope.
     */
    public static RequestBody getObjectToJSON(Object object) {
        return RequestBody.create(MediaType.parse("application/json"), IDGGson.gson().toJson(object));
    }

    /**
     * payload becomes a nested object; for example, a move from s to d sends
     * {"itemId":"s","targetId":"d"}.
     */
    public static RequestBody getMoveItemJson(Context context, String itemId, String destinationId) {
        try {
            JSONObject jsonObject = getCommonPayload(context);
            if (jsonObject == null)
                return null;
            JSONObject jsobj = new JSONObject();
            jsobj.put("itemId", itemId);
            jsobj.put("targetId", destinationId);
            jsonObject.put("payload", jsobj);
            return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Without a stored cookie the envelope is null, so the put below throws NullPointerException.
     * The broad catch then returns null, the same result the other builders give.
     */
    public static RequestBody getUnreadItemFromBox(Context context, String boxId) {
        try {
            JSONObject jsonObject = getCommonPayload(context);
            JSONObject jsobj = new JSONObject();
            jsobj.put("flag", true);
            jsobj.put("itemId", boxId);
            jsonObject.put("payload", jsobj);
            return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the given string as the payload inside the token envelope.
     */
    public static RequestBody deleteUserJSON(Context context, String email_nicname) {
        try {
            JSONObject jsonObject = getCommonPayload(context);
            if (jsonObject == null)
                return null;
            jsonObject.put("payload", email_nicname);
            return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Builds no envelope. The token appears under both value and token, beside key "token". pwd
     * and nick are added only when a password is given, matching the endpoint choice in
     * IdgardServices.joinSharedBox.
     */
    public static RequestBody getShareBoxJson(int boxId, String password, String nickName, String token) {

        JSONObject jsobj = null;

        try {
            jsobj = new JSONObject();

            jsobj.put("key", "token");
            jsobj.put("value", token);
            jsobj.put("token", token);

            jsobj.put("captcha", null);

            if (!TextUtils.isEmpty(password)) {
                jsobj.put("pwd", password);
                jsobj.put("nick", nickName);
            }

            return RequestBody.create(MediaType.parse("application/json"), jsobj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }


    /**
     * Builds {"F":HOME_SERVICE,"I":[{"O":fixed string,"P":[idgardId, shareToken]}]}, with the
     * session id first in P. Without a stored cookie the id lookup throws; any exception here is
     * swallowed without a trace and null is returned.
     */
    public static RequestBody getBoxIDFromShareBox(Context context, String shareToken) {
        IDGardCookieDTO idGardCookieDTO = AppPref.get(context).getIDGardCookie();

        try {
            JSONObject jsobj = new JSONObject();
            jsobj.put(TAG_F, HOME_SERVICE);
            JSONArray jsonArray_I = new JSONArray();

            JSONObject jsobj_I = new JSONObject();
            jsobj_I.put(TAG_O, "5eZbbf4va401Uu2pbCMCA_1O38M=");
            JSONArray jsonArray_P = new JSONArray();
            jsonArray_P.put(idGardCookieDTO.getIdgardId());
            jsonArray_P.put(shareToken);

            jsobj_I.put(TAG_P, jsonArray_P);
            jsonArray_I.put(jsobj_I);

            jsobj.put(TAG_I, jsonArray_I);

            return RequestBody.create(MediaType.parse("application/json"), jsobj.toString());
        } catch (Exception e) {

        }
        return null;


    }

    /**
     * payload is {"flag":true} inside the token envelope; the result is null when no session
     * cookie is stored.
     */
    public static RequestBody getMarkAllBoxJSON(Context context) {

        try {
            JSONObject jsonObject = getCommonPayload(context);
            if (jsonObject == null)
                return null;
            JSONObject jsobj = new JSONObject();
            jsobj.put("flag", true);
            jsonObject.put("payload", jsobj);
            return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


}
