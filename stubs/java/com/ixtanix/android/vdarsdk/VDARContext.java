// Stand-in for the AR SDK's VDARContext (its closed native engine is not here): a known vision context (AR model), named by its remote id.
package com.ixtanix.android.vdarsdk;

public class VDARContext {
    private final String remoteID;
    private String imageHiResURL;

    public VDARContext(String remoteID) { this.remoteID = remoteID; }

    public String getRemoteID() { return remoteID; }

    /** The engine has no image server here, so no image URL is known (null). */
    public String getImageHiResURL() { return imageHiResURL; }

    @Override
    public String toString() { return "VDARContext(" + remoteID + ")"; }
}
