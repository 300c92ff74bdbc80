package com.dorvario.esptotcore.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Build;
import android.os.Environment;
import android.support.media.ExifInterface;
import android.util.Log;

import com.dorvario.esptotcore.DorvarioCoreApplication;
import com.dorvario.esptotcore.exceptions.ControllerException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Useful helper functions for Storage management
 */
public class UtilStorage {

    //
    // ------------ Constants ---------------
    //

    private static final String LOG_TAG      = UtilStorage.class.getCanonicalName();
    /**
     * Name of the folder under the app's private storage. getDir creates it when it is missing.
     */
    private static final String DIR_NAME     = "dorvario_quizz";

    //
    // ------------ Methods ---------------
    //

    public static String getPrivateDir(boolean withPrefix)
    {
        // Relies on the application-wide context from DorvarioCoreApplication.
        return getPrivateDir(withPrefix, DorvarioCoreApplication.getAppContext());
    }

    /**
     * Returns the private storage folder
     * @param withPrefix add a file: prefix for use with the WebView component
     * @return the folder path as String
     */
    private static String getPrivateDir(boolean withPrefix, Context context)
    {
        String result = "";
        File dir = context.getDir(DIR_NAME, Context.MODE_PRIVATE);

        if ( dir != null ) {
            // The trailing separator lets callers append a file name directly.
            result = dir.getAbsolutePath() + File.separator;
        }
        if( withPrefix ) {
            // With the prefix, an absolute path becomes a file: URL for the WebView. Example: /x/
            // gives file:/x/.
            return "file:" + result;
        }
        return result;
    }


    /* Checks if external storage is available for read and write */
    private static StorageAccess checkStorageAvailability(Context context)
    {
        boolean externalStorageWritable = false, externalStorageAvailable = false;

        // Without the write permission, external storage is reported as unavailable even for
        // reading.
        if (!isStoragePermissionGranted(context)) {
            return StorageAccess.storageNotAvailable;
        }

        String state = Environment.getExternalStorageState();

        if ( Environment.MEDIA_MOUNTED.equals(state) ) {
            // We can read and write the media
            externalStorageWritable = true;
            externalStorageAvailable = true;
        } else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
            // We can only read the media
            externalStorageWritable = false;
            externalStorageAvailable = true;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            // to know is we can neither read nor write
            externalStorageWritable = false;
            externalStorageAvailable = false;
        }

        // Mapping: mounted gives writable, mounted read-only gives available, and any other state
        // gives not available.
        if ( externalStorageAvailable && externalStorageWritable ) {
            return StorageAccess.storageWritable;
        } else if ( externalStorageAvailable ) {
            return StorageAccess.storageAvailable;
        } else {
            return StorageAccess.storageNotAvailable;
        }

    } // checkStorageAvailability


    //
    // ------------ COMMON FUNCTIONS ---------------
    //

    private static boolean isStoragePermissionGranted(Context context) {
        // A null context counts as no permission only from API 23 on. Below that, the context is
        // never consulted.
        if (Build.VERSION.SDK_INT >= 23) {
            if (context == null) {
                return false;
            }
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                Log.e(LOG_TAG,"Permission is revoked");
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * storageAvailable means read-only here. Writable storage is reported only as storageWritable.
     */
    private enum StorageAccess {
        storageWritable,
        storageAvailable,
        storageNotAvailable
    }

    //
    /// IMAGE SAVING FILE MANAGEMENT ///
    //

    /**
     * Saves a Bitmap into a file, automatically
     * gets the compression format based on the
     * extension of the filepath
     *
     * @param file the file to write or null if not accessible
     * @param bmp the bitmap
     * @param quality the quality from 0 al 100
     * @throws ControllerException 
     */
    public static void saveImageInFile(File file, Bitmap bmp, int quality) throws ControllerException{
        // A null file returns silently, with no write and with the bitmap left untouched.
        if(file == null) return;
        String fpath = file.getName();
        // WEBP is used for any other extension. Only all-lowercase or all-uppercase suffixes
        // match, so ".Jpg" also gets WEBP.
        CompressFormat cf = CompressFormat.WEBP;
        // Guess the compress format
        if ( fpath.endsWith(".jpg")
                || fpath.endsWith(".JPG")
                || fpath.endsWith(".jpeg")
                || fpath.endsWith(".JPEG") ) {
            cf = CompressFormat.JPEG;
        } else if ( fpath.endsWith(".png")
                || fpath.endsWith(".PNG") ) {
            cf = CompressFormat.PNG;
        }

        saveImageInFile(file, bmp, quality, cf);
    }

    /**
     * @param file the file to write the image
     * @param bmp the bitmap
     * @param quality the quality from 0 al 100
     * @param cf compression format
     * @throws ControllerException 
     */
    private static void saveImageInFile(File file, Bitmap bmp, int quality, CompressFormat cf) throws ControllerException {
        // A null file returns before the bitmap is compressed or recycled.
        if(file == null) return;
        // Creation errors here are only logged. FileOutputStream below creates the file or
        // truncates it on its own.
        try {
            //
            // Create directories and the file if needed
            //
            if ( file != null
                    && !file.exists())
            {
                file.getParentFile().mkdirs();
                file.createNewFile();
                Log.i(LOG_TAG,"File created: " + file.getAbsolutePath());
            }
        } catch (Exception e) { // Failed to create / create file
            Log.e(LOG_TAG,"Could not create file: " + file.getAbsolutePath(),e);
        }
        // The whole encoded image is held in memory before any byte reaches the file.
        ByteArrayOutputStream bs = new ByteArrayOutputStream ();
        // Write the image to a compressed format on the ByteArrayOutputStream
        bmp.compress(cf, quality, bs);

        //
        // Write the bytes to the file
        //
        FileOutputStream out = null;
        try {
            // Opening the stream truncates any earlier content of the file.
            out = new FileOutputStream(file);
            out.write(bs.toByteArray());
            out.close();
            Log.d(LOG_TAG, "File has been stored in '"+file + "'");
        } catch (IOException e) {
            throw new ControllerException("Unable to store image file to '" + file + "'", e);
        } finally {
            // Clear memory
            bmp.recycle();
            // By this point bmp has been recycled whether or not the write succeeded, so callers
            // must not use it after this call.
            try {
                bs.close();
            } catch (IOException e) {
                // ignored
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }


    //
    // GETTERS FOR IMPORTANT VALID STORAGES //
    //

    /**
     * Get the Pictures path depending on the usage (external or internam read only/write)
     * Requires android.permission.WRITE_EXTERNAL_STORAGE permission declared in the Android Manifest file (AndroidManifest.xml)
     * @param requireWritable ensure to get an external storage that we can write
     * @return File path object
     */
    public static File getExternalPictureDirectory(Context context, boolean requireWritable){
        // Writable storage satisfies both values of requireWritable, and read-only storage only
        // false.
        if ((checkStorageAvailability(context) == StorageAccess.storageWritable)
                ||
                (checkStorageAvailability(context) == StorageAccess.storageAvailable && !requireWritable)){
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        return null;
    }

    /**
     * Get the DCIM path depending on the usage (external or internam read only/write)
     * Requires android.permission.WRITE_EXTERNAL_STORAGE permission declared in the Android Manifest file (AndroidManifest.xml)
     * @param requireWritable ensure to get an external storage that we can write
     * @return File path object
     */
    public static File getExternalDCIMDirectory(Context context, boolean requireWritable){
        // Same rule as getExternalPictureDirectory: the availability must satisfy
        // requireWritable.
        if ((checkStorageAvailability(context) == StorageAccess.storageWritable)
                ||
                (checkStorageAvailability(context) == StorageAccess.storageAvailable && !requireWritable)){
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        }
        return null;
    }


    /**
     * Get the ROOT path depending on the usage (external or internam read only/write)
     * Requires android.permission.WRITE_EXTERNAL_STORAGE permission declared in the Android Manifest file (AndroidManifest.xml)
     * @param requireWritable ensure to get an external storage that we can write
     * @return File path object
     */
    public static File getExternalDirectory(Context context, boolean requireWritable){
        // Same rule as getExternalPictureDirectory, applied to the storage root.
        if ((checkStorageAvailability(context) == StorageAccess.storageWritable)
                ||
                (checkStorageAvailability(context) == StorageAccess.storageAvailable && !requireWritable)){
            return Environment.getExternalStorageDirectory();
        }
        return null;
    }

    //
    /// FILE MANAGEMENT ///
    //

    public static boolean checkIfFileExists( String folder, String imagename){
        // Plain concatenation, so folder must end with a separator. Example: "/a/" + "b.jpg" gives
        // "/a/b.jpg".
        return new File(folder + imagename).exists();
    }

    public static boolean checkIfFileExistsAndIsNotDir( String folder, String imagename){
        return checkIfFileExistsAndIsNotDir(folder + imagename);
    }


    public static boolean checkIfFileExistsAndIsNotDir( String fullPath){
        return checkIfFileExistsAndIsNotDir(new File(fullPath));
    }

    public static boolean checkIfFileExistsAndIsNotDir( File file){
        if(file == null) return false;
        // Empty files count as missing: a zero-length file returns false.
        return (file.exists() && !file.isDirectory() && file.length()!=0);
    }


    /**
     * Get a File object for the new image
     * Create the path if it has not ben previously created
     * @param folder The absolute folder path or ends with / if relative
     * @param filename The name AND extension of the file
     * @return The file object if it has been created, null otherwise
     */
    public static File getNewFile(Context context, String folder, String filename){
        // Only writable external storage is accepted. The folder is created if absent, but the
        // file itself is not created.
        if (checkStorageAvailability(context) == StorageAccess.storageWritable) {
            try {
                Log.i(LOG_TAG,"Create File");
                File file = new File(folder);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // The result of mkdirs is not checked, and the File is returned either way.
                return new File(file, filename);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Can not create new file");
            }
        }
        else {
            Log.e(LOG_TAG, "Can not access storage");
        }
        return null;
    }



    /**
     * Create a new file in the local storage
     * @param context
     * @param outPutFile
     * @return true if successful
     */
    public static boolean createNewFile(Context context, File outPutFile)
    {
        Log.d(LOG_TAG, "----createNewFile");
        // Get a file object to write the new file or do nothing
        try {
            if(outPutFile == null) {
                return false;
            }
            // Returns false without touching the disk when external storage is not writable.
            if(checkStorageAvailability(context) != StorageAccess.storageWritable){
                return false;
            }
            if ( outPutFile != null
                    && !outPutFile.exists())
            {
                outPutFile.getParentFile().mkdirs();
                outPutFile.createNewFile();
                Log.i(LOG_TAG,"File created: " + outPutFile.getAbsolutePath());
            }
        } catch (Exception e) { // Failed to create / create file
            Log.e(LOG_TAG,"Could not create file: " + outPutFile.getAbsolutePath(),e);
        }
        // The result reflects the disk, so a file that already existed also returns true.
        return outPutFile.exists();
    }


    public static void moveFile(Context context, String src, String dst){
        moveFile(context, new File(src), new File(dst));
    }

    public static void moveFile(Context context, File src, File dst){

        // copyFile only logs its errors, so the source is deleted only when the destination
        // exists with the same size.
        copyFile(context,src,dst);
        if (dst == null || !dst.exists() || dst.length() != src.length()) {
            Log.e(LOG_TAG,"File \"" + src.getAbsolutePath() + "\" kept, copy did not complete");
            return;
        }
        Log.d(LOG_TAG,"File \"" + src.getAbsolutePath() + "\" deleted: " + src.delete());
    }
    public static void copyFile(Context context, String src, String dst){
        copyFile(context, new File(src), new File(dst));
    }
    public static void copyFile(Context context, File src, File dst){
        if(dst == null) return;
        try {
            // createNewFile needs writable external storage. Otherwise it returns false, and the
            // streams below still try to open the destination.
            if(!dst.exists()){
                UtilStorage.createNewFile(context,dst);
            }

            FileChannel inChannel = new FileInputStream(src).getChannel();
            FileChannel outChannel = null;
            try
            {
                outChannel = new FileOutputStream(dst).getChannel();
                // Copy the whole buffer at once
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            }
            finally
            {
                // Both channels close even when the transfer throws. Closing a channel obtained
                // from a stream also closes that stream.
                if (inChannel != null)
                {
                    inChannel.close();
                }
                if (outChannel != null)
                {
                    outChannel.close();
                }
            }

        } catch (Exception e) {
            Log.e(LOG_TAG,"Error while making a copy of dst file: [" + src.getAbsolutePath() + "] in [" + dst.getAbsolutePath() + "]",e);
        }
    }

    public static void copyExif(File origin, File dest){
        if(origin != null && dest != null)
            copyExif(origin.getAbsolutePath(),dest.getAbsolutePath());
    }

    public static void copyExif(String originalImage, String out) {
        // Both paths must name existing, regular, non-empty files. Otherwise nothing is copied and
        // nothing is reported.
        if(originalImage == null || originalImage.isEmpty() || !checkIfFileExistsAndIsNotDir(originalImage)){
            return;
        }
        if(out == null || out.isEmpty() || !checkIfFileExistsAndIsNotDir(out)){
            return;
        }
        // Tags are copied one at a time. Tags missing from the origin leave the destination's own
        // value in place.
        ArrayList<String> ATTRIBUTES = getExifArray();

        try
        {
            ExifInterface exifOriginal = new ExifInterface(originalImage);
            ExifInterface exifNew = new ExifInterface(out);

            // Copy all attributes
            for (String attribute : ATTRIBUTES)
            {
                String value = exifOriginal.getAttribute(attribute);
                if( value != null )
                {
                    exifNew.setAttribute(attribute, value);
                }
            }

            // Save data
            exifNew.saveAttributes();

        } catch (IOException e)
        {
            // Read and save failures are only logged and never reach the caller.
            Log.e(LOG_TAG,"", e);
        }
    }

    /**
     * Delete folder and files
     * @param directory
     * @return true if the directory was deleted or could not be listed
     */
    public static boolean deleteDirectory(File directory) {
        // A missing directory skips the listing, and delete on it then returns false.
        if(directory.exists()){
            File[] files = directory.listFiles();
            // listFiles gives null for an unreadable directory or a plain file, and true is
            // returned without deleting anything.
            if(files == null) return true;
            for(File file : files) {
                if(file.isDirectory()) {
                    // Nested results are ignored. Only the delete of the top directory decides the
                    // return value, and it fails if any child remains.
                    deleteDirectory(file);
                }
                else {
                    deleteFile(file);
                }
            }
        }
        return(directory.delete());
    }

    public static void deleteFile(String path, String filename){
        // Plain concatenation, so path must end with a separator.
        deleteFile(new File(path + filename));
    }

    public static void deleteFile(File file){
        if ( file != null
                && file.exists())
        {
            // A failed delete is only logged, never thrown.
            if ( !file.delete() ) {
                Log.e(LOG_TAG,  "Could not delete file: " + file.getAbsolutePath());
            }
        }
    }


    /**
     * A new list is built on every call, so a caller may change it without affecting later calls.
     */
    private static final ArrayList<String> getExifArray(){
        ArrayList<String> EXIF_LIST = new ArrayList<String>();

        EXIF_LIST.add("ImageWidth");
        EXIF_LIST.add("ImageLength");
        EXIF_LIST.add("BitsPerSample");
        EXIF_LIST.add("Compression");
        EXIF_LIST.add("PhotometricInterpretation");
        EXIF_LIST.add("Orientation");
        EXIF_LIST.add("SamplesPerPixel");
        EXIF_LIST.add("PlanarConfiguration");
        EXIF_LIST.add("YCbCrSubSampling");
        EXIF_LIST.add("YCbCrPositioning");
        EXIF_LIST.add("XResolution");
        EXIF_LIST.add("YResolution");
        EXIF_LIST.add("ResolutionUnit");
        EXIF_LIST.add("StripOffsets");
        EXIF_LIST.add("RowsPerStrip");
        EXIF_LIST.add("StripByteCounts");
        EXIF_LIST.add("JPEGInterchangeFormat");
        EXIF_LIST.add("JPEGInterchangeFormatLength");
        EXIF_LIST.add("TransferFunction");
        EXIF_LIST.add("WhitePoint");
        EXIF_LIST.add("PrimaryChromaticities");
        EXIF_LIST.add("YCbCrCoefficients");
        EXIF_LIST.add("ReferenceBlackWhite");
        EXIF_LIST.add("DateTime");
        EXIF_LIST.add("ImageDescription");
        EXIF_LIST.add("Make");
        EXIF_LIST.add("Model");
        EXIF_LIST.add("Software");
        EXIF_LIST.add("Artist");
        EXIF_LIST.add("Copyright");
        EXIF_LIST.add("ExifVersion");
        EXIF_LIST.add("FlashpixVersion");
        EXIF_LIST.add("ColorSpace");
        EXIF_LIST.add("Gamma");
        EXIF_LIST.add("PixelXDimension");
        EXIF_LIST.add("PixelYDimension");
        EXIF_LIST.add("ComponentsConfiguration");
        EXIF_LIST.add("CompressedBitsPerPixel");
        EXIF_LIST.add("MakerNote");
        EXIF_LIST.add("UserComment");
        EXIF_LIST.add("RelatedSoundFile");
        EXIF_LIST.add("DateTimeOriginal");
        EXIF_LIST.add("DateTimeDigitized");
        EXIF_LIST.add("SubSecTime");
        EXIF_LIST.add("SubSecTimeOriginal");
        EXIF_LIST.add("SubSecTimeDigitized");
        EXIF_LIST.add("ExposureTime");
        EXIF_LIST.add("FNumber");
        EXIF_LIST.add("ExposureProgram");
        EXIF_LIST.add("SpectralSensitivity");
        EXIF_LIST.add("ISOSpeedRatings");
        EXIF_LIST.add("PhotographicSensitivity");
        EXIF_LIST.add("OECF");
        EXIF_LIST.add("SensitivityType");
        EXIF_LIST.add("StandardOutputSensitivity");
        EXIF_LIST.add("RecommendedExposureIndex");
        EXIF_LIST.add("ISOSpeed");
        EXIF_LIST.add("ISOSpeedLatitudeyyy");
        EXIF_LIST.add("ISOSpeedLatitudezzz");
        EXIF_LIST.add("ShutterSpeedValue");
        EXIF_LIST.add("ApertureValue");
        EXIF_LIST.add("BrightnessValue");
        EXIF_LIST.add("ExposureBiasValue");
        EXIF_LIST.add("MaxApertureValue");
        EXIF_LIST.add("SubjectDistance");
        EXIF_LIST.add("MeteringMode");
        EXIF_LIST.add("LightSource");
        EXIF_LIST.add("Flash");
        EXIF_LIST.add("SubjectArea");
        EXIF_LIST.add("FocalLength");
        EXIF_LIST.add("FlashEnergy");
        EXIF_LIST.add("SpatialFrequencyResponse");
        EXIF_LIST.add("FocalPlaneXResolution");
        EXIF_LIST.add("FocalPlaneYResolution");
        EXIF_LIST.add("FocalPlaneResolutionUnit");
        EXIF_LIST.add("SubjectLocation");
        EXIF_LIST.add("ExposureIndex");
        EXIF_LIST.add("SensingMethod");
        EXIF_LIST.add("FileSource");
        EXIF_LIST.add("SceneType");
        EXIF_LIST.add("CFAPattern");
        EXIF_LIST.add("CustomRendered");
        EXIF_LIST.add("ExposureMode");
        EXIF_LIST.add("WhiteBalance");
        EXIF_LIST.add("DigitalZoomRatio");
        EXIF_LIST.add("FocalLengthIn35mmFilm");
        EXIF_LIST.add("SceneCaptureType");
        EXIF_LIST.add("GainControl");
        EXIF_LIST.add("Contrast");
        EXIF_LIST.add("Saturation");
        EXIF_LIST.add("Sharpness");
        EXIF_LIST.add("DeviceSettingDescription");
        EXIF_LIST.add("SubjectDistanceRange");
        EXIF_LIST.add("ImageUniqueID");
        EXIF_LIST.add("CameraOwnerName");
        EXIF_LIST.add("BodySerialNumber");
        EXIF_LIST.add("LensSpecification");
        EXIF_LIST.add("LensMake");
        EXIF_LIST.add("LensModel");
        EXIF_LIST.add("LensSerialNumber");
        EXIF_LIST.add("GPSVersionID");
        EXIF_LIST.add("GPSLatitudeRef");
        EXIF_LIST.add("GPSLatitude");
        EXIF_LIST.add("GPSLongitudeRef");
        EXIF_LIST.add("GPSLongitude");
        EXIF_LIST.add("GPSAltitudeRef");
        EXIF_LIST.add("GPSAltitude");
        EXIF_LIST.add("GPSTimeStamp");
        EXIF_LIST.add("GPSSatellites");
        EXIF_LIST.add("GPSStatus");
        EXIF_LIST.add("GPSMeasureMode");
        EXIF_LIST.add("GPSDOP");
        EXIF_LIST.add("GPSSpeedRef");
        EXIF_LIST.add("GPSSpeed");
        EXIF_LIST.add("GPSTrackRef");
        EXIF_LIST.add("GPSTrack");
        EXIF_LIST.add("GPSImgDirectionRef");
        EXIF_LIST.add("GPSImgDirection");
        EXIF_LIST.add("GPSMapDatum");
        EXIF_LIST.add("GPSDestLatitudeRef");
        EXIF_LIST.add("GPSDestLatitude");
        EXIF_LIST.add("GPSDestLongitudeRef");
        EXIF_LIST.add("GPSDestLongitude");
        EXIF_LIST.add("GPSDestBearingRef");
        EXIF_LIST.add("GPSDestBearing");
        EXIF_LIST.add("GPSDestDistanceRef");
        EXIF_LIST.add("GPSDestDistance");
        EXIF_LIST.add("GPSProcessingMethod");
        EXIF_LIST.add("GPSAreaInformation");
        EXIF_LIST.add("GPSDateStamp");
        EXIF_LIST.add("GPSDifferential");
        EXIF_LIST.add("GPSHPositioningError");
        EXIF_LIST.add("InteroperabilityIndex");
        EXIF_LIST.add("ThumbnailImageLength");
        EXIF_LIST.add("ThumbnailImageWidth");
        EXIF_LIST.add("DNGVersion");
        EXIF_LIST.add("DefaultCropSize");
        EXIF_LIST.add("ThumbnailImage");
        EXIF_LIST.add("PreviewImageStart");
        EXIF_LIST.add("PreviewImageLength");
        EXIF_LIST.add("AspectFrame");
        EXIF_LIST.add("SensorBottomBorder");
        EXIF_LIST.add("SensorLeftBorder");
        EXIF_LIST.add("SensorRightBorder");
        EXIF_LIST.add("SensorTopBorder");
        EXIF_LIST.add("ISO");
        EXIF_LIST.add("JpgFromRaw");
        EXIF_LIST.add("NewSubfileType");
        EXIF_LIST.add("SubfileType");

        return EXIF_LIST;
    }
}
