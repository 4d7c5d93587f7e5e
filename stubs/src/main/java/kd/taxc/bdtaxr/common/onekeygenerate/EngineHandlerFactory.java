// Replacement of the base tax module: finds the one-key generation handler registered for a declare type.
package kd.taxc.bdtaxr.common.onekeygenerate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * The registry of handlers by declare type. The applications register their handler classes
 * here; the corporate income tax application's are the quarterly ("qysdsjb") and annual
 * ("qysdsnb") handlers. A new handler object is made for every call.
 */
public class EngineHandlerFactory {
    private static final Map<String, String> HANDLERS = new HashMap<>();

    static {
        HANDLERS.put("qysdsjb", "kd.taxc.tccit.business.onekeygenerate.handler.QysdsjbHandler");
        HANDLERS.put("qysdsnb", "kd.taxc.tccit.business.onekeygenerate.handler.QysdsnbHandler");
    }

    public static EngineHandler createHandler(String declareType) {
        String className = HANDLERS.get(declareType);
        if (className == null) {
            throw new KDBizException(new ErrorCode("noEngineHandler", "no one-key generation handler for declare type " + declareType));
        }
        return TypesContainer.createInstance(className);
    }
}
