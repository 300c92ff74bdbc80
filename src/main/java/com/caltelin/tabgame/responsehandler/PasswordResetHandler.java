/*
 * Handles the reply to a password reset request by showing a confirmation alert; errors,
 * exceptions and offline cases use the inherited behaviour.
 */
package com.caltelin.tabgame.responsehandler;

import android.app.Activity;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.exceptions.ResponseHandlerException;
import com.caltelin.tabgame.response.EmptySuccessResponse;
import com.caltelin.tabgame.system.Util;

public class PasswordResetHandler extends AbstractResponseHandler<EmptySuccessResponse> {

    private static final String LOG_TAG = PasswordResetHandler.class.getName();

    public PasswordResetHandler(Activity activity) {
        super(activity);
    }

    @Override
    public void onSuccess(EmptySuccessResponse response) throws ResponseHandlerException {
        // The response carries nothing to read, so the same fixed string is shown for every
        // success.
        Util.showAlertOkayWithoutTitle(getActivity(), getActivity().getString(R.string.forgot_pw_answer));
    }

}
