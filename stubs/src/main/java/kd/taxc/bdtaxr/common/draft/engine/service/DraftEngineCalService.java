// Replacement of the base tax module: the calculation phase of a draft engine.
package kd.taxc.bdtaxr.common.draft.engine.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface DraftEngineCalService {
    List<DynamicObject> calDraftData(EngineModel engineModel);

    DraftEngineContext getDraftEngineContext();
}
