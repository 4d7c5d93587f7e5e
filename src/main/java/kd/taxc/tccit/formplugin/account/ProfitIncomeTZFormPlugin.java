/*
 * Supplies the income section to the shared base: 26 item types in grid order, the formulas that
 * sum them, and the summary and rule-detail entity names. Before binding, it recalculates when
 * canReCalc allows and then loads the grid. Its Observer methods calcSummery, deleteData and
 * createParams let an outside engine recalculate the same summary rows, clear them for a period,
 * or build link parameters for a cell.
 */
package kd.taxc.tccit.formplugin.account;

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

/**
 * @Description 利润表-收入成本部分插件
 */
public class ProfitIncomeTZFormPlugin extends ProfitIncomeCostCommFormPlugin implements Observer {
    public static final String SUMMARY_ENTRY_NAME = "tccit_profit_income_sum";
    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_profit_income_det";
    /**
     * The order sets both the grid row order and itemno; 001 and 002 are the headings and each
     * precedes the items it sums.
     */
    public static final List<String> itemTypes = Lists.newArrayList(
            "001",
            "001_01",
            "1010101",
            "1010102",
            "1010103",
            "1010104",
            "1010105",
            "1010106",
            "001_02",
            "1010107",
            "1010108",
            "1010109",
            "1010110",
            "1010111",
            "1010112",

            "002",
            "1010201",
            "1010202",
            "1010203",
            "1010204",
            "1010205",
            "1010206",
            "1010207",
            "1010208",
            "1010209",
            "1010210"
    );
    /**
     * Keys are the formula items and also form getTitles; 1010102 and 1010108 are listed in
     * itemTypes but in no formula, so they are shown without feeding 001_01 or 001_02.
     */
    private static final Map<String, String> CALC_RELATION = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            put("001", "{Q[001_01]}+{Q[001_02]}");
            put("001_01", "{Q[1010101]}+{Q[1010103]}+{Q[1010104]}+{Q[1010105]}+{Q[1010106]}");
            put("001_02", "{Q[1010107]}+{Q[1010109]}+{Q[1010110]}+{Q[1010111]}+{Q[1010112]}");
            put("002", "{Q[1010201]}+{Q[1010202]}+{Q[1010203]}+{Q[1010204]}+{Q[1010205]}+{Q[1010206]}+{Q[1010207]}+{Q[1010208]}+{Q[1010209]}+{Q[1010210]}");
        }
    };

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void beforeBindData(EventObject e) {
        // Recalculating before initData makes the grid show freshly computed rows rather than the
        // previously saved ones.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        boolean canReCalc = canReCalc(customParams);
        if (canReCalc) {
            this.calc(customParams,
                    itemTypes,
                    SUMMARY_ENTRY_NAME,
                    RULE_DETAIL_ENTRY_NAME);
        }
        initData(SUMMARY_ENTRY_NAME, itemTypes);
    }


    /**
     * 超链接
     *
     * @param evt
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Adds the rule-detail entity name and entry type for the dialog before the base class
        // adds the item and column.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        customParams.put("entrytype", getEntrytype(customParams));
        super.hyperLinkClick(evt);
    }

    /**
     * 获取计算公式
     *
     * @param rowType
     * @return
     */
    @Override
    public String getCalExpression(String rowType, Map<String, Object> customParams) {
        return CALC_RELATION.get(rowType);
    }

    @Override
    public Set<String> getTitles() {
        return CALC_RELATION.keySet();
    }

    @Override
    public boolean checkCalData(Map<String, Object> customParams) {
        // Without a policy the calculation always proceeds; otherwise OrgWithFinanceService.isYbqy
        // decides.
        DynamicObject policy = (DynamicObject)customParams.get("policy");
        if (policy == null) {
            return true;
        }
        return OrgWithFinanceService.isYbqy(policy);
    }

    @Override
    public String getEntrytype(Map<String, Object> customParams) {
        // A single fixed entry type is used for every adjustment query and amount lookup of this
        // section.
        return "general-income";
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Runs the same recalculation as beforeBindData without reloading the grid.
        this.calc(customParams,
                itemTypes,
                SUMMARY_ENTRY_NAME,
                RULE_DETAIL_ENTRY_NAME);
    }

    @Override
    public void deleteData(EngineModel model) {
        // Converts the engine model's string organisation id and dates before deleting the
        // period's income summary rows.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz, itemTypes, SUMMARY_ENTRY_NAME);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only the amount column is offered as a linkable cell.
        return Sets.newHashSet(AMOUNT);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Builds the same parameters as hyperLinkClick, but uses the row's item type unchanged,
        // with no 110 mapping.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String itemtype = row.getString(ITEM_TYPE);
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        customParams.put("entrytype", getEntrytype(customParams));
        customParams.put("columnType", column);
        customParams.put("itemnumber", itemtype);
        return customParams;
    }
}
