/*
 * Fixes the branding background for BrandableActivity subclasses to the back_default2 drawable,
 * leaving footer visibility to them.
 */
package com.caltelin.tabgame.activities;

import com.caltelin.tabgame.R;

public abstract class DefaultBackgroundActivity extends BrandableActivity
{
	private static final String LOG_TAG = DefaultBackgroundActivity.class.getSimpleName();
	
	@Override
	public int getDefaultBrackgroundDrawableId() {
		return R.drawable.back_default2;
	}
	
}
