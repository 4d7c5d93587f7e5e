// Stand-in of the host platform: the arguments of shaping a cell's shown text (the column
// control, the row, the text).
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObject rowData;
    private Object formatValue;
    private List<String> noLinkKey = new ArrayList<>();

    public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }

    public List<String> getNoLinkKey() {
        return noLinkKey;
    }

    public void setNoLinkKey(List<String> noLinkKey) {
        this.noLinkKey = noLinkKey;
    }
}
