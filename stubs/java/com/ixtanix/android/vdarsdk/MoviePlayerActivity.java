// Stand-in for the AR SDK's MoviePlayerActivity (its closed native engine is not here): plays the Intent's movie in a platform VideoView.
package com.ixtanix.android.vdarsdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

public class MoviePlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView video = new VideoView(this);
        setContentView(video);
        video.setVideoURI(getIntent().getData());
        video.seekTo((int) (1000 * getIntent().getDoubleExtra("startTime", 0)));
        video.start();
    }
}
