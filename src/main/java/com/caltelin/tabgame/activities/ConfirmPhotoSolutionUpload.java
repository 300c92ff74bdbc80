/*
 * Optionally shows a captured photo so the player can accept or discard it. If the "confirm" extra
 * is false, it finishes at once with RESULT_OK. Otherwise it decodes the File passed under
 * "filepath" into the image view, and finishes with RESULT_CANCELED if the file is missing or
 * cannot be decoded. OK finishes with RESULT_OK, Cancel deletes the file and finishes with
 * RESULT_CANCELED, and Back cancels while keeping the file. Search key presses, short or long, are
 * swallowed.
 */
package com.caltelin.tabgame.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.caltelin.tabgame.NestedActivity;
import com.caltelin.tabgame.R;

import java.io.File;
import java.io.Serializable;

public class ConfirmPhotoSolutionUpload extends NestedActivity<Serializable> implements android.view.View.OnClickListener {
	
	private static final String LOG_TAG = ConfirmPhotoSolutionUpload.class.getCanonicalName();
	
	public static final String PARAM_FILE = "filepath";
	public static final String CONFIRM = "confirm";
	
	private File imageFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// get param "confirm"
		boolean c = this.getIntent().getExtras().getBoolean(CONFIRM);
		
		// no confirmation requested
		if (! c) {
			finish(RESULT_OK, null);
			return;
		}
		
		setContentView(R.layout.photosolution);
		
		findViewById(R.id.btn_photoSolutionOk).setOnClickListener(this);
		findViewById(R.id.btn_photoSolutionCancel).setOnClickListener(this);
		
		this.imageFile = (File) this.getIntent().getExtras().getSerializable(PARAM_FILE);
		
		Log.i(LOG_TAG, "show image "+imageFile);
		
		if (! imageFile.exists()) {
			Log.e(LOG_TAG, "image file not found: " + imageFile);
			finish(RESULT_CANCELED, null);
			return;
		}
		
		Bitmap myBitmap = null;
		try {
			myBitmap = BitmapFactory.decodeFile(imageFile.getPath());
		} catch (Exception e) {
			Log.e(LOG_TAG, "could not load image from file: " + imageFile);
			finish(RESULT_CANCELED, null);
			return;
		}

		// decodeFile reports unreadable or non-image data by returning null rather than throwing,
		// so this check is needed beside the catch.
		if (myBitmap == null) {
			Log.e(LOG_TAG, "could not load image from file: " + imageFile);
			finish(RESULT_CANCELED, null);
			return;
		}
		
		ImageView myImage = (ImageView) findViewById(R.id.pictureSolutionImageView);

		myImage.setImageBitmap(myBitmap); 
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back uses the plain setResult/finish pair and, unlike the Cancel button, leaves the
			// image file on disk.
			this.setResult(RESULT_CANCELED);
			this.finish();
			return true;
		case KeyEvent.KEYCODE_SEARCH:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			return true;
		default:
			return super.onKeyLongPress(keyCode, event);
		}
	}	
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_photoSolutionOk) {
			finish(RESULT_OK, null);
			return;
		
		} else if (v.getId() == R.id.btn_photoSolutionCancel) {
			if (imageFile != null) {
				imageFile.delete();
			}
		}
		
		// Cancel and any other clicked view end here with RESULT_CANCELED; only the OK button
		// returns RESULT_OK.
		finish(RESULT_CANCELED, null);
	}
	
	@Override
	protected String getActivityTitle() {
		return null;
	}
	
	
	
}
