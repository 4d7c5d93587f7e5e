/*
 * Reads org-level tax settings for batch runs: an org's income tax main record, the category entry
 * for a tax type, the grouping rows an org belongs to for a period, and whether it counts as a
 * branch group. Each method is a stateless lookup.
 */
package kd.taxc.tccit.business.batch;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;

public class OrgHelperService {

    /**
     * 查询界面组织并校验所得税主体维护
     * @param orgId
     * @return
     */
    public DynamicObject findTaxMain(Long orgId) {
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQysdsByOrgIds(Collections.singletonList(orgId));
        // A failed call and an empty list both give null, so callers cannot tell them apart; when
        // several rows come back, only the first is used.
        if (!result.isSuccess() || EmptyCheckUtils.isEmpty(result.getData())) {
            return null;
        }
        return result.getData().get(0);
    }

    /**
     * 获取所属期，所得税类型，征收方式
     * @param org
     * @param taxType
     * @return
     */
    public DynamicObject findTaxInfos(DynamicObject org, String taxType) {

        // Returns the first category entry whose taxtype matches, or null; taxType must be
        // non-null because equals is called on it.
        return org.getDynamicObjectCollection("categoryentryentity")
                .stream()
                .filter(s -> taxType.equals(s.getString("taxtype")))
                .findFirst()
                .orElse(null);
    }

    /**
     * 是否存在归并关系
     * @param orgid 组织
     * @param sbqq 申报期起
     * @param sbqz 申报期止
     * @param declaration 申报类型
     * @param taxtype 税种：所得税
     * @param levelname 归并级次
     * @return
     */
    public Boolean checkOrgDeclaration(Long orgid, Date sbqq, Date sbqz, String declaration, String taxtype, String levelname) {
        DynamicObjectCollection dynamicObjects = queryOrgDeclaration(orgid, sbqq, sbqz, declaration, taxtype, levelname);
        // True as soon as one grouping row matches the filters of queryOrgDeclaration.
        return dynamicObjects != null && dynamicObjects.size() > 0;
    }

    /**
     * 查询归并组织
     * @param orgid
     * @param sbqq
     * @param sbqz
     * @param declaration
     * @param taxtype
     * @param levelname
     * @return
     */
    public DynamicObjectCollection queryOrgDeclaration(Long orgid, Date sbqq, Date sbqz, String declaration, String taxtype, String levelname) {
        QFilter statusFilter = new QFilter("status", "=", "2");
        QFilter q1 = new QFilter("orgrow.orgid", "=", orgid);
        QFilter q2 = new QFilter("taxtype", "=", taxtype);
        QFilter q3 = new QFilter("orgrow.declaration", "=", declaration);
        // The grouping must cover the whole period: effective on or before sbqq, and either with
        // no end or ending on or after sbqz. Example: a row effective before sbqq with a null
        // invaliddate matches, but one ending before sbqz does not.
        QFilter q4 = new QFilter("effectdate", "<=", sbqq);
        QFilter q5 = new QFilter("invaliddate", "is null", null).or(new QFilter("invaliddate", ">=", sbqz));
        QFilter q6 = new QFilter("billstatus", "=", "C");
        if(StringUtil.isNotEmpty(levelname)){
            // An empty levelname leaves the level unfiltered; otherwise the level condition is
            // joined onto the invaliddate filter.
            q5.and(new QFilter("orgrow.levelname", "=", levelname));
        }
        // Only rows of tctb_org_group_latest with status 2 and billstatus C are read, with org,
        // collector org and share id aliased.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tctb_org_group_latest","id,orgrow.orgid as orgid,orgrow.collectorg as collectorg,orgrow.shareid as shareid",new QFilter[]{statusFilter, q1, q2, q3, q4, q5, q6});

        return dynamicObjects;
    }

    public Boolean isFzGroup(String orgid,String startDate,String endDate) {
        // The company type is taken as of endDate, then both dates go to noNeedApply, which gives
        // the result.
        String declaretype = DeclareCompanyTypeService.getDeclareCompanyType(orgid, endDate);
        return DeclareCompanyTypeService.noNeedApply(declaretype, orgid, startDate, endDate);
    }
}
