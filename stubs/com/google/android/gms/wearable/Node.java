/*
 * Stand-in for Play services' Wear Node, which is not served.
 */
package com.google.android.gms.wearable;

public class Node {

    private final String id;

    public Node(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
