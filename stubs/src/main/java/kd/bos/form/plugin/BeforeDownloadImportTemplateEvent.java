// Stand-in of the host platform: an import template about to be made; listeners give the
// drop-down values of its fields.
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BeforeDownloadImportTemplateEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<String>> baseDataDropDownValues = new LinkedHashMap<>();

    public BeforeDownloadImportTemplateEvent(Object source) {
        super(source);
    }

    public Map<String, List<String>> getBaseDataDropDownValues() {
        return baseDataDropDownValues;
    }
}
