/*
 * Stand-in for Firebase messaging (com.google.firebase.messaging): the served builds need AndroidX
 * and break play-services 8.4.0. A push as it arrives in the messaging intent's extras: "from" is
 * the sender, the other string extras are the data, less the transport's own keys.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals("from") && !key.equals("collapse_key")
                    && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
