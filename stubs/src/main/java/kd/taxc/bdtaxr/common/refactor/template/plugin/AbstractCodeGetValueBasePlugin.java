// Replacement of the base tax module: the base of a declaration template's get-value plug-in,
// which answers a formula's value (as text) from the report's current cell data (the context).
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.Map;

public abstract class AbstractCodeGetValueBasePlugin {
    protected Context context;

    public abstract String query(Map<String, Object> param);

    public void setContext(Context context) {
        this.context = context;
    }

    /** The report's cell data, by cell key (form#row#field). */
    public static class Context {
        private final Map<String, Object> data;

        public Context(Map<String, Object> data) {
            this.data = data;
        }

        public Map<String, Object> getData() {
            return data;
        }
    }
}
