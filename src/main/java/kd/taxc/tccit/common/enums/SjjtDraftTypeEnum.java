package kd.taxc.tccit.common.enums;

/**
 * Tables of the quarterly draft for the accrual purpose (draftpurpose "sjjt"). Each draft type
 * has its own "_sjjt" table, so accrual drafts never mix with declaration drafts. The detail
 * tables the project code names directly (tccit_yj_profits_acc_sjjt, tccit_fdc_acc_sjjt, ...) are
 * taken from it; the other names are plain choices in the same style (entity numbers stay within
 * 25 characters).
 */
public enum SjjtDraftTypeEnum {

    /** 总分机构分摊汇总 */
    APPORTION_SUMMARY("tccit_apportion_sum_sjjt", ""),
    /** 弥补以前年度亏损 */
    RECOUP_DEFICIT("tccit_recoup_def_sjjt", ""),
    /** 减免所得税额（企业优惠）汇总 */
    QYYH_SUMMARY("tccit_qyyh_sum_sjjt", ""),
    /** 不征税收入汇总 */
    ZERORATINGIN_SUM("tccit_zeroratingin_sjjt", ""),
    /** 资产总额及从业人数 */
    YJ_ASSETS("tccit_yj_assets_sum_sjjt", "tccit_yj_assets_acc_sjjt"),
    /** 利润总额 */
    YJ_PROFITS("tccit_profit_sum_sjjt", "tccit_yj_profits_acc_sjjt"),
    /** 房地产开发特定业务纳税调整额; its adjustments are read from the fetch details of the gross-profit rows */
    FDCTDYW_NSTZ("tccit_fdctdyw_nstz_sjjt", "tccit_fdc_acc_sjjt"),
    /** 房地产开发特定业务毛利额 */
    FDCTDYW_MLE("tccit_fdctdyw_mle_sjjt", "tccit_fdc_acc_sjjt"),
    /** 免税收入 */
    YJ_NONTAX("tccit_nontax_sum_sjjt", "tccit_nontax_acc_sjjt"),
    /** 减计收入 */
    YJ_TREDUCED("tccit_treduced_sum_sjjt", "tccit_treduced_acc_sjjt"),
    /** 加计扣除 */
    YJ_ADD_DEDUCTION("tccit_add_deduct_sum_sjjt", "tccit_add_deduct_acc_sjjt"),
    /** 所得减免 */
    YJ_INCRED("tccit_incred_sum_sjjt", "tccit_incred_acc_sjjt"),
    /** 技术转让所得减免 */
    YJ_TECHTRANS("tccit_tech_sum_sjjt", "tccit_tech_acc_sjjt"),
    /** 资产加速折旧、摊销 */
    ASSERT_ACCE("tccit_assert_acce_sjjt", "tccit_depre_detail_sjjt"),
    /** 调整明细 */
    ADJUST_DETAIL("tccit_adjust_detail_sjjt", ""),
    /** 计算页面 */
    SEASONAL_CALC_DET("tccit_seasonal_calc_sjjt", ""),
    /** 税额分摊页面 */
    SEASONAL_CALC_SPLIT("tccit_seasonal_split_sjjt", ""),
    /** 减免所得税资质中间表 */
    JMSD_MIDD_APITUDE("tccit_jmsd_midd_sjjt", ""),
    /** 免税、减计收入及加计扣除中间表 */
    NONTAX_SUMMARY_M("tccit_nontax_sum_m_sjjt", ""),
    /** 调整记录 */
    ADJUST_RECORD("tccit_adjust_record_sjjt", "");

    /** Entity number of the summary table. */
    private String number;
    /** Entity number of the rule-fetched detail table, "" when the draft type has none. */
    private String detail;

    /**
     * The detail is "" rather than null when a type has no detail table, so callers test for empty
     * text. FDCTDYW_NSTZ and FDCTDYW_MLE name the same detail table, tccit_fdc_acc_sjjt.
     */
    SjjtDraftTypeEnum(String number, String detail) {
        this.number = number;
        this.detail = detail;
    }

    /**
     * The "_sjjt" summary table that holds this draft type's accrual rows.
     */
    public String getNumber() {
        return number;
    }

    /**
     * Returns "" for the ten types without a rule-fetched detail table.
     */
    public String getDetail() {
        return detail;
    }
}
