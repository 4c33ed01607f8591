package com.dorlarel.android.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Single view picture with a digital zoom: a two-finger pinch zooms (1x to 4x) and a one-finger
 * drag pans the zoomed picture. reset() returns to the unzoomed picture.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_SCALE = 4f;
	private final Matrix mMatrix = new Matrix();
	private float mScale = 1f;
	private float mLastX, mLastY, mLastSpan;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_XY);
	}

	public void reset() {
		mScale = 1f;
		mMatrix.reset();
		setScaleType(ScaleType.FIT_XY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mLastSpan = span(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2 && mLastSpan > 0) {
				float span = span(event);
				float factor = Math.max(1f, Math.min(MAX_SCALE, mScale * span / mLastSpan)) / mScale;
				startMatrix();
				mMatrix.postScale(factor, factor, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mScale *= factor;
				mLastSpan = span;
			} else if (event.getPointerCount() == 1 && mScale > 1f) {
				startMatrix();
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
			}
			mLastX = event.getX();
			mLastY = event.getY();
			keepInView();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mLastSpan = 0;
			break;
		}
		return true;
	}

	private static float span(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	/** Switches from the fitted picture to the matrix, starting from the fitted size. */
	private void startMatrix() {
		if (getScaleType() != ScaleType.MATRIX && getDrawable() != null && getDrawable().getIntrinsicWidth() > 0) {
			mMatrix.setScale((float) getWidth() / getDrawable().getIntrinsicWidth(),
					(float) getHeight() / getDrawable().getIntrinsicHeight());
			setScaleType(ScaleType.MATRIX);
		}
	}

	/** Keeps the zoomed picture covering the view, so panning never shows an empty edge. */
	private void keepInView() {
		float[] v = new float[9];
		mMatrix.getValues(v);
		float w = getWidth() * mScale, h = getHeight() * mScale;
		v[Matrix.MTRANS_X] = Math.max(getWidth() - w, Math.min(0, v[Matrix.MTRANS_X]));
		v[Matrix.MTRANS_Y] = Math.max(getHeight() - h, Math.min(0, v[Matrix.MTRANS_Y]));
		mMatrix.setValues(v);
		setImageMatrix(mMatrix);
	}
}
