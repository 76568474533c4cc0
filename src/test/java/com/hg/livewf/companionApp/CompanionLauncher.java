package com.hg.livewf.companionApp;

import android.graphics.Bitmap;
import android.view.View;

import com.hg.livewf.AndroidContentHandlerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import instagram.InstagramApiServer;

/**
 * Starts the Instagram API replacement from stubs/, points the app at it and starts the companion
 * activity as the Wear companion does (with a PEER_ID) on a 1080x1920 phone. Writes its screen to target/companion.png and
 * the whole strip of style previews to target/companion-previews.png.
 * Run: mvn -q test -Dtest=CompanionLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CompanionLauncher {

    @Test
    public void start() throws Exception {
        AndroidContentHandlerFactory.install();
        InstagramApiServer server = new InstagramApiServer();
        System.setProperty("instagram.api.url", server.getBaseUrl());
        InstagramWatchfaceCompanionActivity activity = CompanionTestBase.start("watch").get();

        write(activity.getWindow().getDecorView(), "target/companion.png");
        write(activity.findViewById(com.hg.livewf.R.id.styleSelectorLayout), "target/companion-previews.png");
        server.stop();
    }

    private static void write(View view, String file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            CompanionTestBase.draw(view).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
