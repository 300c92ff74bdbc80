package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.caltelin.tabgame.NestedActivity;
import com.caltelin.tabgame.exceptions.NoSDCardException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.response.Response;
import com.caltelin.tabgame.response.ResponseFactory;
import com.caltelin.tabgame.system.Util;

import java.io.Serializable;

public abstract class AbstractActivityFirstUseCaseController<R extends Response, RF extends ResponseFactory<R>, NAE, NA extends NAE, AO extends Serializable> extends AbstractInteractionFirstUseCaseController<R, RF, AO> {

	private static final String LOG_TAG = AbstractActivityFirstUseCaseController.class.getName();

	/* fields */
	private int actitityResultCode;
	private AO actitityOutcome;

	protected AbstractActivityFirstUseCaseController(Activity activity) {
		super(activity);
	}

	protected AO getActitityResult() {
		return this.actitityOutcome;
	}

	protected int getActitityResultCode() {
		return this.actitityResultCode;
	}

	@Override
	protected void doUserInteraction() throws UseCaseControllerException {
		// The intent is built from the application context but started from the controller's
		// activity, so the result comes back to that activity.
		final Intent intent = new Intent(this.getActivity().getApplicationContext(), this.getActivityClass());
		this.setActivityExtras(intent);
		// The handler travels inside the intent under its interface's class name and holds no
		// controller field of its own.
		intent.putExtra(NestedActivity.ActivityResultHandler.class.getName(), getActivityResultHandler());
		this.getActivity().startActivityForResult(intent, getActivityRequestCode());
	}

	/**
	 * @return a handler that will process the outcome of the the activity.
	 */
	protected NestedActivity.ActivityResultHandler<AO> getActivityResultHandler() {
		return new DefaultActivityResultHandler<AO>(this);

	}

	/**
	 * @return the request code to identify the intent as a result of the activity.
	 */
	protected int getActivityRequestCode(){
		// Every controller shares request code 0 unless it overrides this.
		return 0;
	}

	/**
	 * return the class of the activity that will implement the user interaction. Must be passed if "getActivityResultHandler()" is not overwritten
	 * 
	 * @see #getActivityResultHandler()
	 * @return the Actitity's class
	 */
	protected abstract Class<NA> getActivityClass();

	/**
	 * set extras of the Intent that will start the activity.
	 * 
	 * To be implemented by subclases that use parameters to start the activity.
	 * 
	 * @param extras
	 */
	protected void setActivityExtras(@SuppressWarnings("unused") Intent extras) {
		// base implementation does nothing
	}

	/**
	 * can be overwritten by subclasses. The default implementation checks if the resulCode == Activity.RESULT_OK.
	 * 
	 * @param resultCode
	 * @return
	 */
	protected boolean processingHasToBeContinued(int resultCode) {
		return Activity.RESULT_OK == resultCode;
	}

	/**
	 * reacts to the finished activity and resumes the controller.
	 * 
	 * @see #processingHasToBeContinued(int) the method that checks if processing has to continue
	 */
	private static class DefaultActivityResultHandler<AO extends Serializable> implements NestedActivity.ActivityResultHandler<AO> {

		private static final long serialVersionUID = -5606126588478500905L;

		/**
		 * holds the controller during a thread. Caution.
		 */
		private static final ThreadLocal<AbstractActivityFirstUseCaseController<?, ?, ?, ?, ?>> ctrlTl = new ThreadLocal<AbstractActivityFirstUseCaseController<?, ?, ?, ?, ?>>();

		/**
		 * @param controller
		 */
		private DefaultActivityResultHandler(AbstractActivityFirstUseCaseController<?, ?, ?, ?, AO> controller) {
			// The controller is kept in a ThreadLocal, not in the handler, so onActivityFinished
			// must run on the thread that created the handler. A later handler created on the same
			// thread replaces the entry, so the most recently started controller receives the
			// result.
			ctrlTl.set(controller);
		}

		@Override
		public void onActivityFinished(int resultCode, AO outcome) {
			Log.v(LOG_TAG + " onActivityFinished", String.valueOf(resultCode));

			AbstractActivityFirstUseCaseController<?, ?, ?, ?, AO> ctrl = ((AbstractActivityFirstUseCaseController<?, ?, ?, ?, AO>) ctrlTl.get());
			ctrlTl.remove();
			if (ctrl == null) {
				Log.w(LOG_TAG + " onActivityFinished", "no controller available for the result");
				return;
			}
			// The code and outcome are stored before resuming, so processInteractionOutcome can
			// read them through getActitityResultCode and getActitityResult.
			ctrl.actitityResultCode = resultCode;
			ctrl.actitityOutcome = outcome;

			try {
				// The outcome is passed even when the result code stops the processing.
				ctrl.resumeAfterInteraction(outcome, ctrl.processingHasToBeContinued(resultCode));
			} catch (UseCaseControllerException e) {
				// onActivityFinished declares no checked exceptions, so failures end as an alert
				// on the controller's activity.
				Util.showErrorAlert(e, ctrl.getActivity());
			} catch (NoSDCardException e) {
				Util.showErrorAlert(e, ctrl.getActivity());
			}
		}

	}

}
