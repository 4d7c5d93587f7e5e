package kd.taxc.tccit.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Amount fields a data source offers for an annual rule item. For the R&D expense items
 * (7030101 ...) the data source is the R&D deduction ledger (tccit_develop_jjkc), whose amount
 * fields carry the row types of the R&D draft. itemNumber is the rule item; sumItemType is the
 * subtotal row of the group (null where the group has no subtotal row of its own); filterName is
 * the field the rule's filter must offer (the ledger holds a quarterly and an annual record per
 * year, told apart by declaretype).
 */
public enum RuleAmountFieldEnum {

    /** 人员人工费用 */
    RYRGFY("7030101", "tccit_develop_jjkc", "ryrgfy", "declaretype",
            "zjcsyfhdrygzxj", "zjcsyfhdrywxyj", "wpyfrydlwfy", "ryrgfy"),
    /** 直接投入费用 */
    ZJTRFY("7030102", "tccit_develop_jjkc", "zjtrfy", "declaretype",
            "yfhdzjxhclfy", "yfhdzjxhrlfy", "yfhdzjxhdlfy", "mjgyzbkfzzf", "bgczcypyjybcssdgzf",
            "yyszcpdjyf", "yqsbwhtzjywxdfy", "zrdyfhdyqsbzlf", "zjtrfy"),
    /** 折旧费用 */
    ZJFY("7030103", "tccit_develop_jjkc", "zjfy", "declaretype",
            "dyqdzjf", "dsbdzjf", "zjfy"),
    /** 无形资产摊销 */
    WXZCTXFY("7030104", "tccit_develop_jjkc", "wxzctxfy", "declaretype",
            "rjdtxfy", "zlqdtxfy", "fzljsdtxfy", "wxzctxfy"),
    /** 新产品设计费等 */
    XCPSJFY("7030105", "tccit_develop_jjkc", "xcpsjfy", "declaretype",
            "xcpsjf", "xgygczdf", "xyyzdlcsyf", "ktkfjsdxcsyf", "xcpsjfy"),
    /** 其他相关费用 */
    QTXGFY("7030106", "tccit_develop_jjkc", "qtxgfy", "declaretype",
            "zlffyfzxfbxf", "yfcgfy", "zscqsqzcdlf", "zgflbcylbcyl", "clfhyf", "qtxgfy"),
    /** 经限额调整后的其他相关费用 */
    XETZHQTXGFY("7030107", "tccit_develop_jjkc", "xetzhqtxgfy", "declaretype",
            "xetzhqtxgfy"),
    /** 委托研发费用 */
    WTYF("70302", "tccit_develop_jjkc", null, "declaretype",
            "wtjnjghgryffsfy", "wtjwjgyffsdfy", "yxjjkcdjwjgyffy", "wtjwgryffsdfy"),
    /** 研发费用加计扣除金额计算 */
    YFFYJJKC("70303", "tccit_develop_jjkc", null, "declaretype",
            "bnfyhje", "bnzbhje", "bnxcwxzctxe", "yqndxcwxzcbntxe", "xkcdtssr", "dnxsyfzjxccpdclbf");

    private String itemNumber;
    private String entry;
    /**
     * This is null for WTYF and YFFYJJKC. WTYF lists no total, and YFFYJJKC lists only six of its
     * eighteen rows.
     */
    private String sumItemType;
    private String filterName;
    private List<String> amountFieldList;

    /**
     * Where a group has a subtotal, it is the last amount field and equals sumItemType (RYRGFY
     * ends with "ryrgfy"). Arrays.asList gives a fixed-size list.
     */
    RuleAmountFieldEnum(String itemNumber, String entry, String sumItemType, String filterName, String... amountFields) {
        this.itemNumber = itemNumber;
        this.entry = entry;
        this.sumItemType = sumItemType;
        this.filterName = filterName;
        this.amountFieldList = Arrays.asList(amountFields);
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public String getSumItemType() {
        return sumItemType;
    }

    public String getFilterName() {
        return filterName;
    }

    public List<String> getAmountFieldList() {
        return amountFieldList;
    }

    public static List<RuleAmountFieldEnum> byEntry(String entry) {
        // Every constant uses tccit_develop_jjkc, so that entry returns all nine in declaration
        // order. Any other entry, or null, returns an empty list.
        return Arrays.stream(values()).filter(e -> e.entry.equals(entry)).collect(Collectors.toList());
    }

    /**
     * The group of the data source that holds the amount field, or null.
     */
    public static RuleAmountFieldEnum byEntryAndAmountField(String entry, String amountField) {
        // Amount fields appear in one group only, so at most one group matches.
        return Arrays.stream(values()).filter(e -> e.entry.equals(entry) && e.amountFieldList.contains(amountField))
                .findFirst().orElse(null);
    }

    /**
     * The group of the rule item on the data source, or null.
     */
    public static RuleAmountFieldEnum byItemNumberAndEntry(String itemNumber, String entry) {
        // Item numbers match exactly, not by prefix. A parent number such as "70301" matches no
        // group.
        return Arrays.stream(values()).filter(e -> e.itemNumber.equals(itemNumber) && e.entry.equals(entry))
                .findFirst().orElse(null);
    }
}
