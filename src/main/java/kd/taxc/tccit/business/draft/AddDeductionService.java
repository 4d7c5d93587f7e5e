/*
 * Decides how the additional-deduction figure is shown and computed for a draft, and sums the
 * income recorded for the period before the current one. The scene choice rests only on the period
 * end date, the draft purpose and whether filing is quarterly. The previous-period total shifts
 * the current period back by its own length and adds the "income" of every matching row.
 */
package kd.taxc.tccit.business.draft;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tccit.common.enums.AddDeductionScene;
import kd.taxc.tccit.common.utils.LocalDateUtils;

public class AddDeductionService {

    /**
     * 根据草稿用途、是否按季申报及截止日期判定加计扣除的显示与计算方式
     */
    public static AddDeductionScene isSuitEndDate(String draftPurpose,Boolean isAjsb, Date endDate){
        // If the end date converts to null, the method returns no display and no calculation
        // instead of failing on the date checks below.
        Optional<LocalDate> object = Optional.ofNullable(LocalDateUtils.date2LocalDate(endDate));
        if(!object.isPresent()) {
            return AddDeductionScene.nodisplay_noclac;
        }

        LocalDate dateEnd = object.get();
        int year = dateEnd.getYear();

        // This block applies only to "sjjt" drafts filed quarterly from 2023 on. For example, an
        // end date of 2023-07-31 returns display_calc here, while the general rules below would
        // return display_last_month. A date that this block does not resolve, such as 2023-04-15,
        // falls through to the general rules.
        if ("sjjt".equals(draftPurpose) && year >= 2023 && isAjsb) {
            /**
             * 增加跨季度关键逻辑
             */
            if (dateEnd.isBefore(LocalDate.of(year, 3, 31)) ||  dateEnd.isEqual(LocalDate.of(year, 3, 31))) {
                return AddDeductionScene.nodisplay_noclac;
            }
            if (!dateEnd.isBefore(LocalDate.of(year, 4, 30))  && !dateEnd.isAfter(LocalDate.of(year, 9, 30))) {
                return AddDeductionScene.display_calc;
            }
        }

        // General rules: any end date before June 30 of its year gets no display and no
        // calculation.
        if(dateEnd.isBefore(LocalDate.of(year ,6,30))){
            return AddDeductionScene.nodisplay_noclac;
        }
        if(dateEnd.isEqual(LocalDate.of(year,6,30)) || dateEnd.isEqual(LocalDate.of(year,9,30))){
            return AddDeductionScene.display_calc;
        }
        // The two month-ends inside the third quarter take the previous month's value rather than
        // a fresh calculation.
        if(dateEnd.isEqual(LocalDate.of(year,7,31)) || dateEnd.isEqual(LocalDate.of(year,8,31))){
            return AddDeductionScene.display_last_month;
        }
        // Any date after September 30, such as 2024-12-31, uses the last rule.
        if(dateEnd.isAfter(LocalDate.of(year,9,30))){
            return AddDeductionScene.display_last_rule;
        }
        // Remaining dates between June 30 and September 30 that are not month-ends, such as July
        // 15, get no display and no calculation.
        return AddDeductionScene.nodisplay_noclac;
    }



    /**
     * 查询上期数据
     */
    public static BigDecimal queryLastPeriodData(String orgId, Long taxorgid, String startDate,String endDate, Long ruleId, String entityName) {
        Date startDate2 = DateUtils.stringToDate2(startDate);
        Date endDate2 = DateUtils.stringToDate2(endDate);
        // The previous period is the current one shifted back by its month span; for example,
        // April 1 to June 30 spans 3 months and shifts back to January 1 to March 31.
        int monthDiff = DateUtils.getMonthDiff(startDate2,endDate2);
        QFilter qFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter qFilter1 = new QFilter("skssqq", "=", DateUtils.addMonth(startDate2,-monthDiff));
        // The shifted end date is moved to the last day of its month, so the filter matches a
        // period ending on a month-end whatever day the shift lands on.
        QFilter qFilter2 = new QFilter("skssqz", "=", DateUtils.getLastDateOfMonth1(DateUtils.addMonth(endDate2,-monthDiff)));
        QFilter qFilter3 = new QFilter("rule", "=", ruleId);
        QFilter qFilter4 = new QFilter("taxorg", "=", taxorgid);
        // Every field of the entity is selected, though only "income" is read below.
        String field = MetadataUtil.getAllFieldToQuery(entityName);
        DynamicObjectCollection query = QueryServiceHelper.query(entityName, field, new QFilter[]{qFilter, qFilter1, qFilter2,qFilter3,qFilter4});
        // All matching rows are summed, so duplicate rows for the same period add together; no
        // rows gives zero.
        return !CollectionUtils.isEmpty(query) ? query.stream().map(s->s.getBigDecimal("income")).reduce(BigDecimal.ZERO, BigDecimal::add) : BigDecimal.ZERO;
    }
}
