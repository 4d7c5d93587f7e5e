package kd.taxc.tccit.common.enums;

/**
 * Pre-selection of the annual policy (政策确认) from last year's declared annual return: each
 * constant names a policy flag (reportKey) and the rule that turns it on (selectRule). A sheet that
 * was filled in last year has its tab name recorded under the cell key
 * "tccit_qysds_tab#<sheet>#tabname" (see YearReportPreSelectService), so a flag is pre-selected when
 * last year's return has the sheet that the flag's draft feeds.
 * <p>
 * Rule syntax: a cell key in braces stands for the cell's text value, compared with {@code !=}
 * against quoted text ('' is empty text). A rule evaluates to "true" or "false".
 */
public enum YearReportPreSelectEnum {

    /** 视同销售和房地产开发企业特定业务 */
    INCOME1("income1", "{tccit_qysds_tab#A105010#tabname} != ''"),
    /** 未按权责发生制确认收入 */
    INCOME2("income2", "{tccit_qysds_tab#A105020#tabname} != ''"),
    /** 投资收益 */
    INCOME3("income3", "{tccit_qysds_tab#A105030#tabname} != ''"),
    /** 专项用途财政性资金（不征税收入） */
    INCOME9("income9", "{tccit_qysds_tab#A105040#tabname} != ''"),
    /** 职工薪酬 */
    DEDUCT3("deduct3", "{tccit_qysds_tab#A105050#tabname} != ''"),
    /** 广告费和业务宣传费 */
    DEDUCT2("deduct2", "{tccit_qysds_tab#A105060#tabname} != ''"),
    /** 捐赠支出 */
    DEDUCT11("deduct11", "{tccit_qysds_tab#A105070#tabname} != ''"),
    /** 资产折旧、摊销 */
    ASSET1("asset1", "{tccit_qysds_tab#A105080#tabname} != ''"),
    /** 资产损失 */
    ASSET2("asset2", "{tccit_qysds_tab#A105090#tabname} != ''"),
    /** 贷款损失准备金 */
    DKSSZBJTZ("dksszbjtz", "{tccit_qysds_tab#A105120#tabname} != ''"),
    /** 免税、减计收入及加计扣除 */
    YHSX4("yhsx4", "{tccit_qysds_tab#A107010#tabname} != ''"),
    /** 符合条件的居民企业之间的股息、红利等权益性投资收益 */
    YHSX3("yhsx3", "{tccit_qysds_tab#A107011#tabname} != ''"),
    /** 所得减免 */
    YHSX1("yhsx1", "{tccit_qysds_tab#A107020#tabname} != ''"),
    /** 技术转让所得减免 */
    YHSX2("yhsx2", "{tccit_qysds_tab#A107020#tabname} != ''"),
    /** 税额抵免 */
    TAXCREDIT("taxcredit", "{tccit_qysds_tab#A107050#tabname} != ''");

    /**
     * Key of the policy flag that the rule turns on.
     */
    private String reportKey;
    /**
     * Each rule tests one sheet's tab name against ''. YHSX1 and YHSX2 both test sheet A107020, so
     * the two flags are always pre-selected together.
     */
    private String selectRule;

    YearReportPreSelectEnum(String reportKey, String selectRule) {
        this.reportKey = reportKey;
        this.selectRule = selectRule;
    }

    public String getReportKey() {
        return reportKey;
    }

    public String getSelectRule() {
        return selectRule;
    }
}
