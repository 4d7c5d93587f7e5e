/*
 * Groups the table names of each quarterly draft type into twenty DraftTypeVo fields, each with
 * its own getter and setter. Every field starts null, so a getter returns null for any draft type
 * that was never set. Each DraftTypeVo pairs the entity number of a summary table with the number
 * of a detail table, or an empty detail number when the type has none. The object holds no logic:
 * a caller picks the field for the draft type it is handling and reads both numbers from it.
 */
package kd.taxc.tccit.business.pojo;

/**
 * The tables of a quarterly draft, one DraftTypeVo per draft type. The tax-declaration purpose
 * (nssb) and the accrual purpose (sjjt) keep their drafts in separate tables, so each purpose
 * builds its own object from its enum (NssbDraftTypeEnum, SjjtDraftTypeEnum).
 */
public class DraftTypeObjectVo {

    /** 总分机构分摊汇总 */
    private DraftTypeVo apportion;
    /** 弥补以前年度亏损 */
    private DraftTypeVo recoupDeficit;
    /** 减免所得税额（企业优惠）汇总 */
    private DraftTypeVo qyyh;
    /** 不征税收入汇总 */
    private DraftTypeVo zeroratingin;
    /** 资产总额及从业人数 */
    private DraftTypeVo yjAssets;
    /** 利润总额 */
    private DraftTypeVo yjProfits;
    /** 房地产开发特定业务纳税调整额 */
    private DraftTypeVo fdctdywNstz;
    /** 房地产开发特定业务毛利额 */
    private DraftTypeVo fdctdywMle;
    /** 免税收入 */
    private DraftTypeVo yjNontax;
    /** 减计收入 */
    private DraftTypeVo yjTreduced;
    /** 加计扣除 */
    private DraftTypeVo yjAddDuduction;
    /** 所得减免 */
    private DraftTypeVo yjIncred;
    /** 技术转让所得减免 */
    private DraftTypeVo yjTechtrans;
    /** 资产加速折旧、摊销 */
    private DraftTypeVo assertAcce;
    /** 调整明细 */
    private DraftTypeVo adjustDetail;
    /** 计算页面 */
    private DraftTypeVo seasonalCalcDet;
    /** 税额分摊页面 */
    private DraftTypeVo seasonalCalcSplit;
    /** 减免所得税资质中间表 */
    private DraftTypeVo jmsdMiddApitude;
    /** 免税、减计收入及加计扣除中间表 */
    private DraftTypeVo nontaxSummaryM;
    /** 调整记录 */
    private DraftTypeVo adjustRecord;

    /**
     * Returns the held instance, not a copy. DraftTypeVo has no setters, so the table names cannot
     * be changed through the returned object.
     */
    public DraftTypeVo getApportion() {
        return apportion;
    }

    /**
     * Accepts null, which leaves the draft type unset. Nothing checks that the tables passed in
     * belong to this draft type, so a mix-up between fields goes unnoticed here.
     */
    public void setApportion(DraftTypeVo apportion) {
        this.apportion = apportion;
    }

    public DraftTypeVo getRecoupDeficit() {
        return recoupDeficit;
    }

    public void setRecoupDeficit(DraftTypeVo recoupDeficit) {
        this.recoupDeficit = recoupDeficit;
    }

    public DraftTypeVo getQyyh() {
        return qyyh;
    }

    public void setQyyh(DraftTypeVo qyyh) {
        this.qyyh = qyyh;
    }

    public DraftTypeVo getZeroratingin() {
        return zeroratingin;
    }

    public void setZeroratingin(DraftTypeVo zeroratingin) {
        this.zeroratingin = zeroratingin;
    }

    public DraftTypeVo getYjAssets() {
        return yjAssets;
    }

    public void setYjAssets(DraftTypeVo yjAssets) {
        this.yjAssets = yjAssets;
    }

    /**
     * Null until set. When it is set, check getDetail for an empty string before treating the type
     * as having a detail table.
     */
    public DraftTypeVo getYjProfits() {
        return yjProfits;
    }

    public void setYjProfits(DraftTypeVo yjProfits) {
        this.yjProfits = yjProfits;
    }

    public DraftTypeVo getFdctdywNstz() {
        return fdctdywNstz;
    }

    public void setFdctdywNstz(DraftTypeVo fdctdywNstz) {
        this.fdctdywNstz = fdctdywNstz;
    }

    public DraftTypeVo getFdctdywMle() {
        return fdctdywMle;
    }

    public void setFdctdywMle(DraftTypeVo fdctdywMle) {
        this.fdctdywMle = fdctdywMle;
    }

    public DraftTypeVo getYjNontax() {
        return yjNontax;
    }

    public void setYjNontax(DraftTypeVo yjNontax) {
        this.yjNontax = yjNontax;
    }

    public DraftTypeVo getYjTreduced() {
        return yjTreduced;
    }

    public void setYjTreduced(DraftTypeVo yjTreduced) {
        this.yjTreduced = yjTreduced;
    }

    /**
     * The accessor names follow the field spelling, so renaming yjAddDuduction means renaming its
     * getter, its setter and every call to them together.
     */
    public DraftTypeVo getYjAddDuduction() {
        return yjAddDuduction;
    }

    public void setYjAddDuduction(DraftTypeVo yjAddDuduction) {
        this.yjAddDuduction = yjAddDuduction;
    }

    public DraftTypeVo getYjIncred() {
        return yjIncred;
    }

    public void setYjIncred(DraftTypeVo yjIncred) {
        this.yjIncred = yjIncred;
    }

    public DraftTypeVo getYjTechtrans() {
        return yjTechtrans;
    }

    public void setYjTechtrans(DraftTypeVo yjTechtrans) {
        this.yjTechtrans = yjTechtrans;
    }

    public DraftTypeVo getAssertAcce() {
        return assertAcce;
    }

    public void setAssertAcce(DraftTypeVo assertAcce) {
        this.assertAcce = assertAcce;
    }

    public DraftTypeVo getAdjustDetail() {
        return adjustDetail;
    }

    public void setAdjustDetail(DraftTypeVo adjustDetail) {
        this.adjustDetail = adjustDetail;
    }

    /**
     * The calculation page and the tax-split page are two separate draft types, each with its own
     * table pair, so filling one leaves the other null.
     */
    public DraftTypeVo getSeasonalCalcDet() {
        return seasonalCalcDet;
    }

    public void setSeasonalCalcDet(DraftTypeVo seasonalCalcDet) {
        this.seasonalCalcDet = seasonalCalcDet;
    }

    public DraftTypeVo getSeasonalCalcSplit() {
        return seasonalCalcSplit;
    }

    public void setSeasonalCalcSplit(DraftTypeVo seasonalCalcSplit) {
        this.seasonalCalcSplit = seasonalCalcSplit;
    }

    /**
     * This intermediate table is a separate field from the qyyh summary above. Setting one does
     * not set the other.
     */
    public DraftTypeVo getJmsdMiddApitude() {
        return jmsdMiddApitude;
    }

    public void setJmsdMiddApitude(DraftTypeVo jmsdMiddApitude) {
        this.jmsdMiddApitude = jmsdMiddApitude;
    }

    /**
     * This intermediate table is likewise separate from the yjNontax, yjTreduced and
     * yjAddDuduction summaries.
     */
    public DraftTypeVo getNontaxSummaryM() {
        return nontaxSummaryM;
    }

    public void setNontaxSummaryM(DraftTypeVo nontaxSummaryM) {
        this.nontaxSummaryM = nontaxSummaryM;
    }

    /**
     * The last of the twenty fields. Adding a draft type takes a new field, a getter and a setter
     * here, plus a matching entry in each enum that fills this object.
     */
    public DraftTypeVo getAdjustRecord() {
        return adjustRecord;
    }

    public void setAdjustRecord(DraftTypeVo adjustRecord) {
        this.adjustRecord = adjustRecord;
    }
}
