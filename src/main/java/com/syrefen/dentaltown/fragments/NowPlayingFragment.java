/*
 * Shows a podcast player dialog for the track held by the application's music service: title,
 * artwork, elapsed time, total length, a seek bar in whole seconds and a play/pause button. A
 * Handler reposts the timer runnable once a second. Each tick reads position and duration from the
 * service, rewrites the labels and seek bar, and queues the next tick only while the service is
 * playing or not yet prepared. Dragging the seek bar suspends that polling, and releasing it seeks
 * the service. Dismissal stops playback if it is running, cancels polling and then tells the host
 * activity, which must implement the listener interface.
 */
package com.syrefen.dentaltown.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrefen.dentaltown.MainApplication;
import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.utils.AppProperties;
import com.squareup.picasso.Picasso;

public class NowPlayingFragment extends DialogFragment {

    /**
     * Runs timer on the main thread; startUpdateTimer and updatePodcastPosition queue it, and
     * stopUpdateTimer removes any pending post.
     */
    private Handler handler;
    private Runnable timer;
    private ImageView  imageView;
    private SeekBar seekBar = null;
    private ImageButton playPausebutton = null;
    private TextView currentPosition;
    private TextView podcastDuration;
    private TextView podcastTitle;
    /**
     * Target of a drag, in seconds; -1 marks that no user movement has been reported since the
     * current touch began.
     */
    private int seekTo;

    /**
     * Implemented by the host activity, which is called after the dialog has closed, polling has
     * been cancelled and any playing podcast has been stopped.
     */
    public interface NowPlayingDialogListener {
        public void onDismiss();
    }

    // Use this instance of the interface to deliver action events
    NowPlayingDialogListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast fails at attach time when the host lacks the interface, so a missing
        // implementation surfaces before the dialog is built rather than at dismiss.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NowPlayingDialogListener so we can send events to the host
            mListener = (NowPlayingDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NowPlayingDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Pass null as the parent view because its going in the dialog layout
        final View view = inflater.inflate(R.layout.dialog_now_playing, null);

        MainApplication application = (MainApplication)getActivity().getApplication();

        NumberPicker np = (NumberPicker)view.findViewById(R.id.numberPicker);

        handler = new Handler();
        timer = new Runnable() {
            @Override
            public void run() {
                updatePodcastPosition();
            }
        };

        seekBar = (SeekBar)view.findViewById(R.id.nowPlayingSeekBar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags are handled; the setProgress calls made by updatePodcastPosition
                // also fire this callback and must not overwrite seekTo or the label.
                if (fromUser) {

                    seekTo = progress;

                    // Progress is in seconds, so 125 gives minutes 2 and seconds 5, shown as 02:05
                    // while the finger is still down; the service is not touched until release.
                    int minutes = 0;
                    if (seekTo <60)
                        minutes = 0;
                    else
                        minutes = (int) Math.floor(seekTo / 60);

                    int seconds = seekTo - (minutes * 60);

                    TextView positionInfo = (TextView) view.findViewById(R.id.nowPlayingCurrent);
                    positionInfo.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Polling is halted so a tick cannot snap the thumb back to the playing position
                // mid-drag.
                stopUpdateTimer();
                seekTo = -1;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seek bar values are seconds while the service takes milliseconds, hence the
                // factor 1000; polling restarts only if playback is running, so a paused track
                // keeps the dragged label.
                if (seekTo != -1) {
                    MainApplication application = (MainApplication) getActivity().getApplication();

                    application.musicSrv.seek(seekTo * 1000);

                    if (application.musicSrv.isPlaying()) {
                        Log.d("Dentaltown", "Starting Timer after Seek");
                        startUpdateTimer();
                    }
                } else {
                    // No drag was reported, so refresh now and resume polling as before the touch.
                    updatePodcastPosition();
                }
            }
        });

        playPausebutton = (ImageButton) view.findViewById(R.id.nowPlayingPlayPauseButton);
        playPausebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Manage Play/Pause
                ImageButton playPausebutton = (ImageButton) view;

                MainApplication application = (MainApplication) getActivity().getApplication();

                if (application.musicSrv.isPlaying()) {
                    // pause podcast
                    application.pausePodcast();
                    // Polling follows the playing state: removed on pause, restarted on resume,
                    // with the button's selected state mirroring it.
                    stopUpdateTimer();
                    playPausebutton.setSelected(false);
                } else {
                    // resume podcast
                    application.restartPodcast();
                    startUpdateTimer();
                    playPausebutton.setSelected(true);
                }
            }
        });

        currentPosition = (TextView)view.findViewById(R.id.nowPlayingCurrent);
        podcastDuration = (TextView)view.findViewById(R.id.nowPlayingDuration);
        // Must come after the lookups of seekBar, playPausebutton and both labels, since it writes
        // to all of them and may queue the first tick.
        updatePodcastPosition();

        imageView = (ImageView)view.findViewById(R.id.nowPlayingImage);
        // The artwork URL is the UserUploadsUrl property followed by the post's member id,
        // "/blog/" and the image name; Picasso loads it asynchronously into the view.
        Picasso.get().load(AppProperties.property(getActivity(), "UserUploadsUrl")+application.musicSrv.blogPost.memberId+"/blog/"+application.musicSrv.blogPost.blogImage).into(imageView);

        podcastTitle = (TextView)view.findViewById(R.id.nowPlayingTitle);
        podcastTitle.setText(application.musicSrv.podcast.mediaTitle);

        // Set the layout for the dialog
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void show(FragmentManager manager, String TAG_FRAGMENT){
        // The dialog is shown only if none is registered under this tag or the registered one has
        // no activity, which keeps a second copy from stacking on a live one.
        Fragment fragment = manager.findFragmentByTag(TAG_FRAGMENT);
        if (null == fragment) {
            // no previous dialog fragment
            super.show(manager, TAG_FRAGMENT);
        }
        else if (fragment.getActivity() == null) {
            // previous dialog is from old activity, which it has left
            super.show(manager, TAG_FRAGMENT);
        } else {
            // do nothing, already showing
        }
    }

    /**
     * Each guard returns before any view is touched and without queuing a tick, so polling ends
     * when the activity, service, podcast or post is gone.
     */
    private void updatePodcastPosition() {

        if (null == getActivity())
            return;

        if (null == getActivity().getApplication())
            return;

        MainApplication application = (MainApplication)getActivity().getApplication();

        if (application.musicSrv == null)
            return;

        if (application.musicSrv.podcast == null)
            return;

        if (application.musicSrv.blogPost == null)
            return;

        int currentPos = application.musicSrv.getCurrentPosition();
        int duration = application.musicSrv.getDuration();

        // Determine duration
        int seconds = 0;
        int minutes = 0;

        // Milliseconds are truncated to whole seconds: a duration of 3725000 gives 3725 seconds,
        // minutes 62, seconds 5, label 62:05 and a seek bar maximum of 3725.
        int progressSeconds = duration / 1000;

        if (progressSeconds <60)
            minutes = 0;
        else
            minutes = (int) Math.floor(progressSeconds/60);

        seconds = progressSeconds - minutes*60;

        podcastDuration.setText(String.format("%02d", minutes)+":"+String.format("%02d", seconds));

        // The maximum is set before the progress so the position is not clamped to an older,
        // smaller range.
        seekBar.setMax(progressSeconds);

        // Determine position
        progressSeconds = currentPos / 1000;

        if (progressSeconds <60)
            minutes = 0;
        else
            minutes = (int) Math.floor(progressSeconds/60);

        seconds = progressSeconds - minutes*60;

        currentPosition.setText(String.format("%02d", minutes)+":"+String.format("%02d", seconds));

        seekBar.setProgress(progressSeconds);

        if (application.musicSrv.isPlaying()) {
            playPausebutton.setSelected(true);

        } else {

            playPausebutton.setSelected(false);
        }

        // Reposting while not prepared keeps polling until the service is ready; once prepared and
        // not playing, the loop stops until startUpdateTimer is called.
        if (!application.musicSrv.isPrepared() || application.musicSrv.isPlaying()) {
            // Delay and post again
            handler.postDelayed(timer, 1000);
        }
    }

    private void startUpdateTimer()
    {
        // Delay and post again
        handler.postDelayed(timer, 1000);
    }

    private void stopUpdateTimer() {
        handler.removeCallbacks(timer);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // getActivity can be null when the fragment is already detached, in which case playback is
        // left untouched.
        MainApplication application = getActivity() == null ? null : (MainApplication) getActivity().getApplication();

        if(application!=null && application.musicSrv.isPlaying()) {
            application.stopPodcast();
        }
        // Pending ticks are removed before the host is notified, so no update runs against a
        // closed dialog.
        stopUpdateTimer();
        super.onDismiss(dialog);

        if (mListener != null) {
            mListener.onDismiss();
        }
    }
}
