/*
 * Declares the client's HTTP calls to the box service as a Retrofit interface, so Retrofit builds
 * the implementation at runtime. Each method only returns a Call, and nothing is sent until the
 * caller executes or enqueues it. Fixed paths start with a slash, so Retrofit resolves them
 * against the host root of the base URL. Methods taking @Url receive a URL the caller has already
 * built, and there Retrofit does no path substitution. Typed results go through whatever converter
 * the Retrofit instance has, while ResponseBody results reach the caller unparsed.
 */
package de.zalritro.idgard.transporter;

import de.zalritro.idgard.dto.BoxMembers;
import de.zalritro.idgard.dto.BoxMetaData;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.ClientKeyDTO;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.dto.LastLogin;
import de.zalritro.idgard.dto.LoginResponse;
import de.zalritro.idgard.dto.RssFeedDTO;
import de.zalritro.idgard.dto.UserInfo;
import de.zalritro.idgard.dto.UserSettingDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * This interface is for all the API calls on the domain.
 */
public interface IIdgardServices {

    @GET("/webapp/rest/settings/bas/info")
    Call<LastLogin> getLastLogin();

    @GET("/webapp/rest/boxes")
    Call<List<BoxSummary>> getBoxes();

    @POST
    Call<ResponseBody> renameFolder(@Url String url);

    @GET
    Call<ResponseBody> getFiles(@Url String url);

    @GET
    Call<List<FileDTO>> getPastChat(@Url String url);

    @DELETE
    Call<ArrayList<String>> deleteItems(@Url String url);

    /**
     * Each map entry becomes a request header, and Retrofit throws if the map holds a null key or
     * value.
     */
    @GET
    Call<ResponseBody> getLatestNotification(@Url String url, @HeaderMap Map<String, String> headerMap);

    @GET
    Call<ResponseBody> getLatestBoxSequenceNumber(@Url String url, @HeaderMap Map<String, String> headerMap);

    /**
     * Path values are URL-encoded, and that includes any slash, so one id can never stretch over
     * several path segments.
     */
    @GET("/webapp/rest/boxes/{boxId}/{nodeId}/{noteId}")
    Call<FileDTO> viewNote(@Path("boxId") String boxId, @Path("nodeId") String nodeId, @Path("noteId") String noteId);

    @GET("/webapp/rest/boxes/{boxId}/_chat/{messageId}")
    Call<FileDTO> getSingleMessage(@Path("boxId") String boxId, @Path("messageId") String messageId);

    @PUT("/webapp/rest/boxes/{boxID}/{nodeId}")
    Call<ResponseBody> createNote(@Path("boxID") String boxID, @Path("nodeId") String nodeId, @Body RequestBody requestBody);

    @PUT
    Call<ResponseBody> sendMessage(@Url String url, @Body RequestBody requestBody);

    @GET("/webapp/rest/boxes/_unreads")
    Call<ResponseBody> getUnreadItems();

    @POST
    Call<ResponseBody> createFolder(@Url String url);

    @POST
    Call<ResponseBody> joinSharedBox(@Url String url, @Body RequestBody requestBody);

    @GET("/webapp/rest/boxes/{boxId}/_users")
    Call<BoxMembers> getBoxMembers(@Path("boxId") String boxId);

    /**
     * Retrofit leaves out a header whose value is null, so passing null sends the login request
     * with no cookie at all.
     */
    @POST("/webapp/rest/login")
    Call<LoginResponse> doLogin(@Header("cookie") String cookie, @Body RequestBody loginDetails);

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @Streaming
    @POST("/webapp/rest/box/download")
    Call<ResponseBody> downloadFile(@Body RequestBody requestBody);

    /**
     * Query values are plain strings, so the caller formats any numbers. A null value drops that
     * parameter from the URL.
     */
    @GET("/webapp/rest/boxes/{boxId}/_journal")
    Call<ResponseBody> getJournalList(@Path("boxId") String boxId, @Query("to") String to, @Query("from") String from, @Query("offset") String offset, @Query("size") String size);

    @POST("/webapp/rest/boxes/{boxId}/_journal")
    Call<ResponseBody> exportJournalAsCSV(@Path("boxId") String boxId);

    @POST
    Call<ResponseBody> setBoxMembersUserRights(@Url String url, @Body RequestBody requestBody);

    @POST("/webapp/rest/info")
    Call<UserInfo> getUserInfo(@Body RequestBody payload);

    /**
     * Each MultipartBody.Part in the list becomes one part of the form body, while id,
     * parentnodeid and opt go into the query string.
     */
    @Multipart
    @POST("/webapp/upload/{boxID}")
    Call<ResponseBody> uploadFile(@Path("boxID") String boxID,
                                  @Query("id") String id,
                                  @Query("parentnodeid") String parentnodeid,
                                  @Query("opt") String opt,
                                  @Part List<MultipartBody.Part> files);

    /**
     * The response is streamed, not buffered, so the caller must consume and close the body.
     */
    @GET
    @Streaming
    Call<ResponseBody> downloadFileFromURL(@Url String dynamicUrl);

    /**
     * The fixed query string opt=nopt&param=nopt&cmd=up is sent on every call. Only boxId and
     * nodeId are substituted, because path placeholders are not allowed inside the query part.
     */
    @POST("/webapp/rest/boxes/{boxId}/{nodeId}?opt=nopt&param=nopt&cmd=up")
    Call<ResponseBody> getUploadToken(@Path("boxId") String boxID, @Path("nodeId") String nodeID);

    /**
     * The fixed cmd and opt parameters are sent on every call, and param is added to them. A null
     * parameter leaves param out.
     */
    @POST("/webapp/rest/boxes/{boxId}/{nodeID}?cmd=dl&opt=nopt")
    Call<ResponseBody> getDownloadToken(@Path("boxId") String boxID, @Path("nodeID") String nodeID, @Query("param") String parameter);

    @PUT("/webapp/rest/boxes?mode=NEW")
    Call<ResponseBody> createPrivacyBox(@Body BoxMetaData boxMetaData);

    @PUT("/webapp/rest/boxes?mode=EDIT")
    Call<ResponseBody> editPrivacyBox(@Body BoxMetaData boxMetaData);

    @DELETE("/webapp/rest/boxes/{boxId}/_users/{memberId}")
    Call<ResponseBody> deleteMember(@Path("boxId") String boxId, @Path("memberId") String memberId);

    /**
     * The box id is fixed at 0 together with mode=NEW. The overload of editPrivacyBoxMetaData with
     * a box id lets the caller choose both id and mode.
     */
    @GET("/webapp/rest/boxes/0?mode=NEW")
    Call<BoxMetaData> getBoxMetadata();

    /**
     * This overload takes a caller-built URL and is told apart from the path-based one only by its
     * single String parameter.
     */
    @GET
    Call<BoxMetaData> editPrivacyBoxMetaData(@Url String path);

    @POST("/webapp/rest/box/delete")
    Call<ResponseBody> deletePrivacyBox(@Body RequestBody body);

    @DELETE("/webapp/rest/boxes/{boxId}/_chat")
    Call<ResponseBody> deleteChat(@Path("boxId") String boxId);

    /**
     * The agreed argument travels as the opt query parameter of a POST. The overload below uses
     * GET without it.
     */
    @POST("/webapp/rest/boxes/{boxId}/_cta")
    Call<ResponseBody> CTAMessage(@Path("boxId") String boxId, @Query("opt") String agreed);

    @GET("/webapp/rest/boxes/{boxId}/_cta")
    Call<ResponseBody> CTAMessage(@Path("boxId") String boxId);

    @POST
    Call<ResponseBody> markAll(@Url String path, @Body RequestBody body);

    @GET("/webapp/rest/boxes/props/{boxId}/{nodeId}/ro")
    Call<ResponseBody> getReadOnlyID(@Path("boxId") String boxId, @Path("nodeId") String nodeId);

    @GET("/uiapi/AccountsAPI/v1/rest/sms/resend/")
    Call<ResponseBody> resendSMSPasscode();

    @GET
    Call<RssFeedDTO> getRssFeed(@Url String feedURL);

    @GET("/uiapi/EnterpriseAPI/v1/rest/settings/apps/policies/android")
    Call<UserSettingDTO> getUserSetting();

    @POST
    Call<ResponseBody> markAllBoxRead(@Url String path, @Body RequestBody requestBody);

    @GET("/webapp/rest/settings/clientKey")
    Call<ClientKeyDTO> getClientKey();

    @POST
    Call<ResponseBody> lockFile(@Url String path);

    /**
     * The argument named id fills the position segment of the path.
     */
    @POST("/uiapi/PdfAPI/v1/rest/pg/{contentId}/{fileId}/{position}")
    Call<ResponseBody> getDocPage(@Path("contentId") String contentId, @Path("fileId") String fileId, @Path("position") String id);

    @POST("/uiapi/PdfAPI/v1/rest/pgc/{contentId}/{fileId}")
    Call<ResponseBody> getDocPageCount(@Path("contentId") String contentId, @Path("fileId") String fileId);

    @POST
    Call<ResponseBody> moveItem(@Url String path, @Body RequestBody body);

    /**
     * Mode goes out as a query parameter, so a null mode requests the box with no mode at all.
     */
    @GET("/webapp/rest/boxes/{boxID}")
    Call<BoxMetaData> editPrivacyBoxMetaData(@Path("boxID") String boxID, @Query("mode") String mode);

    /**
     * Parameter order does not matter to Retrofit; option is sent as the opt query parameter.
     */
    @POST("/webapp/rest/boxes/props/{boxId}/files")
    Call<ResponseBody> updatePDFOptionForDataroomFiles(@Body RequestBody body, @Path("boxId") String boxId, @Query("opt") String option);
}
