package de.zalritro.idgard.utils;

import android.content.Context;
import android.content.Intent;

import de.zalritro.idgard.dto.UploadFileDTO;
import de.zalritro.idgard.listeners.FileUploadListener;
import de.zalritro.idgard.transporter.FileUploaderService;
import de.zalritro.idgard.transporter.IdgardServices;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uploads files in two requests: an upload token for the target folder, then the multipart body.
 * The outcome goes to the listener, then to the service's queue, then out as a broadcast.
 */
public class FileUpload {
    /**
     * The call in flight, the token request or the multipart one; FileUploaderService cancels it.
     */
    public static Call<ResponseBody> uploadRequest;

    public static void uploadFile(final Context context, final String boxId, final String parentId,
                                  final ArrayList<UploadFileDTO> files, final FileUploadListener listener,
                                  final FileUploaderService.ServeNextListener next,
                                  final ProgressRequestBody.UploadCallbacks uploadCallbacks) {
        uploadRequest = IdgardServices.getIdgardServices(context).getUploadToken(boxId, parentId);
        uploadRequest.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A null body (non-2xx) or a reply without "data" throws and counts as failed.
                    String token = new JSONObject(response.body().string()).getString("data");
                    uploadRequest = IdgardServices.getIdgardServices(context)
                            .uploadFileResolver(context, boxId, parentId, token, files, uploadCallbacks);
                    uploadRequest.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            onUploadDone(context, files, listener, next, response.isSuccessful());
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            // A cancelled call is no reply: the service stopping keeps the file queued.
                            if (!call.isCanceled()) {
                                onUploadDone(context, files, listener, next, false);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    onUploadDone(context, files, listener, next, false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // As for the multipart call: a cancelled call keeps the file queued.
                if (!call.isCanceled()) {
                    onUploadDone(context, files, listener, next, false);
                }
            }
        });
    }

    /**
     * The queue is served before the broadcast, because receivers reload the queue on receipt.
     */
    private static void onUploadDone(Context context, ArrayList<UploadFileDTO> files, FileUploadListener listener,
                                     FileUploaderService.ServeNextListener next, boolean success) {
        if (listener != null) {
            if (success) {
                listener.onUploadSuccess(files.get(0));
            } else {
                listener.onUploadFailed(files.get(0));
            }
        }
        next.serveNextFile();
        context.sendBroadcast(new Intent(success ? FileUploaderService.ACTION_UPLOAD_SUCESS
                : FileUploaderService.ACTION_UPLOAD_FAILED).setPackage(context.getPackageName()));
    }
}
