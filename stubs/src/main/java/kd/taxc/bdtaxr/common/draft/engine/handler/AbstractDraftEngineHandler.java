// Replacement of the base tax module: runs a set of draft engines and stores what they computed.
package kd.taxc.bdtaxr.common.draft.engine.handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.draft.engine.service.DraftEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/**
 * A run: {@link #init()} names the engines, {@link #sort()} orders them, {@link #work} runs them
 * (each engine registers the rows it replaces and puts its detail and summary rows into its
 * context); then, in one transaction, the registered rows are deleted and the computed rows saved.
 */
public abstract class AbstractDraftEngineHandler {
    private List<DraftEngine> draftEngines = new ArrayList<>();

    public abstract void init();

    public abstract void sort();

    public abstract void work(EngineModel engineModel, RequestContext mainRc) throws Exception;

    public List<DraftEngine> getDraftEngines() {
        return draftEngines;
    }

    public void setDraftEngines(List<DraftEngine> draftEngines) {
        this.draftEngines = draftEngines;
    }

    /** Any failure rolls the run back and comes out as a business exception caused by it. */
    public void run(EngineModel engineModel) {
        init();
        sort();
        Set<DraftEngineContext> contexts = Collections.newSetFromMap(new IdentityHashMap<>());
        for (DraftEngine engine : draftEngines) {
            contexts.add(engine.getDraftEngineContext());
        }
        contexts.remove(null);
        contexts.forEach(DraftEngineContext::clear);
        try (TXHandle tx = TX.required()) {
            try {
                work(engineModel, RequestContext.get());
                for (DraftEngineContext context : contexts) {
                    delete(context);
                }
                for (DraftEngineContext context : contexts) {
                    save(context.getAccountDataMap());
                    save(context.getSummaryDataMap());
                }
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("draftEngineRun", String.valueOf(e.getMessage())));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void delete(DraftEngineContext context) {
        synchronized (context.getDelDataMap()) {
            for (Object tables : context.getDelDataMap().values()) {
                for (Map.Entry<String, QFilter[]> table : ((Map<String, QFilter[]>) tables).entrySet()) {
                    if (table.getKey() != null) {
                        DeleteServiceHelper.delete(table.getKey(), table.getValue());
                    }
                }
            }
        }
    }

    private static void save(Map<String, Object> rowsByKey) {
        Set<DynamicObject> rows = Collections.newSetFromMap(new IdentityHashMap<>());
        List<DynamicObject> ordered = new ArrayList<>();
        synchronized (rowsByKey) {
            for (Object list : rowsByKey.values()) {
                if (list instanceof Collection) {
                    for (Object row : (Collection<?>) list) {
                        if (row instanceof DynamicObject && rows.add((DynamicObject) row)) {
                            ordered.add((DynamicObject) row);
                        }
                    }
                }
            }
        }
        if (!ordered.isEmpty()) {
            SaveServiceHelper.save(ordered.toArray(new DynamicObject[0]));
        }
    }
}
