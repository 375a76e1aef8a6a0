/*
 * Stand-in for Firebase Performance Monitoring's connection wrapper: it hands back the connection
 * that it is given, unmeasured.
 */
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
