// Stand-in of the host platform: the configuration of a form (its plug-ins), from forms/<formId>.json.
package kd.bos.form;

import java.util.List;

import kd.bos.entity.plugin.Plugin;

public class FormConfig {
    private final String formId;
    private final List<Plugin> plugins;

    public FormConfig(String formId, List<Plugin> plugins) {
        this.formId = formId;
        this.plugins = plugins;
    }

    public String getFormId() {
        return formId;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }
}
