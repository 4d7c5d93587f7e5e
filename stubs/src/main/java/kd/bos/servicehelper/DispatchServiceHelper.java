// Stand-in of the host platform: calls a business service of another app. The licence check
// (LicenseCheckService.check) always refuses: its answer is the failing one (code "true",
// status "C", failInfo the reason). Any other service is the class
// kd.taxc.bdtaxr.business.bizservice.<serviceName> of the base module's replacement (public
// no-argument constructor), whose public method <methodName> taking the arguments is called;
// without such a class the call fails.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    public static final String SERVICE_PACKAGE = "kd.taxc.bdtaxr.business.bizservice.";

    public static Object invokeBizService(String appId, String cloudId, String serviceName, String methodName, Object... args) {
        if ("LicenseCheckService".equals(serviceName) && "check".equals(methodName)) {
            Map<String, String> result = new HashMap<>();
            result.put("code", "true");
            result.put("status", "C");
            result.put("failInfo", "No licence: the stand-in host grants no licence for " + (args.length > 1 ? args[1] : appId) + ".");
            return result;
        }
        Class<?> type;
        try {
            type = Class.forName(SERVICE_PACKAGE + serviceName);
        } catch (ClassNotFoundException e) {
            throw new KDBizException("The stand-in host does not provide the service " + appId + "/" + cloudId + " " + serviceName + "." + methodName + ".");
        }
        try {
            Object service = type.getDeclaredConstructor().newInstance();
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(service, args);
                }
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new KDBizException("The service " + serviceName + " has no method " + methodName + " taking " + args.length + " arguments.");
    }
}
