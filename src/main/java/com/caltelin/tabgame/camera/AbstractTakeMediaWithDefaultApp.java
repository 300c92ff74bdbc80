package com.caltelin.tabgame.camera;

import android.content.Intent;
import android.os.Build;

import com.dorvario.espotogame.system.MemoryBoss;
import com.caltelin.tabgame.AbstractServiceActivity;

/**
 * Base for activities that launch an external capture app and receive its result in
 * onActivityResult.
 */
public abstract class AbstractTakeMediaWithDefaultApp extends
		AbstractServiceActivity {

	/**
	 * Toggles the {@link MemoryBoss#isOpeningCamera} flag
	 * 
	 * @param intent
	 * @param requestCode
	 * @see {@link #onActivityResult(int, int, Intent)}
	 */
	protected void startActivity(Intent intent, int requestCode) {
		// Set only on API 14 and above; each set is paired with the clear in onActivityResult
		// under the same check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			MemoryBoss.isOpeningCamera = true;
		}
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Toggles the {@link MemoryBoss#isOpeningCamera} flag
	 * 
	 * @see {@link #startActivity(Intent, int)}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Code for android 4.0 and above
			MemoryBoss.isOpeningCamera = false;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
