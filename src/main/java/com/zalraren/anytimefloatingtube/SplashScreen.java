package com.zalraren.anytimefloatingtube;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher screen: shows the logo for a short moment, then opens MainActivity, which reads the
 * purchase details when it starts.
 */
public class SplashScreen extends AppCompatActivity {
    /**
     * Delay in milliseconds before MainActivity opens; the tests idle two seconds to get past it.
     */
    private static final int SPLASH_TIME = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashScreen.this, MainActivity.class));
                // Finishing takes the splash off the back stack, so Back from MainActivity does
                // not return here.
                finish();
            }
        }, SPLASH_TIME);
    }
}
