/*
 * Shows a splash layout with a version line, then a background thread waits up to _splashTime
 * milliseconds in 100 ms steps before it finishes this screen and starts VerifyScreen. A touch
 * clears the shared volatile _active flag, which ends the wait loop early, and the finally block
 * opens VerifyScreen whether the loop ends by timeout, touch or interruption.
 */
package com.selrolia.offlinefruitvegpos.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.MotionEvent;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.R;

public class SplashScreen extends Activity {
    private TextView tvappversion;
    /**
     * Volatile because the UI thread writes it in onTouchEvent while the splash thread reads it.
     */
    protected volatile boolean _active = true;
    protected int _splashTime = 2000;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        this.setContentView(R.layout.splash);

        this.tvappversion = this.findViewById(R.id.tvappversion);
        String version = "1.0";
        this.tvappversion.setText("Version " + version);

        Thread splashTread = new Thread() {
            public void run() {
                try {
                    int waited = 0;

                    // Wait out the splash time unless a touch ends it early.
                    while (SplashScreen.this._active && waited < SplashScreen.this._splashTime) {
                        sleep(100L);
                        if (SplashScreen.this._active) {
                            // Time counts only while still active, so with the default 2000 the
                            // loop makes 20 sleeps before it ends.
                            waited += 100;
                        }
                    }
                } catch (InterruptedException e) {
                    ;
                } finally {
                    SplashScreen.this.finish();
                    Intent verifyIntent = new Intent(SplashScreen.this, VerifyScreen.class);
                    SplashScreen.this.startActivity(verifyIntent);
                }

            }
        };
        splashTread.start();
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Only action 0 (ACTION_DOWN) ends the wait.
        if (motionEvent.getAction() == 0) {
            this._active = false;
        }

        // Returning true consumes every touch, not just ACTION_DOWN.
        return true;
    }
}
