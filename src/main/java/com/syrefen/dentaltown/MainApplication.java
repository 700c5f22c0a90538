/*
 * Application object that sets up shared services when the process starts. It binds to
 * MusicService for podcast playback, initializes Parse with keys from AppProperties and registers
 * the installation, and configures the image loader. It also holds the static interstitial-ad flag
 * that view counters set, and it sends screen views to both Google Analytics and Firebase. Podcast
 * controls reach the player only through musicSrv, which stays null until the service connection
 * reports in after the asynchronous bind, so each control is skipped before then.
 */
package com.syrefen.dentaltown;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.syrefen.dentaltown.models.BlogPost;
import com.syrefen.dentaltown.models.Podcast;
import com.syrefen.dentaltown.services.MusicService;
import com.syrefen.dentaltown.utils.AppProperties;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.parse.Parse;
import com.parse.ParseInstallation;

public class MainApplication extends MultiDexApplication {

    // Google Analytics
    private Tracker mTracker;
    private FirebaseAnalytics mFirebaseAnalytics;

    public static final String PREF_NUMBER_TOPIC_PAGES_VIEWED = "number_topic_pages_viewed";
    public static final String PREF_NUMBER_ARTICLES_VIEWED = "number_articles_viewed";
    /**
     * View counters set this flag when they cross their threshold. The synchronized static
     * accessors below read and write it under the class lock.
     */
    public static Boolean showInterstitialAd = false;

    public static synchronized Boolean shouldShowInterstitialAd() {
        return MainApplication.showInterstitialAd;
    }

    public static synchronized void setShowInterstitialAd(boolean state) {
        MainApplication.showInterstitialAd = state;
    }

    // Music Service
    public MusicService musicSrv;
    private Intent playIntent;
    private boolean musicBound = false;
    private boolean paused = false, playbackPaused = false;
    public boolean handlingPodcasts;

    // Podcast data to play
    private Podcast currentPodcast;
    private BlogPost currentBlogPost;

    //connect to the service
    private ServiceConnection musicConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the bound service returning a MusicBinder, which matches the
            // MusicService intent bound in setupMusicIntent.
            MusicService.MusicBinder binder = (MusicService.MusicBinder)service;
            //get service
            musicSrv = binder.getService();
            musicBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicBound = false;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Establish the music intent and service connection
        if(playIntent == null) {
            setupMusicIntent();
        }

        // For parse.com
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(AppProperties.property(this, "ParseApplicationId"))
                .clientKey(AppProperties.property(this, "ParseClientKey"))
                .server(AppProperties.property(this, "ParseURL"))
                .build()
        );

        // The installation is tagged with the Firebase sender key and saved in the background, so
        // startup does not wait on the network.
        ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
        parseInstallation.put("GCMSenderId", AppProperties.property(this, "FirebaseSenderKey"));
        parseInstallation.saveInBackground();

        // Universal ImageLoader
        initImageLoader(getApplicationContext());
    }

    /**
     * Lazily creates a single Tracker from the global_tracker configuration; the method is
     * synchronized so concurrent callers cannot build two.
     */
    synchronized public Tracker getTracker() {
        if(mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    // added Firebase component.
    synchronized public FirebaseAnalytics getFirebase() {
        initializeFirebase();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        return mFirebaseAnalytics;

    }

    /**
     * Sends a Google Analytics screen view, then logs a Firebase event named after the screen,
     * reduced to letters, digits and single underscores and capped at 40 characters. For example,
     * "Magazine Article - 123" becomes "Magazine_Article___123" after the replacements and
     * "Magazine_Article_123" after runs of underscores are collapsed.
     */
    public void sendGAScreenName(String screenName) {
        Tracker track = getTracker();
        track.setScreenName(screenName);
        track.send(new HitBuilders.AppViewBuilder().build());
        // Firebase code
        String title = screenName.replace(" ", "_")
                .replaceAll("[^a-zA-Z0-9]", "_")
                .replaceAll("_{2,}", "_") ;

        if (title.length() > 40) {
            title = title.substring(0, 40);
        }
        Log.d("title ",title);


        initializeFirebase();
        Bundle params = new Bundle();
        params.putString("ScreenName", title);
        getFirebase().logEvent(title, params);
    }

    // Intentionally empty; the analytics instance is fetched in getFirebase()
    private void initializeFirebase() {
    }



    // Method for activities to play a specific podcast
    public void playPodcast(Podcast podcast, BlogPost blogPost) {
        // The pair is stored before starting, so startPodcast hands the service the latest
        // podcast. If the service is not bound yet, nothing plays.
        currentPodcast = podcast;
        currentBlogPost = blogPost;
        startPodcast();
    }

    // Music Service Methods

    public void setupMusicIntent() {
        new Thread() {
            public void run() {
                playIntent = null;
                playIntent = new Intent(getApplicationContext(), MusicService.class);
                bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
            }
        }.start();
    }

    public void startPodcast() {
        if(musicSrv != null) {
            musicSrv.playPodcast(currentPodcast, currentBlogPost);
            if(playbackPaused){
                playbackPaused = false;
            }
        }
    }

    public void stopPodcast() {
        if(musicSrv != null) {
            musicSrv.stop();
        }
    }

    public void showPodcastIcon() {
        if(musicSrv != null) {
            musicSrv.showPodcastIcon();
        }
    }

    public void hidePodcastIcon() {
        if(musicSrv != null) {
            musicSrv.hidePodcastIcon();
        }
    }

    public void pausePodcast() {
        if(musicSrv != null) {
            musicSrv.pausePlayer();
        }
    }

    public void restartPodcast() {
        if(musicSrv != null) {
            musicSrv.restart();
        }
    }

    /**
     * onCreate calls this at startup, so the shared ImageLoader is configured before screens
     * display images.
     */
    public static void initImageLoader(Context context) {
        // This configuration tuning is custom. You can tune every option, you may tune some of them,
        // or you can create default configuration by
        //  ImageLoaderConfiguration.createDefault(this);
        // method.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // Loads at below-normal thread priority and keeps only one size of each image in memory.
        // Disk cache files are named by MD5 hash, and LIFO order serves the most recently
        // requested images first.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs(); // Remove for release app

        // Display requests cache to disk by default.
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .build();

        config.defaultDisplayImageOptions(displayImageOptions);

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }
}
