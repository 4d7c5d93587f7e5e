package kd.taxc.tccit.common.enums;

/**
 * How the quarterly draft treats the R&D additional deduction (加计扣除) for a period, as decided by
 * AddDeductionService.isSuitEndDate from the period end.
 */
public enum AddDeductionScene {

    /** 不展示也不计算 */
    nodisplay_noclac,
    /** 展示并按规则计算 */
    display_calc,
    /** 展示，取上月（上期）底稿数据 */
    display_last_month,
    /** 展示，按规则取数但金额取上期数据 */
    display_last_rule
}
