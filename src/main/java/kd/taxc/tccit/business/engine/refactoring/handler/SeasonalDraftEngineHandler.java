/*
 * Runs the seasonal draft engines in two waves on a thread pool. init takes the shared seasonal
 * list. sort splits it into base engines (Order value 0) and the rest, ordered by Order value.
 * work runs the base wave to completion before starting the upper wave, so every base engine has
 * finished before any upper engine starts.
 */
package kd.taxc.tccit.business.engine.refactoring.handler;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.handler.AbstractDraftEngineHandler;
import kd.taxc.bdtaxr.common.draft.engine.service.DraftEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.tccit.business.engine.refactoring.factory.DraftEngineEnum;

/**
 * 季报草稿生成Handler
 */
public class SeasonalDraftEngineHandler extends AbstractDraftEngineHandler {


    List<DraftEngine> baseDraftEngines;
    List<DraftEngine> upperDraftEngines;

    /**
     * The lock is static so it spans every handler instance. The engine objects are shared, and
     * two concurrent work calls would otherwise overwrite ctx and engine model on the same
     * instances.
     */
    private static final Object ENGINES_LOCK = new Object();

    @Override
    public void init() {
        setDraftEngines(DraftEngineEnum.TCCIT_SEASONAL.engines);
    }


    @Override
    public void work(EngineModel engineModel,RequestContext mainRc) throws Exception {
        synchronized (ENGINES_LOCK) {
            doEnginesWork(engineModel, mainRc,baseDraftEngines);
            doEnginesWork(engineModel, mainRc,upperDraftEngines);
        }
    }

    @Override
    public void sort(){
        // 过滤基础草稿引擎
        baseDraftEngines = getDraftEngines().stream().filter(this::isBase).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(baseDraftEngines)){
            upperDraftEngines = getDraftEngines();
            return;
        }
        // 过滤非基础草稿引擎
        upperDraftEngines = getDraftEngines().stream().filter(u -> !isBase(u)).sorted(Comparator.comparingInt(this::getEngineOrder)).collect(Collectors.toList());
    }

    private boolean isBase(DraftEngine e) {
        return getEngineOrder(e) == 0;
    }

    /**
     * An engine without an Order annotation counts as 1, so it is never base and sorts together
     * with the order-1 engines.
     */
    private int getEngineOrder(DraftEngine e) {
        Annotation[] annotations = e.getClass().getAnnotations();
        for (Annotation annotation : annotations) {
            if(annotation instanceof Order){
                return Order.class.cast(annotation).value();
            }
        }
        return 1;
    }

    /**
     * 执行草稿引擎组的任务
     * @param engineModel
     * @param mainRc
     * @param engines
     * @throws InterruptedException 
     * @throws CloneNotSupportedException 
     * @throws TimeoutException 
     * @throws ExecutionException 
     */
    private void doEnginesWork(EngineModel engineModel, RequestContext mainRc, List<DraftEngine> engines) throws InterruptedException, ExecutionException, TimeoutException, CloneNotSupportedException {
        if (CollectionUtils.isEmpty(engines)){
            return;
        }
        List<Future> futures = new ArrayList<>(16);
        for (DraftEngine e : engines) {
            /**
             * 1.设置主线程的RequestContext,使多线程执行的线程，拥有相同的ctx上下文
             * 2.引擎处理过程公用EngineModel对象可能存在安全隐患，采用每个引擎各自复制一个EngineModel对象
             */
            e.setCtx(mainRc);
            e.setEngineModel(EngineModel.clone(engineModel));
            Future future = ThreadPoolsService.getInstance().submitFutrue(e);
            futures.add(future);
        }
        // Each get waits up to 30 seconds from when it is called, so a whole wave can wait longer
        // than 30 seconds. The first timeout or engine failure is thrown at once, and later
        // futures are not waited on.
        for (Future future : futures) {
            // 超过30秒，抛出异常
            future.get(30, TimeUnit.SECONDS);
        }
    }



}
