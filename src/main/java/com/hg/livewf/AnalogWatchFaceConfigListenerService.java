/*
 * Receives Wearable messages on the "/watch_face_config/Analog" path, unpacks each payload as a
 * DataMap, and re-sends it inside the app as a local broadcast with action "newMessage". A
 * "newBitmap" message has its Base64 image decoded and stored in SavedImageData before the
 * broadcast goes out. A "newStyle" message forwards its integer style. Messages with any other
 * path or type are ignored.
 */
package com.hg.livewf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class AnalogWatchFaceConfigListenerService extends WearableListenerService {
    private static final String TAG = "AnalogListenerService";

    /**
     * Handles watch face config messages and forwards them as local broadcasts.
     * @param messageEvent Describes an event related to a message or capability.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        if (messageEvent.getPath().equals("/watch_face_config/Analog")) {
            byte[] rawData = messageEvent.getData();

            DataMap newMessage = DataMap.fromByteArray(rawData);

            if(newMessage.getString("messagetype").equals("newBitmap"))
            {
                // The bitmap is stored before broadcasting, so a receiver reacting to the
                // broadcast can already read the new image from SavedImageData.
                SavedImageData.setActualBitmap(StringToBitMap(newMessage.getString("bitmap")));
                Intent intent = new Intent("newMessage");
                intent.putExtra("messageType", "bitmap");
                intent.putExtra("message", "New Bitmap!");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            else if(newMessage.getString("messagetype").equals("newStyle"))
            {
                Intent intent = new Intent("newMessage");
                intent.putExtra("messageType","style");
                // Here the "message" extra is an int, whereas in the bitmap case it is a String,
                // so receivers must check "messageType" before reading it.
                intent.putExtra("message",newMessage.getInt("style"));
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    /**
     * Base64-decodes the string into bytes and decodes them as an image; BitmapFactory returns
     * null if the bytes are not a decodable image.
     */
    public Bitmap StringToBitMap(String encodedString){
        byte [] encodeByte= Base64.decode(encodedString, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
    }
}
