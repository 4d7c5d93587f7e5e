/*
 * Computes and displays eight pre-tax deduction summary rows for one organisation and tax period.
 * calc deletes the period's stored tccit_beforetax_summary rows of the eight known types and then,
 * unless the policy turns the feature off, writes row types 001 to 007 with amounts read from
 * tccit_beforetax_detail via the projects mapping. Row 008 is written last, as the sum of those
 * seven, which dataMap records as each one is computed. initData then reloads the stored rows into
 * the grid. Clicks on linked amounts in the first seven rows open a modal detail dialog, and the
 * Observer overrides expose recalculation, deletion and link parameters to an engine.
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.common.utils.DataFormat;

public class BeforeTaxDeductTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {

    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";

    /**
     * Order matters: calc processes these in sequence, and 008 must come after 001-007 because its
     * amount is summed from entries they leave in dataMap.
     */
    public static final List<String> itemTypes = Lists.newArrayList("001", "002", "003", "004", "005", "006", "007", "008");

    public static final String ITEM_NO = "itemno";
    public static final String ITEM_TYPE = "itemtype";

    public static final String ZZJE = "zzje";

    public static final String NSTZJE = "nstzje";


    // Item[项目|字段] -> Amount[账面金额|纳税调整金额]
    private Map<String,String> dataMap = new HashMap<String,String>();

    // 行类型 -> 项目编号
    private Map<String, String> projects = new HashMap<String, String>() {{
        put("001","3010701");
        put("002","3010702");
        put("003","3010703");
        put("004","3010704");
        put("005","3010705");
        put("006","3010706");
        put("007","3010707");
    }};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        EntryGrid entryGrid = this.getControl("entryentity");
        // Registers this plugin so that clicks on linked cells in entryentity reach
        // hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }


    private void initData() {
        dataMap.clear();

        // 报表获取数据
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq=DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz=DateUtils.stringToDate((String) customParams.get("skssqz"));

        // The type filter limits the read to the eight types in itemTypes, matching what calc
        // deletes and writes.
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, QCP.in, itemTypes);
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        String selectFields = ITEM_NO + "," + ITEM_TYPE + "," + ZZJE + "," +NSTZJE;
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_beforetax_summary", selectFields, new QFilter[]{itemtypeFilter, orgFilter, dateFilter}, ITEM_NO);
        // With no stored rows the grid is left untouched.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }

        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");
        // Unlike the asset plugin, no extra row is created: the total is the stored 008 row
        // itself.
        model.batchCreateNewEntryRow("entryentity", query.size());
        // 获取分录对象
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();

        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            // 获取本行数据实体对象
            DynamicObject dataEntity = entryentity.get(rowIndex);
            // 依次设置字段属性值
            dot.getProperty(ITEM_NO).setValueFast(dataEntity, dynamicObject.getString(ITEM_NO));
            dot.getProperty(ITEM_TYPE).setValueFast(dataEntity, dynamicObject.getString(ITEM_TYPE));
            // setValueFast writes straight into the row objects, which is why updateView follows
            // the loop.
            dot.getProperty(ZZJE).setValueFast(dataEntity, formatData(dynamicObject, ZZJE));
            dot.getProperty(NSTZJE).setValueFast(dataEntity, formatData(dynamicObject, NSTZJE));

            rowIndex = rowIndex + 1;
        }
        // 视图刷新分录
        this.getView().updateView("entryentity");
    }

    private String formatData(DynamicObject dynamicObject, String columnType) {
        String text = DataFormat.formatMicrometer(dynamicObject.getBigDecimal(columnType).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        // The stored total row has ITEM_NO "8", because calc numbers type 008 as 8; only its book
        // amount cell gets the <nolink> prefix.
        if(dynamicObject.getString(ITEM_NO).equals("8") && ZZJE.equals(columnType)) {
            StringBuilder link = new StringBuilder("<nolink>");
            return link.append(text).toString();
        } else {
            return text;
        }
    }

    /**
     * 新建数据后调用，按需重新计算并加载数据
     */
    public void afterCreateNewData(EventObject e) {
        Map customParams = this.getView().getFormShowParameter().getCustomParams();
        OpenDraftService.getPolicyCustomer(customParams);
        // Recalculation is optional; when canReCalc refuses, the previously stored rows are shown
        // as they are.
        if(canReCalc(customParams)) {
            calc(customParams);
        }

        // Runs after calc so that freshly saved rows are the ones displayed.
        this.initData();

    }
    /**
     * 计算当期汇总数据并保存
     */
    private void calc(Map<String,Object> customParams) {
        dataMap.clear();
        // 报表获取数据
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq=DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz=DateUtils.stringToDate((String) customParams.get("skssqz"));

        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, QCP.in, itemTypes);
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        // Rows are deleted before the policy check, so a period whose policy turns the feature off
        // is left with none of the eight types stored.
        DeleteServiceHelper.delete("tccit_beforetax_summary", new QFilter[]{itemtypeFilter, orgFilter, dateFilter});//先删除再保存

        Object policy = customParams.get("policy");
        // A missing policy still calculates; only a policy whose deduct9 flag is false stops here.
        if(policy != null && !((DynamicObject)policy).getBoolean("deduct9")) {
            return ;
        }
        DynamicObjectCollection sum = new DynamicObjectCollection();
        for (int i = 0; i < itemTypes.size(); i++) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_beforetax_summary");

            //写入记录
            dynamicObject.set(ITEM_NO, i+1);
            dynamicObject.set(ITEM_TYPE, itemTypes.get(i));
            BigDecimal amount = calcAmount(itemTypes.get(i), ZZJE,customParams);
            dynamicObject.set(ZZJE, amount);
            // The adjustment amount is the book amount unchanged; getNstzje also records it under
            // the nstzje key.
            dynamicObject.set(NSTZJE, getNstzje(itemTypes.get(i), NSTZJE,amount));

            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);

            sum.add(dynamicObject);
        }
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));// 计算结果入库
    }

    private BigDecimal getNstzje(String rowType, String columnType, BigDecimal amount) {
        dataMap.put(getKey(rowType,columnType), amount.toString());
        return amount;
    }

    /**
     * 计算账面金额
     */
    private BigDecimal calcAmount(String rowType, String columnType, Map<String,Object> customParams) {
        String entrytype = columnType;
        // Types 001-007 read their amount from the detail data; 008 sums what the earlier types
        // stored under this column; any other type gets zero.
        if (Lists.newArrayList("001", "002", "003", "004", "005", "006", "007").contains(rowType)) {
            BigDecimal amount = getAmount(customParams, columnType, entrytype, rowType);
            dataMap.put(getKey(rowType,columnType), amount.toString());
            return amount;
        } else if ("008".equals(rowType)) {
            // Only entries recorded earlier in the same calc run are summed, e.g. 001=100.00,
            // 002=50.50 and the rest 0 give 150.50. Keys ending in "nstzje" do not end in "zzje",
            // so the adjustment values are not included.
            BigDecimal sum = getSum(columnType).setScale(2, BigDecimal.ROUND_HALF_UP);
            dataMap.put(getKey(rowType,columnType), sum.toString());
            return sum;
        } else {
            dataMap.put(getKey(rowType,columnType), "0.00");
            return BigDecimal.valueOf(0.0);
        }
    }
    private BigDecimal getSum(String columnType) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Map.Entry<String, String> entry : dataMap.entrySet()) {
            if(entry.getKey().endsWith(columnType)) {
                // An empty stored value counts as zero rather than failing the BigDecimal parse.
                String value = StringUtil.isNotEmpty(entry.getValue()) ? entry.getValue() : "0.0";
                sum = sum.add(new BigDecimal(value));
            }
        }
        return sum;
    }

    /**
     * 获取本期数账面金额
     */
    private BigDecimal getAmount(Map<String,Object>customParams, String columnType, String entrytype, String rowType) {
        // Maps the row type to its project number; the lookup then passes column, entry type, row
        // type and project number, with no rule id.
        String itemnumber = projects.get(rowType);
        return getCellAmount(customParams, columnType, entrytype, rowType, itemnumber, null, "tccit_beforetax_detail");
    }

    private String getKey(String rowType,String columnType){
        return rowType + "&" + columnType;
    }

    /**
     * 列超链接
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        // Rows 0-6 hold types 001-007; row 7 is the total, for which no dialog opens.
        if (rowIndex > 6) {
            return;
        }
        String key = ((Control)evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        // The row type selects the project number sent to the dialog as itemnumber.
        String rowType = (String) itemsEntity.getModel().getValue("itemtype");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Adds the clicked field and the detail entry name to the form's own parameter map before
        // handing it to the dialog.
        customParams.put("columnType", evt.getFieldName());
        customParams.put("entrytype", ZZJE);
        customParams.put("itemnumber", projects.get(rowType));
        customParams.put("entryname", "tccit_beforetax_detail");
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Opened modal and in ADDNEW status, carrying the prepared parameter map.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Recalculates and saves without reloading the grid.
        this.calc(customParams);
    }

    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq=DateUtils.stringToDate(model.getStartDate());
        Date skssqz=DateUtils.stringToDate(model.getEndDate());

        // Uses the same type, organisation and exact-date scope as calc's deletion, so other
        // summary row types in the same table are kept.
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, QCP.in, itemTypes);
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        DeleteServiceHelper.delete("tccit_beforetax_summary", new QFilter[]{itemtypeFilter, orgFilter, dateFilter});
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only book amount cells count as linked.
        return Sets.newHashSet(ZZJE);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Builds the same parameters as hyperLinkClick, but from the given row; for type 008 the
        // itemnumber becomes null, because projects has no entry for it.
        String itemtype = row.getString("itemtype");
        customParams.put("entryname", "tccit_beforetax_detail");
        customParams.put("entrytype", ZZJE);
        customParams.put("columnType", column);
        customParams.put("itemnumber", projects.get(itemtype));
        return customParams;
    }
}
