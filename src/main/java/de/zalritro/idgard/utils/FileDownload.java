/*
 * Downloads a file from the service in two requests and stores it locally, either plain or
 * encrypted. The first call sends the box id, the node id and the URL-encoded name, and gets back
 * a download token in the "data" field of a JSON reply. That token, the saved client token and the
 * cookie's server id make up the query of a second call. Its body is streamed into a file on a new
 * thread. With encryption on, the bytes go to a temp file and IES writes the encrypted copy into
 * the download folder. The optional listener gets progress percentages, completion with the
 * FileDTO, or a failure message or HTTP status code.
 */
package de.zalritro.idgard.utils;

import android.content.Context;

import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.encryption.IES;
import de.zalritro.idgard.listeners.DownloadListener;
import de.zalritro.idgard.transporter.IdgardServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FileDownload {
    /**
     * The download Call most recently built by the BoxSummary overload, and so also by shareFile.
     * Each call overwrites it, and the String-id overload never sets it.
     */
    public static Call<ResponseBody> downloadRequest;
    /**
     * The box passed to the most recent call of the BoxSummary overload. It is set before any
     * request, so it changes even if that download later fails.
     */
    public static BoxSummary boxSummary;

    /**
     * Returns at once: all work happens in Retrofit callbacks and a worker thread. Each exit path
     * reaches the listener (when it is non-null) with exactly one of onDownloadComplete or
     * onDownloadFailed, preceded by any number of progress calls.
     */
    public static void viewOrDownloadFile(final Context context,
                                          final BoxSummary box,
                                          final FileDTO file,
                                          final String offlinePath,
                                          final DownloadListener downloadListener,
                                          final RequestCallReady requestCall) {
        boxSummary = box;
        String url = null;
        try {
            // URLEncoder turns spaces into "+" and escapes reserved characters. If encoding
            // throws, url stays null and is passed on as the name.
            url = URLEncoder.encode(file.getName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Call<ResponseBody> call = IdgardServices.getIdgardServices(context)
                .getDownloadToken(box.getId(), file.getNodeId(), url);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call,
                                   Response<ResponseBody> response) {
                try {
                    // A reply with no body (for example an error status) skips the parsing and is
                    // reported with the token response's status code.
                    if (response.body() != null) {
                        JSONObject object = new JSONObject(response.body().string());
                        // getString throws JSONException when "data" is missing. That is caught
                        // below and reported through onDownloadFailed with the exception message.
                        String dwToken = object.getString("data");
                        // Without a stored cookie id no server token can be built, so no file
                        // request is made. The failure is reported with the token response's code,
                        // which may well be a success code such as 200.
                        if (AppPref.get(context) != null && AppPref.get(context).getIDGardCookie() != null
                                && AppPref.get(context).getIDGardCookie().getIdgardId() != null) {
                            // The token is joined into the query unencoded, in a fixed order:
                            // downloadKey, then clientToken, then serverToken.
                            String q = "downloadKey=" + dwToken + "&clientToken=" + AppPref.get(context).getLoginCredential().getClientToken()
                                    + "&serverToken=" + AppPref.get(context).getIDGardCookie().getIdgardId();
                            // Storing the call in the static field lets code elsewhere reach the
                            // latest download. A second concurrent download replaces the reference
                            // held by the first.
                            downloadRequest = IdgardServices.getIdgardServices(context).downloadFile(q);
                            // The hook runs before enqueue, so the caller holds the same Call
                            // object the download will run on.
                            if (requestCall != null) {
                                requestCall.onRequestCallReady(downloadRequest);
                            }
                            downloadRequest.enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    // Streaming and encryption run on a fresh thread, off the
                                    // Retrofit callback. Progress, completion and failure calls
                                    // made inside run() therefore arrive on that worker thread.
                                    Thread th = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (response.body() != null) {
                                                Boolean isEnc = AppUtils.isEncryptionEnabled(context);
                                                FileHandler fileHandler = FileHandler.getInstance();
                                                // The target folder is the download folder for the
                                                // chosen storage option, with offlinePath appended
                                                // as a subfolder.
                                                File rootPath = new File(FileHandler.getInstance().getDownloadFolder(FileHandler.getInstance().getStorageOptionPref(context), context) + File.separator + offlinePath);
                                                // The temp file and the final file get the same
                                                // generated name, one in the temp folder and one
                                                // under rootPath.
                                                File tempFile = new File(fileHandler.getTempFolder(context, FileHandler.getInstance().getStorageOptionPref(context)), fileHandler.generateFileName(file));
                                                File encFile = new File(rootPath, fileHandler.generateFileName(file));
                                                // mkdirs creates all missing parent folders. If it
                                                // fails, opening the output stream below throws and
                                                // the failure path runs.
                                                if (!rootPath.exists()) {
                                                    rootPath.mkdirs();
                                                }
                                                // With encryption on, plaintext goes to the temp
                                                // folder and only the encrypted copy lands in the
                                                // download folder. With it off, the plain bytes are
                                                // written straight to encFile. Local, so concurrent
                                                // downloads keep separate targets.
                                                File downloadLoc;
                                                if(isEnc) {
                                                    downloadLoc = tempFile;
                                                } else {
                                                    downloadLoc = encFile;
                                                }
                                                LogUtils.LOGE(this.getClass().getName(), "File Downloading - " + downloadLoc.getAbsolutePath());
                                                InputStream is = null;
                                                OutputStream os = null;
                                                try {
                                                    // The body is copied in 4096-byte chunks. The final
                                                    // chunk may be shorter, so only count bytes are
                                                    // written each time.
                                                    byte data[] = new byte[4096];
                                                    long total = 0;
                                                    int count;
                                                    // The expected size comes from the FileDTO, not from
                                                    // the response headers.
                                                    long fileSize = file.getSize();
                                                    is = response.body().byteStream();
                                                    os = new FileOutputStream(downloadLoc);
                                                    while ((count = is.read(data)) != -1) {
                                                        os.write(data, 0, count);
                                                        total += count;
                                                        // A size of zero or less yields no progress calls,
                                                        // which avoids dividing by zero. For example, a size
                                                        // of 10000 with 4096 bytes read gives 409600/10000 =
                                                        // 40. If more bytes arrive than the size states, the
                                                        // value goes above 100.
                                                        if (fileSize > 0) {
                                                            // total is a long, so total*100 does not overflow
                                                            // int for files above about 21 MB. Only the quotient
                                                            // is cast down.
                                                            int progress = (int) ((total * 100) / fileSize);
                                                            if(downloadListener != null) downloadListener.onDownloadProgress(progress);
                                                        }
                                                    }

                                                    os.flush();
                                                    // The temp file is still open here, since streams
                                                    // close only in finally, but it has been flushed
                                                    // before IES reads it.
                                                    if(isEnc) {
                                                        LogUtils.LOGE(this.getClass().getName(), "encrypting - " + encFile.getAbsolutePath());
                                                        // The key handed to IES is getIk followed by a
                                                        // second part. That part is LIVE_ENC_KEY by default,
                                                        // or getIk again when the folder's parent is marked
                                                        // offline for this box and path.
                                                        String enckey = AppUtils.LIVE_ENC_KEY;

                                                        if(AppUtils.isFolderParentOffline(context, file.getBoxId(), offlinePath)) {
                                                            enckey = AppUtils.getIk(context);
                                                        }
                                                        // IES reads the plain temp file and writes the
                                                        // encrypted result to encFile. Any exception it
                                                        // throws falls into the catch below, which removes
                                                        // both files.
                                                        new IES().doIde(AppUtils.getIk(context) + enckey, tempFile, encFile);

                                                    }
                                                    // Called on both the success and failure paths. Only
                                                    // this download's temp file goes: another download or
                                                    // an opened copy may be in the temp folder meanwhile.
                                                    tempFile.delete();
                                                    // Completion is reported only after the file (or its
                                                    // encrypted copy) is fully written. It is never
                                                    // reported after a failure in this try block.
                                                    if(downloadListener != null) downloadListener.onDownloadComplete(file);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    // With encryption off, encFile is the download
                                                    // target itself, so this also removes a partly
                                                    // written plain file.
                                                    encFile.delete();
                                                    tempFile.delete();
                                                    if(downloadListener != null) downloadListener.onDownloadFailed(e.getMessage());
                                                    try {
                                                        downloadLoc.delete();
                                                    } catch (Exception eee) {
                                                    }
                                                } finally {
                                                    // Streams close in finally on both success and
                                                    // failure. A close error is only printed and does
                                                    // not change what the listener was told.
                                                    if (is != null) {
                                                        try {
                                                            is.close();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    if (os != null) {
                                                        try {
                                                            os.close();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            } else {
                                                LogUtils.LOGE(this.getClass().getName(), "NO");
                                                // An error status has no body; it is reported with its code.
                                                if(downloadListener != null) downloadListener.onDownloadFailed("" + response.code());
                                            }
                                        }
                                    });
                                    // The thread is not kept anywhere, so it cannot be joined or
                                    // interrupted from here.
                                    th.start();
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    // Network or transport failure on the file request. Nothing
                                    // was written, so no cleanup is needed.
                                    if(downloadListener != null) downloadListener.onDownloadFailed(t.getMessage());
                                }
                            });
                        } else {
                            // Same status-code report as the missing-cookie case above, here taken
                            // from the token response.
                            if(downloadListener != null) downloadListener.onDownloadFailed("" + response.code());
                        }
                    } else {
                        if(downloadListener != null) downloadListener.onDownloadFailed("" + response.code());
                    }


                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    // Reading the token body (IOException) or parsing it (JSONException) failed.
                    // No file request was made.
                    if(downloadListener != null) downloadListener.onDownloadFailed(e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The token request itself failed to reach the server or was cancelled. The
                // listener gets the throwable's message.
                if(downloadListener != null) downloadListener.onDownloadFailed(t.getMessage());
            }
        });
    }

    /**
     * Does the same two-step download as the overload above, but takes the box id directly. It
     * leaves the static boxSummary and downloadRequest untouched, so the Call reaches the caller
     * only through requestCall.
     */
    public static void viewOrDownloadFile(final Context context,
                                          final String id,
                                          final FileDTO file,
                                          final String offlinePath,
                                          final DownloadListener downloadListener,
                                          final RequestCallReady requestCall) {
        String url = null;
        try {
            url = URLEncoder.encode(file.getName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Call<ResponseBody> call = IdgardServices.getIdgardServices(context)
                .getDownloadToken(id, file.getNodeId(), url);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call,
                                   Response<ResponseBody> response) {
                try {
                    if (response.body() != null) {
                        JSONObject object = new JSONObject(response.body().string());
                        String dwToken = object.getString("data");
                        if (AppPref.get(context) != null && AppPref.get(context).getIDGardCookie() != null
                                && AppPref.get(context).getIDGardCookie().getIdgardId() != null) {
                            String q = "downloadKey=" + dwToken + "&clientToken=" + AppPref.get(context).getLoginCredential().getClientToken()
                                    + "&serverToken=" + AppPref.get(context).getIDGardCookie().getIdgardId();
                            // Kept local, so only the RequestCallReady hook hands this Call out.
                            Call<ResponseBody> request = IdgardServices.getIdgardServices(context).downloadFile(q);

                            if (requestCall != null) {
                                requestCall.onRequestCallReady(request);
                            }
                            request.enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    Thread th = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (response.body() != null) {
                                                Boolean isEnc = AppUtils.isEncryptionEnabled(context);
                                                FileHandler fileHandler = FileHandler.getInstance();
                                                File rootPath = new File(FileHandler.getInstance().getDownloadFolder(FileHandler.getInstance().getStorageOptionPref(context), context) + File.separator + offlinePath);
                                                File tempFile = new File(fileHandler.getTempFolder(context, FileHandler.getInstance().getStorageOptionPref(context)), fileHandler.generateFileName(file));
                                                File encFile = new File(rootPath, fileHandler.generateFileName(file));
                                                if (!rootPath.exists()) {
                                                    rootPath.mkdirs();
                                                }
                                                // Local, so concurrent calls of this overload keep
                                                // separate targets.
                                                File downLoc;
                                                if(isEnc) {
                                                    downLoc = tempFile;
                                                } else {
                                                    downLoc = encFile;
                                                }
                                                LogUtils.LOGE(this.getClass().getName(), "File Downloading - " + downLoc.getAbsolutePath());
                                                InputStream is = null;
                                                OutputStream os = null;
                                                try {
                                                    byte data[] = new byte[4096];
                                                    long total = 0;
                                                    int count;
                                                    long fileSize = file.getSize();
                                                    is = response.body().byteStream();
                                                    os = new FileOutputStream(downLoc);
                                                    while ((count = is.read(data)) != -1) {
                                                        os.write(data, 0, count);
                                                        total += count;
                                                        if (fileSize > 0) {
                                                            int progress = (int) ((total * 100) / fileSize);
                                                            if(downloadListener != null) downloadListener.onDownloadProgress(progress);
                                                        }
                                                    }

                                                    os.flush();
                                                    if(isEnc) {
                                                        LogUtils.LOGE(this.getClass().getName(), "encrypting - " + encFile.getAbsolutePath());
                                                        String enckey = AppUtils.LIVE_ENC_KEY;
                                                        // Same key choice as the other overload: the second
                                                        // part switches from LIVE_ENC_KEY to getIk when the
                                                        // parent folder is offline.
                                                        if(AppUtils.isFolderParentOffline(context, file.getBoxId(), offlinePath)) {
                                                            enckey = AppUtils.getIk(context);
                                                        }
                                                        new IES().doIde(AppUtils.getIk(context) + enckey, tempFile, encFile);

                                                    }
                                                    tempFile.delete();
                                                    if(downloadListener != null) downloadListener.onDownloadComplete(file);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    // With encryption off, encFile is downLoc itself, so
                                                    // the partial download is removed here too.
                                                    encFile.delete();
                                                    tempFile.delete();
                                                    if(downloadListener != null) downloadListener.onDownloadFailed(e.getMessage());
                                                } finally {
                                                    if (is != null) {
                                                        try {
                                                            is.close();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    if (os != null) {
                                                        try {
                                                            os.close();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            } else {
                                                LogUtils.LOGE(this.getClass().getName(), "NO");
                                                // An error status has no body; it is reported with its code.
                                                if(downloadListener != null) downloadListener.onDownloadFailed("" + response.code());
                                            }
                                        }
                                    });
                                    th.start();
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    if(downloadListener != null) downloadListener.onDownloadFailed(t.getMessage());
                                }
                            });
                        } else {
                            if(downloadListener != null) downloadListener.onDownloadFailed("" + response.code());
                        }
                    } else {
                        if(downloadListener != null) downloadListener.onDownloadFailed("" + response.code());
                    }


                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    if(downloadListener != null) downloadListener.onDownloadFailed(e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(downloadListener != null) downloadListener.onDownloadFailed(t.getMessage());
            }
        });
    }


    /**
     * Same as the BoxSummary overload with no RequestCallReady, so it still updates the static
     * boxSummary and downloadRequest.
     */
    public static void shareFile(final Context context,
                                          final BoxSummary box,
                                          final FileDTO file,
                                          final String offlinePath,
                                          final DownloadListener downloadListener) {
        viewOrDownloadFile(context, box, file, offlinePath, downloadListener, null);
    }

    /**
     * Callback that receives the file-request Call just before it is enqueued. It is never invoked
     * if the token step fails.
     */
    public interface RequestCallReady {
        void onRequestCallReady(Call<ResponseBody> call);
    }
}
