/*
 * Asks for a display name before a demo session and reports the result through OnSubmitListener.
 * When the stored token equals the stored test token, an alert is shown, the token is deleted and
 * the listener is not called at all. Otherwise a dialog with a text field is built, but it is only
 * shown when no test token is stored; if one is stored, the listener gets null at once. A
 * non-blank name is trimmed, saved as the test name and submitted; a blank one reopens the dialog,
 * and Cancel submits null.
 */
package com.caltelin.tabgame.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.system.Util;

public class AnonymousPlayerNameDialog extends AbstractUserInputDialog<String> {

    private static final String LOG_TAG = AnonymousPlayerNameDialog.class.getSimpleName();
    private Context context;
    /**
     * When true, the prompt uses the retry question and the field is pre-filled with the
     * previously stored test name.
     */
    private boolean retry = false;

    public AnonymousPlayerNameDialog(Context context, boolean retry) {
        this.context = context;
        this.retry = retry;
    }

    @Override
    public void show(final OnSubmitListener<String> onSubmitListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setCancelable(true);
        // getToken is checked for null first so equals is never called on a null token.
        if (SettingsPreference.getToken() != null && SettingsPreference.getToken().equals(SettingsPreference.getTestToken())) {
            Util.showAlertOkayWithoutTitle(this.context, this.context.getString(R.string.demo_already_used));
            SettingsPreference.deleteToken();
        } else {
            final EditText username = new EditText(context);
            if (retry) {
                builder.setMessage(context.getString(R.string.demo_question_retry));
                username.setText(SettingsPreference.getTestName());
            } else {
                builder.setMessage(context.getString(R.string.demo_question));
            }
            builder.setView(username);
            builder.setPositiveButton(this.context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String name = username.getText().toString().trim();
                    if (!TextUtils.isEmpty(name)) {
                        SettingsPreference.storeTestName(name);
                        onSubmitListener.submitSolutionDialog(name);
                    } else {
                        // show runs again with the same listener and retry flag, so the field is
                        // pre-filled only if retry was already set; input of only spaces trims to
                        // empty and also lands here.
                        show(onSubmitListener); // Second chance to type username if someone misclicked
                    }
                }
            });
            // This overrides the setCancelable(true) above, so the dialog can only be closed with
            // its two buttons.
            builder.setCancelable(false);
            builder.setNegativeButton(this.context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onSubmitListener.submitSolutionDialog(null);
                }
            });
            if(TextUtils.isEmpty(SettingsPreference.getTestToken())) {
                builder.create().show();
            } else {
                onSubmitListener.submitSolutionDialog(null);
            }
        }
    }
}
