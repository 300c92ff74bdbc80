/*
 * Static bridge that native AR engine code calls to reach Android services. It reads device and
 * display facts, keeps license, signature and model-version blobs in app-private files, launches
 * viewer and share activities, downloads resources, schedules timers and uploads images as OpenGL
 * textures. Asynchronous results return to native code through callback and lambda handles passed
 * to VDARSDKEngine, and results that touch GL state are reposted with runInRenderingThread. UI
 * work is posted with runOnUiThread; content launchers first switch the application state to
 * AR-view-hidden and restore the previous state if the activity fails to start. Shared static
 * state is the UUID factory, the notification counter, the timer registry and a lock that
 * serialises rendering-thread registration.
 */
package com.ixtanix.android.vdarsdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixtanix.android.vdarsdk.VDARRemoteController.ObserverUpdateInfo;
import com.ixtanix.android.vdarsdk.VDARSDKController.ImageStreamType;
import com.ixtanix.android.vdarsdk.audio.AudioPlayerActivity;
import com.ixtanix.android.vdarsdk.jni.ImageTexture;
import com.ixtanix.android.vdarsdk.jni.OnlineQuery;
import com.ixtanix.android.vdarsdk.jni.SDKController;
import com.ixtanix.android.vdarsdk.jni.SDKController.ApplicationState;
import com.ixtanix.android.vdarsdk.jni.ShareType;
import com.ixtanix.android.vdarsdk.jni.VDARSDKEngine;
import com.ixtanix.android.vdarsdk.jni.VDARSDKEngineJNI;
import com.ixtanix.android.vdarsdk.pdf.PDFReaderActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holder of static entry points only; nothing here reads or writes instance state.
 */
final class PlatformHelper {
	private final static String TAG = "PlatformHelper";
	
	/**
	 * When true, hasOpenGLES3TextureExtension answers false without querying GL, so callers use
	 * the GLES2 path even on capable drivers.
	 */
	private static boolean useGLES2WithGLES3Extension = false;
	
	/**
	 * Built on the first getDeviceUUID call from the activity current at that moment, then reused
	 * for the life of the process.
	 */
	private static DeviceUUIDFactory uuidFactory;
	public static void setUseRemoteTestServer(boolean enable) {
        VDARRemoteController.getInstance().setUseRemoteTestServer(enable);
	}
	
	public static void setUseGLES2WithGLES3Extension(boolean use) {
		useGLES2WithGLES3Extension = use;
	}
    /**
     * The first call needs a live Android activity because the factory is built from it; later
     * calls reuse the cached factory and only format its UUID as a string.
     */
    public static String getDeviceUUID() {
        if (uuidFactory == null) {
            uuidFactory = new DeviceUUIDFactory(VDARSDKController.getAndroidActivity());
        }
        return uuidFactory.getDeviceUuid().toString();
    }

    /**
     * Example: manufacturer "samsung" with model "SM-G900" gives "Samsung/SM-G900", while "Google"
     * with model "Google Pixel" gives just "Google Pixel", which avoids repeating the brand. The
     * prefix test is case-sensitive.
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + "/" + model;
        }
    }
    
    /**
     * Combines the release name with the API level, e.g. release "9" and level 28 give "9 (28)".
     */
    public static String getOSVersion() {
        return Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
    }

    /**
     * Only the first character changes; null or empty input yields an empty string instead of
     * failing.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
	
	/**
	 * Same value as getDeviceName, exposed publicly.
	 */
	public static String getDeviceModel() {
		return getDeviceName(); 
	}
	
	/**
	 * -1 tells the caller that no annotation view exists yet, so no width is known.
	 */
	public static int getDisplayWidth() {
		if(VDARSDKController.getInstance().getCurrentAnnotationView() != null) {
			return VDARSDKController.getInstance().getCurrentAnnotationView().getWidth();
		} else {
			return -1;
		}
	}
	
	/**
	 * Without an annotation view the fixed value 163 is returned instead of a measured density.
	 */
	public static int getDisplayPPI() {
		if(VDARSDKController.getInstance().getCurrentAnnotationView() != null) {
			return VDARSDKController.getInstance().getCurrentAnnotationView().getPPI();
		} else {
			return 163;
		}
	}
    /**
     * Incremented after every notify so each notification gets its own id and does not replace the
     * previous one; it is only touched inside UI-thread runnables.
     */
    static int idNotif = 1;
    static Object lockRenderingThreadChange = new Object(); // Lock which will lock the RenderingThread change. To ensure that no Actions are done on invalid Rendering threads.

    /**
     * Delegates to the current annotation view; false when there is none, otherwise whatever the
     * view reports.
     */
    public static boolean renderToImage(String path) {
		if(VDARSDKController.getInstance().getCurrentAnnotationView() != null) {
			return VDARSDKController.getInstance().getCurrentAnnotationView().renderToImage(path);
		} else {
			return false;
		}
	}

    /**
     * Reports false only when the model name contains "glass" in any letter case; every other
     * device is treated as able to rotate.
     */
    public static boolean isSupportingScreenRotation() {
        return Build.MODEL.toLowerCase(Locale.US).indexOf("glass") == -1;
    }

    /**
     * Copies in 4 KB chunks until read returns 0 or -1; an existing destination file is
     * overwritten.
     */
    private static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Returns true once work for a supported share type has been posted, so the result does not
     * say whether the gallery insert or chooser succeeded; unknown types give false.
     */
    public static boolean shareImage(int shareTypeInt, final String imagePath) {
        // Copy image
        File file = new File(imagePath);
        // The image is copied into the app's external files folder under its own name, and every
        // branch below works on that copy; a failed copy is only logged, and sharing still goes
        // ahead with the destination path.
        final File fileDest = new File(VDARSDKController.getAndroidActivity().getExternalFilesDir(null), file.getName());
        try {
            copy(file, fileDest);
        } catch (IOException e) {
            VDARSDKController.log(Log.ERROR, TAG, Log.getStackTraceString(e));
        }

        // Share according to the requested type
        ShareType shareType = ShareType.swigToEnum(shareTypeInt);
        // swigToEnum turns the integer from native code into a ShareType before choosing the
        // branch.
        switch (shareType) {
            // Saving to the gallery is posted to the UI thread because it needs a permission
            // request.
            case SHARE_BY_SAVING_INTO_PHONE:
                // Add picture to the gallery
                VDARSDKController.runOnUiThread(new Runnable() {
                    @SuppressLint("DefaultLocale")
					@Override
                    public void run() {

                        // The insert is wrapped in a runnable handed to requestPermission with the
                        // external-storage request id, which decides when it runs; an unreadable
                        // file is logged and ignored.
                        Runnable add_image_to_gallery_runnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    MediaStore.Images.Media.insertImage(VDARSDKController.getAndroidActivity().getContentResolver(), fileDest.getAbsolutePath(), "", "");
                                } catch (FileNotFoundException e) {
                                    VDARSDKController.log(Log.ERROR, TAG, Log.getStackTraceString(e));
                                }
                            }
                        };
                        // Asks for WRITE_EXTERNAL_STORAGE and gives the gallery runnable as the
                        // action tied to that request.
                        VDARSDKController.getInstance().requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, VDARSDKController.EXTERNAL_STORAGE_REQUEST_ID, add_image_to_gallery_runnable);
                    }
                });
                return true;
            // Twitter, Facebook and email share an image through one generic ACTION_SEND chooser;
            // the provider-specific flow in share is used only for text and links.
            case SHARE_BY_TWITTER:
            case SHARE_BY_FACEBOOK:
            case SHARE_BY_EMAIL:
                VDARSDKController.runOnUiThread(new Runnable() {
                    @SuppressLint("DefaultLocale")
					@Override
                    public void run() {

                        // Create the intent
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/jpeg");
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileDest));

                        // The chooser title is picked by substring match on the lowercase language
                        // code, with English as the fallback when nothing matches.
                        String language = PlatformHelper.getPhoneLanguage().toLowerCase();
                        String share_image_string = "Share Image";
                        if (language.contains("fr")) {
                            share_image_string = "Partager l'image";
                        } else if (language.contains("de")) {
                            share_image_string = "Bild teilen";
                        } else if (language.contains("it")) {
                            share_image_string = "immagine Condividi";
                        } else if (language.contains("jp")) {
                            share_image_string = "画像をシェアする";
                        } else if (language.contains("es")) {
                            share_image_string = "Compartir Fotos";
                        }

                        // Intent.createChooser shows a picker even if a default handler exists for
                        // image/jpeg sends.
                        VDARSDKController.getAndroidActivity().startActivity(Intent.createChooser(intent, share_image_string));
                    }
                });
                return true;
        }
        return false;
    }

    /**
     * Only Twitter and Facebook are accepted. Facebook starts VDARFacebookShareActivity with
     * message and url extras; Twitter opens a social-callback page in the internal browser. It
     * returns true once the launch is posted, and launch errors are only logged;
     * socialShareParameters is not read.
     */
    public static boolean share(int shareTypeInt, final String message, final String url, final HashMap<String, String> socialShareParameters) {
        final String provider;
        final String shareActivityName;
        ShareType shareType = ShareType.swigToEnum(shareTypeInt);
        switch (shareType) {
            case SHARE_BY_TWITTER:
                provider = "twitter";
                shareActivityName = null;
                break;
            case SHARE_BY_FACEBOOK:
                provider = "facebook";
                shareActivityName = "com.ixtanix.android.vdarsdk.VDARFacebookShareActivity";
                break;
            default:
                VDARSDKController.log(Log.ERROR, TAG, "Wrong shareType. Only SHARE_BY_TWITTER and SHARE_BY_FACEBOOK are considered.");
                return false;
        }

        // Check if the activity class can be loaded
        try {
            // Checks that the Facebook share activity class loads before anything is posted; a
            // missing class surfaces as ClassNotFoundException and is handled below with the same
            // log and a false result.
            if (provider == "facebook" && PlatformHelper.class.getClassLoader().loadClass(shareActivityName) == null) {
                VDARSDKController.log(Log.ERROR, TAG, "Unable to load Facebook/Twitter share class. Add missing activity in application manifest.");
                return false;
            }
        } catch (ClassNotFoundException e) {
            VDARSDKController.log(Log.ERROR, TAG, "Unable to load Facebook/Twitter share class. Add missing activity in application manifest.");
            e.printStackTrace();
            return false;
        }

        VDARSDKController.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Try to launch the social share
                if (provider == "facebook") {
                    // Explicit intent toward the bundled share activity; it receives only the
                    // message and url strings in a Bundle.
                    Intent intent = new Intent(VDARSDKController.getAndroidActivity(), VDARFacebookShareActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("message", message);
                    bundle.putString("url", url);
                    intent.putExtras(bundle);
                    try {
                        VDARSDKController.getAndroidActivity().startActivity(intent);
                    } catch (Exception e2) {
                        VDARSDKController.log(Log.ERROR, TAG, "Unable to load Facebook share activity.");
                        VDARSDKController.log(Log.ERROR, TAG, Log.getStackTraceString(e2));
                    }
                } else {
                    String shareParamsStr = "{\"type\": \"tw\", \"action\": \"tweet\", \"defaultMessage\":\"" + message + " " + url + "\", \"url\":\"" + "" + "\"}";
                    String query = "?startSocial&params=" + shareParamsStr;
                    // Opened in the internal browser with the toolbar shown and an empty internal
                    // path.
                    PlatformHelper.openURL("https://armanager.example/socialCallback.php" + query, true, false, true, "");
                }
            }
        });
        return true;
    }

	public static int getDisplayHeight() {
		if(VDARSDKController.getInstance().getCurrentAnnotationView() != null) {
			return VDARSDKController.getInstance().getCurrentAnnotationView().getHeight();
		} else {
			return -1;
		}
	}
	
	/**
	 * Returns 0 when there is no location estimate, which a caller cannot tell apart from a real
	 * latitude of 0; the double is narrowed to float.
	 */
	public static float getDeviceLatitude() {
		if(VDARSDKController.getInstance().getLocalizationManager().getCurrentBestLocationEstimate() != null) {
			return (float)VDARSDKController.getInstance().getLocalizationManager().getCurrentBestLocationEstimate().getLatitude();
		} else {
			return 0f;
		}
	}

	/**
	 * Same fallback rule as getDeviceLatitude, for longitude.
	 */
	public static float getDeviceLongitude() {
		if(VDARSDKController.getInstance().getLocalizationManager().getCurrentBestLocationEstimate() != null) {
			return (float)VDARSDKController.getInstance().getLocalizationManager().getCurrentBestLocationEstimate().getLongitude();
		} else {
			return 0f;
		}
	}
	
	/**
	 * The package name serves as the app id; it is also the prefix of the settings preferences
	 * file.
	 */
	public static String getAppID() {
		return VDARSDKController.getAndroidActivity().getPackageName();
	}
	
	/**
	 * Without an activity there is no Context to ask, so the answer is false.
	 */
	public static boolean isSupportingSpeechRecAnnotation() {
		if(VDARSDKController.getAndroidActivity() == null) {
			return false;
		} else {
			return SpeechRecognizer.isRecognitionAvailable(VDARSDKController.getAndroidActivity());
		}
	}

	/**
	 * True only when SurfaceTexture can be loaded and the API level is at least 15; a missing
	 * class gives false through the catch.
	 */
	public static boolean isSupportingHTMLAnnotation() {
		try {
	    	if(PlatformHelper.class.getClassLoader().loadClass("android.graphics.SurfaceTexture") != null &&
	    			android.os.Build.VERSION.SDK_INT >= 15) {
	    		return true;
	    	} else {
	    		return false;
	    	}
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
	
    /**
     * Returns "Unknown" when package info cannot be read or when versionName is null.
     */
    public static String getAppVersion() {
        PackageManager manager = VDARSDKController.getAndroidActivity().getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(VDARSDKController.getAndroidActivity().getPackageName(), 0);
        } catch (Exception e) {
            // Application not installed
            return "Unknown";
        }
        String version = "Unknown";
        if(info.versionName != null) {
        	version = info.versionName;
        }
        	
        return version;
    }
	
	public static String getPhoneLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * The observer may be notified several times; only completed updates reach native code, and
	 * success means at least one context was fetched, otherwise the error text from the update is
	 * passed along.
	 */
	public static void fetchRemoteModel(String remoteModelTag, final long callbackPtr, final long userInfoPtr) {
		VDARRemoteController.getInstance().fetchRemoteModelAsynchronously(remoteModelTag, new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// The update payload is assumed to be an ObserverUpdateInfo; any other type would
				// throw ClassCastException here.
				ObserverUpdateInfo info = (ObserverUpdateInfo)data;
				if(info.isCompleted()) {
					boolean success = true;
					if(info.getFetchedContexts().size() == 0) {
						success = false;
					}

					if(success) {
						VDARSDKEngine.runCallback(callbackPtr, true, "", userInfoPtr);
					} else {
						VDARSDKEngine.runCallback(callbackPtr, false, info.getError(),userInfoPtr);
					}
				} 
			}
		});
	}
	/**
	 * Posts the notification on the UI thread and returns true at once, so the result says nothing
	 * about whether it was shown. icon, saveAsPerishable and timeOnScreen are not read.
	 */
	public static boolean presentNotification(final String contentID, final String title, final String text, final String icon, final boolean saveAsPerishable, final long timeOnScreen) {
		VDARSDKController.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Context context = VDARSDKController.getAndroidActivity();
				NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				// Use an optional custom factory to create the notification.
				NotificationFactory factory = VDARSDKController.getInstance().getNotificationFactory();
				// A custom factory, when set, fully replaces the default builder; if it returns
				// null nothing is posted.
				Notification notif = null;
				if (factory != null) {
					notif = factory.createNotification(title, text, contentID);
					if (notif != null) {
						manager.notify(idNotif++, notif);
					}
				} else {
					// The tap intent reopens the current activity class and carries the content id
					// as "nid" with "remote" set to false.
					Intent activityIntent = new Intent(context, context.getClass());
					// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent for
					// this activity and refreshes its extras with the latest contentID.
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,activityIntent.putExtra("nid", contentID).putExtra("remote", false),PendingIntent.FLAG_UPDATE_CURRENT);
					ApplicationInfo applicationInfo = context.getApplicationInfo();
					int logoId = applicationInfo.icon;
					// An application without an icon resource falls back to a built-in system
					// drawable, since a notification needs a small icon.
					if (logoId == 0)
					{
						logoId = android.R.drawable.star_big_off;
					}
					// Auto-cancel removes the notification when tapped; the vibration array
					// follows the Android off/on pattern in milliseconds, waiting 100, buzzing
					// 400, waiting 200, buzzing 800.
					NotificationCompat.Builder builder =
							new NotificationCompat.Builder(context)
							.setSmallIcon(logoId)
							.setContentTitle(title)
							.setContentText(text).setContentIntent(pendingIntent)
							.setAutoCancel(true)
							.setVibrate(new long[]{100,400,200,800});

					// Uses the device's default notification sound.
					builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					// getNotification builds the Notification from the builder; the same counter
					// is then used as its id.
					notif = builder.getNotification();

					manager.notify(idNotif++, notif);
				}
			}
		});
		return true;
	}

	public static void openARView(long arviewHandle) {
		VDARSDKController.getInstance().openARView(arviewHandle);
	}
	
	public static void sendDetectionHit(String modelTag) {
		VDARRemoteController.getInstance().sendDetectionHitForModel(modelTag);
	}
	
	public static void broadcastJournalEvent(String tag, String additionnalData) {
		VDARRemoteController.getInstance().sendJournalEvent(tag, additionnalData);
	}
	
	/**
	 * Each tag becomes a VDARTagPrior in array order before synchronisation is requested; an empty
	 * array gives an empty prior list.
	 */
	public static void syncRemoteModels(String[] modelTagList) {
		// Convert the model list
		ArrayList<VDARPrior> priors = new ArrayList<VDARPrior>();
		for (String tag : modelTagList) {
			priors.add(new VDARTagPrior(tag));
		}
		
		VDARSDKController.getInstance().onRequireSynchronization(priors);
	}

	public static void dispatchEventInApp(String type, String eventContent) {
		VDARSDKController.getInstance().onReceiveContentEvent(type, eventContent);
	}

	/**
	 * The callback runs later on the rendering thread with both user values passed unchanged; when
	 * there is no controller instance only an error is logged and the callback never runs.
	 */
	public static void runJNICallbackInRenderingThread(final long callbackPtr, final long userInfo1, final long userInfo2) {
		if(VDARSDKController.getInstance() == null) {
			VDARSDKController.log(Log.ERROR,TAG,"Fatal error: Trying to call a rendering method in the rendering thread without having an annotation view created.");
		} else {
			// Run the callback in the rendering thread
			VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
	        	public void run() {
					VDARSDKEngine.runCallback2(callbackPtr, userInfo1, userInfo2);
	        	}
			});
		}
	}

	/**
	 * Same rule as runJNICallbackInRenderingThread, for a native lambda handle.
	 */
	public static void runJNIBlockInRenderingThread(final long lambdaPtr) {
		if(VDARSDKController.getInstance() == null) {
			VDARSDKController.log(Log.ERROR,TAG,"Fatal error: Trying to call a rendering method in the rendering thread without having an annotation view created.");
		} else {
			// Run the callback in the rendering thread
			VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
				public void run() {
					VDARSDKEngine.runLambda(lambdaPtr);
				}
			});
		}
	}

    /**
     * Always returns true; the result reaches native code only through the lambda, which gets null
     * when no annotation view exists, either at once or when the queued event runs.
     */
    public static boolean grabStillCameraFrame(final long lambdaCallback) {
        if(VDARSDKController.getInstance().getCurrentAnnotationView() != null) {
            VDARSDKController.getInstance().getCurrentAnnotationView().queueEvent(new Runnable() {
                @Override
                public void run() {
                    // The view is checked again inside the GL event because it may have been
                    // removed between queueing and running.
                    if(VDARSDKController.getInstance().getCurrentAnnotationView() != null) {
                        VDARSDKController.getInstance().getCurrentAnnotationView().grabStillCameraFrame(new FrameGrabberCallback() {
                            @Override
                            public void frameGrabbed(ImageTexture newTexture) {
                                VDARSDKEngine.runLambdaFrameGrabber(lambdaCallback, newTexture);
                            }
                        });
                    } else
                    {
                        VDARSDKEngine.runLambdaFrameGrabber(lambdaCallback, null);
                    }
                }
            });
        } else
        {
            VDARSDKEngine.runLambdaFrameGrabber(lambdaCallback, null);
        }

        return true;
    }

    /**
     * Same queueing and null-delivery rules as grabStillCameraFrame, using the streaming grab.
     */
    public static boolean grabStreamingCameraFrame(final long lambdaCallback) {
        if (VDARSDKController.getInstance().getCurrentAnnotationView() != null) {
            VDARSDKController.getInstance().getCurrentAnnotationView().queueEvent(new Runnable() {
                @Override
                public void run() {
                    if(VDARSDKController.getInstance().getCurrentAnnotationView() != null) {
                        VDARSDKController.getInstance().getCurrentAnnotationView().grabStreamingCameraFrame(new FrameGrabberCallback() {
                            @Override
                            public void frameGrabbed(ImageTexture newTexture) {
                                VDARSDKEngine.runLambdaFrameGrabber(lambdaCallback, newTexture);
                            }
                        });
                    } else
                    {
                        VDARSDKEngine.runLambdaFrameGrabber(lambdaCallback, null);
                    }
                }
            });
        } else {
            VDARSDKEngine.runLambdaFrameGrabber(lambdaCallback, null);
        }
        return true;
    }

	/**
	 * Parses the DER or PEM X.509 certificate, takes its public key and checks signatureData over
	 * signedData with SHA1withRSA. Any parse, key or signature error is logged and yields false,
	 * so false covers both an invalid signature and unusable input.
	 */
	public static boolean verifyCertificateSignature(byte[] certificateData, byte[] signatureData,byte[] signedData) {
		try {
	        CertificateFactory certFact = CertificateFactory.getInstance("X.509");
	        ByteArrayInputStream bin = new ByteArrayInputStream(certificateData);
	        X509Certificate cert = (X509Certificate)certFact.generateCertificate(bin);
	        PublicKey publicKey = cert.getPublicKey();

	        VDARSDKController.log(Log.VERBOSE, TAG, "Verifying signature with " + cert.getSubjectDN().getName());

			// Uses a fixed algorithm, so the native signer must produce SHA1withRSA signatures for
			// verify to succeed.
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(publicKey);
			signature.update(signedData);
			return signature.verify(signatureData);
		} catch (Exception e) {
			VDARSDKController.log(Log.ERROR, TAG, Log.getStackTraceString(e));
			return false;
		}
	}


	/**
	 * On completion native code gets either the fetched signature bytes or an empty result;
	 * updates that are not complete are ignored.
	 */
	public static void fetchRemoteSignature(String remoteCertName, final long callbackPtr, final long userInfoPtr) {
		VDARRemoteController.getInstance().fetchRemoteCertificateSignatureAsynchronously(remoteCertName, new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				ObserverUpdateInfo info = (ObserverUpdateInfo)data;
				if(info.isCompleted()) {
					// A result counts only when there is no error and it is a non-empty byte
					// array.
					if(info.getError() == null && info.getResult() != null && (info.getResult() instanceof byte[]) && ((byte[])info.getResult()).length > 0) {
						VDARSDKEngine.VDARSDK_callback_CertificateSignature(callbackPtr, userInfoPtr, (byte[])info.getResult(), ((byte[])info.getResult()).length);
					} else {
						// Failure passes a one-byte buffer with length 0, so the native side gets
						// a non-null array yet reads no bytes.
						byte[] dummyBuffer = new byte[1];
						VDARSDKEngine.VDARSDK_callback_CertificateSignature(callbackPtr, userInfoPtr, dummyBuffer, 0);
					}
				} 
			}
		});
	}

    /**
     * The file name is "vdarsdk_license_" followed by packageName, "_" and versionCode, so every
     * new version code starts with no stored signature. If package info cannot be read, the suffix
     * is "Unknown".
     */
    public static void setStoredSignature(byte[] data) {
        // Compute the file name suffix
        PackageManager manager = VDARSDKController.getAndroidActivity().getPackageManager();
        // Fallback suffix used when the package lookup throws NameNotFoundException.
        String suffix = "Unknown";
        try {
            PackageInfo info = manager.getPackageInfo(VDARSDKController.getAndroidActivity().getPackageName(), 0);
            suffix = info.packageName + "_" + info.versionCode;
        } catch (NameNotFoundException e) {
        }

        try {
            // Write the file
            String filename = "vdarsdk_license_"+suffix;
            // MODE_PRIVATE keeps the file in app-private storage and replaces any earlier
            // contents; write errors are only logged.
            FileOutputStream fOut = VDARSDKController.getAndroidActivity().openFileOutput(filename, Context.MODE_PRIVATE);
            fOut.write(data);
            fOut.close();
        } catch(Exception e) {
            VDARSDKController.log(Log.ERROR, TAG, "Error while saving signature:");
            VDARSDKController.log(Log.ERROR, TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Reads the whole file back in 512-byte chunks. A missing file or read error gives null, and
     * an empty file gives a zero-length array.
     */
    public static byte[] getStoredSignature() {
        // Compute the file name suffix
        PackageManager manager = VDARSDKController.getAndroidActivity().getPackageManager();
        String suffix = "Unknown";
        try {
            PackageInfo info = manager.getPackageInfo(VDARSDKController.getAndroidActivity().getPackageName(), 0);
            suffix = info.packageName + "_" + info.versionCode;
        } catch (NameNotFoundException e) {
        }

        try {
            // We have to read the file
            String filename = "vdarsdk_license_"+suffix;
            ByteArrayOutputStream signature = new ByteArrayOutputStream();
            // openFileInput throws FileNotFoundException when nothing was stored for this version,
            // which ends in the null return.
            FileInputStream fIn = VDARSDKController.getAndroidActivity().openFileInput(filename);
            int tmp = 512;
            byte[] buf = new byte[tmp];

            int readCount = 0;
            // read returns -1 at end of file, which ends the loop.
            do {
                readCount = fIn.read(buf);
                if (readCount > 0) {
                    signature.write(buf, 0, readCount);
                }
            } while (readCount > 0);
            fIn.close();
            return signature.toByteArray();
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Same storage scheme as setStoredSignature but with prefix "ixtanix_ar_sdk_license_data" and
     * no separator before the suffix, e.g. the prefix followed by "<package>_<versionCode>".
     */
    public static void setStoredLicenseData(byte[] data) {
        // Compute the file name suffix
        PackageManager manager = VDARSDKController.getAndroidActivity().getPackageManager();
        String suffix = "Unknown";
        try {
            PackageInfo info = manager.getPackageInfo(VDARSDKController.getAndroidActivity().getPackageName(), 0);
            suffix = info.packageName + "_" + info.versionCode;
        } catch (NameNotFoundException e) {
        }

        try {
            // Write the file
            String filename = "ixtanix_ar_sdk_license_data"+suffix;
            FileOutputStream fOut = VDARSDKController.getAndroidActivity().openFileOutput(filename, Context.MODE_PRIVATE);
            fOut.write(data);
            fOut.close();
        } catch(Exception e) {
            VDARSDKController.log(Log.ERROR, TAG, "Error while saving signature:");
            VDARSDKController.log(Log.ERROR, TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Reads the file written by setStoredLicenseData, with the same null-on-missing and
     * empty-array rules as getStoredSignature.
     */
    public static byte[] getStoredLicenseData() {
        // Compute the file name suffix
        PackageManager manager = VDARSDKController.getAndroidActivity().getPackageManager();
        String suffix = "Unknown";
        try {
            PackageInfo info = manager.getPackageInfo(VDARSDKController.getAndroidActivity().getPackageName(), 0);
            suffix = info.packageName + "_" + info.versionCode;
        } catch (NameNotFoundException e) {
        }

        try {
            // We have to read the file
            String filename = "ixtanix_ar_sdk_license_data"+suffix;
            ByteArrayOutputStream signature = new ByteArrayOutputStream();
            FileInputStream fIn = VDARSDKController.getAndroidActivity().openFileInput(filename);
            int tmp = 512;
            byte[] buf = new byte[tmp];

            int readCount = 0;
            do {
                readCount = fIn.read(buf);
                if (readCount > 0) {
                    signature.write(buf, 0, readCount);
                }
            } while (readCount > 0);
            fIn.close();
            return signature.toByteArray();
        } catch(Exception e) {
            return null;
        }
    }
    /**
     * Stored in the SharedPreferences file named app id plus "_sdk_settings", mode 0 (private);
     * commit writes synchronously before returning.
     */
    public static void setStoredOnlineRecognitionEnabled(boolean onlineRecognitionEnabled) {
        SharedPreferences.Editor edit = VDARSDKController.getAndroidActivity().getSharedPreferences(getAppID()+"_sdk_settings", 0).edit();
        edit.putBoolean("onlineRecognitionEnabled", onlineRecognitionEnabled);
        edit.commit();
    }

    /**
     * Defaults to false when the flag was never stored.
     */
    public static boolean getStoredOnlineRecognitionEnabled() {
        return VDARSDKController.getAndroidActivity().getSharedPreferences(getAppID()+"_sdk_settings", 0).getBoolean("onlineRecognitionEnabled", false);
    }

    /**
     * Same file scheme as the license data, with prefix "ixtanix_ar_sdk_model_version"; a new
     * version code starts with no stored model version.
     */
    public static void setStoredModelVersion(byte[] data) {
        // Compute the file name suffix
        PackageManager manager = VDARSDKController.getAndroidActivity().getPackageManager();
        String suffix = "Unknown";
        try {
            PackageInfo info = manager.getPackageInfo(VDARSDKController.getAndroidActivity().getPackageName(), 0);
            suffix = info.packageName + "_" + info.versionCode;
        } catch (NameNotFoundException e) {
        }

        try {
            // Write the file
            String filename = "ixtanix_ar_sdk_model_version"+suffix;
            FileOutputStream fOut = VDARSDKController.getAndroidActivity().openFileOutput(filename, Context.MODE_PRIVATE);
            fOut.write(data);
            fOut.close();
        } catch(Exception e) {
            VDARSDKController.log(Log.ERROR, TAG, "Error while saving model version:");
            VDARSDKController.log(Log.ERROR, TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Counterpart of setStoredModelVersion, returning null when nothing was stored for the current
     * version code.
     */
    public static byte[] getStoredModelVersion() {
        // Compute the file name suffix
        PackageManager manager = VDARSDKController.getAndroidActivity().getPackageManager();
        String suffix = "Unknown";
        try {
            PackageInfo info = manager.getPackageInfo(VDARSDKController.getAndroidActivity().getPackageName(), 0);
            suffix = info.packageName + "_" + info.versionCode;
        } catch (NameNotFoundException e) {
        }

        try {
            // We have to read the file
            String filename = "ixtanix_ar_sdk_model_version"+suffix;
            ByteArrayOutputStream signature = new ByteArrayOutputStream();
            FileInputStream fIn = VDARSDKController.getAndroidActivity().openFileInput(filename);
            int tmp = 512;
            byte[] buf = new byte[tmp];

            int readCount = 0;
            do {
                readCount = fIn.read(buf);
                if (readCount > 0) {
                    signature.write(buf, 0, readCount);
                }
            } while (readCount > 0);
            fIn.close();
            return signature.toByteArray();
        } catch(Exception e) {
            return null;
        }
    }

	/**
	 * The dialog is built and shown on the UI thread, so this can be called from any thread.
	 */
	public static void showAlert(final String msg, final String title) {
		VDARSDKController.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(VDARSDKController.getAndroidActivity())
				.setMessage(msg)
				.setNeutralButton("OK",new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		            }
		        })
				.create();
		        
		        // A null or empty title leaves the dialog without a title bar.
		        if (title != null && title.length() > 0) {
		        	alertDialog.setTitle(title);
		        }
		        // Touching outside the dialog dismisses it, just like the OK button.
		        alertDialog.setCanceledOnTouchOutside(true);
		        alertDialog.show();
			}
		});
	}
	
	/**
	 * Opens the PDF in the bundled PDFReaderActivity on the UI thread. A string that parses as a
	 * URL is used as it is; otherwise it is resolved against internalBrowserPath.
	 */
	public static void openPDF(final String url, final String internalBrowserPath) {
		VDARSDKController.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Check if the URL is valid
				String realURL = null;
				// Try to open this url "as it is"
				try {
					// The parsed object is discarded; only parse success matters here.
					URL u = new URL(url);
					realURL = url;
				} catch (Exception e3) {
				}
				if (realURL == null) {
					// Try to open this URL prepended by the file prefix and internal browser path
					try {
						realURL = "file://"+internalBrowserPath+"/"+url;
						URL u2 = new URL(url);					
					} catch (Exception e3) {
					}
				}
				if (realURL == null) {
					VDARSDKController.log(Log.ERROR, TAG, "Unable to open PDF at "+url);
					// We couldn't open this URL
				} else {
					// The previous state is saved so it can be restored if the viewer fails to
					// start; the AR view is marked hidden before the launch.
					ApplicationState oldState = SDKController.getInstance().getCurrentApplicationState();
					SDKController.getInstance().applicationStateChanged(ApplicationState.ACTIVE_IN_FOREGROUND_AR_VIEW_HIDDEN);
					VDARSDKController.getInstance().setPlayingContent(true);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(realURL));
					
					// Add custom pdf activity
					intent.setClass(VDARSDKController.getAndroidActivity(), PDFReaderActivity.class);
					// internalBrowserPath is passed on so the reader can resolve relative
					// resources itself.
					Bundle bundle = new Bundle();
					bundle.putString("internalBrowserPath", internalBrowserPath);
					intent.putExtras(bundle);

					try {
						VDARSDKController.getAndroidActivity().startActivity(intent);
					} catch (Exception e) {
						PlatformHelper.showAlert("Unable to load the internal PDF browser", "Error");
						// Restores the saved state after a failed launch; the alert itself is
						// posted to the UI thread.
						SDKController.getInstance().applicationStateChanged(oldState);
					}
				}
			}
		});
	}
	
	/**
	 * Opens the URL on the UI thread, either in an external ACTION_VIEW handler or in an internal
	 * web view activity. The app state is switched to AR-view-hidden first and restored only if
	 * startActivity throws; onNewLayer is not read.
	 */
	public static void openURL(final String url, final boolean openInInternalBrowser, final boolean hideToolbar, final boolean onNewLayer, final String internalBrowserPath) {
		VDARSDKController.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				// Show the description URL
				ApplicationState oldState = SDKController.getInstance().getCurrentApplicationState();
				// Set before the launch in both branches, so the state is already hidden while the
				// activity starts.
				SDKController.getInstance().applicationStateChanged(ApplicationState.ACTIVE_IN_FOREGROUND_AR_VIEW_HIDDEN);
				// The external branch needs an installed handler for the URI;
				// ActivityNotFoundException lands in the catch and shows an alert.
				if (!openInInternalBrowser) {// Launch a browser by default
					try {
						VDARSDKController.getInstance().setPlayingContent(true);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						VDARSDKController.getAndroidActivity().startActivity(intent);
					} catch (Exception e) {
						PlatformHelper.showAlert("Unable to load the URL: "+url, "Error");
						SDKController.getInstance().applicationStateChanged(oldState);
					}
				} else {// Open a custom internal browser
					VDARSDKController.getInstance().setPlayingContent(true);

                    // The internal branch keeps the URI as the intent data but forces the target
                    // class.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Default to VDARModalWebView
                    Class<?> customActivity = VDARSDKController.getInstance().getCustomWebviewActivityClass();
                    // A custom web view activity class registered on the controller takes
                    // precedence over the bundled modal web view.
                    if (customActivity == null)
                        customActivity = VDARModalWebView.class;
                    intent.setClass(VDARSDKController.getAndroidActivity(), customActivity);

					// hideToolbar and internalBrowserPath travel as extras for the web view
					// activity to read.
					Bundle bundle = new Bundle();
					bundle.putBoolean("hideToolbar", hideToolbar);
					bundle.putString("internalBrowserPath", internalBrowserPath);
					intent.putExtras(bundle);

					try {
						VDARSDKController.getAndroidActivity().startActivity(intent);
					} catch (Exception e) {
						PlatformHelper.showAlert("Unable to load the internal browser", "Error");
						SDKController.getInstance().applicationStateChanged(oldState);
					}
				}
			}
		});
	}

	/**
	 * Vibrates once for 300 ms; the app must hold the VIBRATE permission or the system rejects the
	 * call.
	 */
	public static void vibrate()  {
		Vibrator v = (Vibrator) VDARSDKController.getAndroidActivity().getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(300);
	}

	/**
	 * Plays a movie in MoviePlayerActivity from the UI thread, passing startTime as a double
	 * extra; autoplay is not read.
	 */
	public static void playMovie(final String url, final String internalBrowserPath,final boolean autoplay,final double startTime) {

		VDARSDKController.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The saved state is restored only when the player fails to start.
				ApplicationState oldState = SDKController.getInstance().getCurrentApplicationState();
				SDKController.getInstance().applicationStateChanged(ApplicationState.ACTIVE_IN_FOREGROUND_AR_VIEW_HIDDEN);
				
				// Find out which file to play
				String movieURL = null;
				// Try to open this url as it is
				URL u = null;
				try {
					u = new URL(url);
				} catch (Exception e3) {
				}
				if (u != null && u.getHost() != null) {
					movieURL = url;
				} else {
					// Maybe the URL is a full path to a file that sits somewhere on the device.
					movieURL = "file://"+internalBrowserPath+"/"+url;
				}

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(movieURL));
				// Add custom movie activity
				intent.setClass(VDARSDKController.getAndroidActivity(), MoviePlayerActivity.class);

				// Add the start time of the movie
				intent.putExtra("startTime", startTime);

				// setPlayingContent is set inside the try, immediately before the launch.
				try {
					VDARSDKController.getInstance().setPlayingContent(true);
					VDARSDKController.getAndroidActivity().startActivity(intent);
				} catch (Exception e) {
					// Show a launch error
					PlatformHelper.showAlert("Unable to load the movie player", "Error");
					SDKController.getInstance().applicationStateChanged(oldState);
				}
			}
		});
	}
    private static String parseFileUrl(String url, String modelPath) {

        if (url == null) return null;
        // First try to parse the URL
        URL u = null;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
        }
        if (u != null && u.getHost() != null) {
            return url;
        } else {
            // if not a web URL, then we take the file inside the model folder
            return "file://" + modelPath + "/" + url;
        }
    }

	/**
	 * Opens AudioPlayerActivity on the UI thread; each optional field is added as an extra only
	 * when it carries a value, so the player can tell missing values from empty ones.
	 */
	public static void playAudio(final String audioUrl, final String internalBrowserPath,final String imgURL, final String title, final String textDesc, final int offset, final long timestamp) {

		VDARSDKController.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Without an SDKController there is no state to switch or restore, so the request
				// is dropped with a warning.
				SDKController instance = SDKController.getInstance();
				if (instance == null) {
					android.util.Log.w("PlatformHelper", "playAudio: SDKController instance is null");
					return;
				}
				ApplicationState oldState = instance.getCurrentApplicationState();
				instance.applicationStateChanged(ApplicationState.ACTIVE_IN_FOREGROUND_AR_VIEW_HIDDEN);
				
				// Find out which file to play
				Intent intent = new Intent(Intent.ACTION_VIEW);

				// Add custom audio activity
				intent.setClass(VDARSDKController.getAndroidActivity(), AudioPlayerActivity.class);

                // Audio and image links are resolved relative to internalBrowserPath through
                // parseFileUrl.
                if (audioUrl != null && !audioUrl.isEmpty()) {
                    intent.putExtra("audioLink", PlatformHelper.parseFileUrl(audioUrl, internalBrowserPath));
                }
                if (imgURL != null && !imgURL.isEmpty()) {
                    intent.putExtra("imgLink", PlatformHelper.parseFileUrl(imgURL, internalBrowserPath));
                }
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("title", title);
                }
                if (textDesc != null && !textDesc.isEmpty()) {
                    intent.putExtra("textDesc", textDesc);
                }
				// An offset of 0 is still sent, while negative values mean no offset.
				if (offset >= 0) {
					intent.putExtra("offset", offset);
				}
				// A timestamp is sent only when positive, so 0 means none.
				if (timestamp > 0) {
					intent.putExtra("timestamp", timestamp);
				}
				try {
					VDARSDKController.getInstance().setPlayingContent(true);
					VDARSDKController.getAndroidActivity().startActivity(intent);
				} catch (Exception e) {
					 // Failures to start the player and to show the alert are caught separately so
					 // that the state below is restored in both cases.
					 try {
						 android.util.Log.e("PlatformHelper", "playAudio: cannot start audio player", e);
						// Show a launch error
						PlatformHelper.showAlert("Unable to load the audio player", "Error");
					} catch (Exception e2) {
						 android.util.Log.e("PlatformHelper", "playAudio: cannot show alert", e2);
					}
					// Restores the state saved before the launch attempt.
					instance.applicationStateChanged(oldState);
				}
			}
		});
	}
	
	/**
	 * Deletes files depth-first, then the folder itself, and returns the result of that final
	 * delete; a missing folder gives false. Child delete failures are ignored, but any leftover
	 * entry makes the final delete fail.
	 */
	public static boolean removeEntireDirectory(File d) {
		if (d.exists()) {
			File[] listFiles = d.listFiles();
			// listFiles returns null when d is a plain file or unreadable, in which case only d
			// itself is deleted.
			if(listFiles != null) {
				for(int i = 0; i < listFiles.length; i++) {
					if(listFiles[i] != null) {
						if (listFiles[i].isDirectory()) {
							removeEntireDirectory(listFiles[i]);
						} else {
							listFiles[i].delete();
						}
					}
				}
			}
			return d.delete();
		} else {
			return false;
		}
	}
	/**
	 * Live timers keyed by the id returned from scheduleTimer; a concurrent map because timers are
	 * added and removed from different threads.
	 */
	private static ConcurrentHashMap<Integer, Timer> timerList = new ConcurrentHashMap<Integer, Timer>();
	/**
	 * Ids start at 0 and only grow; getAndIncrement keeps them unique across threads.
	 */
	private static AtomicInteger timerIDs = new AtomicInteger(0);

	/**
	 * Each call creates its own java.util.Timer with a background thread. With infinite set, the
	 * callback first fires after delay ms and then every delay ms at fixed rate; otherwise it
	 * fires once. Each run reposts to the rendering thread and passes the timer id as the first
	 * user value.
	 */
	public static int scheduleTimer(final long callbackPtr, final long userInfoPtr, int delay, boolean infinite) {
		// The id is taken before scheduling so the task can capture it and hand it to native code.
		final int tID = timerIDs.getAndIncrement();
		// Create a new timer
		Timer timer = new Timer();
		timerList.put(tID, timer);		
		// scheduleAtFixedRate throws IllegalArgumentException for a period of 0 or below, so a
		// repeating timer needs a positive delay; a negative delay fails in both branches.
		if(infinite) {
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					// Run the callback in the rendering thread
					VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
						public void run() {
							VDARSDKEngine.runCallback2(callbackPtr, tID, userInfoPtr);
						}
					});


				}
			}, delay, delay);
		} else {
			// A one-shot timer stays in timerList after firing until unscheduleTimer is called
			// with its id.
			timer.schedule(new TimerTask() {
				public void run() {
					VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
						public void run() {
							VDARSDKEngine.runCallback2(callbackPtr, tID, userInfoPtr);
						}
					});
				}
			}, delay);
		}
		// Callers need this id to cancel the timer later.
		return tID;
	}

	/**
	 * cancel stops future runs, but a callback already posted to the rendering thread still runs;
	 * unknown ids are ignored.
	 */
	public static void unscheduleTimer(int tID) {
		Timer t = timerList.get(tID);
		if(t != null) {
			t.cancel();
		}
		timerList.remove(tID);
	}

	/**
	 * getCachePathForModel creates the folder if needed, so this deletes it even when it was just
	 * made and returns true whenever that final delete succeeds.
	 */
	public static boolean deleteCacheForModel(String modeltag) {
		return removeEntireDirectory(getCachePathForModel(modeltag));
	}

	/**
	 * A null path gives false without touching the file system.
	 */
	public static boolean removeEntireDirectory(String path) {
		if(path == null) return false;
		return removeEntireDirectory(new File(path));
	}

	private static String generateUniqueFilenameForCache(String url) {
		return url.replace('/', '_').replace(':', '_').replaceAll("\\.\\.", "_").replace('%', '_').replace(';', '_').replace('?', '_');
	}

	/**
	 * The model folder is created as a side effect of getCachePathForModel.
	 */
	public static String getCachePathForURL(String url, String modeltag) {
		// Compute the model prefix
		String prefix = getCachePathForModel(modeltag)+"/";

		return prefix+generateUniqueFilenameForCache(url);
	}

	/**
	 * Null or empty tags share the "general_cache" folder under the app cache dir; other tags get
	 * "cache_model_" plus the tag. The folder is created if missing, and mkdirs failures are not
	 * checked.
	 */
	public static String getCachePathForModel(String modeltag) {
		try {
			String prefix;

			// The tag is used verbatim as part of the folder name.
			if(modeltag != null && modeltag.length() > 0)  {
				prefix = VDARSDKController.getAndroidActivity().getCacheDir().getAbsolutePath()+"/cache_model_"+modeltag;
			} else {
				prefix = VDARSDKController.getAndroidActivity().getCacheDir().getAbsolutePath()+"/general_cache";
			}
			File fPath = new File(prefix);
			if(!fPath.exists()) {
				fPath.mkdirs();
			}
			return prefix;
		} catch (Exception e) {
			// Can't get the model cache folder, fall back to the plain cache folder
			if (VDARSDKController.getAndroidActivity() != null) {
				// Fallback when the per-model folder cannot be built: the plain cache dir of the
				// activity.
				String s = VDARSDKController.getAndroidActivity().getCacheDir().getAbsolutePath();
				// The folder may not exists, create it
				try {
					File fPath = new File(s);
					if(!fPath.exists()) {
						fPath.mkdirs();
					}
				} catch (Exception e2) {
					// Nobody cares
				}
				return s;
			} else {
				// Used only when no activity exists at all.
				return Environment.getDownloadCacheDirectory().toString();
			}
		}	
	}

	/**
	 * Downloads a model resource and reports through the native callback. Returns false, after
	 * calling the callback with "Invalid URL", when the URL does not parse or has no slash;
	 * otherwise returns true at once and the result arrives later.
	 */
	public static boolean fetchModelResource(final String theRealURL, final String modelPath, String modelTag, final boolean addToCache, final long callbackPtr, final long userInfoPtr) {
		File file;
		final URL u;
		try {
			u = new URL(theRealURL);
		} catch (MalformedURLException e) {
			VDARSDKEngine.runCallback(callbackPtr, false, "Invalid URL", userInfoPtr);
			return false;
		}

		String remoteFile;

		// Without caching the file goes into modelPath, named after the last URL segment; with
		// caching it goes to a flattened name in the model cache.
		if(!addToCache) {
			// Determine the filename
			int idx=theRealURL.lastIndexOf('/');
			if(idx == -1) {
				VDARSDKEngine.runCallback(callbackPtr, false, "Invalid URL", userInfoPtr);
				return false; //invalid filename
			} else {
				remoteFile = modelPath+"/"+theRealURL.substring(idx+1).replace("..", "_").replace("/", "_");
				file = new File(remoteFile);
			}
		} else {
			remoteFile = PlatformHelper.getCachePathForURL(theRealURL, modelTag);
			file = new File(remoteFile);
		}

		final File outputFile = file;
		
	
		// The download runs in the background and reports status changes to this observer.
		VDARDownload.createDownloader(u, null, outputFile, new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				VDARDownload download = (VDARDownload)observable;
				// Status 2 is the finished download per the existing comments; status 0 is
				// ignored.
				if(download.getStatus() == 2) {
					// The download is finished
					VDARSDKEngine.runCallback(callbackPtr, true, "", userInfoPtr);				
				} else if(download.getStatus() == 0) {
					// Do nothing
				} else if(download.getStatus() == 3 ||
						download.getStatus() == 4) {
					// The download failed
					outputFile.delete();
					// The partial output file is deleted before failure is reported so no
					// truncated resource is left behind.
					VDARSDKEngine.runCallback(callbackPtr, false, "Error while retrieving resource: "+download.getErrorMessage(), userInfoPtr);
				}
			}
		});


		// true only means the download was started.
		return true;
	}

	/**
	 * Starts the fetch from the UI thread and returns true at once; the native callback is the
	 * only place that reports the outcome.
	 */
	public static boolean fetchTrackingImage(final String remoteID, final String destinationFilePath, final long callbackPtr, final long userInfoPtr) {
		VDARSDKController.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VDARRemoteController.getInstance().fetchRemoteModelImageAsynchronously(remoteID, VDARRemoteController.VDARModelImageType.VDAR_IMAGE_TRACKING, new Observer() {

					@Override
					public void update(Observable arg0, Object rawData) {
						final ObserverUpdateInfo info = (ObserverUpdateInfo)rawData;
						// Updates that are not complete are ignored; each completed update runs
						// the callback once.
						if(info.isCompleted()) {
							if(info.getResult() != null) {
								byte[] content = (byte[])info.getResult();
								// Payloads of 512 bytes or fewer are rejected as "Invalid data
								// received" and never written to disk.
								if(content.length > 512) {
									// Save the image
									FileOutputStream out = null;
									try {
										out = new FileOutputStream(destinationFilePath);
										out.write(content);
									} catch (FileNotFoundException e) {
										VDARSDKController.log(Log.ERROR, TAG, Log.getStackTraceString(e));
										VDARSDKEngine.runCallback(callbackPtr, false, e.getMessage(), userInfoPtr);
										return;
									}catch (IOException e) {
										VDARSDKController.log(Log.ERROR, TAG, Log.getStackTraceString(e));
										VDARSDKEngine.runCallback(callbackPtr, false, e.getMessage(), userInfoPtr);
										return;
									} finally {
										// If opening the file failed, out is still null and the
										// resulting exception is swallowed by this empty catch.
										try {out.close();} catch (Exception e) {}
									}
									// Success is reported only after the write succeeded and the
									// stream was closed.
									VDARSDKEngine.runCallback(callbackPtr, true, "", userInfoPtr);
								} else {
									VDARSDKEngine.runCallback(callbackPtr, false, "Invalid data received", userInfoPtr);
								}
							} else {
								VDARSDKEngine.runCallback(callbackPtr, false, info.getError(), userInfoPtr);
							}
						}
					}
				});			
			}
		});
		
		return true;
	}
	

    /**
     * Maps method codes 1 to 6 to GET, POST, PUT, DELETE, HEAD and "APP"; unknown codes log a
     * warning and fall back to GET. Results reach native code through runLambda on the rendering
     * thread as body text plus status code.
     */
    public static boolean xmlHttpSend(final String targetURL, int method, final String dataPost, final long callbackPtr, final HashMap<String, String> httpHeaders) {
    	
    	String methodStr;
    	switch(method) {
    	case 1: methodStr = "GET"; break;
    	case 2: methodStr = "POST"; break;
    	case 3: methodStr = "PUT"; break;
    	case 4: methodStr = "DELETE"; break;
    	case 5: methodStr = "HEAD"; break;
    	case 6: methodStr = "APP"; break;
    	default:
    		VDARSDKController.log(Log.ERROR, TAG, "Warning: Unknown HTTP Method: "+method);
    		methodStr = "GET";
    	}
    	
    	
    	// "APP" requests never touch the network: the application answers on the UI thread, and a
    	// null answer is reported as an empty body with status 404, any other answer as status
    	// 200.
    	if(methodStr.equals("APP")) {
    		// The application has to build the query
    		final String dataPostFinal = dataPost;
    		VDARSDKController.runOnUiThread(new Runnable() {
    			@Override
				public void run() {
    				// We have to make an application request
    				final String result = VDARSDKController.getInstance().onAjaxAppRequestGenerated(targetURL, dataPostFinal);
    				// Run the callback in the rendering thread
    				VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
    					public void run() {
    						VDARSDKEngine.runLambda(callbackPtr, result != null ? result : "", result != null ? 200 : 404);
    					}});
    			}});
    		return true;
    	}
    	
    	// data stays null for a null or empty body, which makes the downloader get no input stream
    	// and a length of 0.
    	byte[] data = null;
    	if(dataPost != null && dataPost.length() > 0) {
        	// Send POST data in UTF-8
        	try {
        		data = dataPost.getBytes("UTF-8");
        	} catch (UnsupportedEncodingException e) {
        		VDARSDKController.log(Log.ERROR, TAG, Log.getStackTraceString(e));
    			return false;
        	}
    	}
    	
		// XMLHttpRequest
		URL targetURLObj;
		try {
			targetURLObj = new URL(targetURL);
		} catch (MalformedURLException e) {
			VDARSDKController.log(Log.ERROR, TAG, Log.getStackTraceString(e));
			return false;
		}
		

		// The body, its byte length, the method name and the headers all go to the downloader
		// together.
		VDARDownload.createDownloader(targetURLObj, 
				dataPost != null && dataPost.length() > 0 ?new ByteArrayInputStream(data):null, 
						dataPost != null && dataPost.length() > 0 ?data.length: 0, 
								methodStr, httpHeaders, 
		new Observer() {

			@Override
			public void update(Observable arg0, Object data) {
				final VDARDownload d = (VDARDownload)arg0;
				// Status 2 delivers the body with the server status; statuses 3 and 4 deliver an
				// empty body with whatever status the server gave; other statuses are ignored.
				if(d.getStatus() == 2) {
					// The download is finished
					if(VDARSDKController.getInstance() != null) {
						VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
							@Override
							public void run() {
								VDARSDKEngine.runLambda(callbackPtr, d.getContentAsString(), d.getServerStatusCode());
							}
						});
					}
				} else if(d.getStatus() == 3 ||
						d.getStatus() == 4) {
					// The download failed
					VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
						@Override
						public void run() {
							VDARSDKEngine.runLambda(callbackPtr, "", d.getServerStatusCode());
						}
					});
				}
			}

		});
		return true;
    }

	/**
	 * Decodes the whole image only to read its size, then frees it. Returns width and height in
	 * that order, or null when the file cannot be decoded.
	 */
	public static int[] getImageSize(String realImagePath) {
		Bitmap image = BitmapFactory.decodeFile(realImagePath);
        if (image == null) return null;
		int[] output = new int[2];
		output[0] = image.getWidth();
		output[1] = image.getHeight();
		
		image.recycle();
		return output;
	}

	/**
	 * Value-returning counterpart of Runnable, so setRenderingThread can return a result.
	 */
	public interface RunnableType<T> {
		T run();
	}

	/**
	 * Holds lockRenderingThreadChange while the calling thread is registered as the rendering
	 * thread and the block runs, so two threads cannot interleave registration and rendering work.
	 */
	public static <T> T setRenderingThread(RunnableType<T> toBeRun) {
		synchronized (lockRenderingThreadChange) {
			// Make sure that caller thread is not "registered/assigned" as a separate rendering thread, call this before making any rendering stuff.
			VDARSDKEngineJNI.setRenderingThread();
			return toBeRun.run();
		}
	}

	/**
	 * Same as the generic overload, without a result.
	 */
	public static void setRenderingThread(Runnable toBeRun) {
		synchronized (lockRenderingThreadChange) {
			// Make sure that caller thread is not "registered/assigned" as a separate rendering thread, call this before making any rendering stuff.
			VDARSDKEngineJNI.setRenderingThread();
			toBeRun.run();
		}
	}

	/**
	 * Reads the API key from the controller instance.
	 */
	public static String getAPIKey() {
		return VDARSDKController.getInstance().getAPIKey();
	}

	public static String resolveURLFromPartialFilenameAndPath(String filePath, String currentDirectory, String unused) {
		if (currentDirectory == null  || currentDirectory.length() == 0) {
			 // Try to parse the URL
			URL URL = null;
			try {
				URL = new URL(filePath);
			} catch (MalformedURLException e) {
			}
			if (URL != null && ((URL.getHost() != null && URL.getHost().length() != 0) || "file".equals(URL.getProtocol()))) {
				return filePath;
			} else {
				return null;
			}
		} else {
			// Test if this is a complete URL
			URL URL = null;
			try {
				URL = new URL(filePath);
			} catch (MalformedURLException e) {
			}
			// Strings that do not parse as a URL are treated as relative paths.
			if (URL == null) {
				return currentDirectory+"/"+filePath;
			} else if ((URL.getHost() == null || URL.getHost().length() == 0) && !"file".equals(URL.getProtocol())) {
				// Strings that parse but have neither a host nor the file protocol are also joined
				// to the directory.
				return currentDirectory+"/"+filePath;
			} else {
				// This can be interpreted as an URL
				return filePath;
			}
		}
	}

	/**
	 * Loads an image from a URL, the cache or the model folder and reports a GL texture id with
	 * texture coordinates to the callback. The remote path downloads asynchronously and uploads on
	 * the rendering thread, returning true at once. The local path decodes and uploads on the
	 * calling thread, so that thread must own the GL context, and returns false on failure.
	 */
	public static boolean loadImageDataIntoOpenGLTexture(final String url, final String internalBrowserPath, final boolean temporary, String modelTag, final long callbackPtr, final long userInfoPtr) {
		// Four (u, v) corner pairs. They stay all zero until filled, so failure callbacks before
		// filling send zeros.
		final float[] textureCoordinates = new float[8];
		// Without an annotation view the call fails at once through a rendering-thread callback.
		if(VDARSDKController.getInstance().getCurrentAnnotationView() == null) {
			VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
				public void run() {
					VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(0, 0, textureCoordinates, callbackPtr, userInfoPtr, "Unable to load remote image: No AR view loaded.");
				}
			});
			return false;
		}
		
		// Corners (0,1), (0,0), (1,1), (1,0) cover the whole texture; temporary images scale these
		// afterwards.
		textureCoordinates[0] = 0;
		textureCoordinates[1] = 1;
		textureCoordinates[2] = 0;
		textureCoordinates[3] = 0;
		textureCoordinates[4] = 1;
		textureCoordinates[5] = 1;
		textureCoordinates[6] = 1;
		textureCoordinates[7] = 0;
		
        // A model tag selects the per-model cache folder; otherwise the plain cache dir is used
        // without creating anything.
        String cachePrefix = modelTag != null && modelTag.length() > 0 ? PlatformHelper.getCachePathForModel(modelTag) : VDARSDKController.getAndroidActivity().getCacheDir().getAbsolutePath();
        cachePrefix = cachePrefix+"/";
		
		// Test if this image is available in the cache
		String cachedImagePath = null;
		boolean imageIsInCache = false;
        // Only activate the cache if the model path is known
		if (internalBrowserPath != null && internalBrowserPath.length() > 0) {
			// Caching applies only when internalBrowserPath is known; otherwise cachedImagePath
			// stays null and nothing is read from or written to the cache.
			cachedImagePath = cachePrefix+generateUniqueFilenameForCache(url);
		
			if (new File(cachedImagePath).exists()) {
				VDARSDKController.log(Log.VERBOSE, TAG, "Will load image from cache at "+cachedImagePath);
				imageIsInCache = true;
			}
		}
		
		if (url.matches("\\w+://.+") && !imageIsInCache) {
			// Launch a request for this image
			URL u;
			try {
				u = new URL(url);
				final String cachedImagePathFinal = cachedImagePath;
				// The observer runs on the downloader's thread, so every callback from here is
				// reposted to the rendering thread.
				VDARDownload.createDownloader(u, new Observer() {
					@Override
					public void update(Observable arg0, Object data) {
						final VDARDownload d = (VDARDownload)arg0;
						// An empty download body is reported as an error rather than decoded.
						if(d.getStatus() == 2) {
							// Read the bitmap
							if(d.getContent() == null || d.getContent().length <= 0) {
								VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
									public void run() {
										VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(0, 0, textureCoordinates, callbackPtr, userInfoPtr, "Unable to load remote image: Empty");
									}
								});

								return;
							}
							Bitmap bitmap;
							try {
								BitmapFactory.Options bOptions = new BitmapFactory.Options();
								bOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
								bOptions.inDither = true;
								Rect rect = new Rect();
								
								// When caching is on, the bytes are written first and decoded from
								// the file; if the write fails, they are decoded from memory, so
								// the image still loads without a cache entry.
								if (internalBrowserPath != null && internalBrowserPath.length() > 0) {
									boolean writeOk;
									// Add this to the cache
									FileOutputStream fOut;
									try {
										fOut = new FileOutputStream(new File(cachedImagePathFinal));
										fOut.write(d.getContent());
										fOut.close();
										writeOk = true;
									} catch (IOException e) {
										writeOk = false;
									}
			

									if (writeOk) {
										bitmap = BitmapFactory.decodeFile(cachedImagePathFinal, bOptions);
									} else {
										bitmap = BitmapFactory.decodeByteArray(d.getContent(), 0, d.getContent().length, bOptions);
									}
								} else {
									bitmap = BitmapFactory.decodeByteArray(d.getContent(), 0, d.getContent().length, bOptions);
								}
							} catch (final Exception e) {
								VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
									public void run() {
										VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(0, 0, textureCoordinates, callbackPtr, userInfoPtr, "Unable to load remote image: "+e.getMessage());
									}
								});
								return;
							} 
							
							if(bitmap == null) {
								VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
									public void run() {
										VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(0, 0, textureCoordinates, callbackPtr, userInfoPtr, "Invalid image: "+url);
									}
								});

								return;
							}
              
							// temporary selects a power-of-two texture with mipmaps and scaled
							// coordinates; otherwise correctBitmapSize is applied and the full
							// coordinate range is kept.
							boolean autodetectTextureSize = temporary;
							float[] textureSizes = new float[2];
							// The decoded bitmap is recycled right away only in the temporary
							// branch; correctBitmapSize recycles it itself when it makes a copy.
							Bitmap textureDataBitmap = autodetectTextureSize? createPOTBitmap(bitmap,textureSizes) : correctBitmapSize(bitmap);
							if(autodetectTextureSize) {
								bitmap.recycle();
								// Apply the texture size
								for(int i = 0; i < 8; i+=2) {
									// Example: a 300x200 image goes into a 512x512 square, so the
									// coordinates are scaled by 0.586 in u and 0.391 in v.
									textureCoordinates[i] *= textureSizes[0];
									textureCoordinates[i+1] *= textureSizes[1];
								}
							}
                                          
                            // Send this content to the callback
                            if(VDARSDKController.getInstance().getCurrentAnnotationView() == null) {
								// The view is checked again because it may have been closed during
								// the download.
								VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
									public void run() {
										VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(0, 0, textureCoordinates, callbackPtr, userInfoPtr, "Unable to load remote image: No AR view loaded.");
									}
								});

							} else {
								// GL calls must run on the rendering thread, where the GL context
								// is current, so the upload is posted there.
								final Bitmap b2 = textureDataBitmap;
								// Create this image
								VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
									public void run() {
										// Non-temporary textures use linear filtering without
										// mipmaps and clamp at the edges.
										if(!temporary) {
											// Upload this image to an OpenGL texture
											int[] textures = new int[1];
											GLES20.glGenTextures(1, textures, 0);

											int texID = textures[0];
											GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
											GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID);

											GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
											GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
											GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
											GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
											// GLUtils uploads the bitmap's pixels into the bound
											// texture; the bitmap is no longer needed afterwards.
											GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b2, 0);
											b2.recycle(); 
											
											VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(GLES20.GL_TEXTURE_2D, texID, textureCoordinates, callbackPtr, userInfoPtr, "");
										} else {
											// Upload this image to an OpenGL texture
											int[] textures = new int[1];
											GLES20.glGenTextures(1, textures, 0);

											int texID = textures[0];
											GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
											GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID);
				
											GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
											GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
											// The image is uploaded before the mipmap filter is
											// set and glGenerateMipmap runs, because the mipmaps
											// are built from level 0.
											GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b2, 0);  
	
											// Mipmap filtering works here because createPOTBitmap
											// always makes power-of-two dimensions, which GLES 2.0
											// requires for mipmaps.
											GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
											GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
											GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
	
											b2.recycle(); 

											//send texture id and texture coordinates
											VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(GLES20.GL_TEXTURE_2D, texID, textureCoordinates, callbackPtr, userInfoPtr, "");
										}	
									}
								}); 
							}
						} else if(d.getStatus() == 3 ||
								d.getStatus() == 4) {
							// The download failed
							VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
								public void run() {
									VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(0, 0, textureCoordinates, callbackPtr, userInfoPtr, "Unable to load remote image: "+(d.getErrorMessage() != null ? d.getErrorMessage() : "N/A"));
								}
							});

							return;
						}
					}

				});
			} catch (final MalformedURLException e) {
				// Invalid URL
				VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
					public void run() {
						VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(0, 0, textureCoordinates, callbackPtr, userInfoPtr, "Invalid image URL: "+e.getMessage());
					}
				});
				return false;
			}

		} else {
			// inScaled false stops BitmapFactory from resizing for screen density, so the texture
			// keeps the file's pixel size.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bmp;
			try {
				// A cache hit wins; otherwise url is read as a path relative to
				// internalBrowserPath.
				if(imageIsInCache) {
					bmp = BitmapFactory.decodeFile(cachedImagePath, options);
				} else {
					bmp = BitmapFactory.decodeFile(internalBrowserPath+"/"+url, options);		
				}
			} catch (final Exception e) {
				VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
					public void run() {
						VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(0, 0, textureCoordinates, callbackPtr, userInfoPtr, "Unable to load remote image: "+e.getMessage());
					}
				});
				return false;
			}

			
			// When decoding fails, the error names the path that was tried, and a failed cache
			// file is deleted so the next call downloads again.
			if(bmp == null) {
				if(!imageIsInCache) {
					cachedImagePath = internalBrowserPath+"/"+url;
				}
				if(imageIsInCache) {
					// Remove this cache file
					new File(cachedImagePath).delete();
				}

				final String p = cachedImagePath;
				VDARSDKController.getInstance().runInRenderingThread(new Runnable() {
					public void run() {
						VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(0, 0, textureCoordinates, callbackPtr, userInfoPtr, "Invalid image (Not Found): "+p);
					}
				});
				
				return false;
			}

            // This failure callback runs directly on the calling thread instead of being reposted.
            if(VDARSDKController.getInstance().getCurrentAnnotationView() == null) {
				VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(0, 0, textureCoordinates, callbackPtr, userInfoPtr, "Unable to load remote image: No AR view loaded.");
				return false;
			} else {
				// Same upload settings as the remote branch, but done synchronously on the calling
				// thread.
				if(!temporary) {
					// Convert the bitmap if needed
					Bitmap newBitmap = correctBitmapSize(bmp);

					// Upload this image to an OpenGL texture
					int[] textures = new int[1];
					// Non-temporary bitmaps go through correctBitmapSize first, which may replace
					// and recycle bmp.
					GLES20.glGenTextures(1, textures, 0);

					int texID = textures[0];
					GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID);

					GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
					GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
					GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, newBitmap, 0);
								
					// Recycle the bitmap
					newBitmap.recycle();    
					VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(GLES20.GL_TEXTURE_2D, texID, textureCoordinates, callbackPtr, userInfoPtr, "");			
				} else {
					// Upload this image to an OpenGL texture
					int[] textures = new int[1];
					GLES20.glGenTextures(1, textures, 0);

					int texID = textures[0];

					// Filled by createPOTBitmap with the share of the square the image covers.
					float[] textureSizes = new float[2];
					
					// Convert the bitmap if needed
					Bitmap newBitmap = createPOTBitmap(bmp, textureSizes);      
								
					// Apply the texture size
					for(int i = 0; i < 8; i+=2) {
						textureCoordinates[i] *= textureSizes[0];
						textureCoordinates[i+1] *= textureSizes[1];
					}
					
					// The source is recycled once the square copy exists; only the copy is
					// uploaded.
					bmp.recycle();             
					GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID);
						
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
					// Upload, then mipmap filter and generation, in the same order as the remote
					// temporary path.
					GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, newBitmap, 0);  
	
					GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
					GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
					GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
	
					// Recycle the bitmap since it's not needed anymore
					newBitmap.recycle();    

					//send texture id and texture coordinates
					VDARSDKEngine.loadImageDataIntoOpenGLTexture_callback(GLES20.GL_TEXTURE_2D, texID, textureCoordinates, callbackPtr, userInfoPtr, "");
				}
			}
		}
		// true is reached only by the local path after a successful upload, or by the remote path
		// once the download has started.
		return true;
	}     

	/**
	 * Redraws original into a new ARGB_8888 bitmap of exactly width by height using a scale
	 * matrix. The boolean only switches bitmap filtering during the draw; no colour conversion
	 * happens.
	 */
	private static Bitmap createScaledBitmap(Bitmap original, int width,int height, boolean convertToLuminance) {
		// Calculate the scaling coefficients
		float scaleX = (float) width / (float) original.getWidth();
		float scaleY = (float) height / (float) original.getHeight();
		
		// Create the matrix
		Matrix m = new Matrix();
		m.setScale(scaleX, scaleY);
		
		// Create a new destination bitmap
		Bitmap result;
		result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		  
		// Create a canvas that draws over the referenced bitmap
		Canvas canvas = new Canvas(result);		
		
		Paint paint = new Paint();
		paint.setFilterBitmap(convertToLuminance);
		canvas.drawBitmap(original, m, paint);

		return result;
	}

	/**
	 * Redraws the bitmap only when each row takes exactly as many bytes as there are pixels; it
	 * becomes one pixel wider, with the height scaled by the same ratio. Example: 100x50 gives
	 * 101x50, since 50.5 is truncated. The original is recycled when a new bitmap is returned.
	 */
	private static Bitmap correctBitmapSize(Bitmap original) {
		// Test if a correction is needed
		if(original.getRowBytes() == original.getWidth()) {
			Bitmap newBitmap = createScaledBitmap(original, original.getWidth()+1, (int)(((float)(original.getWidth()+1)/(float)original.getWidth()) * original.getHeight()), false);
			if(newBitmap != original) {
				original.recycle();
			}
			return newBitmap;
		}
		return original;
	}

	/**
	 * Upper bound for the side of the square bitmap built by createPOTBitmap.
	 */
	private final static int MAX_TEXTURE_SIZE = 1024;

	/**
	 * Builds a square power-of-two ARGB_8888 bitmap with the image drawn at the top-left, filling
	 * the rest transparent. It writes the used fraction of each axis into textureSizes. A
	 * zero-sized image makes the rounding yield 0, and createBitmap then throws.
	 */
	private static Bitmap createPOTBitmap(Bitmap original, float[] textureSizes) {

		Bitmap dataBitmap;

		// Step 1 - Reduce the dimensions of the input image if needed
		int newWidth = original.getWidth();
		int newHeight = original.getHeight();

		// Shrinks both sides by the same factor so the longer one is at most 1024. Example:
		// 2000x1000 becomes 1024x512.
		if(Math.max(newWidth,newHeight) > MAX_TEXTURE_SIZE) {
			float f = (float)Math.min(Math.max(newWidth,newHeight),MAX_TEXTURE_SIZE)/(float)Math.max(newWidth,newHeight);
			newWidth *= f;
			newHeight *= f;
		}

		// Step 2 - Find the correct size to use
		int width = newWidth;
		// The square side is the longer edge rounded up to a power of two. Example: 300x200 gives
		// 512.
		if(newHeight > width) width = newHeight;
		// Round up to the nearest power of two
		int width2 = (int)Math.pow(2,Math.ceil(Math.log(width)/Math.log(2)));

		// Keeps the square within MAX_TEXTURE_SIZE if rounding went past it, shrinking the drawn
		// region by the same factor.
		if(width2 > MAX_TEXTURE_SIZE) {
			float f = (float)Math.min(width2,MAX_TEXTURE_SIZE)/(float)width2;
			newWidth *= f;
			newHeight *= f;
			width2 = MAX_TEXTURE_SIZE;
		}


		// A new bitmap starts fully transparent, so the padding outside the image stays clear.
		dataBitmap = Bitmap.createBitmap(width2, width2, Bitmap.Config.ARGB_8888);
		Canvas newCanvas = new Canvas(dataBitmap);

		// Step 3 - Draw the original image in the region
		Paint paint = new Paint();
		paint.setFilterBitmap(false);
		// A null source rectangle draws the whole original into dst, unfiltered.
		Rect src = null;
		Rect dst = new Rect(0,0,newWidth,newHeight);
		newCanvas.drawBitmap(original,src,dst,paint);
		
		// Example: 300x200 in 512 gives 0.586 and 0.391.
		textureSizes[0] = (float)newWidth/(float)width2;
		textureSizes[1] = (float)newHeight/(float)width2;

		return dataBitmap;
	}
	
	/**
	 * true picks the rendering stream, false the recognition stream.
	 */
	public static void startCamera(boolean forRendering) {
		VDARSDKController.getInstance().startCamera(forRendering ? ImageStreamType.RENDERING : ImageStreamType.RECOGNITION);
	}
	
	public static void stopCamera(boolean forRendering) {
		VDARSDKController.getInstance().stopCamera(forRendering ? ImageStreamType.RENDERING : ImageStreamType.RECOGNITION);
	}

	/**
	 * Calls glGetString, so it must run on a thread with a current GL context. The answer is true
	 * only when the extension list contains the exact token and the override flag is off.
	 */
	public static boolean hasOpenGLES3TextureExtension() {
		if(useGLES2WithGLES3Extension) {
			return false;
		} else {
			String s = GLES20.glGetString(GLES20.GL_EXTENSIONS);
			if(s != null) {
				// The extension string is space-separated, so splitting and testing with contains
				// matches whole names only.
				List<String> l = Arrays.asList(s.split(" "));
				return l.contains("GL_OES_EGL_image_external_essl3");
			} else {
				return false;
			}
		}
	}

	/**
	 * Downloads urlString to outputPath. The lambda's boolean is true for an error: a malformed
	 * URL reports at once, and failed downloads report after the partial file is deleted.
	 */
	public static void fetchRemoteFile(final String urlString, final String outputPath, final long lambdaCallback) {
		final File outputFile;
		URL url;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
            // An invalid URL is reported synchronously and no download starts.
            VDARSDKEngine.runLambda(lambdaCallback, true, "Invalid URL");
			return;
		}

		outputFile = new File(outputPath);

		VDARDownload.createDownloader(url, null, outputFile, new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				VDARDownload download = (VDARDownload)observable;
				// Finished downloads report false with an empty message; status 0 is ignored.
				if(download.getStatus() == 2) {
					// The download is finished
                    VDARSDKEngine.runLambda(lambdaCallback, false, "");
				} else if(download.getStatus() == 0) {
					// Do nothing
				} else if(download.getStatus() == 3 ||
						download.getStatus() == 4) {
					// The download failed
					outputFile.delete();
                    // The downloader's error message is appended so native code can show why the
                    // fetch failed.
                    VDARSDKEngine.runLambda(lambdaCallback, true, "Error while downloading file: " + download.getErrorMessage());
				}
			}
		});

	}

	/**
	 * Hands the query to the remote controller, which runs it.
	 */
	public static void performOnlineRecognition(OnlineQuery query) {
		VDARRemoteController.getInstance().performOnlineQuery(query);
	}
}
