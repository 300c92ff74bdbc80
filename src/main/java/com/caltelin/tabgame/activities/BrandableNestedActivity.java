package com.caltelin.tabgame.activities;

import java.io.Serializable;

/**
 * A screen started for a result, like NestedActivity, that is branded like every BrandableActivity
 * (UpdateBrandingController takes a BrandableActivity, so this extends BrandableActivity).
 * Its subclasses finish without an outcome, so the caller's handler is not handed back.
 *
 * @param <AO> The type of the activity's outcome
 */
public abstract class BrandableNestedActivity<AO extends Serializable> extends BrandableActivity {
}
