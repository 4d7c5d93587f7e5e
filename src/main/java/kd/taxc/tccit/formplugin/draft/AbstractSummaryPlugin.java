/*
 * Computes one amount per item type for an org and tax period, stores the amounts as records of a
 * summary entity, and shows them in an entry grid. When new data is created, afterCreateNewData
 * resolves the policy customer from the form's custom parameters and, if canReCalc allows, runs
 * calc. buildForm then reads the stored records back for the same org and period and fills the
 * grid in item-type order. Subclasses supply the DraftSummaryEnum, which gives the item types and
 * entity name, and override calcAmount. The query helpers and calcCellAmount record each value in
 * dataMap, which calc clears at the start of every pass.
 */
package kd.taxc.tccit.formplugin.draft;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.CalAmount;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.common.enums.DraftSummaryEnum;
import kd.taxc.tccit.formplugin.account.AbstractEngine;

public abstract class AbstractSummaryPlugin extends AbstractEngine implements Observer, CalAmount {

    protected static final String ENTRYENTITY = "entryentity";

    protected static final String ITEMNO = "itemno";

    protected static final String ITEMTYPE = "itemtype";

    protected static final String AMOUNT = "amount";

    protected static final String ORGID = "orgid";

    protected static final String SKSSQQ = "skssqq";

    protected static final String SKSSQZ = "skssqz";


    /**
     * Keys come from getKey, so row "A1" with column "amount" becomes "A1&amount";
     * getSum(itemTypes, column) reads totals back from here.
     */
    protected Map<String, BigDecimal> dataMap = new HashMap<String, BigDecimal>(128);

    @Override
    public void initialize() {
        final EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // Every package-data event of the grid is routed to packageData, which does nothing unless
        // a subclass overrides it.
        entryGrid.addPackageDataListener(e -> packageData(e));
    }


    protected void packageData(PackageDataEvent e) {
    }

    protected ArrayList<String> getItemTypes() {
        return getDraftSummaryEnum().getItemTypes();
    }

    protected String getSummaryName() {
        return getDraftSummaryEnum().getBill();
    }


    /**
     * 单个注入值
     */
    protected BigDecimal getOne(String rowType, String colType, String bizObj, String selectFields, QFilter[] qFilters, String prop) {
        // If no row matches, ZERO is stored and returned, so the key is present in dataMap after
        // every call.
        DynamicObject dy = QueryServiceHelper.queryOne(bizObj, selectFields, qFilters);
        BigDecimal res = dy != null ? dy.getBigDecimal(prop) : BigDecimal.ZERO;
        dataMap.put(getKey(rowType, colType), res);
        return res;
    }

    protected BigDecimal getSum(String rowType, String colType, String bizObj, String selectFields, QFilter[] qFilters, String prop) {
        DynamicObjectCollection dys = QueryServiceHelper.query(bizObj, selectFields, qFilters);
        // Only the first returned row is read; a null or empty result stores ZERO.
        BigDecimal res = (dys == null || dys.size() == 0) ? BigDecimal.ZERO : dys.get(0).getBigDecimal(prop);
        dataMap.put(getKey(rowType, colType), res);
        return res;
    }

    protected BigDecimal getSum(String rowType, String colType, String bizObj, String selectFields, QFilter[] qFilters, ArrayList<String> props) {
        DynamicObjectCollection dys = QueryServiceHelper.query(bizObj, selectFields, qFilters);
        // Adds each listed property of the first row, so props ["a","b"] holding 3 and 4 give 7;
        // an empty result gives ZERO.
        BigDecimal res = BigDecimal.ZERO;
        if (EmptyCheckUtils.isNotEmpty(dys)) {
            for (String prop : props) {
                res = res.add(dys.get(0).getBigDecimal(prop));
            }
        }
        dataMap.put(getKey(rowType, colType), res);
        return res;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        OpenDraftService.getPolicyCustomer(customParams);
        // Recalculation rewrites the stored records, so it must run before buildForm for the grid
        // to show fresh values.
        boolean needReCalc = canReCalc(customParams);
        if (needReCalc) calc(customParams);
        buildForm();
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Runs the same calculation and save as a recalculation on open, but does not rebuild the
        // grid.
        calc(customParams);
    }

    private void buildForm() {
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The custom parameters must hold orgid, skssqq and skssqz as strings.
        Long orgId = Long.parseLong((String) customParams.get(ORGID));
        Date startDate = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date endDate = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter qFilter_itemType = new QFilter(ITEMTYPE, "in", getItemTypes());
        QFilter qFilter_org = new QFilter(ORGID, "=", orgId);
        QFilter qFilter_date = new QFilter(SKSSQQ, "=", startDate).and(new QFilter(SKSSQZ, "=", endDate));
        // Matches records whose item type is in the enum's list and whose org, period start and
        // period end are all equal to the parameters.
        final DynamicObjectCollection dys = QueryServiceHelper.query(getSummaryName(), " * ", new QFilter[]{qFilter_itemType, qFilter_org, qFilter_date}, "itemtype asc");
        // With no stored records the grid is left untouched.
        if (CollectionUtils.isEmpty(dys)) {
            return;
        }
        List<DynamicObject> sortedDys = dataSort(dys);
        IDataModel model = this.getModel();
        DynamicObjectCollection entryentity = model.getEntryEntity(ENTRYENTITY);
        int i = 0;
        // An empty grid gets new rows appended; otherwise existing rows are overwritten by
        // position.
        final boolean isAdd = entryentity.size() <= 0;
        for (DynamicObject dy : sortedDys) {
            DynamicObject row = isAdd ? entryentity.addNew() : entryentity.get(i);
            String itemType = dy.getString(ITEMTYPE);
            row.set(ITEMNO, itemType);
            row.set(ITEMTYPE, itemType);
            row.set(AMOUNT, dy.getBigDecimal(AMOUNT));
            i++;
        }

        this.getView().updateView(ENTRYENTITY);
    }

    protected List<DynamicObject> dataSort(DynamicObjectCollection orderDys) {
        final ArrayList<String> itemTypes = getItemTypes();
        // Orders records by each itemtype's index in getItemTypes. With the list [X, Y, Z], Y
        // comes before Z whatever order the query returned.
        final List<DynamicObject> sortedDys = orderDys.stream().sorted((a, b) -> itemTypes.indexOf(a.getString("itemtype")) > itemTypes.indexOf(b.getString("itemtype")) ? 1 : -1).collect(Collectors.toList());
        return sortedDys;
    }

    protected void calc(Map<String, Object> customParams) {
        // Cleared first so values from an earlier pass cannot feed getSum.
        dataMap.clear();
        Long orgId = Long.parseLong((String) customParams.get(ORGID));
        Date startDate = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date endDate = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        DynamicObjectCollection resultDys = new DynamicObjectCollection();
        ArrayList<String> itemTypes = getItemTypes();
        // Items are calculated in list order, so calcAmount for a later item can total values
        // already stored for earlier ones.
        for (String itemType : itemTypes) {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(getSummaryName());
            dy.set(ITEMNO, itemType);
            dy.set(ITEMTYPE, itemType);
            dy.set(AMOUNT, calcCellAmount(itemType, AMOUNT, customParams));
            dy.set(ORGID, orgId);
            dy.set(SKSSQQ, startDate);
            dy.set(SKSSQZ, endDate);
            resultDys.add(dy);
        }
        // Deletes every record of the entity for this org and period before saving, so a rerun
        // replaces the old rows instead of adding to them.
        clearCurrentPeriod(orgId, startDate, endDate, getSummaryName());
        SaveServiceHelper.save(resultDys.toArray(new DynamicObject[0]));
    }

    protected ArrayList<QFilter> getBaseQfilters(Map<String, Object> customParams) {
        Long orgId = Long.parseLong((String) customParams.get(ORGID));
        Date startDate = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date endDate = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter qFilter_org = new QFilter(ORGID, "=", orgId);
        QFilter qFilter_date = new QFilter(SKSSQQ, "=", startDate).and(new QFilter(SKSSQZ, "=", endDate));
        // Returns only the org and period filters, as a mutable list so callers can append more.
        return Lists.newArrayList(qFilter_org, qFilter_date);
    }

    protected static String getKey(String rowType, String columnType) {
        return rowType + "&" + columnType;
    }

    public Object calcCellAmount(String code, String periodType, Map<String, Object> customParams) {
        Object amount = calcAmount(code, periodType, customParams);
        // Only BigDecimal results are recorded, so getSum counts any other result type as zero.
        if (amount instanceof BigDecimal) {
            dataMap.put(getKey(code, periodType), (BigDecimal) amount);
        }
        return amount;
    }

    @Override
    public Object calcAmount(String code, String periodType, Map<String, Object> customParams) {
        // The default gives zero for every item; subclasses override this to compute real amounts.
        return BigDecimal.ZERO;
    }

    public abstract DraftSummaryEnum getDraftSummaryEnum();


    protected void clearCurrentPeriod(Long orgId, Date startDate, Date endDate, String entityName) {
        QFilter qFilter_org = new QFilter(ORGID, "=", orgId);
        QFilter qFilter_date = new QFilter(SKSSQQ, "=", startDate).and(new QFilter(SKSSQZ, "=", endDate));
        // Matches on org and the exact period start and end, with no item-type filter.
        DeleteServiceHelper.delete(entityName, new QFilter[]{qFilter_org, qFilter_date});
    }

    protected BigDecimal getSum(ArrayList<String> itemTypes, String columnType) {
        BigDecimal resultBigDecimal = BigDecimal.ZERO;
        for (String itemType : itemTypes) {
            String key = getKey(itemType, columnType);
            // Missing keys count as zero; with A stored as 5 and B absent, the total for [A, B] is
            // 5.
            resultBigDecimal = resultBigDecimal.add((dataMap.get(key) == null ? BigDecimal.ZERO : dataMap.get(key)));
        }
        return resultBigDecimal;
    }
}
