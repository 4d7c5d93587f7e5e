/*
 * Builds a summary entry of amount rows keyed by the codes in itemTypes, where group rows 001 to
 * 004 and the sub-group 001_01 are sums of coded detail rows defined in CALC_RELATION. Before
 * binding, it recalculates through the inherited calc when canReCalc allows, then always calls
 * initData. The formulas reach the calculation through getCalExpression and getTitles.
 * checkCalData gates calculation on the policy's isSydw result. Link clicks stamp the detail entry
 * name and the fixed entry type into the custom parameters before delegating.
 */
package kd.taxc.tccit.formplugin.year.dg.lrqr;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.org.OrgWithFinanceService;
import kd.taxc.tccit.formplugin.account.ProfitIncomeCostCommFormPlugin;

/**
 * @Description: 事业单位、民间非营利组织收入支出取数汇总
 */
public class A103000_DGFormPlugin extends ProfitIncomeCostCommFormPlugin implements Observer {

    public static final String SUMMARY_ENTRY_NAME = "tccit_dg_a103000_sum";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_dg_a103000_det";

    /**
     * Each group key precedes the codes it sums. Row 002 groups the 10503xx codes and 003 the
     * 10502xx codes, so the numeric prefixes do not follow the group order.
     */
    private final List<String> itemTypes = Lists.newArrayList("001",
            "1050101", "1050102", "1050103", "1050104", "1050105", "001_01",
            "1050106","1050107", "002",
            "1050301","1050302","1050303","1050304","1050305","1050306","1050307","003",
            "1050201","1050202","1050203","1050204","1050205","004",
            "1050401","1050402","1050403","1050404"
    );

    /**
     * Per-instance map with one level of nesting. Taking each {Q[x]} as row x's amount, 1050106=10
     * and 1050107=5 give 001_01=15. With 1050101 to 1050105 set to 1, 2, 3, 4 and 5, row 001
     * becomes 15+15=30.
     */
    private final Map<String, String> CALC_RELATION = new HashMap<String, String>() {
        {
            put("001", "{Q[001_01]}+{Q[1050101]}+{Q[1050102]}+{Q[1050103]}+{Q[1050104]}+{Q[1050105]}");
            put("001_01", "{Q[1050106]}+{Q[1050107]}");
            put("002", "{Q[1050301]}+{Q[1050302]}+{Q[1050303]}+{Q[1050304]}+{Q[1050305]}+{Q[1050306]}+{Q[1050307]}");
            put("003","{Q[1050201]}+{Q[1050202]}+{Q[1050203]}+{Q[1050204]}+{Q[1050205]}");
            put("004", "{Q[1050401]}+{Q[1050402]}+{Q[1050403]}+{Q[1050404]}");
        }

    };

    @Override
    public void beforeBindData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (canReCalc(customParams)) {
            calc(customParams, itemTypes, SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
        }
        initData(SUMMARY_ENTRY_NAME, itemTypes);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        customParams.put("entrytype", getEntrytype(customParams));
        super.hyperLinkClick(evt);
    }

    @Override
    public String getCalExpression(String rowType, Map<String, Object> customParams) {
        return CALC_RELATION.get(rowType);
    }

    @Override
    public Set<String> getTitles() {
        // Returns the live key set, so changes made through it alter this instance's formula map.
        return CALC_RELATION.keySet();
    }

    @Override
    public boolean checkCalData(Map<String, Object> customParams) {
        DynamicObject policy = (DynamicObject) customParams.get("policy");
        // Without a policy calculation is allowed; with one, only an organisation accepted by
        // isSydw passes.
        if (policy == null) {
            return true;
        }
        return OrgWithFinanceService.isSydw(policy);
    }

    @Override
    public String getEntrytype(Map<String, Object> customParams) {
        return "gov-non";
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams, itemTypes, SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }

    @Override
    public void deleteData(EngineModel model) {
        // Long.parseLong throws NumberFormatException on a null or non-numeric org id, so nothing
        // is cleared in that case.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz  = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid,skssqq,skssqz, itemTypes, SUMMARY_ENTRY_NAME);
    }
}
