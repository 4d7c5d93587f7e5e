/*
 * Builds one apportionment summary row per branch share bill returned by ApportionService for the
 * model's period. Rows are numbered from 1 and stored in the context, and calDraftData returns
 * them. Every row's org is the head organization found through OrgUtils for the period, falling
 * back to the model's organization. The tax organization, the code fields and the names come from
 * the bill and from master-data lookups. The delete filters match the model's organization as
 * either org or taxorg and use inclusive date ranges, and there is no account entity.
 */
package kd.taxc.tccit.business.engine.refactoring;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.draft.ApportionService;
import kd.taxc.tccit.business.org.BastaxTaxOrgService;

/**
 * 分支机构分摊草稿引擎
 */
@Order(0)
public class ApportionEngine extends AbstractSeasonalDraftEngine {

    /**
     * Created once in the constructor and reused for each run of this engine.
     */
    private ApportionService apportionService;

    public ApportionEngine(DraftEngineContext context) {
        super(context);
        this.apportionService = new ApportionService();
    }

    @Override
    public List<DynamicObject> calDraftData(EngineModel model) {
        // 明细数据
        List<DynamicObject> summaryList = new ArrayList<>(16);
        // Only summary rows are built here; there are no accounting detail rows.
        doSetDraftData(model, summaryList);
        // 放到上下文中
        doSetDraftEngineContextOfSummary(summaryList);
        return summaryList;
    }

    @Override
    public QFilter[] getOrgAndDateFilters(EngineModel model) {
        String orgId = model.getOrgId();
        long orgid = Long.parseLong(orgId);
        // Matches rows where the model's organization is either the head org or the tax org.
        QFilter q1 = new QFilter("org", "=", orgid).or(new QFilter("taxorg", "=", orgid));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        QFilter q2 = new QFilter("skssqq", ">=",startDate);
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        // The start bound is inclusive on skssqq; the end bound compares skssqz with
        // DateUtils.getDayLast applied to the period end.
        QFilter q3 = new QFilter("skssqz", "<=",DateUtils.getDayLast(endDate));
        return new QFilter[]{q1,q2,q3};
    }


    @Override
    public String getAccountEntityType(EngineModel model) {
        // Null means this engine has no account entity; the delete tables then carry a null first
        // entry.
        return null;
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return this.getDraftTypeObjectVo(model.getCustom()).getApportion().getNumber();
    }


    /**
     * 设置实体数据
     */
    private void doSetDraftData(EngineModel model, List<DynamicObject> summaryList){
        String orgId = model.getOrgId();
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        // The head organization id, or the model's own organization id when the lookup finds none.
        String hoOrgId = queryOrgGroupDetailForAggregator(orgId, startDate, endDate);
        int seq = 1;
        for (DynamicObject bill : apportionService.getBranchShareBills(model)) {
            DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
            Long orgid = bill.getLong("org");
            // taxMain is null when no main record exists for the bill's organization; the code
            // fields below handle that case.
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgid);
            DynamicObject taxMain = result.getData();
            // rowno runs 1, 2, 3… in the order of the bills returned by the service.
            summary.set("rowno", seq++);
            summary.set("org", Long.valueOf(hoOrgId));
            // 名称含“独立生产经营部门”时税务组织置 0，否则取单据组织

            summary.set("taxorg", bill.getString("orgname").contains(ResManager.loadKDString("独立生产经营部门","ApportionEngine_0", "taxc-tccit"))?Long.valueOf(0L): bill.get("org"));
            // Both code fields get the same value; they stay empty when no main record is found.
            summary.set("unifiedsocialcode", taxMain == null ? null : taxMain.get("taxorg.unifiedsocialcode"));
            summary.set("unifiedsocialcode1", taxMain == null ? null : taxMain.get("taxorg.unifiedsocialcode"));
            // When hbfnszt is "0", both name fields take the bill's organization name. Otherwise
            // they take the taxpayer from BastaxTaxOrgService, or an empty string when there is no
            // record.
            if("0".equals(bill.getString("hbfnszt"))) {
                summary.set("taxorgname", bill.getString("orgname"));
                summary.set("taxorgname1", bill.getString("orgname"));
            }else{
                String taxpayer = Optional.ofNullable(BastaxTaxOrgService.getBastaxTaxorg(orgid)).map(s -> s.getString("taxpayer")).orElseGet(()->"");
                summary.set("taxorgname", taxpayer);
                summary.set("taxorgname1",  taxpayer);
            }
            summary.set("skssqq", startDate);
            summary.set("skssqz", endDate);
            summary.set("income", bill.get("income"));
            summary.set("emolument", bill.get("salary"));
            summary.set("totalassets", bill.get("asset"));
            // See getShareRate for how the stored text is parsed.
            summary.set("rate",getShareRate(bill));
            summaryList.add(summary);
        }
    }

    /**
     * 查询汇总纳税的总机构组织，未查到时返回原组织
     */
    private String queryOrgGroupDetailForAggregator(String orgId, Date startDate, Date endDate){
        // Passes the fixed arguments "qysds" and "1" with the organization and period; a null
        // result falls back to the original organization.
        String orgFuId = OrgUtils.queryOrgGroupDetailForAggregator("qysds", "1", orgId, startDate, endDate);
        return orgFuId == null ? orgId : orgFuId;
    }

    private BigDecimal getShareRate(DynamicObject bill) {
        // A null or empty rate gives zero. Text without a percent sign is parsed as a plain
        // decimal, so "0.25" and "25%" give the same value. Non-numeric text throws
        // NumberFormatException.
        String sharerate = bill.getString("sharerate");
        if (StringUtil.isEmpty(sharerate)) {
            return BigDecimal.ZERO;
        }
        // A rate stored with a percent sign is read as a percentage, so "25%" gives 0.25.
        if (sharerate.contains("%")) {
            String replace = sharerate.replace("%", "");
            return new BigDecimal(replace).movePointLeft(2);
        }
        return new BigDecimal(sharerate);
    }

}
