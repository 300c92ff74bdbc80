/*
 * Declares the contract shared by the JSON clients: a blocking send and an asynchronous sendAsync
 * for a ServerUrlMapper use case, plus a string parameter map that a params holder can replace in
 * one step.
 */
package com.caltelin.tabgame.client;

import com.caltelin.tabgame.exceptions.AuthenticationException;
import com.caltelin.tabgame.exceptions.JsonClientException;
import com.caltelin.tabgame.response.Response;
import com.caltelin.tabgame.response.ResponseFactory;
import com.caltelin.tabgame.responsehandler.ResponseHandler;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.viewadapter.IParamsHolder;

public interface IJsonClient<R extends Response, RF extends ResponseFactory<R>> {

    /**
     * Blocking variant; failures reach the caller as JsonClientException or
     * AuthenticationException.
     */
    public <RH extends ResponseHandler<R>> void send(ServerUrlMapper.UseCase useCase, RH responseHandler)
            throws JsonClientException, AuthenticationException;

    /**
     * Declares no checked exceptions.
     */
    public <RH extends ResponseHandler<R>> void sendAsync(ServerUrlMapper.UseCase useCase, RH responseHandler);

    public String setParameter(String key, String value);

    public String getParameter(String key);
    
    public void clearParameters();
    
    public void clearAndSetParameters(IParamsHolder<?> holder);
}
