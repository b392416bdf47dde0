// Stand-in for Cloud Functions' call result (see FirebaseFunctions).
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object mData;

    HttpsCallableResult(Object data) {
        mData = data;
    }

    public Object getData() {
        return mData;
    }
}
