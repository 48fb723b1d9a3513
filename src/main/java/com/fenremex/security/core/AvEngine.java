/*
 * Wraps a native scanning library behind ScanEngine as one shared instance. getInstance creates it
 * on first use, unpacking a bundled default database into app storage if none exists there. It
 * loads the native engine against that directory whenever the engine is not loaded. Scans go to
 * native calls that return JSON, checked only for a boolean "result" field. Updates fetch version
 * info from a server, compare it with the native database version, download the new file, hand it
 * to the native side, and reload the engine.
 */
package com.fenremex.security.core;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.fenremex.security.exception.AvException;
import com.fenremex.security.util.PreferenceStore;

public class AvEngine implements ScanEngine, Serializable {
    /**
     * Transient, and replaced on every later getInstance call, so it refers to the most recent
     * caller.
     */
    private transient Context context;
    private String filesPath;

    /**
     * Set only after native initialize returns 0; unloadEngine clears it, and getInstance reloads
     * while it is false.
     */
    private boolean loaded = false;
    /**
     * Selects the update URL suffix and whether checkForUpdate stores a handler URL.
     */
    private boolean premium = false;

    // For Anti-Virus DB
    private String updateUrl = "https://cloud.updates.example/api/setting/123/100000/";

    static {
        // Loads the native library when the class initializes, before any native method can run.
        System.loadLibrary("engine");
    }

    /**
     * Created lazily by getInstance and shared by all callers.
     */
    private static AvEngine instance;

    private AvEngine(Context context) throws AvException {
        this.context = context;
        if ("PARTNER".equalsIgnoreCase("ZSO")) {
            premium = true;
        }

        // Appends "10" for premium and "8" otherwise to the base update URL.
        updateUrl += (premium ? "10" : "8");
        filesPath = context.getFilesDir().getPath();

        // The bundled copy is unpacked only when no database file exists, so an existing file is
        // never overwritten here.
        if (!new File(filesPath + File.separator + "zms.db").exists()) {
            copyDefaultDatabase();
        }

        if ("partner".equalsIgnoreCase("LICENSED")) {
            updateUrl = "https://dl9.updates.example:8089";
        }
    }

    public static AvEngine getInstance(Context context) throws AvException {
        // A later call replaces the stored Context, so the engine follows the latest caller.
        if (instance == null) {
            instance = new AvEngine(context);
        } else {
            instance.setContext(context);
        }

        // Also retries loading if an earlier initialize call failed.
        if (!instance.loaded) {
            instance.loadEngine();
        }

        return instance;
    }

    /*
     * Invoke initialize() function with a file path. Throw a new exception if failed.
     */
    private void loadEngine() throws AvException {
        // Any non-zero native return counts as failure, and loaded stays false.
        if (initialize(filesPath) != 0)
            throw new AvException("Engine couldn't be initialized.");
        loaded = true;
    }

    private void copyDefaultDatabase() throws AvException {
        AssetManager mgr = context.getAssets();
        InputStream src = null;
        FileOutputStream dest = null;

        try {
            src = mgr.open("zms.db");
            dest = new FileOutputStream(filesPath + File.separator + "zms.db");

            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[1024];
            int len;

            while ((len = src.read(buffer)) != -1) {
                dest.write(buffer, 0, len);
            }
        } catch (IOException e) {
            // Any open, read or write error becomes an AvException; both streams are closed in
            // finally either way.
            throw new AvException("Unpacking default database failed.");
        } finally {
            IOUtils.closeQuietly(src);
            IOUtils.closeQuietly(dest);
        }
    }

    /*
     * Native call that unloads the currently loaded engine.
     */
    private native int destroy();

    /*
     * Release the engine; throw a new exception if the native call fails.
     */
    private void unloadEngine() throws AvException {
        // A non-zero native return throws before loaded is cleared.
        if (destroy() != 0)
            throw new AvException("Couldn't destroy engine instance.");
        loaded = false;
    }

    /*
     * Local native calls. Prepare the engine for use, manage update operations,
     * scan operations and database version check.
     */

    private native int initialize(String dbLocation);

    private native String scan(String location);

    private native String scanCert(byte[] cert, boolean keyLogger);

    @Override
    public String scanJson(String path) throws AvException {
        String scanResults = scan(path);
        try {
            // Only checks that the native output is JSON with a boolean result field; the value
            // itself is ignored.
            new JSONObject(scanResults).getBoolean("result");
        } catch (JSONException jE) {
            throw new AvException("Couldn't parse scan results.");
        }

        return scanResults;
    }

    @Override
    public String scanCertificate(byte[] cert, boolean keyLogger) throws AvException {
        String scanResults = scanCert(cert, keyLogger);
        try {
            JSONObject scanResultsJson = new JSONObject(scanResults);

            // only check for the results in order to make sure the library can generate a result.
            scanResultsJson.getBoolean("result");
        } catch (JSONException jE) {
            throw new AvException("Couldn't parse scan results.");
        }

        return scanResults;
    }

    private native int updateDB(String location);

    private native int getDBVersion();

    @Override
    public void updateDatabase() throws AvException {
        StringBuilder updateLink = new StringBuilder();
        // Makes a fresh server request to get the download link, so availability is checked again
        // right before downloading.
        if (!checkForUpdate(updateLink)) {
            throw new AvException("No update available.");
        }

        File newZms = null;
        try {
            URL target = new URL(updateLink.toString());
            newZms = new File(filesPath + File.separator + "new.db");
            // Removes any earlier download so the copy below starts from an empty file.
            newZms.delete();

            // Uses 2000 ms for both the connect and read timeouts.
            FileUtils.copyURLToFile(target, newZms, 2000, 2000);

            if (updateDB(newZms.getAbsolutePath()) != 0)
                throw new AvException("Update failed because of an internal error.");

            // Restarts the native engine so it works from the updated database; if loadEngine
            // fails, loaded stays false and the next getInstance retries.
            unloadEngine();

            loadEngine();
        } catch (IOException e) {
            throw new AvException("Couldn't perform the update due to an I/O error.");
        }

    }

    /*
     * Asks the update server for the latest database version and writes its download link into updateLink.
     */

    @Override
    public boolean checkForUpdate(StringBuilder updateLink) throws AvException {
        URL url;
        URLConnection connection = null;
        InputStream in = null;
        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);

        try {
            url = new URL(this.updateUrl);
            connection = url.openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);

            in = connection.getInputStream();
            String json = IOUtils.toString(in);
            JSONObject object;


            object = new JSONObject(json);
            // The server sends "version" as a string; a value that is not numeric becomes an
            // AvException.
            int latestVersion = Integer.parseInt(object.getString("version"));

            if (premium) {
                preferenceStore.putString("handler_url", object.getString("handler_url"));
            }

            boolean updateAvailable = false;
            // The link is written before the version comparison, so callers receive it even when
            // no update is available.
            if (updateLink != null) {
                updateLink.delete(0, updateLink.length());
                updateLink.append(object.getString("link"));
            }

            // Example: server version 120 against local 118 gives true; equal versions give false.
            if (latestVersion > getDatabaseVersion()) {
                updateAvailable = true;
            }

            return updateAvailable;
        } catch (IOException ioException) {
            throw new AvException("Update failed because of an I/O error.");
        } catch (NumberFormatException e) {
            throw new AvException("Couldn't parse required update information.");
        } catch (JSONException e) {
            throw new AvException("Couldn't parse required update information.");
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    @Override
    public int getDatabaseVersion() {
        return getDBVersion();
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }
}
