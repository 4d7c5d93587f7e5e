/*
 * Recalculates, stores and shows two investment-asset summary rows (item types cqgqtz and
 * jrzccstz) for one org and one tax period, and opens a detail dialog when an amount is clicked.
 * When the form is created, calc runs first if canReCalc allows it. calc deletes the period's
 * stored rows, then saves fresh ones whose amounts come from getCellAmount on
 * tccit_tzzccscbtz_detail. initData then reads the stored rows back, sorted by itemno, and fills
 * the grid, adding a total row. calcSummery and deleteData let the calculation engine rebuild or
 * clear the same rows without the form. hyperLinkClick and createParams put the detail entity,
 * entry type, column and item number into the view's custom params.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * @desc 投资资产出售、转让、核销投资
 */
public class TzzccscbtzTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
    /**
     * Form id of the modal detail dialog that showForm opens when a linked cell is clicked.
     */
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    /**
     * The order matters: calc gives these types item numbers 1 and 2 in list order. Every query
     * and delete in this class is limited to these two types.
     */
    public static final List<String> itemTypes = Lists.newArrayList("cqgqtz", "jrzccstz");
    public static final String ITEM_NO = "itemno";
    public static final String ITEM_TYPE = "itemtype";
    public static final String SKCYJE = "skcyje";
    public static final String NSTZJE = "nstzje";

    /**
     * Item number passed to getCellAmount when amounts are computed, and put into the dialog
     * parameters on drill-down.
     */
    public final static String itemnumber = "60105";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener, clicks on entryentity cells would never reach hyperLinkClick.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Runs on the same customParams map before canReCalc and calc read it.
        OpenDraftService.getPolicyCustomer(customParams);
        // Recalculation is conditional, but initData always runs, so the grid shows whatever
        // summary rows are currently stored for the period.
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        initData();
    }

    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // orgid, skssqq and skssqz must be present in the custom params as strings. Long.parseLong
        // throws NumberFormatException when orgid is missing or not numeric.
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));


        // 查询条件
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, QCP.in, itemTypes);
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq)
            .and(new QFilter("skssqz", QCP.equals, skssqz));
        String selectFields = "itemno,itemtype,skcyje,nstzje";

        // Sorting by itemno keeps the rows in the order calc numbered them.
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_tzzccscbtz_summary", selectFields, new QFilter[]{itemtypeFilter, orgFilter, dateFilter}, "itemno");
        // When nothing is stored, the method returns before touching the grid, so no total row is
        // added either.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = this.getModel();
        model.beginInit();
        model.deleteEntryData("entryentity");
        // One spare row is created for the total. For example, two stored rows give three grid
        // rows: indices 0 and 1 hold data and index 2 holds the total.
        model.batchCreateNewEntryRow("entryentity", query.size() + 1);
        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);

            model.setValue(ITEM_NO, dynamicObject.getString(ITEM_NO), rowIndex);
            model.setValue(ITEM_TYPE, dynamicObject.getString(ITEM_TYPE), rowIndex);
            // Amounts are written as formatted text, not numbers, so the total row is computed
            // from the raw query values rather than from the grid.
            model.setValue(SKCYJE, formatData(dynamicObject.getBigDecimal(SKCYJE)), rowIndex);
            model.setValue(NSTZJE, formatData(dynamicObject.getBigDecimal(NSTZJE)), rowIndex);

            rowIndex++;
        }

        model.endInit();
        this.getView().updateView("entryentity");

        // After the loop, rowIndex equals query.size(), which is the index of the spare row. The
        // total row is written after endInit and the view refresh.
        appendCountRow(query, model, rowIndex);
    }

    private void appendCountRow(DynamicObjectCollection query, IDataModel model, int rowIndex) {
        // The total row's item number continues the sequence, for example 3 after two data rows.
        model.setValue(ITEM_NO, query.size() + 1, rowIndex);
        model.setValue(ITEM_TYPE, ResManager.loadKDString("合计", "TzzccscbtzTZFormPlugin_0", "taxc-tccit"), rowIndex);
        model.setValue(SKCYJE, getSum(query, SKCYJE), rowIndex);
        model.setValue(NSTZJE, getSum(query, NSTZJE), rowIndex);
    }

    /**
     * Adds up the raw column values, starting from zero, and rounds half-up to two decimals: 1.005
     * plus 2 gives 3.005, which becomes 3.01. Every column except nstzje gets the "<nolink>"
     * prefix on its formatted total.
     */
    public String getSum(DynamicObjectCollection query, String columnType) {
        BigDecimal sum = query.stream().map(s -> s.getBigDecimal(columnType)).reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, BigDecimal.ROUND_HALF_UP);
        StringBuilder link = new StringBuilder("<nolink>");
        if (Lists.newArrayList("nstzje").contains(columnType)) {
            return formatData(sum);
        }
        return link.append(formatData(sum)).toString();
    }

    private String formatData(BigDecimal bigDecimal) {
        // Rounds before formatting, so 1234.567 is passed to formatMicrometer as "1234.57".
        String s = DataFormat.formatMicrometer(bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        return s;
    }


    /**
     * Rebuilds the summary rows for the org and period given in the params, replacing any rows
     * already stored for that period.
     */
    private void calc(Map<String, Object> customParams) {

        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        // 查询条件
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, QCP.in, itemTypes);
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq)
            .and(new QFilter("skssqz", QCP.equals, skssqz));

        // 清除旧汇总数据
        DeleteServiceHelper.delete("tccit_tzzccscbtz_summary", new QFilter[]{itemtypeFilter, orgFilter, dateFilter});

        // The delete above has already run by this point. So when a policy is given with income6
        // false, the period ends up with no summary rows and initData shows an empty grid.
        Object policy = customParams.get("policy");

        // A missing policy is treated the same as an enabled one, and the rows are calculated.
        if (policy != null && !((DynamicObject) policy).getBoolean("income6")) {
            return;
        }

        DynamicObjectCollection sum = new DynamicObjectCollection();

        int itemNo = 0;
        for (String itemType : itemTypes) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_tzzccscbtz_summary");
            itemNo++;
            dynamicObject.set(ITEM_NO, itemNo);
            dynamicObject.set(ITEM_TYPE, itemType);

            BigDecimal skcyje = getAmount(customParams, itemType);

            dynamicObject.set(SKCYJE, skcyje);
            // For cqgqtz the adjustment is the negated amount: 0 - 500 gives -500. For jrzccstz
            // the amount is copied unchanged.
            if ("cqgqtz".equals(itemType)) {
                dynamicObject.set(NSTZJE, BigDecimalUtil.subtractObject(BigDecimal.ZERO, skcyje));
            } else {
                dynamicObject.set(NSTZJE, skcyje);
            }
            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            sum.add(dynamicObject);
        }
        // All rows are saved together in a single call after the loop.
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
    }

    private BigDecimal getAmount(Map<String, Object> customParams, String entrytype) {
        // Only the entry type (the item type), the fixed item number and the detail entity name
        // are passed; every other argument is null.
        return getCellAmount(customParams, null, entrytype, null, itemnumber, null, "tccit_tzzccscbtz_detail");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        // The item type is read without a row index and added to the dialog parameters as
        // entrytype.
        String itemtype = (String) itemsEntity.getModel().getValue(ITEM_TYPE);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The clicked field name is passed to the dialog as columnType.
        customParams.put("columnType", evt.getFieldName());
        customParams.put("entrytype", itemtype);
        customParams.put("itemnumber", itemnumber);
        customParams.put("entryname", "tccit_tzzccscbtz_detail");

        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The dialog opens modally in ADDNEW status and receives this view's custom params map.
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);

        this.getView().showForm(parameter);
    }

    @Override
    public void calcSummery(Map<String, Object> params) {
        calc(params);
    }

    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, QCP.in, itemTypes);
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq)
            .and(new QFilter("skssqz", QCP.equals, skssqz));

        // 清除旧汇总数据
        DeleteServiceHelper.delete("tccit_tzzccscbtz_summary", new QFilter[]{itemtypeFilter, orgFilter, dateFilter});
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only skcyje cells are treated as link amounts; the nstzje total is also the only one
        // that getSum leaves without the "<nolink>" prefix.
        return Sets.newHashSet(SKCYJE);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Fills the same keys as hyperLinkClick, but takes the item type from the given row. The
        // map it returns is the view's own custom params map.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String itemtype = row.getString(ITEM_TYPE);
        customParams.put("entryname", "tccit_tzzccscbtz_detail");
        customParams.put("entrytype", itemtype);
        customParams.put("columnType", column);
        customParams.put("itemnumber", itemnumber);
        return customParams;
    }
}
