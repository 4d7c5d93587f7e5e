// Replacement of the base tax module: what a batch run is for: org, tax period and template type.
package kd.taxc.bdtaxr.common.taxdeclare.dto;

import java.io.Serializable;
import java.util.Date;

public class TaxableListDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private long org;
    private Date skssqq;
    private Date skssqz;
    private String templatetype;

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }

    public String getTemplatetype() {
        return templatetype;
    }

    public void setTemplatetype(String templatetype) {
        this.templatetype = templatetype;
    }
}
