// Stand-in of the host platform: a tip shown at a field.
package kd.bos.form;

/**
 * The level and type passed to the constructor are dropped in this stub and no getter returns
 * them, while the platform's field tip keeps both.
 */
public class FieldTip {
    public enum FieldTipsLevel {
        Info, Warning, Error
    }

    public enum FieldTipsTypes {
        notNull, others
    }

    private final String fieldKey;
    private final String content;
    private boolean success;

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String content) {
        this.fieldKey = fieldKey;
        this.content = content;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getContent() {
        return content;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
