/*
 * Gives seasonal engines a template for computing draft data. calDraftData creates an empty
 * summary list and an empty accounting list, lets doSetDraftData fill them, and stores both in the
 * shared draft engine context. It then runs doHandleRelateData on the summary list and returns
 * that list. Every step except the context write does nothing unless an implementer overrides it.
 */
package kd.taxc.tccit.business.engine.refactoring.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.draft.engine.service.DraftEngineCalService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface SeasonalDraftEngineCalService<T extends EngineModel> extends DraftEngineCalService , SeasonalDraftEngineRuleFetchService , SeasonalDraftEngineRuleService {

    @Override
    default List<DynamicObject> calDraftData(EngineModel engineModel) {
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        List<DynamicObject> summaryList = new ArrayList<>();

        doSetDraftData(engineModel, summaryList, summaryAccountingList);
        doSetDraftEngineContext(summaryList, summaryAccountingList);
        doHandleRelateData(engineModel, summaryList);

        return summaryList;
    }

    /**
     * 填充关联数据
     * @param engineModel
     * @param summaryList
     */
    default void doHandleRelateData(EngineModel engineModel, List<DynamicObject> summaryList) {}

    /**
     * 生成草稿
     * @param engineModel
     * @param summaryList
     * @param summaryAccountingList
     */
    default void doSetDraftData(EngineModel engineModel, List<DynamicObject> summaryList, List<DynamicObject> summaryAccountingList) {}

    /**
     * 装载上下文数据
     * @param summaryList
     * @param summaryAccountingList
     */
    default void doSetDraftEngineContext(List<DynamicObject> summaryList, List<DynamicObject> summaryAccountingList) {
        // Accounting detail is written before the summary. With the defaults both lists are still
        // empty here, so the context holds empty lists under both keys.
        doSetDraftEngineContextOfAccount(summaryAccountingList);
        doSetDraftEngineContextOfSummary(summaryList);
    }

    /**
     * 明细数据写入上下文
     * @param summaryAccountingList
     */
    default void doSetDraftEngineContextOfAccount(List<DynamicObject> summaryAccountingList) {
        getDraftEngineContext().getAccountDataMap().put(getAccountDataMapKey(),summaryAccountingList);
    }

    /**
     * 汇总数据写入上下文
     * @param summaryList
     */
    default void doSetDraftEngineContextOfSummary(List<DynamicObject> summaryList) {
        getDraftEngineContext().getSummaryDataMap().put(getSummaryDataMapKey(),summaryList);
    }



    /**
     * Keys come from the implementing class's simple name. For example, TaxpayEngine gives
     * "TaxpayEngine_account", "TaxpayEngine_summary" and, for relate data,
     * "TaxpayEngine_summary_relate". Two classes with the same simple name in different packages
     * would therefore share keys.
     */
    default String getAccountDataMapKey(){
        return this.getClass().getSimpleName().concat("_account");
    }

    default String getSummaryDataMapKey(){
        return this.getClass().getSimpleName().concat("_summary");
    }

    default String getRelateDataMapKey(){
        return getSummaryDataMapKey().concat("_relate");
    }

}
