// Stand-in of the host platform: an entry shown as cards; besides the grid's state it records
// which child controls of which card the plug-ins hid or disabled.
package kd.bos.form.cardentry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private final Map<String, Boolean> childVisible = new LinkedHashMap<>();
    private final Map<String, Boolean> childEnable = new LinkedHashMap<>();

    /** Selects the card (the row). */
    public void selectCard(int row) {
        selectRows(row);
    }

    /** The selection changed to these rows (the previous ones are not needed). */
    public void selectRowsChanged(List<Integer> rows, List<Integer> oldRows) {
        int[] selected = new int[rows.size()];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = rows.get(i);
        }
        selectRows(selected);
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            childVisible.put(row + "/" + key, visible);
        }
    }

    public void setChildEnable(boolean enable, int row, String... keys) {
        for (String key : keys) {
            childEnable.put(row + "/" + key, enable);
        }
    }

    @Override
    public Map<String, Object> recorded() {
        Map<String, Object> r = super.recorded();
        r.put("childVisible", childVisible);
        r.put("childEnable", childEnable);
        return r;
    }
}
