// Replacement of the base tax module: the rule phase of a draft engine (the rules that apply).
package kd.taxc.bdtaxr.common.draft.engine.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface DraftEngineRuleService {
    List<DynamicObject> getRules(EngineModel engineModel);
}
