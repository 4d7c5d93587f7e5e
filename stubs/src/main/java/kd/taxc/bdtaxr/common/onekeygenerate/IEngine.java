// Replacement of the base tax module: one step of a one-key generation: clears its data, then computes it.
package kd.taxc.bdtaxr.common.onekeygenerate;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface IEngine {
    void deleteData(EngineModel model);

    void runEngine(EngineModel model);
}
