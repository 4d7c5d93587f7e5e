// Replacement of the base tax module: base of the draft engines: context, model and request context, run as a Callable.
package kd.taxc.bdtaxr.common.draft.engine.service;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public abstract class AbstractDraftEngine implements DraftEngine, IEngine {
    protected DraftEngineContext draftEngineContext;
    private RequestContext ctx;
    private EngineModel engineModel;

    @Override
    public List<DynamicObject> call() throws Exception {
        RequestContext.set(ctx);
        return execute();
    }

    protected abstract List<DynamicObject> execute() throws Exception;

    @Override
    public DraftEngineContext getDraftEngineContext() {
        return draftEngineContext;
    }

    public RequestContext getCtx() {
        return ctx;
    }

    @Override
    public void setCtx(RequestContext ctx) {
        this.ctx = ctx;
    }

    public EngineModel getEngineModel() {
        return engineModel;
    }

    @Override
    public void setEngineModel(EngineModel engineModel) {
        this.engineModel = engineModel;
    }
}
