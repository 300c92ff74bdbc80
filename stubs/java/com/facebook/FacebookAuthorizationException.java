// Stand-in for the Facebook SDK 3.x FacebookAuthorizationException.
package com.facebook;

public class FacebookAuthorizationException extends RuntimeException {
}
