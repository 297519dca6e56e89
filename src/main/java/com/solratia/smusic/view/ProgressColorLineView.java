/*
 * Draws a horizontal line, as thick as the view, made of two colour pieces starting at progress
 * times width: the colour of the band that progress falls in, up to that band's end, then the next
 * colour, for a total length of one band (width / count). initView supplies the colours, and
 * onLayout keeps the size current.
 */
package com.solratia.smusic.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ProgressColorLineView extends View {
//存储颜色container
    private List<Integer> colorList = new ArrayList<Integer>();
	/**
	 * Replaced by the number of colours in initView; with no colours onDraw returns early, so
	 * count is never used as zero.
	 */
	private int count=3;
	private float progress = 0f;
	private int viewHeight = 0;
	private int viewWidth = 0;
	public ProgressColorLineView(Context context) {
		super(context);
	}
	public ProgressColorLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void initView(int... _colorList) {
		colorList.clear();
		for (int _color : _colorList)
			colorList.add(_color);
		count=colorList.size();
		// Both read 0 before layout; onLayout sets the real values later.
		viewHeight = getHeight();
		viewWidth = getWidth();
	}
	public void setProgress(float p) {
		progress = p;
		invalidate();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(colorList.size()==0)
			return;
		// For example, count 3 and progress 0.5 give index 1. Current colour runs from 0.5w to
		// 0.667w, next colour to 0.5w + w/3. Progress 1 or more draws the last colour, below 0 the
		// first.
		float onePro=1f/count;
		int index=Math.max(0, Math.min(count-1, (int)(progress/onePro)));
		
		Paint paint_now = new Paint();
		Paint paint_next = new Paint();
		// A stroke as wide as the view is tall, drawn along the vertical centre, fills the whole
		// height.
		paint_now.setStrokeWidth(viewHeight);
		paint_now.setColor(colorList.get(index));
		
		
		paint_next.setStrokeWidth(viewHeight);
		// In the last band paint_next keeps Paint's default colour, opaque black.
		if(index+1!=colorList.size()){
			paint_next.setColor(colorList.get(index+1));
		}
		int startPoint=(int)(viewWidth*progress);
		int middleP=(int)(viewWidth*(onePro*(index+1)));
		int endPoint=startPoint+viewWidth/count;
		canvas.drawLine(startPoint, viewHeight/2, middleP, viewHeight/2, paint_now);
		canvas.drawLine(middleP, viewHeight/2, endPoint, viewHeight/2, paint_next);
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		viewHeight = bottom - top;
		viewWidth = right - left;
	}
}
