/*
 * Stand-in for Twitter Kit (Fabric-era, com.twitter.sdk.android.tweetui), which no Maven registry
 * serves: shows a tweet's author ("name @screen_name") above its text.
 */
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

public class CompactTweetView extends LinearLayout {

    private final TextView author;
    private final TextView text;

    public CompactTweetView(Context context, Tweet tweet) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        author = new TextView(context);
        author.setTypeface(Typeface.DEFAULT_BOLD);
        text = new TextView(context);
        addView(author);
        addView(text);
        setTweet(tweet);
    }

    public void setTweet(Tweet tweet) {
        author.setText(tweet.user == null ? "" : tweet.user.name + " @" + tweet.user.screenName);
        text.setText(tweet.text);
    }
}
