/*
 * Plays the video whose URL arrives in the intent, using a same-named file from the public
 * Downloads folder when one exists, with a MediaController for playback controls. The action bar
 * is hidden during playback; a touch release shows it and a Handler hides it again three seconds
 * later. onResume reports the screen name with the video URL and, for logged-in non-admin users,
 * asks MainApplication to show an interstitial ad.
 */
package com.syrefen.dentaltown;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.syrefen.dentaltown.models.User;

import java.io.File;

public class VideoActivity extends DT_Activity {

    public final static String VIDEO_URL = "com.syrefen.dentaltown.VIDEO_URL";
    public final static String VIDEO_TITLE = "com.syrefen.dentaltown.VIDEO_TITLE";

    /**
     * Starts as "" but is replaced in onCreate by the VIDEO_URL extra, which must be present
     * because Uri.parse needs it.
     */
    String vidAddress = "";
    private MediaController vidControl;
    /**
     * Created only when an action bar exists; hideActionBar and showActionBar return early without
     * it.
     */
    private Runnable timer;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        final Intent videoIntent = getIntent();
        vidAddress = videoIntent.getStringExtra(VIDEO_URL);

        final VideoView videoView = (VideoView) findViewById(R.id.video);
        Uri vidUri = Uri.parse(vidAddress);
        // Only the last path segment is kept. For example, a URL ending in /clips/demo.mp4 is
        // looked for as Downloads/demo.mp4.
        String filename = vidUri.getLastPathSegment();

        // Prefer a previously downloaded copy of the video if one exists
        File videoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + filename);
        if(videoFile.exists()) {
            Log.d("Dentaltown", "Playing Downloaded Video File");
            vidUri = Uri.fromFile(videoFile);
        }

        videoView.setVideoURI(vidUri);

        vidControl = new MediaController(this);
        vidControl.setAnchorView(videoView);
        videoView.setMediaController(vidControl);


        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            // The title is set even though the bar is hidden straight away, so it is ready when a
            // tap shows the bar.
            actionBar.setTitle(videoIntent.getStringExtra(VIDEO_TITLE));
            actionBar.hide();

            timer = new Runnable() {
                public void run() {
                    actionBar.hide();
                }
            };
            // Hides the bar again once the player is prepared, in case it became visible before
            // playback could start.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    actionBar.hide();
                }
            });
        }


        // The handler is created after the listeners, but the timer is first posted only from
        // showActionBar on a touch, by which point it exists.
        handler = new Handler();
        videoView.start();
    }

    public void hideActionBar(){
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar == null || timer == null || handler == null)
            return;

        // Cancelling the pending hide keeps a later-posted timer from acting on a bar that was
        // reopened.
        handler.removeCallbacks(timer);
        actionBar.hide();
    }

    public void showActionBar(){
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar == null || timer == null || handler == null)
            return;

        // Removing any pending timer before posting means only one hide is ever queued. A tap at 0
        // s and another at 2 s, with the bar shown both times, hides it at 5 s, not 3 s.
        handler.removeCallbacks(timer);
        actionBar.show();
        handler.postDelayed(timer, 3000);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_video, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch(item.getItemId()){
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                                    // Navigate up to the closest parent
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    onBackPressed();
                }
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final ActionBar actionBar = getSupportActionBar();

        // Only ACTION_UP toggles the bar, so one tap gives one toggle. Returning false leaves the
        // event unconsumed.
        if(event.getAction() == MotionEvent.ACTION_UP && actionBar != null){
            if(actionBar.isShowing()){
                hideActionBar();
            } else{
                showActionBar();
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainApplication gaApp = (MainApplication) getApplication();
        gaApp.sendGAScreenName("Video - " + vidAddress);

        // The interstitial flag is set only for a logged-in user who is not an admin; otherwise it
        // is left unchanged.
        if(User.getInstance() != null && User.getInstance().isLoggedIn() && !User.getInstance().isAdmin)
            MainApplication.setShowInterstitialAd(true);
    }

}
