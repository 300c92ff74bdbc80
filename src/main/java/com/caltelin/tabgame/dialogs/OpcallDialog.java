/*
 * Shows a title-less, non-cancelable message dialog with one button from a fixed layout, and
 * vibrates on show unless any OpcallDialog vibrated within Constants.VIBRATION_OPCALL_LIMIT
 * milliseconds. A static counter shared by all instances goes up in the constructor and down in
 * cancel, so getInstanceCount reports dialogs built but not yet cancelled.
 */
package com.caltelin.tabgame.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.caltelin.tabgame.Constants;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.system.Util;

public class OpcallDialog extends Dialog {

    private static final String LOG_TAG = OpcallDialog.class.getName();

    protected TextView txtMsg = null;
    protected Button button = null;

    protected String msg = "";

    protected static int count = 0;

    public OpcallDialog(Context context) {
        super(context);
        count++;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.opcalldialog);
        this.setCancelable(false);
        this.txtMsg = (TextView) findViewById(R.id.opcall_dialog_txt_Message);
        this.button = (Button) findViewById(R.id.opcall_dialog_btn_ok);
    }

    /**
     * Static so the vibration throttle spans all dialogs; starting at 0, the elapsed time on the
     * first show is the whole current time in milliseconds.
     */
    protected static long lastVibrationTime = 0;

    @Override
    public void show() {
        super.show();


        Log.i(LOG_TAG, "" + (System.currentTimeMillis() - lastVibrationTime));
        if (System.currentTimeMillis() - lastVibrationTime > Constants.VIBRATION_OPCALL_LIMIT) {
            lastVibrationTime = System.currentTimeMillis();
            Util.singleVibration(this.getContext(), Constants.VIBRATION_OPCALL);
        }

    }

    @Override
    public void cancel() {
        count--;
        super.cancel();
    }

    public static int getInstanceCount() {
        return count;
    }

    /**
     * Stores the text as well as showing it, so getText returns what the view displays.
     */
    public void setText(String msg) {
        this.msg = msg;
        txtMsg.setText(this.msg);
    }

    public String getText() {
        return this.msg;
    }

    public Button getButton() {
        return this.button;
    }
}
