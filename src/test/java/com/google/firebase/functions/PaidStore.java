package com.google.firebase.functions;

/** Test-only switch: makes the backend stand-in's store confirm purchases, as a paid store would. */
public class PaidStore {
    public static void set(boolean paid) {
        FirebaseFunctions.sStoreVerdict = purchase -> paid;
    }
}
