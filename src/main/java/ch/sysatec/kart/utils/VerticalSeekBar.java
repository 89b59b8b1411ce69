/*
 * Shows a standard SeekBar upright by swapping its width and height for measuring and sizing, and
 * by rotating its canvas when it draws. Touch input is handled here instead of in the base class:
 * the vertical touch position becomes progress, with the top at max and the bottom at 0. The
 * change listener is kept in a field of this class, so every callback, including those triggered
 * by setProgress, comes from this code.
 */
package ch.sysatec.kart.utils;

import ch.sysatec.utils.Limits;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

@SuppressLint("AppCompatCustomView")
public class VerticalSeekBar extends SeekBar {
	public int lastProgress = 0;
	public int width;
	public int height;
	public int oldWidth;
	public int oldHeight;
	public OnSeekBarChangeListener changeListener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas c) {
		// Rotating by -90 degrees turns the horizontal track upward, and the translation by
		// -height moves the drawing back into the view's bounds.
		c.rotate(-90);
		c.translate(-getHeight(), 0);

		super.onDraw(c);
	}

	@Override
	public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The base class measures with the specs swapped and the result is swapped back, so its
		// horizontal layout fills the rotated space.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The base class receives the swapped sizes, while the fields keep the unswapped values
		// for setProgress to replay later.
		super.onSizeChanged(h, w, oldh, oldw);
		this.width = w;
		this.height = h;
		this.oldWidth = oldw;
		this.oldHeight = oldh;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar does not consume the touch.
		if (!isEnabled())
			return false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (changeListener != null)
				changeListener.onStartTrackingTouch(this);
			break;

		case MotionEvent.ACTION_MOVE:
			super.onTouchEvent(event);

			// Get the last progress value as an integer between 0 and max
			final int max = getMax();
			// Y grows downward, so the value is inverted. With max 100 and height 200, y = 50
			// gives 75, and y = 250 gives -25, which is clamped to 0.
			final int val = max - (int) (event.getY() * max / getHeight());
			int progress = Limits.limit(val, 0, max).intValue();

			// Ensure progress stays within boundaries
			setProgress(progress);

			// Only enact listener if the progress has actually changed
			if (progress != lastProgress) {
				lastProgress = progress;
				if (changeListener != null)
					changeListener.onProgressChanged(this, progress, true);
			}

			// This runs the size handling again with the current size and sets oldWidth and
			// oldHeight to 0.
			onSizeChanged(getWidth(), getHeight(), 0, 0);
			break;

		case MotionEvent.ACTION_UP:
			if (changeListener != null)
				changeListener.onStopTrackingTouch(this);
			setPressed(false);
			setSelected(false);
			return true;

		case MotionEvent.ACTION_CANCEL:
			super.onTouchEvent(event);
			setPressed(false);
			setSelected(false);
			return true;

		default:
			return true;
		}
		// Only ACTION_DOWN and ACTION_MOVE reach this point. ACTION_UP and ACTION_CANCEL clear the
		// pressed and selected state instead.
		setPressed(true);
		setSelected(true);
		return true;
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		// The base class's setter is not called, so the base class never holds the listener.
		changeListener = l;
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Replays the stored sizes so the rotated layout is updated after each progress change.
		onSizeChanged(width, height, oldWidth, oldHeight);
		if (changeListener != null)
			changeListener.onProgressChanged(this, progress, false);
	}
}
