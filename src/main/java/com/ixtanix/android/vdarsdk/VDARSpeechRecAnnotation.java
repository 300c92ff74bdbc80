package com.ixtanix.android.vdarsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.ixtanix.android.vdarsdk.jni.VDARSpeechRecAnnotationInternal;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** Annotation used to perform speech recognition through the Android speech
 * recognition in order to perform an augmented reality query based on
 * the speech input of the user.
 */
public class VDARSpeechRecAnnotation implements RecognitionListener {
	
	private static final String TAG = "VDARSpeechRecAnnotation";
	private String recognizedText = "";
	/**
	 * Used when the constructor receives a null or empty language.
	 */
	private String language = "en-US";

	/**
	 * The recognizer is created, driven and destroyed on the UI thread, while native callbacks go
	 * through the rendering thread. Callbacks are dropped once jniAnnotation is null.
	 */
	VDARSpeechRecAnnotationInternal jniAnnotation = null;
	SpeechRecognizer mSpeechRecognizer = null;
	Intent mSpeechRecognizerIntent = null;
	private AtomicBoolean playing = new AtomicBoolean(false);
	
	public VDARSpeechRecAnnotation(VDARSpeechRecAnnotationInternal jniAnnotation, String language){
		this.jniAnnotation = jniAnnotation;
		if(language != null && language.length()>0)
			this.language = language;
	}

	private void createRecognizer(){
		Context context = VDARSDKController.getAndroidActivity();
		// This only logs, and creation goes ahead anyway.
		if(!SpeechRecognizer.isRecognitionAvailable(context)){
			VDARSDKController.log(Log.ERROR, TAG, "Speech recognition is not available on this device.");
		}

        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        
        mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());

		mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
		
        mSpeechRecognizer.setRecognitionListener(this);
	}
	
	/**Clear the JNI instance from the annotation. This way, even if listening
	 * continues, the annotation will not try to callback in native code.
	 * This is useful to call if the annotation instance is being destroyed.
	 */
	public void clearJNIInstance(){
		// stop must run before jniAnnotation is cleared, because stop does nothing once it is
		// null.
		synchronized(this){
			stop();
			jniAnnotation = null;
		}
	}

	/**Callback called when the annotation became active and should start
	 * recording incoming audio.
	 * @return true on success
	 */
	public boolean play(){
		// playing becomes true only when the posted task runs. A true return therefore means
		// listening was scheduled, not that it has started.
		if (mSpeechRecognizer == null || playing.get() || jniAnnotation == null)
			return false;
        VDARSDKController.runOnUiThread(new Runnable(){
			@SuppressLint("NewApi")
			@Override
			public void run() {
		        // Start up recognizer, unless stop has cleared the field before this task runs
				if(mSpeechRecognizer != null){
					mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
			        playing.set(true);
				}
			}
        });        
		return true;
	}
	
	/**Callback called when the annotation has just been created and
	 * should just setup its connections and internal engines. 
	 * The annotation should not start to listen when this method is called.
	 * @return true on success
	 */
	public boolean init(){
		// Returns true without doing anything when already set up or detached. Otherwise readiness
		// reaches native code later through prepared().
		if (mSpeechRecognizer != null || jniAnnotation == null) {
			// already initialized or detached from native code
			return true;
		}
		
        VDARSDKController.runOnUiThread(new Runnable(){
			@SuppressLint("NewApi")
			@Override
			public void run() {
				if(mSpeechRecognizer == null)
					createRecognizer();
				// prepared() is posted only after createRecognizer has finished on the UI thread.
				VDARSDKController.getInstance().runInRenderingThread(new Runnable(){
					@Override
					public void run(){
						if(jniAnnotation != null)
							jniAnnotation.prepared();
					}
				});
			}
        });
		      
		return true;
	}
	
	/**Callback called when the annotation should temporarily pause
	 * the augmentation of an item. This method could be called
	 * when the item should not be augmented anymore but could
	 * later be augmented again. For example this could be used
	 * to temporarily disable an item when its audio is playing
	 * to avoid the audio to be recognized as speech.
	 * @return true on success
	 */
	public boolean pause(){
		if (mSpeechRecognizer == null || !playing.get() || jniAnnotation == null)
			return false;

		VDARSDKController.runOnUiThread(new Runnable(){
			@SuppressLint("NewApi")
			@Override
			public void run() {
				// Checked again because stop may have cleared the field before this task runs.
				if(mSpeechRecognizer != null){
					mSpeechRecognizer.stopListening();
				}
				playing.set(false);
			}
        });        
		return true;
	}
	
	/**Callback called when the annotation should stop the augmentation of
	 * the associated item. Releasing resources could be done in this
	 * method. If the augmentation is later needed to be resumed,
	 * the item will be re-initialized.
	 * @return true on success
	 */
	public boolean stop(){
		if (mSpeechRecognizer != null && jniAnnotation != null) {
			// A local copy is needed because the field is nulled just below, before the posted
			// task runs.
			final SpeechRecognizer recognizer = mSpeechRecognizer;
			VDARSDKController.runOnUiThread(new Runnable(){
				@SuppressLint("NewApi")
				@Override
				public void run() {
					recognizer.stopListening();
			        recognizer.setRecognitionListener(null);
					playing.set(false);
			        recognizer.destroy();
				}
			});
			// Cleared at once so that play, pause and init see the stopped state straight away,
			// and a later init can create a fresh recognizer.
			mSpeechRecognizer = null;
	        
		}      
		return true;
	}
	
	@Override
	public void onBeginningOfSpeech() {
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
	}

	@Override
	public void onError(int error) {
		VDARSDKController.log(Log.ERROR, TAG, "Error in Speech recognition: " + intErrorToString(error)+" ("+error+")");
		// Any recognition error ends the session on the native side.
		VDARSDKController.getInstance().runInRenderingThread(new Runnable(){
			@Override
			public void run(){
				if(jniAnnotation != null)
					jniAnnotation.stop();
			}
		});
	}

	@Override
	public void onEvent(int eventType, Bundle params) {}

	@Override
	public void onPartialResults(Bundle partialResults) {}

	@Override
	public void onReadyForSpeech(Bundle params) {}

	@Override
	public void onResults(Bundle results) {
		// Only the first candidate is kept, and the text is empty when the list is empty.
		ArrayList<String> resultList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		recognizedText = "";
		if(resultList.size()>0){
			recognizedText = resultList.get(0);
		}
		VDARSDKController.log(Log.ERROR, TAG, "Recognized: "+recognizedText);

		playing.set(false);

		// The text is delivered before stop, so native code receives it first.
		VDARSDKController.getInstance().runInRenderingThread(new Runnable(){
			@Override
			public void run(){
				if(jniAnnotation != null){
					jniAnnotation.recognizedText(recognizedText);
					jniAnnotation.stop();
				}
			}
		});
	}

	@Override
	public void onRmsChanged(final float rmsdB) {
		// Every level change posts its own task to the rendering thread.
		VDARSDKController.getInstance().runInRenderingThread(new Runnable(){
			@Override
			public void run() {
				if(jniAnnotation != null)
					jniAnnotation.rmsChanged(rmsdB);
			}
		});
	}

	/**Convert an integer error code from the
	 * speech recognition to a string representation
	 * @param errorCode the error code to convert
	 * @return the equivalent string
	 */
	private String intErrorToString(int errorCode)
	{
		String errStr;
		// Codes that are not listed give "Unknown", and the caller logs the number next to the
		// text.
		switch(errorCode)
		{
			case SpeechRecognizer.ERROR_AUDIO:
				errStr = "Audio recording error.";
				break;
			case SpeechRecognizer.ERROR_CLIENT:
				errStr = "Other client side errors.";
				break;
			case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
				errStr = "No speech input";
				break;
			case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
				errStr = "Insufficient permissions";
				break;
			case SpeechRecognizer.ERROR_NETWORK:
				errStr = "Other network related errors.";
				break;
			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
				errStr = "Network operation timed out.";
				break;
			case SpeechRecognizer.ERROR_NO_MATCH:
				errStr = "No recognition result matched.";
				break;
			case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
				errStr = "RecognitionService busy.";
				break;
			case SpeechRecognizer.ERROR_SERVER:
				errStr = "Server sends error status.";
				break;
			default: 
				errStr = "Unknown";
				break;
		}
		return errStr;
	}

}
