/*
 * Prepares the delete step that comes before regenerating a seasonal draft. preWorkBeforeDelDraft
 * maps each table to delete onto an array of filters by organisation and tax period, adds the two
 * adjustment tables for the draft type, and lets the implementer add more. It stores the map in
 * the shared context under the class's simple name plus "_del". Nothing is deleted here; the map
 * is only recorded.
 */
package kd.taxc.tccit.business.engine.refactoring.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.draft.engine.service.DraftEnginePreDelService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;

public interface SeasonalDraftEngineDelService<T extends EngineModel> extends DraftEnginePreDelService, IDraftTypeObserver {

    @Override
    default void preWorkBeforeDelDraft(EngineModel engineModel){
        Map<String, QFilter[]> delMap = new HashMap<>();
        QFilter[] qFilters = getOrgAndDateFilters(engineModel);
        // 待删除草稿表
        String[] keys = getDelDraftTables(engineModel);
        // Null table names are skipped, and a repeated name just receives the same filters again.
        for (String key : keys) {
            if (key == null){
                continue;
            }
            delMap.put(key,qFilters);
        }
        // 其它待删除表需子类实现
        putAdjustInfoDelTables(delMap,getAdjustOrgAndDateFilters(engineModel),engineModel);
        putOtherFiltersDelDraftTables(delMap,engineModel);
        getDraftEngineContext().getDelDataMap().put(getDelDataMapKey(),delMap);
    }


    /**
     * 待删除草稿表数组
     * @param engineModel
     * @return
     */
    default String[] getDelDraftTables(EngineModel engineModel) {
        return new String[0];
    }
    /**
     * 调整表、调整明细表
     */
    default void putAdjustInfoDelTables(Map<String, QFilter[]> delMap,QFilter[] qFilters,EngineModel engineModel) {
        delMap.put(getDraftTypeObjectVo(engineModel.getCustom()).getAdjustDetail().getNumber(),qFilters);
        delMap.put(getDraftTypeObjectVo(engineModel.getCustom()).getAdjustRecord().getNumber(),qFilters);
    }




    default String getDelDataMapKey(){
        return this.getClass().getSimpleName().concat("_del");
    }



    /**
     * 组织和年度过滤
     * @param engineModel
     */
    default QFilter[] getOrgAndDateFilters(EngineModel engineModel){
        String orgId = engineModel.getOrgId();
        QFilter q1 = new QFilter("org", "=", Long.parseLong(orgId));
        Date startDate = DateUtils.stringToDate(engineModel.getStartDate());
        QFilter q2 = new QFilter("skssqq", ">=", startDate);
        Date endDate = DateUtils.stringToDate(engineModel.getEndDate());
        QFilter q3 = new QFilter("skssqz", "<=", DateUtils.getDayLast(endDate));
        return new QFilter[]{q1, q2, q3};
    }

    /**
     * 调整，组织和年度过滤
     * @param engineModel
     */
    default QFilter[] getAdjustOrgAndDateFilters(EngineModel engineModel){
        String orgId = engineModel.getOrgId();
        QFilter q1 = new QFilter("org", "=", Long.parseLong(orgId));
        Date startDate = DateUtils.stringToDate(engineModel.getStartDate());
        QFilter q2 = new QFilter("skssqq", ">=", startDate);
        Date endDate = DateUtils.stringToDate(engineModel.getEndDate());
        QFilter q3 = new QFilter("skssqz", "<=", DateUtils.getDayLast(endDate));
        return new QFilter[]{q1, q2, q3};
    }


    default void putOtherFiltersDelDraftTables(Map<String, QFilter[]> delMap, EngineModel engineModel) {}
}
