// Stand-in of the host platform: bill numbers by code rule. The stand-in's one rule per entity:
// the entity number in capitals, a dash and a six-digit sequence kept per entity (the org does
// not change the sequence).
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    public static synchronized String getNumber(String entity, DynamicObject bill, String orgId) {
        int next = SEQUENCES.getOrDefault(entity, 0) + 1;
        SEQUENCES.put(entity, next);
        return String.format("%s-%06d", entity.toUpperCase(), next);
    }

    public static synchronized String[] getBatchNumber(String entity, DynamicObject bill, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = getNumber(entity, bill, orgId);
        }
        return numbers;
    }
}
