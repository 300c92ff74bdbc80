/*
 * Runs one HTTP request on a shared background pool and reports progress to the observers passed
 * in. Each constructor sets the starting state (size -1, downloaded 0, status 0), chooses the HTTP
 * method and allocates an in-memory buffer when no output file is given. It then queues the object
 * on the pool, where run() does the work. run() sends either a form-encoded map or a raw stream as
 * the body and follows 301/302/303 redirects itself. It streams a 2xx body to the file or buffer
 * and ends with status 2 on completion or 4 on error, while cancel() sets 3 from any thread.
 * Observers are notified when the size becomes known, after every chunk, and on completion, error
 * or cancel.
 */
package com.ixtanix.android.vdarsdk;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * The variables 'size', 'downloaded' and 'status' should not be modified by the class user.
 */

class VDARDownloadURLConnection extends VDARDownload {
	/**
	 * Milliseconds, used for both the connect timeout and the read timeout.
	 */
	public static final int DEFAULT_TIMEOUT = 30000;
	
	private int timeout = DEFAULT_TIMEOUT;
	
	private Map<String,String> postData = null;
	private InputStream postDataStr = null;
	private File outputFile = null;
	private int postDataLength = 0;
	
	private ByteArrayOutputStream outputBuf = null;
	
	private String httpMethod = "GET";

    /**
     * One core thread, at most five, and idle threads end after 5000 ms. Because the queue is
     * unbounded, extra threads are created only when the queue is full, which never happens, so
     * queued downloads run one after another.
     */
    private static final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(1, 5, 5000,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
    static {
    	// Gives every worker thread the same name so they can be told apart in thread dumps and
    	// logs.
    	threadPool.setThreadFactory(new ThreadFactory() {
	            public Thread newThread(Runnable run) {
	            Thread t = Executors.defaultThreadFactory().newThread(run);
	             t.setName("VDARDownloadURLConnection");
	             return t;
	         }
    	});
    	// Lets even the single core thread end after 5 s idle, so no thread stays alive once there
    	// is no work.
    	threadPool.allowCoreThreadTimeOut(true);
     }
    
	private final static String TAG = "VDARDownload";

	/**
	 * Constructor for a raw stream body of postDataLength bytes. The request starts as soon as
	 * this returns.
	 */
	VDARDownloadURLConnection(URL url, InputStream postDataStr, int postDataLength, String httpMethod, HashMap<String, String> headers, Observer observer, int timeout){
		super(url,postDataStr,observer);
		if (observer!=null) {
			this.addObserver(observer);
		}
		this.postDataLength = postDataLength;

		this.outputFile = null;
		this.httpMethod = httpMethod;
		
		this.postDataStr = postDataStr;
		this.headers = headers;
		this.url = url;
		this.timeout = timeout;
		this.size = -1;
		this.downloaded = new AtomicInteger(0);
		this.status = 0;
		
		// A body forces POST unless the caller asked for PUT or POST. For example, length 10 with
		// "DELETE" is sent as POST.
		if (this.postDataLength>0 && !httpMethod.equals("PUT") && !httpMethod.equals("POST")) {
			this.httpMethod = "POST";
		}
		
		// outputFile was just set to null, so this constructor always collects the response in
		// memory.
		if (outputFile==null) {
			this.outputBuf = new ByteArrayOutputStream();
		}
		
		this.fillHeaders();
		// Queued last, so the worker thread sees every field already assigned.
		this.download();		
	}
	
	/**
	 * Constructor for a form-encoded map, with an optional file to receive the response.
	 */
	VDARDownloadURLConnection(URL url, Map<String, String> postData, File outputFile, Observer observer){
		super(url,postData,outputFile,observer);
		
		// Field initializers run after super(), so httpMethod is still "GET" here, and any
		// non-empty map turns the request into POST.
		if (postData!=null && postData.size()>0 && !httpMethod.equals("PUT") && !httpMethod.equals("POST")) {
			this.httpMethod = "POST";
		}
		
		if (observer!=null) {
			this.addObserver(observer);
		}
		this.postData = postData;
		this.outputFile = outputFile;
		this.url = url;
		this.size = -1;
		this.downloaded = new AtomicInteger(0);
		this.status = 0;
		
		// With a file, the body goes to disk and getContent()/getContentAsString() return null.
		if (outputFile==null) {
			this.outputBuf = new ByteArrayOutputStream();
		}
		
		this.fillHeaders();
		this.download();		
	}

	@Override
	public String getContentAsString() {
		// Content is returned only after a successful finish (status 2). The bytes are decoded
		// with the platform default charset.
		if(status == 2) {
			if(outputBuf != null)
				return new String(outputBuf.toByteArray());
			else
				return null;
		}
		else
			return null;
	}

	@Override
	public byte[] getContent() {
		if(status == 2){
			if(outputBuf != null)
				return outputBuf.toByteArray();
			else
				return null;
		}
		else
			return null;
	}

	@Override
	void cancel() {
		// Shares the monitor with the completion check in run(), so a cancel is never overwritten
		// by status 2.
		synchronized (this) {
			status = 3;
		}
		stateChanged();
	}
	
	/**
	 * Status 4; errorMessage is set by each caller before calling this.
	 */
	private void error() {
		status = 4;
		stateChanged();
	}
	
	private void download() {
		threadPool.execute(this);
	}
	
	@Override
	public void run() {
		HttpURLConnection con = null;
		RandomAccessFile outputRaf = null;
		
	    InputStream is = null;
		
		// Counts the redirects followed manually; checked against the limit after each one.
		int redirectNbr = 0;
		
		try {
			// Opened once here; each redirect replaces con with a new connection for the next pass
			// of the loop.
			con = (HttpURLConnection) url.openConnection();
		} catch (IOException e1) {
			VDARSDKController.log(Log.ERROR, TAG, Log.getStackTraceString(e1));
			this.errorMessage=e1.getMessage();
			error();
			return;
		}
		
		// Each pass configures and sends on con. Only a handled redirect uses continue; every
		// other path leaves through break or return.
		while(true) {
			outputRaf = null;
			is = null;
			boolean redirected = false;

			
			try {
			con.setInstanceFollowRedirects(true); //Warning: doesn't work cross protocol (i.e. http <-> https)
			con.setDoInput(true);
			if (httpMethod.equals("PUT")) {
				con.setRequestMethod("PUT");

			} else if (httpMethod.equals("DELETE")) {
				con.setRequestMethod("DELETE");

			} else if (httpMethod.equals("HEAD")) {
				con.setRequestMethod("HEAD");
				// HEAD has no body, but the response is still read for its status and headers.
				con.setDoInput(true);

			} else if (httpMethod.equals("GET")) {
				con.setRequestMethod("GET");

			} else if (httpMethod.equals("POST")) {
				con.setRequestMethod("POST");

			} else {
				con.setRequestMethod("POST"); //default
			}
			
			
			
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			
			
			// Caller headers are set only when the current connection's host equals the original
			// URL's host, so a redirect to another host does not receive them.
			if (headers != null && con.getURL().getHost().equalsIgnoreCase(url.getHost())) {
				for (Map.Entry<String, String> header: headers.entrySet()) {
					con.setRequestProperty(header.getKey(), header.getValue());
				}
			}



						
			//Post data
			if (postData!=null || postDataStr!=null) {
				// Builds key=value pairs joined by '&', each URL-encoded as UTF-8, in the map's
				// iteration order. For example, {a: "b c"} gives "a=b+c".
				if (postData!=null) {
					//convert map into string
					final StringBuilder sb = new StringBuilder();
					boolean first = true;
					
					for (String k:postData.keySet()) {
					    if (first)
					        first = false;
					    else
					        sb.append("&");
					    sb.append(URLEncoder.encode(k, "UTF-8"));
					    sb.append("=");
					    sb.append(URLEncoder.encode(postData.get(k), "UTF-8"));
					}
					
					byte[] postBuffer = sb.toString().getBytes("UTF-8");
					
					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					// Fixed-length mode needs the exact byte count, so the length of the UTF-8
					// bytes is used, not the length of the string.
					con.setFixedLengthStreamingMode(postBuffer.length);
					con.setDoOutput(true);
					
					final OutputStream sw = new BufferedOutputStream(con.getOutputStream());
					
					sw.write(postBuffer);
					sw.close();										
				} else if (postDataStr!=null) {
					
					con.setRequestProperty("Content-Length", Integer.toString(postDataLength));
					con.setFixedLengthStreamingMode(postDataLength);
					con.setDoOutput(true);
					
					final OutputStream sw = new BufferedOutputStream(con.getOutputStream());
					int chunkLength = 0, totalLength = 0;
					final byte [] buffer = new byte[4096];
					// Copies at most postDataLength bytes in chunks of up to 4096 and stops early
					// if the stream ends. For example, 10000 bytes are read as 4096, 4096 and
					// 1808.
					while(totalLength < postDataLength){
						chunkLength = postDataStr.read(buffer, 0, Math.min(buffer.length, postDataLength - totalLength));
						if(chunkLength < 0)
							break;
						sw.write(buffer, 0, chunkLength);
						totalLength += chunkLength;
					}
					sw.close();
				}
			}
			

						
			is = con.getInputStream();
			
			
			// HttpURLConnection.getInputStream throws for status codes of 400 and above, so those
			// go to the IOException handler. Here the code is 2xx or 3xx.
			serverCode = con.getResponseCode();
			
			
			// Handles 301, 302 and 303 responses that the connection did not follow itself. The
			// next pass resends the same method and body to the new location. The caller headers and
			// the Set-Cookie value, carried over as Cookie, are sent only to the same host.
			if (serverCode==302 || serverCode==301 || serverCode==303) {
				String zNewLocation = con.getHeaderField("Location");
				if (zNewLocation != null) {
					
					String cookie = con.getHeaderField("Set-Cookie");
					
					HttpURLConnection redirectCon;
					try {
						redirectCon = (HttpURLConnection) new URL(zNewLocation).openConnection();
					} catch (IOException e1) {
						VDARSDKController.log(Log.ERROR, TAG, Log.getStackTraceString(e1));
						this.errorMessage=e1.getMessage();
						error();
						return;
					}
					
					// The Set-Cookie value is passed on as Cookie only when the new host matches
					// the current one.
					if (cookie != null && redirectCon.getURL().getHost().equalsIgnoreCase(con.getURL().getHost()))
						redirectCon.setRequestProperty("Cookie", cookie);
					con = redirectCon;
					
					// The new connection is used by the next iteration, so it is left open
					redirected = true;
					// Redirects 1 to 4 continue. The fifth one fails with "Too many redirects", so
					// at most four redirects are followed.
					redirectNbr++;
		            // Closes the redirect response body. Setting redirected=true makes the finally
		            // block leave the new con open for the next pass.
		            if (is != null) {
		            	try {
		            		is.close();
		            	} catch (Exception ignore) {}
		            }
					//Too many redirects.
					if (redirectNbr>=5) {
						this.errorMessage = "Too many redirects";
						con.disconnect();
						error();
						return;
					}else{
						continue;
					}

				}
			}
			
			
			// Integer division keeps any 2xx code: 204/100 = 2. A 3xx response without a Location
			// header ends up here as an error.
			if ((this.serverCode/100)!=2) {
				this.errorMessage = "Server error "+this.serverCode;
				error();
				return;
			}
			
			// getHeaderFieldInt returns -1 when the header is missing or not a number. A second
			// spelling is tried when the first gives nothing usable.
			int length = con.getHeaderFieldInt("Content-Length", -1);
			if (length<=0) {
				length = con.getHeaderFieldInt("Content-length", -1);
			}
			
			//Advertise size
			if (size == -1 && length>0) {
				size = length;
				stateChanged();
			}
			
			if (outputFile!=null) {
				// An existing file is truncated, so the result holds only this response.
				outputRaf = new RandomAccessFile(outputFile,"rw");
				outputRaf.setLength(0);
				outputRaf.seek(0);
			}
			
			byte buf[] = new byte[8096];

		    // The loop stops at end of stream or as soon as cancel() moves status away from 0.
		    // Observers are notified on this pool thread after every chunk.
		    while(status == 0){
		    	int nread = is.read(buf);
		    	
		    	if (nread == -1) {
		    		break; //stream ended
		    	}
		    	
		    	if (outputRaf!=null) {
		    		outputRaf.write(buf, 0, nread);
		    	} else {
		    		outputBuf.write(buf, 0, nread);
		    	}
		    	
		    	downloaded.addAndGet(nread);
		    	
		    	stateChanged();
		    }
		    is.close();


		    boolean finished = false;
		    // Moves to 2 only if still 0, so a cancel that arrived during the read keeps status 3
		    // and no completion is reported.
		    synchronized (this) {
		    	if (status == 0) {
		    		status = 2;
		    		finished = true;
		    	}
		    }
		    if (finished) {
		        stateChanged();
		    }
			
			
			} catch (IOException e) {
				VDARSDKController.log(Log.ERROR, TAG, Log.getStackTraceString(e));
				try {
					// Sets serverCode to the failed response's code and drains its error stream
					// before reporting the error.
					if(con != null){   //Read error stream so as to clear TCP buffers
						serverCode = con.getResponseCode();
						InputStream errStream = con.getErrorStream();   
						if(errStream != null){
							final byte [] buffer = new byte[4096];
							while(errStream.read(buffer) > 0){}
							errStream.close();
						}
					}
				} catch (IOException e1) {}

			    this.errorMessage=e.getMessage();
			    error();
			} catch (Exception e) {
				VDARSDKController.log(Log.ERROR, TAG, Log.getStackTraceString(e));
				this.errorMessage=e.getMessage();
				error();
			} finally {
				// After a redirect, con belongs to the next pass, so nothing is closed. When is
				// was never obtained, the return here ends run() the same way the break below
				// would.
				if (!redirected) {
		            if (con != null) {
		                con.disconnect();
		            }
		            if (outputRaf != null) {
		            	try {
		            		outputRaf.close();
		            	} catch (Exception ignore) {}
		            }
		            if (is!=null) {
		            	try {
		            		is.close();
		            	} catch (Exception ignore) {}
		            } else {
		            	return;
		            }
				}
	        }
			break;
		}
		
		
		
	}
	
	/**
	 * Marks the state as changed and notifies observers on the calling thread, which is the pool
	 * thread or whichever thread called cancel().
	 */
	private void stateChanged() {
		setChanged();
		notifyObservers();
	}
}
