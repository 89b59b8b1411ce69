/*
 * Lists kart entities found by discovery and opens a control activity for the one the user picks.
 * onCreate finds the activities that handle ACTION_RUN with a category from resources, enables the
 * TCP and dummy transports, and binds the list to an EntityListAdapter. Discovery runs from
 * onResume until onPause, onDestroy or the stop item, and found entities are added on the UI
 * thread. A tap starts the only matching activity directly, or opens a context menu when there are
 * several. The chosen activity gets the selected entity under EXTRAS_ENTITY.
 */
package ch.sysatec.kart.ui;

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

import ch.sysatec.kart.R;
import ch.sysatec.kart.comm.CommunicationSetup;
import ch.sysatec.kart.comm.discovery.Discovery;
import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.discovery.DiscoveryListener;

import java.util.List;

public class EntityScanActivity extends Activity implements DiscoveryListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	public EntityListAdapter adapter;
	public ListView listView;
	/**
	 * Mirrors whether a discovery is running; read when the menu is built and on pause and
	 * destroy.
	 */
	public boolean discovering = false;
	/**
	 * Filled once in onCreate. Its index also serves as the context menu item id.
	 */
	public List<ResolveInfo> resolvedActivities;
	/**
	 * Set by a tap or long press before any activity starts. It links the list selection to the
	 * later context menu choice.
	 */
	public DiscoveryEntity selectedEntity;

	/**
	 * true starts discovery with this activity as listener. false stops every discovery, but only
	 * while one is running. Either way the options menu is
	 * rebuilt so that scan and stop match the state.
	 */
	public final void setDiscovering(boolean start) {
		if (start) {
			this.discovering = true;
			CommunicationSetup.startDiscovery(this, this);
		} else {
			CommunicationSetup.stopDiscovery();
			this.discovering = false;
		}
		invalidateOptionsMenu();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the index that onCreateContextMenu gave to each entry of
		// resolvedActivities.
		startControlActivity(resolvedActivities.get(item.getItemId()).activityInfo.name);
		return true;
	}

	/** Selects the listed entity at that index; false when there is none. */
	protected boolean selectEntityAtIndex(int pos) {
		selectedEntity = adapter.getEntity(pos);
		return selectedEntity != null;
	}

	/** Starts the named activity with the selected entity as its extra. */
	protected void startControlActivity(String activityName) {
		Intent intent = new Intent();
		intent.setClassName(EntityScanActivity.this, activityName);
		intent.putExtra(AbstractKartControlActivity.EXTRAS_ENTITY, selectedEntity);
		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
		if (!selectEntityAtIndex(pos))
			return;
		
		if (resolvedActivities.isEmpty()) {
			Toast.makeText(this, R.string.discovery_error_no_activity, Toast.LENGTH_LONG).show();
		} else if (resolvedActivities.size() == 1) {
			startControlActivity(resolvedActivities.get(0).activityInfo.name);
		} else {
			// selectedEntity is already set, so the choice made in the menu reaches
			// onContextItemSelected with the right entity.
			openContextMenu(listView);
		}
	}

	/**
	 * Returns true (consumed) when the row has no entity, which keeps the context menu closed;
	 * false lets it open.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long l) {
		// A long press opens the context menu for the pressed row, so its entity is the one sent.
		return !selectEntityAtIndex(pos);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_scan) {
			// The list is emptied before a new scan, so entities from an earlier scan do not stay
			// shown.
			adapter.clear();
			adapter.notifyDataSetChanged();
			setDiscovering(true);
		} else if (item.getItemId() == R.id.menu_stop) {
			setDiscovering(false);
		}
		// Returns true for every item, including ids that neither branch handles.
		return true;
	}

	@Override
	public void onPause() {
		// A running discovery is stopped while paused, and the list is cleared; onResume restarts
		// discovery so the list fills again from empty.
		if (discovering) {
			setDiscovering(false);
		}
		adapter.clear();
		adapter.notifyDataSetChanged();
		super.onPause();
	}

	public static EntityListAdapter getAdapter(EntityScanActivity activity) {
		return activity.adapter;
	}

	@Override
	public void entityFoundIndication(Discovery source, final DiscoveryEntity kart) {
        // The discovery callback may arrive off the UI thread, so the adapter is changed only
        // inside runOnUiThread.
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.addEntity(kart);
			}
		});
	}

	@Override
	public void errorIndication(Discovery source, String errorMessage) {
		Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = new Intent(Intent.ACTION_RUN);
		intent.addCategory(getResources().getString(R.string.remote_control_intent_category));
		// Each resolved activity becomes one candidate control screen for a selected entity.
		resolvedActivities = getPackageManager().queryIntentActivities(intent, 0);

		// TCP karts and the dummy kart are listed beside Bluetooth from the first scan on.
		CommunicationSetup.enableTcpTransport();
		CommunicationSetup.enableDummyKart();

		setContentView(R.layout.kart_discovery_layout);
		listView = (ListView)findViewById(R.id.list);
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		adapter = new EntityListAdapter(this);
		listView.setAdapter(adapter);
		// Needed for both openContextMenu in onItemClick and the long-press menu.
		registerForContextMenu(listView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		for (int i = 0; i < resolvedActivities.size(); i++) {
			menu.add(0, i, i, resolvedActivities.get(i).activityInfo.loadLabel(getPackageManager()).toString());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.kart_discovery_menu, menu);
		// When idle, scan is shown and stop is hidden, and the refresh item has no action view.
		// While discovering, this is reversed, and refresh shows the kart_discovery_actionbar
		// layout.
		if (!discovering) {
			menu.findItem(R.id.menu_stop).setVisible(false);
			menu.findItem(R.id.menu_scan).setVisible(true);
			menu.findItem(R.id.menu_refresh).setActionView(null);
		} else {
			menu.findItem(R.id.menu_stop).setVisible(true);
			menu.findItem(R.id.menu_scan).setVisible(false);
			menu.findItem(R.id.menu_refresh).setActionView(R.layout.kart_discovery_actionbar);
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Discovery is normally already stopped by onPause; this covers the case where it is still
		// running at destroy.
		if (discovering)
			setDiscovering(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		setDiscovering(true);
	}
}
