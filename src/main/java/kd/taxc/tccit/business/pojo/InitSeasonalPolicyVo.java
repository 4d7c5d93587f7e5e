package kd.taxc.tccit.business.pojo;

/**
 * Starting values of a quarterly policy (政策标识) worked out by
 * SeasonalPolicyService.initSeasonalPolicy: head counts, restricted-industry flag, levy type and
 * whether a previous draft exists.
 */
public class InitSeasonalPolicyVo {

    /** 季初从业人数 */
    private Integer sospersonnum = 0;
    /** 季末从业人数 */
    private Integer eospersonnum = 0;
    /** 是否从事国家限制或禁止行业 */
    private Boolean illegal = Boolean.FALSE;
    /** 征收方式 */
    private String levytype = "";
    /** 是否存在上期底稿 */
    private Boolean existsPreviousDraft = Boolean.FALSE;
    /**
     * 适用政策: "1" picks the current (_NEW) qualification texts, anything else the original ones
     * (see ApitudeMiddService). Nothing sets it yet, so a new policy starts on the current set.
     */
    private String suittype = "1";

    /**
     * Head counts start at 0 and flags at false, so any value the service leaves unset reads as a
     * default rather than null.
     */
    public Integer getSospersonnum() {
        return sospersonnum;
    }

    public void setSospersonnum(Integer sospersonnum) {
        this.sospersonnum = sospersonnum;
    }

    public Integer getEospersonnum() {
        return eospersonnum;
    }

    public void setEospersonnum(Integer eospersonnum) {
        this.eospersonnum = eospersonnum;
    }

    public Boolean getIllegal() {
        return illegal;
    }

    public void setIllegal(Boolean illegal) {
        this.illegal = illegal;
    }

    public String getLevytype() {
        return levytype;
    }

    public void setLevytype(String levytype) {
        this.levytype = levytype;
    }

    /**
     * Starts false, so a policy counts as having no previous draft until the service finds one.
     */
    public Boolean getExistsPreviousDraft() {
        return existsPreviousDraft;
    }

    public void setExistsPreviousDraft(Boolean existsPreviousDraft) {
        this.existsPreviousDraft = existsPreviousDraft;
    }

    public String getSuittype() {
        return suittype;
    }
}
