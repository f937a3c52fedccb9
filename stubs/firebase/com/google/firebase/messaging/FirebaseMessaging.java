/*
 * Stand-in for Firebase Cloud Messaging's client, whose real one needs Google Play services and
 * Google's servers and can't run here. It has only the members PushRegistration calls: getToken
 * hands out a random registration token of the form the real service gives, the same one until
 * deleteToken, and a new one after it.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Base64;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final SecureRandom random = new SecureRandom();
    private String token;

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] id = new byte[8];
            byte[] secret = new byte[105];
            random.nextBytes(id);
            random.nextBytes(secret);
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            token = encoder.encodeToString(id) + ":APA91b" + encoder.encodeToString(secret);
        }
        return new Task<>(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return new Task<>(null);
    }
}
