// Replacement of the base tax module: what a draft page hands to its step hooks (org, period, status, page).
package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;

public class DraftPluginDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String orgId;
    private final String startDate;
    private final String endDate;
    private final String status;
    private final String focusPage;

    public DraftPluginDto(String orgId, String startDate, String endDate, String status, String focusPage) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.status = status;
        this.focusPage = focusPage;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getStatus() {
        return status;
    }

    public String getFocusPage() {
        return focusPage;
    }
}
