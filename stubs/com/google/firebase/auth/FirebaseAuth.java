// Stand-in for Firebase Authentication, which no registry here serves: only the members this project
// calls, one instance per FirebaseApp. Nobody is signed in unless a test's own call to
// signInWithCustomToken signs a user in (the token is taken as the user's uid; nothing is verified).
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final Map<String, FirebaseAuth> instances = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        FirebaseAuth auth = instances.get(app.getName());
        if (auth == null) {
            auth = new FirebaseAuth();
            instances.put(app.getName(), auth);
        }
        return auth;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signInWithCustomToken(String token) {
        currentUser = new FirebaseUser(token);
        for (AuthStateListener listener : listeners) tell(listener);
    }

    public void signOut() {
        currentUser = null;
        for (AuthStateListener listener : listeners) tell(listener);
    }

    /** The listener hears the current state at once, then every change, on the main thread. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    private void tell(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
    }
}
