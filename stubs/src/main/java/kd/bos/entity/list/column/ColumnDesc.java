// Stand-in of the host platform: a list column showing a field.
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {
    public ColumnDesc(String key) {
        super(key);
    }
}
