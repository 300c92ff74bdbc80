// Stand-in for the AR SDK's VDARDownload (its closed native engine is not here): the base of VDARDownloadURLConnection, which does the real downloads.
package com.ixtanix.android.vdarsdk;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class VDARDownload extends Observable implements Runnable {
    /** status: 0 running, 2 finished, 3 cancelled, 4 failed. */
    protected volatile int status;
    protected volatile int size;
    protected AtomicInteger downloaded;
    protected URL url;
    protected HashMap<String, String> headers;
    protected volatile int serverCode;
    protected volatile String errorMessage;

    VDARDownload(URL url, InputStream postData, Observer observer) { this.url = url; }

    VDARDownload(URL url, Map<String, String> postData, File outputFile, Observer observer) { this.url = url; }

    public static VDARDownload createDownloader(URL url, Map<String, String> postData, File outputFile, Observer observer) {
        return new VDARDownloadURLConnection(url, postData, outputFile, observer);
    }

    public static VDARDownload createDownloader(URL url, InputStream postData, int postDataLength, String httpMethod, HashMap<String, String> headers, Observer observer) {
        return new VDARDownloadURLConnection(url, postData, postDataLength, httpMethod, headers, observer, VDARDownloadURLConnection.DEFAULT_TIMEOUT);
    }

    public static VDARDownload createDownloader(URL url, Observer observer) { return createDownloader(url, null, null, observer); }

    /** Makes sure there is a header map (no header of its own is added). */
    void fillHeaders() { if (headers == null) headers = new HashMap<>(); }

    public int getStatus() { return status; }

    public String getErrorMessage() { return errorMessage; }

    public int getServerStatusCode() { return serverCode; }

    public abstract String getContentAsString();

    public abstract byte[] getContent();

    abstract void cancel();
}
