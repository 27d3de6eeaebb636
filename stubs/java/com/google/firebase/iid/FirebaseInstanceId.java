/*
 * Stand-in for Firebase instance id (com.google.firebase.iid): the served builds need AndroidX and
 * break play-services 8.4.0. The token is made here once per process (a random id), not fetched.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return token;
    }
}
