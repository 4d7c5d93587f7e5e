/*
 * Reads an organization's enterprise income tax filing settings. Whether it files quarterly comes
 * from the tax category deadline, or, for purpose sjjt, from the cycle of its first provision
 * share plan. It also builds a filter for periods spanning several months.
 */
package kd.taxc.tccit.business.draft;

import com.google.common.collect.Lists;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeadlineService {
    public static Boolean getDeadline(String orgId){
        //查询组织所得税截止方式
        String taxDeadLine = null;
        // Only a category deadline of ajsb gives true; a missing category gives false.
        DynamicObject category = TaxBaseDataUtils.queryCategoryByTaxtype(Long.parseLong(orgId), "qysds");
        if(category != null){
            taxDeadLine = category.getString("deadline");
        }
        return "ajsb".equals(taxDeadLine);
    }

    /**
     * 是否按季申报
     * @param orgId
     * @param draftpurpose
     * @return
     */
    public static Boolean getDeadline(String orgId,String draftpurpose){
        if ("sjjt".equals(draftpurpose)){
            String currentTaxCycle = getCurrentTaxCycle(Long.parseLong(orgId));
            return "season".equals(currentTaxCycle);
        }
        return getDeadline(orgId);
    }


    public static QFilter getQFilter(Date startdate,Date enddate){
        QFilter q = null;
        int month1 = DateUtils.getMonthOfDate(startdate);
        int month2 = DateUtils.getMonthOfDate(enddate);
        int diffDay = month2 - month1;
        // Only months are compared; e.g. January to March gives 2 and returns a taxperiod-is-null
        // filter, while a single-month period returns null.
        if(diffDay>0){
            q = QFilter.isNull("taxperiod");
        }
        return q;
    }

    public static String getCurrentTaxCycle(Long orgId){
        DynamicObjectCollection sharePlans = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryId(Lists.newArrayList(orgId), DeclareTaxType.QYSDS.getBaseTaxId()).getData();
        if (CollectionUtils.isEmpty(sharePlans)){
            return null;
        }
        // Only the first plan is read; with no plans the result is null.
        String cycle=sharePlans.get(0).getString("ruleentity.rule.cycle");
        return cycle;
    }
}
