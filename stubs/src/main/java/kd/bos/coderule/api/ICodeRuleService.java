// Stand-in of the host platform: the code-rule service, as got from ServiceFactory.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    String getNumber(String entity, DynamicObject bill, String orgId);
}
