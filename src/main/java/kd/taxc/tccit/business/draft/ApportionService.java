/*
 * Finds the branch share bills used when a consolidated corporate income tax filing is split among
 * branches, and loads the split drafts for the second step. A branch set is returned only when the
 * organization has a share bill in the year of the period start and the summary scheme behind it
 * is audited, active and valid for the whole period. The branch bills under that scheme are then
 * trimmed to the organization's own bill when it belongs to a consolidated filing group. Other
 * methods reuse that list to reach the branches' tax main data, or load apportion drafts by
 * declaration type.
 */
package kd.taxc.tccit.business.draft;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

import org.apache.commons.collections.CollectionUtils;

public class ApportionService {

    //获取查账征收取数的总分机构
    public List<DynamicObject> getBranchShareBills(EngineModel model) {

        String orgId = model.getOrgId();
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        //获取合并申报的汇总主体
        String orgFuId = OrgUtils.queryOrgGroupDetailForAggregator("qysds","1", orgId, startDate, endDate);
        // Both year bounds come from the start date, so a period crossing a year end is matched
        // against the start year's bills only.
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(startDate);
        Date lastDateOfYear = DateUtils.getLastDateOfYear(startDate);
        //根据当前申报期取当年度的分摊方案
        QFilter qPeriod = new QFilter("period", ">=", firstDateOfYear).and("period", "<=", lastDateOfYear);
        QFilter qOrgEnable = new QFilter("org.enable", "=", "1");
        QFilter qOrg = new QFilter("org", "=", Long.parseLong(orgId));
        // queryOne returns at most one row, so when several share bills exist for the organization
        // in the year, only one of them supplies the summary scheme.
        DynamicObject sumScheme = QueryServiceHelper.queryOne("tccit_branch_share_bill", "sumscheme,id", new QFilter[]{qOrg, qPeriod, qOrgEnable });
        // A missing or expired scheme yields an empty mutable list rather than null, so callers
        // can iterate without a null check.
        if (sumScheme == null || isExpire(sumScheme, startDate, endDate)) {
            return Lists.newArrayList();
        }

        QFilter qBillstatus = new QFilter("billstatus", "=", "C");//审核通过
        QFilter qUsable = new QFilter("usable", "=", "1");//参与分摊是否=是
        QFilter qShareId = new QFilter("shareid", "=", "true");//是否总机构Or分支机构 =分支机构
        //根据分摊方案，申报期间，审核状态，组织状态，参与分摊是否 取分支机构数据
        DynamicObjectCollection bills = QueryServiceHelper.query("tccit_branch_share_bill",
                "org,org.name,orgname,hbfnszt,income,salary,asset,sharerate,participation",
                new QFilter[]{new QFilter("sumscheme", "=", sumScheme.get("sumscheme")),
                        qPeriod,qBillstatus,qOrgEnable,qShareId,qUsable});

        // Sized to the full query result, which is the upper bound for both branches below.
        List<DynamicObject> orgBranchShareBills = new ArrayList<>(bills.size());

        // A non-null aggregator means the organization files within a consolidated group, so it
        // keeps only its own branch bill instead of the whole scheme.
        if (null != orgFuId) {
            for (DynamicObject bill : bills) {
                //根据汇总主体，取自己所在的分支子主体数据
                if (orgId.equals(bill.getString("org"))) {
                    orgBranchShareBills.add(bill);
                    // Stops at the first bill whose org id string equals the organization id; any
                    // later duplicates are ignored.
                    break;
                }
            }
        } else {
            orgBranchShareBills.addAll(bills);
        }
        return orgBranchShareBills;
    }

    /**
     * Treats the scheme as unusable unless its latest group record exists, has status "2" and bill
     * status "C", and its validity window covers the whole period from start to end.
     */
    private boolean isExpire(DynamicObject sumscheme, Date start, Date end) {
        if (sumscheme == null) {
            return true;
        }
        DynamicObject object = QueryServiceHelper.queryOne("tctb_org_group_latest", "status,billstatus,effectdate,invaliddate",
                new QFilter[]{new QFilter("id", "=", sumscheme.getLong("sumscheme"))});
        if (object == null || !"2".equals(object.getString("status")) || !"C".equals(object.getString("billstatus"))) {
            return true;
        }
        Date effectdate = object.getDate("effectdate");
        Date invaliddate = object.getDate("invaliddate");
        // For example, an effective date of 2024-04-01 against a period starting 2024-01-01 counts
        // as expired, as does an invalid date of 2024-03-31 against a period ending 2024-06-30. A
        // null invalid date means no end limit.
        return effectdate.compareTo(start) > 0 || (invaliddate != null && invaliddate.compareTo(end) < 0);

    }

    /**
     * The organization id and both period dates arrive as strings in the custom parameters and are
     * parsed here; any declaration type other than "210" or "311" returns the empty array created
     * above.
     */
    public DynamicObject[] querySecondStepTaxSplitDraft(Map<String,Object> customParams,DraftTypeObjectVo draftTypeObjectVo){
        DynamicObject[] dynamicObjects = new DynamicObject[0];
        Object orgid = customParams.get("orgid");
        QFilter qFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        // Rows are matched on a year value of zero together with the exact period start and end.
        QFilter qFilter1 = new QFilter("year", "=", 0);
        Object skssqq = customParams.get("skssqq");
        Date startDate = DateUtils.stringToDate((String) skssqq);
        QFilter qFilter2 = new QFilter("skssqq", "=", startDate);
        Object skssqz = customParams.get("skssqz");
        Date endDate = DateUtils.stringToDate((String) skssqz);
        QFilter qFilter3 = new QFilter("skssqz", "=", endDate);
        String declaretype = (String) customParams.get("declaretype");
        //分支机构分摊汇总申报
        if ("210".equals(declaretype)) {
            // For a branch summary declaration, drafts are matched on the organization field.
            dynamicObjects = BusinessDataServiceHelper.load(draftTypeObjectVo.getApportion().getNumber(),
                    "id,taxorg,taxorgname,taxorgname1,unifiedsocialcode,unifiedsocialcode1,income,emolument,totalassets,rate", new QFilter[]{qFilter, qFilter1,qFilter2,qFilter3});
        } else if ("311".equals(declaretype)) {// 总机构分摊申报
            // For a head-office declaration, the same id is matched against the tax organization
            // field instead of the organization field.
            QFilter qFilter4 = new QFilter("taxorg", "=", Long.parseLong((String) orgid));
            dynamicObjects = BusinessDataServiceHelper.load(draftTypeObjectVo.getApportion().getNumber(),
                    "id,taxorg,taxorgname,taxorgname1,unifiedsocialcode,unifiedsocialcode1,income,emolument,totalassets,rate", new QFilter[]{qFilter4, qFilter1,qFilter2,qFilter3});
        }

        return dynamicObjects;
    }

    public List<DynamicObject> getBranchOrgList(Long orgid, String startDate,String endDate){
        EngineModel engineModel = new EngineModel(String.valueOf(orgid),startDate,endDate);
        // Reuses the share bill lookup, so the same scheme validity and consolidated-group
        // trimming apply here.
        List<DynamicObject> branchShareBills = this.getBranchShareBills(engineModel);
        if (CollectionUtils.isEmpty(branchShareBills)){
            return new ArrayList<>();
        }
        // Only bills whose "hbfnszt" value is "1" contribute their organization ids.
        List<Long> branchOrgIdList = branchShareBills.stream()
                .filter(b -> "1".equals(b.getString("hbfnszt"))).map(b -> b.getLong("org"))
                .collect(Collectors.toList());

        // The tax main data service returns a result wrapper; its data list is returned as is,
        // without checking whether the call succeeded.
        TaxResult<List<DynamicObject>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(branchOrgIdList);

        return listTaxResult.getData();
    }
}
