package com.caltelin.tabgame.system;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import com.caltelin.tabgame.preferences.SettingsPreference;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * An easy to use wrapper class around the Android TextToSpeech
 * class.
 */
public class TTS implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {

	/** The Constant LOG_TAG. */
	private static final String LOG_TAG = TTS.class.getName();

	/** The Constant NOT_INITIALIZED. */
	private static final int NOT_INITIALIZED = 0;
	
	/** The Constant INITIALIZING. */
	private static final int INITIALIZING = 1;
	
	/** The Constant SPEAKING. */
	private static final int SPEAKING = 2;
	
	/** The Constant PAUSED. */
	private static final int PAUSED = 3;

	/** The m tts. */
	private TextToSpeech mTts = null;

	/** The state. */
	private int state = NOT_INITIALIZED;

	/** The context. */
	private Context context;

	/** The init done. */
	private Runnable initDone;

	/** The current speech. */
	private String currentSpeech = "";

	/** The speech list. */
	private ArrayList<String> speechList;
	
	/** The sentence position. */
	private int sentencePosition = 0;
	
	/** The locale. */
	private Locale locale;

	/**
	 * Instantiates a new tTS.
	 *
	 * @param context the context
	 */
	public TTS(Context context) {
		this.context = context;
		String languageCountry = SettingsPreference.getSelectedLanguage();
		
		locale = new Locale(languageCountry);
		
		speechList = new ArrayList<String>();
	}

	/* (non-Javadoc)
	 * @see android.speech.tts.TextToSpeech.OnUtteranceCompletedListener#onUtteranceCompleted(java.lang.String)
	 */
	@Override
	public synchronized void onUtteranceCompleted(String utteranceId) {	
		// pause() and stop() also trigger a completion for the flushed utterance, and that
		// completion must not advance the position.
		if (state == PAUSED) {
			return;
		}
		
		sentencePosition++;
		
		if (sentencePosition < speechList.size()) {
			speak(speechList.get(sentencePosition));
		} else {
			// After the last sentence the position returns to 0, so the next speak() starts over
			// from the beginning.
			state = PAUSED;
			sentencePosition = 0;
		}
	}

	/* (non-Javadoc)
	 * @see android.speech.tts.TextToSpeech.OnInitListener#onInit(int)
	 */
	@Override
	public void onInit(final int initStatus) {
		if (initStatus == TextToSpeech.SUCCESS) {
			// startup
			if (mTts == null) {
				startUp(initDone);
				return;
			}
				
			// PAUSED is the ready, idle state that isReady() accepts.
			state = PAUSED;
			mTts.setOnUtteranceCompletedListener(this);
			setLanguage(locale);
			if (initDone != null) {
				initDone.run();
			}
			
		} else if (initStatus == TextToSpeech.ERROR) {
			state = NOT_INITIALIZED;
		}
	}
	
	
	/**
	 * Sets the speech.
	 *
	 * @param speech the new speech
	 */
	public synchronized void setSpeech(String speech) {

		currentSpeech = speech;

		speechList.clear();
		sentencePosition = 0;
		
		
		if (isSpeaking()) {
			stop();
		}
		
		addSpeech(speech);
	}
	
	
	/**
	 * Check if speech has changed.
	 *
	 * @param newSpeech the new speech
	 */
	public void checkIfSpeechHasChanged(String newSpeech) {

		// Null is ignored. Unchanged text keeps the current position.
		if (newSpeech == null || newSpeech.equals(currentSpeech)) {
			// nothing changed.
			return;
		}

		setSpeech(newSpeech);
	}

	public synchronized void addSpeech(String speech) {
		// HTML is stripped and the text trimmed, and null becomes "". Empty text adds no
		// sentences.
		speech = getTextToSpeak(speech);
		
		final BreakIterator bi = BreakIterator.getSentenceInstance(locale);
        bi.setText(speech);
        int currentPosition = bi.first();
        int lastPosition;
        // Appends to the list using locale sentence breaks: "Hi. Go on." gives "Hi. " and "Go
        // on.".
        while ((lastPosition = bi.next()) != BreakIterator.DONE) {
            String sentence = speech.substring(currentPosition, lastPosition);
            speechList.add(sentence);
            currentPosition = lastPosition;
        }
        
	}
	
	/**
	 * Speak.
	 */
	public synchronized void speak() {
		if (!isReady()) {
			return;
		}

		if (isSpeaking()) {
			return;
		}

		// This must be set before the private speak(), which returns without speaking while
		// PAUSED.
		if (!speechList.isEmpty()) {
			state = SPEAKING;
			speak(speechList.get(sentencePosition));
		}
		
	}

	/**
	 * Speak.
	 *
	 * @param text the text
	 */
	@SuppressWarnings("deprecation")
	private void speak(String text) {
		
		// While not ready the engine is started instead and this text is not spoken.
		if (!isReady()) {
			startUp(initDone);
			return;
		}
		if (state == PAUSED)	{
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
		// An utterance id is needed for onUtteranceCompleted to be called. Every sentence uses the
		// same id.
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "SOME MESSAGE");

		mTts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
		state = SPEAKING;
	}
	

	/**
	 * Gets the language. Does nothing.
	 */
	public void getLanguage() {
	}

	/**
	 * Checks if is language available. Does nothing.
	 */
	public void isLanguageAvailable() {
	}

	/**
	 * Checks if is speaking.
	 *
	 * @return true, if is speaking
	 */
	public boolean isSpeaking() {
		return state == SPEAKING;
	}

	/**
	 * Pause.
	 */
	public void pause() {
		if (!isReady()) {
			return;
		}

		if (isSpeaking()) {
			// sentencePosition is kept, so speak() restarts the current sentence.
			state = PAUSED;
			mTts.stop();
			return;
		}
	}

	/**
	 * Stop.
	 */
	public void stop() {
		sentencePosition = 0;
		if (!isReady()) {
			return;
		}
		
		state=PAUSED;
		
		mTts.stop();
	}

	/**
	 * Start up.
	 *
	 * @param runnable the runnable
	 */
	public void startUp(Runnable runnable) {
		this.initDone = runnable;
		if (mTts == null) {
			state = INITIALIZING;
		}
		if (context != null) {
			mTts = new TextToSpeech(context, this);
		}
	}

	/**
	 * Shut down.
	 */
	public void shutdown() {
		state = NOT_INITIALIZED;
		sentencePosition = 0;
		if (mTts != null) {
			mTts.shutdown();
			mTts = null;
		}
	}

	/**
	 * Interrupt.
	 *
	 * @param speech the speech
	 */
	public void interrupt(String speech) {
		if (!isReady()) {
			return;
		}
		speech = getTextToSpeak(speech);
		// This bypasses the sentence list and state. Without an utterance id no completion
		// callback fires, so the position does not advance.
		mTts.speak(speech, TextToSpeech.QUEUE_FLUSH, null);
	}

	/**
	 * Speed.
	 *
	 * @param speed the speed
	 */
	public void speed(float speed) {
		if (!isReady()) {
			return;
		}
		mTts.setSpeechRate(speed);
	}

	/**
	 * Silence.
	 *
	 * @param duration the duration
	 */
	public void silence(long duration) {
		if (!isReady()) {
			return;
		}
		mTts.playSilence(duration, TextToSpeech.QUEUE_ADD, null);
	}

	/**
	 * Pitch.
	 *
	 * @param pitch the pitch
	 */
	public void pitch(float pitch) {
		mTts.setPitch(pitch);
	}

	/**
	 * Sets the language.
	 *
	 * @param loc the loc
	 * @return true, if successful
	 */
	public boolean setLanguage(Locale loc) {
		locale = loc;
		// Negative results mean the language data is missing or the language is unsupported.
		return mTts.setLanguage(loc) >= 0;
	}

	/**
	 * Checks if is ready.
	 *
	 * @return true, if is ready
	 */
	private boolean isReady() {
		if (mTts == null) {
			return false;
		}
		return state != INITIALIZING && state != NOT_INITIALIZED;
	}

	/**
	 * Gets the text to speak.
	 *
	 * @param speech the speech
	 * @return the text to speak
	 */
	private String getTextToSpeak(String speech) {
		if (speech == null) {
			return "";
		}
		speech = Util.removeHtmlTags(speech);
		speech = speech.trim();
		return speech;
	}

}
