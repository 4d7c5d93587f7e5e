package kd.taxc.tccit.common.enums;

/**
 * Tables of the quarterly draft for the tax-declaration purpose (draftpurpose "nssb"). Table
 * names the project code also names directly (tccit_adjust_detail, tccit_yj_profits_accdet, ...)
 * are taken from it; the other summary table names are plain choices in the same style.
 */
public enum NssbDraftTypeEnum {

    /** 总分机构分摊汇总 */
    APPORTION_SUMMARY("tccit_apportion_summary", ""),
    /** 弥补以前年度亏损 */
    RECOUP_DEFICIT("tccit_recoup_deficit", ""),
    /** 减免所得税额（企业优惠）汇总 */
    QYYH_SUMMARY("tccit_qyyh_summary", ""),
    /** 不征税收入汇总 */
    ZERORATINGIN_SUM("tccit_zeroratingin_sum", ""),
    /** 资产总额及从业人数 */
    YJ_ASSETS("tccit_yj_assets_summary", "tccit_yj_assets_accdet"),
    /** 利润总额 */
    YJ_PROFITS("tccit_profit_summary", "tccit_yj_profits_accdet"),
    /** 房地产开发特定业务纳税调整额; its adjustments are read from the fetch details of the gross-profit rows */
    FDCTDYW_NSTZ("tccit_fdctdyw_nstz", "tccit_fdctdyw_accdetail"),
    /** 房地产开发特定业务毛利额 */
    FDCTDYW_MLE("tccit_fdctdyw_mle", "tccit_fdctdyw_accdetail"),
    /** 免税收入 */
    YJ_NONTAX("tccit_nontax_summary", "tccit_nontax_accdetail"),
    /** 减计收入 */
    YJ_TREDUCED("tccit_treduced_summary", "tccit_treduced_accdetail"),
    /** 加计扣除 */
    YJ_ADD_DEDUCTION("tccit_add_deduct_summary", "tccit_add_deduct_accdet"),
    /** 所得减免 */
    YJ_INCRED("tccit_incred_summary", "tccit_incred_accdetail"),
    /** 技术转让所得减免 */
    YJ_TECHTRANS("tccit_techtrans_summary", "tccit_techtrans_accdetail"),
    /** 资产加速折旧、摊销 */
    ASSERT_ACCE("tccit_assert_acce_total", "tccit_depreciation_detail"),
    /** 调整明细 */
    ADJUST_DETAIL("tccit_adjust_detail", ""),
    /** 计算页面 */
    SEASONAL_CALC_DET("tccit_seasonal_calc_det", ""),
    /**
     * The branch split is worked out for the accrual purpose only (see
     * BranchCalcPageService.checkBeforeCalcSplit), so both purposes name its one table.
     */
    SEASONAL_CALC_SPLIT("tccit_seasonal_split_sjjt", ""),
    /** 减免所得税资质中间表 */
    JMSD_MIDD_APITUDE("tccit_jmsd_midd_apitude", ""),
    /** 免税、减计收入及加计扣除中间表 */
    NONTAX_SUMMARY_M("tccit_nontax_summary_m", ""),
    /** 调整记录 */
    ADJUST_RECORD("tccit_adjust_record", "");

    /** Entity number of the summary table. */
    private String number;
    /** Entity number of the rule-fetched detail table, "" when the draft type has none. */
    private String detail;

    NssbDraftTypeEnum(String number, String detail) {
        this.number = number;
        // A draft type without a detail table holds "" rather than null, so test it for emptiness.
        // FDCTDYW_NSTZ and FDCTDYW_MLE share one detail table, so looking up a draft type by its
        // detail table is not unique.
        this.detail = detail;
    }

    public String getNumber() {
        // Each constant has its own summary table number, so a lookup by number finds at most one
        // draft type.
        return number;
    }

    public String getDetail() {
        return detail;
    }
}
