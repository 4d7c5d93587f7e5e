package kd.taxc.tccit.common.enums;

import java.util.Arrays;

/**
 * The rule types of the app. name is the type code a sharing plan (tccit_sharing,
 * ruleentity.type) stores for shared rules; val is the value of the "type" field of the annual
 * rule bill (tccit_year_rule) that selects this type, null for types with a bill of their own;
 * entry is the rule bill.
 */
public enum RuleTypeEnum {

    /** 预缴：利润总额取数规则 */
    PROFITS("profits", null, "tccit_profits_rule"),
    /** 预缴：优惠事项取数规则 */
    INCOME("income", null, "tccit_preferential_item"),
    /** 预缴：资产加速折旧取数规则 */
    DEPRECIATE("depreciate", null, "tccit_depreciate_rule"),
    /** 预缴：其他（房地产开发特定业务）取数规则 */
    YJ_OTHER("yjother", null, "tccit_other_rule"),
    /** 年度：收入成本 */
    REMINCOME("remincome", "income", "tccit_year_rule"),
    /** 年度：期间费用 */
    REMPERIOD("remperiod", "period", "tccit_year_rule"),
    /** 年度：扣除类调整 */
    REMAJUST("remajust", "ajust", "tccit_year_rule"),
    /** 年度：收入类调整 */
    INCOME_ADJUST("srajust", "srajust", "tccit_year_rule"),
    /** 年度：资产类调整 */
    ASSETS("zcajust", "zcajust", "tccit_year_rule"),
    /** 年度：视同销售 */
    THINKSELL("dsale", "dsale", "tccit_year_rule"),
    /** 年度：其他调整 */
    OTHER("other", "other", "tccit_year_rule"),
    /** 年度：税收优惠 */
    SSYH("ssyh", "ssyh", "tccit_year_rule"),
    /** 年度：特殊事项调整 */
    TSSX("tssx", "tssx", "tccit_year_rule"),
    /** 台账取数规则 */
    STANDBOOK("standbook", null, "tccit_standbook_rule_item"),
    /** 所有类型（汇聚各类型的规则，不单独查询） */
    ALL("all", null, null),
    /** 所有年度规则：共享方案中各类型的规则加上本组织的年度规则 */
    ALL_HJ_RULES("allhjrules", null, "tccit_year_rule");

    /**
     * Type code matched by getEntryByName. It lives apart from val: "income" as a name is INCOME
     * (tccit_preferential_item), while "income" as a val is REMINCOME.
     */
    private String name;
    /**
     * Null on every type that has a bill of its own, and on ALL and ALL_HJ_RULES.
     */
    private String val;
    private String entry;

    RuleTypeEnum(String name, String val, String entry) {
        this.name = name;
        this.val = val;
        this.entry = entry;
    }

    public String getName() {
        return name;
    }

    public String getVal() {
        return val;
    }

    public String getEntry() {
        return entry;
    }

    /**
     * The rule bill of the type with the given name, or null.
     */
    public static String getEntryByName(String name) {
        // A null or unknown name gives null, and so does "all", whose entry is null. A caller
        // cannot tell these cases apart.
        return Arrays.stream(values()).filter(e -> e.name.equals(name)).map(e -> e.entry).findFirst().orElse(null);
    }
}
