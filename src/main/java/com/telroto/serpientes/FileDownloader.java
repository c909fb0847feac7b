/*
 * Each request runs on the worker thread and broadcasts DOWNLOADING, then PROGRESS at most every
 * 500 ms, then one of DOWNLOADED, CANCELLED or ERROR. Every broadcast is built by result, which
 * copies all of the request's extras, so each one carries FROM_URI and TO_PATH back. Failed and
 * cancelled downloads delete the target file. Once a connection is opened, it is disconnected in
 * every case.
 */
package com.telroto.serpientes;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP or HTTPS into TO_PATH and reports each step with a local broadcast
 * that carries the request's extras back.
 */
public class FileDownloader extends IntentService {
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    /** Set when the service is stopped; the download under way stops at its next block. */
    private volatile boolean cancelled;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String fromUri = intent.getStringExtra("com.telroto.serpientes.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.telroto.serpientes.extra.TO_PATH"));
        HttpURLConnection connection = null;

        // Sent before connecting, so receivers hear DOWNLOADING even for a request that fails at
        // once.
        send(result(intent, "DOWNLOADING"));

        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.telroto.serpientes.extra.ACCEPT_HEADER"));

            int code = connection.getResponseCode();

            // Any code outside 200 to 299 is thrown as an IOException, and the catch below turns
            // it into an ERROR broadcast with this message.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }

            String contentType = connection.getContentType();
            ArrayList<String> badTypes = intent.getStringArrayListExtra("com.telroto.serpientes.extra.UNACCEPTABLE_MIME_TYPES");

            if (contentType != null && badTypes != null) {
                for (String badType : badTypes) {
                    // Only the content type is lowercased, so the listed types must be lowercase;
                    // for example "Text/HTML; charset=UTF-8" matches "text/html" as a prefix.
                    if (contentType.toLowerCase().startsWith(badType)) {
                        throw new IOException("Unacceptable type " + contentType + ": " + fromUri);
                    }
                }
            }

            // getContentLength gives -1 when the server sends no length, and TOTAL_BYTES then
            // carries -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 makes the first block always send PROGRESS; with blocks every 100 ms
            // after that, about every fifth one sends.
            long lastProgressTime = 0;
            byte[] buffer = new byte[8192];
            InputStream input = connection.getInputStream();
            // Opening the stream creates TO_PATH or truncates it.
            OutputStream output = new FileOutputStream(file);

            try {
                int count;

                // cancelled is checked before each read, so a stop is noticed once the current
                // block has been written.
                while (!cancelled && (count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    progressBytes += count;

                    if (System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgressTime = System.currentTimeMillis();
                        send(result(intent, "PROGRESS")
                                .putExtra("com.telroto.serpientes.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.telroto.serpientes.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                output.close();
                input.close();
            }

            // The partial file is deleted before CANCELLED goes out.
            if (cancelled) {
                file.delete();
                send(result(intent, "CANCELLED"));

            } else {
                send(result(intent, "DOWNLOADED"));
            }

        } catch (IOException e) {
            // Also removes a file left half-written when the stream fails mid-way, and
            // ERROR_MESSAGE carries the exception's message.
            file.delete();
            send(result(intent, "ERROR")
                    .putExtra("com.telroto.serpientes.extra.ERROR_MESSAGE", e.getMessage()));

        } finally {
            // connection stays null when the URL or openConnection throws.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The broadcast for an event, with the request's extras. */
    private Intent result(Intent request, String event) {
        return new Intent()
            .setAction("com.telroto.serpientes.FileDownloader.broadcast." + event)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
