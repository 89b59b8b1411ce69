package ch.sysatec.kart.sequencer;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Child views of one sequence row, stored in the row tag for reuse.
 */
class SequenceViewCell {
    TextView index;
    ImageView icon;
    TextView opcode;
    TextView operand;
}
