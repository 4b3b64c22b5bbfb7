/*
 * Part of the start and test harness (start/), not the app: the app's start (README: "Start the
 * app"). It brings up the stand-ins, creates the app from its manifest, launches the launcher
 * activity, lets the app follow its own flow, then prints the class of the screen in front and
 * saves a PNG of it.
 */
package com.pelnoren.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelnoren.biodymanager.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stub.api.ApiServer;
import stub.meter.Meter;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer.start();
        Meter.spp("BIA-0042", "00:1A:7D:DA:71:13", new Meter.Reading(3, 512, 480, 450, 420, 400, 62, 58, 45, 50, 45));
        Meter.ble("XPERT-0017", "C4:7C:8D:6A:11:02", new Meter.Reading(2, 587, 531, 498, 476, 455, 71, 66, 63, 58, 52));
        Host.up(true);
        Activity front = Host.launch(SplashScreen.class, null);
        for (Activity next; (next = Host.follow(4000, 500)) != null; ) front = next;
        System.out.println("Screen in front: " + front.getClass().getName());
        System.out.println("Screenshot: " + shot(front, "start"));
    }

    /** Draws the activity's window into a PNG under shot.dir and returns the file. */
    public static File shot(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("shot.dir", "target/screens"));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
