// Stand-in of the host platform: a control of a form, known by its key; it records what the
// plug-ins do to it so that the host's report can show it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    /** Any control may be clicked (buttons, labels, panels, icons, text fields). */
    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** A user's click: each click listener hears it. */
    public void click() {
        EventObject evt = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(evt);
        }
    }

    /** What the plug-ins did to this control, for the host's report. */
    public Map<String, Object> recorded() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("type", getClass().getSimpleName());
        return r;
    }
}
