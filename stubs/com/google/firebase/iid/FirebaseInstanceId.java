/*
 * Stand-in for Firebase Instance ID, the push service's registration, which no registry serves:
 * the token is made once per process, at random, and kept. The push service itself is not rebuilt.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
