/*
 * Shows two children side by side and slides both left as one, so the second child can take over
 * the width while the first moves off to the left. outX is the shared shift: onLayout places the
 * first child at outX and the second right after it. open and close animate outX between 0 and
 * minus the first child's measured width, reporting the fraction slid to the listener. onMeasure
 * leaves secondChildMinWeight pixels for the second child to show while closed, and applies an
 * open state asked for before measuring.
 */
package com.solratia.smusic.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

/**
 * 滑动变换view
 * <p/>
 * 布局为:
 * SliderLinearLayout
 * -----------------
 * view_0 | view_1
 * ------------------
 * <p/>
 * 刚开始view_1会被覆盖
 * 滑动之后变成:
 * ----------------|
 * _view_1          |
 * ----------------^
 */
public class SliderLinearLayout extends LinearLayout {
    private static final String TAG = "zl";
    OnSliderListener onSliderListener;//监听器

    View view_0, view_1;

    /**
     * 0 is closed and minus view_0's width is open; the overshoot animator can carry it briefly
     * past its target.
     */
    int outX = 0;

    int w, h;

    boolean showSecondChild = true; // 是否显示第二个布局
    int secondChildMinWeight = 100;
    /**
     * Open state asked for before measurement; onMeasure applies it once.
     */
    boolean firstOpen = false;

    public void setOnSliderListener(OnSliderListener onSliderListener) {
        this.onSliderListener = onSliderListener;
    }

    public void setSecondChildMinWeight(int secondChildMinWeight) {
        this.secondChildMinWeight = secondChildMinWeight;
    }

    public SliderLinearLayout(Context context) {
        super(context, null);
    }

    public SliderLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
    }

    public void setSecondViewHide(boolean hide) {
        showSecondChild = !hide;
        requestLayout();
    }

    /**
     * 不带动画地设置打开状态
     */
    public void setOpenedWithOutAnimator(boolean opened) {
        firstOpen = opened;
        // Before the first measure the width is 0, so only firstOpen is recorded, and onMeasure
        // applies it.
        if (view_0.getMeasuredWidth() != 0) {
            outX = (opened ? -view_0.getMeasuredWidth() : 0);
            requestLayout();
        }
    }

    /**
     * 打开
     */
    public void open() {
        // Needs both children added, since view_0 is set only by onViewAdded.
        requestLayout();
        moveToWithAnimator(-view_0.getMeasuredWidth());
    }

    /**
     * 关闭
     */
    public void close() {
        moveToWithAnimator(0);
    }

    /**
     * 是否打开
     */
    public boolean isOpened() {
        // Opened is the fully shifted position, -view_0 width, as setOpenedWithOutAnimator(true)
        // sets it.
        return outX <= -view_0.getMeasuredWidth();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);

        // Only the addition of the second child sets view_0 and view_1; a third child leaves them
        // as they are.
        if (getChildCount() == 2) {
            view_0 = getChildAt(0);
            view_1 = getChildAt(1);
        }
    }

    boolean isFirst = true;

    private void moveToWithAnimator(int toX) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(outX, toX);
        valueAnimator.setDuration(800);
        valueAnimator.setInterpolator(new OvershootInterpolator(0.5f));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                outX = (int) animation.getAnimatedValue();
                if (onSliderListener != null) {
                    // Progress is -outX over view_0's width, 0 when closed and 1 when open: with
                    // width 600 and outX -150 it is 0.25.
                    onSliderListener.onSlider(-outX / (float) view_0.getMeasuredWidth());
                }
                requestLayout();
            }
        });
        valueAnimator.start();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 2) {
            // When the second child is hidden, it gets a zero-size box at the origin.
            view_0.layout(outX, 0, outX + view_0.getMeasuredWidth(), b - t);
            if (showSecondChild)
                view_1.layout(outX + view_0.getMeasuredWidth(), 0, outX + view_0.getMeasuredWidth()+view_1.getMeasuredWidth(), b - t);
            else
                view_1.layout(0, 0, 0, 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildCount() == 2) {
            if (showSecondChild) {
                // The packed spec minus secondChildMinWeight gives the first child that much less
                // width, 100 px by default, for the second child to fill while closed. The second
                // child gets the full width, so it fills the layout when open.
                view_0.measure(widthMeasureSpec - secondChildMinWeight, heightMeasureSpec);
                view_1.measure(widthMeasureSpec, heightMeasureSpec);
            } else {
                view_0.measure(widthMeasureSpec, heightMeasureSpec);
            }

            // Runs once, after setOpenedWithOutAnimator(true) was called before any measure, so
            // the layout starts open without animation.
            if (isFirst && firstOpen) {
                isFirst = false;
                outX = -view_0.getMeasuredWidth();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.h = h;
        this.w = w;
    }

    public interface OnSliderListener {
        /**
         * @param progress 0~1 进度
         */
        void onSlider(float progress);
    }
}
