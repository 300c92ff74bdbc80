package com.ixtanix.android.vdarsdk.audio;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixtanix.android.vdarsdk.R;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * {@link AppCompatActivity} representing the UI for the MediaPlayer. It views an
 * album cover and allows changing the volume of the MediaPlayer.
 */
public class AudioPlayerActivity extends AppCompatActivity implements AsyncTaskListener {

    /**
     * Name of the audio link data provided to AudioPlayerActivity
     */
    public static final String AUDIO_URL_KEY = "audioLink";
    /**
     * Name of the image link data provided to AudioPlayerActivity
     */
    public static final String IMAGE_URL_KEY = "imgLink";
    /**
     * Name of the textual description data provided to AudioPlayerActivity
     */
    public static final String DESCRIPTION_KEY = "textDesc";
    /**
     * Name of the textual title provided to AudioPlayerActivity
     */
    public static final String TITLE_KEY = "title";
    /**
     * Name of the offset data provided to AudioPlayerActivity
     */
    public static final String OFFSET_KEY = "offset";
    /**
     * Name of the timestamp data provided to AudioPlayerActivity
     */
    public static final String TIMESTAMP_KEY = "timestamp";

    /**
     * Refresh period of the progress bar and countdown timer, in milliseconds.
     */
    private static final String TAG = AudioPlayerActivity.class.getName();
    static final long PLAYBACK_POSITION_UPDATE_INTERVAL = 10;  // ms
    private MediaPlayer mMediaPlayer;
    private ScheduledExecutorService mScheduler;
    private ProgressBar mProgressBar;
    private TextView mTimer;
    private TextView mTitle;
    private SeekBar mVolumeBar;
    private AudioManager audioManager;
    private ImageView mImage;
    private TextView mText;
    private Bundle mExtras;
    /**
     * Guards every MediaPlayer query, because the player is only queried once onPrepared has run
     * and before it is stopped.
     */
    private boolean mPlayerPrepared;
    /**
     * Wall-clock time in ms when playback was paused; onResume and onRestart use it to skip ahead
     * by the time spent away.
     */
    private long mSleepTime;
    //The offset at which to start the audio
    private long mStartOffset;
    //The offset in absolute time
    private long mTotalOffset;
    private String mAudioLink;

    private String mImageFilePath;
    //Absolute time offset when an audio playback starts
    private long mAdditionalOffsetStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player_activity_relative);
        // This activity will control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mPlayerPrepared = false;

        // Check if any extra data was provided and if it contains needed links
        mExtras = getIntent().getExtras();
        if (mExtras == null) {
            Log.e(TAG, "Error: Extra data provided to AudioPlayerActivity was null",
                    new NullPointerException());
            finish();
            return;
        }
        // Read as an int, so the offset extra has to be put as an int; an extra of another type
        // yields the default 0.
        mStartOffset = mExtras.getInt(OFFSET_KEY, 0);
        Log.e(TAG, "Starting offset given : " + mStartOffset);
        //Create UI elements
        initUI();
        File cache_dir = getCacheDir();
        String cache_dir_path = cache_dir.getAbsolutePath();

        String audioUrlString = mExtras.getString(AUDIO_URL_KEY);

        // Start media playback if link given is valid
        if (audioUrlString != null) {
            try {
                URI url = new URI(audioUrlString);
                Log.i(TAG, "Trying to read audio file with url: " + url.toString());
                // Local files are passed to the player as a plain path; any other URI goes through
                // toURL so a malformed link ends the activity here.
                if (url.isAbsolute() && url.getScheme().toLowerCase().equals("file")) {
                    mAudioLink = url.getPath();
                } else {
                    mAudioLink = url.toURL().toString();
                }
            } catch (URISyntaxException | MalformedURLException e) {
                Log.e(TAG, "The given url is not valid", e);
                finish();
                return;
            }
            // Playback is started before the image is handled, so a slow image download does not
            // delay the audio.
            initAudio(mStartOffset);
        } else {
            Log.e(TAG, "Error: No audio link or local path is provided", null);
            finish();
            return;
        }

        // Start image loading if applicable
        audioUrlString = mExtras.getString(AudioPlayerActivity.IMAGE_URL_KEY);
        if (audioUrlString != null) {
            try {
                URI url = new URI(audioUrlString);
                Log.i(TAG, "Trying to load the image with url: " + url.toString());
                if (url.isAbsolute() && url.getScheme().toLowerCase().equals("file")) {
                    // A local image needs no download, so the image view is filled at once.
                    mImageFilePath = url.getPath();
                    //Call the callback manually
                    onTaskCompleted();
                } else {
                    String imagePathRemote = url.toURL().toString();
                    // Set before the download starts so that onTaskCompleted finds the path in the
                    // cache when the download reports back.
                    mImageFilePath = cache_dir_path + "/imgName.jpg";
                    new DownloadResource(this, cache_dir_path + "/", "imgName.jpg").
                            execute(imagePathRemote);
                }
            } catch (URISyntaxException | MalformedURLException e) {
                Log.e(TAG, "The given url/path for the " +
                        "image is not valid, thus the image will not appear.", e);
                mImageFilePath = null;
            }
        } else {
            // No image link still runs the callback so initImage removes the empty cover view.
            mImageFilePath = null;
            //Call the callback manually
            onTaskCompleted();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMediaPlayer != null && mPlayerPrepared && mMediaPlayer.isPlaying()) {
            stopUpdatingProgress();
            mMediaPlayer.pause();
            // Recorded only when audio was actually playing, so onResume's catch-up covers a real
            // pause.
            mSleepTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMediaPlayer != null && mPlayerPrepared && !mMediaPlayer.isPlaying()) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            long elapsedTime = currentTime - mSleepTime;
            // Skips ahead by the time paused so playback follows wall-clock time, e.g. paused at
            // 10000 ms for 3000 ms resumes at 13000 ms. Playback restarts in onSeekComplete.
            mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition() + (int) elapsedTime);
            mMediaPlayer.start();
            startUpdatingProgress();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mMediaPlayer != null) {
            // Saved so onRestart can rebuild a released player at the same position.
            mStartOffset = mMediaPlayer.getCurrentPosition();
            if (!mPlayerPrepared) {
                mSleepTime = Calendar.getInstance().getTimeInMillis();
            }
            mPlayerPrepared = false;
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer=null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mMediaPlayer == null) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            long elapsedTime = currentTime - mSleepTime;
            //Include possible offset between the time at which stop happened
            //and the current time
            initAudio(mStartOffset + (int) elapsedTime);
        }
    }

    /**
     * Initialize UI elements of this activity to their default configurations.
     */
    private void initUI() {
        mImage = (ImageView) findViewById(R.id.ImageDescription);
        mText = (TextView) findViewById(R.id.TextDescription);
        mVolumeBar = (SeekBar) findViewById(R.id.VolumeBar);
        mProgressBar = (ProgressBar) findViewById(R.id.ProgressBar);
        mTitle = (TextView) findViewById(R.id.Title);
        mTimer = (TextView) findViewById(R.id.TimerView);

        initTitle();
        initText();
        initVolumeBar();
    }

    private void startMediaPlayer() {
        // Only seeks; playback itself starts in onSeekComplete once the seek has finished.
        if (mMediaPlayer != null && mPlayerPrepared) {
            Log.e(TAG, "Seeking time " + mTotalOffset);
            mMediaPlayer.seekTo((int) mTotalOffset);
        }
    }

    /**
     * After the first call the player is null, so a later completion or error callback does
     * nothing.
     */
    private void stopMediaPlayer() {
        if (mMediaPlayer != null) {
            stopUpdatingProgress();
            if (mPlayerPrepared) {
                mMediaPlayer.stop();
            }
            mPlayerPrepared = false;
            mMediaPlayer.release();
            mMediaPlayer=null;
        }
    }

    private void initAudio(long startingOffset) {
        mTotalOffset = startingOffset;
        //Are we responsible for populating the current timestamp?
        if (mExtras.containsKey(TIMESTAMP_KEY) && mStartOffset == mTotalOffset) {
            mAdditionalOffsetStart = mExtras.getLong(TIMESTAMP_KEY);
            Log.e(TAG, "Given timestamp : " + mAdditionalOffsetStart, null);
            Log.e(TAG, "Current time : " + Calendar.getInstance().getTimeInMillis(), null);
        } else {
            mAdditionalOffsetStart = Calendar.getInstance().getTimeInMillis();
        }

        mMediaPlayer = new MediaPlayer();
        // Stop the player on completion or error, e.g. when the media is no longer available
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopMediaPlayer();
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stopMediaPlayer();
                // Returning false makes MediaPlayer also call the completion listener, which then
                // finds the player already released.
                return false;
            }
        });
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                long additionalOffsetPrepared = Calendar.getInstance().getTimeInMillis();
                // Time spent preparing (or since the given timestamp) is added so playback lands
                // where it would be if it had started on time, e.g. offset 5000 ms and timestamp
                // 2000 ms before preparation seeks to 7000 ms.
                long additionalOffset = additionalOffsetPrepared - mAdditionalOffsetStart;
                mTotalOffset += additionalOffset;
                mPlayerPrepared = true;
                startMediaPlayer();
                initProgressBar();
                initTimer();
            }

        });
        mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // Starting here rather than in onPrepared means playback begins at the adjusted
                // position and never plays from zero first.
                mMediaPlayer.start();
                Log.e(TAG, "Seek complete. Starting at time : "
                        + mMediaPlayer.getCurrentPosition());
                startUpdatingProgress();
            }
        });

        try {
            mMediaPlayer.setDataSource(mAudioLink);
            mMediaPlayer.prepareAsync();
        } catch (IllegalStateException | IOException e) {
            Log.e(TAG, "An error occurred during the MediaPlayer setup.", e.getCause());
            // Cleared so the lifecycle callbacks do not touch a player that was never prepared.
            mMediaPlayer.release();
            mMediaPlayer = null;
            finish();
        }
    }

    private void initTitle() {
        // If we were given a title, show it
        if (mExtras.containsKey(TITLE_KEY)) {
            mTitle.setText(mExtras.getString(TITLE_KEY));
        } else {
            // Otherwise remove the title view
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear_layout);
            if (linearLayout != null) {
                linearLayout.removeView(mTitle);
            }
        }
    }

    private void initImage() {
        // If we were given a link to retrieve the album cover from, do so
        if (mExtras.containsKey(IMAGE_URL_KEY) && mImageFilePath != null) {
            if (mImage != null) {
                Drawable drawable;
                drawable = Drawable.createFromPath(mImageFilePath);
                mImage.setImageDrawable(drawable);
            }
        } else {
            // Otherwise remove the album cover view
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear_layout);
            if (linearLayout != null) {
                linearLayout.removeView(mImage);
            }
        }
    }

    private void initText() {
        // If we were given a textual description, show it
        if (mExtras.containsKey(DESCRIPTION_KEY) && mText != null) {
            String test = mExtras.getString(DESCRIPTION_KEY);
            mText.setText(test);
        } else {
            // Otherwise remove the description view
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear_layout);
            if (linearLayout != null) {
                linearLayout.removeView(mText);
            }
        }
    }

    /**
     * Initialize the ProgressBar range.
     */
    private void initProgressBar() {
        if (mPlayerPrepared && mProgressBar != null) {
            // Range is the track duration in milliseconds, matching getCurrentPosition.
            mProgressBar.setMax(mMediaPlayer.getDuration());
            mProgressBar.setProgress(mMediaPlayer.getCurrentPosition());
        }
    }

    private void initTimer() {
        if (mPlayerPrepared && mTimer != null) {
            // Remaining time, shown as a countdown.
            int time = mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition();
            mTimer.setText(toTimerFormat(time));
        }
    }

    /**
     * Initialize the SeekBar volume bar with a default current volume and the maximum
     * volume that can be attained. It also sets up a listener to change the volume if the
     * SeekBar has been modified.
     */
    private void initVolumeBar() {
        if (mVolumeBar == null) {
            return;
        }
        // Get the audio manager for the application
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Set the maximum value of the SeekBar to the maximum volume the media can
            // reach. Then set the value of the bar to the current volume of the device.
            mVolumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            mVolumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

            // Change the volume of the device if the SeekBar is changed by the user
            mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                    // Check if the modification to the SeekBar was from the user
                    if (fromUser && mMediaPlayer != null && mPlayerPrepared) {
                        audioManager.setStreamVolume(
                                AudioManager.STREAM_MUSIC, value, 0);
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    @Override
    public void onTaskCompleted() {
        initImage();
    }

    private void startUpdatingProgress() {
        if (mScheduler == null) {
            // A new executor is made after each stop because shutdownNow leaves the old one unable
            // to take tasks.
            mScheduler = Executors.newSingleThreadScheduledExecutor();
        }
        Runnable updateTask = new Runnable() {
            public void run() {
                // Views may only be touched on the UI thread, so the scheduled work is posted
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgressBarCallback();
                        updateTimerCallback();
                    }
                });
            }
        };
        mScheduler.scheduleAtFixedRate(updateTask, 0, PLAYBACK_POSITION_UPDATE_INTERVAL,
                TimeUnit.MILLISECONDS);
    }

    private void stopUpdatingProgress() {
        if (mScheduler != null) {
            mScheduler.shutdownNow();
            mScheduler = null;
        }
    }

    private void updateProgressBarCallback() {
        try {
            if (mMediaPlayer != null && mPlayerPrepared && mMediaPlayer.isPlaying()
                    && mProgressBar != null) {
                // Can throw IllegalStateException if the player was stopped between the check and
                // this call.
                mProgressBar.setProgress(mMediaPlayer.getCurrentPosition());
            }
        } catch (IllegalStateException e) {
            // The player has been shut down but we scheduled additional callbacks to update the
            // progress bar.
            // Shutdown and release the scheduler
            mScheduler.shutdownNow();
            mScheduler = null;
            // Log the error
            Log.e(TAG, "UpdateProgressBarCallback was called " +
                    "after the end of the MediaPlayer file, shutting down scheduler.", e.getCause());
        }
    }

    private void updateTimerCallback() {
        if (mMediaPlayer != null && mPlayerPrepared && mMediaPlayer.isPlaying()
                && mTimer != null) {
            int time = mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition();
            mTimer.setText(toTimerFormat(time));
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // This is simply to make the volume bar increase when the button is pressed
                if (audioManager != null && mVolumeBar != null) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    // Read back from the stream so the bar shows the actual new volume rather than
                    // a guessed step.
                    mVolumeBar.setProgress(audioManager.getStreamVolume(
                            AudioManager.STREAM_MUSIC));
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // This is simply to make the volume bar decrease when the button is pressed
                if (audioManager != null && mVolumeBar != null) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    mVolumeBar.setProgress(audioManager.getStreamVolume(
                            AudioManager.STREAM_MUSIC));
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
    private String toTimerFormat(int time) {
        double convertedTime = time / 1000.;
        // Example: 125000 ms gives 125.0 s, shown as "-02:05"; minutes are not capped at 59.
        return String.format(Locale.getDefault(), "-%02d:%02d", (int) (convertedTime / 60.),
                (int) (convertedTime % 60.));
    }
}
