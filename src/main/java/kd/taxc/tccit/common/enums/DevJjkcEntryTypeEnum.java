package kd.taxc.tccit.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The entry grids of the R&D deduction ledger (tccit_develop_jjkc) as the import sees them. Each
 * grid "<prefix>entity" has the item-type combo "<prefix>itemtype" (items "1" to rowCount), the
 * amount field "<prefix>amount" and the field "<prefix>type" that marks the rows of the grid with
 * its prefix. sumRows are the items that add up to item toSumRow (for the summary grid zzyfhz the
 * limited other expenses, item 7, count instead of item 6).
 */
public enum DevJjkcEntryTypeEnum {

    /** 人员人工费用 */
    RGRYFY_ENTITY("rgryfy", 4, Arrays.asList("1", "2", "3"), "4"),
    /** 直接投入费用 */
    ZJTRFY_ENTITY("zjtrfy", 9, Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8"), "9"),
    /** 折旧费用 */
    ZJFY_ENTITY("zjfy", 3, Arrays.asList("1", "2"), "3"),
    /** 无形资产摊销 */
    WXZCTXFY_ENTITY("wxzctxfy", 4, Arrays.asList("1", "2", "3"), "4"),
    /** 新产品设计费等 */
    XCPSJFY_ENTITY("xcpsjfy", 5, Arrays.asList("1", "2", "3", "4"), "5"),
    /** 其他相关费用 */
    QTXGFY_ENTITY("qtxgfy", 6, Arrays.asList("1", "2", "3", "4", "5"), "6"),
    /** 经限额调整后的其他相关费用：一行，本身即合计 */
    XETZHFY_ENTITY("xetzhfy", 1, Collections.<String>emptyList(), "1"),
    /** 委托研发费用：境内 + 境外机构 + 境外个人（第3项为其中数） */
    WTYFXMMX_ENTITY("wtyfxmmx", 5, Arrays.asList("1", "2", "4"), "5"),
    /** 自主研发费用汇总 */
    ZZYFHZ_ENTITY("zzyfhz", 8, Arrays.asList("1", "2", "3", "4", "5", "7"), "8"),
    /** 研发费用加计扣除金额计算：第6项 = 第2项 + 第4项 + 第5项 */
    YFFYJJKCJEJS_ENTITY("yffyjjkcjejs", 18, Arrays.asList("2", "4", "5"), "6");

    private String prefix;
    /**
     * rowCount matches the number of DevJjkcAmtMapEnum rows for the prefix. For example, zjtrfy
     * has 9 items, stored as rows 0 to 8.
     */
    private Integer rowCount;
    /**
     * These are 1-based item types as strings, while DevJjkcAmountEnum uses 0-based rows. zjtrfy
     * items 1 to 8 summing to item 9 are its rows 0 to 7 and row 8. An empty list means the single
     * row is its own total.
     */
    private List<String> sumRows;
    private String toSumRow;

    DevJjkcEntryTypeEnum(String prefix, Integer rowCount, List<String> sumRows, String toSumRow) {
        this.prefix = prefix;
        this.rowCount = rowCount;
        this.sumRows = sumRows;
        this.toSumRow = toSumRow;
    }

    public String getEntryName() {
        return prefix + "entity";
    }

    public String getItemTypeField() {
        return prefix + "itemtype";
    }

    public String getAmountField() {
        return prefix + "amount";
    }

    public String getTypeField() {
        return prefix + "type";
    }

    /**
     * The type field of each row holds the bare prefix, which tells the grids apart.
     */
    public String getEntryTypeValue() {
        return prefix;
    }

    public Integer getRowCount() {
        return rowCount;
    }

    public List<String> getSumRows() {
        return sumRows;
    }

    public String getToSumRow() {
        return toSumRow;
    }
}
