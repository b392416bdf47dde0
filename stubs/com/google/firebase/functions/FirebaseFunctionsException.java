// Stand-in for Cloud Functions' error (see FirebaseFunctions).
package com.google.firebase.functions;

import com.google.firebase.FirebaseException;

public class FirebaseFunctionsException extends FirebaseException {
    /**
     * Only four codes here; the real enum has many more, such as INTERNAL and UNAVAILABLE.
     */
    public enum Code { OK, NOT_FOUND, FAILED_PRECONDITION, UNAUTHENTICATED }

    private final Code mCode;
    private final Object mDetails;

    FirebaseFunctionsException(String message, Code code, Object details) {
        super(message);
        mCode = code;
        mDetails = details;
    }

    public Code getCode() {
        return mCode;
    }

    public Object getDetails() {
        return mDetails;
    }
}
