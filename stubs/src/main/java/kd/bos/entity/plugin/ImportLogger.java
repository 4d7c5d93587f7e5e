// Stand-in of the host platform: the log of an import, by row; fail() marks the row logged last
// as failed.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {
    private final List<Map<String, Object>> entries = new ArrayList<>();

    public ImportLogger log(int row, String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("row", row);
        e.put("message", message);
        e.put("failed", false);
        entries.add(e);
        return this;
    }

    public ImportLogger fail() {
        if (!entries.isEmpty()) {
            entries.get(entries.size() - 1).put("failed", true);
        }
        return this;
    }

    public List<Map<String, Object>> getEntries() {
        return entries;
    }
}
