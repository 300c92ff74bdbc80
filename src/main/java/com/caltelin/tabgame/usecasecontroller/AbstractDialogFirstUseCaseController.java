/*
 * Runs a use case whose user interaction is a dialog. doUserInteraction shows the dialog built by
 * createDialog. The inner listener passes the submitted input to resumeAfterInteraction and
 * continues only when that input is non-null. Exceptions from resuming become an error alert,
 * because submitSolutionDialog declares no checked exceptions.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;

import com.caltelin.tabgame.dialogs.AbstractUserInputDialog;
import com.caltelin.tabgame.dialogs.OnSubmitListener;
import com.caltelin.tabgame.exceptions.NoSDCardException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.response.Response;
import com.caltelin.tabgame.response.ResponseFactory;
import com.caltelin.tabgame.system.Util;

public abstract class AbstractDialogFirstUseCaseController<R extends Response, RF extends ResponseFactory<R>, IO> extends AbstractInteractionFirstUseCaseController<R, RF, IO> {

	private static final String	LOG_TAG	= AbstractDialogFirstUseCaseController.class.getName();

	protected AbstractDialogFirstUseCaseController(Activity activity) {
		super(activity);
	}

	protected abstract AbstractUserInputDialog<IO> createDialog();

	@Override
	protected void doUserInteraction() throws UseCaseControllerException {
		// A fresh dialog and listener are built on each call. The listener is an inner class, so
		// it resumes this controller.
		this.createDialog().show(new DialogSubmitListener());
	}

	/**
	 * object that handles the results of the dialog. After interaction resume is called.
	 */
	class DialogSubmitListener implements OnSubmitListener<IO> {

		@Override
		public void submitSolutionDialog(IO interactionOutcome) {
			try {
				// A null outcome is still passed on, with the continue flag false.
				resumeAfterInteraction(interactionOutcome, (interactionOutcome != null));
			} catch (UseCaseControllerException e) {
				Util.showErrorAlert(e);
			} catch (NoSDCardException e) {
				Util.showErrorAlert(e);
			}
		}

	}

}
