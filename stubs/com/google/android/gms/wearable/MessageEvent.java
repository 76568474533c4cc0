/*
 * Stand-in for Play services' Wear MessageEvent, which is not served.
 */
package com.google.android.gms.wearable;

/**
 * A plain class with a constructor in this stub; the public MessageEvent is an interface.
 */
public class MessageEvent {

    private final String nodeId;
    private final String path;
    private final byte[] data;

    public MessageEvent(String nodeId, String path, byte[] data) {
        this.nodeId = nodeId;
        this.path = path;
        this.data = data;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
