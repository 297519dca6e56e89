/*
 * Splash screen: scales the main view up slightly for two seconds while a background thread waits
 * 1.5 seconds, then opens MainActivity and finishes. If the activity is destroyed first, the
 * launch is skipped.
 */
package com.solratia.smusic.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.solratia.smusic.R;
import com.solratia.smusic.tool.StatusBar;

public class WelecomActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welecom);
        StatusBar.setColor(this, 0x20000000);

        // Scales from 1 to 1.07 on both axes around the view's centre (0.5 of its own size).
        ScaleAnimation scaleAnimation=new ScaleAnimation(1,1.07f,1,1.07f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);

        scaleAnimation.setDuration(2000);
        // Keeps the enlarged size after the animation ends instead of snapping back.
        scaleAnimation.setFillAfter(true);
        findViewById(R.id.main).startAnimation(scaleAnimation);

        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Cleared by onDestroy, so leaving the splash during the wait cancels the launch.
                if (start) {
                    Intent intent = new Intent(WelecomActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }.start();
    }

    /**
     * volatile makes the write in onDestroy on the main thread visible to the sleeping thread.
     */
    volatile boolean start = true;

    @Override
    protected void onDestroy() {
        start = false;
        super.onDestroy();
    }
}
