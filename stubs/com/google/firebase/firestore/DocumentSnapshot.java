// Stand-in for Cloud Firestore's DocumentSnapshot (see FirebaseFirestore): toObject maps the fields
// onto the class by their names (the models give Gson's SerializedName the same names as PropertyName).
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {
    public enum ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

    private final String mId;
    private final Map<String, Object> mData;

    DocumentSnapshot(String id, Map<String, Object> data) {
        mId = id;
        mData = data;
    }

    public String getId() {
        return mId;
    }

    public boolean exists() {
        return mData != null;
    }

    public Map<String, Object> getData() {
        return mData == null ? null : new HashMap<>(mData);
    }

    public <T> T toObject(Class<T> valueType, ServerTimestampBehavior serverTimestampBehavior) {
        if (mData == null) {
            return null;
        }
        Gson gson = new Gson();
        T object = gson.fromJson(gson.toJsonTree(mData), valueType);
        // A server timestamp not yet written reads as an estimate (now) when that is asked for.
        for (Field field : valueType.getFields()) {
            try {
                if (field.isAnnotationPresent(ServerTimestamp.class) && field.get(object) == null
                        && serverTimestampBehavior == ServerTimestampBehavior.ESTIMATE) {
                    field.set(object, Timestamp.now());
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return object;
    }
}
