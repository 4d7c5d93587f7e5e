// Replacement of the base tax module: the one-key generation run as its form starts it, for each chosen org.
package kd.taxc.bdtaxr.common.onekeygenerate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public class OneKeyGenerateService {

    /**
     * Generates the drafts the requests name, one after the other, as the one-key generation form
     * does for its chosen rows. A request: "declareType" (e.g. "qysdsjb"), "orgId", "startDate",
     * "endDate" (yyyy-MM-dd) and the row's "custom" params. The handler registered for the declare
     * type runs on a model of the request; a business error of one request is its result and does
     * not stop the others. Per request: org, declare type, success, the message of an error and
     * the period's draft bill (number, type and status).
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> generate(List<Map<String, Object>> requests) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> request : requests) {
            String declareType = (String) request.get("declareType");
            String orgId = String.valueOf(request.get("orgId"));
            String startDate = (String) request.get("startDate");
            String endDate = (String) request.get("endDate");
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("org", orgId);
            result.put("declareType", declareType);
            EngineModel model = new EngineModel(orgId, startDate, endDate);
            model.setDeclareType(declareType);
            if (request.get("custom") instanceof Map) {
                model.getCustom().putAll((Map<String, Object>) request.get("custom"));
            }
            EngineHandler handler = EngineHandlerFactory.createHandler(declareType);
            try {
                handler.execute(model);
                result.put("success", true);
            } catch (KDBizException e) {
                result.put("success", false);
                result.put("message", e.getMessage());
            }
            String draftpurpose = (String) model.getCustom().getOrDefault("draftpurpose", "nssb");
            String draftType = TemplateEnum.getEnumByDeclareType(declareType, draftpurpose).getDraftType();
            DynamicObject bill = StatusUtils.queryOne(draftType, orgId, startDate, endDate, draftpurpose);
            if (bill != null) {
                result.put("billno", bill.getString("billno"));
                result.put("type", bill.getString("type"));
                result.put("status", bill.getString("status"));
            }
            results.add(result);
        }
        return results;
    }
}
