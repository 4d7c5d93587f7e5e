// Stand-in of the host platform: the host's services by interface. The stand-in provides the
// code-rule service (numbers from CodeRuleServiceHelper).
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class ServiceFactory {
    public static <T> T getService(Class<T> type) {
        if (type == ICodeRuleService.class) {
            ICodeRuleService service = CodeRuleServiceHelper::getNumber;
            return type.cast(service);
        }
        throw new IllegalArgumentException("The stand-in host has no service " + type.getName());
    }
}
