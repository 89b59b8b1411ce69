/*
 * Callbacks from DemoView: joystick position, centred on 0 and about -1..1, and menu request.
 */
package ch.sysatec.kart.demo;

import android.graphics.PointF;

public interface DemoViewListener
{
	void virtualJoystickPositionChanged(DemoView view, PointF normalisedPosition);
	void menuRequested(DemoView view);
}
