// Stand-in for the ortiz TouchImageView (zoomable ImageView library).
package com.ortiz.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Stand-in for the ortiz TouchImageView (a zoomable ImageView): the image starts fitted and
 * centred (zoom 1); pinching zooms about the fingers, a double tap zooms in 2x at the tap (or back
 * to 1 when zoomed in), and one finger pans a zoomed image. The zoom stays between the min zoom
 * (setMinZoom, default 1) and 3. Any setImage* call fits the new image again.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 3f;
	private static final float DOUBLE_TAP_ZOOM = 2f;

	private Matrix mMatrix;
	private float mMinZoom = 1f;
	private float mZoom = 1f;
	private float mLastX;
	private float mLastY;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMatrix = new Matrix();
		super.setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// The real TouchImageView zooms to its max zoom on a double tap and animates the
				// change; here the zoom jumps straight to 2.
				float target = mZoom > 1f ? 1f : Math.min(DOUBLE_TAP_ZOOM, MAX_ZOOM);
				zoomBy(target / mZoom, e.getX(), e.getY());
				return true;
			}
		});
		fitImage();
	}

	public void setMinZoom(float min) {
		mMinZoom = min;
		if (mZoom < min) {
			zoomBy(min / mZoom, getWidth() / 2f, getHeight() / 2f);
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !mScaleDetector.isInProgress()
				&& event.getPointerCount() == 1) {
			// Panning stops when the finger lifts; there is no fling, which the real view has.
			mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
			applyMatrix();
		}
		mLastX = event.getX();
		mLastY = event.getY();
		// A zoomed image keeps the touches, so a pager around it does not turn the page.
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(mZoom > 1f);
		}
		return true;
	}

	// Zoom 1: the whole image fitted in the view and centred.
	private void fitImage() {
		Drawable drawable = getDrawable();
		if (mMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		float dw = drawable.getIntrinsicWidth();
		float dh = drawable.getIntrinsicHeight();
		float scale = Math.min(getWidth() / dw, getHeight() / dh);
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((getWidth() - dw * scale) / 2f, (getHeight() - dh * scale) / 2f);
		mZoom = 1f;
		if (mMinZoom > 1f) {
			zoomBy(mMinZoom, getWidth() / 2f, getHeight() / 2f);
		} else {
			setImageMatrix(mMatrix);
		}
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		float target = Math.max(mMinZoom, Math.min(MAX_ZOOM, mZoom * factor));
		mMatrix.postScale(target / mZoom, target / mZoom, focusX, focusY);
		mZoom = target;
		applyMatrix();
	}

	// Centres the image on an axis where it is smaller than the view, else keeps its edges outside.
	private void applyMatrix() {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			mMatrix.mapRect(rect);
			mMatrix.postTranslate(correction(rect.left, rect.right, getWidth()), correction(rect.top, rect.bottom, getHeight()));
		}
		setImageMatrix(mMatrix);
	}

	private static float correction(float start, float end, float size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2f - start;
		}
		if (start > 0) {
			return -start;
		}
		return end < size ? size - end : 0;
	}
}
