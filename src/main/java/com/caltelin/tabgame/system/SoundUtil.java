/*
 * Plays four short feedback sounds, each held in its own static MediaPlayer field. Each public
 * method first creates its player if the field is null, then starts it. A completion listener
 * stops and releases the player and clears the field, so the next call builds a fresh one. The
 * quest-solved sound comes from the first entry of the event's sound list in private storage when
 * that list has entries, otherwise from a bundled raw resource; the other three sounds always use
 * bundled raw resources. A call made while a sound is still playing skips creation and calls start
 * on the player already held.
 */
package com.caltelin.tabgame.system;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.model.Sound;
import com.caltelin.tabgame.preferences.EventPreference;

import java.util.List;

public class SoundUtil {
    private static final String LOG_TAG = SoundUtil.class.getName();

    /**
     * A null field means no player exists yet or the last one finished and was released; a
     * non-null field lives from creation until its completion listener runs.
     */
    private static MediaPlayer messageSound;
    private static MediaPlayer questSolvedSound;
    private static MediaPlayer questTryAgainSound;
    private static MediaPlayer questFinalFail;

    /**
     * Create must run before start, because start does nothing while the field is still null.
     */
    public static void createAndStartMessageSound(Context context) {
        Log.d(LOG_TAG, "----createAndStartMessageSound");
        createMessageSound(context);
        startMessageSound();
    }

    public static void createAndStartQuestSolvedSound(Context context) {
        Log.d(LOG_TAG, "----createAndStartQuestSolvedSound");
        createQuestSolvedSound(context);
        startQuestSolvedSound();
    }

    public static void createAndStartQuestTryAgainSound(Context context) {
        Log.d(LOG_TAG, "----createAndStartQuestTryAgainSound");
        createQuestTryAgainSound(context);
        startQuestTryAgainSound();
    }

    public static void createAndStartQuestFinalFail(Context context) {
        Log.d(LOG_TAG, "----createAndStartQuestFinalFail");
        createQuestFinalFail(context);
        startQuestFinalFail();
    }

    private static void createQuestSolvedSound(Context context) {
        // Creation is skipped while an earlier player is still held, so a repeated call does not
        // stack a second player for the same sound.
        if(questSolvedSound == null) {
            List<Sound> sounds = EventPreference.getInstance().getSound(context);
            // Only the first sound in the list is used; a null or empty list falls through to the
            // bundled resource.
            if(sounds != null && !sounds.isEmpty()) {
                Log.d(LOG_TAG, "----sounds: " + sounds);
                String directory = StorageUtil.getPrivateDir(false, context) + "caltelin/picture/sound/";
                // The path is "<private dir>caltelin/picture/sound/" plus the file name.
                // MediaPlayer.create returns null if the source cannot be prepared, and the null
                // checks then make the call play nothing.
                questSolvedSound = MediaPlayer.create(context, Uri.parse(directory +sounds.get(0).getFile()));
            } else {
                // The bundled fallback and the other three sounds are created with the application
                // context rather than the passed context.
                questSolvedSound = MediaPlayer.create(context.getApplicationContext(), R.raw.right_answer);
            }

            if (questSolvedSound != null) {
                // The listener is attached only when creation succeeded, and it is what resets the
                // field to null after playback ends.
                questSolvedSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                    public void onCompletion(MediaPlayer arg0) {
                        // The listener reads the static field, not its argument, and the null
                        // check keeps a second release from running once the field was cleared.
                        if (questSolvedSound != null){
                            questSolvedSound.stop();
                            questSolvedSound.release();
                            questSolvedSound = null;
                        }
                    }
                });
            }
        }
    }

    private static void startQuestSolvedSound() {
        // The field is null when MediaPlayer.create failed or after playback completed, and then
        // nothing plays.
        if (questSolvedSound != null)
            questSolvedSound.start();
    }

    private static void createQuestFinalFail(Context context) {
        if(questFinalFail == null) {
            questFinalFail = MediaPlayer.create(context.getApplicationContext(), R.raw.final_fail);
            if (questFinalFail != null) {
                questFinalFail.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                    public void onCompletion(MediaPlayer arg0) {
                        if (questFinalFail != null){
                            questFinalFail.stop();
                            questFinalFail.release();
                            questFinalFail = null;
                        }
                    }
                });
            }
        }
    }

    private static void startQuestFinalFail() {
        if (questFinalFail != null)
            questFinalFail.start();
    }

    private static void createQuestTryAgainSound(Context context) {
        if(questTryAgainSound == null) {
            questTryAgainSound = MediaPlayer.create(context.getApplicationContext(), R.raw.try_again);
            if (questTryAgainSound != null) {
                questTryAgainSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                    public void onCompletion(MediaPlayer arg0) {
                        if (questTryAgainSound != null){
                            questTryAgainSound.stop();
                            questTryAgainSound.release();
                            questTryAgainSound = null;
                        }
                    }
                });
            }
        }
    }

    private static void startQuestTryAgainSound() {
        if (questTryAgainSound != null)
            questTryAgainSound.start();
    }

    private static void createMessageSound(Context context) {
        if(messageSound == null) {
            messageSound = MediaPlayer.create(context.getApplicationContext(), R.raw.message);
            if (messageSound != null) {
                messageSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                    public void onCompletion(MediaPlayer arg0) {
                        if (messageSound != null){
                            messageSound.stop();
                            messageSound.release();
                            messageSound = null;
                        }
                    }
                });
            }
        }
    }

    private static void startMessageSound() {
        if (messageSound != null)
            messageSound.start();
    }
}
