/*
 * Cockpit image view that draws a battery needle, optional text and a rotated steering wheel over
 * a fitted background, and turns touches into joystick and menu events for its listener. onMeasure
 * derives every anchor point and zone from the view size. Each setter stores its value and calls
 * invalidate so onDraw repaints with it. onTouch maps one-finger touches in the right-edge zone to
 * coordinates centred on 0, and turns a two-finger downward swipe from the top third into a menu
 * request.
 */
package ch.sysatec.kart.demo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import ch.sysatec.kart.R;

public class DemoView extends ImageView implements View.OnTouchListener
{
	// Listener
	private DemoViewListener listener = null;
	
	// Graphics
	private final Paint paint;
	/**
	 * Decoded once and reused on every draw.
	 */
	private final Bitmap steeringWheel;
	private final Rect viewRect = new Rect(0,0,0,0);
	private final PointF steeringWheelCenter = new PointF();
	private final PointF batteryAnchorPoint = new PointF();
	/**
	 * Touches are accepted anywhere in this outer zone.
	 */
	private final RectF virtualJoystickZone = new RectF();
	/**
	 * This zone, 10 px smaller on each side, defines the -1..1 span, so touches in the border map
	 * slightly beyond ±1.
	 */
	private final RectF virtualJoystickInnerZone = new RectF();
	
	// Resolution-dependent
	private float steeringWheelScale = 1.0f;
	
	// Data
	private float steeringPosition = 0.0f;
	private float batteryLevel = 0.0f;
	private boolean showTiltWarning = false;
	/**
	 * While null, the distance and speed lines are not drawn.
	 */
	private Integer distance = null; // null until a screen hands one
	private float rollRate = 0.0f;
	
	// Controls
	private static final boolean DRAW_DEBUG = false;
	/**
	 * -1 means no menu swipe has started.
	 */
	private int menuGestureStartPosition = -1;
	
	public DemoView(Context context)
	{
		super(context);
		
        paint = new Paint();
		paint.setAntiAlias(true);
		steeringWheel = BitmapFactory.decodeResource(getResources(), R.drawable.demo_steeringwheel);
        setImageResource(R.drawable.demo_cockpit);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
        setOnTouchListener(this);
        setBackgroundColor(Color.BLACK);
        setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
	}
	
	public void setListener(DemoViewListener listener)
	{
		this.listener = listener;
	}
	
	public void setSteeringPosition(float position)
	{
		steeringPosition = position;
		invalidate();
	}
	
	public void setBatteryLevel(float level)
	{
		batteryLevel = level;
		invalidate();
	}
	
	public void setShowTiltWarning(boolean show)
	{
		showTiltWarning = show;
		invalidate();
	}
	
	public void setDistance(int distance)
	{
		this.distance = distance;
		invalidate();
	}
	
	public void setRollRate(float rate)
	{
		rollRate = rate;
		invalidate();
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		viewRect.right = MeasureSpec.getSize(widthMeasureSpec);
		viewRect.bottom = MeasureSpec.getSize(heightMeasureSpec);
		
		/* Positions relative to the view size, wheel scaled against an 800 px wide image */
		steeringWheelCenter.x = viewRect.width() * 0.38f;
		steeringWheelCenter.y = viewRect.height() * 0.63f;
		// Scales the wheel to the view width: a 1600 px wide view gives scale 2.
		steeringWheelScale = viewRect.width() / 800.0f;
		batteryAnchorPoint.x = viewRect.width() * 0.45f;
		batteryAnchorPoint.y = viewRect.height() * 0.39f;
		virtualJoystickZone.top = viewRect.height() * 0.06f;
		virtualJoystickZone.bottom = viewRect.height() * 0.92f;
		virtualJoystickZone.left = viewRect.width() * 0.83f;
		virtualJoystickZone.right = viewRect.width() * 0.98f;
		virtualJoystickInnerZone.set(virtualJoystickZone);
		// Needs a zone wider and taller than 20 px, otherwise the inner width or height is zero or
		// negative and the touch mapping divides by it.
		virtualJoystickInnerZone.inset(10, 10);
		
		setMeasuredDimension(viewRect.width(), viewRect.height());
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// Saved so the battery rotation can be undone before the text is drawn.
		Matrix imageMatrix = canvas.getMatrix();
		
		// Battery level
		canvas.translate(batteryAnchorPoint.x, batteryAnchorPoint.y);
		// The *50/50 cancels, leaving 100 * level - 50 degrees: level 0 gives -50, 0.5 gives 0 and
		// 1 gives 50; larger values turn further.
		canvas.rotate((100.0f * batteryLevel - 50.0f) * 50.0f / 50.0f);
		paint.setColor(Color.rgb(138, 34, 27));
		paint.setStrokeWidth(4);
		// Needle runs 20 to 50 px above the anchor and is not scaled with the view.
		canvas.drawLine(0, -20, 0, -50, paint);	
		canvas.setMatrix(imageMatrix);
		
		// Distance and drive rate (on screens that hand them) and tilt warning as plain text
		paint.setColor(Color.WHITE);
		paint.setTextSize(24);
		if (distance != null)
		{
			canvas.drawText("Distance: " + distance, 10, 30, paint);
			// Two decimals, formatted with the default locale.
			canvas.drawText(String.format("Speed: %.2f", rollRate), 10, 60, paint);
		}
		if (showTiltWarning)
		{
			paint.setColor(Color.RED);
			canvas.drawText("Hold the device upright", 10, 90, paint);
		}
		
		// Steering wheel
		canvas.translate(steeringWheelCenter.x, steeringWheelCenter.y);
		// 57.3 is about degrees per radian, so the position is treated as radians: 1.0 turns the
		// wheel about 57 degrees.
		canvas.rotate(steeringPosition * 57.3f);
		canvas.scale(steeringWheelScale, steeringWheelScale);
		// Offset by half its size so it rotates and scales about its centre.
		canvas.drawBitmap(steeringWheel, -steeringWheel.getWidth() / 2,
				-steeringWheel.getHeight() / 2, null);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (listener != null)
		{
			// Single-finger events drive the joystick; other pointer counts are handled only by
			// the two-finger branch below.
			if (event.getPointerCount() == 1)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN
						|| event.getAction() == MotionEvent.ACTION_MOVE)
				{
					PointF touchPoint = new PointF(event.getX(), event.getY());
					
					if (virtualJoystickZone.contains(touchPoint.x, touchPoint.y))
					{
						// With inner left 100 and width 200, x = 200 gives 0, x = 100 gives -1,
						// and x = 90 in the border gives -1.1.
						touchPoint.x = ((touchPoint.x - virtualJoystickInnerZone.left) * 2 /
								virtualJoystickInnerZone.width() - 1);
						touchPoint.y = ((touchPoint.y - virtualJoystickInnerZone.top) * 2 /
								virtualJoystickInnerZone.height() - 1);
						listener.virtualJoystickPositionChanged(this, touchPoint);
					}
				}
				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					// Releasing the finger, or a cancelled touch, recentres the joystick to (0, 0).
					listener.virtualJoystickPositionChanged(this, new PointF(0, 0));
					// Lifting the finger also cancels any started menu swipe.
					menuGestureStartPosition = -1;
				}
			}
			else if (event.getPointerCount() == 2 && event.getAction() == MotionEvent.ACTION_MOVE)
			{
				// Each move in the top third records the start again, so the start is the last y
				// seen there; with a height of 900 the top third ends at 300.
				if (event.getY() < (viewRect.height() / 3))
				{
					menuGestureStartPosition = (int)event.getY();
				}
				else if (menuGestureStartPosition >= 0 &&
						(event.getY() - menuGestureStartPosition) > (viewRect.height() / 2))
				{
					// Fires once y is more than half the height below the start: from 250 at
					// height 900, once y passes 700.
					listener.menuRequested(this);
					menuGestureStartPosition = -1;
				}
			}
		}
		
		// Always consumed, so the view keeps receiving the rest of each gesture.
		return true;
	}
}
