/*
 * Prompts for a password in a masked text field and hands it to OnSubmitListener inside a new
 * PasswordInformation. The repeat flag only chooses the prompt, the wrong-password text or the
 * enter-password text, and HTML tags are stripped before display. OK submits the typed value
 * exactly as entered, even when empty, while Cancel hides the dialog and submits null, so callers
 * can tell an abort from an answer.
 */
package com.caltelin.tabgame.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.model.PasswordInformation;
import com.caltelin.tabgame.system.Util;

public class PasswordCheckInDialog extends AbstractUserInputDialog<PasswordInformation> {

    private static final String LOG_TAG = PasswordCheckInDialog.class.getSimpleName();

    private Context context;
    private boolean repeat = false;

    public PasswordCheckInDialog(Context context) {
        // Defaults to the first-attempt prompt.
        this(context, false);
    }

    public PasswordCheckInDialog(Context context, boolean repeat) {
        this.context = context;
        this.repeat = repeat;
    }

    @Override
    public void show(final OnSubmitListener<PasswordInformation> onSubmitListener) {

        String message = "";

        if (this.repeat) {
            message = context.getString(R.string.password_wrong);
        } else {
            message = context.getString(R.string.password_enter);
        }

        final PasswordInformation info = new PasswordInformation();

        final EditText editText = new EditText(context);

        // Both flags are needed: the class makes it a text field and the variation marks it as a
        // password, while the transformation method masks the characters shown.
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog is cancelable but has no cancel listener, so closing it with back or an
        // outside touch reaches neither button and the listener is not called.
        builder
                .setIcon(R.mipmap.icon)
                .setMessage(Util.removeHtmlTags(message))
                .setPositiveButton(context.getString(R.string.ok),
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                String value = editText.getText().toString();

                                info.setPassword(value);

                                onSubmitListener.submitSolutionDialog(info);

                            }
                        }).setCancelable(true).setNegativeButton(context.getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Util.hideDialog(dialog);
                        // SETTING NULL IS IMPORTANT!!!
                        onSubmitListener.submitSolutionDialog(null);
                    }
                }).setView(editText);

        // just show it ;)
        Util.showDialogSafe(builder.create());

    }
}
