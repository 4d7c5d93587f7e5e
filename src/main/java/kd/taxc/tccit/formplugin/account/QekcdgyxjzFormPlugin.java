/*
 * Computes and shows a summary of rule amounts for one organisation and tax period. When a new
 * form opens, it may first recalculate: it deletes the stored summary rows for that organisation
 * and period, then saves one new row per matching rule, taking each row's amount from the detail
 * entity through getCellAmount. It then reads the stored rows back in item-number order into the
 * entry grid and adds a total row. Hyperlink clicks and createParams write the rule id and column
 * into the form's custom-parameter map, and a click also opens a modal detail dialog. The Observer
 * hooks calcSummery and deleteData reuse calc and clearCurrentPeriod.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

import org.apache.commons.collections.CollectionUtils;

public class QekcdgyxjzFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {

    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";

    public static final String ITEM_NO = "itemno";

    public static final String NAME = "name";
    public static final String ITEM_NAME = "itemname";
    public static final String ITEM_NUMBER = "itemnumber";
    public static final String ZZJE = "zzje";
    public static final String SSJE = "ssje";
    public static final String NSTZ = "nstz";

    public static final String ORGID = "orgid";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    public static final String RULEID = "ruleid";

    public static final String TCCIT_B105020_SUM = "tccit_dg_b105020_sum";

    /**
     * Item numbers a rule's item must have to be kept in calc; rules with no item or another
     * number are dropped.
     */
    private Set<String> itemtypes = Sets.newHashSet("301040201", "301040202", "301040203", "301040204", "301040205");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 获取实体容器
        EntryGrid entryGrid = this.getControl("entryentity");
        // The plugin handles clicks on the grid's hyperlink cells itself, in hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        OpenDraftService.getPolicyCustomer(customParams);
        //重算
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        // Runs whether or not a recalculation happened, so rows saved by an earlier calculation
        // are shown when canReCalc declines.
        initData();
    }

    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The custom parameters must hold orgid, skssqq and skssqz as strings; a missing or
        // non-numeric orgid makes Long.parseLong throw NumberFormatException.
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter orgFilter = new QFilter(ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        String selectFields = ITEM_NO + "," + RULEID + "," + NAME + "," + ITEM_NAME + ","
                + ZZJE + "," + SSJE + "," + NSTZ;
        DynamicObjectCollection query = QueryServiceHelper.query(TCCIT_B105020_SUM,
                selectFields, new QFilter[]{orgFilter, dateFilter}, ITEM_NO);
        // With no stored rows the grid is left as it was and no total row is added.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");

        // 多建一行作为合计行
        model.batchCreateNewEntryRow("entryentity", query.size() + 1);

        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();

        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            DynamicObject data = entryentity.get(rowIndex);
            // Values are written straight into the row objects, and the updateView call after the
            // loop refreshes the grid with them.
            dot.getProperty(ITEM_NO).setValueFast(data, dynamicObject.getString(ITEM_NO));
            dot.getProperty(RULEID).setValueFast(data, dynamicObject.getLong(RULEID));
            dot.getProperty(NAME).setValueFast(data, dynamicObject.getString(NAME));
            dot.getProperty(ITEM_NAME).setValueFast(data, dynamicObject.getString(ITEM_NAME));

            dot.getProperty(ZZJE).setValueFast(data, formatData(dynamicObject.getBigDecimal(ZZJE)));
            dot.getProperty(SSJE).setValueFast(data, formatData(dynamicObject.getBigDecimal(SSJE)));
            dot.getProperty(NSTZ).setValueFast(data, formatData(dynamicObject.getBigDecimal(NSTZ)));

            rowIndex += 1;
        }
        getView().updateView("entryentity");
        // At this point rowIndex equals query.size(), which is the index of the extra row.
        appendCountRow(query, model, rowIndex);

    }

    private void appendCountRow(DynamicObjectCollection query, IDataModel model, int rowIndex) {
        // The total row continues the numbering (with 3 rows it gets item number 4), and rule id 0
        // marks it as not tied to any rule.
        model.setValue(ITEM_NO, query.size() + 1, rowIndex);
        model.setValue(RULEID, 0L, rowIndex);
        model.setValue(NAME, ResManager.loadKDString("合计",
                "QekcdgyxjzFormPlugin_0", "taxc-tccit", new Object[0]), rowIndex);
        model.setValue(ITEM_NAME, "*", rowIndex);
        // Only zzje gets this prefix, and zzje is also the only cell named by linkAmountCellNames.
        model.setValue(ZZJE, "<nolink>" + formatData(getSum(query, ZZJE)), rowIndex);
        model.setValue(SSJE, formatData(getSum(query, SSJE)), rowIndex);
        model.setValue(NSTZ, formatData(getSum(query, NSTZ)), rowIndex);
    }

    private BigDecimal getSum(DynamicObjectCollection query, String name) {
        // Starts from zero, so an empty collection sums to 0; a null amount in any row would make
        // BigDecimal.add throw.
        return query.stream().map(s -> s.getBigDecimal(name)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private String formatData(BigDecimal data) {
        // Rounds half up to two places (for example, 1234.565 becomes "1234.57") before the text
        // goes to DataFormat.formatMicrometer; a null amount throws here.
        String text = data.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        return DataFormat.formatMicrometer(text);
    }

    private DynamicObjectCollection calc(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        //清除当前组织期间的数据
        this.clearCurrentPeriod(orgid, skssqq, skssqz);
        Object policy = customParams.get("policy");
        if (policy != null && !((DynamicObject) policy).getBoolean("deduct11")) {
            return null;
        }
        DynamicObjectCollection sum = new DynamicObjectCollection();
        List<String> orglist = (List<String>) customParams.get("orglist");
        // The organisation ids arrive as strings and are parsed to longs; only rules of the
        // REMAJUST type are fetched.
        List<DynamicObject> sellRuleList = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), RuleTypeEnum.REMAJUST);
        sellRuleList = sellRuleList.stream().filter(s -> s.getDynamicObject("item") != null
                && itemtypes.contains(s.getDynamicObject("item").getString("number"))).collect(Collectors.toList());
        // Item numbers start at 1 and follow the order of the filtered rule list, which is the
        // order initData sorts by.
        int index = 0;
        for (DynamicObject rule : sellRuleList) {
            final DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_B105020_SUM);
            index += 1;
            dynamicObject.set(ITEM_NO, index);
            dynamicObject.set(NAME, rule.getString("name"));
            dynamicObject.set(RULEID, rule.getLong("id"));
            dynamicObject.set(ITEM_NAME, rule.getDynamicObject("item").getString("name"));
            dynamicObject.set(ITEM_NUMBER, rule.getDynamicObject("item").getString("number"));
            BigDecimal zzje = getAmount(customParams, ZZJE, rule.getString("id"));
            dynamicObject.set(ZZJE, zzje);
            // The tax amount copies the book amount and the adjustment is zero, so in the total
            // row the ssje sum always equals the zzje sum and nstz sums to 0.
            dynamicObject.set(SSJE, zzje);
            dynamicObject.set(NSTZ, BigDecimal.valueOf(0.00));
            dynamicObject.set(ORGID, orgid);
            dynamicObject.set(SKSSQQ, skssqq);
            dynamicObject.set(SKSSQZ, skssqz);
            sum.add(dynamicObject);
        }
        // All new rows are saved in a single call, even when the list is empty.
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        return sum;
    }

    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        QFilter orgFilter = new QFilter(ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        DeleteServiceHelper.delete(TCCIT_B105020_SUM, new QFilter[]{orgFilter, dateFilter});
    }

    private BigDecimal getAmount(Map<String, Object> customParams, String entrytype, String ruleid) {
        // Reads the amount of the given entry type for this rule from the tccit_dg_b105020_det
        // entity; ruleid must be numeric or Long.valueOf throws.
        return getCellAmount(customParams, null, entrytype, null, null, Long.valueOf(ruleid), "tccit_dg_b105020_det");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        // String.valueOf turns a null rule id into the text "null" instead of throwing.
        String ruleid = String.valueOf(itemsEntity.getModel().getValue(RULEID));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // These puts change the form's own custom-parameter map, so later reads of that map, for
        // example in initData, also see these keys.
        customParams.put("entrytype", ZZJE);
        customParams.put("columnType", evt.getFieldName());
        customParams.put(RULEID, ruleid);
        customParams.put(ITEM_NUMBER, ruleid);
        customParams.put("entryname", "tccit_dg_b105020_det");
        // The dialog receives the same map, now carrying entrytype, columnType, ruleid, itemnumber
        // and entryname.
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // The dialog opens as a modal in add-new status.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        //删除后重新取数
        calc(customParams);
    }


    @Override
    public void deleteData(EngineModel model) {
        // Takes the organisation and period from the engine model instead of the form parameters,
        // with the same parsing rules as calc.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        this.clearCurrentPeriod(orgid, skssqq, skssqz);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // A new set is returned on every call, whatever entryName is.
        return Sets.newHashSet(ZZJE);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleid = row.getString("ruleid");
        customParams.put("entryname", "tccit_dg_b105020_det");
        customParams.put("entrytype", ZZJE);
        customParams.put("columnType", column);
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);
        return customParams;
    }

}
