// Replacement of the base tax module: the rule engine for accelerated depreciation: the amounts of one depreciation rule's data sources.
package kd.taxc.bdtaxr.business.bizservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.RuleEngineDto;

/**
 * Fetches as {@link RuleEnginService} does (the request's entries are those of the prefixed
 * entry: origin, normal, quick or the plain one) and answers "account_detail" (the detail rows)
 * and "amount_map" (data source name -> the amounts fetched from it).
 */
public class AssertAcceDepreEnginService {

    public Map<String, Object> getRuleEnginData(RuleEngineDto dto) {
        List<DynamicObject> details = new RuleEnginService().getRuleEnginData(dto);
        Map<String, List<BigDecimal>> amounts = new LinkedHashMap<>();
        for (DynamicObject detail : details) {
            amounts.computeIfAbsent(detail.getString("bizname"), k -> new ArrayList<>()).add(detail.getBigDecimal("amount"));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("account_detail", details);
        result.put("amount_map", amounts);
        return result;
    }
}
