/*
 * A main-thread Handler drives a self-rescheduling Runnable: onCreate posts it once, each run
 * enqueues getLastLogin and posts itself again, and onDestroy removes the pending post to end the
 * loop.
 */
package de.zalritro.idgard.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.zalritro.idgard.dto.LastLogin;
import de.zalritro.idgard.transporter.IdgardServices;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs while "always logged in" is on and keeps the stored session alive with a light request
 * every few minutes; the reply itself is not needed.
 */
public class SessionService extends Service {

    /**
     * 5 * 60 * 1000 = 300000 ms, which is five minutes between requests.
     */
    private static final long KEEP_ALIVE_INTERVAL = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable keepAlive = new Runnable() {
        @Override
        public void run() {
            IdgardServices.getIdgardServices(SessionService.this).getLastLogin().enqueue(new Callback<LastLogin>() {
                @Override
                public void onResponse(Call<LastLogin> call, Response<LastLogin> response) {
                }

                @Override
                public void onFailure(Call<LastLogin> call, Throwable t) {
                }
            });
            // Rescheduled right after enqueueing, so the interval runs from send to send and
            // neither waits for a reply nor stops on failure.
            handler.postDelayed(this, KEEP_ALIVE_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The first request goes out one interval after creation, not at once.
        handler.postDelayed(keepAlive, KEEP_ALIVE_INTERVAL);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; it runs only while started.
        return null;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(keepAlive);
        super.onDestroy();
    }
}
