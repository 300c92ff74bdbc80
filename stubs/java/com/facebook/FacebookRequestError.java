// Stand-in for the Facebook SDK 3.x FacebookRequestError: the error of a Graph request.
package com.facebook;

public final class FacebookRequestError {
    private final String errorMessage;

    public FacebookRequestError(String errorMessage) { this.errorMessage = errorMessage; }

    @Override
    public String toString() { return "{FacebookRequestError: " + errorMessage + "}"; }
}
