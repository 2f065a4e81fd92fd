/*
 * Downloads a new app package and opens the system installer for it. doInBackground streams the
 * body at the first URL into update.apk in the cache directory and returns null on a non-200 code
 * or an I/O error. onPostExecute, on the main thread, either reports failure or wraps the file in
 * a FileProvider content Uri and starts the installer. setContext has to be called before execute,
 * since both steps use the activity and the listener.
 */
package ru.drarira.vksecrets.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.drarira.vksecrets.loging.L;

/**
 * Downloads a new version of the app from a URL into the app's cache and hands the file to the
 * package installer; OnUpdateListener hears complete() once the installer is started, or
 * failure() when the download fails.
 */
public class UpdateApp extends AsyncTask<String, Void, File> {

    public interface OnUpdateListener {
        void failure();

        void complete();
    }

    /**
     * A fixed name, so each download overwrites the previous file.
     */
    public static final String FILE_NAME = "update.apk";

    private Activity activity;
    private OnUpdateListener onUpdateListener;

    public void setContext(Activity activity, OnUpdateListener onUpdateListener) {
        this.activity = activity;
        this.onUpdateListener = onUpdateListener;
    }

    @Override
    protected File doInBackground(String... urls) {
        File file = new File(activity.getCacheDir(), FILE_NAME);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                // Any code other than 200 returns null before a file is opened, so failure()
                // follows.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    L.d("update response code = " + connection.getResponseCode());
                    return null;
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            L.d("update downloaded, size = " + file.length());
            return file;
        } catch (IOException e) {
            L.d("update download failed: " + e);
            // A partly written file is deleted so a broken package is not left behind.
            file.delete();
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (file == null) {
            onUpdateListener.failure();
            return;
        }
        // The authority is the package name plus .fileprovider, and that provider has to expose
        // the cache directory for this call to succeed.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK together with the read grant lets the installer activity open the content Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
        // complete() means the installer was started, not that the package was installed.
        onUpdateListener.complete();
    }
}
