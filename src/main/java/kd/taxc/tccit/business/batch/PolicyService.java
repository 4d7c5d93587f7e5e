/*
 * Finds which tax orgs a policy confirmation covers for an org and an exact period, using either
 * the annual confirmation bill or the seasonal one. Both methods query the header id, load the
 * full bill to read its tree entries, and fall back to a list that holds only the requested org.
 */
package kd.taxc.tccit.business.batch;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class PolicyService {
    public static final String TCCIT_POLICY_CONFIRM = "tccit_policy_confirm";
    public static final String TCCIT_SEASONAL_POLICY = "tccit_seasonal_policy";

    /**
     * startdate and enddate are parsed by DateUtils and must match the bill's dates exactly; orgid
     * must be numeric.
     */
    public static List<Object> getOrgIdsByYearPolicy(String orgid, String startdate, String enddate){
        QFilter q1 = new QFilter("orgid", "=", Long.parseLong(orgid));
        QFilter q2 =new QFilter("startdate","=",DateUtils.stringToDate(startdate));
        QFilter q3 =new QFilter("enddate","=",DateUtils.stringToDate(enddate));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tccit_policy_confirm", "id", new QFilter[]{q1,q2,q3});
        if(dynamicObject!=null){
            DynamicObject load = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), TCCIT_POLICY_CONFIRM);
            DynamicObjectCollection treeentryentity = load.getDynamicObjectCollection("treeentryentity");
            // Ids are read as strings here, so this list holds String values, unlike the Long
            // values of the seasonal version.
            List<Object> taxorgs = treeentryentity.stream().map(s -> s.getString("taxorg_id")).collect(Collectors.toList());
            if(CollectionUtils.isEmpty(taxorgs)){
                // A bill with no tree entries gives the same fallback as no bill; for example,
                // orgid 1001 gives a list holding the string 1001.
                return Lists.newArrayList(orgid);
            }

            return taxorgs;
        }

        return Lists.newArrayList(orgid);
    }

    public static List<Object> getOrgIdsBySeaSonalPolicy(String orgid, String startdate, String enddate){
        QFilter q1 = new QFilter("orgid", "=", Long.parseLong(orgid));
        QFilter q2 =new QFilter("startdate","=",DateUtils.stringToDate(startdate));
        QFilter q3 =new QFilter("enddate","=",DateUtils.stringToDate(enddate));
        // Only seasonal bills whose draft purpose is nssb count.
        QFilter q4 =new QFilter("draftpurpose","=","nssb");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(TCCIT_SEASONAL_POLICY, "id", new QFilter[]{q1,q2,q3,q4});

        if(dynamicObject!=null){
            DynamicObject load = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), TCCIT_SEASONAL_POLICY);
            DynamicObjectCollection treeentryentity = load.getDynamicObjectCollection("treeentryentity");
            List<Object> taxorgs = treeentryentity.stream().map(s -> s.getLong("taxorg_id")).collect(Collectors.toList());
            if(CollectionUtils.isEmpty(taxorgs)){
                // The fallback here is the parsed Long, so 1001 becomes a list holding 1001L.
                return Lists.newArrayList(Long.parseLong(orgid));
            }

            return taxorgs;
        }

        return Lists.newArrayList(Long.parseLong(orgid));
    }


}
