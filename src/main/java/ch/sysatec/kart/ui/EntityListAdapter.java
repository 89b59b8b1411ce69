/*
 * Feeds discovered kart entities to a list view. addEntity drops null and duplicate entities,
 * appends the rest and notifies the view. getView reuses row views through an EntityViewCell
 * stored in each row's tag, shows the friendly name or a fallback string, and greys out rows whose
 * entity has no transport or no supported protocols.
 */
package ch.sysatec.kart.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.sysatec.kart.R;
import ch.sysatec.kart.comm.discovery.DiscoveryEntity;

import java.util.ArrayList;

class EntityListAdapter extends BaseAdapter {

    class EntityArrayList extends ArrayList<DiscoveryEntity> {

        /**
         * Linear scan that calls equals on the given entity against each stored one; the entity
         * must not be null.
         */
        public boolean containsSimilar(DiscoveryEntity entity) {
            for (DiscoveryEntity e : this) {
                if (entity.equals(e)) {
                    return true;
                }
            }
            return false;
        }

    }

    private final EntityArrayList entities = new EntityArrayList();
    private final LayoutInflater inflater;

    public EntityListAdapter(Activity activity) {
        inflater = activity.getLayoutInflater();
    }

    public void addEntity(DiscoveryEntity entity) {
        // The null check comes first, so neither lookup sees a null entity.
        if (entity != null && !entities.contains(entity) && !entities.containsSimilar(entity)) {
            entities.add(entity);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the live backing list, not a copy; changes made through it do not notify the view.
     */
    public ArrayList<DiscoveryEntity> getEntities() {
        return entities;
    }

    public DiscoveryEntity getEntity(int position) {
        return entities.get(position);
    }

    public void clear() {
        // Unlike addEntity, this does not call notifyDataSetChanged.
        entities.clear();
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public Object getItem(int i) {
        return entities.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so they shift when entries are added or removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        EntityViewCell viewCell;

        // A fresh row is inflated and its views cached in the tag once; recycled rows skip the
        // lookups.
        if (view == null) {
            view = inflater.inflate(R.layout.kart_discover_list_item_layout, null);
            viewCell = new EntityViewCell();
            viewCell.deviceAddress = (TextView) view.findViewById(R.id.device_address);
            viewCell.deviceName = (TextView) view.findViewById(R.id.device_name);
            viewCell.icon = (ImageView) view.findViewById(R.id.icon);
            view.setTag(viewCell);
        } else {
            viewCell = (EntityViewCell) view.getTag();
        }

        DiscoveryEntity entity = entities.get(i);
        final String entityName = entity.getFriendlyName();
        // An entity with no transport or no supported protocols gets no icon and a disabled row.
        if (entity.getTransportImplementation() == null || entity.getSupportedProtocols().isEmpty()) {
            viewCell.icon.setVisibility(View.GONE);
            view.setEnabled(false);
        } else {
            viewCell.icon.setVisibility(View.VISIBLE);
            view.setEnabled(true);
        }

        // Null or empty names show the unknown_device string instead.
        if (entityName != null && entityName.length() > 0) {
            viewCell.deviceName.setText(entityName);
        } else {
            viewCell.deviceName.setText(R.string.unknown_device);
        }

        viewCell.deviceAddress.setText(entity.getDescription());

        return view;
    }

}
