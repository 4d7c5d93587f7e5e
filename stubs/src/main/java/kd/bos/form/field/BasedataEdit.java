// Stand-in of the host platform: the edit control of a basedata field; opening its picker (F7)
// goes to the before-F7 listeners, whose filters and cancel the event keeps.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<BasedataFuzzySearchListener> fuzzySearchListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
        fuzzySearchListeners.add(listener);
    }

    /** A user's opening of the picker, on the entry's current row for an entry field (else -1). */
    public BeforeF7SelectEvent f7() {
        int row = getEntryKey() == null ? -1 : getModel().getEntryCurrentRowIndex(getEntryKey());
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, row);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(evt);
        }
        return evt;
    }
}
