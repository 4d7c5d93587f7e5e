package kd.taxc.tccit.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * Cross-row calculations of the R&D deduction ledger grids: a change of a trigger row of a grid
 * amount field updates a target cell, with the sum of the trigger rows when there are several, or
 * with the new value when there is one. Subtotal rows sum their group, each subtotal is copied to
 * its row of the summary grid (zzyfhz), and the summary total sums the groups (the limited other
 * expenses count instead of the unlimited ones). Rows are 0-based.
 */
public enum DevJjkcAmountEnum {

    /** 人员人工费用小计 */
    RGRYFY_SUM("rgryfyamount", Arrays.asList(0, 1, 2), "rgryfyamount", 3),
    /**
     * Each subtotal row is a single trigger, so its new value is copied to the summary row rather
     * than summed. For example, rgryfy rows 0 to 2 of 10, 20 and 30 give row 3 = 60, which then
     * goes to zzyfhz row 0. That row is itself a trigger of ZZYFHZ_SUM.
     */
    RGRYFY_TO_ZZYFHZ("rgryfyamount", Arrays.asList(3), "zzyfhzamount", 0),
    /** 直接投入费用小计 */
    ZJTRFY_SUM("zjtrfyamount", Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), "zjtrfyamount", 8),
    ZJTRFY_TO_ZZYFHZ("zjtrfyamount", Arrays.asList(8), "zzyfhzamount", 1),
    /** 折旧费用小计 */
    ZJFY_SUM("zjfyamount", Arrays.asList(0, 1), "zjfyamount", 2),
    ZJFY_TO_ZZYFHZ("zjfyamount", Arrays.asList(2), "zzyfhzamount", 2),
    /** 无形资产摊销小计 */
    WXZCTXFY_SUM("wxzctxfyamount", Arrays.asList(0, 1, 2), "wxzctxfyamount", 3),
    WXZCTXFY_TO_ZZYFHZ("wxzctxfyamount", Arrays.asList(3), "zzyfhzamount", 3),
    /** 新产品设计费等小计 */
    XCPSJFY_SUM("xcpsjfyamount", Arrays.asList(0, 1, 2, 3), "xcpsjfyamount", 4),
    XCPSJFY_TO_ZZYFHZ("xcpsjfyamount", Arrays.asList(4), "zzyfhzamount", 4),
    /** 其他相关费用小计 */
    QTXGFY_SUM("qtxgfyamount", Arrays.asList(0, 1, 2, 3, 4), "qtxgfyamount", 5),
    /**
     * The other-expense subtotal lands in summary row 5, which ZZYFHZ_SUM leaves out. Row 6, the
     * limited amount, counts in its place.
     */
    QTXGFY_TO_ZZYFHZ("qtxgfyamount", Arrays.asList(5), "zzyfhzamount", 5),
    /** 经限额调整后的其他相关费用 */
    XETZHFY_TO_ZZYFHZ("xetzhfyamount", Arrays.asList(0), "zzyfhzamount", 6),
    /** 自主研发费用合计 */
    ZZYFHZ_SUM("zzyfhzamount", Arrays.asList(0, 1, 2, 3, 4, 6), "zzyfhzamount", 7),
    /** 委托研发费用合计：境内 + 境外机构 + 境外个人 */
    WTYFXMMX_SUM("wtyfxmmxamount", Arrays.asList(0, 1, 3), "wtyfxmmxamount", 4),
    /** 允许扣除的研发费用合计：本年费用化金额 + 本年形成无形资产摊销额 + 以前年度形成无形资产本年摊销额 */
    YFFYJJKCJEJS_SUM("yffyjjkcjejsamount", Arrays.asList(1, 3, 4), "yffyjjkcjejsamount", 5);

    private String triggerKey;
    /**
     * These are 0-based rows (item type - 1). Sums skip "of which" rows: wtyfxmmx row 2 is part of
     * row 1, so the total is rows 0, 1 and 3.
     */
    private List<Integer> triggerIndex;
    private String targetKey;
    private int targetIndex;

    DevJjkcAmountEnum(String triggerKey, List<Integer> triggerIndex, String targetKey, int targetIndex) {
        this.triggerKey = triggerKey;
        this.triggerIndex = triggerIndex;
        this.targetKey = targetKey;
        this.targetIndex = targetIndex;
    }

    public List<Integer> getTriggerIndex() {
        return triggerIndex;
    }

    public String getTriggerKey() {
        return triggerKey;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public int getTargetIndex() {
        return targetIndex;
    }

    /**
     * The calculation the changed cell triggers, or null.
     */
    public static DevJjkcAmountEnum byTrigger(String triggerKey, int rowIndex) {
        // Each amount field and row pair triggers at most one constant. A row not listed gives
        // null, and nothing is recalculated.
        return Arrays.stream(values()).filter(e -> e.triggerKey.equals(triggerKey) && e.triggerIndex.contains(rowIndex))
                .findFirst().orElse(null);
    }
}
