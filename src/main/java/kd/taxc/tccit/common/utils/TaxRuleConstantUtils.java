/*
 * Builds, once at class load, a lookup from entry name to item number to the list of QFilter
 * objects that RuleFilterEnum declares for that number, and returns it through getRuleFilterMap.
 */
package kd.taxc.tccit.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.taxc.tccit.common.enums.RuleFilterEnum;

public class TaxRuleConstantUtils {
    public static final String NUBER_30101 = "30101";
    public static final String NUBER_8010501 = "8010501";
    public static final String NUBER_30102 = "30102";
    public static final String NUBER_8010502 = "8010502";
    public static final String NUBER_30103 = "30103";
    public static final String NUBER_30104 = "30104";

    /**
     * Filled only by the static block, and class initialization completes before any caller can
     * read the map.
     */
    private static final Map<String, Map<String,List<QFilter>>> ruleFilterMap = new HashMap<>();
    static {
        initialRuleFilterMap();
    }


    private static void initialRuleFilterMap() {
        RuleFilterEnum[] values = RuleFilterEnum.values();
        for (RuleFilterEnum rfe : values) {
            Map<String, List<QFilter>> filterMap = ruleFilterMap.computeIfAbsent(rfe.getEntryName(), k -> new HashMap<>());
            List<RuleFilterEnum.FilterEnum> fel = rfe.getFilterEnumList();
            for (RuleFilterEnum.FilterEnum fe : fel) {
                String itemNumber = fe.getItemNumber();
                // 一个过滤条件可对应多个以逗号分隔的项目编号
                String[] ins = itemNumber.split(",");
                for (String in : ins) {
                    List<QFilter> qFilters = filterMap.computeIfAbsent(in, k -> new ArrayList<>());
                    qFilters.add(fe.getFilter());
                }
            }
        }
    }

    /**
     * Returns the shared map itself, so a change made by any caller is seen by all.
     */
    public static Map<String, Map<String, List<QFilter>>> getRuleFilterMap() {
        return ruleFilterMap;
    }
}
