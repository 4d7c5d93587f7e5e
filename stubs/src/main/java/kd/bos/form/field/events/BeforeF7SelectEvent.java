// Stand-in of the host platform: the opening of a basedata picker; listeners may add filters,
// change the picker's show parameter or cancel it.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int row;
    private boolean cancel;
    private List<QFilter> customQFilters = new ArrayList<>();
    private FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }

    public IDataEntityProperty getProperty() {
        return ((FieldEdit) getSource()).getProperty();
    }

    /** The picker is a list, so its show parameter is a list show parameter. */
    public FormShowParameter getFormShowParameter() {
        if (formShowParameter == null) {
            formShowParameter = new ListShowParameter();
        }
        return formShowParameter;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
