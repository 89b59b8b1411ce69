/*
 * Scan list screen that opens DemoActivity, by class name, once the tapped entry is selected
 * successfully.
 */
package ch.sysatec.kart.demo;

import android.view.View;
import android.widget.AdapterView;

import ch.sysatec.kart.ui.EntityScanActivity;

public class DemoEntityScanActivity extends EntityScanActivity
{
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		if (selectEntityAtIndex(position))
		{
			startControlActivity("ch.sysatec.kart.demo.DemoActivity");
		}
	}
}
