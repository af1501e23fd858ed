/*
 * Wraps a Retrofit proxy of IIdgardServices in a singleton and turns method arguments into the
 * URLs, query strings, headers and request bodies the portal REST API expects. On its first call,
 * getIdgardServices builds one OkHttpClient and creates the proxy; later calls return the same
 * instance. That client's TLS setup follows a stored preference, and an interceptor attaches the
 * stored session cookie to each request. Each request method then delegates to that proxy, often
 * after building an absolute URL itself, with Payload supplying the JSON bodies.
 * cancelAllOperation works on the same shared client, so it stops calls started through any method
 * here.
 */
package de.zalritro.idgard.transporter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.BoxMembers;
import de.zalritro.idgard.dto.BoxMetaData;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.ClientKeyDTO;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.dto.LastLogin;
import de.zalritro.idgard.dto.LoginResponse;
import de.zalritro.idgard.dto.PermissionEntity;
import de.zalritro.idgard.dto.RssFeedDTO;
import de.zalritro.idgard.dto.UploadFileDTO;
import de.zalritro.idgard.dto.UserInfo;
import de.zalritro.idgard.dto.UserSettingDTO;
import de.zalritro.idgard.transporter.httputils.SSLTest;
import de.zalritro.idgard.utils.AppPref;
import de.zalritro.idgard.utils.CountingResponseBody;
import de.zalritro.idgard.utils.ProgressRequestBody;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class IdgardServices {

    /**
     * Created eagerly, but only handed out by getIdgardServices, which sets up the proxy first, so
     * instance methods can rely on iIdgardServices being set.
     */
    private static IdgardServices idgardServices = new IdgardServices();
    /**
     * Null until the first getIdgardServices call; this null check is what makes the client and
     * Retrofit setup run only once.
     */
    private static IIdgardServices iIdgardServices = null;
    /**
     * Kept so cancelAllOperation can reach the dispatcher of the same client that every proxy call
     * uses.
     */
    private static OkHttpClient okHttpClient;

    /**
     * The context of the first call is the one captured by the cookie interceptor and used for the
     * TLS setup; contexts passed on later calls are not used.
     */
    public static IdgardServices getIdgardServices(final Context context) {
        if (iIdgardServices == null) {

            OkHttpClient.Builder httpClient;

            // The certificate-check preference defaults to true when it has never been stored, so
            // a fresh install takes this branch.
            if (AppPref.getDefaultSP(context).getBoolean(context.getString(R.string.key_check_certificate), true)) {
                httpClient = new OkHttpClient.Builder();

                try {
                    // Builds the socket factory from SSLTest's configuration for this context; if
                    // that throws, the catch keeps this builder and installs a hostname verifier
                    // instead.
                    httpClient.sslSocketFactory(SSLTest.getSSLConfig(context).getSocketFactory(),
                            new X509TrustManager() {
                                @Override
                                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                                }

                                @Override
                                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                                }

                                @Override
                                public X509Certificate[] getAcceptedIssuers() {
                                    return new X509Certificate[0];
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Without a valid SSL configuration every host is rejected.
                    httpClient.hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return false;
                        }
                    });

                }

            } else {
                // With the check switched off, the builder comes from newBuilder on the client
                // UnsafeOkHttpClient returns, so it starts from that client's settings.
                httpClient = UnsafeOkHttpClient.getUnsafeOkHttpClient().newBuilder();

            }


            // The interceptor and timeouts are added in both branches: reads and connects wait up
            // to 60 seconds, and writes up to 240, four times as long.
            okHttpClient = httpClient.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();

                    Request.Builder requestBuilder;

                    // The cookie is read from preferences on every request, so a cookie stored
                    // after login is sent without rebuilding the client.
                    String currentCookieString = getCookieString(context);

                    // Attach the session cookie when one is stored
                    if (!TextUtils.isEmpty(currentCookieString)) {

                        requestBuilder = original.newBuilder()
                                .addHeader("Cookie", getCookieString(context));

                        Request request = requestBuilder.build();
                        return chain.proceed(request);
                    } else {
                        // With no stored cookie, or when reading it failed and getCookieString
                        // returned an empty string, the request goes out unchanged.
                        return chain.proceed(original);
                    }


                }
            })
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(240, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .build();


            // Relative paths, such as the one getPastChat builds, are resolved against this base
            // URL.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://portal.example")
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            iIdgardServices = retrofit.create(IIdgardServices.class);
        }
        // Always returns the eagerly created instance; only the client and proxy behind it are
        // built lazily.
        return idgardServices;
    }


    /**
     * Cancels every queued and running call on the shared client's dispatcher, whichever method
     * started it. Before the first getIdgardServices there is no client, so nothing happens.
     * Exceptions are only printed.
     */
    public void cancelAllOperation() {
        try {
            if (okHttpClient != null)
                okHttpClient.dispatcher().cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the stored cookie rendered as a header string, or an empty string when none is
     * stored or reading it throws; the interceptor treats the empty string as no cookie.
     */
    private static String getCookieString(Context context) {
        String cookieString = "";
        try {
            if (AppPref.get(context).getIDGardCookie() != null)
                cookieString = AppPref.get(context).getIDGardCookie().getCookieAsString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cookieString;
    }


    public Call<LoginResponse> doLogin(String cookie, RequestBody loginCredential) {
        return iIdgardServices.doLogin(cookie, loginCredential);
    }

    public Call<ResponseBody> getUnreadItems() {
        return iIdgardServices.getUnreadItems();
    }

    public Call<List<BoxSummary>> getBoxes() {
        return iIdgardServices.getBoxes();
    }

    public Call<LastLogin> getLastLogin() {
        return iIdgardServices.getLastLogin();
    }

    public Call<ClientKeyDTO> getClientKey() {
        return iIdgardServices.getClientKey();
    }

    /**
     * Builds a path relative to the base URL. For example, boxId "b1", limit 20 and offset 40 give
     * /webapp/rest/boxes/b1/_chat?limit=20&offset=40. boxId is inserted without URL encoding.
     */
    public Call<List<FileDTO>> getPastChat(String boxId, int limit, int offset) {
        String url = String.format("/webapp/rest/boxes/%s/_chat?limit=%s&offset=%s", boxId, limit, offset);
        return iIdgardServices.getPastChat(url);
    }


    /**
     * A null or empty nodeId requests the box itself in VIEW mode; otherwise the node is requested
     * with depth=1 in ALL mode.
     */
    public Call<ResponseBody> getFiles(Context context, String boxId, String nodeId) {
        String urlString;
        if (!TextUtils.isEmpty(nodeId))
            urlString = "https://portal.example/webapp/rest/boxes/" + boxId + "/" + nodeId
                    + "?depth=1&mode=ALL";
        else
            urlString = "https://portal.example/webapp/rest/boxes/" + boxId + "?mode=VIEW";

        return iIdgardServices.getFiles(urlString);
    }

    public Call<UserInfo> getUserInfo(RequestBody payload) {
        return iIdgardServices.getUserInfo(payload);
    }

    public Call<BoxMetaData> getBoxMetadata() {
        return iIdgardServices.getBoxMetadata();
    }

    public Call<BoxMetaData> editPrivacyBoxMetaData(String url, String payload) {
        return iIdgardServices.editPrivacyBoxMetaData(url, payload);
    }

    public Call<ResponseBody> editPrivacyBox(BoxMetaData payload) {
        return iIdgardServices.editPrivacyBox(payload);
    }

    /**
     * Wraps the given string in the token envelope from Payload.getCommonPayload, which is null
     * when no session cookie is stored.
     */
    public Call<ResponseBody> deletePrivacyBox(Context context, String payload) {
        return iIdgardServices.deletePrivacyBox(Payload.getCommonPayload(context, payload));
    }

    public Call<ResponseBody> createPrivacyBox(BoxMetaData payload) {
        return iIdgardServices.createPrivacyBox(payload);
    }

    /**
     * The box and node ids come from the FileDTO, and the same object is also serialized whole as
     * the JSON body.
     */
    public Call<ResponseBody> createNote(FileDTO file) {
        return iIdgardServices.createNote(file.getBoxId(), file.getNodeId(), Payload.getObjectToJSON(file));
    }

    public Call<FileDTO> viewNote(String boxId, String nodeId, String fileId) {
        return iIdgardServices.viewNote(boxId, nodeId, fileId);
    }

    public Call<ResponseBody> deleteMember(String boxId, String userId) {
        return iIdgardServices.deleteMember(boxId, userId);
    }

    public Call<BoxMembers> getBoxMembers(String boxId) {
        return iIdgardServices.getBoxMembers(boxId);
    }

    public Call<ResponseBody> getDownloadToken(String boxId, String nodeId, String fileName) {
        return iIdgardServices.getDownloadToken(boxId, nodeId, fileName);

    }

    /**
     * The download token goes in the request body as plain text rather than in the URL.
     */
    public Call<ResponseBody> downloadFile(String downloadToken) {
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), downloadToken);
        return iIdgardServices.downloadFile(body);
    }

    /**
     * The folder name is form-encoded, so spaces become plus signs: "My Docs" is sent as
     * param=My+Docs. boxId and nodeId are inserted as given.
     */
    public Call<ResponseBody> createFolder(Context context, String boxId, String nodeId, String folderName) {
        String encodedName;
        try {
            encodedName = URLEncoder.encode(folderName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encodedName = null;
        }
        String url = "https://portal.example/webapp/rest/boxes/"
                + boxId + "/" + nodeId
                + "?cmd=addFolder&param="
                + encodedName
                + "&opt=nopt";
        return iIdgardServices.createFolder(url);


    }

    /**
     * Ids are joined with a trailing comma and then encoded. For example, {"a","b"} becomes "a,b,"
     * and is sent as children=a%2Cb%2C; an empty array sends an empty children value. Null is
     * returned only if the encoding step throws.
     */
    public Call<ArrayList<String>> deleteItems(Context context, String boxId, String parentId, String[] list) {
        StringBuilder selectedList = new StringBuilder();


        for (String aList : list) {
            selectedList.append(aList).append(",");
        }

        try {
            String url = String.format("https://portal.example/webapp/rest/boxes/%s/%s?children=%s", boxId, parentId, URLEncoder.encode(selectedList.toString(), "utf-8"));
            return iIdgardServices.deleteItems(url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;

    }


    public Call<ResponseBody> setBoxMembersUserRights(Context context, String boxId, String userId,
                                                      String permissionType, boolean val,
                                                      PermissionEntity permissionEntity) {
        // val maps to the literal strings TRUE or FALSE, and permissionType becomes the cmd value;
        // the permission entity travels separately as the JSON body.
        String url = String.format("https://portal.example/webapp/rest/boxes/%s/_users/%s?cmd=%s&param=%s", boxId, userId, permissionType, val ? "TRUE" : "FALSE");

        return iIdgardServices.setBoxMembersUserRights(url, Payload.getObjectToJSON(permissionEntity));

    }

    public Call<ResponseBody> getUploadToken(String boxId, String parentId) {
        return iIdgardServices.getUploadToken(boxId, parentId);
    }


    /**
     * Each file becomes one multipart part named "file", carrying its display name and a
     * ProgressRequestBody that reports to the shared callbacks.
     */
    public Call<ResponseBody> uploadFile(Context context, String boxID, String uploadToken,
                                         String nodeId, ArrayList<UploadFileDTO> selectedList,
                                         ProgressRequestBody.UploadCallbacks uploadCallbacks) {

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();

        for (UploadFileDTO file : selectedList) {
            ProgressRequestBody requestFile = new ProgressRequestBody(new File(file.getPath()), uploadCallbacks);
            MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
            multipartBuilder.addPart(body);
        }

        // The upload option is taken from the first list entry only and is sent once for all
        // parts. An empty list throws IndexOutOfBoundsException at get(0), which is evaluated
        // before the multipart body is built.
        return iIdgardServices.uploadFile(boxID, nodeId, uploadToken,
                "" + selectedList.get(0).getUploadOption(), multipartBuilder.build().parts());
    }


    /**
     * Sends the same request as uploadFile, but each entry is read either from a content URI or
     * from a file path.
     */
    public Call<ResponseBody> uploadFileResolver(Context context, String boxID,
                                                 String uploadToken, String nodeId,
                                                 ArrayList<UploadFileDTO> selectedList,
                                                 ProgressRequestBody.UploadCallbacks uploadCallbacks) throws FileNotFoundException {

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();

        for (UploadFileDTO file : selectedList) {
            // Content URIs are read through the content resolver
            if (file.getPath().startsWith("content:")) {
                // These parts are not given uploadCallbacks; only parts built from file paths get
                // them.
                CountingResponseBody requestFile = new CountingResponseBody(Uri.parse(file.getPath()), context.getContentResolver());
                MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
                multipartBuilder.addPart(body);
            } else {
                ProgressRequestBody requestFile = new ProgressRequestBody(new File(file.getPath()), uploadCallbacks);
                MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
                multipartBuilder.addPart(body);


            }
        }

        // As in uploadFile, the first entry's option is sent for all parts, and an empty list
        // fails at get(0).
        return iIdgardServices.uploadFile(boxID, nodeId, uploadToken,
                "" + selectedList.get(0).getUploadOption(), multipartBuilder.build().parts());
    }


    public Call<ResponseBody> renameFolder(Context context, String boxId,
                                           String folderId, String folderName) {
        String url = null;
        try {
            // The new name is form-encoded the same way as in createFolder.
            url = String.format("https://portal.example/webapp/rest/boxes/%s/%s?cmd=rename&param=%s&opt=nopt",
                    boxId, folderId,
                    URLEncoder.encode(folderName, "utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iIdgardServices.renameFolder(url);
    }

    public Call<FileDTO> getSingleMessage(String boxId, String messageId) {
        return iIdgardServices.getSingleMessage(boxId, messageId);
    }

    public Call<ResponseBody> moveItem(Context context, String boxId, String sourceID, String destinationID) {
        // The source id is the path node and the destination is the param. Payload.getMoveItemJson
        // repeats both as itemId and targetId in the body, which is null when no session cookie is
        // stored.
        String url = String.format("https://portal.example/webapp/rest/boxes/%s/%s?cmd=move&param=%s&opt=nopt",
                boxId, sourceID, destinationID);
        return iIdgardServices.moveItem(url, Payload.getMoveItemJson(context, sourceID, destinationID));
    }

    public Call<BoxMetaData> editPrivacyBoxMetaData(Context context, String boxId) {
        String url = String.format("https://portal.example/webapp/rest/boxes/%s?mode=EDIT", boxId);
        return iIdgardServices.editPrivacyBoxMetaData(url);
    }

    public Call<ResponseBody> sendMessage(Context applicationContext, FileDTO message) {
        // The box is taken from the message itself, and the whole message is serialized as the
        // body.
        String url = String.format("https://portal.example/webapp/rest/boxes/%s/_chat", message.getBoxId());
        return iIdgardServices.sendMessage(url, Payload.getObjectToJSON(message));
    }

    public Call<ResponseBody> deleteChat(String boxId) {
        return iIdgardServices.deleteChat(boxId);
    }

    /**
     * A non-null nodeId sends a read or uread command for that node, naming it both in the path
     * and as param. A null nodeId posts to the box-wide unread endpoint. Both cases send the same
     * body, flag true with the box id, whatever selection is.
     */
    public Call<ResponseBody> markAll(Context context, String boxId, String nodeId, boolean selection) {
        String url;
        if (nodeId != null) {
            String flag = selection ? "read" : "uread";
            url = String.format("https://portal.example/webapp/rest/boxes/%s/%s?cmd=%s&param=%s&opt=nopt", boxId, nodeId, flag, nodeId);
        } else {
            url = "https://portal.example/webapp/rest/box/unreaditems/box";
        }
        return iIdgardServices.markAll(url, Payload.getUnreadItemFromBox(context, boxId));
    }


    public Call<ResponseBody> getJournalList(String boxID, String to, String from, String offset, String size) {
        return iIdgardServices.getJournalList(boxID, to, from, offset, size);
    }

    public Call<ResponseBody> exportJournalAsCSV(String boxId) {
        return iIdgardServices.exportJournalAsCSV(boxId);
    }

    public Call<ResponseBody> joinSharedBox(Context context, int boxId, String password, String nickName, String token) {

        // An empty password selects the _link endpoint. Payload.getShareBoxJson adds pwd and nick
        // under the same condition, so the URL and the body always agree.
        String url = TextUtils.isEmpty(password)
                ? "https://portal.example/webapp/rest/boxes/_link"
                : "https://portal.example/webapp/rest/boxes";
        return iIdgardServices.joinSharedBox(url,
                Payload.getShareBoxJson(boxId, password, nickName, token));
    }


    /**
     * The body carries flag true inside the token envelope and is null when no session cookie is
     * stored.
     */
    public Call<ResponseBody> markAllBoxRead(Context context) {
        return iIdgardServices.markAllBoxRead("https://portal.example/webapp/rest/box/unreaditems/clear",
                Payload.getMarkAllBoxJSON(context));
    }

    /**
     * lockStatus picks lock or ulock, and the node id is sent both in the path and as param.
     */
    public Call<ResponseBody> lockFile(Context context, String boxId, String nodeId, boolean lockStatus) {
        String url = String.format("https://portal.example/webapp/rest/boxes/%s/%s?cmd=%s&param=%s&opt=nopt",
                boxId, nodeId, (lockStatus ? "lock" : "ulock"), nodeId);
        return iIdgardServices.lockFile(url);
    }


    public Call<ResponseBody> CTAMessage(String boxId) {
        return iIdgardServices.CTAMessage(boxId);
    }
    public Call<ResponseBody> CTAMessage(String boxId, String nodeId, String agreed) {
        return iIdgardServices.CTAMessage(boxId, agreed);
    }

    public Call<ResponseBody> updatePDFOptionForDataroomFiles(RequestBody nodes, String boxId, String option) {
        return iIdgardServices.updatePDFOptionForDataroomFiles(nodes, boxId, option);
    }

    public Call<ResponseBody> getReadOnlyID(String boxId, String nodeId) {
        return iIdgardServices.getReadOnlyID(boxId, nodeId);
    }

    public Call<ResponseBody> getDocPageCount(String boxId, String nodeId){
        return iIdgardServices.getDocPageCount(boxId, nodeId);
    }

    public Call<ResponseBody> getDocPage(String boxId, String nodeId, String idxPg){
        return iIdgardServices.getDocPage(boxId, nodeId, idxPg);
    }

    public Call<ResponseBody> downloadFileFromURL(String url) {
        return iIdgardServices.downloadFileFromURL(url);
    }

    public Call<ResponseBody> getLatestBoxSequenceNumber(String host, String boxId, String authKey) {
        String url = String.format("https://%s/events/%s/latest", host, boxId);
        Map<String, String> header = new HashMap<>();
        header.put("X-IDGARD-PT-AUTH", authKey);
        return iIdgardServices.getLatestBoxSequenceNumber(url, header);
    }

    public Call<ResponseBody> getLatestNotification(String host, String boxId, String authKey, long pageSize, long sequenceNumber) {
        String url = String.format("https://%s/events/%s?size=%s&seq=%s", host, boxId, pageSize, sequenceNumber);
        Map<String, String> header = new HashMap<>();
        header.put("X-IDGARD-PT-AUTH", authKey);
        return iIdgardServices.getLatestNotification(url, header);
    }

    public Call<RssFeedDTO> getRssFeed(String url) {
        return iIdgardServices.getRssFeed(url);
    }

    public Call<UserSettingDTO> getUserSetting() {
        return iIdgardServices.getUserSetting();
    }

    public Call<ResponseBody> resendSMSPasscode() {
        return iIdgardServices.resendSMSPasscode();
    }

}
