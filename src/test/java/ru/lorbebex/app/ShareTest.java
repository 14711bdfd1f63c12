package ru.lorbebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** The app that shares: content://sharing/<name> is a 5-byte text file with that name. */
    public static class Sharing extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            // Size 5 matches the five bytes of hello written by openFile.
            c.addRow(new Object[] { u.getLastPathSegment(), 5 });
            return c;
        }
        @Override public String getType(Uri u) { return "text/plain"; }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) {
            try {
                // A fresh temporary file on each open, so every copy reads the same five bytes.
                File f = File.createTempFile("share", ".txt");
                Files.write(f.toPath(), "hello".getBytes());
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static Intent share(String action) {
        Robolectric.setupContentProvider(Sharing.class, "sharing");
        return new Intent(action).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    @Test public void sharedTextAndFileReachThePanel() throws Exception {
        // Cold start with the share intent. The listener is added only afterwards and still gets
        // the event, because the event was kept.
        Panel panel = new Panel(share(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "смотри").putExtra(Intent.EXTRA_SUBJECT, "тема")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://sharing/note.txt")));
        JSONObject data = panel.await(panel.listen("share"), 1).get(0).getJSONObject("data");
        assertEquals("смотри", data.getString("text"));
        assertEquals("тема", data.getString("subject"));
        JSONObject file = data.getJSONArray("files").getJSONObject(0);
        assertEquals("note.txt", file.getString("name"));
        assertEquals("text/plain", file.getString("mime"));
        assertEquals(5, file.getLong("size"));
        // The path points at a copy the app can read directly.
        assertEquals("hello", new String(Files.readAllBytes(new File(file.getString("path")).toPath())));

        assertTrue(panel.call("clearShared", "{}").getBoolean("success"));
        // After clearShared the shared folder still exists but holds no files.
        assertEquals(0, new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared").list().length);
    }

    @Test public void broughtBackWithManyStreamsCopiesTenAndSkipsFileUris() throws Exception {
        Panel panel = Panel.start();
        String listener = panel.listen("share");
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(Uri.parse("file:///sdcard/secret.txt"));
        // One file URI plus twelve content URIs, thirteen streams in all.
        for (int i = 0; i < 12; i++) streams.add(Uri.parse("content://sharing/f" + i));
        // newIntent reaches the plugin through handleOnNewIntent, as bringing the running app back
        // does.
        panel.controller.newIntent(share(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        JSONObject data = panel.await(listener, 1).get(0).getJSONObject("data");
        JSONArray files = data.getJSONArray("files");
        // Only ten of the twelve content URIs are copied, in order from f0.
        assertEquals(10, files.length());
        assertEquals("f0", files.getJSONObject(0).getString("name"));
        // 13 streams minus 10 copied gives 3 skipped: the file URI and f10 and f11.
        assertEquals(3, data.getInt("skipped"));
        // With no EXTRA_TEXT the text is an empty string, not a missing key.
        assertEquals("", data.getString("text"));
    }
}
