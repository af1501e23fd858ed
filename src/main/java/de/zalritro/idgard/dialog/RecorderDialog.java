/*
 * Records a voice memo from the microphone into a 3GP/AAC file, plays it back, and hands the file
 * to the fragment that opened the dialog. The state field (IDLE, RECORDING or PLAYING) decides
 * what each tap on the record and play rows does. The rows and the upload button are enabled or
 * greyed so that only valid moves are offered. One Handler and update_runnable drive the
 * elapsed-time label during both recording and playback, and clearing isUpdateTextView stops it. A
 * storage permission grant re-enters the same record toggle, and dismissing stops both the
 * recorder and the player.
 */
package de.zalritro.idgard.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The upload result is delivered through getTargetFragment(), so the code that shows this dialog
 * has to set a target fragment and request code first.
 */
public class RecorderDialog extends DialogFragment {

    private Button btnUpload, btnCancel;
    private TextView tvStartRec, tvPlay;
    private TextView tvPlayCap;
    private View snackbarPosition;
    private TextView tvRecordCap;
    private LinearLayout llStartRec, llPlayRec;


    /**
     * Kept from onAttach and used for the storage permission check and the permission request.
     */
    private Context context;
    private Animation animAlpha;
    private ImageView ivRecord;
    private TextView tvRecordTimer;

    /**
     * Replaced by each startRecording and kept after stopping; it stays null until the first
     * recording, so the play row does nothing before then.
     */
    private File recordFile;
    /**
     * Non-null only from startRecording until stopRecording succeeds; stopRecording treats null as
     * nothing to stop.
     */
    private MediaRecorder recorder = null;
    /**
     * Non-null from playRec until pauseRec releases it; pauseRec treats null as nothing to stop.
     */
    private MediaPlayer mpPlayer;

    /**
     * state holds one of these three values.
     */
    private final int IDLE = 0;
    private final int RECORDING = 1;
    private final int PLAYING = 2;

    private int state = IDLE;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // request a window without the title
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        super.onCreate(savedInstanceState);
        // The blinking record dot reverses its alpha endlessly with a 500 ms half-cycle, and it is
        // attached to ivRecord only while recording.
        animAlpha = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_alpha);
        animAlpha.setRepeatCount(Animation.INFINITE);
        animAlpha.setRepeatMode(Animation.REVERSE);
        animAlpha.setDuration(500);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A touch outside the dialog must not dismiss it, because onDismiss would stop a running
        // recording.
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.dialog_recorder, null);
        snackbarPosition = view.findViewById(R.id.snackbarPosition);
        btnUpload = view.findViewById(R.id.btn_upload);
        btnCancel = view.findViewById(R.id.btn_cancel);
        tvStartRec = view.findViewById(R.id.tv_start_rec);
        tvPlay = view.findViewById(R.id.tv_play_rec);
        tvRecordCap = view.findViewById(R.id.tv_record);
        tvPlayCap = view.findViewById(R.id.tv_play);
        tvRecordTimer = view.findViewById(R.id.tv_record_timer);

        llStartRec = view.findViewById(R.id.ll_start_rec);
        llPlayRec = view.findViewById(R.id.ll_play_rec);
        // Playback stays disabled until a recording has been stopped.
        llPlayRec.setEnabled(false);
        tvPlay.setTextColor(Color.GRAY);

        ivRecord = view.findViewById(R.id.iv_record);
        tvStartRec.setTypeface(AppUtils.getTypeface(getActivity()));
        tvPlay.setTypeface(AppUtils.getTypeface(getActivity()));


        llStartRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storage permission is checked only on API 23 through 29, the versions on which
                // startRecording writes to the public Music folder; on later versions the file
                // goes to the app cache and needs no permission.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Recording does not start on this tap; onRequestPermissionsResult starts
                        // it once the permission is granted.
                        checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else {
                        perpareForStartRecording();
                    }
                } else {
                    perpareForStartRecording();
                }

            }
        });


        llPlayRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Playback needs a finished recording, and a tap while RECORDING falls through
                // both branches and does nothing.
                if (state == IDLE && recordFile != null) {
                    try {
                        playRec();
                        llStartRec.setEnabled(false);
                        tvStartRec.setTextColor(Color.GRAY);
                        tvPlayCap.setText(getString(R.string.commons_pause));
                        tvPlay.setText(getString(R.string.fm_pause2));
                        btnUpload.setEnabled(false);
                        state = PLAYING;

                        // The timer restarts from zero for playback; the first tick comes after 1
                        // s, and updateTextView then repeats every 200 ms.
                        start_time = System.currentTimeMillis();
                        isUpdateTextView = true;
                        handler.postDelayed(update_runnable, 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (state == PLAYING) {
                    try {
                        // pauseRec stops and releases the player, so the next tap replays the
                        // recording from the start instead of resuming.
                        pauseRec();
                        llStartRec.setEnabled(true);
                        tvStartRec.setTextColor(getResources().getColor(R.color.rec_start));
                        tvPlayCap.setText(getString(R.string.commons_play));
                        tvPlay.setText(getString(R.string.fm_play4));
                        btnUpload.setEnabled(true);
                        state = IDLE;
                        isUpdateTextView = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                // File is Serializable, so it travels as the REC_FILE extra, and the target's
                // onActivityResult is called directly with RESULT_OK.
                i.putExtra("REC_FILE", recordFile);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
                dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing runs onDismiss, which stops any recording or playback; no file is
                // handed back.
                dismiss();
            }
        });
        return view;
    }


    /**
     * From IDLE this starts a new recording, which replaces recordFile; from RECORDING it stops
     * the recording; in PLAYING it does nothing. It is reached from the record row and from a
     * permission grant.
     */
    private void perpareForStartRecording() {
        if (state == IDLE) {
            try {
                startRecording();
                llPlayRec.setEnabled(false);
                tvPlay.setTextColor(Color.GRAY);
                tvStartRec.setText(getString(R.string.fm_stop2));
                ivRecord.setVisibility(View.VISIBLE);
                ivRecord.setAnimation(animAlpha);
                tvRecordCap.setText(getString(R.string.commons_stop));
                btnUpload.setEnabled(false);
                state = RECORDING;
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else if (state == RECORDING) {
            try {
                stopRecording();
                // Once recording stops, the new file can be played or uploaded.
                llPlayRec.setEnabled(true);
                tvPlay.setTextColor(getResources().getColor(R.color.rec_play));
                tvStartRec.setText(getString(R.string.fm_circle2));
                ivRecord.setVisibility(View.INVISIBLE);
                ivRecord.clearAnimation();
                tvRecordCap.setText(getString(R.string.commons_record));
                btnUpload.setEnabled(true);
                state = IDLE;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Requests the permission, showing a rationale first when needed.
     *
     * @param context    context
     * @param permission permission
     */
    private void checkPermission(Context context, final String permission) {
        // permission has not been granted. Go through prompt steps
        if (shouldShowRequestPermissionRationale(permission)) {
            // The indefinite snackbar waits for the user to tap OK before asking again, and
            // request code 0 is the one onRequestPermissionsResult checks for.
            Snackbar.make(snackbarPosition, getString(R.string.commons_apps_need_permission), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.commons_ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPermissions(new String[]{permission}, 0);
                }
            }).show();
        } else {
            // Permissions have not been granted yet. Request them directly.
            Snackbar.make(snackbarPosition, getString(R.string.commons_permission_not_granted), Snackbar.LENGTH_SHORT).show();
            requestPermissions(new String[]{permission}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Code 0 comes only from checkPermission, so a storage grant continues straight into
        // recording without a second tap.
        if (requestCode == 0) {
            // Request for permission.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    switch (permissions[i]) {
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            perpareForStartRecording();
                            break;
                    }
                }

            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Both helpers do nothing when their object is null, so they can run from any state.
        stopRecording();
        pauseRec();
        super.onDismiss(dialog);
    }


    private void startRecording() throws IOException {
        // The calls follow the order MediaRecorder requires: source, format, encoder, output file,
        // then prepare and start.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        File dir;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // file get and directory create
            dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MUSIC) + "");
            if (!dir.exists()) {
                dir.mkdir();
            }
        } else {
            // On API 30 and above, each recording gets a new cache subfolder named like a
            // recording file, and the file itself is created inside that folder.
            dir = new File(requireActivity().getCacheDir().getAbsolutePath() + "/idgard_cache/" + "REC_" + System.currentTimeMillis() + ".3gp");
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        // The name comes from the current time, for example REC_1700000000000.3gp, so successive
        // recordings get distinct names.
        recordFile = new File(dir, "REC_" + System.currentTimeMillis() + ".3gp");

        String filename = recordFile.getAbsolutePath();

        recorder.setOutputFile(filename);

        recorder.prepare();
        recorder.start();

        // The recording timer's first tick comes after 200 ms.
        start_time = System.currentTimeMillis();
        isUpdateTextView = true;
        handler.postDelayed(update_runnable, 200);
    }

    private void stopRecording() {
        if (recorder != null) {
            // Clearing the flag lets the next scheduled tick draw one last time and stop
            // rescheduling.
            isUpdateTextView = false;
            try {
                // If stop() throws, the reset and release steps are skipped, and the exception is
                // only printed.
                recorder.stop();
                recorder.reset();
                recorder.release();
                recorder = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void playRec() {
        if (recordFile != null) {
            // The player is built from the file path of the last recording and starts at once.
            mpPlayer = MediaPlayer.create(getActivity(), Uri.parse(recordFile.getAbsolutePath()));
            mpPlayer.start();

            mpPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    state = IDLE;
                    llStartRec.setEnabled(true);
                    tvStartRec.setTextColor(getResources().getColor(R.color.rec_start));
                    tvPlayCap.setText(getString(R.string.commons_play));
                    tvPlay.setText(getString(R.string.fm_play4));
                    btnUpload.setEnabled(true);

                    isUpdateTextView = false;
                }
            });

            mpPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    state = IDLE;
                    llStartRec.setEnabled(true);
                    tvStartRec.setTextColor(getResources().getColor(R.color.rec_start));
                    tvPlayCap.setText(getString(R.string.commons_play));
                    tvPlay.setText(getString(R.string.fm_play4));
                    btnUpload.setEnabled(true);
                    return true;
                }
            });
        }
    }

    /**
     * This does more than pause: it stops and releases the player, so a later playback creates a
     * new one.
     */
    private void pauseRec() {
        if (mpPlayer != null) {
            isUpdateTextView = false;
            mpPlayer.stop();
            mpPlayer.release();
            mpPlayer = null;
        }
    }


    /**
     * start_time is shared by the recording and playback timers and is reset whenever either one
     * begins.
     */
    private long start_time = 0;
    private boolean isUpdateTextView;
    /**
     * The Handler is tied to the looper of the thread that creates the fragment, so ticks run on
     * that thread and can update views.
     */
    final Handler handler = new Handler();
    Runnable update_runnable = new Runnable() {
        public void run() {
            updateTextView(isUpdateTextView);
        }
    };

    // Shows the elapsed time and reschedules itself every 200 ms while keep is set
    private void updateTextView(boolean keep) {
        // Elapsed time is cut to whole seconds before formatting: 3,725,400 ms gives 3725 s, shown
        // as 01:02:05.
        int elapsedSeconds = (int) ((System.currentTimeMillis() - start_time) / 1000);
        Date date = new Date(elapsedSeconds * 1000L);
        long millis = date.getTime();
        String duration = String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        tvRecordTimer.setText(duration);

        // keep is the flag value read when this tick ran, so clearing the flag ends the loop after
        // at most one more tick.
        if (keep) {
            handler.postDelayed(update_runnable, 200);
        }
    }

}
