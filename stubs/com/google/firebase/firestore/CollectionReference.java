// Stand-in for Cloud Firestore's CollectionReference (see FirebaseFirestore).
package com.google.firebase.firestore;

import java.util.ArrayList;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path, new ArrayList<>());
    }

    /**
     * Unlike Firestore, path segments go unchecked.
     */
    public DocumentReference document(String documentPath) {
        return new DocumentReference(mDb, mPath + "/" + documentPath);
    }
}
