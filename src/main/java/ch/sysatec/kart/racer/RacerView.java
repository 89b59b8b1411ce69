package ch.sysatec.kart.racer;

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

public class RacerView extends ImageView implements View.OnTouchListener {

	private static final boolean DRAW_DEBUG = false;

	/** Current position of the steering wheel, [rad]. */
	private float steeringPosition = 0.0f;
	
	/** Current battery level. */
	private float batteryLevel = 0.0f;

	/** Distance counter shown as text; null until a screen hands one. */
	private Integer distance = null;

	/** Angle of the spinning marker, [rad]. */
	private float wheelSpin = 0.0f;

	/** The steering wheel image. */
	private Bitmap steeringWheel = null;
	
	Rect viewRect = new Rect(0, 0, 0, 0);

	/** Point that represent the center of the steering wheel. */
	PointF steeringWheelCenter = new PointF();
	
	/** Point that represents the anchor point of the battery meter. */
	PointF batteryAnchorPoint = new PointF();
	
	RectF virtualJoystickZone = new RectF();
	RectF virtualJoystickInnerZone = new RectF();
	RacerViewListener listener;
	
	/** The paint used to draw the battery needle. */
	private Paint paint = null;
	
	float steeringWheelScale = 1.0f;

	public RacerView(Context context) {
		super(context);
		paint = new Paint();
		paint.setAntiAlias(true);
		steeringWheel = BitmapFactory.decodeResource(
				this.getResources(),R.drawable.demo_steeringwheel);
		
		/* Configure the layout
		 */
		setImageResource(R.drawable.racer_cockpit);
		setScaleType(ScaleType.FIT_CENTER);
		setAdjustViewBounds(true);
		setOnTouchListener(this);
		setLayoutParams(new Gallery.LayoutParams(
				Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
		
		this.setOnTouchListener(this);
		
		
	}
	
	public void setListener(RacerViewListener listener) {
		this.listener = listener;
	}
	
	public void setSteeringPosition(float position) {
		steeringPosition = position;
		invalidate();
	}
	
	public void setBatteryLevel(float level) {
		batteryLevel = level;
		invalidate();
	}
	
	public void setDistance(int distance) {
		this.distance = distance;
		invalidate();
	}
	
	public void setWheelSpin(float angle) {
		wheelSpin = angle;
		invalidate();
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		viewRect.right = MeasureSpec.getSize(widthMeasureSpec);
		viewRect.bottom = MeasureSpec.getSize(heightMeasureSpec);

		/* Place the different item of the UI based
		 * on the image background dimension.
		 */
		steeringWheelCenter.x = viewRect.width()*0.38f;
		steeringWheelCenter.y = viewRect.height()*0.63f;
		// 800 px is the reference width at which the wheel bitmap is drawn unscaled; a 400 px wide
		// view draws it at half size.
		steeringWheelScale = (float) viewRect.width() / 800;

		batteryAnchorPoint.x = viewRect.width()*0.45f;
		batteryAnchorPoint.y = viewRect.height()*0.39f;

		virtualJoystickZone.top = viewRect.height()*0.37f;
		virtualJoystickZone.bottom = viewRect.height()*0.92f;
		virtualJoystickZone.left = viewRect.width()*0.65f;
		virtualJoystickZone.right = viewRect.width()*0.98f;
		
		virtualJoystickInnerZone.set(virtualJoystickZone);
		// Shrinks the inner zone by 10 px on every side so touches near the edge of the outer zone
		// reach full deflection.
		virtualJoystickInnerZone.inset(10, 10);
		
		// The measured size is always the full spec size, whatever the measure mode.
		setMeasuredDimension(viewRect.width(), viewRect.height());

		/* Force convention to call to the parent
		 */
		super.onMeasure(widthMeasureSpec , heightMeasureSpec);
	}


	@Override
	public void onDraw(Canvas canvas) {
		/* Draw the parent background and get the original
		 * coordinate system.
		 */
		super.onDraw(canvas);
		Matrix original = canvas.getMatrix();
		
		/* Battery meter
		 * Note: The battery gauge is one of the few element that
		 * will got wrong when changing the aspect ration of the 
		 * background picture. We have to compute the angle using
		 * pure pixel dimension to be able to co-locate the line
		 * with the picture.
		 */
		float batteryPicHightPixel = 50.0f;
		float batteryPicCenter = 50.0f;
		float batteryRange = 50.0f;/* Physical range of the needle, taken from image */

		canvas.translate(batteryAnchorPoint.x , batteryAnchorPoint.y);
		// Angle in degrees: batteryRange / batteryPicHightPixel is 1, so level 0.5 gives 0 (needle
		// upright), 1.0 gives 50 and 0.0 gives -50.
		canvas.rotate((100 * batteryLevel - batteryPicCenter)*batteryRange/batteryPicHightPixel);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(4);
		canvas.drawLine(0, -20, 0, -batteryPicHightPixel, paint);
		
		/* Distance text and the spinning marker, dark on the light window and cockpit
		 */
		if (distance != null) {
			canvas.setMatrix(original);
			paint.setColor(Color.BLACK);
			paint.setTextSize(24);
			canvas.drawText("Distance: " + distance, 10, 30, paint);
			canvas.translate(40, 80);
			canvas.rotate(wheelSpin*57.3f);
			canvas.drawLine(0, 0, 0, -30, paint);
		}
		
		/* Steering wheel
		 */
		canvas.setMatrix(original);  
		canvas.translate(steeringWheelCenter.x, steeringWheelCenter.y);
		canvas.scale(steeringWheelScale, steeringWheelScale);
		// canvas.rotate takes degrees; 57.3 converts the radian position to degrees.
		canvas.rotate(steeringPosition*57.3f);
		// Negative half-size offsets centre the bitmap on the translated origin, so rotation
		// happens about its middle.
		canvas.drawBitmap(steeringWheel,
				-steeringWheel.getWidth()/2,
				-steeringWheel.getHeight()/2,
				null);
		
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		/* No listener -> filter event
		 */
		if (listener == null)
			return false;
		
		// Only DOWN and MOVE inside the zone report a position; a move outside it sends nothing,
		// so the kart keeps the last value until the finger lifts.
		if (event.getAction() == MotionEvent.ACTION_DOWN || 
			event.getAction() == MotionEvent.ACTION_MOVE)  {
			PointF p = new PointF(event.getX(), event.getY());
			
			if (virtualJoystickZone.contains(p.x, p.y)) {
				/* Compute a normalized position within the virtual joystick
				 */
				p.x = (p.x - virtualJoystickInnerZone.left)*2/virtualJoystickInnerZone.width()-1;
				p.y = (p.y - virtualJoystickInnerZone.top)*2/virtualJoystickInnerZone.height()-1;
				
				/* Send the result to the listener
				 */
				listener.virtualJostickPositionChanged(this, p);
				return true;
			}
			
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			/* Report 0 speed and steering when finger is lifted up or the touch is cancelled
			 */
			if (listener != null)
				listener.virtualJostickPositionChanged(this, new PointF(0, 0));

			return true;
		}
		
		return false;
	}
	
}
