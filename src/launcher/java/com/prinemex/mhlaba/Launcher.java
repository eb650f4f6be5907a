/*
 * Runs as a single JUnit test so that Robolectric can host the app. An activity is brought up
 * fully, its started services are pumped, and its window is drawn into a bitmap, which native
 * graphics mode makes real pixels; any other class is started as a service from system properties
 * and pumped until quiet. The shadow installed through Config prints each local broadcast on the
 * way.
 */
package com.prinemex.mhlaba;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Starts the activity or service named by -Dlaunch.class the way Android would, with Robolectric
 * as the host; a service gets -Dlaunch.action and -Dlaunch.extras (name=value,...). It prints the
 * app's local broadcasts as they pass and saves a PNG of an activity's window under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.PrintingLocalBroadcastManager.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Class<?> target = Class.forName(System.getProperty("launch.class"));
        if (Activity.class.isAssignableFrom(target)) {
            // setup takes the activity through create, start and resume and makes it visible, so
            // its decor view has a laid-out size.
            Activity activity = Robolectric.buildActivity(target.asSubclass(Activity.class)).setup().get();
            AndroidHost.pump();
            // Moves the clock 100 ms on, so that posts delayed by up to that long run before the
            // window is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View window = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // Relative to the working directory; an earlier image of the same class is
            // overwritten.
            File png = new File("target", target.getSimpleName() + ".png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("window saved to " + png.getAbsolutePath());
        } else {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(System.getProperty("launch.action"));
            // An explicit component, so startService goes to the target class whatever the action.
            intent.setClassName(app, target.getName());
            String extras = System.getProperty("launch.extras", "");
            // An empty property gives no extras; "a=1,b=x=y" gives a as "1" and b as "x=y", since
            // only the first '=' splits, and every value is a String.
            for (String extra : extras.isEmpty() ? new String[0] : extras.split(",")) {
                String[] pair = extra.split("=", 2);
                intent.putExtra(pair[0], pair[1]);
            }
            // Robolectric only records this start; pump is what creates and runs the service.
            app.startService(intent);
            AndroidHost.pump();
        }
    }

    /**
     * Prints each local broadcast as it is sent, then sends it.
     */
    @Implements(LocalBroadcastManager.class)
    public static class PrintingLocalBroadcastManager {

        @RealObject
        private LocalBroadcastManager real;

        @Implementation
        protected boolean sendBroadcast(Intent intent) {
            System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
            // The Direct reflector calls the real sendBroadcast, skipping this shadow, which would
            // otherwise call itself.
            return reflector(Sender.class, real).sendBroadcast(intent);
        }

        @ForType(LocalBroadcastManager.class)
        interface Sender {
            @Direct
            boolean sendBroadcast(Intent intent);
        }
    }
}
