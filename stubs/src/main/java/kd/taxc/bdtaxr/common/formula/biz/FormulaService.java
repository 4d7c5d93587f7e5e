// Replacement of the base tax module: changes a cell of the report a page shows, recalculates its formulas and saves it.
package kd.taxc.bdtaxr.common.formula.biz;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.QueryOrSaveDeclareHandler;
import kd.taxc.bdtaxr.common.util.calculate.CalculateUtil;

/**
 * The report a page shows is kept in its page cache: "declare_data" (JSON: cell key -> value),
 * "declare_formula" (JSON: cell key -> formula over {Q[cell]} terms) and "cache_sbbid" (the
 * declaration id). Cell keys are {@code entity#row#field}, as the declaration handler saves them.
 */
public class FormulaService {
    public static final String DATA = "declare_data";
    public static final String FORMULA = "declare_formula";
    public static final String SBBID = "cache_sbbid";

    /** Sets the cell and recalculates every formula until the values settle (a formula chain at most as long as there are formulas). */
    public static void cal(IPageCache cache, String cellId, String value) {
        Map<String, String> data = map(cache, DATA);
        Map<String, String> formulas = map(cache, FORMULA);
        data.put(cellId, value);
        for (int i = 0; i <= formulas.size(); i++) {
            Map<String, String> values = CalculateUtil.getCalResult(CalculateUtil.resetFormulas(data, formulas));
            boolean settled = values.entrySet().stream().allMatch(e -> e.getValue().equals(data.get(e.getKey())));
            data.putAll(values);
            if (settled) {
                break;
            }
        }
        cache.put(DATA, SerializationUtils.toJsonString(data));
    }

    /** Saves the report's cells into the declaration's sheet rows; nothing when the page has no declaration. */
    public static void save(IPageCache cache) {
        String sbbid = cache.get(SBBID);
        if (sbbid != null && !sbbid.isEmpty()) {
            QueryOrSaveDeclareHandler.saveCells(Long.valueOf(sbbid), map(cache, DATA));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> map(IPageCache cache, String key) {
        String text = cache.get(key);
        Map<String, String> map = new LinkedHashMap<>();
        if (text != null) {
            ((Map<String, Object>) SerializationUtils.fromJsonString(text, Map.class)).forEach((k, v) -> map.put(k, v == null ? null : String.valueOf(v)));
        }
        return map;
    }
}
