/*
 * A ListView that can swap its rows for one centred text message, and can add a footer row that
 * asks for more data. While showMsg is true, rows and foreground are not drawn, onDraw paints msg
 * at the centre of the size kept by onSizeChanged, and every touch is consumed, with ACTION_UP
 * passed to the message click listener. setCanLoadMore(true) adds a disabled footer TextView and
 * installs the scroll listener, which calls loadMoreEvent when scrolling stops with the footer
 * ending at the list's bottom edge. setCanLoadMore(false) removes the footer and the listener.
 */
package com.solratia.smusic.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.solratia.smusic.util.DisplayUtil;

//带消息提示的listview
public class MsgListView extends ListView {
    /**
     * When true, the message replaces both list drawing and touch handling; setShowMsg changes it
     * and forces a redraw.
     */
    boolean showMsg = false;
    String msg = "无";
    /**
     * Last size from onSizeChanged; the message is drawn at half of each, so before the first
     * layout it would sit at 0,0.
     */
    int w = 0;
    int h = 0;
    View.OnClickListener onMsgClickListener;
    Paint p;
    public static final int FONT_SIZE = 16;
    TextView footView;
    boolean canCallLoadMore = false;
    private LoadMoreEvent loadMoreEvent;

    public void setLoadMoreEvent(LoadMoreEvent loadMoreEvent) {
        this.loadMoreEvent = loadMoreEvent;
    }

    /**
     * Installed only by setCanLoadMore(true), and acts only when a footer and a LoadMoreEvent both
     * exist.
     */
    AbsListView.OnScrollListener listener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                if (footView != null) {
                    if (loadMoreEvent != null) {
                        // In list coordinates the footer's bottom equals the list height only when
                        // the footer ends exactly at the bottom edge; if it is still partly below
                        // or off screen, no load is requested.
                        if (footView.getBottom() == MsgListView.this.getMeasuredHeight()) {
                            loadMoreEvent.onLoadMore();
                        }
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }
    };

    public MsgListView(Context context) {
        this(context, null);
    }

    public MsgListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        p = new Paint();
        // With CENTER alignment the x passed to drawText is the middle of the text; the size is 16
        // sp turned into pixels.
        p.setTextAlign(Paint.Align.CENTER);
        p.setAntiAlias(true);
        p.setTextSize(DisplayUtil.sp2px(this.getContext(), FONT_SIZE));
        p.setColor(Color.DKGRAY);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Skipping child drawing hides the rows while the message shows; they come back on the
        // next draw after setShowMsg(false).
        if (!showMsg)
            super.dispatchDraw(canvas);
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
        if (!showMsg)
            super.onDrawForeground(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (showMsg) {
            drawMsg(canvas);
        } else {
            super.onDraw(canvas);
        }
    }

    public void drawMsg(Canvas canvas) {
        // y is the text baseline, so the message sits just above the vertical centre.
        canvas.drawText(msg, w / 2, h / 2, p);
    }

    public void setMsg(String msg) {
        this.msg = msg;
        this.invalidate();
    }

    public String getMsg() {
        return msg;
    }

    public void setShowMsg(boolean showMsg) {
        this.showMsg = showMsg;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.w = w;
        this.h = h;
    }

    public void setOnMsgClickListener(OnClickListener onMsgClickListener) {
        this.onMsgClickListener = onMsgClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event counts as handled while the message is shown.
        return showMsg || super.onTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean res = false;
        if (showMsg) {
            res = true;
            // Any release counts as a tap, including one ending a drag, since no movement is
            // checked.
            if (ev.getAction() == MotionEvent.ACTION_UP && onMsgClickListener != null) {
                onMsgClickListener.onClick(this);
            }
        } else {
            res = super.dispatchTouchEvent(ev);
        }
        return res;
    }

    public void sendCancelEvent() {
        // A cancel at 0,0 sent straight to the ListView's own dispatch, past the showMsg branch,
        // which ends any touch gesture the list is tracking.
        MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);

        super.dispatchTouchEvent(ev);
    }

    /**
     * True builds the footer only once, so repeated calls add nothing; false also detaches the
     * scroll listener, dropping any listener set from elsewhere.
     */
    public void setCanLoadMore(boolean cl) {
        if (cl) {
            //need load view
            if (footView == null) {
                footView = new TextView(getContext());
                footView.setEnabled(false);
                footView.setText("");
                LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(getContext(), 40));
                footView.setGravity(Gravity.CENTER);
                footView.setLayoutParams(lp);
                // Added with no data and not selectable, so clicking it triggers no item click.
                addFooterView(footView, null, false);
                setOnScrollListener(listener);
            }
        } else {
            if (footView != null) {
                removeFooterView(footView);
                footView = null;
            }
            canCallLoadMore = false;
            setOnScrollListener(null);
        }
    }

    public void setLoadMoreText(String str) {
        if (footView != null) {
            // Ignored when no footer exists.
            footView.setText(str);
        }
    }

    String TAG = "zl";

    public interface LoadMoreEvent {
        public void onLoadMore();
    }
}
