/*
 * Builds a four-row salary expense ledger for one org and tax period (skssqq to skssqz), stores it
 * in tccit_qt_salary_summary, and shows it in the entry grid. On a new form, when canReCalc
 * allows, calc deletes that period's stored rows and saves one row per item type, taking amounts
 * from getCellAmount over tccit_qt_salary_detail. The tze row is derived from amounts of earlier
 * rows kept in the instance dataMap, so the order of itemTypes matters. initData then reads the
 * stored rows back into the grid. Clicking an amount opens a modal detail dialog, and calcSummery,
 * deleteData and createParams serve engine callers.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * 其他-薪酬支出台账表单插件
 */
public class QtSalaryTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {

    private static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    /**
     * calc walks this list in order, and "tze" must come after "zzje" and "ssje" because
     * calcAmount reads their cached values; the position also becomes the saved itemno, e.g. "tze"
     * gets 4.
     */
    private static final List<String> itemTypes = Lists.newArrayList("zzje", "sjfsje", "ssje", "tze");
    private static final String ITEM_NO = "itemno";
    private static final String ITEM_TYPE = "itemtype";
    private static final String AMOUNT = "amount";

    /**
     * Cache of computed amounts keyed "rowType&columnType", e.g. "zzje&amount"; calc clears it
     * before every run so tze never mixes in another period's values.
     */
    private Map<String, BigDecimal> dataMap = new HashMap<>();
    /**
     * Maps a column key to the project number passed on as itemnumber; only "amount" is mapped, so
     * any other column yields null.
     */
    private static Map<String, String> projects = new HashMap<>();

    static {
        projects.put(AMOUNT, "3010111");
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        EntryGrid entryGrid = getControl("entryentity");
        // Without this registration, clicks on the grid's hyperlink cells would not reach
        // hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject args) {
        //计算数据
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // When canReCalc refuses, nothing is recomputed and the rows saved earlier are shown as
        // they are.
        if (canReCalc(customParams)) {
            calc(customParams);
        }

        //展示数据
        initData();
    }

    private void initData() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // customParams must carry orgid, skssqq and skssqz as strings; a missing orgid makes
        // parseLong throw.
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "in", itemTypes);
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        String selectFields = "itemtype,amount";
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_qt_salary_summary", selectFields,
                new QFilter[]{itemtypeFilter, orgFilter, dateFilter}, ITEM_NO);
        // With no stored rows the grid is left as it is rather than cleared.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }

        IDataModel model = getModel();
        // Clearing, then creating exactly query.size() rows, keeps grid rows aligned by index with
        // the query results.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", query.size());
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int rowIndex = 0;
        for (DynamicObject object : query) {
            String itemType = object.getString("itemtype");
            DynamicObject data = entryentity.get(rowIndex);
            // itemno is renumbered from the query's position (sorted by itemno), not copied from
            // the stored value.
            dot.getProperty(ITEM_NO).setValueFast(data, rowIndex + 1);
            dot.getProperty(ITEM_TYPE).setValueFast(data, itemType);
            dot.getProperty(AMOUNT).setValueFast(data, formatData(object.getBigDecimal(AMOUNT), itemType, AMOUNT));
            rowIndex++;
        }

        // Values were set directly on the entry objects, so the grid is refreshed explicitly to
        // show them.
        getView().updateView("entryentity");
    }


    /**
     * Rounds to two decimals half-up, e.g. 1234.565 becomes "1234.57", then applies
     * formatMicrometer; zzje, sjfsje and ssje return that text alone, while tze and any other type
     * get a "<nolink>" prefix.
     */
    private String formatData(BigDecimal data, String rowtype, String columnType) {
        StringBuilder link = new StringBuilder("<nolink>");
        String text = data.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        if ("zzje".equals(rowtype) || "sjfsje".equals(rowtype) || "ssje".equals(rowtype)) {
            return DataFormat.formatMicrometer(text);
        }
        return link.append(DataFormat.formatMicrometer(text)).toString();
    }

    private void calc(Map<String, Object> customParams) {
        dataMap.clear();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        //删除已有计算数据
        clearCurrentPeriod(orgid, skssqq, skssqz);
        //计算保存
        DynamicObjectCollection sum = new DynamicObjectCollection();
        // Counts 1 to 4 in itemTypes order and is saved as each row's itemno.
        int itemNo = 0;
        for (String itemType : itemTypes) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_qt_salary_summary");
            itemNo++;
            dynamicObject.set(ITEM_NO, itemNo);
            dynamicObject.set("itemtype", itemType);
            dynamicObject.set(AMOUNT, calcAmount(itemType, AMOUNT, customParams));
            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            sum.add(dynamicObject);
        }
        // All rows are saved in one call after the period was cleared, so running again replaces
        // the rows instead of adding duplicates.
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
    }

    /**
     * Matches item type, org and the exact start and end dates, so rows of other periods or item
     * types are kept.
     */
    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        QFilter itemtypeFilter = new QFilter("itemtype", "in", itemTypes);
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        DeleteServiceHelper.delete("tccit_qt_salary_summary", new QFilter[]{itemtypeFilter, orgFilter, dateFilter});
    }

    /**
     * zzje, sjfsje and ssje are fetched through getAmount and cached; tze is cached zzje minus
     * cached ssje, e.g. 10000 - 7500 = 2500, with a missing entry counted as zero. sjfsje does not
     * enter tze, and any other row type gives zero.
     */
    private BigDecimal calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        if ("zzje".equals(rowType)) {
            BigDecimal amount = getAmount(customParams, columnType, "zzje");
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        } else if ("sjfsje".equals(rowType)) {
            BigDecimal amount = getAmount(customParams, columnType, "sjfsje");
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        } else if ("ssje".equals(rowType)) {
            BigDecimal amount = getAmount(customParams, columnType, "ssje");
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        } else if ("tze".equals(rowType)) {
            BigDecimal zzje = dataMap.getOrDefault(getKey("zzje", columnType), BigDecimal.ZERO);
            BigDecimal ssje = dataMap.getOrDefault(getKey("ssje", columnType), BigDecimal.ZERO);
            BigDecimal tze = zzje.subtract(ssje);
            dataMap.put(getKey(rowType, columnType), tze);
            return tze;
        } else {
            dataMap.put(getKey(rowType, columnType), BigDecimal.ZERO);
            return BigDecimal.ZERO;
        }
    }

    /**
     * Looks up the project number for the column in projects and delegates to getCellAmount on
     * tccit_qt_salary_detail, with the row type as entrytype.
     */
    private BigDecimal getAmount(Map<String, Object> customParams, String columnType, String entrytype) {
        String itemnumber = projects.get(columnType);
        return getCellAmount(customParams, columnType, entrytype, null, itemnumber, null, "tccit_qt_salary_detail");
    }

    private String getKey(String rowType, String columnType) {
        return rowType + "&" + columnType;
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = getControl(key);
        // The clicked row's itemtype, together with the clicked field name, tells the dialog which
        // detail subset to list.
        String itemtype = String.valueOf(itemsEntity.getModel().getValue("itemtype", rowIndex));
        // The keys are added to the map from getCustomParams next to orgid and the period dates,
        // and the whole map is passed to the dialog.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        customParams.put("columnType", evt.getFieldName());
        customParams.put("entrytype", itemtype);
        customParams.put("itemnumber", projects.get(evt.getFieldName()));
        customParams.put("entryname", "tccit_qt_salary_detail");
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Modal, in add-new status, so the detail dialog opens over this ledger.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams);
    }

    @Override
    public void deleteData(EngineModel model) {
        // Uses the engine model's org and period strings in place of the form's custom parameters.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only the amount column is reported as a linked cell, whatever entry name is passed.
        return Sets.newHashSet("amount");
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Fills the same keys that hyperLinkClick fills; for a column other than "amount",
        // itemnumber becomes null.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String itemtype = row.getString(ITEM_TYPE);
        customParams.put("entryname", "tccit_qt_salary_detail");
        customParams.put("entrytype", itemtype);
        customParams.put("columnType", column);
        customParams.put("itemnumber", projects.get(column));
        return customParams;
    }


}
