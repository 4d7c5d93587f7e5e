// Stand-in of the host platform: what an import runs with (the entity and the user's options,
// e.g. "importtype": "new|override|overridenew", "keyfields": "org,billno").
package kd.bos.form.plugin.impt;

import java.util.Map;

public class ImportContext {
    private final String entityNumber;
    private final Map<String, Object> option;

    public ImportContext(String entityNumber, Map<String, Object> option) {
        this.entityNumber = entityNumber;
        this.option = option;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
