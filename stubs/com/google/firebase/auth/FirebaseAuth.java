// Stand-in for Firebase Authentication (not served by any registry here): anonymous sign-in makes a
// random uid that is kept in the app's private preferences, so the user survives a restart.
package com.google.firebase.auth;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseAuth {
    private static final String PREFS = "firebase_auth_stand_in";
    private static final String KEY_UID = "uid";
    private static FirebaseAuth sInstance;

    private final FirebaseApp mApp;

    private FirebaseAuth(FirebaseApp app) {
        mApp = app;
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.mApp != app) {
            sInstance = new FirebaseAuth(app);
        }
        return sInstance;
    }

    private SharedPreferences prefs() {
        return mApp.getApplicationContext().getSharedPreferences(PREFS, 0);
    }

    public FirebaseUser getCurrentUser() {
        String uid = prefs().getString(KEY_UID, null);
        return uid == null ? null : new FirebaseUser(uid);
    }

    public Task<AuthResult> signInAnonymously() {
        FirebaseUser user = getCurrentUser();
        if (user == null) {
            user = new FirebaseUser(UUID.randomUUID().toString());
            prefs().edit().putString(KEY_UID, user.getUid()).commit();
        }
        return Tasks.forResult(new AuthResult(user));
    }
}
