package x1;

import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

import f2.i_2;

/**
 * Forwards the chip's check changes to the group callback held in l, then to k.
 */
public final class a_2 implements CompoundButton.OnCheckedChangeListener {

    public final Chip a;

    public a_2(Chip chip) {
        this.a = chip;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Chip thisView = a;
        i_2.a_2<Chip> internalListener = thisView.l;
        if (internalListener != null) {
            // Assumes l is always an f2.a_2; any other implementation throws ClassCastException
            // here.
            f2.a_2 groupListener = (f2.a_2) (Object) internalListener;
            if (isChecked) {
                if (groupListener.a.a(thisView)) {
                    groupListener.a.d();
                }
            } else {
                f2.b_2 group = groupListener.a;
                // d() runs only when the group call returns true.
                if (group.e(thisView, group.e)) {
                    groupListener.a.d();
                }
            }
        }
        // k is notified after the group callback, in both branches.
        if (thisView.k != null) {
            thisView.k.onCheckedChanged(buttonView, isChecked);
        }
    }
}
