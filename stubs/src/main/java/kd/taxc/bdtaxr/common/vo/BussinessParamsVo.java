// Replacement of the base tax module: the business parameters a dynamic-row data plug-in gets (org and declaration period).
package kd.taxc.bdtaxr.common.vo;

import java.io.Serializable;
import java.util.Date;

public class BussinessParamsVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String orgId;
    private Date startDate;
    private Date endDate;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
