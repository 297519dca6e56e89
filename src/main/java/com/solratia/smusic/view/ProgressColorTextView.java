/*
 * An IconFontTextView whose glyphs are recoloured from the left up to progress of the text width.
 * onDraw draws the text into an offscreen layer, then a rectangle with SRC_IN so the progress
 * colour shows only where text pixels exist, and restores the layer onto the canvas.
 */
package com.solratia.smusic.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;

public class ProgressColorTextView extends IconFontTextView {
	Paint paint;
	int progressColor = 0xff4bd23c;
	float progress = 0f;
	private PorterDuffXfermode xfermode;
	int fontWidth = 0;

	public ProgressColorTextView(Context context) {
		this(context, null);
	}

	public ProgressColorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Created before init, which attaches it to the progress paint.
		xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
		init();
	}

	public void init() {
		// Text drawn fully opaque so SRC_IN, which uses the text's alpha, gives the progress
		// colour at full strength.
		getPaint().setAlpha(0xff);
		paint = new Paint();
		paint.setColor(progressColor);
		paint.setAntiAlias(true);
		paint.setXfermode(xfermode);
	}

	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

	public void setProgressColor(int progressColor) {
		this.progressColor = progressColor;
		paint.setColor(progressColor);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Text width without padding: 200 px wide with 10 px padding each side gives 180, so
		// progress 0.5 fills from x 10 to 100.
		fontWidth = getMeasuredWidth()
				- (getPaddingLeft() + getPaddingRight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The layer holds only this view's text, so SRC_IN composes against the glyphs and not
		// against what lies beneath the view.
		int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null,
				Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
						| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
						| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
						| Canvas.CLIP_TO_LAYER_SAVE_FLAG);

		super.onDraw(canvas);
		float p = progress;
		// Out-of-range progress draws fully coloured rather than empty.
		if (p < 0 || p > 1)
			p = 1;
		canvas.drawRect(getPaddingLeft(), 0,
				getPaddingLeft() + fontWidth * p, getHeight(), paint);
		canvas.restoreToCount(saveCount);
	}

}
