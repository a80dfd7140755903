/*
 * Starts the app as a device would, under Robolectric, and records what appears. It binds a
 * billing service to the store's bind intent and grants the overlay permission. It then lets
 * SplashScreen's delayed start run, builds MainActivity from the intent that start recorded and
 * waits for its delayed work. Finally it prints the activity and the WebView URL and renders the
 * decor view into a PNG.
 */
package com.zalraren.anytimefloatingtube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.android.vending.billing.StoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start, with Robolectric as its host: `mvn -q test -Dtest=Launch`. It does the host's
 * part only, starts the launcher activity as Android would, and saves the screen to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device has the Play Store's billing service (it answers unpaid).
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(StoreBillingService.BIND_ACTION).setPackage(StoreBillingService.STORE_PACKAGE),
                new ComponentName(StoreBillingService.STORE_PACKAGE, StoreBillingService.class.getName()),
                new StoreBillingService(app));
        // The user has granted the overlay permission.
        ShadowSettings.setCanDrawOverlays(true);

        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Two seconds is past the 1.5-second splash delay, so the startActivity call has been
        // recorded by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Robolectric records the intent but does not launch it, so the activity is built from
        // that intent here.
        Activity screen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Six seconds also covers the footer work that MainActivityTest sees after five.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        WebView web = screen.findViewById(R.id.webview);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.println("URL: " + shadowOf(web).getLastLoadedUrl());

        View decor = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw real pixels into the bitmap.
        decor.draw(new android.graphics.Canvas(picture));
        // The path is relative to the working directory, and the stream is closed even if compress
        // throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }
}
