/*
 * Starts or stops an endless spin of a view around its own center, one linear turn every 800 ms.
 * Starting again replaces the running animation, and stopping clears it so the view returns to its
 * unrotated state.
 */
package com.solratia.smusic.tool;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class ViewRotater {
    //true 开始旋转，false 停止
    public static void rotate(View view, boolean start) {
        if (start) {
            RotateAnimation animation = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(800);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setInterpolator(new LinearInterpolator());
            view.startAnimation(animation);
        } else {
            view.clearAnimation();
        }
    }
}
