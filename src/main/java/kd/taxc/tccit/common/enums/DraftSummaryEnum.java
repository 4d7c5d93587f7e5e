package kd.taxc.tccit.common.enums;

import com.google.common.collect.Lists;

import java.util.ArrayList;

/**
 * The annual summary drafts (汇总底稿): the bill each is stored in and its row item types, in the
 * order they are calculated (totals last, since they sum the rows before them).
 */
public enum DraftSummaryEnum {

    /** 收入类调整项目汇总 */
    INCOMEADJUST("tccit_dg_income_adjust", rows(11)),
    /** 纳税调整汇总（境内所得） */
    DOMESTICADJUST("tccit_domestic_adjust", rows(9)),
    /** 资产类调整项目汇总 */
    ASSETADJUST("tccit_dg_asset_adjust", rows(5)),
    /** 扣除类调整项目汇总 */
    DEDUCTADJUST("tccit_dg_deduct_adjust", rows(31)),
    /** 税额计算汇总 */
    SEJS("tccit_setz_sejs_sum", rows(14)),
    /** 其他调整项目汇总 */
    QTTZ("tccit_hzdg_qttz_sum", rows(3)),
    /** 免税、减计收入及加计扣除汇总 */
    MSJJJJ("tccit_hzdg_msjj_sum", rows(5)),
    /** 特殊事项调整项目汇总 */
    TSSXTZ("tccit_hzdg_tssxtz_sum", rows(10));

    /**
     * This is the entity number of the bill that stores the draft.
     */
    private String bill;
    /**
     * The list holds item types "1" to n as strings. Totals come last because they sum the rows
     * before them.
     */
    private ArrayList<String> itemTypes;

    DraftSummaryEnum(String bill, ArrayList<String> itemTypes) {
        this.bill = bill;
        this.itemTypes = itemTypes;
    }

    /**
     * Item types "1" to count.
     */
    private static ArrayList<String> rows(int count) {
        // rows(3) gives ["1", "2", "3"], and rows(0) gives an empty list.
        ArrayList<String> list = Lists.newArrayListWithCapacity(count);
        for (int i = 1; i <= count; i++) {
            list.add(String.valueOf(i));
        }
        return list;
    }

    public String getBill() {
        return bill;
    }

    /**
     * A copy, so callers cannot change the enum's list.
     */
    public ArrayList<String> getItemTypes() {
        return new ArrayList<>(itemTypes);
    }
}
