/*
 * Turns an incoming share into one JSON object holding the shared text, the subject, local copies
 * of the shared streams and a count of streams that were not copied. isShare picks out SEND and
 * SEND_MULTIPLE intents, and read gathers the stream URIs. read then passes each URI to copy,
 * which writes it under cache/shared and describes the copy. clear empties that same directory.
 */
package ru.lorbebex.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Content shared into the app from another app (ACTION_SEND / SEND_MULTIPLE).
 *
 * Shared streams are copied into our own cache directory, and their local paths are
 * handed to the web app together with the shared text and subject.
 */
final class ShareIntake {

    private static final String TAG = "BroShare";
    /**
     * Limits the number of files copied per share. Only successful copies count toward it, so a
     * failed stream does not use up a slot.
     */
    private static final int MAX_FILES = 10;
    /**
     * 50 MiB, which is 52,428,800 bytes. It is checked against both the size the provider reports
     * and the bytes actually read.
     */
    private static final long MAX_BYTES = 50L * 1024 * 1024;

    static boolean isShare(Intent intent) {
        // A null intent is not a share.
        if (intent == null) return false;
        String action = intent.getAction();
        return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
    }

    /**
     * The intent must be non-null. A URI that fails is counted in "skipped" and never aborts the
     * others.
     */
    static JSObject read(Context ctx, Intent intent) {
        JSObject out = new JSObject();
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        // Missing extras become empty strings, so "text" and "subject" are always present.
        out.put("text", text == null ? "" : text.toString());
        out.put("subject", subject == null ? "" : subject);

        // Collect the shared stream URIs (one for SEND, a list for SEND_MULTIPLE).
        List<Uri> sources = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            // API 33 and later use the type-safe getter; older releases fall back to the
            // deprecated untyped overload.
            ArrayList<Uri> uris = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)
                    : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null) sources.addAll(uris);
        } else {
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                    : intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) sources.add(uri);
        }

        JSArray files = new JSArray();
        File dir = new File(ctx.getCacheDir(), "shared");
        // The result is ignored. If the directory can't be made, the FileOutputStream in copy
        // throws, and that URI is counted as skipped.
        dir.mkdirs();
        int skipped = 0;
        for (Uri uri : sources) {
            // For example, with 13 URIs that all copy, the first 10 are copied and the last 3 are
            // counted as skipped without being opened.
            if (files.length() >= MAX_FILES) {
                skipped++;
                continue;
            }
            try {
                JSObject file = copy(ctx, uri, dir);
                if (file != null) {
                    files.put(file);
                } else {
                    skipped++;
                }
            } catch (Exception e) {
                Log.w(TAG, "copy failed", e);
                skipped++;
            }
        }
        out.put("files", files);
        out.put("skipped", skipped);
        return out;
    }

    /**
     * Returns null to mean "skip this URI". I/O failures surface as exceptions, which read
     * catches.
     */
    private static JSObject copy(Context ctx, Uri uri, File dir) throws Exception {
        // file:// URIs are skipped rather than read.
        if ("file".equals(uri.getScheme())) return null;

        ContentResolver cr = ctx.getContentResolver();
        // These defaults apply when the provider returns no row or lacks a column. The value -1
        // means the size is unknown.
        String name = "file";
        long size = -1;
        try (Cursor cursor = cr.query(uri, new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE },
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int ni = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int si = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (ni >= 0 && !cursor.isNull(ni)) name = cursor.getString(ni);
                if (si >= 0 && !cursor.isNull(si)) size = cursor.getLong(si);
            }
        }
        // Only a reported size above the limit rejects early. An unknown size goes on to the byte
        // count in the copy loop.
        if (size > MAX_BYTES) return null;

        String mime = cr.getType(uri);
        // Any character other than a letter, digit, dot, underscore, space or hyphen becomes "_".
        // For example, "a/b:c.pdf" becomes "a_b_c.pdf", so no path separator survives.
        String safe = name.replaceAll("[^\\p{L}\\p{N}._ -]", "_");
        // Keeps the last 80 characters so the extension survives. A 100-character name loses its
        // first 20.
        if (safe.length() > 80) safe = safe.substring(safe.length() - 80);
        // The random prefix keeps two shares with the same name from overwriting each other.
        File out = new File(dir, UUID.randomUUID() + "-" + safe);

        long copied = 0;
        try (InputStream in = cr.openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
            if (in == null) return null;
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                copied += n;
                // The limit is checked before writing, so the file never exceeds it. The partial
                // copy is deleted.
                if (copied > MAX_BYTES) {
                    os.close();
                    out.delete();
                    return null;
                }
                os.write(buf, 0, n);
            }
        }

        JSObject result = new JSObject();
        result.put("path", out.getAbsolutePath());
        // The original display name, while "path" carries the sanitised one.
        result.put("name", name);
        result.put("mime", mime == null ? "application/octet-stream" : mime);
        // The number of bytes actually copied, not the size the provider reported.
        result.put("size", copied);
        return result;
    }

    /** Drop previously shared copies. */
    static void clear(Context ctx) {
        File dir = new File(ctx.getCacheDir(), "shared");
        // Null when the directory doesn't exist. Only its direct children are deleted.
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) f.delete();
    }
}
