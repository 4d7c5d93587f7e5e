// Replacement of the base tax module: the pre-delete phase of a draft engine (registers the rows to delete).
package kd.taxc.bdtaxr.common.draft.engine.service;

import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface DraftEnginePreDelService {
    void preWorkBeforeDelDraft(EngineModel engineModel);

    DraftEngineContext getDraftEngineContext();
}
