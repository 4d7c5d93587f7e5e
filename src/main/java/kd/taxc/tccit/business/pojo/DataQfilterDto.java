package kd.taxc.tccit.business.pojo;

import java.util.Date;

/**
 * Org and period of an annual draft; the summaries are filtered on orgid, skssqq and skssqz.
 */
public class DataQfilterDto {

    private Long orgId;
    private Date skssqq;
    private Date skssqz;

    /**
     * There are no setters, so the org and period are fixed once built.
     */
    public DataQfilterDto(Long orgId, Date skssqq, Date skssqz) {
        this.orgId = orgId;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }
}
