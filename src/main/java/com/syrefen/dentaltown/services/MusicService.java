/*
 * Bound service that plays one podcast at a time: clients bind, get the instance through
 * MusicBinder.getService, and call playPodcast, pausePlayer, restart and seek. Each podcast gets a
 * new MediaPlayer prepared asynchronously. The prepared flag, true from onPrepared until the next
 * release, gates calls into the player, so position, duration and seek are harmless before
 * playback starts. A floating icon drawn over other apps reopens the podcasts screen; stop and
 * onDestroy release the player and remove the icon.
 */
package com.syrefen.dentaltown.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.syrefen.dentaltown.BlogsMainActivity;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.models.BlogPost;
import com.syrefen.dentaltown.models.Podcast;

import java.io.File;

/**
 * Plays a podcast in the background (a downloaded copy when there is one), and shows a floating
 * "now playing" icon over other screens that leads back to the podcasts.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public Podcast podcast;
    public BlogPost blogPost;

    private MediaPlayer player;
    private boolean prepared = false;
    private ImageView podcastIcon;
    private boolean iconShown = false;
    private final IBinder binder = new MusicBinder();

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    public void playPodcast(Podcast podcast, BlogPost blogPost) {
        this.podcast = podcast;
        this.blogPost = blogPost;
        releasePlayer();
        // The podcast is stored and any previous player released before this check, so a call
        // without a media URL just stops current playback.
        if (podcast == null || podcast.mediaUrlString == null || podcast.mediaUrlString.isEmpty())
            return;

        Uri uri = Uri.parse(podcast.mediaUrlString);
        // Looks for a downloaded copy in the public Downloads folder under the URL's last path
        // segment: a URL ending in /show/ep12.mp3 plays Downloads/ep12.mp3 when that file exists.
        File local = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), String.valueOf(uri.getLastPathSegment()));
        if (local.exists())
            uri = Uri.fromFile(local);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(getApplicationContext(), uri);
            // Preparation runs in the background, and playback starts in onPrepared.
            player.prepareAsync();
        } catch (Exception ex) {
            Log.d("Dentaltown", "Can't play podcast: " + ex);
            releasePlayer();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
    }

    /**
     * Nothing happens on completion: the player stays prepared, so restart calls start again,
     * which replays from the beginning.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("Dentaltown", "Podcast player error " + what + "/" + extra);
        releasePlayer();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void releasePlayer() {
        // prepared is cleared first so the getters stop touching the player while it is being
        // released.
        prepared = false;
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
    }

    /** Stops playback and forgets the podcast. */
    public void stop() {
        releasePlayer();
        podcast = null;
        blogPost = null;
        hidePodcastIcon();
    }

    public void pausePlayer() {
        if (isPlaying())
            player.pause();
    }

    /** Resumes after a pause or completion; prepares the podcast again if the player is gone. */
    public void restart() {
        if (player != null && prepared)
            player.start();
        else if (podcast != null)
            playPodcast(podcast, blogPost);
    }

    public boolean isPlaying() {
        try {
            // isPlaying can throw IllegalStateException when the player's state does not allow the
            // call; that case counts as not playing.
            return player != null && prepared && player.isPlaying();
        } catch (IllegalStateException ex) {
            return false;
        }
    }

    public boolean isPrepared() {
        return prepared;
    }

    public int getCurrentPosition() {
        return (player != null && prepared) ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return (player != null && prepared) ? player.getDuration() : 0;
    }

    public void seek(int ms) {
        if (player != null && prepared)
            player.seekTo(ms);
    }

    /** Creates the floating icon (not shown yet) when the app may draw over other apps. */
    public void initPodcastIcon() {
        // Without the overlay permission the icon is never created, and showPodcastIcon then does
        // nothing.
        if (podcastIcon != null || !canDrawOverlays())
            return;
        podcastIcon = new ImageView(this);
        podcastIcon.setImageResource(R.drawable.podcast_play);
        podcastIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MusicService.this, BlogsMainActivity.class);
                intent.putExtra("handlingPodcasts", true);
                intent.putExtra("com.syrefen.dentaltown.OPEN_NOW_PLAYING_DIALOG", true);
                // NEW_TASK is required to start an activity from a service; SINGLE_TOP reuses the
                // podcasts screen if it is already on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
    }

    public void showPodcastIcon() {
        initPodcastIcon();
        // iconShown prevents adding the same view twice, which the WindowManager rejects.
        if (podcastIcon == null || iconShown)
            return;
        // Converts 56 dp to pixels: at a density of 2.0 the icon is 112 by 112 pixels, and bottom
        // gravity with y = 2 × size lifts it 224 pixels from the bottom edge.
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.y = size * 2;
        try {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(podcastIcon, params);
            iconShown = true;
        } catch (RuntimeException ex) {
            Log.d("Dentaltown", "Can't show the podcast icon: " + ex);
        }
    }

    public void hidePodcastIcon() {
        if (podcastIcon == null || !iconShown)
            return;
        try {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(podcastIcon);
        } catch (RuntimeException ignored) {
        }
        iconShown = false;
    }

    private boolean canDrawOverlays() {
        // Before API 23 the overlay permission is granted at install, so no runtime check is made.
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this);
    }
}
