/*
 * Looks up and deletes policy-confirmation records in the tccit_policy_confirm entity for one org
 * and an exact start and end date.
 */
package kd.taxc.tccit.business.policy;

import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @Description 年度政策确认数据服务类
 **/
public class YearPolicyService {

    public static final String POLICY_CONFIRM="tccit_policy_confirm";


    /**
     * 查询当前申报期内已经生成的政策确认数据
     * @return
     */
    public static DynamicObject getPolicy(Long orgId, Date startDate, Date endDate){
        QFilter orgFilter = new QFilter("orgid", QCP.equals,orgId);
        QFilter startFilter = new QFilter("startdate", QCP.equals, startDate);
        QFilter endFilter = new QFilter("enddate", QCP.equals, endDate);
        // The query fetches only the id; loadSingle then loads the full object. When nothing
        // matches, the Optional chain returns null.
        DynamicObject policy = QueryServiceHelper.queryOne(POLICY_CONFIRM, "id", new QFilter[]{orgFilter, startFilter, endFilter});

        return Optional.ofNullable(policy)
            .map(s -> BusinessDataServiceHelper.loadSingle(s.get("id"), POLICY_CONFIRM))
            .orElseGet(() -> null);
    }


    /**
     * 删除当前申报期的政策确认数据
     * @param orgid
     */
    public static void clearCurrentPeriod(Long orgid, Date startDate, Date endDate){
        QFilter q1 = new QFilter("orgid", QCP.equals, orgid);
        QFilter q2 = new QFilter("startdate", QCP.equals, startDate);
        QFilter q3 = new QFilter("enddate", QCP.equals, endDate);
        // Deletes every record matching the org and both dates exactly, so a record saved with a
        // different period is kept.
        DeleteServiceHelper.delete(POLICY_CONFIRM, new QFilter[]{q1, q2, q3});
    }

}
