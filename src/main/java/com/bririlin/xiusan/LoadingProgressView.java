/*
 * Draws a horizontal progress bar from two nine-patch images: the background across the whole
 * view, and the fill stretched from the left edge to a width set by mProgress within mMin..mMax.
 * setLoadProgress stores the value and requests a redraw through postInvalidate, which may be
 * called from any thread.
 */
package com.bririlin.xiusan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.bririlin.basketballDK.R;

public class LoadingProgressView extends View {
	
	int mProgress = 0;
	int mMin = 0;
	int mMax = 100;
	NinePatchDrawable mProgressBg = null;
	NinePatchDrawable mProgressIV = null;

	public LoadingProgressView(Context context) {
		super(context);
		mProgressBg = (NinePatchDrawable)(getContext().getResources().getDrawable(R.drawable.loading_progress01));
		mProgressIV = (NinePatchDrawable)(getContext().getResources().getDrawable(R.drawable.loading_progress02));
	}

	public LoadingProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mProgressBg = (NinePatchDrawable)(getContext().getResources().getDrawable(R.drawable.loading_progress01));
		mProgressIV = (NinePatchDrawable)(getContext().getResources().getDrawable(R.drawable.loading_progress02));
	}

	public void setRange(int nMin, int nMax) {
		mMin = nMin;
		mMax = nMax;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Example: min 0, max 100 and progress 50 on a 448-pixel view give 0.5, so the fill ends
		// at 48 + 400 × 0.5 = 248; at progress equal to min the fill is still 48 pixels wide.
		float fProgress = (float) (mProgress - mMin) / (mMax - mMin);
		int nProgressX = (int)(48 + (getWidth() - 48) * fProgress);
		Rect rectBg = new Rect(0, 0, getWidth(), getHeight());
		Rect rectDst = new Rect(0, 0, nProgressX, getHeight());
		mProgressBg.setBounds(rectBg);
		mProgressIV.setBounds(rectDst);
		mProgressBg.draw(canvas);
		mProgressIV.draw(canvas);
	}

	public void setLoadProgress(int nProgress) {
		mProgress = nProgress;
		postInvalidate();
	}
	
	public int getProgress() {
		return mProgress;
	}
	
	public int getMax() {
		return mMax;
	}
}
