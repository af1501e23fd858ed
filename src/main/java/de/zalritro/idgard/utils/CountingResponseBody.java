/*
 * Streams the content behind a URI as an OkHttp request body, asking the content resolver for
 * type, size and bytes only when OkHttp calls for each, so a body can be built before the content
 * is read.
 */
package de.zalritro.idgard.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Request body streaming a content URI; the content-URI twin of ProgressRequestBody.
 */
public class CountingResponseBody extends RequestBody {

    private final Uri uri;
    private final ContentResolver resolver;

    public CountingResponseBody(Uri uri, ContentResolver resolver) {
        this.uri = uri;
        this.resolver = resolver;
    }

    @Override
    public MediaType contentType() {
        String type = resolver.getType(uri);
        // A URI whose type the resolver does not know is sent as generic binary data.
        return MediaType.parse(type != null ? type : "application/octet-stream");
    }

    @Override
    public long contentLength() {
        Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
        if (cursor == null)
            return -1;
        try {
            // Returns -1, which OkHttp treats as an unknown length, when there is no row or the
            // size column is null.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        InputStream in = resolver.openInputStream(uri);
        // A null stream becomes an exception, so the upload fails instead of sending an empty
        // body.
        if (in == null)
            throw new FileNotFoundException(uri.toString());
        Source source = Okio.source(in);
        try {
            sink.writeAll(source);
        } finally {
            // Closing the Okio source also closes the input stream; each call opens a fresh
            // stream, so a repeated write starts from the first byte again.
            source.close();
        }
    }
}
