package kd.taxc.tccit.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Rule codes of the annual rule templates. A rule code names the data-source permission rule
 * (tctb_datasource_pkrules, by billno) that decides which data sources a rule may fetch from:
 * "RULE-CIT-HJ-" plus the rule category, plus an item suffix for the items that have a rule of
 * their own. The codes the rule template itself tests (TZZCCZSY, JZZC, FDCTDYWNSTZ, SRCB, YJSXF)
 * are kept; the category codes of the other types are plain choices in the same style.
 */
public class RuleItemUtils {

    /**
     * Returned alone, with no trailing "-", for an unknown type.
     */
    private static final String PREFIX = "RULE-CIT-HJ";

    /** Rule type of the annual rule (tccit_year_rule.type) to its category code. */
    private static final Map<String, String> TYPE_CODES = new HashMap<>();

    /** Rule type and item number prefix to the item suffix. */
    private static final Map<String, Map<String, String>> ITEM_CODES = new HashMap<>();

    static {
        // Keys are tccit_year_rule.type values, i.e. RuleTypeEnum vals, not RuleTypeEnum names.
        TYPE_CODES.put("income", "SRCB");
        TYPE_CODES.put("period", "QJFY");
        TYPE_CODES.put("ajust", "KCTZ");
        TYPE_CODES.put("srajust", "SRTZ");
        TYPE_CODES.put("zcajust", "ZCTZ");
        TYPE_CODES.put("dsale", "STXS");
        TYPE_CODES.put("tssx", "TSSX");
        TYPE_CODES.put("other", "QTTZ");
        TYPE_CODES.put("ssyh", "SSYH");

        // Keys are item-number prefixes. Every item whose number starts with one of them shares
        // the suffix.
        Map<String, String> ajust = new HashMap<>();
        // 捐赠支出
        ajust.put("30104", "JZZC");
        // 佣金和手续费支出
        ajust.put("30106", "YJSXF");
        ITEM_CODES.put("ajust", ajust);
        Map<String, String> srajust = new HashMap<>();
        // 投资资产处置收益
        srajust.put("60108", "TZZCCZSY");
        ITEM_CODES.put("srajust", srajust);
        Map<String, String> tssx = new HashMap<>();
        // 房地产开发企业特定业务纳税调整
        tssx.put("80105", "FDCTDYWNSTZ");
        ITEM_CODES.put("tssx", tssx);
    }

    /**
     * The code for a rule of the given type on the given item. The longest item-number prefix with
     * an item code wins; an item without one gets the category code. The project type does not
     * change the code (the rule template tests it separately). An unknown type gives
     * "RULE-CIT-HJ".
     */
    public static String getRuleCode(String type, String itemNumber, String projectType) {
        // A null type also gives the bare prefix.
        String typeCode = TYPE_CODES.get(type);
        if (typeCode == null) {
            return PREFIX;
        }
        String code = PREFIX + "-" + typeCode;
        Map<String, String> itemCodes = ITEM_CODES.get(type);
        // With no item number, or a type without item suffixes, the code is the category code,
        // e.g. "RULE-CIT-HJ-QJFY" for "period".
        if (itemCodes == null || itemNumber == null) {
            return code;
        }
        // Tries the whole number and then shorter prefixes. For example, ("ajust", "3010401")
        // tests "3010401", "301040" and then "30104", giving "RULE-CIT-HJ-KCTZ-JZZC". An empty
        // item number skips the loop.
        for (int length = itemNumber.length(); length > 0; length--) {
            String itemCode = itemCodes.get(itemNumber.substring(0, length));
            if (itemCode != null) {
                return code + "-" + itemCode;
            }
        }
        return code;
    }
}
