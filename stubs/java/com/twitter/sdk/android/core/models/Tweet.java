/*
 * Stand-in for Twitter Kit (Fabric-era, com.twitter.sdk.android.core.models), which no Maven
 * registry serves: a tweet, with the API's JSON names (the app stores tweets with Gson).
 */
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class Tweet {

    @SerializedName("id")
    public final long id;
    @SerializedName("created_at")
    public final String createdAt;
    @SerializedName("text")
    public final String text;
    @SerializedName("user")
    public final User user;

    public Tweet(long id, String createdAt, String text, User user) {
        this.id = id;
        this.createdAt = createdAt;
        this.text = text;
        this.user = user;
    }

    public long getId() {
        return id;
    }
}
