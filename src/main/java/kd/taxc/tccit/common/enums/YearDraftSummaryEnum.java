package kd.taxc.tccit.common.enums;

import kd.bos.orm.query.QFilter;
import kd.taxc.tccit.business.pojo.DataQfilterDto;

/**
 * The annual draft summaries the headline amounts are collected from. Each constant is named after
 * its entity number, which is also the key of the collected result.
 */
public enum YearDraftSummaryEnum {

    /** A100000-1 利润总额 */
    tccit_dg_a100000_1_sum,
    /** A100000-2 纳税调整 */
    tccit_domestic_adjust,
    /** A100000-4 所得减免 */
    tccit_dg_a100000_4_sum,
    /** B105060 弥补亏损 */
    tccit_dg_b105060_sum,
    /** A100000-7 抵扣应纳税所得额 */
    tccit_dg_a100000_7_sum,
    /** A100000-3 税额计算 */
    tccit_setz_sejs_sum;

    /**
     * The constant name is the entity number and the key of the collected result. Renaming a
     * constant changes both.
     */
    public String getEntityName() {
        return name();
    }

    /**
     * Rows of the given org and period: all these summaries carry orgid, skssqq and skssqz.
     */
    public QFilter[] getQfilter(DataQfilterDto dto) {
        // Every summary listed here must have orgid, skssqq and skssqz, or the query fails.
        QFilter orgFilter = new QFilter("orgid", "=", dto.getOrgId());
        // Both period bounds must be equal, so only rows of exactly this period match. A row
        // covering part of the period is left out.
        QFilter dateFilter = new QFilter("skssqq", "=", dto.getSkssqq()).and(new QFilter("skssqz", "=", dto.getSkssqz()));
        return new QFilter[]{orgFilter, dateFilter};
    }
}
