package kd.taxc.tccit.common.enums;

import java.util.Arrays;

/**
 * Rows of the advertising and promotion expense draft (广告费和业务宣传费) that have detail or
 * adjustment data. Each links a grid row index (0-based, in the order of
 * AdvertScriptTZFormPlugin's item types, title rows included) to the entry type the detail and
 * adjustment rows are stored under. The entry types are the project types of the rules configured
 * for item 30103 (see DynamicRuleTypeConstantUtils); row 002_01 has no rule and only manual
 * adjustments, stored under "ggxcf_sr".
 */
public enum AdvertScriptRowIndexEnum {

    /** 001_01 本年广告费和业务宣传费支出（账载金额） */
    ONE(1, "zzje"),
    /** 001_02 税务口径金额 */
    TWO(2, "swkjje"),
    /** 001_03 不允许扣除的广告费和业务宣传费支出 */
    THREE(3, "byxkcdgxfje"),
    /** 002_01 本年计算扣除限额的销售（营业）收入 */
    SIX(6, "ggxcf_sr"),
    /** 004_01 按照分摊协议归集至其他关联方的金额 */
    FIFTEEN(15, "gjzqtglfdgxfje"),
    /** 004_02 按照分摊协议从其他关联方归集至本企业的金额 */
    SIXTEEN(16, "qtglfgjzbqydgxfje");

    /**
     * This is the 0-based grid row with title rows counted. The indexes missing from the enum (0,
     * 4, 5, 7 to 14) have no detail data.
     */
    private int rowIndex;
    private String entry;

    AdvertScriptRowIndexEnum(int rowIndex, String entry) {
        this.rowIndex = rowIndex;
        this.entry = entry;
    }

    public String getEntry() {
        return entry;
    }

    /**
     * Entry type of the given grid row, or null for a row without detail data.
     */
    public static String getEntryByRowIndex(int rowIndex) {
        // Row indexes are unique, so at most one constant matches. Any other row gives null.
        return Arrays.stream(values()).filter(e -> e.rowIndex == rowIndex).map(e -> e.entry).findFirst().orElse(null);
    }
}
