/*
 * Gives seasonal draft engines a common base on top of AbstractDraftEngine. execute runs the
 * pre-delete step and then calDraftData, logging the elapsed time. deleteData removes rows using
 * the entity-to-filter map stored in the shared context under this engine's delete key.
 * getRuleSourceData walks the organizations listed in the model and collects source rows rule by
 * rule, writing the current organization and a fresh serial number into the model's custom map
 * before each fetch. Small helpers build exact-match org and period filters, sum amounts and read
 * cached summary data from the context.
 */
package kd.taxc.tccit.business.engine.refactoring;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.draft.engine.service.AbstractDraftEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.engine.refactoring.service.SeasonalDraftEngine;

/**
 * 规则引擎
 */
public abstract class AbstractSeasonalDraftEngine extends AbstractDraftEngine implements SeasonalDraftEngine {

    public static final Log LOGGER = LogFactory.getLog(AbstractSeasonalDraftEngine.class);

    AbstractSeasonalDraftEngine() {
    }

    AbstractSeasonalDraftEngine(DraftEngineContext draftEngineContext) {
        this.draftEngineContext = draftEngineContext;
    }

    /**
     * The pre-delete step runs before the map is read. A missing or empty entry for this engine's
     * key deletes nothing; otherwise each entity name is deleted with its own filter array.
     */
    public void deleteData(EngineModel model) {
        this.preWorkBeforeDelDraft(model);
        Map<String, QFilter[]> delDataMap = (Map<String, QFilter[]>) this.getDraftEngineContext().getDelDataMap().get(this.getDelDataMapKey());
        if(CollectionUtils.isEmpty(delDataMap)){
            return;
        }
        delDataMap.forEach(DeleteServiceHelper::delete);
    }

    /**
     * Does nothing in this class.
     */
    public void runEngine(EngineModel engineModel) {

    }

    /**
     * Logs the start and the cost in milliseconds, tagged with the trace id and the concrete class
     * name.
     */
    protected List<DynamicObject> execute() throws Exception {
        long start = System.currentTimeMillis();
        LOGGER.info("{0}|{1} start", getCtx().getTraceId(), this.getClass().getSimpleName());
        preWorkBeforeDelDraft(getEngineModel());
        List<DynamicObject> result = calDraftData(getEngineModel());
        long end = System.currentTimeMillis();
        LOGGER.info("{0}|{1} run success|cost:{2}", getCtx().getTraceId(), this.getClass().getSimpleName(), end - start);
        return result;
    }

    @Override
    public String[] getDelDraftTables(EngineModel model) {
        // Account entity first, then summary entity; a subclass that has no account entity
        // (ApportionEngine returns null) leaves a null first element.
        return new String[]{getAccountEntityType(model), getSummaryEntityType(model)};
    }

    /**
     * 按组织逐条规则获取原始数据
     * @param model 模型
     */
    protected List<DynamicObject> getRuleSourceData(EngineModel model){
        // 明细数据
        List<DynamicObject> result = new ArrayList<>();
        // isBranch returns false in this class, so every listed organization is processed unless a
        // subclass overrides it.
        boolean isBranch = isBranch((String) model.getCustom().get("declaretype"));
        List<Long> orgList = (List<Long>) model.getCustom().get("orglist");
        for (Long taxOrgId : orgList) {
            // For branch declarations only the model's own organization is kept; the comparison is
            // by string because getOrgId is a string.
            if(isBranch && !model.getOrgId().equals(String.valueOf(taxOrgId))){
                continue;
            }
            model.addCustom("currentOrg", taxOrgId);
            List<DynamicObject> rules = getRules(model);
            for (DynamicObject rule : rules) {
                // A new UUID per rule, so each rule's rows carry a distinct serial number.
                model.addCustom("serialNo", UUID.randomUUID().toString());
                result.addAll(getRuleSourceData(model, rule));
            }
        }

        return result;
    }

    /**
     * Unlike ApportionEngine's range filters, all three conditions here are exact matches on the
     * org and both period dates.
     */
    protected  QFilter[]  getOrgAndDateEqualsFilters(EngineModel model){
        Long orgId = Long.parseLong(model.getOrgId());
        QFilter q1 = new QFilter("org", "=", orgId);
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        QFilter q2 = new QFilter("skssqq", "=", startDate );
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        QFilter q3 = new QFilter("skssqz", "=",endDate);
        return new QFilter[]{q1,q2,q3};
    }
    BigDecimal sumAccountingAmount(List<DynamicObject> accountingList){
        // An empty list sums to BigDecimal.ZERO.
        return accountingList.stream().map(s-> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    boolean isSJJT(EngineModel model) {
        // True only when the draft purpose is exactly "sjjt"; a missing entry gives false.
        return "sjjt".equals(model.getCustom().get("draftpurpose"));
    }

    boolean isBranch(String declareType){
        return false;
    }

    /**
     * A cached list under the key is returned as is, even when it is empty. The supplier runs only
     * on a cache miss, and its result is not stored here. A null or empty collection becomes a new
     * empty list.
     */
    public  List<DynamicObject>  getSummaryDataByEngineKey(String key, Supplier<DynamicObjectCollection> supplier){
        List<DynamicObject> dynamicObjects = (List<DynamicObject>) this.getDraftEngineContext().getSummaryDataMap().get(key);
        if(dynamicObjects!=null){
            return  dynamicObjects;
        }
        DynamicObjectCollection objectCollection = supplier.get();
        if(CollectionUtils.isEmpty(objectCollection)){
            return new ArrayList<>();
        }
        return objectCollection;
    }
}
