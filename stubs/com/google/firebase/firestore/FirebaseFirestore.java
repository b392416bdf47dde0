// Stand-in for Cloud Firestore (not served by any registry here): a small document store kept in
// memory for the process. Documents are maps under slash-separated paths; one store per FirebaseApp.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore sInstance;

    private final FirebaseApp mApp;
    final Map<String, Map<String, Object>> mDocuments = new TreeMap<>();

    private FirebaseFirestore(FirebaseApp app) {
        mApp = app;
    }

    public static synchronized FirebaseFirestore getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.mApp != app) {
            sInstance = new FirebaseFirestore(app);
        }
        return sInstance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** The store is local, so there is no network to turn off or on. */
    public Task<Void> disableNetwork() {
        return Tasks.forResult(null);
    }

    public Task<Void> enableNetwork() {
        return Tasks.forResult(null);
    }

    /** Plain maps, lists, strings, numbers and booleans, so stored data never shares objects with callers. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> plain(Map<String, ?> data) {
        Gson gson = new Gson();
        return (Map<String, Object>) gson.fromJson(gson.toJsonTree(data), Object.class);
    }
}
