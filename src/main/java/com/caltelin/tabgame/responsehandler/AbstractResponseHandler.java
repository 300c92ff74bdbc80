package com.caltelin.tabgame.responsehandler;

import android.app.Activity;
import android.util.Log;

import com.dorvario.esptotcore.exceptions.DorvarioException;
import com.caltelin.tabgame.Login;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.exceptions.AuthenticationException;
import com.caltelin.tabgame.exceptions.OfflineClientException;
import com.caltelin.tabgame.exceptions.ResponseHandlerException;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.response.Response;
import com.caltelin.tabgame.system.ActivityUtil;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.system.Util;

import java.util.Map;

/**
 * Abstract Implementation of a {@link ResponseHandler}.<br/>
 */
public abstract class AbstractResponseHandler<Res extends Response> implements ResponseHandler<Res> {

    private static final String LOG_TAG = AbstractResponseHandler.class.getName();
    private static final String ERROR_CODE_RESOURCE_PREFIX = "error_code_";
    private final Activity activity;
    private IOnAfterErrorListener onAfterErrorListener;

    protected AbstractResponseHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Callback interface which is called after an {@link ErrorResponse} was processed by
     * our {@link AbstractResponseHandler#onError(ErrorResponse)} routine.
     */
    public interface IOnAfterErrorListener {
        /**
         * this is only called after the {@link AbstractResponseHandler#onError(ErrorResponse)}
         * handled the {@link ErrorResponse} and the alert was confirmed.
         *
         * @param errorResponse the handled error response
         */
        void onAfterError(ErrorResponse errorResponse);
    }

    public IOnAfterErrorListener getOnAfterErrorListener() {
        return onAfterErrorListener;
    }

    public void setOnAfterErrorListener(IOnAfterErrorListener onAfterErrorListener) {
        this.onAfterErrorListener = onAfterErrorListener;
    }

    protected Activity getActivity() {
        return activity;
    }

    /**
     * Looks up a string resource named prefix plus code. For example, the code "abc" with the
     * default prefix resolves R.string.error_code_abc. Any lookup failure is logged and returns
     * null.
     */
    protected Integer getErrorCodeStringId(String errorCode) {
        String resourceName;
        resourceName = getErrorPrefix() + errorCode;

        Integer stringResourceId = null;
        try {
            stringResourceId = Util.getResourceIdByName(resourceName, R.string.class);
            Log.d(LOG_TAG, "Resolved resourceName='" + resourceName + "' to id=0x" + Integer.toHexString(stringResourceId));
        } catch (Exception e) {
            Log.w(LOG_TAG, "errorCode could not be resolved", e);
        }
        return stringResourceId;
    }

    /**
     * Resolves the errorCode string to a string resource and returns
     * the found resource content. If the errorCode string can not be resolved
     * to the associated resource, the errorCode string will be returned.
     *
     * @param errorCode
     * @return
     */
    public String getErrorCodeString(String errorCode) {
        // Falls back to the code text itself when no resource matches.
        Integer id = getErrorCodeStringId(errorCode);
        if (id != null) {
            return getActivity().getString(id);
        } else {
            return errorCode;
        }
    }

    /**
     * Notifies the registered {@link IOnAfterErrorListener}, if any, after an error
     * response was handled and its alert was confirmed.
     */
    public void onAfterError(ErrorResponse response) {
        if (onAfterErrorListener != null) {
            onAfterErrorListener.onAfterError(response);
        }
    }

    @Override
    public void onError(final ErrorResponse errorResponse) throws ResponseHandlerException {
        Map<String, String> errors = errorResponse.getErrors();

        final String defaultErrorCode = getActivity().getString(R.string.an_error_occured);

        // Only the value of the first entry in iteration order is shown. With no errors, the
        // localized generic text is used, and it is then looked up as a code that falls back to
        // itself.
        String errorCode = !errors.isEmpty()
                ? errors.entrySet().iterator().next().getValue()
                : defaultErrorCode;

        // Shown on the current foreground activity, not necessarily this handler's activity. The
        // after-error listener runs only once the alert is confirmed.
        Util.showAlertOkayWithoutTitle(ActivityUtil.getCurrentActivity(), getErrorCodeString(errorCode), new MyEvent() {
            @Override
            public void call() {
                onAfterError(errorResponse);
            }
        });

    }

    @Override
    public void onException(DorvarioException exception, ServerUrlMapper.UseCase useCase) {
        Log.e(LOG_TAG, "", exception);
        // On an authentication failure, the stored token is deleted in both branches. Outside the
        // Login screen a login dialog is shown; on it, the field is marked inline.
        if (exception instanceof AuthenticationException) {
            // we must logout if there is an authentication failure
            Log.e(LOG_TAG, "Error while processing server request", exception);
            final Activity activity = getActivity();
            if (!(activity instanceof Login)) {
                Util.showLoginDialog(activity, null);
            } else {
                Login.setUserAuthenticationFailed(activity.getWindow().getDecorView(), R.id.login_user_auth);
            }
            SettingsPreference.deleteToken();
        } else if (exception instanceof OfflineClientException) {
            executeOnOffline(exception, useCase);
        } else {
            Util.showErrorAlert(exception, getActivity());
        }
    }

    @Override
    public void onOffline(OfflineClientException exception, ServerUrlMapper.UseCase useCase) {
        executeOnOffline(exception, useCase);
    }

    private void executeOnOffline(DorvarioException exception, ServerUrlMapper.UseCase useCase) {
        // Shows the offline dialog only for use cases that cannot work offline. With a null use
        // case nothing is shown.
        if (exception instanceof OfflineClientException && useCase != null) {
            if (!useCase.isFeatureOfflineUsable()) {
                Util.showNotOnlineDialog(activity, null);
            }
        }
    }

    /**
     * Subclasses may override this to resolve codes against a different set of string resources.
     */
    public String getErrorPrefix() {
        return ERROR_CODE_RESOURCE_PREFIX;
    }

}
