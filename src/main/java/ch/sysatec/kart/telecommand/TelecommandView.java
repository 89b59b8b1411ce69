/*
 * Draws a radio-control image with two sticks, a status LED and a line of text, and turns touches
 * into normalized drive-speed and steering values for a listener. onMeasure works out every screen
 * position from the measured size and the display density and recenters both sticks. onTouch moves
 * the sticks and reports their values, and onDraw paints everything from those stored points.
 * Touches in the left 45% of the width control speed, touches in the right 45% control steering,
 * and the middle band is ignored. Each pointer of a multi-touch event is handled, so both sticks
 * can move at once.
 */
package ch.sysatec.kart.telecommand;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import ch.sysatec.kart.R;

public class TelecommandView extends ImageView implements View.OnTouchListener {
	/**
	 * Stick travel in pixels above and below the left stick's center; CTRL_WIDTH gives the same
	 * travel horizontally for the right stick.
	 */
	private static final int CTRL_HEIGHT = 130;
	private static final int CTRL_WIDTH = 140;
	/**
	 * Offsets in dp of the stick centers: CTRL_X to either side of the middle and CTRL_Y up from
	 * the bottom edge.
	 */
	private static final int CTRL_X = 151;
	private static final int CTRL_Y = 156;
	private static final boolean DRAW_DEBUG = false;

	public static enum LedColor { RED, ORANGE, GREEN };

	/**
	 * Pixels per dp, set in onMeasure.
	 */
	private float mScale;
	private TelecommandViewListener listener;

	private Paint paint;

	private Bitmap stick;
	private Point ctrlLeft = new Point();
	/**
	 * onMeasure never sets the zones' top edges or the left zone's left edge, so these stay 0 and
	 * both zones reach the top of the view.
	 */
	private final Rect ctrlZoneLeft = new Rect();
	private Point stickLeft = new Point();
	private Point ctrlRight = new Point();
	private final Rect ctrlZoneRight = new Rect();
	private Point stickRight = new Point();

	private LedColor ledColor;
	private Bitmap redLed;
	private Bitmap greenLed;
	private Bitmap orangeLed;
	private Point ledPos = new Point();

	private String infoText;
	private Point textPos = new Point();

	public TelecommandView(Context context) {
		super(context);
		init();
	}

	public TelecommandView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TelecommandView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// ledColor and infoText must be non-null before the first onDraw, which switches on the
		// first and draws the second.
		setLedColor(LedColor.RED);
		setText("0 %");
		setImageResource(R.drawable.telecommand_radiocontrol);
		setScaleType(ScaleType.FIT_CENTER);
		setAdjustViewBounds(true);
		setOnTouchListener(this);
		setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));

		Resources r = getResources();
		stick = BitmapFactory.decodeResource(r, R.drawable.telecommand_stick);
		redLed = BitmapFactory.decodeResource(r, R.drawable.telecommand_ledred);
		greenLed = BitmapFactory.decodeResource(r, R.drawable.telecommand_ledgreen);
		orangeLed = BitmapFactory.decodeResource(r, R.drawable.telecommand_ledamber);
	}
	
	public void setListener(TelecommandViewListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Re-compute actual screen location of controls and components whenever component size changes
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		int middleX = Math.round(parentWidth / 2.0f);
		mScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		// Example with width 800 and scale 1.5: middle is 400, the right center x is round(626.5)
		// = 627 and the left center x is round(173.5) = 174.
		ctrlRight.x = Math.round(middleX + mScale * CTRL_X);
		ctrlRight.y = Math.round(parentHeight - mScale * CTRL_Y);
		// The sticks return to their centers whenever the view is measured again.
		stickRight.x = ctrlRight.x; stickRight.y = ctrlRight.y;
		ctrlZoneRight.left = Math.round(parentWidth * 0.55f);
		ctrlZoneRight.right = parentWidth;
		ctrlZoneRight.bottom = parentHeight;
		ctrlLeft.x = Math.round(middleX - mScale * CTRL_X);
		ctrlLeft.y = Math.round(parentHeight - mScale * CTRL_Y);
		stickLeft.x = ctrlLeft.x; stickLeft.y = ctrlLeft.y;
		ctrlZoneLeft.right = Math.round(parentWidth * 0.45f);
		ctrlZoneLeft.bottom = parentHeight;
		ledPos.x = middleX;
		ledPos.y = Math.round(50 * mScale);
		textPos.x = middleX;
		textPos.y = Math.round(88 * mScale);
		paint.setTextSize(12 * mScale);
		setMeasuredDimension(parentWidth, parentHeight);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouch(View v, MotionEvent pEvent) {
		// Each action, including a finger lifting, is handled the same way, so a stick stays where
		// it was last touched instead of springing back.
		for (int idx = 0; idx < pEvent.getPointerCount(); ++idx) {
			float x = Math.round(pEvent.getX(idx));
			float y = Math.round(pEvent.getY(idx));
			// normX runs 0..1 across the right zone and normY runs 0..1 down the left zone; both
			// are computed for each pointer, but only the one for the zone hit is used.
			float normX = (x - ctrlZoneRight.left) / ctrlZoneRight.width();
			float normY = (y - ctrlZoneLeft.top) / ctrlZoneLeft.height();
			// Rect.contains excludes the right and bottom edges, so a touch exactly on them is
			// ignored.
			if (ctrlZoneLeft.contains((int)x, (int)y)) {
				// Drive speed control
				stickLeft.y = Math.round((ctrlLeft.y - CTRL_HEIGHT) + (2 * CTRL_HEIGHT * normY));
				// The top of the zone gives +1, the middle 0 and the bottom -1; for height 400, y
				// = 100 gives normY 0.25, speed 0.5, and a stick 65 pixels above its center.
				if (listener != null) {
					listener.driveSpeedChanged(this, -2 * normY + 1);
				}
			} else if (ctrlZoneRight.contains((int)x, (int)y)) {
				// Steering control
				stickRight.x = Math.round((ctrlRight.x - CTRL_WIDTH) + (2 * CTRL_WIDTH * normX));
				if (listener != null) {
					// The left edge of the zone gives -1 and the right edge +1; for width 800 the
					// zone starts at 440 and is 360 wide, so x = 620 gives 0.
					listener.steeringPositionChanged(this, (2 * normX) - 1);
				}
			}
		}
		invalidate();
		// Consuming the event keeps the following move events coming to this listener.
		return true;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		paint.setColor(Color.LTGRAY);
		// Center marks of radius 10 dp under each stick.
		canvas.drawCircle(ctrlLeft.x, ctrlLeft.y, mScale * 10, paint);
		canvas.drawCircle(ctrlRight.x, ctrlRight.y, mScale * 10, paint);

		drawCenterBitmap(canvas, stickRight, stick);
		drawCenterBitmap(canvas, stickLeft, stick);

		paint.setColor(Color.WHITE);
		drawCenterText(canvas, textPos, infoText);

		switch (ledColor) {
		case RED :
			drawCenterBitmap(canvas, ledPos, redLed);
			break;
		case ORANGE :
			drawCenterBitmap(canvas, ledPos, orangeLed);
			break;
		case GREEN :
			drawCenterBitmap(canvas, ledPos, greenLed);
			break;
		}
	}

	public void setLedColor(LedColor pColor) {
		ledColor = pColor;
		invalidate();
	}

	public void setLedColor(float c) {
		// Red at 10 or below, orange above that up to 70, and green above 70.
		if (c > 10 && c <= 70) {
			setLedColor(LedColor.ORANGE);
		} else if (c > 70) {
			setLedColor(LedColor.GREEN);
		} else {
			// NaN fails both comparisons and also lands here, as do negative values.
			setLedColor(LedColor.RED);
		}
	}

	public void setText(String pText) {
		infoText = pText;
		invalidate();
	}

	private void drawCenterBitmap(Canvas pCanvas, Point pCenter, Bitmap pImg) {
		// Halving is done in integers, so a 31-pixel-wide bitmap shifts by 15 and odd sizes sit
		// half a pixel off center.
		float left = pCenter.x - pImg.getWidth() / 2;
		float top = pCenter.y - pImg.getHeight() / 2;
		pCanvas.drawBitmap(pImg, left, top, paint);
	}

	@SuppressWarnings("unused")
	private void drawCenterRectangle(Canvas pCanvas, Point pCenter, int pH, int pW) {
		pCanvas.drawRect(pCenter.x - pW, pCenter.y - pH, pCenter.x + pW, pCenter.y + pH, paint);
	}

	private void drawCenterText(Canvas pCanvas, Point pCenter, String pText) {
		paint.setTextAlign(Paint.Align.CENTER);
		// y is the text baseline, so the text is centered horizontally only.
		pCanvas.drawText(pText, pCenter.x, pCenter.y, paint);
		// Restores the default alignment so later drawing with the shared paint is unaffected.
		paint.setTextAlign(Paint.Align.LEFT);
	}

}
