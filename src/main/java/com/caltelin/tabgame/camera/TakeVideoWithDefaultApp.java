/*
 * Launches the default video recording app for one low-quality clip of at most VIDEO_LIMIT_SEC
 * seconds, and returns the saved file path. Unlike the photo activity, it opens the camera only
 * when created without saved state, and restores the path, waypoint id and timestamp from the
 * bundle after recreation. On return it accepts the file written at its planned path. Failing
 * that, it takes a content URI from the result intent and moves that file to the planned path. The
 * path and timestamp go back to the caller, and the activity finishes whatever the outcome.
 */
package com.caltelin.tabgame.camera;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.caltelin.tabgame.Constants;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.system.StorageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TakeVideoWithDefaultApp extends AbstractTakeMediaWithDefaultApp {

	private static final String LOG_TAG = TakeVideoWithDefaultApp.class
			.getCanonicalName();

	private static final int VIDEO_REQUEST = 2888;

	// Limitation for Video in seconds
	public static final int VIDEO_LIMIT_SEC = 15;

	// Video quality: 0 is low, 1 is high
	public static final int VIDEO_QUALITY = 0; 

	public static final String PARAM_IN_WAYPOINT_ID = "waypointId";
	/**
	 * Same key string as PARAM_OUT_TIMESTAMP, but the two are used in different bundles, the saved
	 * state and the result intent, so they do not clash.
	 */
	public static final String PARAM_RESTORE_TIMESTAMP = "timestamp";
	public static final String PARAM_RESTORE_VIDEOFILEPATH = "videofilepath";
	public static final String PARAM_RESTORE_WAYPOINTID = "waypointID";
	/**
	 * Output keys match those of TakePictureWithDefaultApp, so callers can read photo and video
	 * results the same way.
	 */
	public static final String PARAM_OUT_IMAGEFILE = "imagefile";
	public static final String PARAM_OUT_TIMESTAMP = "timestamp";

	private int waypointId;
	private File videoFile = null;
	private long imageTimestamp = 0;

	@Override
	protected String getActivityTitle() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// Recreation skips this and relies on onRestoreInstanceState to bring back the file and
		// ids, so the recorder is not opened twice.
		if (savedInstanceState == null) {
			Log.i(LOG_TAG, "savedInstanceState is null");
			openCameraActivity();
		}
	}

	/**
	 * A missing path key leaves videoFile as it is; missing waypoint or timestamp keys read as 0.
	 */
	protected void restoreCameraProperties(Bundle savedInstanceState) {
		String videoFilePath = (String) savedInstanceState
				.get(PARAM_RESTORE_VIDEOFILEPATH);
		if (videoFilePath != null) {
			videoFile = new File(videoFilePath);
		}
		waypointId = savedInstanceState
				.getInt(PARAM_RESTORE_WAYPOINTID);
		imageTimestamp = savedInstanceState
				.getLong(PARAM_RESTORE_TIMESTAMP);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (videoFile != null) {
			savedInstanceState.putString(PARAM_RESTORE_VIDEOFILEPATH,
					videoFile.getAbsolutePath());
		}
		savedInstanceState.putInt(PARAM_RESTORE_WAYPOINTID, waypointId);
		savedInstanceState.putLong(PARAM_RESTORE_TIMESTAMP, imageTimestamp);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreCameraProperties(savedInstanceState);
	}

	protected void openCameraActivity() {
		// The waypoint id must be read before getNewFile, which puts it into the file name.
		waypointId = getIntent().getExtras().getInt(PARAM_IN_WAYPOINT_ID);
		Log.i(LOG_TAG, "Open Video Activity");

		Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// Without an app for ACTION_VIDEO_CAPTURE, it only shows a toast and starts nothing.
		if (videoIntent.resolveActivity(getPackageManager()) != null) {

			// Create the File where the video should go
			videoFile = getNewFile();

			// Continue only if the File was successfully created
			if (videoFile != null) {

				Log.i(LOG_TAG,
						"Create file for video: " + videoFile.getAbsolutePath());

				videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,
						VIDEO_QUALITY);
				videoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(videoFile));
				videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,
						VIDEO_LIMIT_SEC);

				// use own startActivity!
				startActivity(videoIntent, VIDEO_REQUEST);
			} else {
				Log.e(LOG_TAG, "Can not create a new File for video");
				// Finishing without setResult gives the caller RESULT_CANCELED.
				finish();
			}
		} else {
			Toast.makeText(this, "No Camera available", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Same naming as the photo activity but with .mp4, e.g. event_E_wp_W_player_P_T.mp4; it also
	 * sets imageTimestamp as a side effect.
	 */
	protected File getNewFile() {
		String event = String.valueOf(SettingsPreference.getSelectedEvent());
		String playerID = SettingsPreference.getPlayerID();
		String directory = StorageUtil.getExternalPictureDirectory(true)
				+ String.format(Constants.PATH_FORMAT, event);
		imageTimestamp = System.currentTimeMillis();
		return StorageUtil.getNewFile(directory, String.format(
				"event_%s_wp_%s_player_%s_%d.mp4", event, waypointId, playerID,
				imageTimestamp));
	}

	/**
	 * Copy file to another location
	 * 
	 * @param source
	 *            : source file
	 * @param destination
	 *            : destination file
	 */
	private void copy(File source, File destination) {
		try {
			InputStream in = new FileInputStream(source);
			OutputStream out = new FileOutputStream(destination);

			// Transfer bytes from in to out
			int stackSize = 1024;
			byte[] buf = new byte[stackSize];

			int len;
			// read returns -1 at end of file, which ends the loop. Each pass writes only the len
			// bytes actually read, so a short final block of, say, 300 bytes is written as 300,
			// not 1024.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			in.close();
			out.close();
		} catch (IOException ex) {
			Log.e(LOG_TAG, "", ex);
		}
	}

	/**
	 * Get the real path given an Android Uri
	 * 
	 * @param context
	 *            : current context
	 * @param contentUri
	 *            : target uri
	 * @return path as a string
	 */
	private String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			// Asks the content resolver for the DATA column of the URI and reads it from the first
			// row; with no cursor, an empty string is returned.
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null,
					null, null);
			if (cursor == null) {
				return "";
			}
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * With a null file no result is set, leaving the default RESULT_CANCELED; the timestamp
	 * travels as a String.
	 */
	protected void setVideoResult(int resultCode, File file) {

		if (file != null) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra(PARAM_OUT_IMAGEFILE, file.getPath());
			returnIntent.putExtra(PARAM_OUT_TIMESTAMP,
					String.valueOf(imageTimestamp));
			setResult(resultCode, returnIntent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes skip the handling and go straight to the parent call and
		// finish.
		if (requestCode == VIDEO_REQUEST) {
			if (resultCode == RESULT_OK) {

				// Preferred case: the recorder honoured EXTRA_OUTPUT and wrote to the planned
				// file.
				if (this.videoFile != null && this.videoFile.exists()) {
					Log.i(LOG_TAG,
							"Video saved to:" + this.videoFile.getAbsolutePath());
					setVideoResult(resultCode, this.videoFile);

				} else if (data != null && data.getData() != null
						&& this.videoFile != null) {

					// Fallback for a recorder that saved elsewhere and returned a content URI: the
					// URI is resolved to a filesystem path and the file is moved to the planned
					// name, so the caller sees the same naming as in the preferred case.
					File temporaryVideoFile;
					temporaryVideoFile = new File(getRealPathFromURI(
							getBaseContext(), data.getData()));
					File filePath = this.videoFile;

					Log.e(LOG_TAG, "Copy captured video from "
							+ temporaryVideoFile.getAbsolutePath() + " to "
							+ filePath.getAbsolutePath());

					StorageUtil.moveFile(temporaryVideoFile, filePath);
					setVideoResult(resultCode, filePath);

				} else {
					Log.e(LOG_TAG, "Video capture failed because file doesn't exists");
					// No file exists at the planned path, so the capture is reported as cancelled.
					setResult(RESULT_CANCELED);
				}

			} else if (resultCode == RESULT_CANCELED) {
				// No result is set here, so the caller receives the default RESULT_CANCELED.
				Log.i(LOG_TAG, "User cancelled the video capture");
			} else {
				Log.e(LOG_TAG, "Video capture failed");
			}
		}
		// The parent clears the MemoryBoss camera flag that was set when the recorder was started.
		super.onActivityResult(requestCode, resultCode, data);

		// Finishes in every case, so this activity never stays visible after the recorder returns.
		finish();
	}
}
