// Stand-in of the host platform: a built filter: the query filter and its readable text.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterObject {
    private final QFilter qFilter;
    private final String filter;

    public FilterObject(QFilter qFilter, String filter) {
        this.qFilter = qFilter;
        this.filter = filter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    /** The readable text, e.g. "row.number 等于 1 并且 column.number 等于 2". */
    public String getFilter() {
        return filter;
    }
}
