// Stand-in for the AR SDK's native ShareType (the native library is not here): the share targets, numbered in this order.
package com.ixtanix.android.vdarsdk.jni;

public enum ShareType {
    SHARE_BY_SAVING_INTO_PHONE, SHARE_BY_TWITTER, SHARE_BY_FACEBOOK, SHARE_BY_EMAIL;

    public static ShareType swigToEnum(int value) { return values()[value]; }
}
