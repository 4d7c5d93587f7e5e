package kd.taxc.tccit.common.enums;

import java.util.Arrays;

/**
 * Where each grid row of the R&D deduction ledger (研发费用加计扣除台账, tccit_develop_jjkc) is
 * saved. The ledger shows its amounts in entry grids (one per tab: amount field "<prefix>amount",
 * row = item type - 1) but stores them in header fields named after the R&D draft's row types,
 * which the rules fetch. A subtotal row shown in two grids (its own grid and the summary grid
 * zzyfhz) is saved to the same field from both.
 */
public enum DevJjkcAmtMapEnum {

    // 人员人工费用 (rgryfyamount)
    RGRYFY_0("rgryfyamount", 0, "zjcsyfhdrygzxj"),
    RGRYFY_1("rgryfyamount", 1, "zjcsyfhdrywxyj"),
    RGRYFY_2("rgryfyamount", 2, "wpyfrydlwfy"),
    /**
     * RGRYFY_3 and ZZYFHZ_0 both save to ryrgfy, so the subtotal and its summary copy must hold
     * the same value. DevJjkcAmountEnum keeps them equal by copying. The same holds for the
     * zjtrfy, zjfy, wxzctxfy, xcpsjfy and qtxgfy subtotals.
     */
    RGRYFY_3("rgryfyamount", 3, "ryrgfy"),
    // 直接投入费用 (zjtrfyamount)
    ZJTRFY_0("zjtrfyamount", 0, "yfhdzjxhclfy"),
    ZJTRFY_1("zjtrfyamount", 1, "yfhdzjxhrlfy"),
    ZJTRFY_2("zjtrfyamount", 2, "yfhdzjxhdlfy"),
    ZJTRFY_3("zjtrfyamount", 3, "mjgyzbkfzzf"),
    ZJTRFY_4("zjtrfyamount", 4, "bgczcypyjybcssdgzf"),
    ZJTRFY_5("zjtrfyamount", 5, "yyszcpdjyf"),
    ZJTRFY_6("zjtrfyamount", 6, "yqsbwhtzjywxdfy"),
    ZJTRFY_7("zjtrfyamount", 7, "zrdyfhdyqsbzlf"),
    ZJTRFY_8("zjtrfyamount", 8, "zjtrfy"),
    // 折旧费用 (zjfyamount)
    ZJFY_0("zjfyamount", 0, "dyqdzjf"),
    ZJFY_1("zjfyamount", 1, "dsbdzjf"),
    ZJFY_2("zjfyamount", 2, "zjfy"),
    // 无形资产摊销 (wxzctxfyamount)
    WXZCTXFY_0("wxzctxfyamount", 0, "rjdtxfy"),
    WXZCTXFY_1("wxzctxfyamount", 1, "zlqdtxfy"),
    WXZCTXFY_2("wxzctxfyamount", 2, "fzljsdtxfy"),
    WXZCTXFY_3("wxzctxfyamount", 3, "wxzctxfy"),
    // 新产品设计费等 (xcpsjfyamount)
    XCPSJFY_0("xcpsjfyamount", 0, "xcpsjf"),
    XCPSJFY_1("xcpsjfyamount", 1, "xgygczdf"),
    XCPSJFY_2("xcpsjfyamount", 2, "xyyzdlcsyf"),
    XCPSJFY_3("xcpsjfyamount", 3, "ktkfjsdxcsyf"),
    XCPSJFY_4("xcpsjfyamount", 4, "xcpsjfy"),
    // 其他相关费用 (qtxgfyamount)
    QTXGFY_0("qtxgfyamount", 0, "zlffyfzxfbxf"),
    QTXGFY_1("qtxgfyamount", 1, "yfcgfy"),
    QTXGFY_2("qtxgfyamount", 2, "zscqsqzcdlf"),
    QTXGFY_3("qtxgfyamount", 3, "zgflbcylbcyl"),
    QTXGFY_4("qtxgfyamount", 4, "clfhyf"),
    QTXGFY_5("qtxgfyamount", 5, "qtxgfy"),
    // 经限额调整后的其他相关费用 (xetzhfyamount)
    XETZHFY_0("xetzhfyamount", 0, "xetzhqtxgfy"),
    // 自主研发费用汇总 (zzyfhzamount)
    ZZYFHZ_0("zzyfhzamount", 0, "ryrgfy"),
    ZZYFHZ_1("zzyfhzamount", 1, "zjtrfy"),
    ZZYFHZ_2("zzyfhzamount", 2, "zjfy"),
    ZZYFHZ_3("zzyfhzamount", 3, "wxzctxfy"),
    ZZYFHZ_4("zzyfhzamount", 4, "xcpsjfy"),
    ZZYFHZ_5("zzyfhzamount", 5, "qtxgfy"),
    /**
     * This saves to the same field as XETZHFY_0. The summary grid repeats the limited amount that
     * its total counts.
     */
    ZZYFHZ_6("zzyfhzamount", 6, "xetzhqtxgfy"),
    /**
     * The summary total exists only in the summary grid, so only this row writes zzhzjz.
     */
    ZZYFHZ_7("zzyfhzamount", 7, "zzhzjz"),
    // 委托研发费用 (wtyfxmmxamount)
    WTYFXMMX_0("wtyfxmmxamount", 0, "wtjnjghgryffsfy"),
    WTYFXMMX_1("wtyfxmmxamount", 1, "wtjwjgyffsdfy"),
    WTYFXMMX_2("wtyfxmmxamount", 2, "yxjjkcdjwjgyffy"),
    WTYFXMMX_3("wtyfxmmxamount", 3, "wtjwgryffsdfy"),
    /**
     * wtyfhjje is the total row. RuleAmountFieldEnum.WTYF does not list it among its amount
     * fields.
     */
    WTYFXMMX_4("wtyfxmmxamount", 4, "wtyfhjje"),
    // 研发费用加计扣除金额计算 (yffyjjkcjejsamount)
    YFFYJJKCJEJS_0("yffyjjkcjejsamount", 0, "ndyffyxj"),
    YFFYJJKCJEJS_1("yffyjjkcjejsamount", 1, "bnfyhje"),
    YFFYJJKCJEJS_2("yffyjjkcjejsamount", 2, "bnzbhje"),
    YFFYJJKCJEJS_3("yffyjjkcjejsamount", 3, "bnxcwxzctxe"),
    YFFYJJKCJEJS_4("yffyjjkcjejsamount", 4, "yqndxcwxzcbntxe"),
    YFFYJJKCJEJS_5("yffyjjkcjejsamount", 5, "yxkcdyffy"),
    /**
     * The rows run from 0 to 17, matching the 18 items of YFFYJJKCJEJS_ENTITY.
     */
    YFFYJJKCJEJS_6("yffyjjkcjejsamount", 6, "xkcdtssr"),
    YFFYJJKCJEJS_7("yffyjjkcjejsamount", 7, "yxkcyffydjtssr"),
    YFFYJJKCJEJS_8("yffyjjkcjejsamount", 8, "dnxsyfzjxccpdclbf"),
    YFFYJJKCJEJS_9("yffyjjkcjejsamount", 9, "yqxsyfzjxccpdclbf"),
    YFFYJJKCJEJS_10("yffyjjkcjejsamount", 10, "bnyxjjkcdyfjf"),
    YFFYJJKCJEJS_11("yffyjjkcjejsamount", 11, "dsjdyxjjkcdyffyje"),
    YFFYJJKCJEJS_12("yffyjjkcjejsamount", 12, "qsjdyxjjkcdyffyje"),
    YFFYJJKCJEJS_13("yffyjjkcjejsamount", 13, "jjkcbl"),
    YFFYJJKCJEJS_14("yffyjjkcjejsamount", 14, "bndyffyjjkcze"),
    YFFYJJKCJEJS_15("yffyjjkcjejsamount", 15, "dsjdxgfyjjkc"),
    YFFYJJKCJEJS_16("yffyjjkcjejsamount", 16, "qsjdxgfyjjkc"),
    YFFYJJKCJEJS_17("yffyjjkcjejsamount", 17, "xsyfhdxccpyhndkj");

    private String amtKey;
    private int index;
    /**
     * Save fields carry the names of the amount fields in RuleAmountFieldEnum, so renaming one
     * means renaming it in both.
     */
    private String saveKey;

    DevJjkcAmtMapEnum(String amtKey, int index, String saveKey) {
        this.amtKey = amtKey;
        this.index = index;
        this.saveKey = saveKey;
    }

    public String getSaveKey() {
        return saveKey;
    }

    /**
     * The save field of the grid amount field at the given row, or null.
     */
    public static DevJjkcAmtMapEnum byAmt(String amtKey, int index) {
        // Amount field and row pairs are unique, so at most one constant matches. Save fields are
        // not unique (ryrgfy appears twice), so a lookup by save field would be ambiguous.
        return Arrays.stream(values()).filter(e -> e.amtKey.equals(amtKey) && e.index == index).findFirst().orElse(null);
    }
}
