/*
 * Builds the lists of draft engines for the seasonal scene. A static map keyed by scene name is
 * filled once when the class loads, so getDraftEngines hands every caller the same engine
 * instances, while initTccitSeasonalIEngine builds a new set on each call. Within each list, all
 * engines get one DraftEngineContext, and that shared context is how they see each other's data.
 */
package kd.taxc.tccit.business.engine.refactoring.factory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.draft.engine.service.DraftEngine;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.tccit.business.engine.refactoring.AddDeductionEngine;
import kd.taxc.tccit.business.engine.refactoring.ApportionEngine;
import kd.taxc.tccit.business.engine.refactoring.AssertAcceDepreEngine;
import kd.taxc.tccit.business.engine.refactoring.AssetsDataEngine;
import kd.taxc.tccit.business.engine.refactoring.IncredEngine;
import kd.taxc.tccit.business.engine.refactoring.NontaxEngine;
import kd.taxc.tccit.business.engine.refactoring.RealEstateSpeBizEngine;
import kd.taxc.tccit.business.engine.refactoring.RecoupDeficitEngine;
import kd.taxc.tccit.business.engine.refactoring.TaxpayEngine;
import kd.taxc.tccit.business.engine.refactoring.TechTransEngine;
import kd.taxc.tccit.business.engine.refactoring.TreducedEngine;
import kd.taxc.tccit.business.engine.refactoring.YjQyyhEngine;
import kd.taxc.tccit.business.engine.refactoring.ZeroRatingInEngine;

public class DraftEngineBuilder {

    /**
     * Only "tccit_seasonal" is put here, so getDraftEngines returns null for any other scene name.
     */
    private static Map<String, List<DraftEngine>> map = new HashMap<>();

    static {
        map.put("tccit_seasonal", initTccitSeasonal());
    }
    /**
     * Returns the stored ArrayList itself, so a caller that changes it changes it for every later
     * caller.
     */
    public static List<DraftEngine> getDraftEngines(String scene){
        return map.get(scene);
    }



    /**
     * Creates thirteen engines against one new context. This list order is the order the handler
     * starts from before it regroups the engines by their Order annotation.
     */
    private static List<DraftEngine> initTccitSeasonal(){
        DraftEngineContext context = new DraftEngineContext();
        List<DraftEngine> engineList = new ArrayList<>();
        engineList.add(new AssetsDataEngine(context));
        engineList.add(new TaxpayEngine(context));
        engineList.add(new IncredEngine(context));
        engineList.add(new TechTransEngine(context));
        engineList.add(new NontaxEngine(context));
        engineList.add(new ZeroRatingInEngine(context));
        engineList.add(new TreducedEngine(context));
        engineList.add(new ApportionEngine(context));
        engineList.add(new AssertAcceDepreEngine(context));
        engineList.add(new RealEstateSpeBizEngine(context));
        engineList.add(new YjQyyhEngine(context));
        engineList.add(new AddDeductionEngine(context));
        engineList.add(new RecoupDeficitEngine(context));
        return engineList;
    }

    /**
     * Builds the same thirteen engines in the same order as initTccitSeasonal, typed as IEngine.
     * Each call makes a fresh context and fresh instances, so lists from two calls share nothing.
     */
    public static List<IEngine> initTccitSeasonalIEngine(){
        DraftEngineContext context = new DraftEngineContext();
        List<IEngine> engineList = new ArrayList<>();
        engineList.add(new AssetsDataEngine(context));
        engineList.add(new TaxpayEngine(context));
        engineList.add(new IncredEngine(context));
        engineList.add(new TechTransEngine(context));
        engineList.add(new NontaxEngine(context));
        engineList.add(new ZeroRatingInEngine(context));
        engineList.add(new TreducedEngine(context));
        engineList.add(new ApportionEngine(context));
        engineList.add(new AssertAcceDepreEngine(context));
        engineList.add(new RealEstateSpeBizEngine(context));
        engineList.add(new YjQyyhEngine(context));
        engineList.add(new AddDeductionEngine(context));
        engineList.add(new RecoupDeficitEngine(context));
        return engineList;
    }
}
