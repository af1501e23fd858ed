/*
 * Foreground service that uploads files from a persisted queue one at a time. serveNext reloads
 * the queue from UploadFileDataManager, and uploadFirstFile uploads only its head. When that
 * upload reports completion, the entry is removed from the store and serveNext runs again, until
 * an empty queue removes the notification and stops the service. The isTaskRunning flag keeps
 * start commands, completions and network callbacks from starting a second upload while one is in
 * flight. A connectivity receiver, registered on the first start, cancels the current request when
 * the network drops and sends a new start command when it returns.
 */
package de.zalritro.idgard.transporter;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.LoginActivity;
import de.zalritro.idgard.dto.UploadFileDTO;
import de.zalritro.idgard.utils.AppPref;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.FileUpload;
import de.zalritro.idgard.utils.LogUtils;
import de.zalritro.idgard.utils.ProgressRequestBody;
import de.zalritro.idgard.utils.UploadFileDataManager;

import java.util.ArrayList;

import org.json.JSONException;

public class FileUploaderService extends Service {

    public static final String ACTION_START_FOREGROUND = "de.idgard.android.boxes.service.action_start_foreground";
    public static final String ACTION_CANCEL_FOREGROUND = "de.idgard.android.boxes.service.action_cancel";
    /**
     * Broadcast extra "PROGRESS" holds "name;percent", for example "report.pdf;42", and
     * "report.pdf;100" once the file is removed from the queue.
     */
    public static String ACTION_UPLOAD_PROGRESS = "de.idgard.android.boxes.service.uploadprogress";
    public static String ACTION_UPLOAD_SUCESS = "de.idgard.android.boxes.service.uploadsuccess";
    public static String ACTION_UPLOAD_FAILED = "de.idgard.android.boxes.service.uploadFailed";
    /**
     * Used as the action of the launch intent, so the activity opened from the notification can
     * tell where it came from.
     */
    public static String OPEN_BOTTOM_SHEET = "OPEN_BOTTOM_SHEET";

    /**
     * Snapshot of the persisted queue, replaced on every serveNext; index 0 is the file currently
     * uploading.
     */
    private ArrayList<UploadFileDTO> uploadQueue;
    /**
     * Set in uploadFirstFile; cleared when the upload completes or when the network is lost.
     */
    private boolean isTaskRunning = false;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;

    private NetworkChangeReceiver networkReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command tries to advance the queue unless an upload is marked running, so
        // repeated starts don't run uploads in parallel.
        if(!isTaskRunning) {
            serveNext();
        }
        if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_START_FOREGROUND)) {

        } else if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_CANCEL_FOREGROUND)) {
            // Cancelling drops the notification, which also stops the service, before serveNext
            // runs; serveNext acts only while no upload is marked running.
            if (FileUpload.uploadRequest != null) {
                FileUpload.uploadRequest.cancel();
                removeNotification();
            }
            serveNext();
        }

        // The receiver is registered once per service instance and unregistered in
        // removeNotification and onDestroy.
        if(networkReceiver == null) {
            try {
                networkReceiver = new NetworkChangeReceiver();
                IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(networkReceiver, intentFilter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // START_STICKY makes the system recreate the service after it is killed, possibly with a
        // null intent, which the null checks above allow for.
        return START_STICKY;
    }

    /**
     * Precondition: uploadQueue is non-empty, which serveNext checks. Only the head is uploaded,
     * wrapped in a one-item list.
     */
    private void uploadFirstFile() {
        // The flag is set before anything else, so start commands arriving during this upload
        // leave the queue alone.
        isTaskRunning = true;
        showNotification();
        ArrayList<UploadFileDTO> fileDTOS =  new ArrayList<>();
        fileDTOS.add(uploadQueue.get(0));

        // The head's box id and parent id tell FileUpload where to put the file.
        FileUpload.uploadFile(FileUploaderService.this, uploadQueue.get(0).getBoxid(), uploadQueue.get(0).getParentid(), fileDTOS, null, new FileUploaderService.ServeNextListener() {
            @Override
            public void serveNextFile() {
                try {
                    // The finished file leaves the persisted store, so the next reload returns
                    // only the rest. A JSONException skips the 100% broadcast but still advances
                    // the queue.
                    UploadFileDataManager.getInstance(FileUploaderService.this).removeFromUpload(uploadQueue.get(0));
                    Intent intent = new Intent();
                    intent.setAction(ACTION_UPLOAD_PROGRESS);
                    intent.putExtra("PROGRESS", uploadQueue.get(0).getName() + ";" + 100);
                    sendBroadcast(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Must be cleared before serveNext, which does nothing while the flag is set.
                isTaskRunning = false;
                serveNext();

            }
        }, new ProgressRequestBody.UploadCallbacks() {
            @Override
            public void onProgressUpdate(int percentage, String boxid, String name) {

                // Only changed percentages are broadcast: callbacks reporting 10, 10, 11 produce
                // two broadcasts.
                if(prevPer!=percentage) {
                    LogUtils.LOGE("Upload", percentage + "");
                    Intent intent = new Intent();
                    intent.setAction(ACTION_UPLOAD_PROGRESS);
                    intent.putExtra("PROGRESS", name + ";" + percentage);
                    sendBroadcast(intent);
                    prevPer = percentage;
                }
            }

            @Override
            public void onError() {

            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Last percentage broadcast, shared across instances because it is static.
     */
    public static int prevPer = 0;

    private void showNotification() {
        String appName = getString(R.string.app_name);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 (API 26); earlier versions use the
        // builder's channel id only as an ignored argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("idgard_upload_channel", appName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
        }

        Intent appLaunchIntent = new Intent(this, LoginActivity.class);
        appLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        appLaunchIntent.setAction(OPEN_BOTTOM_SHEET);

        PendingIntent launchPendingIntent = null;
        // From Android 12 (API 31), a PendingIntent must state its mutability, so the immutable
        // flag is used there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            launchPendingIntent = PendingIntent.getActivity(this, 0, appLaunchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            launchPendingIntent = PendingIntent.getActivity(this, 0, appLaunchIntent, PendingIntent.FLAG_IMMUTABLE);
        }

        notificationBuilder = new NotificationCompat.Builder(this, "idgard_upload_channel")
                .setContentTitle(getString(R.string.upload_file_message))
                .setTicker(getString(R.string.commons_uploading))
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setOnlyAlertOnce(true)
                .setOngoing(true);


        // Tapping the notification opens LoginActivity only when the server security level is not
        // high and "always logged in" is on (default true).
        if(AppUtils.SERVER_SECURITY_LEVEL != AppUtils.SECURITY_LEVEL_HIGH) {
            SharedPreferences pref = AppPref.getDefaultSP(this);
            boolean alwaysLoggedIn = pref.getBoolean(getString(R.string.key_always_logged_in), true);
            if (alwaysLoggedIn) {
                notificationBuilder.setContentIntent(launchPendingIntent);
            }
        }

        // Fixed id 101: each new upload replaces the same foreground notification instead of
        // adding another.
        startForeground(101, notificationBuilder.build());
    }

    private void removeNotification(){
        // Removes the notification, stops the service and unregisters the receiver. Errors from
        // unregistering a receiver that is not registered are swallowed.
        stopForeground(true);
        stopSelf();
        try {
            if (networkReceiver != null) {
                unregisterReceiver(networkReceiver);
            }
        } catch (Exception e) {

        }
    }

    private void serveNext() {
        Log.e(this.getClass().getName(), "serveNext() Called");

        if (!isTaskRunning) {
            // Reset first, so a load failure leaves null, which counts as an empty queue and stops
            // the service.
            uploadQueue = null;
            try {
                uploadQueue = UploadFileDataManager.getInstance(this).getUploadFiles();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (uploadQueue != null && uploadQueue.size() > 0) {
                LogUtils.LOGE(getClass().getName(),uploadQueue.size()+"");
                uploadFirstFile();
            } else {
                removeNotification();
            }
        }
    }

    private class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                // Any active, connected network counts as online; no network info counts as
                // offline.
                if (networkInfo != null && networkInfo.isConnected()) {
                    onNetworkChange(true);
                }
                else {
                    onNetworkChange(false);
                }
            }
        }
    }

    /**
     * Losing the network marks the service idle and cancels the request in flight, whose file
     * stays queued; the service keeps running and listening. Regaining it sends a start command,
     * which resumes the queue through onStartCommand.
     */
    private void onNetworkChange(boolean isConnected) {
        if(!isConnected) {
            // The cancelled file stays in the store, because only serveNextFile removes entries,
            // so clearing the flag lets the next start command upload it again.
            isTaskRunning = false;
            if (FileUpload.uploadRequest != null) {
                FileUpload.uploadRequest.cancel();
            }
        }else{
            Intent intent = new Intent(this, FileUploaderService.class);
            try {
                // When the first startService returns null, a second attempt is made carrying
                // ACTION_START_FOREGROUND.
                if(startService(intent) == null) {
                    intent.setAction(ACTION_START_FOREGROUND);
                    startService(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancel any running upload
        if (FileUpload.uploadRequest != null) {
            // Cancels the upload in flight and unregisters the receiver. Unregistering errors are
            // ignored, since removeNotification may already have unregistered it.
            FileUpload.uploadRequest.cancel();
        }
        stopSelf();
        try {
            if (networkReceiver != null) {
                unregisterReceiver(networkReceiver);
            }
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    /**
     * Passed to FileUpload.uploadFile; serveNextFile is the hook that removes the queue head and
     * advances to the next file.
     */
    public interface ServeNextListener {
        void serveNextFile();
    }


}
