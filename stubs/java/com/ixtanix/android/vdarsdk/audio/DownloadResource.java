// Stand-in for the AR SDK's audio DownloadResource (its closed native engine is not here): downloads a URL into a folder and file name, then tells the listener.
package com.ixtanix.android.vdarsdk.audio;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DownloadResource extends AsyncTask<String, Void, Void> {
    private final AsyncTaskListener listener;
    private final String dir, name;

    public DownloadResource(AsyncTaskListener listener, String dir, String name) {
        this.listener = listener; this.dir = dir; this.name = name;
    }

    @Override
    protected Void doInBackground(String... urls) {
        new File(dir).mkdirs();
        try (InputStream in = new URL(urls[0]).openStream(); OutputStream out = new FileOutputStream(new File(dir, name))) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (Exception e) {
            Log.e("DownloadResource", "Download of " + urls[0] + " failed", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) { listener.onTaskCompleted(); }
}
