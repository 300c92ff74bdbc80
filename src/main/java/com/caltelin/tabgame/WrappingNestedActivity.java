package com.caltelin.tabgame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;

/**
 * 
 * Provides functionality to start a nested activity
 * which uses the predefined resources.
 * 
 *
 * @param <AO> The type of the activity's outcome
 * 
 */
public abstract class WrappingNestedActivity<AO extends Serializable> extends NestedActivity<AO> {

    // #region ******************************************* Protected Members *******************************************

    protected boolean allowRestart;
    /**
     * isRestarting() does not read this field. It works the state out from runningCount.
     */
    protected boolean isRestarting;

    // #endregion

    /**
     * The request code that this Activity sends out to the wrapped Activity.
     * To ensure consistency, this value has to be the same over possible restarts.
     */
    private static int result_code;

    private static final String LOG_TAG = WrappingNestedActivity.class.getName();

    protected WrappingNestedActivity() {
        allowRestart = true;
        isRestarting = false;
    }

    // #region Activity Lifecycle

    /** The number of times the activity has been resumed. */
    private int runningCount = 0;

    public boolean isRestarting() {
        // The first resume sets the count to 1. Any later resume, such as returning from the
        // wrapped activity, counts as a restart.
        return runningCount > 1;
    }

    public boolean isAllowRestart() {
        return allowRestart;
    }

    public void setAllowRestart(boolean value) {
        this.allowRestart = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only a fresh start resets the count. A recreated instance gets it back in
        // onRestoreInstanceState, which runs before onResume.
        if (savedInstanceState == null) {
            this.runningCount = 0;
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.v(LOG_TAG, "onResume");

        // Incremented before the check, so the first resume sees 1 and is not treated as a
        // restart.
        this.runningCount++;

        // The wrapped activity is always started on the first resume. On later resumes it starts
        // only if restarts are allowed.
        if (this.allowRestart || !isRestarting()) {
            startWrappedActivity();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outcomeState) {
        super.onSaveInstanceState(outcomeState);
        // The key must match the one read in onRestoreInstanceState. A missing key reads back as
        // 0.
        outcomeState.putInt("runningCount", this.runningCount);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        this.runningCount = savedState.getInt("runningCount");
    }

    /**
     * Starts the wrapped activity. The typical scenario is
     * to just call startActivityForResult(). For more flexible
     * scenarios use new Intent(), getWrappedActivityClass(),
     * setActivityExtras(Intent) and getActivityRequestCode().
     *
     */
    protected void startWrappedActivity() {

        Log.e(LOG_TAG, "Starting wrapped activity " + getWrappedActivityClass().getName());
        Intent intent = new Intent(getApplicationContext(), getWrappedActivityClass());
        setActivityExtras(intent);
        // Runs after setActivityExtras, so extras from the launching intent overwrite same-named
        // keys set by the hook.
        intent.putExtras(getIntent());
        // Kept in a static field so a recreated instance can still match the result against the
        // code that was sent.
        result_code = getActivityRequestCode();
        startActivityForResult(intent, result_code);
    }

    /**
     * Hook method that should be overridden to set all relevant extra information
     * which should be passed to the wrapped activity.
     *
     * @param intent The intent that is used to be started.
     */
    protected void setActivityExtras(Intent intent) {

    }

    /**
     * Returns the request code that this Activity sends out to the wrapped Activity.
     * To ensure consistency, this value has to be the same over possible restarts.
     * If necessary override this to provide another code.
     * @return the generated code based on unique identity hash code
     */
    protected int getActivityRequestCode() {
        // Dividing by 32767 keeps the value within short range. For example, a hash of 100000
        // gives 100000 % 32767 = 1699.
        return (short) (System.identityHashCode(this) % Short.MAX_VALUE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.v(LOG_TAG, "onActivityResult");

        // Results for other request codes are ignored after the base class has seen them.
        if (requestCode != result_code) {
            return;
        }

        AO outcome = createOutcome(requestCode, resultCode, data);
        // Hands on the wrapped activity's result code and data together with the outcome built
        // from them.
        finish(resultCode, outcome, data);
    }

    protected abstract Class<? extends Activity> getWrappedActivityClass();

    protected abstract AO createOutcome(int requestCode, int resultCode, Intent data);

    @Override
    protected String getActivityTitle() {
    	return null;
    }

    // #endregion
}
