// Stand-in of the host platform: the grid of a tree-shaped entry, whose rows can be collapsed.
package kd.bos.form.control;

import java.util.Arrays;
import java.util.Map;

public class TreeEntryGrid extends EntryGrid {
    private boolean collapse;
    private int[] collapsedRows = new int[0];

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void collapse(int[] rows) {
        collapsedRows = rows.clone();
    }

    @Override
    public Map<String, Object> recorded() {
        Map<String, Object> r = super.recorded();
        r.put("collapse", collapse);
        r.put("collapsedRows", Arrays.toString(collapsedRows));
        return r;
    }
}
