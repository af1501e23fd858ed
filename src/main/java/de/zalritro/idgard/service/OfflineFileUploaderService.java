/*
 * Reads all queued entries from BoxDataManager, sends each one by kind through IdgardServices and
 * removes it from the queue on success. Network sends go through send, which counts them in
 * pending. The end of the loop and each reply callback check that count and call stopSelf when it
 * is 0. Queued files go to UploadFileDataManager instead, and FileUploaderService is started once
 * for all of them.
 */
package de.zalritro.idgard.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.dto.FileOption;
import de.zalritro.idgard.dto.UploadFileDTO;
import de.zalritro.idgard.dto.UploadFileStatus;
import de.zalritro.idgard.preference.UserPreference;
import de.zalritro.idgard.transporter.FileUploaderService;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.utils.UploadFileDataManager;

import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ResponseBody;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Started when the network returns: sends the chat messages, notes, folders and files queued
 * while offline. An entry leaves the offline queue once the server accepted it (files once they
 * are in the upload queue). Entries are keyed by box id (chat) or by their node id (the rest).
 */
public class OfflineFileUploaderService extends Service {

    /**
     * Requests still in flight; a start while some are pending would send them twice.
     */
    private final AtomicInteger pending = new AtomicInteger();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // While requests are still counted, this start does nothing; the earlier run stops the
        // service when its last reply arrives.
        if (pending.get() == 0) {
            uploadOfflineFiles();
        }
        // If the process is killed, the service is not recreated; entries not yet removed stay
        // queued for the next start.
        return START_NOT_STICKY;
    }

    private void uploadOfflineFiles() {
        IdgardServices services = IdgardServices.getIdgardServices(this);
        boolean filesQueued = false;
        for (FileDTO entry : BoxDataManager.getInstance(this).getAllOfflineUploadFiles()) {
            if (entry.getText() != null) {
                // Queued chat messages carry the waiting caption as author.
                entry.setAuthor(UserPreference.getInstance(this).getUserName());
                send(services.sendMessage(this, entry), entry.getBoxId(), entry);
            } else if (entry.isNote()) {
                entry.setCreator(null);
                send(services.createNote(entry), entry.getNodeId(), entry);
            } else if (entry.isFolder()) {
                send(services.createFolder(this, entry.getBoxId(), entry.getNodeId(), entry.getName()), entry.getNodeId(), entry);
            } else if (entry.getPath() != null) {
                try {
                    // Needs a drStat whose option names a FileOption constant; only JSONException
                    // is caught here.
                    UploadFileDataManager.getInstance(this).addToUploadFile(new UploadFileDTO(entry.getName(),
                            entry.getPath(), UploadFileStatus.UPLOADING.toString(), System.currentTimeMillis(), null,
                            entry.getBoxId(), entry.getNodeId(), FileOption.valueOf(entry.getDrStat().getOption()).value));
                    // Removed as soon as it is in the upload queue; after a JSONException it stays
                    // and is tried again on a later start.
                    BoxDataManager.getInstance(this).removeFileFromOfflineUpload(entry.getNodeId(), entry);
                    filesQueued = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (filesQueued) {
            startService(new Intent(this, FileUploaderService.class));
        }
        // If no request was enqueued, no callback will stop the service, so it stops here.
        if (pending.get() == 0) {
            stopSelf();
        }
    }

    private void send(Call<ResponseBody> call, final String key, final FileDTO entry) {
        // Counted before enqueue, so the reply cannot bring the count to 0 while this request is
        // still uncounted.
        pending.incrementAndGet();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A non-2xx reply or a failure keeps the entry queued; both still end this
                // request's count.
                if (response.isSuccessful()) {
                    BoxDataManager.getInstance(OfflineFileUploaderService.this).removeFileFromOfflineUpload(key, entry);
                }
                onSent();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                onSent();
            }
        });
    }

    private void onSent() {
        // Atomic, so each reply lowers the count exactly once; the reply that reaches 0 stops the
        // service.
        if (pending.decrementAndGet() == 0) {
            stopSelf();
        }
    }
}
