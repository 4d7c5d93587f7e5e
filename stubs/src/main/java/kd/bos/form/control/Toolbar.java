// Stand-in of the host platform: a toolbar whose items are clicked.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /**
     * A user's click on an item: before-click to each listener, then, unless cancelled, the click.
     * Whether it went through (not cancelled).
     */
    public boolean itemClick(String itemKey, String operationKey) {
        List<ItemClickListener> listeners = new ArrayList<>(itemClickListeners);
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : listeners) {
            l.itemClick(evt);
        }
        return true;
    }
}
