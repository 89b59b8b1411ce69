/*
 * Array adapter for KartSequence items. Each item's id is fixed at construction as its index then,
 * so an id follows its item when the list is reordered. hasStableIds returning true lets the list
 * view rely on this.
 */
package ch.sysatec.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

import ch.sysatec.kart.KartSequence;

import java.util.HashMap;
import java.util.List;

public class StableArrayAdapter extends ArrayAdapter<KartSequence> {

    final int INVALID_ID = -1;

    HashMap<KartSequence, Integer> mIdMap = new HashMap<KartSequence, Integer>();

    public StableArrayAdapter(Context context, int textViewResourceId,
                              List<KartSequence> objects) {
        super(context, textViewResourceId, objects);
        for (int i = 0; i < objects.size(); ++i) {
            mIdMap.put(objects.get(i), i);
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions outside 0 to map size minus one return -1; the lookup relies on KartSequence's
        // equals and hashCode.
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        KartSequence item = getItem(position);
        return mIdMap.get(item);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

}
