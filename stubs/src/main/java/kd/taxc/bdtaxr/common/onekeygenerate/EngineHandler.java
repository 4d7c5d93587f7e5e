// Replacement of the base tax module: the one-key generation of one declare type: its steps, the run, the error display.
package kd.taxc.bdtaxr.common.onekeygenerate;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface EngineHandler {
    List<IEngine> getEngineList();

    /** Generates the draft of the model's org, period and declare type. */
    void execute(EngineModel engineModel);

    void handleException(KDBizException exception, IFormView view, IFormPlugin plugin);
}
