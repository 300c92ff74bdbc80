package com.caltelin.tabgame.system;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.caltelin.tabgame.exceptions.NoSDCardException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class StorageUtil {

  /** the log tag. */
  private static final String LOG_TAG = StorageUtil.class.getName();
  private static final String DIR_NAME = "tabgame";

    /**
     * Returns the private "tabgame" directory with a trailing separator. For example, dir "<d>"
     * gives "<d>/", or "file:<d>/" when file is true. This overload takes the current activity as
     * its context.
     */
    public static String getPrivateDir(boolean file) {
        File dir = ActivityUtil.getCurrentActivity().getDir(DIR_NAME, Context.MODE_PRIVATE);
        // If getDir yields null, the result is "" or "file:".
        String dirS = "";
        if (dir != null) {
            dirS = dir.getAbsolutePath().toString() + File.separator;
        }
        return file?"file:"+dirS:dirS;
    }

    public static String getPrivateDir(boolean file, Context context) {
        File dir = context.getDir(DIR_NAME, Context.MODE_PRIVATE);
        String dirS = "";
        if (dir != null) {
            dirS = dir.getAbsolutePath().toString() + File.separator;
        }
        return file?"file:"+dirS:dirS;
    }

    public enum StorageAccess {
        storageWritable, storageAvailable, storageNotAvailable
    }

    /**
     * Helper method to check whether user is allowed to write (or at least read) data to external storage space.
     * <p/>
     * Be sure to include permission {@code <uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE" />} within AndroidManifest.
     */
    public static StorageAccess checkStorageAvailability() {
        String state = Environment.getExternalStorageState();

        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        // Only MEDIA_MOUNTED counts as writable. MEDIA_MOUNTED_READ_ONLY counts as readable, and
        // every other state as unavailable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            return StorageAccess.storageWritable;
        } else if (mExternalStorageAvailable) {
            return StorageAccess.storageAvailable;
        } else {
            return StorageAccess.storageNotAvailable;
        }
    }

    /**
     * Check whether user is allowed to write (or at least read) data to external storage space and get directory path.
     * <p/>
     * Unsuccessful check delivers {@code null} result.
     *
     * @param writeAccess When {@code true}, try to gain write access, otherwise read access is sufficient.
     * @return Public directory path for pictures on external storage or {@code null} when requested access is not granted.
     */
    public static File getExternalPictureDirectory(boolean writeAccess) {
        if (checkStorageAvailability() != StorageAccess.storageWritable && writeAccess || checkStorageAvailability() == StorageAccess.storageNotAvailable && !writeAccess) {
            return null;
        } else {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
    }

    /**
     * Creates the missing parent directories but not the file itself. Returns null when storage is
     * not writable or an error occurs.
     */
    public static File getNewFile(String path, String fileName) {

        File mediaFile = null;

        if (StorageUtil.checkStorageAvailability() == StorageUtil.StorageAccess.storageWritable) {

            try {
                Log.i(LOG_TAG, "Create File");
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                mediaFile = new File(dir, fileName);

            } catch (Exception e) {
                // IMPORTANT: toast messages etc. are only allowed from ui
                // thread.
                Log.e(LOG_TAG, "", e);
            }

        } else {
            Log.e(LOG_TAG, "Can not access storage");
        }

        return mediaFile;
    }

    /**
     * Returns whether the file exists afterwards, so a file that already existed also gives true.
     * Null or non-writable storage gives false, and exceptions are only logged.
     */
    public static boolean createNewFile(File file) {
        boolean fileCreated = false;
        if (file == null) {
            return false;
        }
        if (StorageUtil.checkStorageAvailability() == StorageUtil.StorageAccess.storageWritable) {
            try {
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    Log.i(LOG_TAG, "File created: " + file.getAbsolutePath());
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "", e);

            }
            fileCreated = file.exists();
        }
        return fileCreated;

    }

    /**
     * The file is copied first and then the source is deleted, but only when the copy exists with
     * the same length. The result of the delete is only logged.
     */
    public static void moveFile(File src, File dst) {
        copyFile(src, dst);
        if (dst != null && dst.exists() && dst.length() == src.length()) {
            Log.d(LOG_TAG, "File \"" + src.getAbsolutePath() + "\" deleted: " + src.delete());
        }
    }

    /**
     * Copy a file from one location to another.
     */
    public static void copyFile(File src, File dst) {
        // A null destination does nothing. Failures are logged, not thrown.
        if (dst == null) {
            return;
        }
        try {
            if (!dst.exists()) {
                createNewFile(dst);
            }
            FileChannel inChannel = new FileInputStream(src).getChannel();
            FileChannel outChannel = null;

            try {
                outChannel = new FileOutputStream(dst).getChannel();
                // FileOutputStream truncated dst on opening, so dst ends up holding exactly
                // inChannel.size() bytes written from position 0.
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            } finally {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error while making a copy of dst file: [" + src.getAbsolutePath() + "] in [" + dst.getAbsolutePath() + "]",
                    e);
        }
    }

    /**
     * Recursive. The result reflects only the deletion of path itself, and a path that does not
     * exist yields false.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        return (path.delete());
    }

    public static void deleteFile(String path, String fileName) {
        // The names are joined without a separator, so path must end with one: "a/" plus "b.jpg"
        // gives "a/b.jpg".
        deleteFile(new File(path + fileName));
    }

    public static void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    public static void saveImageFile(File f, Bitmap originalImage, int qualityPercentage) throws UseCaseControllerException, NoSDCardException {
        if (f == null) {
            // A null file is reported as NoSDCardException, not as UseCaseControllerException.
            throw new NoSDCardException("external storage not available or not writable...");
        }
        OutputStream fOut = null;
        try {
            fOut = new BufferedOutputStream(new FileOutputStream(f));
            // qualityPercentage is the JPEG quality from 0 to 100.
            originalImage.compress(Bitmap.CompressFormat.JPEG, qualityPercentage, fOut);
            fOut.close();

            Log.d(LOG_TAG, "Takes picture has been stored to '" + f + "'");
        } catch (IOException e) {
            throw new UseCaseControllerException("Unable to store image file to '" + f + "'", e);

        } finally {
            if (fOut != null) {
                try {
                    // A failure of this fallback close is ignored.
                    fOut.close();
                } catch (IOException e) {
                    // ignore unable to close stream
                }
            }
        }
    }
}
