/*
 * Base for controllers that first ask for a password in a PasswordCheckInDialog and continue only
 * when the subclass's evalPassword accepts it. A null dialog result stops the flow. An accepted
 * password is passed on to the parent resumeAfterInteraction. A rejected password opens a fresh
 * dialog, so the check repeats until evalPassword returns a non-empty string or the dialog yields
 * null.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;

import com.caltelin.tabgame.dialogs.AbstractUserInputDialog;
import com.caltelin.tabgame.dialogs.PasswordCheckInDialog;
import com.caltelin.tabgame.exceptions.NoSDCardException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.PasswordInformation;
import com.caltelin.tabgame.response.CheckInResponse;
import com.caltelin.tabgame.response.CheckInResponseFactory;

/**
 * Base class for controllers which ask for a password in a dialog first
 */
public abstract class AbstractPasswordController extends AbstractDialogFirstUseCaseController<CheckInResponse, CheckInResponseFactory, PasswordInformation> {

    /**
     * Null when the activity-only constructor is used and setWaypointId is never called.
     */
    private Integer waypointId;
    private static final String LOG_TAG = "AbstractPasswordController";


    AbstractPasswordController(Activity activity) {
        super(activity);
    }

    AbstractPasswordController(Activity activity, int waypointId) {
        super(activity);
        this.waypointId = waypointId;
    }

    public Integer getWaypointId() {
        return waypointId;
    }

    public void setWaypointId(Integer waypointId) {
        this.waypointId = waypointId;
    }

    @Override
    protected AbstractUserInputDialog<PasswordInformation> createDialog() {
        return new PasswordCheckInDialog(getActivity());
    }

    @Override
    protected void resumeAfterInteraction(PasswordInformation passwordInformation, boolean startServerExecutionImmediately) throws UseCaseControllerException, NoSDCardException {
        // A null outcome returns here without evaluating or resuming anything.
        if (passwordInformation == null) {
            return;
        }
        // eval the password
        String evaluation = evalPassword(passwordInformation);
        // continue on a non-empty result, otherwise recreate the dialog
        if (evaluation != null && !evaluation.isEmpty()) {
            super.resumeAfterInteraction(passwordInformation, startServerExecutionImmediately);
        } else {
            // A null or empty evaluation, for example "", counts as rejection.
            recreateDialog();
        }
    }


    private void recreateDialog() {
        // Each rejected attempt shows a new dialog instance, wired to a new DialogSubmitListener
        // of the dialog-first base class.
        PasswordCheckInDialog dialog = new PasswordCheckInDialog(this.getActivity(), true);
        dialog.show(new AbstractDialogFirstUseCaseController.DialogSubmitListener());
    }

    /**
     * evaluates the password
     *
     * @param passwordInformation
     * @return a non-empty string to continue, otherwise {@code null} or an empty string
     */
    protected abstract String evalPassword(PasswordInformation passwordInformation);
}
