/*
 * Marks a stack of files read or unread on the server one request at a time, popping the next file
 * only after the previous request has answered or failed. Each callback reports the finished file
 * to the listener and calls markFileRead again with the same stack. The stack is therefore
 * consumed as shared state, and onComplete fires once it is empty. Files are handled from the top
 * of the stack downward.
 */
package de.zalritro.idgard.utils;

import android.content.Context;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.transporter.IdgardServices;

import java.util.Stack;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MarkFileUtils {

    public static void markFileRead(final Context context, final String boxId, final Stack<FileDTO> listfile, final boolean isRead, final MarkallFileListener listner) {

        // An empty stack on the first call completes at once without any request; the listener may
        // be null throughout.
        if (listfile.empty()) {
            if (listner != null)
                listner.onComplete();
            return;
        }

        // A null entry ends the chain: no later file is sent and onComplete is not called.
        final FileDTO finalFile = listfile.pop();
        if (finalFile == null)
            return;

        Call<ResponseBody> idgardMarkAllCall = IdgardServices.getIdgardServices(context).markAll(context, boxId, finalFile.getNodeId(), isRead);


        idgardMarkAllCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (listner != null)
                    listner.onSingleFileComplete(finalFile);
                // An error status fails like onFailure: a snack, and the run goes on.
                if (!response.isSuccessful())
                    AppUtils.showSnack(context, context.getString(R.string.toast_operation_failed), true);
                markFileRead(context, boxId, listfile, isRead, listner);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                if (listner != null)
                    listner.onSingleFileComplete(finalFile);

                // Any exception while logging or showing the snack is swallowed, so the chain
                // still moves on to the next file.
                try {
                    t.printStackTrace();
                    AppUtils.showSnack(context, context.getString(R.string.toast_operation_failed), true);
                } catch (Exception e) {

                }
                markFileRead(context, boxId, listfile, isRead, listner);
            }
        });

    }

    public interface MarkallFileListener {
        void onSingleFileComplete(FileDTO fileDTO);

        void onComplete();
    }
}
