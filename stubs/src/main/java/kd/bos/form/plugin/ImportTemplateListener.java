// Stand-in of the host platform: hears the download of an import template.
package kd.bos.form.plugin;

public interface ImportTemplateListener {
    void beforeSetBaseData(BeforeDownloadImportTemplateEvent evt);
}
