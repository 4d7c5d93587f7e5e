// Stand-in of the host platform: a list's filter panel; opening a picker from one of its fields
// goes to the before-F7 listeners.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Control {
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** A user's opening of the picker of a filter field. */
    public BeforeFilterF7SelectEvent f7(String fieldName) {
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(this, fieldName);
        for (BeforeFilterF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(evt);
        }
        return evt;
    }
}
