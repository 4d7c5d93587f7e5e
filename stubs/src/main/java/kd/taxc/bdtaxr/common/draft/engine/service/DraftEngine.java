// Replacement of the base tax module: a draft engine, run by the handler on the thread pool.
package kd.taxc.bdtaxr.common.draft.engine.service;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/**
 * Called on a pool thread; returns the summary rows it computed (a plain Callable, as the
 * application's engine interfaces use it without type arguments).
 */
@SuppressWarnings("rawtypes")
public interface DraftEngine extends Callable {
    void setCtx(RequestContext ctx);

    void setEngineModel(EngineModel engineModel);

    DraftEngineContext getDraftEngineContext();
}
