package ru.lorbebex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.getcapacitor.Bridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Web panel updates without an APK: download a zip from get.webpanel.example, verify its
 * SHA-256, unpack it to filesDir/web/v-<version> and point Capacitor at it via serverBasePath.
 *
 * A freshly installed version runs in trial mode until confirm() is called. A second start
 * of the trial version without confirmation rolls back to the builtin assets
 * (serverBasePath cleared) and remembers the version as bad.
 */
final class WebUpdate {

    /**
     * Time in milliseconds, 15 s, within which a trial version is expected to call confirm().
     */
    static final long CONFIRM_TIMEOUT_MS = 15_000;

    private static final String TAG = "BroWeb";
    private static final String PREFS = "bro_web";
    // Capacitor's WebView settings, holding "serverBasePath".
    private static final String CAP_PREFS = "CapWebViewSettings";
    private static final String ALLOWED_HOST = "get.webpanel.example";
    /**
     * Downloads over 30 MiB (31,457,280 bytes) are aborted while streaming.
     */
    private static final long MAX_BYTES = 30L * 1024 * 1024;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static SharedPreferences capPrefs(Context ctx) {
        return ctx.getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE);
    }

    static File root(Context ctx) {
        return new File(ctx.getFilesDir(), "web");
    }

    /** Download, verify and unpack. Blocking — call from a background thread. Installed version becomes active after restart. */
    static void install(Context ctx, String urlStr, String sha256, String version) throws Exception {
        URL url = new URL(urlStr);
        if (!"https".equals(url.getProtocol()) || !ALLOWED_HOST.equals(url.getHost())) {
            throw new SecurityException("bad host");
        }
        // Limits the version to 1 to 40 characters from this set, so "/" and ".." path segments
        // cannot reach the v-/tmp- directory names.
        if (!version.matches("[0-9A-Za-z.+-]{1,40}")) throw new SecurityException("bad version");
        // A version that was rolled back once is refused permanently by this device.
        if (prefs(ctx).getBoolean("bad:" + version, false)) {
            throw new IllegalStateException("version rolled back before");
        }

        File base = root(ctx);
        base.mkdirs();
        File tmp = new File(base, "download.zip");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(20_000);
        conn.setReadTimeout(60_000);
        // A redirect could lead to another host, which would bypass the host check above.
        conn.setInstanceFollowRedirects(false); // https without redirects — we check the host by hand
        try (InputStream in = conn.getInputStream();
             OutputStream out = new FileOutputStream(tmp)) {
            // Reading the response code after opening the stream; an HTTP error status normally
            // makes getInputStream throw before this.
            if (conn.getResponseCode() != 200) {
                throw new IllegalStateException("http " + conn.getResponseCode());
            }
            byte[] buf = new byte[65536];
            long total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                // Stops as soon as the running total passes the limit, without buffering the whole
                // body first.
                if (total > MAX_BYTES) throw new IllegalStateException("too big");
                digest.update(buf, 0, n);
                out.write(buf, 0, n);
            }
        } finally {
            conn.disconnect();
        }

        // Lowercase hex, 64 characters; the comparison below also accepts an uppercase expected
        // value.
        String got = hex(digest.digest());
        // The download is only installed if it matches the expected SHA-256.
        if (!got.equalsIgnoreCase(sha256)) {
            tmp.delete();
            throw new SecurityException("sha256 mismatch");
        }

        File target = new File(base, "v-" + version);
        File staging = new File(base, "tmp-" + version);
        // Unpacks into a separate staging directory so a failed unpack never leaves a half-written
        // v-<version> that could be activated.
        deleteTree(staging);
        staging.mkdirs();
        unpack(tmp, staging);
        tmp.delete();

        // The zip must have index.html at its root, not inside a subfolder.
        if (!new File(staging, "index.html").isFile()) {
            deleteTree(staging);
            throw new IllegalStateException("no index.html");
        }
        deleteTree(target);
        // The rename replaces the target only after it was deleted; if the rename fails, the old
        // target is already gone.
        if (!staging.renameTo(target)) throw new IllegalStateException("rename failed");

        // Switches Capacitor's base path immediately; the change takes effect on the next start.
        beginTrial(ctx, target, version);
        Log.i(TAG, "installed " + version + ", active after restart");
    }

    /**
     * On every activity start: counts starts of the unconfirmed trial version. If the trial
     * was already started once without confirmation, it is rolled back.
     * @return true if trial mode is active.
     */
    static boolean checkTrialOnBoot(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String trial = p.getString("trial", null);
        if (trial == null) return false;

        // The trial is ignored if the base path no longer points to it, for example after a
        // rollback or a different install.
        if (!trial.equals(capPrefs(ctx).getString("serverBasePath", ""))) {
            // Trial is no longer the active base path — a stale flag, dropping it.
            p.edit().remove("trial").remove("trialVersion").remove("boots").apply();
            return false;
        }
        int boots = p.getInt("boots", 0);
        // The first start sets boots to 1; a second start before confirm() triggers the rollback.
        if (boots >= 1) {
            rollback(ctx, null);
            return false;
        }
        p.edit().putInt("boots", boots + 1).apply();
        return true;
    }

    /** Confirm the trial version and remove all other versions. */
    static void confirm(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String trial = p.getString("trial", null);
        if (trial == null) return;
        p.edit().remove("trial").remove("trialVersion").remove("boots").apply();
        // Previous versions are no longer needed.
        File[] dirs = root(ctx).listFiles();
        if (dirs != null) for (File d : dirs) {
            // The trial directory is compared by absolute path, so every other entry under web/ is
            // deleted, staging leftovers included.
            if (!d.getAbsolutePath().equals(trial)) deleteTree(d);
        }
        Log.i(TAG, "confirmed " + trial);
    }

    /** Roll back everything to builtin assets. With a non-null bridge the WebView is reloaded from them. */
    static void rollback(Context ctx, Bridge bridge) {
        SharedPreferences p = prefs(ctx);
        String version = p.getString("trialVersion", null);
        SharedPreferences.Editor e = p.edit().remove("trial").remove("trialVersion").remove("boots");
        if (version != null) e.putBoolean("bad:" + version, true);
        e.apply();

        // An empty serverBasePath makes activeVersion() return null, meaning the builtin assets
        // are used.
        capPrefs(ctx).edit().putString("serverBasePath", "").apply();
        Log.w(TAG, "rolled back " + version);

        if (bridge != null) {
            // WebView calls must run on the main thread.
            bridge.executeOnMainThread(() -> {
                bridge.setServerAssetPath("public");
                bridge.reload();
            });
        }
    }

    /** Unpack zip with zip-slip protection. */
    static void unpack(File zip, File destDir) throws Exception {
        String canon = destDir.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buf = new byte[65536];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                // The trailing separator in canon prevents a sibling such as "tmp-1x" from passing
                // the prefix check for "tmp-1".
                if (!out.getCanonicalPath().startsWith(canon)) {
                    throw new SecurityException("zip slip: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Zips may omit directory entries, so the parent directory is created for
                    // every file.
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        int n;
                        while ((n = zin.read(buf)) > 0) os.write(buf, 0, n);
                    }
                }
            }
        }
    }

    static void beginTrial(Context ctx, File dir, String version) {
        // The base path is written before the trial flags; checkTrialOnBoot compares the two.
        capPrefs(ctx).edit().putString("serverBasePath", dir.getAbsolutePath()).apply();
        prefs(ctx).edit()
            .putString("trial", dir.getAbsolutePath())
            .putString("trialVersion", version)
            .putInt("boots", 0)
            .apply();
    }

    static boolean isBad(Context ctx, String version) {
        return prefs(ctx).getBoolean("bad:" + version, false);
    }

    /** Version of the active web update, or null while the builtin assets are running. */
    static String activeVersion(Context ctx) {
        String base = capPrefs(ctx).getString("serverBasePath", "");
        if (base == null || base.isEmpty()) return null;
        // Returns null if the active directory was not named with the v- prefix.
        String name = new File(base).getName(); // v-<version>
        return name.startsWith("v-") ? name.substring(2) : null;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Deletes children before their parent because File.delete() fails on a non-empty directory.
     */
    static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
