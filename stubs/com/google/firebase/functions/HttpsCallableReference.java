// Stand-in for Cloud Functions' callable reference (see FirebaseFunctions).
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;

public class HttpsCallableReference {
    private final FirebaseFunctions mFunctions;
    private final String mName;

    HttpsCallableReference(FirebaseFunctions functions, String name) {
        mFunctions = functions;
        mName = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        // Runs the callable locally, not over HTTPS.
        return mFunctions.call(mName, data);
    }
}
