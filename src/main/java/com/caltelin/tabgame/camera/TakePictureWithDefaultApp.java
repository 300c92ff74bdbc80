/*
 * Launches the device's default camera app to take one photo for a waypoint, and returns the file
 * path to the caller. On first creation it reads the waypoint id and builds a target file named
 * from the selected event, waypoint, player id and current time. It then starts
 * ACTION_IMAGE_CAPTURE with that file as EXTRA_OUTPUT. The path, waypoint id and timestamp survive
 * recreation through the saved-instance bundle. If the camera returns OK and the file exists, the
 * result carries the path and timestamp. The activity then finishes in every case.
 */
package com.caltelin.tabgame.camera;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.caltelin.tabgame.Constants;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.system.StorageUtil;

import java.io.File;

public class TakePictureWithDefaultApp extends AbstractTakeMediaWithDefaultApp
{
	private static final String LOG_TAG = TakePictureWithDefaultApp.class.getCanonicalName();
	
	private static final int CAMERA_REQUEST = 1888; 
	
	public static final String PARAM_IN_WAYPOINT_ID 	= "waypointId";
	public static final String PARAM_RESTORE_TIMESTAMP 	= "timestamp";
	public static final String PARAM_RESTORE_WAYPOINTID = "waypointID";
	public static final String PARAM_RESTORE_IMAGEFILEPATH = "imagefilepath";
	public static final String PARAM_OUT_IMAGEFILE 		= "imagefile";
	public static final String PARAM_OUT_TIMESTAMP 		= "timestamp";

	private int waypointId;
	private File photoFile = null;
	private long imageTimestamp  = 0;
	
	/**
	 * Static, so it outlives a recreated instance; it counts creations since the last fresh start
	 * and is decremented when the camera result arrives.
	 */
	private static int runningCount = 0;

	
	@Override
	protected String getActivityTitle() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.i( LOG_TAG, "onCreate" );
	    super.onCreate(savedInstanceState);
	    
		if (savedInstanceState == null) 
		{
			Log.i( LOG_TAG, "savedInstanceState is null" );
			// A fresh start, without saved state, resets the count so the camera opens again.
			runningCount = 0;
			
		} else {
			Log.i( LOG_TAG, savedInstanceState.toString() );
		} 
		
		// Example: a fresh start goes from 0 to 1 and opens the camera. If the system recreates
		// this activity while the camera is open, the bundle is non-null, the count becomes 2 and
		// no second camera is started. The result then brings the count back to 1.
		runningCount++;
		
		// open the camera only once, not again after a recreation
		if (runningCount == 1) {
			waypointId = getIntent().getExtras().getInt( PARAM_IN_WAYPOINT_ID );
			Log.i(LOG_TAG, "Open Foto Activity" );
			
			Intent cameraIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
			// If no app handles the capture intent, no file is created and no camera is started.
			if (cameraIntent.resolveActivity(getPackageManager()) != null) {

				// Create the File where the photo should go
				photoFile = getNewFile();
				
				// Continue only if the File was successfully created
				if (photoFile != null) { 	
					
					Log.i(LOG_TAG, "Create file for picture: " + photoFile.getPath() );
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					
					// use own startActivity!
					startActivity(cameraIntent, CAMERA_REQUEST);
				}
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (photoFile != null) {
			// The path is stored only when a file was created; restoring then leaves photoFile
			// null.
			savedInstanceState.putString( PARAM_RESTORE_IMAGEFILEPATH, photoFile.getAbsolutePath() ); 
		}
		savedInstanceState.putInt(    PARAM_RESTORE_WAYPOINTID,    waypointId);
		savedInstanceState.putLong(   PARAM_RESTORE_TIMESTAMP,     imageTimestamp);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A missing path key yields null and leaves photoFile unchanged; missing waypoint or
		// timestamp keys read as 0.
		String photoFilePath = (String) savedInstanceState.get( PARAM_RESTORE_IMAGEFILEPATH );
		if (photoFilePath != null) photoFile = new File( photoFilePath );
		waypointId     = savedInstanceState.getInt(  PARAM_RESTORE_WAYPOINTID	);
		imageTimestamp = savedInstanceState.getLong( PARAM_RESTORE_TIMESTAMP 	);		
	}

    /**
     * Sets imageTimestamp as a side effect before naming the file, so the timestamp returned to
     * the caller matches the one in the name, e.g. event_E_wp_W_player_P_T.jpg under the picture
     * directory plus the event's PATH_FORMAT subfolder. A null return is treated by onCreate as
     * failure.
     */
    protected File getNewFile() {
    	String event = String.valueOf(SettingsPreference.getSelectedEvent());
    	String playerID = SettingsPreference.getPlayerID();
    	String directory = StorageUtil.getExternalPictureDirectory(true) 
    			+ String.format(Constants.PATH_FORMAT, event);
    	imageTimestamp = System.currentTimeMillis();
		return StorageUtil.getNewFile(
				directory, 
				String.format("event_%s_wp_%s_player_%s_%d.jpg", event, waypointId, playerID, 
						imageTimestamp)
				);
    }
	
	
    @Override
    protected void onStop() {
		super.onStop();
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	runningCount--;
    	Log.i(LOG_TAG, "runningCount:" + runningCount);
    	
        // The result is set only for an OK capture with an existing file; every other outcome
        // leaves Android's default RESULT_CANCELED.
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
        	
        	if (this.photoFile != null && this.photoFile.exists()) {
        		Intent returnIntent = new Intent();
        		returnIntent.putExtra( PARAM_OUT_IMAGEFILE, photoFile.getPath() );
        		// The timestamp is sent as a String, so callers must parse it back to a long.
        		returnIntent.putExtra( PARAM_OUT_TIMESTAMP, String.valueOf(imageTimestamp) );
        		setResult(resultCode,returnIntent);
        	}
        } 
        // The inherited onActivityResult clears the MemoryBoss camera flag set by the overloaded
        // startActivity.
        super.onActivityResult(requestCode, resultCode, data);
        
        finish();
    }

	
}
