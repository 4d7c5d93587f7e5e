package kd.taxc.tccit.business.engine.refactoring.service;

import kd.taxc.bdtaxr.common.draft.engine.service.DraftEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;

/**
 * 季报草稿引擎
 */
public interface SeasonalDraftEngine<E extends EngineModel> extends DraftEngine, SeasonalDraftEngineCalService, SeasonalDraftEngineDelService, IDraftTypeObserver {

}
