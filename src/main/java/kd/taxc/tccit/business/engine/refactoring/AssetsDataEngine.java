/*
 * Produces one summary row for each of cell types 021 and 022, plus the accounting rows behind
 * them. For each type the cell type is stored in the model's custom map, getRules keeps only
 * profit rules whose item number matches it, and the fetched accounting rows are added to the
 * accounting list. Their sum is converted to ten-thousands as bqamount, and calBjamount derives
 * the quarter total from bqamount, the filing deadline and saved first-month rows.
 */
package kd.taxc.tccit.business.engine.refactoring;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleEnginEntityTypeEnum;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 收集营业状况与主要财务指标
 * <p>
 * 021-营业收入
 * <br>
 * 022-主营业务利润率
 */
@Order(0)
public class AssetsDataEngine extends AbstractSeasonalDraftEngine {

    /**
     * The order of this list sets the order in which summary rows are added.
     */
    private final List<String> CELL_TYPES = Arrays.asList("021", "022");

    public AssetsDataEngine(DraftEngineContext context) {
        super(context);
    }

    @Override
    public QFilter[] getOrgAndDateFilters(EngineModel model) {
        return getOrgAndDateEqualsFilters(model);
    }

    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        // cellType must already be in the custom map; a null value throws in the equals call
        // below.
        String cellType = (String) model.getCustom().get("cellType");
        model.addCustom("ruleTypeEnum", RuleTypeEnum.PROFITS);
        List<DynamicObject> ruleList = super.getRules(model);
        return ruleList.stream().filter(s -> cellType.equals(s.getDynamicObject("item").getString("number"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjAssets().getDetail();
    }

    @Override
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return RuleEnginEntityTypeEnum.TCCIT_YJ_ASSETS_ACCDET;
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjAssets().getNumber();
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        String orgId = model.getOrgId();
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());

        for (String cellType : CELL_TYPES) {
            DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
            summary.set("org", orgId);
            summary.set("type", cellType);
            summary.set("skssqq", startDate);
            summary.set("skssqz", endDate);

            // Overwrites the cell type from the previous pass, so the following fetch sees only
            // this type's rules.
            model.addCustom("cellType", cellType);
            List<DynamicObject> account = getRuleSourceData(model);
            summaryAccountingList.addAll(account);
            // 累加科目，单位转换万元
            BigDecimal bqamount = sumAccountingAmount(account).divide(new BigDecimal("10000"), 2, BigDecimal.ROUND_HALF_UP);
            summary.set("bqamount", bqamount);

            // 本季合计金额，特殊处理
            summary.set("bjamount", calBjamount(bqamount, cellType, model));
            summaryList.add(summary);
        }
    }

    /**
     * For 021 it returns bqamount when the deadline check is true or the period starts in month 1,
     * 4, 7 or 10. Otherwise it returns the stored bqamount of the 021 row for the quarter's first
     * month. For 022 it returns bqamount, and for any other type it returns zero.
     */
    private Object calBjamount(BigDecimal bqamount, String type, EngineModel model) {
        // 021-按季申报或季初月取本期金额，否则取本季度首月的本期金额；
        // 022-本期金额
        String orgId = model.getOrgId();
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        DraftTypeObjectVo draftTypeVoObject = getDraftTypeObjectVo(model.getCustom());
        String draftPurpose = (String) model.getCustom().getOrDefault("draftpurpose", "nssb");
        // A true result means quarterly filing; a null result would throw when unboxed in the if
        // below.
        Boolean isAjflag = DeadlineService.getDeadline(orgId, draftPurpose);;
        if ("021".equals(type)) {
            // 按季申报时，本季合计=本期金额
            if (isAjflag){
                return bqamount;
            }

            int monthOfDate = DateUtils.getMonthOfDate(startDate);
            //1、4、7、10月，本季合计=本期金额
            if (Lists.newArrayList(1, 4, 7, 10).contains(monthOfDate)) {
                return bqamount;
            }
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
            // 取本季度首月的021行次进行查询
            Date firstDateOfMonth = DateUtils.getFirstDateOfSeason(startDate);
            Date lastDateOfMonth = DateUtils.getLastDateOfMonth2(firstDateOfMonth);
            QFilter skssqqFilter = new QFilter("skssqq", "=", firstDateOfMonth);
            QFilter skssqzFilter = new QFilter("skssqz", "=", lastDateOfMonth);
            QFilter typeFilter = new QFilter("type", "=", "021");
            DynamicObject object = QueryServiceHelper.queryOne(draftTypeVoObject.getYjAssets().getNumber(), "type,bqamount,bjamount",
                    new QFilter[]{orgFilter, typeFilter, skssqqFilter, skssqzFilter});
            // When no first-month row has been saved, the quarter total falls back to zero rather
            // than to the current amount.
            if (object == null) {
                return BigDecimal.ZERO;

            } else {
                return object.getBigDecimal("bqamount");

            }

        } else if ("022".equals(type)) {
            return bqamount;
        }

        return BigDecimal.ZERO;
    }

    /**
     * @param declareType 申报表类型
     * @return 是否是分支机构成员季度申报表
     */
    @Override
    boolean isBranch(String declareType) {
        // Only 311 and 312 give true; 210, 220, 230 and any other value give false.
        Boolean result = Boolean.FALSE;
        if ("311".equals(declareType) || "312".equals(declareType)) {
            result = Boolean.TRUE;

        } else if ("210".equals(declareType) || "220".equals(declareType) || "230".equals(declareType)) {
            result = Boolean.FALSE;
        }
        return result;
    }

    /**
     * Returns the previous period's summary rows for the org, grouped by type.
     */
    private Map<String, List<DynamicObject>> getLastPeriodSummaryMap(String orgId, Date startDate, Date endDate, Boolean isAjsb, String entityName) {
        QFilter q1 = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter skssqq;
        QFilter skssqz;

        // 取上一季度
        if (isAjsb) {
            //取上季度的日期
            skssqq = new QFilter("skssqq", "=", DateUtils.addMonth(startDate, -3));
            skssqz = new QFilter("skssqz", "=", DateUtils.addMonth(endDate, -3));

        } else {
            // Otherwise it targets the month three months before the season's last date. Example:
            // a May period has a June season end, so it looks up March, the last month of the
            // previous quarter.
            Date lastDateOfSeason = DateUtils.getLastDateOfSeason(startDate);
            Date date = DateUtils.addMonth(lastDateOfSeason, -3);
            Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(date);
            Date lastDateOfMonth = DateUtils.trunc(DateUtils.getLastDateOfMonth(date));

            skssqq = new QFilter("skssqq", "=", firstDateOfMonth);
            skssqz = new QFilter("skssqz", "=", lastDateOfMonth);
        }

        DynamicObjectCollection query = QueryServiceHelper.query(entityName, "type,bqamount,bjamount", new QFilter[]{q1, skssqq, skssqz});
        return query.stream().collect(Collectors.groupingBy(e -> e.getString("type")));
    }

}
