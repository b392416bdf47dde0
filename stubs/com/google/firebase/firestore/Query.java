// Stand-in for Cloud Firestore's Query (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Query {
    final FirebaseFirestore mDb;
    final String mPath;
    private final List<Predicate<Map<String, Object>>> mFilters;

    Query(FirebaseFirestore db, String path, List<Predicate<Map<String, Object>>> filters) {
        mDb = db;
        mPath = path;
        mFilters = filters;
    }

    public Query whereLessThan(String field, Object value) {
        List<Predicate<Map<String, Object>>> filters = new ArrayList<>(mFilters);
        // Only numbers match here; Firestore also compares strings, timestamps and other ordered
        // values.
        filters.add(data -> data.get(field) instanceof Number && value instanceof Number
                && ((Number) data.get(field)).doubleValue() < ((Number) value).doubleValue());
        return new Query(mDb, mPath, filters);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        String prefix = mPath + "/";
        synchronized (mDb) {
            for (Map.Entry<String, Map<String, Object>> entry : mDb.mDocuments.entrySet()) {
                String path = entry.getKey();
                if (!path.startsWith(prefix) || path.indexOf('/', prefix.length()) >= 0) {
                    continue;
                }
                if (mFilters.stream().allMatch(filter -> filter.test(entry.getValue()))) {
                    documents.add(new QueryDocumentSnapshot(path.substring(prefix.length()),
                            FirebaseFirestore.plain(entry.getValue())));
                }
            }
        }
        // The task is already complete, unlike Firestore's asynchronous get.
        return Tasks.forResult(new QuerySnapshot(documents));
    }
}
