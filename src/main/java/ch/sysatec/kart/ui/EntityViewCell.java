/*
 * Caches a discovery row's views for reuse via the row tag.
 */
package ch.sysatec.kart.ui;

import android.widget.ImageView;
import android.widget.TextView;

class EntityViewCell {
    TextView deviceName;
    TextView deviceAddress;
    ImageView icon;
}
