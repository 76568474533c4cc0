/*
 * Stand-in for Play services' Wear data layer entry point, which is not served. The message and node
 * APIs record what is sent and list the nodes a run says are connected.
 */
package com.google.android.gms.wearable;

public class Wearable {

    public static final Object API = new Object();

    public static final MessageApi MessageApi = new MessageApi();

    public static final NodeApi NodeApi = new NodeApi();
}
