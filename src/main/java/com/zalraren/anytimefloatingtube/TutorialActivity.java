/*
 * Shows the tutorial screen, and its button returns to MainActivity with a slide animation and
 * closes the tutorial. It also holds the overlay-permission check and the request code that
 * MainActivity uses when it asks.
 */
package com.zalraren.anytimefloatingtube;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The "How to Use" screen. Its button opens MainActivity, which asks for the overlay permission
 * again when it is still missing.
 */
public class TutorialActivity extends AppCompatActivity {
    public static final int OVERLAY_PERMISSION_REQ_CODE = 1234;

    public static boolean canDrawOverlayViews(Context context) {
        // Before Android M an overlay needs no runtime grant, so the check passes; from M on,
        // Settings decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        findViewById(R.id.startApp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(TutorialActivity.this, MainActivity.class));
                // The transition applies to the start just made, so it must follow startActivity.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                finish();
            }
        });
    }
}
