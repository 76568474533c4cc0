/*
 * Stand-in for Play services' Wear MessageApi, which is not served: sendMessage records the node,
 * path and bytes in order, for a run to read or hand to the other side's listener.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class MessageApi {

    /** Every message sent, in order; each event's node is the node it was sent to. */
    public final List<MessageEvent> sentMessages = new ArrayList<>();

    public void sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        sentMessages.add(new MessageEvent(nodeId, path, data));
    }
}
