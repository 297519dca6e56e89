/*
 * Lets the user drag a content child up over a fixed header child, or pull it down past its rest
 * position, and springs it back on release. dispatchTouchEvent watches each gesture. Once a
 * vertical move passes the touch slop in a direction the layout may take, it hands moves to
 * onTouchEvent and sends the children a cancel; otherwise events reach the children as usual.
 * onTouchEvent turns finger travel into the shared offset outY with damping and caps, and onLayout
 * places the content at view_head_h - outY. moveToWithAnimator eases outY to 0 or to the upper
 * stop after the finger lifts. onMeasure must run before any touch, since it picks the two
 * children and their heights.
 */
package com.solratia.smusic.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.solratia.smusic.util.DisplayUtil;

/**
 * 下拉view
 */
public class PullLinearLayout extends LinearLayout {
    int canOutDownDP = 60;// 可拉getTop菜单的最大值,dp
    int canOutTopDp = 10;// 顶部花的空间,dp


    /**
     * Pixel forms of the two dp limits: canOutDownPx is the deepest negative outY, and canOutTopPx
     * is how far the damped upward pull may pass view_head_h - paddingTop.
     */
    int canOutDownPx;
    int canOutTopPx;

    float outY = 0;// getTop菜单Y轴偏移量
    /**
     * Last offset sent to requestLayout and the listener; a move that lands on the same value
     * triggers neither.
     */
    float oldOutY = -1;// oldOutY=outY
    /**
     * outY at ACTION_DOWN; onTouchEvent adds the finger travel since downY to it.
     */
    float offOutY = 0;
    float downY = 0;// touch事件的Y起始点
    boolean toChild = false;  // touch事件是否传递给子view
    boolean isMoving = false; // Y轴方向移动
    boolean isHorizontalMove = false; // X轴方向移动

    View view_head;// 头部
    int view_head_h;

    View view_context;// 内容
    int view_context_h;

    View pointView;  // 被用于判断是否可以下拉到底部的子view

    /**
     * 抬起时是否自动回弹
     */
    boolean autoMove = true;

    /**
     * 是否移动view的底部,包括移动底部和内容
     */
    boolean canPullUp = true;

    /**
     * 是否可以下拉
     */
    boolean canPullDown = true;

    /**
     * 是否倒序,为true时第二个子view为头部,第一个为内容
     */
    boolean childDesc = false;

    /**
     * 顶部的padding,即下拉的时候恰好的位置
     */
    int paddingTop = 0;

    // 事件交给子view时的Y坐标,抬起时用于判断是否为点击
    float downToChildY = 0;

    /**
     * A vertical or horizontal move must exceed this before the layout or the children claim the
     * gesture, and a release within twice this of downToChildY counts as a tap.
     */
    int mTouchSlop;
    String TAG = "smusic";
    private float downX;

    public void setOnPullListener(OnPullListener onPullListener) {
        this.onPullListener = onPullListener;
    }

    public void setChildDesc(boolean childDesc) {
        this.childDesc = childDesc;
    }

    OnPullListener onPullListener;

    public void setAutoMove(boolean autoMove) {
        this.autoMove = autoMove;
    }

    public void setCanPullDown(boolean canPullDown) {
        this.canPullDown = canPullDown;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    public void setCanPullUp(boolean canPullUp) {
        this.canPullUp = canPullUp;
    }

    public PullLinearLayout(Context context) {
        this(context, null);
    }


    public PullLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        init();
    }

    /**
     * Runs once from the constructor, so later changes to canOutDownDP or canOutTopDp do not
     * change the pixel limits.
     */
    private void init() {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        canOutDownPx = DisplayUtil.dip2px(getContext(), canOutDownDP);
        canOutTopPx = DisplayUtil.dip2px(getContext(), canOutTopDp);
    }

    /**
     * 处理净空uiDown,可以移动一切
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_MOVE is handled here. It returns false while the content is held at the
        // upper stop, or at 0 with canPullUp off, which tells dispatchTouchEvent to pass the move
        // to the children.
        boolean b = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                isMoving = true;
                // The offset is rebuilt from the whole travel since downY rather than summed from
                // deltas. A finger moving up makes it grow: downY 500, y 400 and offOutY 0 give
                // 100.
                outY = downY - event.getY() + offOutY;
                if (canPullUp) {
                    // Past the upper stop view_head_h - paddingTop only a seventh of the extra
                    // travel counts. With head 300, paddingTop 100 and a raw value of 270, this
                    // gives 200 + 70 / 7 = 210, which is then capped at 200 + canOutTopPx and at
                    // 300.
                    if (outY > view_head_h - paddingTop) {
                        // 移动的时候加速度
                        outY = (view_head_h - paddingTop) + ((outY - (view_head_h - paddingTop)) / 7);
                        // 防止超过最大底
                        if (outY > view_head_h - paddingTop + canOutTopPx) {
                            outY = view_head_h - paddingTop + canOutTopPx;
                        }
                        // 防止超过最大top
                        if (outY > view_head_h) {
                            outY = view_head_h;
                        }
                        // Progress sent here is above 1, since outY is past the stop.
                        if (oldOutY != outY) {
                            oldOutY = outY;
                            if (onPullListener != null) {
                                onPullListener.onPull(outY / (view_head_h - paddingTop), (int) outY, State.MOVE);
                            }
                            requestLayout();
                        }
                        break;
                    }
                }else {
                    // With upward pull off, any upward offset is flattened to 0 and the move is
                    // left to the children.
                    if (outY>0){
                        outY = 0;
                        if (oldOutY != outY) {
                            oldOutY = outY;
                            if (onPullListener != null) {
                                onPullListener.onPull(0,(int)outY, State.MOVE);
                            }
                            requestLayout();
                        }
                        break;
                    }
                }

                if (canPullDown) {
                    if (outY < 0) {
                        // A downward pull is damped to one seventh, then capped. Example: 210 px
                        // down from 0 gives -30. An offset already below 0 is kept as it is.
                        outY = Math.min(offOutY, 0) + (outY - Math.min(offOutY, 0)) / 7;
                    }
                    if (outY < -canOutDownPx) {
                        outY = -canOutDownPx;
                    }
                } else {
                    // With pull-down off, the content cannot go below its rest position.
                    if (outY < 0) {
                        outY = 0;
                    }
                }

                // Progress is outY over the upper stop when positive and outY over canOutDownPx
                // when negative, so a drag runs from -1 at the lower cap through 0 to 1 at the
                // stop.
                if (oldOutY != outY) {
                    oldOutY = outY;
                    requestLayout();
                    if (onPullListener != null) {
                        if (outY > 0) {
                            onPullListener.onPull(outY / (view_head_h - paddingTop), (int)outY, State.MOVE);
                        } else {
                            onPullListener.onPull(outY / canOutDownPx, (int)outY, State.MOVE);
                        }
                    }
                }
                b = true;
                break;
            default:
                b = super.onTouchEvent(event);
        }
        return b;
    }

    /**
     * 控制自    移动和子view的移动
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean b = true;
        // With both pulls off the layout never moves, and every event passes straight to the
        // children.
        if (canPullDown || canPullUp) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // Per-gesture state resets here; the DOWN itself still reaches the children
                    // below so they can take the touch if the layout does not.
                    isMoving = false;
                    isHorizontalMove = false;
                    toChild = false;

                    downY = event.getY();
                    downX = event.getX();
                    // Keeps the offset at touch start so onTouchEvent measures movement relative
                    // to it. A return animation still running stops here.
                    if (valueAnimator != null) valueAnimator.cancel();
                    offOutY = outY;
                    break;
                case MotionEvent.ACTION_MOVE:

                    // 如果触发了水平移动,那么不再理会
                    if (isHorizontalMove) {
                        return super.dispatchTouchEvent(event);
                    }

                    // 已触发了自移动
                    if (isMoving) {
                        // 这里当头部没有完全下滑时候要直接拦截事件
                        if (onTouchEvent(event)) {
                            // While the layout drags, moves stop here, and downToChildY follows
                            // the finger so a later handover measures tap distance from this
                            // point.
                            downToChildY = event.getY();
                            return b;
                        }

                        // 经过计算应该自己动了,但dowm没传给子view,那么在此补上
                        if (!toChild) {
                            /*
                             * 自对move事件之前调用将所有触摸事件传给子类,给一个ACTION_DWON手势让child响应
                             */
                            downToChildY = event.getY();
                            // The child was sent a cancel when the layout took the gesture, so
                            // this synthetic DOWN starts a fresh gesture for it before the MOVE
                            // goes on below.
                            event.setAction(MotionEvent.ACTION_DOWN);
                            super.dispatchTouchEvent(event);
                            event.setAction(MotionEvent.ACTION_MOVE);
                            toChild = true;
                        }
                        // 释放downY ,让子view移动
                    } else {

                        // 向上移动,判定是否该自己移动
                        if (event.getY() - downY < -mTouchSlop) {
                            // 判断是否可以移动底部
                            if (canPullUp || outY < 0) {
                                // 没有全部移动
                                if (outY < view_head_h - paddingTop) {
                                    // Moving downY to the current point starts the offset from
                                    // here instead of jumping by the slop. onTouchEvent then sets
                                    // isMoving, and the children get this event as a cancel. When
                                    // the content already sits at the stop, upward moves stay with
                                    // the children.
                                    downY = event.getY();
                                    onTouchEvent(event);
                                    event.setAction(MotionEvent.ACTION_CANCEL);
                                }
                            }else {
                                // Upward pull is not allowed, so the slop test is measured afresh
                                // from this point.
                                downY = event.getY();
                            }
                        }
                        // 来到Y轴提交子类处理
                        // 向下移动,判定是否该自己移动
                        else if (event.getY() - downY > mTouchSlop) {
                            // 判断是否可以下拉
                            if (canPullDown || outY == view_head_h - paddingTop) {
                                // 可以让view下拉(判断view是否还有child放上有后滑动
                                if (onPullDown()) {
                                    // A downward pull is claimed only when the target child cannot
                                    // scroll further up, so a list not at its top scrolls first.
                                    // With canPullDown off, it still applies when the content sits
                                    // exactly at the upper stop, so it can be dragged back down.
                                    downY = event.getY();
                                    onTouchEvent(event);
                                    event.setAction(MotionEvent.ACTION_CANCEL);
                                }
                            }else {
                                downY = event.getY();
                            }
                        }

                        // x轴移动?是则放弃y的移动,给child
                        else if (Math.abs(event.getX() - downX) > mTouchSlop) {
                            // From now until the next DOWN, every move goes straight to the
                            // children.
                            isHorizontalMove = true;
                        }
                    }

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:

                    if (autoMove) {
                        // Runs on every release while autoMove is on, a tap included, easing the
                        // offset to 0 or to the upper stop.
                        moveToWithAnimator();
                    }
                    if (isMoving) {
                        if (onPullListener != null) {
                            onPullListener.onPull(outY > 0 ? outY / (view_head_h - paddingTop) : outY / canOutDownPx, (int)outY, State.END);
                        }
                        // 判断是否为点击事件
                        if (toChild) {
                            // A release within twice the slop of where the child got its synthetic
                            // DOWN becomes a cancel, so the child does not read the end of the
                            // drag as a click.
                            if (Math.abs(event.getY() - downToChildY) < (mTouchSlop * 2)) {
                                event.setAction(MotionEvent.ACTION_CANCEL);
                            }
                        }
                    }
            }

            b = super.dispatchTouchEvent(event);
        } else {
            b = super.dispatchTouchEvent(event);
        }
        return b;
    }

    public void setPointView(View pointView) {
        this.pointView = pointView;
    }

    /**
     * True when the target, pointView if set and else the content child, is already at its top.
     */
    protected boolean onPullDown() {
        return !canChildScrollUp(pointView == null ? view_context : pointView);
    }

    public boolean canChildScrollUp(View mTarget) {
        // Before Ice Cream Sandwich, an AbsListView counts as scrollable up when its first visible
        // item is past position 0 or its first child's top is above the list's top padding; other
        // views also check scrollY.
        boolean canScrollUp = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mTarget instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) mTarget;
                canScrollUp = absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0 || absListView
                        .getChildAt(0).getTop() < absListView.getPaddingTop());
            } else {
                canScrollUp = ViewCompat.canScrollVertically(mTarget, -1) || mTarget.getScrollY() > 0;
            }
        } else {
            canScrollUp = ViewCompat.canScrollVertically(mTarget, -1);
        }
        return canScrollUp;
    }

    ValueAnimator valueAnimator;

    private void moveToWithAnimator() {
        if (autoMove) {
            int to = 0;
            // Goes to whichever end is nearer, split at half the upper stop. With a stop of 200,
            // outY 120 goes to 200, and 80 or any negative value goes to 0.
            if (outY > (view_head_h - paddingTop) * 0.5) {// 要滑动到顶端
                to = view_head_h - paddingTop;
            }

            // Kept in the field so the next ACTION_DOWN can cancel it. The overshoot interpolator
            // carries outY briefly past the target, so listeners may see values beyond the drag
            // range.
            valueAnimator = ValueAnimator.ofFloat(outY, to);
            valueAnimator.setDuration(500);
            valueAnimator.setInterpolator(new OvershootInterpolator(2f));
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    outY = (float) animation.getAnimatedValue();
                    if (onPullListener != null) {
                        onPullListener.onPull(outY > 0 ? outY / (view_head_h - paddingTop) : outY / canOutDownPx, (int)outY, State.AUTO);
                    }
                    requestLayout();
                }
            });

            valueAnimator.start();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 2) {
            // The head stays at the top and only the content moves. outY 0 puts the content right
            // under the head, and outY equal to view_head_h puts its top at 0, covering the head.
            view_context.layout(0, (int) (view_head_h - outY), r - l, (int) (view_context_h + view_head_h - outY));
            view_head.layout(0, 0, r - l, view_head_h);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildCount() == 2) {
            if (!childDesc) {
                view_head = getChildAt(0);
                view_context = getChildAt(1);
            } else {
                view_head = getChildAt(1);
                view_context = getChildAt(0);
            }

            view_head_h = view_head.getMeasuredHeight();

            if (canPullUp) {
                // Subtracting from the packed spec lowers its size by paddingTop with the mode
                // kept, as long as the size is at least paddingTop. At the upper stop the content
                // top sits at paddingTop, so content of that height can reach the layout's bottom.
                view_context.measure(widthMeasureSpec, heightMeasureSpec - paddingTop);
            }
            view_context_h = view_context.getMeasuredHeight();
        }
    }

    /**
     * 手势状态
     */
    public enum State {
        /**
         * 移动中
         */
        MOVE,

        /**
         * 手指抬起
         */
        END,

        /**
         * 自移动
         */
        AUTO
    }

    public interface OnPullListener {
        /**
         * @param progress 进度,>0为往上,<0为往下,绝对值为0~1
         * @param y        偏移像素
         * @param state    状态
         */
        void onPull(float progress, int y, State state);
    }
}
