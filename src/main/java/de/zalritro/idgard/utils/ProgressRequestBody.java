/*
 * Streams a file as an OkHttp request body of type application/octet-stream while reporting upload
 * progress. writeTo copies the file to the sink in 2048-byte chunks and posts one ProgressUpdater
 * per chunk to the main thread. Each updater passes a percentage, a formatted file size and the
 * file name to the UploadCallbacks listener given to the constructor.
 */
package de.zalritro.idgard.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class ProgressRequestBody extends RequestBody {

    private File mFile;
    private UploadCallbacks uploadPercentageListener;
    private static final int DEFAULT_BUFFER_SIZE = 2048;
    private String mPath;


    public ProgressRequestBody(final File file, final UploadCallbacks listener) {
        mFile = file;
        uploadPercentageListener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }

    @Override
    public long contentLength() throws IOException {
        return mFile.length();
    }

    @Override
    public void writeTo(final BufferedSink sink) throws IOException {
        long fileLength = mFile.length();
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        FileInputStream in = new FileInputStream(mFile);
        try {
            long uploaded = 0;
            int read;
            // Progress runs on the main looper, so the listener is called on the UI thread and not
            // on the thread OkHttp writes from.
            Handler handler = new Handler(Looper.getMainLooper());

            while ((read = in.read(buffer)) != -1) {
                    // The update is posted before uploaded grows, so it reports the bytes written
                    // before this chunk. A 5000-byte file posts 0, 2048 and 4096, shown as 0, 40
                    // and 81 percent. An empty file posts nothing, so mTotal is never zero when
                    // run divides by it.
                    handler.post(new ProgressUpdater(uploaded, fileLength));
                    uploaded += read;
                    sink.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
    }

    private class ProgressUpdater implements Runnable {
        private long mUploaded;
        private long mTotal;
        public ProgressUpdater(long uploaded, long total) {
            mUploaded = uploaded;
            mTotal = total;
        }

        @Override
        public void run() {
            if (uploadPercentageListener != null) {
                // Integer division truncates the percentage, and the size string is recomputed
                // from the file length on every update.
                uploadPercentageListener.onProgressUpdate((int)(100 * mUploaded / mTotal),
                        mFile != null ? FileFormatter.formatFileSize("" + mFile.length()) : "",
                                mFile != null ? mFile.getName() : "");
            }
        }
    }

    public interface UploadCallbacks {
        void onProgressUpdate(int percentage, String filesize, String fileName);

        void onError();

        void onFinish();
    }
}
