// Stand-in of the host platform: builds the parameters of a selection list (F7) of an entity.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect) {
        return createShowListForm(billFormId, multiSelect, 0);
    }

    /** f7Style as the callers pass it (0 or 2); the stand-in keeps no difference between them. */
    public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect, int f7Style) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(billFormId);
        p.setLookUp(true);
        p.setMultiSelect(multiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
