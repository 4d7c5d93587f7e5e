// Replacement of the base tax module: what the draft engines of one run share: rows to delete, detail rows and summary rows.
package kd.taxc.bdtaxr.common.draft.engine.context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Filled by the engines while they run side by side (so the maps are synchronized) and read by
 * the handler afterwards: {@code delDataMap} holds, per engine, entity number -> filters of the
 * rows to delete; {@code accountDataMap} and {@code summaryDataMap} hold, per key, the rows to save.
 */
public class DraftEngineContext {
    private final Map<String, Object> delDataMap = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Object> accountDataMap = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Object> summaryDataMap = Collections.synchronizedMap(new LinkedHashMap<>());

    public Map<String, Object> getDelDataMap() {
        return delDataMap;
    }

    public Map<String, Object> getAccountDataMap() {
        return accountDataMap;
    }

    public Map<String, Object> getSummaryDataMap() {
        return summaryDataMap;
    }

    /** Forgets the results of an earlier run. */
    public void clear() {
        delDataMap.clear();
        accountDataMap.clear();
        summaryDataMap.clear();
    }
}
