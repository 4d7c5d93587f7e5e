// Stand-in of the host platform: the edit control of a large text field, whose whole text is
// kept in a companion field named after it with "_tag".
package kd.bos.form.field;

public class LargeTextEdit extends TextEdit {
    public String getTagFieldKey() {
        return getFieldKey() + "_tag";
    }
}
