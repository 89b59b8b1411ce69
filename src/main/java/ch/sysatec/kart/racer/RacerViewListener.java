/*
 * Receives joystick positions from RacerView touches, each axis about -1 to 1, and (0,0) on
 * release.
 */
package ch.sysatec.kart.racer;

import android.graphics.PointF;

public interface RacerViewListener {
	
	public void virtualJostickPositionChanged(RacerView racerView, PointF position);

}
