/*
 * Carries a query period and the comparison period before it as four dates. The constructor with
 * arguments sets all four at once, and there are getters but no setters, so the values cannot
 * change after construction.
 */
package kd.taxc.tccit.business.pojo;

import java.util.Date;

/**
 * A query period and the period before it (the comparison period), as worked out by
 * DateRangeUtils.initStartAndEndDate.
 */
public class DateRangeVo {

    private Date startDate;
    private Date endDate;
    private Date lastStartDate;
    private Date lastEndDate;

    /**
     * Leaves all four dates null, so every getter then returns null.
     */
    public DateRangeVo() {
    }

    public DateRangeVo(Date startDate, Date endDate, Date lastStartDate, Date lastEndDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.lastStartDate = lastStartDate;
        this.lastEndDate = lastEndDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getLastStartDate() {
        return lastStartDate;
    }

    public Date getLastEndDate() {
        return lastEndDate;
    }
}
