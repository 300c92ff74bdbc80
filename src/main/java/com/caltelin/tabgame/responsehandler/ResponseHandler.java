package com.caltelin.tabgame.responsehandler;

import com.dorvario.esptotcore.exceptions.DorvarioException;
import com.caltelin.tabgame.exceptions.OfflineClientException;
import com.caltelin.tabgame.exceptions.ResponseHandlerException;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.response.Response;
import com.caltelin.tabgame.system.ServerUrlMapper;

/**
 * Interface for an response handler. Each time a request has done to the server, a response
 * is given. Based on the received response, a special routine is called for execution<br/>
 *
 * @see ResponseHandlerException
 */
public interface ResponseHandler<R extends Response> {

    /**
     * called if an error occurred.
     *
     * @param erroResponse The <code>erroResponse</code> is the unmodified server response
     */
    void onError(ErrorResponse erroResponse) throws ResponseHandlerException;

    /**
     * called if a success occurred. All data must be in the inner <code>data</code> element
     *
     * @param response The <code>response</code> is the interpreted object
     * @throws ResponseHandlerException
     */
    void onSuccess(R response) throws ResponseHandlerException;

    /**
     * called if an exception occurred while processing the request.
     *
     * @param exception the thrown exception
     */
    void onException(DorvarioException exception, ServerUrlMapper.UseCase useCase);

    /**
     * called with an offline client exception when the client is offline
     */
    void onOffline(OfflineClientException exception, ServerUrlMapper.UseCase useCase);


}
