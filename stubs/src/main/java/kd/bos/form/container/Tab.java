// Stand-in of the host platform: a tab control; it keeps the current page. Setting the page from
// code fires nothing, a user's selection goes to the tab-select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private String currentTab;
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    public void selectTab(String tabKey) {
        currentTab = tabKey;
    }

    /** A user's selection of a page. */
    public void select(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(evt);
        }
    }

    @Override
    public Map<String, Object> recorded() {
        Map<String, Object> r = super.recorded();
        r.put("currentTab", currentTab);
        return r;
    }
}
