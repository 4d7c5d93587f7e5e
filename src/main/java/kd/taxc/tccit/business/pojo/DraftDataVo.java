/*
 * Holds eight headline amounts of an annual draft as BigDecimal fields. Each field starts at zero,
 * so a getter returns zero for any amount that was never set. Every amount has a plain getter and
 * setter, and nothing links or recomputes the fields from one another.
 */
package kd.taxc.tccit.business.pojo;

import java.math.BigDecimal;

/**
 * Headline amounts of an annual draft, collected from its summaries.
 */
public class DraftDataVo {

    /** 利润总额 */
    private BigDecimal lrze = BigDecimal.ZERO;
    /** 纳税调整增加额 */
    private BigDecimal nstzzje = BigDecimal.ZERO;
    /** 纳税调整减少额 */
    private BigDecimal nstzjse = BigDecimal.ZERO;
    /** 免税、减计收入及加计扣除 */
    private BigDecimal msjjjjkc = BigDecimal.ZERO;
    /** 所得减免 */
    private BigDecimal sdjm = BigDecimal.ZERO;
    /** 弥补以前年度亏损 */
    private BigDecimal mbyqndks = BigDecimal.ZERO;
    /** 抵扣应纳税所得额 */
    private BigDecimal dkynssde = BigDecimal.ZERO;
    /** 应纳所得税额 */
    private BigDecimal dmsdse = BigDecimal.ZERO;

    /**
     * Returns the stored reference. BigDecimal is immutable, so a caller cannot alter the held
     * amount through it.
     */
    public BigDecimal getLrze() {
        return lrze;
    }

    /**
     * Stores the value exactly as given, with no null check and no rounding or scaling. A null
     * here replaces the zero default, and the getter then returns null.
     */
    public void setLrze(BigDecimal lrze) {
        this.lrze = lrze;
    }

    public BigDecimal getNstzzje() {
        return nstzzje;
    }

    public void setNstzzje(BigDecimal nstzzje) {
        this.nstzzje = nstzzje;
    }

    public BigDecimal getNstzjse() {
        return nstzjse;
    }

    public void setNstzjse(BigDecimal nstzjse) {
        this.nstzjse = nstzjse;
    }

    public BigDecimal getMsjjjjkc() {
        return msjjjjkc;
    }

    public void setMsjjjjkc(BigDecimal msjjjjkc) {
        this.msjjjjkc = msjjjjkc;
    }

    public BigDecimal getSdjm() {
        return sdjm;
    }

    public void setSdjm(BigDecimal sdjm) {
        this.sdjm = sdjm;
    }

    public BigDecimal getMbyqndks() {
        return mbyqndks;
    }

    public void setMbyqndks(BigDecimal mbyqndks) {
        this.mbyqndks = mbyqndks;
    }

    public BigDecimal getDkynssde() {
        return dkynssde;
    }

    public void setDkynssde(BigDecimal dkynssde) {
        this.dkynssde = dkynssde;
    }

    /**
     * Read on its own. It is not derived from the seven income-side amounts above, so setting
     * those does not change it.
     */
    public BigDecimal getDmsdse() {
        return dmsdse;
    }

    public void setDmsdse(BigDecimal dmsdse) {
        this.dmsdse = dmsdse;
    }
}
