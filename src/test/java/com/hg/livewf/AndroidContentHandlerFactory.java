package com.hg.livewf;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URLConnection;

/**
 * Part of the Android host on the JVM: Android's URLConnection.getContent() answers the response
 * stream for every content type, where the JDK would turn a picture into an AWT image producer.
 */
public class AndroidContentHandlerFactory implements ContentHandlerFactory {

    /** Installs it for the whole JVM, once. */
    public static void install() {
        try {
            URLConnection.setContentHandlerFactory(new AndroidContentHandlerFactory());
        } catch (Error alreadyInstalled) {
            // a factory can be set only once per JVM
        }
    }

    @Override
    public ContentHandler createContentHandler(String mimetype) {
        return new ContentHandler() {
            @Override
            public Object getContent(URLConnection connection) throws IOException {
                return connection.getInputStream();
            }
        };
    }
}
