package ch.sysatec.kart;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import lib.kart.control.KartEntityAdapter;
import lib.kart.control.KartFoundTask;
import lib.kart.control.KartIds;
import lib.kart.control.KartLayouts;
import lib.kart.control.KartMenus;
import lib.kart.control.KartStrings;
import lib.kart.control.discovery.DiscoveryManager;
import lib.kart.control.discovery.api.CommunicationEntity;
import lib.kart.control.discovery.api.DiscoveryListener;
import lib.kart.control.discovery.api.KartDiscoverer;
import lib.kart.control.discovery.bluetooth.scan.BluetoothDiscoverer;

import java.util.List;

/**
 * Lists the karts found by discovery. Tapping one starts an activity that answers ACTION_RUN with
 * the remote-control category, and the chosen entity is passed as the "KART_COMMUNICATION_ENTITY"
 * extra.
 */
public class KartDiscoveryActivity extends Activity implements DiscoveryListener, AdapterView.OnItemClickListener {

	public KartEntityAdapter adapter;
	public ListView listView;
	public boolean discovering = false;
	public List<ResolveInfo> resolvedActivities;
	public CommunicationEntity selectedEntity;

	/**
	 * true starts discovery with this activity as listener. false unregisters and cancels each
	 * discoverer, but only while DiscoveryManager.running is set. Either way the options menu is
	 * rebuilt so that scan and stop match the state.
	 */
	public final void setDiscovering(boolean start) {
		if (start) {
			this.discovering = true;
			DiscoveryManager.startDiscovery(this, this);
		} else {
			if (DiscoveryManager.running) {
				// Stop every running discoverer
				for (BluetoothDiscoverer de : (List<BluetoothDiscoverer>) (List) DiscoveryManager.discoverers) {
					// A null receiver was never registered, and unregisterReceiver throws for a
					// receiver that is not registered.
					if (de.receiver != null) {
						de.context.unregisterReceiver(de.receiver);
						de.bluetoothAdapter.cancelDiscovery();
					}
				}
				DiscoveryManager.running = false;
			}
			this.discovering = false;
		}
		invalidateOptionsMenu();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the index into resolvedActivities assigned in onCreateContextMenu.
		String activityName = resolvedActivities.get(item.getItemId()).activityInfo.name;
		Intent intent = new Intent();
		intent.setClassName(KartDiscoveryActivity.this, activityName);
		intent.putExtra("KART_COMMUNICATION_ENTITY", selectedEntity);
		startActivity(intent);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        CommunicationEntity    bluetoothDeviceEntity = adapter.entities.get(pos);
        selectedEntity = bluetoothDeviceEntity;
		// selectedEntity is overwritten even when the entry is null, so a later context menu pick
		// sends null.
		if (bluetoothDeviceEntity == null)
			return;
		
		// No match shows an error, one match starts directly, and several let the user choose from
		// the context menu.
		if (resolvedActivities.isEmpty()) {
			Toast.makeText(this, KartStrings.discovery_error_no_activity, Toast.LENGTH_LONG).show();
		} else if (resolvedActivities.size() == 1) {
			String activityName = resolvedActivities.get(0).activityInfo.name;
			Intent intent = new Intent();
			intent.setClassName(KartDiscoveryActivity.this, activityName);
			intent.putExtra("KART_COMMUNICATION_ENTITY", selectedEntity);
			startActivity(intent);
		} else {
			openContextMenu(listView);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == KartIds.menu_scan) {
			// Clearing first means the list only holds results from this scan.
			adapter.entities.clear();
			adapter.notifyDataSetChanged();
			setDiscovering(true);
		} else if (item.getItemId() == KartIds.menu_stop) {
			setDiscovering(false);
		}
		return true;
	}

	@Override
	public void onPause() {
		// Discovery stops and the list empties on pause, and onResume starts a fresh scan.
		if (discovering) {
			setDiscovering(false);
		}
		adapter.entities.clear();
		adapter.notifyDataSetChanged();
		super.onPause();
	}

	public static KartEntityAdapter getAdapter(KartDiscoveryActivity activity) {
		return activity.adapter;
	}

	@Override
	public void onKartFound(KartDiscoverer source, CommunicationEntity kart) {
        // The adapter update is posted to the UI thread.
        runOnUiThread(new KartFoundTask(this, kart));
	}

	@Override
	public void onDiscoveryError(KartDiscoverer source, String s) {
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = new Intent(Intent.ACTION_RUN);
		intent.addCategory(getResources().getString(KartStrings.remote_control_intent_category));
		// Resolved once per creation, so activities installed later appear only after the activity
		// is recreated.
		resolvedActivities = getPackageManager().queryIntentActivities(intent, 0);

		setContentView(KartLayouts.kart_discovery_layout);
		listView = (ListView)findViewById(KartIds.list);
		listView.setEmptyView(findViewById(KartIds.empty));
		listView.setOnItemClickListener(this);
		adapter = new KartEntityAdapter(this);
		listView.setAdapter(adapter);
		registerForContextMenu(listView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		for (int i = 0; i < resolvedActivities.size(); i++) {
			// Id and order are both the list index, which onContextItemSelected relies on.
			menu.add(0, i, i, resolvedActivities.get(i).activityInfo.loadLabel(getPackageManager()).toString());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(KartMenus.kart_discovery_menu, menu);
		if (!discovering) {
			menu.findItem(KartIds.menu_stop).setVisible(false);
			menu.findItem(KartIds.menu_scan).setVisible(true);
			menu.findItem(KartIds.menu_refresh).setActionView(null);
		} else {
			menu.findItem(KartIds.menu_stop).setVisible(true);
			menu.findItem(KartIds.menu_scan).setVisible(false);
			menu.findItem(KartIds.menu_refresh).setActionView(KartLayouts.kart_discovery_actionbar);
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// onPause normally stopped discovery already, so this only acts if the flag is still set.
		if (discovering)
			setDiscovering(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		setDiscovering(true);
	}
}
