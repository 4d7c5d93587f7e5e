// Replacement of the base tax module: creates the tax provision bills of the branches of a quarterly corporate income tax accrual.
package kd.taxc.bdtaxr.business.provision.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;

/**
 * For each accrual draft, each branch row of its split ({@code tccit_seasonal_split_sjjt} rows
 * whose {@code draftnumber} is the draft's number) becomes a provision bill
 * ({@code itp_proviston_taxes}): the branch as {@code taxorg}, its default accounting org, the
 * branch's amount {@code branchybtse} as {@code total}, the period, the provision item "JTSX-0001"
 * ({@code itp_proviston_item}) and the draft as source ({@code entitytype}, {@code entitynumber}).
 * Branch bills made earlier from the same draft are replaced.
 */
public class QysdsjbCreateProvisionServiceImpl {
    public static final String PROVISION = "itp_proviston_taxes";

    public List<DynamicObject> createBranchProvision(AccrualListEnum accrualList, List<DynamicObject> drafts) {
        DynamicObject item = QueryServiceHelper.queryOne("itp_proviston_item", "id", new QFilter[]{new QFilter("number", "=", "JTSX-0001")});
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject draft : drafts) {
            String draftNumber = draft.getString("billno");
            DynamicObject[] branches = BusinessDataServiceHelper.load("tccit_seasonal_split_sjjt", "branchorgid,branchybtse,org,draftnumber,skssqq,skssqz",
                    new QFilter[]{new QFilter("draftnumber", "=", draftNumber)});
            DeleteServiceHelper.delete(PROVISION, new QFilter[]{new QFilter("entitynumber", "=", draftNumber), new QFilter("branch", "=", Boolean.TRUE)});
            for (DynamicObject branch : branches) {
                long branchOrg = branch.getDynamicObject("branchorgid").getLong("id");
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(PROVISION);
                bill.set("billno", DeclareServiceHelper.generateSBBNo(PROVISION).replace("X", "JT"));
                bill.set("billstatus", "A");
                bill.set("accruallist", accrualList.name());
                bill.set("branch", Boolean.TRUE);
                bill.set("taxorg", branchOrg);
                bill.set("accountorg", OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(branchOrg).getData());
                bill.set("provistonitem", item == null ? null : item.get("id"));
                bill.set("total", branch.getBigDecimal("branchybtse"));
                bill.set("startdate", branch.getDate("skssqq"));
                bill.set("enddate", branch.getDate("skssqz"));
                bill.set("entitytype", "tccit_sjjt_list");
                bill.set("entitynumber", draftNumber);
                bills.add(bill);
            }
        }
        if (!bills.isEmpty()) {
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
        return bills;
    }
}
