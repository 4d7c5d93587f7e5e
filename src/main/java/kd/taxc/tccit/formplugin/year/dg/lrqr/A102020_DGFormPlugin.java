/*
 * Builds a summary entry of amount rows keyed by the codes in itemTypes, where the group rows 001,
 * 002 and their sub-groups are derived from CALC_RELATION formulas over coded detail rows. The
 * inherited calc receives the code list and the summary and rule-detail entry names, and the
 * plugin answers through getCalExpression, getTitles, checkCalData and getEntrytype. Before
 * binding, recalculation runs only when canReCalc allows, while initData runs every time. Link
 * clicks and createParams write the detail entry name and the fixed entry type into the form's
 * custom parameters before drill-down.
 */
package kd.taxc.tccit.formplugin.year.dg.lrqr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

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
 * @Description: 金融企业支出明细取数汇总
 */
public class A102020_DGFormPlugin extends ProfitIncomeCostCommFormPlugin implements Observer {

    public static final String SUMMARY_ENTRY_NAME = "tccit_dg_a102020_sum";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_dg_a102020_det";

    /**
     * Row codes passed to calc, initData and clearCurrentPeriod; each group key of CALC_RELATION
     * appears here ahead of the codes it sums.
     */
    private final List<String> itemTypes = Lists.newArrayList("001",
        "001_01","001_01_01","1040101","1040102","1040103","1040104","1040105","1040106","1040107",
        "001_01_02","1040108","1040109","1040110","001_02","1040111","1040112","1040113","1040114","1040115","1040116","1040117","1040118","1040119",
        "001_03","001_03_01","1040120","1040121","1040122","1040123","1040124","1040125",
        "002","1040201","1040202","1040203","1040204","1040205","1040206"
        );

    /**
     * Formulas keyed by group row code, nested three deep (001 uses 001_01, which uses 001_01_01).
     * Taking each {Q[x]} as row x's amount, 001_02 subtracts three codes: 1040111=100, 1040112=50,
     * 1040113=30 and the rest 0 give 100+50-30=120.
     */
    private static final Map<String, String> CALC_RELATION = new HashMap<String, String>() {
        {
            put("001", "{Q[001_01]}+{Q[001_02]}+{Q[001_03]}+{Q[1040124]}+{Q[1040125]}");
            put("001_01", "{Q[001_01_01]}+{Q[001_01_02]}");
            put("001_01_01", "{Q[1040101]}+{Q[1040102]}+{Q[1040103]}+{Q[1040104]}+{Q[1040105]}+{Q[1040106]}+{Q[1040107]}");
            put("001_01_02", "{Q[1040108]}+{Q[1040109]}+{Q[1040110]}");
            put("001_02", "{Q[1040111]}+{Q[1040112]}-{Q[1040113]}+{Q[1040114]}-{Q[1040115]}+{Q[1040116]}+{Q[1040117]}-{Q[1040118]}+{Q[1040119]}");
            put("001_03", "{Q[001_03_01]}+{Q[1040123]}");
            put("001_03_01", "{Q[1040120]}+{Q[1040121]}+{Q[1040122]}");
            put("002", "{Q[1040201]}+{Q[1040202]}+{Q[1040203]}+{Q[1040204]}+{Q[1040205]}+{Q[1040206]}");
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
        // The entry name and type are set before delegating, so they are already present when
        // super.hyperLinkClick runs.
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
        // This is the live key set of the shared static map, so a caller changing it would change
        // the formulas for every instance.
        return CALC_RELATION.keySet();
    }

    @Override
    public boolean checkCalData(Map<String, Object> customParams) {
        DynamicObject policy = (DynamicObject) customParams.get("policy");
        // A missing policy lets calculation go ahead; only a supplied policy can block it.
        if (policy == null) {
            return true;
        }
        return OrgWithFinanceService.isFinance(policy);
    }

    @Override
    public String getEntrytype(Map<String, Object> customParams) {
        return "finance-cost";
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams, itemTypes, SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }

    @Override
    public void deleteData(EngineModel model) {
        // Long.parseLong throws NumberFormatException on a null or non-numeric org id, before
        // anything is cleared.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz  = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid,skssqq,skssqz, itemTypes, SUMMARY_ENTRY_NAME);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // The same single column is returned whatever entry name is passed.
        return Sets.newHashSet("amount");
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // The map from getCustomParams is filled in and returned as is, not copied, with the
        // clicked column and the row's itemtype added.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String itemtype = row.getString("itemtype");
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        customParams.put("entrytype",getEntrytype(customParams));
        customParams.put("columnType", column);
        customParams.put("itemnumber", itemtype);
        return customParams;
    }
}
