/*
 * Stand-in for Twitter Kit (Fabric-era, com.twitter.sdk.android.core.models), which no Maven
 * registry serves: a tweet's author, with the API's JSON names.
 */
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class User {

    @SerializedName("id")
    public final long id;
    @SerializedName("name")
    public final String name;
    @SerializedName("screen_name")
    public final String screenName;

    public User(long id, String name, String screenName) {
        this.id = id;
        this.name = name;
        this.screenName = screenName;
    }
}
