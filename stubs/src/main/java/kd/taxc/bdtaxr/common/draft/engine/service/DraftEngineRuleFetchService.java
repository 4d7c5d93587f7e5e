// Replacement of the base tax module: the rule-fetch phase of a draft engine (source rows of one rule).
package kd.taxc.bdtaxr.common.draft.engine.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface DraftEngineRuleFetchService {
    List<DynamicObject> getRuleSourceData(EngineModel engineModel, DynamicObject rule);
}
