/*
 * Shows a first child and reveals a second child below it by growing its own measured height. outY
 * is how much of the second child's height is held back: onMeasure reports view_0_h + view_1_h -
 * outY, so outY equal to view_1_h shows only the first child and 0 shows both. The inherited
 * LinearLayout layout stacks the children as usual. open and close move outY between these ends,
 * with or without an animator, and report 1 - outY / view_1_h to the listener, 0 when closed and 1
 * when open.
 */
package com.solratia.smusic.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 展开的布局
 *
 * 布局为:
 * ---------
 * | view_0 |
 * ---------
 * | view_1 |
 * ---------
 *
 * 开关的时候 view_1 会向上移动
 */
public class SpreadOutLayout extends LinearLayout {
    private static final String TAG = "zl";

    View firView;
    View sceView;
    boolean isFirst = true;
    float view_0_h, view_1_h;

    float outY = 0;

    OnSpreadListener onSpreadListener;

    ValueAnimator valueAnimator;

    // 是否已展开
    boolean isOpen=false;

    public void setOnSpreadListener(OnSpreadListener onSpreadListener) {
        this.onSpreadListener = onSpreadListener;
    }

    public SpreadOutLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOrientation(VERTICAL);
    }

    public void reMeasure(){
        // Measures both children with unspecified size to get their natural heights, then puts
        // outY at the closed end; open calls this when view_1_h is still 0 or less.
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        sceView.measure(w,h);
        firView.measure(w,h);
        view_0_h = firView.getMeasuredHeight();
        view_1_h = sceView.getMeasuredHeight();
        outY = view_1_h;
        // The first measure then keeps the outY that open sets.
        isFirst = false;
    }

    public void open(boolean withAnim) {
        if (firView==null||isOpen) return;
        isOpen = true;
        // A close still animating stops here.
        if (valueAnimator != null) valueAnimator.cancel();
        // Open always starts from fully closed, even when a close was partway, unlike close, which
        // goes on from the current outY.
        outY = view_1_h;
        if (outY<=0){
            reMeasure();
        }
        if (!withAnim) {
            // Without animation the listener gets 1 at once.
            outY = 0;
            requestLayout();
            if (onSpreadListener != null) {
                onSpreadListener.onSpread(1 - (outY / view_1_h));
            }
            return;
        }
        valueAnimator = ValueAnimator.ofFloat(outY, 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                outY = (float) animation.getAnimatedValue();
                if (onSpreadListener != null) {
                    onSpreadListener.onSpread(1 - (outY / view_1_h));
                }
                requestLayout();
            }
        });
        valueAnimator.start();
    }

    public void close(boolean withAnimator) {
        close(withAnimator,null);
    }
    public void close(boolean withAnimator, final Runnable runnable) {
        if (firView==null||!isOpen) {
            return;
        }
        isOpen = false;
        // An open still animating stops here, and the close goes on from where it is.
        if (valueAnimator != null) valueAnimator.cancel();
        if (!withAnimator) {
            outY = view_1_h;
            if (onSpreadListener != null) {
                onSpreadListener.onSpread(1 - (outY / view_1_h));
            }

            requestLayout();
            return;
        }

        final float end = view_1_h;
        valueAnimator = ValueAnimator
                .ofFloat(outY, end);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (float) animation.getAnimatedValue();
                outY = v;
                if (onSpreadListener != null) {
                    onSpreadListener.onSpread(1 - (outY / view_1_h));
                }
                requestLayout();
                // The runnable runs only on the animated path, on an update whose value equals
                // end; a close without animation does not run it.
                if (v==end){
                    if (runnable!=null)
                        runnable.run();
                }
            }
        });

        valueAnimator.start();
    }

    public boolean isOpen() {
        return isOpen;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);

        if (getChildCount() == 2) {
            firView = getChildAt(0);
            sceView = getChildAt(1);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getChildCount() == 2) {
            view_0_h = firView.getMeasuredHeight();
            view_1_h = sceView.getMeasuredHeight();
        }
        // Only the first measure sets the closed offset; later measures keep the outY left by
        // open, close or reMeasure, while the child heights are refreshed each time.
        if (isFirst) {
            outY = view_1_h;
            isFirst = false;
        }
        // Width is the full spec size. With child heights 120 and 80 and outY 20, the height is
        // 180.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                (int) (view_0_h + view_1_h - outY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // With the reduced height, the part of the second child below it lies outside the layout's
        // bounds.
        super.onLayout(changed, l, t, r, b);
    }

    public interface OnSpreadListener {
        // 0~1刚开始view2会被遮挡,即open 0-1
        void onSpread(float progress);
    }
}
