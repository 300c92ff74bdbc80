/*
 * Base for chat screens that keeps a bottom spacer view sized to the soft keyboard and runs a
 * periodic refresh. A touch on the message field sizes the spacer from an estimate and shows the
 * keyboard. A layout listener on the root view then measures the real keyboard height and resizes
 * or collapses the spacer. While the screen is resumed, a Timer posts the subclass's doTimerTask
 * and an online check to the UI thread; onPause cancels the Timer and onResume builds a new one.
 */
package com.caltelin.tabgame;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltelin.tabgame.activities.DefaultBackgroundActivity;
import com.caltelin.tabgame.system.Util;

import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractChatActivity extends DefaultBackgroundActivity {

    protected LinearLayout ll_send_bottom;
    protected LinearLayout ll_send_parent;

    protected EditText message_edit;

    private static final String LOG_TAG = AbstractChatActivity.class.getSimpleName();
    /**
     * Estimated keyboard height in pixels; it is used only until a real height has been measured.
     */
    protected static final int KEYBOARD_HEIGHT = 230;

    protected boolean isKeyBoardVisible = false;
    /**
     * First measured keyboard height in pixels. It is null until toggleKeyboard sees a keyboard,
     * and after that it is reused every time the keyboard opens.
     */
    protected Integer keyboardHeight = null;
    protected RelativeLayout parentLayout;

    protected Timer timer;
    protected TimerTask timerTask;

    protected TextView chat_offline_message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // keep the keyboard hidden until the message field is touched
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        parentLayout = (RelativeLayout) findViewById(R.id.root_layout);
        ll_send_parent = (LinearLayout) findViewById(R.id.send_parent);

        message_edit = (EditText) findViewById(R.id.message_edt);
        if (message_edit != null) {
            message_edit.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View arg0, MotionEvent event) {
                    if (ll_send_parent != null && message_edit != null) {
                        // Sizes the spacer before focusing so the send bar sits above the
                        // keyboard. Returning false lets the field still handle the touch
                        // normally.
                        changeKeyboardHeight(KEYBOARD_HEIGHT + ll_send_parent.getMeasuredHeight());
                        if (message_edit.requestFocus()) {
                            AbstractChatActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                    return false;
                }
            });
        }

        checkKeyboardHeight(parentLayout);

        chat_offline_message = (TextView) findViewById(R.id.chat_offline_message);
        chat_offline_message.setVisibility(View.GONE);

        setUpTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // clear timer
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so it is dropped here and setUpTimer
            // creates a fresh one on the next resume.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private void setUpTimer() {
        try {
            timer = new Timer();
            // TimerTask runs on the Timer's background thread, so the view updates are posted to
            // the UI thread.
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // need to run that on ui thread to be able to set views
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            doTimerTask();
                            checkIfChatIsOffline();
                        }
                    });
                }
            };
            // The first run comes after 2 seconds, then it repeats every 6 seconds; schedule
            // throws IllegalStateException if the timer or task is already cancelled or used.
            timer.schedule(timerTask, 2000, 6000);
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    protected void checkIfChatIsOffline() {
        if (chat_offline_message != null) {
            if (Util.isOnline(AbstractChatActivity.this)) {
                chat_offline_message.setVisibility(View.GONE);
            } else {
                chat_offline_message.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void checkKeyboardHeight(final View parentLayout) {
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                toggleKeyboard();
            }
        });
    }

    private void toggleKeyboard() {
        // The difference is the root view height minus the bottom of the visible frame; for
        // example, 1920 − 1200 = 720 px while a keyboard covers the lower part of the screen.
        int heightDiff = getHeightDifference();
        if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
            if (!isKeyBoardVisible) {
                Log.d(LOG_TAG, "Keyboard visible");
                // remember the first measured keyboard height and reuse it
                if (keyboardHeight == null) {
                    keyboardHeight = heightDiff;
                }
                changeKeyboardHeight(keyboardHeight);
            }
            isKeyBoardVisible = true;
        } else {
            // Only a change from visible to hidden collapses the spacer, so repeated layout passes
            // without a keyboard do no work.
            if (isKeyBoardVisible) {
                changeKeyboardHeight(0);
                isKeyBoardVisible = false;
            }
        }
    }

    protected void changeKeyboardHeight(int height) {
        // On devices where Util.isHoneycomb() is false, the spacer is never resized.
        if (!Util.isHoneycomb()) {
            return;
        } else {
            // Any positive request is replaced by the remembered measured height, so the touch
            // estimate applies only before the first measurement, and 0 always collapses the
            // spacer. This relies on ll_send_bottom being set, which this class leaves to
            // subclasses.
            int heightFinal = (keyboardHeight != null && height > 0) ? keyboardHeight : height;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ll_send_bottom.getLayoutParams();
            params.height = heightFinal;
            ll_send_bottom.setLayoutParams(params);
            invalidateKeyboardView();
        }
    }

    private int getHeightDifference() {
        Rect r = new Rect();
        parentLayout.getWindowVisibleDisplayFrame(r);

        int screenHeight = parentLayout.getRootView().getHeight();
        // Gives the pixels of the root view below the visible display frame, which is the area
        // covered by the keyboard or system bars.
        return screenHeight - r.bottom;
    }

    abstract void invalidateKeyboardView();

    protected abstract void doTimerTask();
}
