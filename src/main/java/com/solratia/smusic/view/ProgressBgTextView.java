/*
 * A TextView that paints a translucent bar from the left edge to progress times width behind its
 * text and lets the user drag to seek. Moving a finger updates the bar at once, and release
 * reports x divided by width to SeekEvent. While a finger is down, setProgress calls are ignored
 * so outside updates do not pull the bar away from the finger.
 */
package com.solratia.smusic.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 左侧有背景色的进度条.
 */
public class ProgressBgTextView extends TextView{

    private float progress=0f;
    /**
     * Black with alpha 0x11, so text stays readable over the bar.
     */
    private int color=0x11000000;
    private SeekEvent seekEvent;
    boolean canSeek=true;
    boolean down=false;

    public void setSeekEvent(SeekEvent seekEvent) {
        this.seekEvent = seekEvent;
    }

    public void setCanSeek(boolean canSeek) {
        this.canSeek = canSeek;
        // Turning seeking off also clears the bar; setProgress still draws later values.
        if(!canSeek){
            progress=0f;
            this.invalidate();
        }
    }

    public ProgressBgTextView(Context context) {
        this(context, null);
    }

    public ProgressBgTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        p=new Paint();
        p.setColor(color);
    }

    Paint p;
    int w;
    int h;
    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn before the text so the text sits on top: progress 0.25 on a 400 px view fills 0 to
        // 100.
        int ww=(int)(w*progress);
        canvas.drawRect(0,0,ww,h,p);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true even with seeking off, so every touch is consumed.
        if(canSeek) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                down=true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Not clamped: x 450 on a 300 px view gives 1.5 and x below 0 gives a negative
                // value; onSeek gets the same unclamped figure.
                progress = event.getX() / (float) w;

                this.invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (seekEvent != null) {
                    seekEvent.onSeek(event.getX() / (float) w);
                }
                down=false;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancelled gesture ends without calling onSeek, leaving the bar where the
                // finger last was until the next setProgress.
                down=false;
            }
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
    public void setProgress(float progress) {
        if(!down) {
            this.progress = progress;
            this.invalidate();
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.w = w;
        this.h = h;
    }

    public interface SeekEvent {
        public void onSeek(float f);
    }

}
