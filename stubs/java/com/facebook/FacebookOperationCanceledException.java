// Stand-in for the Facebook SDK 3.x FacebookOperationCanceledException.
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
}
