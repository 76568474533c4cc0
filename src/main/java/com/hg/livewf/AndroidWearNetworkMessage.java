/*
 * Bundles a message path with its raw byte payload; the array is stored and returned as given,
 * without copying.
 */
package com.hg.livewf;

public class AndroidWearNetworkMessage {

    private String messagePath;
    private byte[] messageData;

    public AndroidWearNetworkMessage(String messagePath, byte[] messageData) {
        this.messagePath = messagePath;
        this.messageData = messageData;
    }

    public String getMessagePath() {
        return messagePath;
    }

    public byte[] getMessageData() {
        return messageData;
    }

}
