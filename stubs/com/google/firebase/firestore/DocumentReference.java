// Stand-in for Cloud Firestore's DocumentReference (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore mDb;
    private final String mPath;

    DocumentReference(FirebaseFirestore db, String path) {
        mDb = db;
        mPath = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(mDb, mPath + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        synchronized (mDb) {
            Map<String, Object> data = mDb.mDocuments.get(mPath);
            return Tasks.forResult(new DocumentSnapshot(mPath.substring(mPath.lastIndexOf('/') + 1),
                    data == null ? null : FirebaseFirestore.plain(data)));
        }
    }

    public Task<Void> set(Map<String, Object> data) {
        synchronized (mDb) {
            // Values pass through Gson, so whole numbers read back as Double here, while Firestore
            // keeps them as Long.
            mDb.mDocuments.put(mPath, FirebaseFirestore.plain(data));
        }
        return Tasks.forResult(null);
    }

    /** Merges the given fields into the document; fails when the document does not exist. */
    public Task<Void> update(Map<String, Object> data) {
        synchronized (mDb) {
            Map<String, Object> document = mDb.mDocuments.get(mPath);
            if (document == null) {
                return Tasks.forException(new IllegalStateException("NOT_FOUND: no document to update: " + mPath));
            }
            // Dotted keys stay literal names here; Firestore's update treats them as nested field
            // paths.
            document.putAll(FirebaseFirestore.plain(data));
        }
        return Tasks.forResult(null);
    }
}
