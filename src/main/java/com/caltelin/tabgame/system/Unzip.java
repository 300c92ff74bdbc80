package com.caltelin.tabgame.system;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzip data.
 */
public class Unzip {
    /**
     * The LOG TAG.
     */
    private static final String LOG_TAG = "caltelin.Unzip";

    /**
     * Source file.
     */
    private String mSource;
    /**
     * Destination directory.
     */
    private String mDestination;

    /**
     * Constructor to unpack Source to Destination.
     *
     * @param source Source file.
     * @param dest   Destination directory.
     */
    public Unzip(String source, String dest) {
        mSource = source;
        mDestination = dest;

        // create the parent destination directory, if it does not exists already.
        makeDirIfNotExistent("");
    }

    /**
     * Tries to make a directory, if it does not exist already.
     *
     * @param dir directory path.
     */
    private void makeDirIfNotExistent(final String dir) {
        File folder = new File(mDestination + dir);
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
    }

    /**
     * Checks whether an entry name resolves to a location inside the destination directory.
     *
     * @param name entry name.
     * @return true if the entry stays inside the destination directory.
     * @throws IOException if a canonical path cannot be resolved.
     */
    private boolean isInsideDestination(final String name) throws IOException {
        File base = new File(mDestination.length() == 0 ? "." : mDestination).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return target.equals(base) || target.getPath().startsWith(basePath);
    }

    /**
     * Unpack the ZIP file.
     *
     * @throws IOException if the archive cannot be read or a file cannot be written.
     */
    public void unpack() throws IOException {
        // temp variables
        ZipEntry ze;
        ZipFile zip = null;
        int count = 0;
        FileInputStream source = null;
        StringBuilder logBuilder = new StringBuilder();

        try {
            Log.v(LOG_TAG, mSource);
            source = new FileInputStream(mSource);
            zip = new ZipFile(mSource);

            // load all files contained in the zip
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ze = e.nextElement();
                if (!isInsideDestination(ze.getName())) {
                    Log.w(LOG_TAG, "entry: " + ze.getName() + " is outside of the destination directory");
                    continue;
                }
                // try to fix file paths ones
                int fileSeparatorIndex = ze.getName().lastIndexOf(File.separator);
                if (fileSeparatorIndex != -1) {
                    String newRoot = ze.getName().substring(0, fileSeparatorIndex);
                    makeDirIfNotExistent(newRoot);
                    String directory = mDestination + newRoot;
                    if (!(new File(directory)).exists()) {
                        Log.w(LOG_TAG, "directory: " + directory + " does not exists");
                    } else {
                        Log.i(LOG_TAG, "directory: " + directory + " is allright");
                    }
                }

                // log for all the unpacked files.
                Log.v(LOG_TAG, count + ": " + mDestination + ze.getName());

                count++;
                logBuilder.append("\n");
                logBuilder.append(ze.getName());

                // if it is a directory, create only the new directory
                if (ze.isDirectory()) {
                    makeDirIfNotExistent(ze.getName());
                } else {
                    // else create a new file
                    File destFile = new File(mDestination, ze.getName());
                    InputStream in = zip.getInputStream(ze);
                    BufferedOutputStream out =
                            new BufferedOutputStream(new FileOutputStream(destFile));

                    // Transfer bytes from the ZIP file to the output file
                    try {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = in.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesRead);
                        }

                    } finally {
                        // close reader and writer for new file created.
                        in.close();
                        out.close();
                    }
                }
            }
            source.close();
        } catch (Exception e) {
            logBuilder.append("\t error while unpacking: " + e.getCause());
            Log.e(LOG_TAG, "", e);
            throw e;

        } finally {
            // log for all unpacked file count.
            Log.v(LOG_TAG, count + " Files unpacked\n");
            if (source != null) {
                try {
                    source.close();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "", e);
                }
            }
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "", e);
                }
            }
        }
    }
}
