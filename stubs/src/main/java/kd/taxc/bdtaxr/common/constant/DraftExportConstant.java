// Replacement of the base tax module: which plug-in class supplies the export data of a draft page.
package kd.taxc.bdtaxr.common.constant;

import java.util.HashMap;
import java.util.Map;

public class DraftExportConstant {
    private static final Map<String, String> CLASS_NAMES = new HashMap<>();

    static {
        CLASS_NAMES.put("tccit_seasonal_calc_page", "kd.taxc.tccit.formplugin.seasonal.SeasonalCalcPagePlugin");
    }

    /** The plug-in class of a draft page's entity, or null when the page has no export. */
    public static String getClassName(String entityId) {
        return CLASS_NAMES.get(entityId);
    }
}
