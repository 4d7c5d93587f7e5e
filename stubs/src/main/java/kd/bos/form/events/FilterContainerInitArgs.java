// Stand-in of the host platform: a list's filter panel being set up (its common and scheme columns).
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> schemeFilterColumns;

    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns, List<FilterColumn> schemeFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
        this.schemeFilterColumns = schemeFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    @SuppressWarnings("unchecked")
    public <T extends FilterColumn> T getFilterColumn(String fieldName) {
        for (FilterColumn c : commonFilterColumns) {
            if (fieldName.equals(c.getFieldName())) {
                return (T) c;
            }
        }
        for (FilterColumn c : schemeFilterColumns) {
            if (fieldName.equals(c.getFieldName())) {
                return (T) c;
            }
        }
        return null;
    }
}
