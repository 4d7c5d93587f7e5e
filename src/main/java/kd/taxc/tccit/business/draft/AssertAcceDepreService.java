/*
 * Finds the accelerated-depreciation row recorded for the period before a given one, or returns
 * null when that earlier period does not exist for the draft. A span of more than one month is
 * treated as a quarter and steps back one quarter. A single month steps back one month, except
 * that "sjjt" drafts read the organization's filing deadline and may instead use the last month of
 * the previous quarter or report no previous period. The chosen window then filters one row by tax
 * organization and rule.
 */
package kd.taxc.tccit.business.draft;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class AssertAcceDepreService implements IDraftTypeObserver {

    /**
     * 查询上期的加速折旧数据，无上期时返回null
     */
    public static DynamicObject getPreData(Long taxOrgId, Long ruleId, Date startDate, Date endDate, String entryName, String draftpurpose) {
        Date lastEndDate;
        Date lastStartDate;
        // 判断是否是跨季度
        int monthDiff = DateUtils.getMonthDiff(startDate, endDate);
        // 跨季度
        if (monthDiff > 1) {
            // 获取上季度第一天
            lastStartDate = DateUtils.addMonth(startDate, -3);
            // Snapping to the season's first day lets a start date inside a quarter still resolve
            // to a whole quarter. For example, a period of April 1 to June 30 gives January 1 to
            // March 31.
            lastStartDate = DateUtils.getFirstDateOfSeason(lastStartDate);
            // 获取上季度最后一天
            lastEndDate = DateUtils.getLastDateOfSeason(lastStartDate);
            // 汇算清缴且截止月份不晚于3月时没有上期数据
            if ("sjjt".equals(draftpurpose) && DateUtils.getMonthOfDate(endDate) <= 3) {
                return null;
            }
        } else {
            // 获取上个月第一天
            lastStartDate = DateUtils.addMonth(startDate, -1);
            lastStartDate = DateUtils.getFirstDateOfMonth(lastStartDate);
            // 获取上个月最后一天
            lastEndDate = DateUtils.getLastDateOfMonth1(lastStartDate);
            if ("sjjt".equals(draftpurpose)) {
                // 按月申报截止1月、按季申报截止不晚于3月时没有上期数据
                TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQysdsByOrgIds(Collections.singletonList(taxOrgId));
                // The deadline is read from the first category entry of the first tax main record
                // returned; if the call fails or returns nothing, the plain previous month is
                // kept.
                if (result.isSuccess() && result.getData().size() > 0) {
                    String deadline = result.getData().get(0).getDynamicObjectCollection("categoryentryentity").get(0).getString("deadline");
                    if ("aysb".equals(deadline) && DateUtils.getMonthOfDate(endDate) <= 1) {
                        return null;
                    }
                    if("ajsb".equals(deadline)){
                        if(DateUtils.getMonthOfDate(endDate) <= 3){
                            return null;
                        }else {
                            // 本季度最后一天
                            lastEndDate = DateUtils.getLastDateOfSeason(startDate);
                            // 上季度最后一个月作为上期
                            lastEndDate = DateUtils.addMonth(lastEndDate, -3);
                            // For example, with quarterly filing and May 1 as start, the season
                            // ends June 30, three months back lands in March, and the window
                            // becomes March 1 to March 31.
                            lastEndDate = DateUtils.getLastDateOfMonth1(lastEndDate);
                            lastStartDate = DateUtils.getFirstDateOfMonth(lastEndDate);
                        }
                    }

                }

            }
        }
        QFilter qFilterOrg = new QFilter("taxorg", "=", taxOrgId);
        // The window is a range, so any row whose period lies within the previous period matches,
        // not only one with exactly those bounds.
        QFilter qFilterSkssqq = new QFilter("skssqq", ">=", lastStartDate);
        QFilter qFilterSkssqz = new QFilter("skssqz", "<=", lastEndDate);
        QFilter qFilterRuleId = new QFilter("rule", "=", ruleId);
        // queryOne returns a single row even when several fall inside the window, and null when
        // none does.
        return QueryServiceHelper.queryOne(entryName, "zcyz,zzzjje,zzzjje1,xsjszjyhjsdzjje1,azssybgdjsdzjje,xsjszjyhjsdzjje,currentadjustamount",
                new QFilter[]{qFilterOrg, qFilterSkssqq, qFilterSkssqz, qFilterRuleId});
    }

}
