/*
 * Downloads a list of server files on a background AsyncTask into the private storage directory,
 * skipping each file whose local size already equals its server size and unpacking files whose
 * name contains ".zip" after they are downloaded. onPreExecute creates one progress sub monitor
 * per file, keyed by file name, and the worker loop looks each one up by that name. Progress
 * travels as MonitorUpdate objects through publishProgress, so one progress channel can drive many
 * monitors. The outcome is stored per storage key in SettingsPreference. When the task finishes,
 * the callback runs, every monitor is marked done and any IOException is shown in an alert.
 */
package com.caltelin.tabgame.client;

import android.os.AsyncTask;
import android.util.Log;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.client.monitor.CancelHandler;
import com.caltelin.tabgame.client.monitor.IndicatorMonitor;
import com.caltelin.tabgame.client.monitor.TaskMonitor;
import com.caltelin.tabgame.interfaces.IServerFile;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.system.ActivityUtil;
import com.caltelin.tabgame.system.StorageUtil;
import com.caltelin.tabgame.system.Unzip;
import com.caltelin.tabgame.system.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;

/**
 * Downloads all server files passed to download downloadAsync
 * 
 */
public class FileDownloadClient {
    private static final String LOG_TAG = FileDownloadClient.class.getName();
    private static String defaultZipName = "event.zip";

    /**
     * Returns at once, because the work runs on the task's thread. serverFiles must not be null,
     * since its size is logged here; finished_callback may be null.
     */
    public void downloadAsync(final List<IServerFile> serverFiles, String storageKey, MyEvent finished_callback) {
        Log.d(LOG_TAG, "start downloading " + serverFiles.size() + " in background.");
        new AsynchCaller(serverFiles, storageKey, finished_callback).execute();
    }

    static class AsynchCaller extends AsyncTask<Object, MonitorUpdate, Boolean> implements CancelHandler {
        private static final String LOG_TAG = AsynchCaller.class.getName();
        /**
         * Keyed by file name, so two server files with the same name share one entry, and the
         * later monitor replaces the earlier one.
         */
        private HashMap<String, TaskMonitor> monitors = new HashMap<String, TaskMonitor>();
        private final List<IServerFile> serverFiles;
        private String storageKey = "";
        private MyEvent finished_callback;
        /**
         * Set only for an IOException; onPostExecute alerts only when this is non-null.
         */
        private IOException exception;

        public AsynchCaller(final List<IServerFile> serverFiles, String storageKey, MyEvent finished_callback) {
            this.serverFiles = serverFiles;
            this.storageKey = storageKey;
            this.finished_callback = finished_callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // create a new sub monitor for each file
            for (IServerFile serverFile : this.serverFiles) {
                String message = null;

                // The message stays null when there is no current activity. Each monitor's total
                // work is the file size, which matches the running byte count reported during the
                // download.
                if (ActivityUtil.getCurrentActivity() != null)
                    message = ActivityUtil.getCurrentActivity().getString(R.string.usecase_load_message_appevent_geteventfiles);

                // control the progress of downloading the file
                monitors.put(serverFile.getFileName(), IndicatorMonitor.getInstance()
                        .createNewSubMonitor(Math.round(serverFile.getFileSize()), this, message));
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Log.v(LOG_TAG, "running");
            try {
                // Stored as the event directory before any file is fetched, so it is saved even if
                // a later download fails.
                final String frameworkDir = StorageUtil.getPrivateDir(false);
                SettingsPreference.setEventDirectory(frameworkDir);

                boolean isDownload = true;

                for (IServerFile sFile : serverFiles) {
                    // A cancel is noticed only here and before unpacking, that is between files,
                    // never in the middle of a download.
                    if (isCancelled())
                        return false;

                    TaskMonitor pm = monitors.get(sFile.getFileName());
                    // False when the sizes already match, so an unchanged zip is neither
                    // downloaded nor unpacked again.
                    isDownload = downloadFromUrl(sFile, pm, frameworkDir);

                    if (isDownload) {

                        // Matches ".zip" anywhere in the name, not only as the extension.
                        if (sFile.getFileName().contains(".zip")) {

                            if (isCancelled())
                                return false;

                            // A sub monitor of the file's monitor, with four units of work for the
                            // unpack steps reported below.
                            TaskMonitor unzipMonitor = pm.createNewSubMonitor(4, this, "unpacking " + sFile.getFileName());

                            publishProgress(new MonitorUpdate(unzipMonitor, 1));

                            String fileName = sFile.getFileName();
                            String destPath = frameworkDir + sFile.getFileDir();

                            File dest = new File(destPath);
                            if (!dest.exists())
                                dest.mkdirs();

                            publishProgress(new MonitorUpdate(unzipMonitor, 2));

                            // Builds the same path that downloadFromUrl wrote to, and unpacks into
                            // that file's own folder.
                            String zip = dest + File.separator + fileName;
                            String unzipLocation = dest + File.separator;
                            Log.v(LOG_TAG, "unzip File: " + "unzip(" + zip + ", " + unzipLocation + ")");
                            final Unzip unZip = new Unzip(zip, unzipLocation);

                            publishProgress(new MonitorUpdate(unzipMonitor, 3));
                            unZip.unpack();

                            publishProgress(new MonitorUpdate(unzipMonitor, 1000));
                        }

                    }

                }

                // downloading the files ended without an exception. Hence
                // the files are sent correctly
                SettingsPreference.setFilesDownloadCorrect(storageKey, true);
                
            } catch (IOException e) {
                // IF and only if a error appear the correct files must be re->downloaded
                SettingsPreference.setFilesDownloadCorrect(storageKey, false);

                // Skipped files count as correct, because only an exception reaches this branch or
                // the one below.
                Log.e(LOG_TAG, "", e);
                this.exception = e;
            } catch (Exception e) {
                // Other exceptions also mark the files as incorrect, but they leave exception
                // null, so no alert is shown.
                Log.e(LOG_TAG, "Some strange exception happend.", e);
                SettingsPreference.setFilesDownloadCorrect(storageKey, false);
            }

            return null;
        }

        /**
         * Downloads the file from the given url
         * 
         * @param serverFile
         *            the server file to download
         * @param monitor
         *            the monitor of this download
         * @param frameworkDir
         *            the path to where to store the file
         * @return true if a download was performed, false if the local file
         *         size equaled the file size on the server
         * @throws IOException
         */
        private boolean downloadFromUrl(IServerFile serverFile, TaskMonitor monitor, String frameworkDir) throws IOException {
            // A malformed URL throws MalformedURLException, which is an IOException, so it fails
            // the whole batch like a failed download.
            URL url = new URL(serverFile.getFileUrl());

            String fileName = serverFile.getFileName();
            String destPath = frameworkDir + serverFile.getFileDir();
            File destFile = new File(destPath + File.separator + fileName);

            if (fileName.contains(".zip")) {
                destFile = new File(destPath + File.separator + fileName);
            }

            File destDir = new File(destPath);
            // Both checks run before any directory or file is created, so a ".." in the file's
            // directory or name makes the download fail with an IOException instead of writing
            // outside frameworkDir.
            ensureInsideDir(destDir, frameworkDir);
            ensureInsideDir(destFile, frameworkDir);
            if (!destDir.exists())
                destDir.mkdirs();

            // The new empty file has length 0, so a server file of size 0 counts as already
            // present and is skipped.
            if (!destFile.exists()) {
                destFile.createNewFile();
            }

            long localFileSize = destFile.length();
            long serverFileSize = serverFile.getFileSize();

            // check if the file in the folder has the same size as the file
            // to download. If the size are equal skip the file
            if (localFileSize == serverFile.getFileSize()) {
                Log.d(LOG_TAG, "skip file: " + destFile + " (" + serverFileSize + "  bytes)");
                return false;
            }

            Log.d(LOG_TAG, "download file '" + destFile + "' because locale size (" + localFileSize + " bytes) differs from server size (" + serverFileSize
                    + " bytes)");

            URLConnection ucon = url.openConnection();
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            // A running total of bytes, in the same unit as the monitor's total work.
            int counter = 0;
            int loops = 0;
            // getContentLength returns -1 when the server sends no length; here the value appears
            // only in the log.
            int totalSize = ucon.getContentLength();
            Log.d(LOG_TAG, "download size: " + totalSize);
            byte[] buf = new byte[4096];
            int bytesRead = 0;

            // FileOutputStream truncates the existing file, so a partial earlier copy of a
            // different size is rewritten from the start.
            OutputStream output = new BufferedOutputStream(new FileOutputStream(destFile));
            try {

                while ((bytesRead = bis.read(buf)) != -1) {

                    counter += bytesRead;
                    // With reads of up to 4096 bytes, progress is published at most about every
                    // 400 KB, and it carries the running total, not the size of the last read.
                    loops++;
                    // report the progress every 100 reads
                    if (loops % 100 == 0) {
                        publishProgress(new MonitorUpdate(monitor, counter));
                        Log.d(LOG_TAG, "downloading : " + counter + " of " + totalSize);
                    }

                    output.write(buf, 0, bytesRead);
                    output.flush();
                }

                output.flush();

                return true;
            } finally {
                // The nested finally closes the input stream even if closing the output stream
                // throws.
                try {
                    output.close();
                } finally {
                    bis.close();
                }
            }
        }

        /**
         * Makes sure the given file lies within the given base directory.
         */
        private static void ensureInsideDir(File file, String baseDir) throws IOException {
            String base = new File(baseDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            // A separator is added to the prefix so that a sibling such as "/data/files2" does not
            // pass as lying inside "/data/files". A path equal to the base itself is accepted.
            String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!path.equals(base) && !path.startsWith(basePrefix)) {
                throw new IOException("File '" + file + "' is not inside '" + baseDir + "'");
            }
        }

        @Override
        protected void onProgressUpdate(MonitorUpdate... progress) {
            super.onProgressUpdate(progress);

            // Each publishProgress call in this class passes exactly one update, so the first
            // element is the whole update.
            MonitorUpdate monitorUpdate = progress[0];
            monitorUpdate.getMonitor().worked(monitorUpdate.getWorkDone());
        }

        @Override
        protected void onCancelled() {
            Log.w(LOG_TAG, "downloading files has been cancelled");

            // loop over all sub monitors and cancel them
            for (TaskMonitor monitor : this.monitors.values()) {
                // AsyncTask runs onCancelled instead of onPostExecute after a cancel, so the
                // finished callback is not called on this path.
                monitor.cancel();
            }

            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The callback runs before the monitors are marked done and before any error alert.
            if (this.finished_callback != null) {
                this.finished_callback.call();
            }

            // loop over all sub monitors and mark them as done
            for (TaskMonitor monitor : this.monitors.values()) {
                monitor.done();
            }

            if (exception != null) {
                Util.showErrorAlert(exception);
            }
        }

        @Override
        public void doCancel() {
            Log.d(LOG_TAG, "user cancel task");
            // cancel(true) marks the task cancelled and interrupts its thread. The download loop
            // itself only stops at its isCancelled checks.
            cancel(true);
        }
    }

    /**
     * Pairs a monitor with a work value, so that updates for different files and unpack steps can
     * share the task's single progress type.
     */
    private static class MonitorUpdate {
        private final TaskMonitor monitor;
        private final int workDone;

        public MonitorUpdate(final TaskMonitor monitor, final int workDone) {
            this.monitor = monitor;
            this.workDone = workDone;
        }

        public TaskMonitor getMonitor() {
            return monitor;
        }

        public int getWorkDone() {
            return workDone;
        }
    }

}
