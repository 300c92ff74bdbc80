package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.ScanQRCode;
import com.caltelin.tabgame.ScanQRCodeOutcome;
import com.caltelin.tabgame.WrappingNestedActivity;
import com.caltelin.tabgame.exceptions.InvalidQRCodeException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.response.Response;
import com.caltelin.tabgame.response.ResponseFactory;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.viewadapter.IParamsHolder;

/**
 * Scans a QR code through the ScanQRCode activity, parses it into a QRO and hands that to a
 * successor controller. No server request is made.
 */
public abstract class AbstractQRCodeController<QRO> extends AbstractActivityFirstUseCaseController<Response, ResponseFactory<Response>, WrappingNestedActivity, ScanQRCode, ScanQRCodeOutcome> {

    private static final String LOG_TAG = AbstractQRCodeController.class.getName();
    private QRO qrCodeObject;

    public AbstractQRCodeController(Activity activity) {
        super(activity);
    }

    protected QRO getQRCodeObject() {
        return qrCodeObject;
    }

    @Override
    protected Class<ScanQRCode> getActivityClass() {
        return ScanQRCode.class;
    }

    @Override
    protected void processInteractionOutcome(ScanQRCodeOutcome outcome) throws UseCaseControllerException {
        // on cancel do nothing here...
        if (getActitityResultCode() != Activity.RESULT_OK) {
            return;
        }
        try {
            qrCodeObject = parseQRCode(outcome);
            // A null parse result counts as an invalid code with an empty message, so no alert is
            // shown for it.
            if(qrCodeObject == null){
                throw new InvalidQRCodeException("");
            }
        } catch (InvalidQRCodeException e) {
            // Don't show error if the InvalidQRCodeException has an empty message
            if(!e.getMessage().equals("")) {
                Util.showErrorAlert(R.string.qr_waypoint_not_found, e, getActivity());
            }
        }
    }

    /**
     * Hands the parsed QR code object to the successor controller.
     * @throws UseCaseControllerException
     */
    @Override
    protected void postUserInteraction() throws UseCaseControllerException{
        // Without a parsed object, no successor controller is started.
        if(getQRCodeObject() == null) {
            return;
        }
        executeSuccessorController(getQRCodeObject());
    }

    /**
     * Read the waypoint id from the QR Code and extract it.
     *
     * @param outcome QR Code
     * @return Id of the waypoint
     * @throws InvalidQRCodeException in case the QR Code has an invalid format as defined by the
     *                                QR Code format
     */
    protected int readWaypointIdFromQRCode(ScanQRCodeOutcome outcome) throws InvalidQRCodeException {
        // Expects exactly "<type>_<id>" with type "wp" or "qr" in any case. For example, "WP_42"
        // gives 42; "wp_4_2", "wp_x" and "ab_42" are rejected. "wp_" splits to one token and is
        // rejected too.
        String resultString = outcome.getContent(getActivity());
        String[] resultTokens = resultString.split("_");
        // Built once and reused for both a wrong token count and a non-numeric id.
        InvalidQRCodeException exception = new InvalidQRCodeException("The QRCode '" + resultString + "' is invalid");
        if (resultTokens.length != 2) {
            throw exception;
        }
        int waypointId;
        String type;
        try {
            type = resultTokens[0];
            // The token count was checked to be 2, so this is always the second token. A signed
            // number such as "qr_-5" passes and gives -5.
            waypointId = Integer.parseInt(resultTokens[resultTokens.length - 1]);
        } catch (NumberFormatException e) {
            throw exception;
        }
        if (!"wp".equalsIgnoreCase(type) && !"qr".equalsIgnoreCase(type)) {
            throw new InvalidQRCodeException("The QRCode '" + resultString + "' does not contain a valid type");
        }
        return waypointId;
    }


    @Override
    protected IParamsHolder<Activity> getParams() {
        // we do not use this
        return null;
    }


    @Override
    protected void displayResponseContent(Response response)
            throws UseCaseControllerException {
        // nothing
    }

    /**
     * Left empty so that the base doWork never runs. Because of that, the null params, factory and
     * use case below are not needed.
     */
    @Override
    protected void doWorkAfterUserInteraction() throws UseCaseControllerException {
        // nothing - we do not use a webservice
    }

    @Override
    protected ResponseFactory<Response> getResponseFactory() {
        // we do not use this
        return null;
    }

    @Override
    protected ServerUrlMapper.UseCase getUseCase() {
        // we do not use this
        return null;
    }

    /**
     * Returns null, or throws with an empty message, to fail silently. Throws with a message to
     * show the not-found alert.
     */
    protected abstract QRO parseQRCode(ScanQRCodeOutcome outcome) throws InvalidQRCodeException;
    /**
     * Only called with a non-null object.
     */
    protected abstract void executeSuccessorController(QRO qrCodeObject) throws UseCaseControllerException;

}
