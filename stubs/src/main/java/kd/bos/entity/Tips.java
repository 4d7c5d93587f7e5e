// Stand-in of the host platform: a tip shown at a control (title, content, type).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private LocaleString title;
    private LocaleString content;
    private String type;

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
