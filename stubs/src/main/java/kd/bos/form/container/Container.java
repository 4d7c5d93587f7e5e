// Stand-in of the host platform: a panel holding controls; it records the controls the plug-ins
// add to it at run time (as the descriptions metadata objects make) and those they remove.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Map<String, Object>> addedControls = new ArrayList<>();

    public void addControls(List<Map<String, Object>> controls) {
        addedControls.addAll(controls);
    }

    /** Removes the added controls of those keys. */
    public void deleteControls(String... keys) {
        List<String> gone = Arrays.asList(keys);
        addedControls.removeIf(c -> gone.contains(c.get("key")));
    }

    public List<Map<String, Object>> getAddedControls() {
        return addedControls;
    }

    @Override
    public Map<String, Object> recorded() {
        Map<String, Object> r = super.recorded();
        r.put("addedControls", addedControls);
        return r;
    }
}
