/*
 * Stand-in for Twitter Kit (Fabric-era, com.twitter.sdk.android.core), which no Maven registry
 * serves: the API client, given out while a session is active.
 */
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.StatusesService;

public class TwitterApiClient {

    public StatusesService getStatusesService() {
        return new StatusesService();
    }
}
