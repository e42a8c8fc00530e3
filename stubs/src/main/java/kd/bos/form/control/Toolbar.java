// Stand-in for the host platform's toolbar control (kd.bos); not the platform's code.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemListeners.add(listener);
    }

    /** The user clicks an item of this toolbar; false when nobody listens. */
    public boolean itemClick(String itemKey) {
        for (ItemClickListener listener : new ArrayList<>(itemListeners)) {
            listener.itemClick(new ItemClickEvent(this, itemKey));
        }
        return !itemListeners.isEmpty();
    }
}
