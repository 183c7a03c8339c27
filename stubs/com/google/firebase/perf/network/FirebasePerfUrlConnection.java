// Stand-in for Firebase Performance's URLConnection wrapper (com.google.firebase:firebase-perf,
// not served here): hands the connection back as it is, without timing it.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
