/*
 * Draws a horizontal seek bar as a custom View. It has a grey rounded track, gradient-filled
 * segments for each ClipRect, and a thumb bitmap on top. Values run from 0 to max and map onto the
 * track width between the two margins. setProgress positions the thumb from a value. A touch drag
 * moves the thumb and reports the pixel x to the listener rather than a value. The thumb and
 * padding come from android-namespace layout attributes, and onSizeChanged rescales the thumb when
 * the view is resized.
 */
package com.mm.android.direct.hdxpadLite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DVRSeekBar extends View {
	/**
	 * Segments to fill, with start and end in the same units as max. Null or empty draws no fill.
	 */
	private ArrayList<ClipRect> mClipRects;

	private Bitmap mThumb;
	private RectF mThumbRectF;
	private Rect mThumbRect;
	
	/**
	 * Left edge of the thumb, in pixels.
	 */
	private float mThumbX;
	/**
	 * Horizontal inset kept at both ends of the track.
	 */
	private float mMargin;

	/**
	 * Track thickness in pixels. It is replaced by half the thumb height when built from XML, so a
	 * 30px thumb gives a 15px track.
	 */
	private int SEEKBARHEIGHT = 10;

	private OnDVRSeekBarChangeListener mSeekBarListener;

	private float mThumbTop;
	private float mSeekTop;

	private float mWidth;
	private float mHeight;

	private float max;
	/**
	 * Current value in 0..max units, not in pixels.
	 */
	private float m_curPos;

	private static final String NAMESPACE = "http://schemas.android.com/apk/res/android";

	public DVRSeekBar(Context context) {
		super(context);
		mThumbX = 0;
		mMargin = 0;
		mThumbTop = 0;
		mSeekTop = 0;
		mWidth = 0;
		mHeight = 0;
		max = 100;
		m_curPos = 0;
	}

	public DVRSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mThumbX = 0;
		mMargin = 0;
		mThumbTop = 0;
		mSeekTop = 0;
		mWidth = 0;
		mHeight = 0;
		max = 100;
		m_curPos = 0;
		// thumb is read as a drawable resource reference, with 0 when the attribute is absent.
		int thumbID = attrs.getAttributeResourceValue(NAMESPACE, "thumb", 0);
		mThumb = BitmapFactory.decodeResource(getResources(), thumbID);
		int thumbHeight = mThumb.getHeight();
		if (thumbHeight > 0) {
			SEEKBARHEIGHT = thumbHeight / 2;
		}
		// padding is read as a dimension resource reference. When it is absent, the margin stays 0.
		int margin = attrs.getAttributeResourceValue(NAMESPACE, "padding", 0);
		if (margin != 0) {
			mMargin = getResources().getDimension(margin);
		}
	}

	public void setOnSeekBarChangeListener(OnDVRSeekBarChangeListener l) {
		mSeekBarListener = l;
	}

	public float getMax() {
		return max;
	}

	public void setMax(float max) {
		this.max = max;
	}

	public ArrayList<ClipRect> getClipRects() {
		return mClipRects;
	}

	public void setClipRects(ArrayList<ClipRect> clipRects) {
		this.mClipRects = clipRects;
	}
	
	/**
	 * Usable track length. A 400px view with a 20px margin gives 360.
	 */
	public float getSeekBarWidth(){
		return mWidth - 2 * mMargin; 
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Centres the thumb and the track vertically, clamped at 0 when either is taller than the
		// view.
		mThumbTop = (mHeight - mThumb.getHeight()) / 2.0f > 0 ? (mHeight - mThumb.getHeight()) / 2.0f : 0;
		mSeekTop = (mHeight - SEEKBARHEIGHT) / 2.0f > 0 ? (mHeight - SEEKBARHEIGHT) / 2.0f : 0;
		// The drawing order puts the fill over the track and the thumb over both.
		drawBack(canvas);
		drawFill(canvas);
		if (mThumb != null) {
			
			// Creates a default destination rect at the left margin only if setProgress or
			// onSizeChanged has not set one yet.
			if(mThumbRect==null){
				mThumbRect = new Rect(0, 0, mThumb.getWidth(), mThumb.getHeight());
				mThumbRectF = new RectF(mMargin, mThumbTop, mMargin + mThumb.getWidth(), mThumbTop + mThumb.getHeight());
			}
			
			canvas.drawBitmap(mThumb, mThumbRect, mThumbRectF, new Paint());
		}
	}

	public void clear() {
		mClipRects = null;
		setProgress(0);
		invalidate();
	}

	private void drawFill(Canvas canvas) {
		if (mClipRects == null) {
			return;
		}
		if (mClipRects.size() <= 0) {
			return;
		}
		for (int i = 0; i < mClipRects.size(); i++) {
			// Maps segment values to pixels. With a 360px track, max 100 and a 20px margin, start
			// 25 gives 90 + 20 = 110.
			float startX = (this.getSeekBarWidth() * mClipRects.get(i).start) / max + mMargin;
			float endX = (this.getSeekBarWidth() * mClipRects.get(i).end) / max + mMargin;
			// A left half-circle cap: the sweep runs 180 degrees from 90, and the true flag fills
			// it as a wedge.
			RectF arc1 = new RectF(startX, (float) (mSeekTop + 0.5), startX + SEEKBARHEIGHT, (float) (mSeekTop + SEEKBARHEIGHT - 0.5));
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			// 创建一个线性渐变LinearGradient对象
			Shader mShader = new LinearGradient(0, 0, 0, SEEKBARHEIGHT, 0xFF2F5E9E, 0xFF5796C9, Shader.TileMode.CLAMP);
			// 设置渐变色
			paint.setShader(mShader);
			canvas.drawArc(arc1, 90, 180, true, paint);

			// The body starts at the centre of the left cap so that the cap and the rect join.
			float left = (startX + (startX + SEEKBARHEIGHT)) / 2 - 1;
			float right = endX - SEEKBARHEIGHT / 2 - mMargin;
			float top = (float) (mSeekTop + 0.5);
			float bottom = (float) (mSeekTop + SEEKBARHEIGHT - 0.5);
			canvas.drawRect(left, top, right, bottom, paint);

			RectF arc2 = new RectF(endX - SEEKBARHEIGHT - mMargin, mSeekTop, endX - mMargin, (mSeekTop + SEEKBARHEIGHT));
			canvas.drawArc(arc2, 270, 180, true, paint);
		}

	}

	private void drawBack(Canvas canvas) {

		// The background runs the full track, from mMargin to mWidth - mMargin, with the same
		// cap-body-cap shape as the fill.
		RectF arc1 = new RectF(mMargin, mSeekTop, mMargin + SEEKBARHEIGHT, SEEKBARHEIGHT + mSeekTop);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		// 创建一个线性渐变LinearGradient对象
		Shader mShader = new LinearGradient(0, 0, 0, SEEKBARHEIGHT, 0xFFA7A7A7, 0xFFEEEEEE, Shader.TileMode.CLAMP);
		// 设置渐变色
		paint.setShader(mShader);
		canvas.drawArc(arc1, 90, 180, true, paint);

		float left = (mMargin + (mMargin + SEEKBARHEIGHT)) / 2;
		float right = mWidth - SEEKBARHEIGHT / 2 - mMargin;
		float top = mSeekTop;
		float bottom = mSeekTop + SEEKBARHEIGHT;
		canvas.drawRect(left, top, right, bottom, paint);

		RectF arc2 = new RectF(mWidth - SEEKBARHEIGHT - mMargin, mSeekTop, mWidth - mMargin, (mSeekTop + SEEKBARHEIGHT));
		canvas.drawArc(arc2, 270, 180, true, paint);
	}

	/**
	 * Negative values clamp to 0. The stored value has no upper clamp, but the thumb x is capped
	 * so the thumb stays within the track width. With a 360px track, max 100 and a 30px thumb, 50
	 * gives 180, and 100 gives 360, capped to 330.
	 */
	public void setProgress(float f) {
		if (f < 0) {
			f = 0;
		}
		m_curPos = f;
		float x = f / max * getSeekBarWidth();
		if (x > getSeekBarWidth() - mThumb.getWidth()) {
			x = getSeekBarWidth() - mThumb.getWidth();
		}
		mThumbRectF = new RectF(x, mThumbTop, x + mThumb.getWidth(), mThumbTop + mThumb.getHeight());
		mThumbX = x;
		this.invalidate();
	}

	public float getProgress() {
		return m_curPos;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The touch x is clamped to the view. The value uses the full view width, so x 200 on a
		// 400px view with max 100 gives 50.
		float x = event.getX();
		if (x < 0) {
			x = 0;
		}
		if (x > mWidth) {
			x = mWidth;
		}
		m_curPos = x / mWidth * max;

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			this.setPressed(true);
			if (mSeekBarListener != null) {
				mSeekBarListener.onStartTrackingTouch(this, x, mHeight);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// While dragging, the thumb is kept between the left margin and mWidth - mMargin -
			// thumb width.
			if (x <= mMargin) {
				x = mMargin;
			} else if (x > mWidth - mMargin - mThumb.getWidth()) {
				x = mWidth - mMargin - mThumb.getWidth();
			}
			mThumbRectF = new RectF(x, mThumbTop, x + mThumb.getWidth(), mThumbTop + mThumb.getHeight());
			mThumbX = x;
			this.invalidate();
			if (mSeekBarListener != null) {
				mSeekBarListener.onProgressChanged(this, x, mHeight);
			}
			break;

		// UP falls through to CANCEL, so both end tracking the same way.
		case MotionEvent.ACTION_UP:

		case MotionEvent.ACTION_CANCEL:
			if (mSeekBarListener != null) {
				mSeekBarListener.onStopTrackingTouch(this);
			}
			this.setPressed(false);
			break;
		}
		// Returning true keeps MOVE and UP events coming after DOWN.
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mHeight = (float) h;
		mWidth = (float) w;
		// Scale the thumb position to the new track width
		int x = (int)(mThumbX / (((float) oldw) - mMargin * 2) * (((float) w) - mMargin * 2));
		mThumbRectF = new RectF(x, mThumbTop, x + mThumb.getWidth(), mThumbTop + mThumb.getHeight());
		mThumbX = x;
		setProgress(m_curPos);
		this.invalidate();
	}

	/**
	 * For start and change callbacks the progress argument is the touch x in pixels, and h is the
	 * view height.
	 */
	public interface OnDVRSeekBarChangeListener {
		void onProgressChanged(DVRSeekBar seekBar, float progress, float h);

		void onStartTrackingTouch(DVRSeekBar seekBar, float progress, float h);

		void onStopTrackingTouch(DVRSeekBar seekBar);
	}
}
