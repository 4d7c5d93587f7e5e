// Stand-in of the host platform: form configurations by form id.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.Plugin;
import standin.FormMeta;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        List<Plugin> plugins = new ArrayList<>();
        for (String name : FormMeta.plugins(formId)) {
            plugins.add(new Plugin(name));
        }
        return new FormConfig(formId, plugins);
    }
}
