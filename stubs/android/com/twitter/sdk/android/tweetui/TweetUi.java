// Stand-in for Twitter Kit's TweetUi: the app only constructs it; it does nothing.
package com.twitter.sdk.android.tweetui;

public class TweetUi {

    public TweetUi() {
    }
}
