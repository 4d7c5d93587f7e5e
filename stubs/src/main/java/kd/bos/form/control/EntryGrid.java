// Stand-in of the host platform: the grid of an entry (its key is the entry's name). It keeps
// the selected rows and the cell styles set on it; clicks set the model's current row and go to
// the listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<CellStyle> cellStyles = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    public String getEntryKey() {
        return getKey();
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Selects rows; the first becomes the entry's current row. */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
        if (rows.length > 0) {
            getModel().setEntryCurrentRowIndex(getEntryKey(), rows[0]);
        }
    }

    public EntryState getEntryState() {
        return new EntryState(getModel().getEntryCurrentRowIndex(getEntryKey()));
    }

    /** Styles are added to those set before (the host sends each call's styles to the client). */
    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /**
     * Packs the entry's cells for display as the host does when it sends them: each package-data
     * listener sees each cell (the source is the column's field edit). The cells whose shown
     * text a listener changed, by row index and field.
     */
    public Map<Integer, Map<String, Object>> packageData() {
        Map<Integer, Map<String, Object>> shown = new LinkedHashMap<>();
        if (packageDataListeners.isEmpty()) {
            return shown;
        }
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            for (String field : new ArrayList<>(row.values().keySet())) {
                Object value = row.get(field);
                if (value instanceof DynamicObjectCollection) {
                    continue;
                }
                FieldEdit column = new FieldEdit();
                column.setKey(field);
                column.setEntryKey(getEntryKey());
                column.setView(getView());
                PackageDataEvent evt = new PackageDataEvent(column, row, value);
                for (PackageDataListener l : new ArrayList<>(packageDataListeners)) {
                    l.packageData(evt);
                }
                if (evt.getFormatValue() != value) {
                    shown.computeIfAbsent(i, k -> new LinkedHashMap<>()).put(field, evt.getFormatValue());
                }
            }
        }
        return shown;
    }

    /** A user's click on a link cell: the row becomes current, then each link listener hears it. */
    public void hyperLinkClick(String fieldName, int row) {
        getModel().setEntryCurrentRowIndex(getEntryKey(), row);
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(evt);
        }
    }

    /** A user's click on a row: it is selected, then the row click is fired. */
    public void rowClick(int row) {
        selectRows(row);
        entryRowClick(row);
    }

    /** Fires the row click: the row becomes the entry's current row, then each row listener hears it. */
    public void entryRowClick(int row) {
        getModel().setEntryCurrentRowIndex(getEntryKey(), row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(evt);
        }
    }

    @Override
    public Map<String, Object> recorded() {
        Map<String, Object> r = super.recorded();
        r.put("selectRows", Arrays.toString(selectRows));
        List<String> styles = new ArrayList<>();
        for (CellStyle s : cellStyles) {
            styles.add(s.getRow() + "/" + s.getFieldKey() + ": " + s.getBackColor());
        }
        r.put("cellStyles", styles);
        if (!packageDataListeners.isEmpty()) {
            r.put("shownTexts", packageData());
        }
        return r;
    }
}
