/*
 * Keeps one horizontal progress dialog on the current activity that shows the combined progress of
 * every task monitor created under a single shared root. The root has no work of its own and no
 * parent, so sub monitors report their changes to onMonitorChange here, which updates the dialog
 * or, once all tracked work is done, prunes finished children and drops the dialog. ActivityUtil
 * calls onSetCurrentActivity and onNoCurrentActivity so the dialog moves with the visible
 * activity. The dialog's cancel button and back key cancel the root, which cancels every child.
 */
package com.caltelin.tabgame.client.monitor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.interfaces.ActivityChangedHandler;
import com.caltelin.tabgame.system.ActivityUtil;

/**
 * Root TaskMonitor showing the progress of its sub monitors in a progress dialog on the current activity.
 */
public class IndicatorMonitor extends TaskMonitor implements ActivityChangedHandler {
  private static IndicatorMonitor INSTANCE;
  private IndicatorDialog         dialog;
  private static String LOG_TAG = IndicatorMonitor.class.getSimpleName();


  private IndicatorMonitor() {
    // The root's max is 0, so its totals come only from its direct children, and with no children
    // isFinished is true because 0 >= 0.
    super("root", 0, null);
    // Registering first and then reading the current activity attaches a dialog when an activity
    // is already current before any change callback fires.
    ActivityUtil.registerHandler(this);
    Activity current = ActivityUtil.getCurrentActivity();
    if (current != null) {
      onSetCurrentActivity(current);
    }
  }


  public static synchronized IndicatorMonitor getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new IndicatorMonitor();
    }
    return INSTANCE;
  }


  @Override
  public void onNoCurrentActivity() {
    // A dismiss failure is only logged, and the reference is cleared either way so the next change
    // builds a fresh dialog.
    if (dialog != null) {
      try {
        dialog.dismiss();
      } catch (Exception e) {
        Log.e(LOG_TAG, "", e);
      }
      dialog = null;
    }
  }


  @Override
  public void onSetCurrentActivity(Activity activity) {
    // The old dialog belongs to the previous activity, so it is hidden, dismissed and cleared
    // before a dialog is built for the new one.
    if (dialog != null) {
      hideDialog();
      onNoCurrentActivity();
    }
    dialog = new IndicatorDialog(activity);
    if (!isFinished()) {
      showDialog();
    }

  }


  private void hideDialog() {
    if (dialog != null) {
      dialog.hide();
      try {
        dialog.dismiss();
      } catch (Exception e) {
        Log.e(LOG_TAG, "Dialog could not be dismissed.", e);
      }
    }
  }


  private void showDialog() {
    // The caller must have assigned dialog first, because it is read here without a null check.
    if (!isFinished() && !dialog.isShowing()) {
      dialog.show();
    }

  }


  public void onMonitorChange(final TaskMonitor subMonitor) {
    // Finished means the summed done of the root and its direct children has reached their summed
    // max, so cleanUp removes the finished children and the next task starts from fresh totals.
    if (isFinished()) {
      cleanUp();
      //is this being called from the UI thread?
      hideDialog();
      dialog = null;
    } else {
      // The dialog is built lazily here when none exists; without a current activity this change
      // is not shown.
      if (dialog == null) {
        Activity activity = ActivityUtil.getCurrentActivity();
        if (activity != null) {
          dialog = new IndicatorDialog(activity);
        }
      }
      if (dialog != null) {
        dialog.setMax(getTotalMax());
        dialog.setProgress(getTotalDone());
        dialog.setMessage(subMonitor.getMessage() == null ? "" : subMonitor.getMessage());
        // Scales the changed monitor's own fraction to the root's range, for example 30 done of 60
        // with a root total max of 100 gives 30 * 100 / 60 = 50, and integer division truncates,
        // so 10 of 30 gives 33.
        int roundForStep = subMonitor.getTotalDone() * getTotalMax() / subMonitor.getTotalMax();

        dialog.setSecondaryProgress(roundForStep);

        if (!dialog.isShowing())
          dialog.show();
      }
    } // else
  }


  /**
   * Responsible for canceling the activity if the back key is pressed.
   */
  private static class IndicatorDialog extends ProgressDialog {

    /**
     * Set only when show actually reached the window, so isShowing() is true only if the platform
     * and this flag agree.
     */
    private boolean  isShowing;
    private final Activity activity;


    public IndicatorDialog(Activity activity) {
      super(activity);
      this.activity = activity;

      this.isShowing = false;

      // Not cancelable, so the platform's default cancel does not close it; cancellation goes
      // through the button, which cancels the whole root tree.
      setCancelable(false);
      setTitle(activity.getResources().getString(R.string.loading));
      setIcon(R.mipmap.icon);
      setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      setMessage("");
      setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
          IndicatorMonitor.getInstance().cancel();
        }
      });
    }


    @Override
    public void onBackPressed() {
      Log.i(LOG_TAG, "onBackPressed");
      IndicatorMonitor.getInstance().cancel();
      // Besides cancelling all monitored work, back also finishes the activity under the dialog.
      activity.finish();
    }


    @Override
    public void cancel() {
      isShowing = false;
      super.cancel();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Every key is consumed: search does nothing, and home or back run onBackPressed.
      if (keyCode == KeyEvent.KEYCODE_SEARCH) {
        return true;
      }

      if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
        onBackPressed();
      }

      return true;
    }


    @Override
    public boolean isShowing() {
      return super.isShowing() && isShowing;
    }


    @Override
    public void hide() {
      super.hide();
      isShowing = false;
    }


    @Override
    public void show() {
      // When the activity is finishing or not visible the flag stays false, so a later
      // onMonitorChange tries to show the dialog again.
      if (!activity.isFinishing() && ActivityUtil.isActivityVisible(activity)) {
        super.show();
        isShowing = true;
      }
    }
  }
}
