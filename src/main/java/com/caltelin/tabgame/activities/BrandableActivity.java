/*
 * Applies branding once per creation. onCreate sets a flag, and the next onResume builds an
 * UpdateBrandingController with the subclass's default background drawable id and runs it, logging
 * any UseCaseControllerException. It then clears the flag so later resumes skip the work.
 * Subclasses supply the drawable id and a footer visibility value.
 */
package com.caltelin.tabgame.activities;

import android.os.Bundle;
import android.util.Log;

import com.caltelin.tabgame.AbstractServiceActivity;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.usecasecontroller.UpdateBrandingController;

public abstract class BrandableActivity extends AbstractServiceActivity
{
	private static final String LOG_TAG = BrandableActivity.class.getSimpleName();

	private boolean just_created = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		just_created = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// apply the branding only on the first resume after creation
		if (just_created) {
			UpdateBrandingController cont = new UpdateBrandingController(
					BrandableActivity.this,
					this.getDefaultBrackgroundDrawableId(), 
					null
					);
			
			try {
				cont.execute();
			} catch (UseCaseControllerException e) {
				Log.e(LOG_TAG, "", e);
			}
			// The flag is cleared even when execute threw, so a failed branding is not retried on
			// later resumes of this instance.
			just_created = false;
		}
	}
	
	public abstract int getDefaultBrackgroundDrawableId();	
	
	public abstract int getVisibilityOfFooterForDefaultBranding(); 
	
}
