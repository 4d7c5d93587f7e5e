// Stand-in of the host platform: the rows a basedata field's fuzzy search found; listeners may
// change them.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class BasedataFuzzySearchEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Map<String, Object>> queryData;

    public BasedataFuzzySearchEvent(Object source, List<Map<String, Object>> queryData) {
        super(source);
        this.queryData = queryData;
    }

    public List<Map<String, Object>> getQueryData() {
        return queryData;
    }
}
