// Stand-in of the host platform: one item of a combo field.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String imageKey;
    private String value;
    private LocaleString name;

    public ValueMapItem() {
    }

    public ValueMapItem(String imageKey, String value, String name) {
        this.imageKey = imageKey;
        this.value = value;
        this.name = new LocaleString(name);
    }

    public String getImageKey() {
        return imageKey;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
