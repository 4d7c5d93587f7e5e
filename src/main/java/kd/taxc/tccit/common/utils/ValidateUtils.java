/*
 * Checks configured rules' entry rows and collects each problem as a map under the type, rule and
 * message keys. validate skips disabled rules, then for each enabled rule adds the zero-VAT-rate
 * findings from checkVatrate and the duplicate-row findings from checkInOneRule. Duplicate
 * detection compares pairs of entry rows in compareAccounting, which builds a localized message
 * and takes its warning or error level from getErrorType, which queries the org tree. Each call
 * builds new result lists; only the constant field arrays are shared.
 */
package kd.taxc.tccit.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.enums.DataDirection;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;

public class ValidateUtils {

    public static final String KEY_TYPE = "type";
    public static final String KEY_RULE = "rule";
    public static final String KEY_MSG = "msg";

    /**
     * Fields that decide whether two entry rows count as duplicates; a field that is null on the
     * earlier row is left out of the comparison.
     */
    private static String[] FIELDS_SETTING = new String[]{"bizname", "table", "amountfield", "datadirection", "filtercondition", "projecttype"};
    /**
     * All of these must be non-null on the later row before the pair is compared at all.
     */
    private static String[] FIELDS_NONULL = new String[]{"bizname", "table", "amountfield", "datadirection", "absolute", "datatype"};

    private static String getErrorFormatAccounting() {
        // Nine placeholders: org name, rule name, row number, business name, table name, amount
        // field name, data direction, name of the rule holding the clash, and its public or
        // private label.
        return ResManager.loadKDString("组织（%1$s）业务名称“%2$s”卡片存在问题，第%3$d行：%4$s  %5$s  %6$s %7$s 已在“%8$s”%9$s卡片中配置，请勿重复配置"
                , "ValidateUtils_0", "taxc-tccit", new Object[0]);

    }

    /**
     * 规则内部校验
     */
    public static List<Map<String, Object>> checkInOneRule(DynamicObject rule ) {
        List<Map<String, Object>> msgList = new ArrayList<>();
        DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
        // Each pair i < j is compared once, so n rows give n(n-1)/2 comparisons, e.g. 4 rows give
        // 6; j + 1 reports the later row as a 1-based number. Three identical rows report row 2
        // once and row 3 twice.
        for (int i = 0; i < entryentity.size(); i++) {
            for (int j = i + 1; j < entryentity.size(); j++) {
                DynamicObject a1 = entryentity.get(i);
                DynamicObject a2 = entryentity.get(j);
                compareAccounting(rule, rule, msgList, a1, a2, j + 1);
            }
        }
        return msgList;
    }

    /**
     * 校验所有启用的规则
     */
    public static List<Map<String, Object>> validate(List<DynamicObject> currentRuleList) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (int i = 0; i < currentRuleList.size(); i++) {
            DynamicObject currentRule = currentRuleList.get(i);
            if (!currentRule.getBoolean("enable")) {
                continue;
            }
            //税收口径增值税税率>0
            List<Map<String, Object>> msgList = checkVatrate(currentRule);
            result.addAll(msgList);
            // 规则内校验
            List<Map<String, Object>> items = checkInOneRule(currentRule);
            result.addAll(items);
        }
        return result;
    }

    private static void compareAccounting(DynamicObject rule1, DynamicObject rule2, List<Map<String, Object>> msgList, DynamicObject a1, DynamicObject a2, int i) {
        // If the later row lacks any required field the pair is skipped without a message; the
        // earlier row is not checked here.
        for (String s : FIELDS_NONULL) {
            if (a2.get(s) == null) {
                return;
            }
        }
        boolean equals = true;
        // equals stays true when every non-null setting field of a1 matches a2, so an a1 with all
        // these fields null matches any complete a2.
        for (String field : FIELDS_SETTING) {
            if (null == a1.get(field)) {
                continue;
            }
            if (!a1.get(field).equals(a2.get(field))) {
                equals = false;
                break;
            }
        }
        if (equals) {
            // table and amountfield are known to be non-null from the check above, but rule2 must
            // have an org and rule1 a ruletype for this to format.
            String msg = String.format(getErrorFormatAccounting(),
                    rule2.getDynamicObject("org").getString("name"),
                    rule2.getString("name"),
                    i,
                    a2.getString("bizname"),
                    a2.getDynamicObject("table").getString("bizname"),
                    a2.getDynamicObject("amountfield").getString("bizsubname"),
                    DataDirection.getDescription(a2.getString("datadirection")),
                    rule1.getString("name"),
                    rule1.getString("ruletype").equals("public")?
                            ResManager.loadKDString("公有", "ValidateUtils_1", "taxc-tccit", new Object[0])
                            :ResManager.loadKDString("私有", "ValidateUtils_2", "taxc-tccit", new Object[0]));
            Map<String, Object> map = new HashMap<>();
            map.put(KEY_TYPE, getErrorType(rule1, rule2));
            map.put(KEY_RULE, rule2);
            map.put(KEY_MSG, msg);
            msgList.add(map);
        }
    }

    /**
     * warning:规则对比或者新增校验
     * error:规则内校验
     */
    private static String getErrorType(DynamicObject rule1, DynamicObject rule2) {
        String ruletype1 = rule1.getString("ruletype");
        String ruletype2 = rule2.getString("ruletype");
        Long ruleId1 = rule1.getDynamicObject("org").getLong("id");
        Long ruleId2 = rule2.getDynamicObject("org").getLong("id");

        // Both org ids go into one query, and results are indexed by primary key so each org can
        // be found by its id.
        DynamicObjectCollection collection = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", Arrays.asList(ruleId1, ruleId2)));
        Map<Object, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject object : collection) {
            map.put(object.getPkValue(), object);
        }
        String longnumber1 = map.get(ruleId1).getString("longnumber");
        String longnumber2 = map.get(ruleId1).getString("longnumber");
        // Different rule types always give a warning. From checkInOneRule both arguments are the
        // same rule, so types and long numbers are equal and the result is error.
        if ((longnumber1.startsWith(longnumber2) && !longnumber1.equals(longnumber2)) || !ruletype1.equals(ruletype2)) {
            return "warning";
        }
        return "error";
    }

    /**
     * 税收口径增值税税率>0
     */
    public static List<Map<String, Object>> checkVatrate(DynamicObject rule) {
        List<Map<String, Object>> msgList = new ArrayList<>();
        DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject a1 = entryentity.get(i);
            String dataType = a1.getString("datatype");
            // Only rows of these two data types are checked; every row must have a datatype.
            if (dataType.equals(DataType.JSFLQS.getCode()) || dataType.equals(DataType.CYSLDSQS.getCode())) {
                // compareTo rather than equals, so 0.00 and 0 both count as zero.
                if (BigDecimal.ZERO.compareTo(a1.getBigDecimal("vatrate")) == 0) {
                    Map<String, Object> map = new HashMap<>();
                    map.put(KEY_TYPE, "error");
                    map.put(KEY_RULE, rule);
                    map.put(KEY_MSG, String.format(ResManager.loadKDString("第%d行增值税税率需大于0！","ValidateUtils_3", "taxc-tccit", new Object[0]), i + 1));
                    msgList.add(map);
                }
            }
        }
        return msgList;
    }
}
