/*
 * Builds a two-row summary for one organisation and tax period, stores it in the
 * tccit_dg_a301010200_sum table, and shows it in an entry grid with a total row. calc or the
 * engine's calcSummery hook clears the period's saved rows, then writes item types "1" and "2".
 * For each type, getAmount supplies an amount, which comes from the a100000_7 summary when it is
 * not zero, and a rate built from assist parameters, and jmse is their product. getAmount also
 * writes the isshanghai and declarediff flags into the form's custom parameters. packageData later
 * reads those flags to decide how each cell is displayed, so the calculation or initDisplayFlags
 * must run before the grid is rendered.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.apitude.ApitudeService;
import kd.taxc.tccit.business.calc.Observer;

/**
 * 高新计算
 */
public class HighTechFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {

    /**
     * Key of the entry grid that initData fills and packageData formats.
     */
    private static final String ENTITY_NAME = "entryentity";

    /**
     * Summary table that calc writes, initData reads, and both calc and deleteData clear for one
     * org and period.
     */
    private static final String DG_NAME = "tccit_dg_a301010200_sum";

    private static final String ITEM_NO = "itemno";

    private static final String ITEM_TYPE = "itemtype";

    private static final String SDE = "sde";

    private static final String RATE = "rate";

    private static final String JMSE = "jmse";

    /**
     * The two item types in the order calc numbers them: "1" gets itemno 1 and "2" gets itemno 2.
     * initData also uses this list as its query filter.
     */
    public static final List<String> itemTypes = Lists.newArrayList("1", "2");

    @Override
    public void initialize() {
        //分录单元格显示值格式化
        EntryGrid entryGrid = this.getControl(ENTITY_NAME);
        // Every cell render passes through packageData, so display text can differ from the stored
        // value.
        entryGrid.addPackageDataListener(event -> {
            packageData(event);
        });
    }

    public void packageData(PackageDataEvent event) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        FieldEdit columnDesc = (FieldEdit) event.getSource();//列对应的字段信息
        DynamicObject rowData = event.getRowData();//行数据
        // The flag arrives as a string, and only "true" counts. A missing flag, as when getAmount
        // never ran because no qualification entry matched, falls to the non-isshanghai branch.
        Boolean isshanghai = "true".equals(customParams.get("isshanghai"));
        if(isshanghai){
            String declarediff =  (String)customParams.get("declarediff");
            // A blank declarediff counts as 0, which lands in the 0–1 band.
            Integer diff = StringUtil.isBlank(declarediff)?0:Integer.parseInt(declarediff);
            // Both inner branches format the same way. Within 0–4, the rate of every row shows as
            // a percentage, including item row 2.
            if (diff <= 4 && diff >= 0) {
                if (diff >= 0 && diff <= 1) {
                    if ("rate".equals(columnDesc.getKey())) {
                        // The stored rate is a fraction, so 0.1250 is shown as "12.50%".
                        BigDecimal multiply = rowData.getBigDecimal("rate").multiply(new BigDecimal("100")).setScale(2, BigDecimal.ROUND_HALF_UP);
                        event.setFormatValue(multiply.toString() + "%");
                    }
                } else if (diff > 1 && diff <= 4) {
                    if ("rate".equals(columnDesc.getKey())) {
                        BigDecimal multiply = rowData.getBigDecimal("rate").multiply(new BigDecimal("100")).setScale(2, BigDecimal.ROUND_HALF_UP);
                        event.setFormatValue(multiply.toString() + "%");
                    }
                }
            } else {
                // Outside the 0–4 band, only the first row's rate gets a percentage. Row 2's
                // amount, rate and reduction are replaced by a dash because getAmount returns zero
                // for them in that case.
                if (rowData.getInt("seq") == 1 && "rate".equals(columnDesc.getKey())) {
                    BigDecimal multiply = rowData.getBigDecimal("rate").multiply(new BigDecimal("100")).setScale(2, BigDecimal.ROUND_HALF_UP);
                    event.setFormatValue(multiply.toString() + "%");
                }
                if (rowData.getInt("seq") == 2 && Lists.newArrayList("sde", "rate", "jmse").contains(columnDesc.getKey())) {
                    event.setFormatValue("——");
                }
            }
        }else{
            // Without the flag, the display follows the same rule as the out-of-band case above.
            if (rowData.getInt("seq") == 1 && "rate".equals(columnDesc.getKey())) {
                BigDecimal multiply = rowData.getBigDecimal("rate").multiply(new BigDecimal("100")).setScale(2, BigDecimal.ROUND_HALF_UP);
                event.setFormatValue(multiply.toString() + "%");
            }
            if (rowData.getInt("seq") == 2 && Lists.newArrayList("sde", "rate", "jmse").contains(columnDesc.getKey())) {
                event.setFormatValue("——");
            }
        }
        // The total row added by appendCountRow is seq 3 when both item rows are saved. It has no
        // rate of its own, so its rate cell gets a dash.
        if (rowData.getInt("seq") == 3 && "rate".equals(columnDesc.getKey())) {
            event.setFormatValue("——");
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Figures are recalculated only when canReCalc allows it. Otherwise previously saved rows
        // are loaded and only the display flags are derived.
        if(canReCalc(customParams)){
            calc(customParams);
        } else {
            // getAmount is still needed here, because packageData relies on the flags it writes.
            initDisplayFlags(customParams);
        }
        // In both paths, the grid is filled from whatever rows are stored for the period.
        initData();
    }

    /**
     * 仅设置显示用的 isshanghai 与 declarediff 参数，不重新计算数据
     */
    private void initDisplayFlags(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // Qualification entries of the org that findSuitOneCard keeps for the tax period. With
        // none, neither flag is written.
        List<DynamicObject> list = ApitudeService.findSuitOneCard(ApitudeService.getApitudeEntryEntity(orgid), skssqq, skssqz);
        if (CollectionUtils.isEmpty(list)) return;
        // An unmatched row and column only writes the flags and returns zero.
        getAmount(customParams, list, "", "");
    }

    /**
     * 计算数据，按项目类型各生成一行数据, 写入相关汇总表
     */
    private void calc(Map<String, Object> customParams){
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter orgidqf = new QFilter("orgid", "=", orgid);
        QFilter dateqf = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        // The old rows are deleted before the early return below, so a period with no qualifying
        // entry ends up with no saved rows at all.
        DeleteServiceHelper.delete(DG_NAME, new QFilter[]{orgidqf, dateqf});

        DynamicObjectCollection sum = new DynamicObjectCollection();
        DynamicObjectCollection apitudeEntryEntity = ApitudeService.getApitudeEntryEntity(orgid);
        List<DynamicObject> list = ApitudeService.findSuitOneCard(apitudeEntryEntity, skssqq, skssqz);
        if(CollectionUtils.isEmpty(list)) return;
        DynamicObject dynamicObject;
        int itemNo = 0;
        // Example: an amount of 1000.00 with a rate of 0.1000 gives jmse 100.000000. The product
        // is not rescaled before saving.
        for (String itemType : itemTypes) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(DG_NAME);
            dynamicObject.set(ITEM_NO, ++itemNo);
            dynamicObject.set(ITEM_TYPE, itemType);
            BigDecimal sde = getAmount(customParams, list, itemType, SDE);
            dynamicObject.set(SDE, sde);
            BigDecimal rate = getAmount(customParams, list, itemType, RATE);
            dynamicObject.set(RATE, rate);
            dynamicObject.set(JMSE, sde.multiply(rate));
            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            sum.add(dynamicObject);
        }
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
    }

    /**
     * Returns one cell value for item row "1" or "2" and column sde or rate, and zero for any
     * other combination. Each call also refreshes the isshanghai and declarediff flags in
     * customParams as a side effect.
     */
    private BigDecimal getAmount(Map<String, Object> customParams,List<DynamicObject> list, String row, String column){
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        int declareYear = DateUtils.getYearOfDate(DateUtils.stringToDate(skssqq));
        Boolean isshanghai = Boolean.FALSE;
        if(list!=null&&list.size()>0){
            // The flag is true when any entry's company type number is "HT002".
            isshanghai = list.stream()
                    .anyMatch(s -> "HT002".equals(s.getDynamicObject("companytype").getString("number")));
        }
        customParams.put("isshanghai",isshanghai.toString());
        if (isshanghai) {
            List<DynamicObject> filter = list.stream()
                    .filter(s -> s.getDynamicObject("companytype").getString("number").equals("HT002"))
                    .collect(Collectors.toList());
            // The filter cannot be empty when the flag is true, so get() always finds a value. The
            // entry with the smallest profitmyear is used.
            DynamicObject suitOne = filter.stream().min(Comparator.comparing(s -> s.getInt("profitmyear"))).get();
            Integer profitmYear = Integer.valueOf(suitOne.getString("profitmyear"));
            // Example: if profitmyear is three years before the year of skssqq, diff is 3 and
            // falls in the 2–4 band. A profit year later than the declaration year gives a
            // negative diff, which falls to the final else.
            Integer diff = declareYear - profitmYear;
            customParams.put("declarediff",String.valueOf(diff));
            if (diff >= 0 && diff <= 4) {// 在0-4的区间
                if (diff == 0 || diff == 1) {
                    if ("1".equals(row)) {
                        if (SDE.equals(column)) {
                            return getdkynssde(customParams);
                        } else if (RATE.equals(column)) {
                            // Assist values are percentages. With SYSL 20 and GXJSQYSL 12, this
                            // rate is (20−12)/100 = 0.0800, rounded half-up to four places.
                            BigDecimal gxjsqysl = getRate(orgid, "GXJSQYSL", skssqq, skssqz);
                            BigDecimal sysl = getRate(orgid, "SYSL", skssqq, skssqz);
                            return sysl.subtract(gxjsqysl).divide(new BigDecimal("100"), 4, BigDecimal.ROUND_HALF_UP);
                        }
                    }
                    if ("2".equals(row)) {
                        if (SDE.equals(column)) {
                            return getdkynssde(customParams);
                        }
                        else if (RATE.equals(column)) {
                            BigDecimal sysl = getRate(orgid, "SYSL", skssqq, skssqz);
                            // In the 0–1 band, row 2 uses the full SYSL rate: 20/100 gives 0.2000.
                            return sysl.divide(new BigDecimal("100"), 4, BigDecimal.ROUND_HALF_UP);
                        }
                    }
                } else if (diff > 1 && diff <= 4) {
                    if ("1".equals(row)) {
                        if (SDE.equals(column)) {
                            // In the 2–4 band, row 1 keeps its rate but has no amount, so its jmse
                            // is zero.
                            return BigDecimal.ZERO;
                        } else if (RATE.equals(column)) {
                            BigDecimal gxjsqysl = getRate(orgid, "GXJSQYSL", skssqq, skssqz);
                            BigDecimal sysl = getRate(orgid, "SYSL", skssqq, skssqz);
                            return sysl.subtract(gxjsqysl).divide(new BigDecimal("100"), 4, BigDecimal.ROUND_HALF_UP);
                        }
                    }
                    if ("2".equals(row)) {
                        if (SDE.equals(column)) {
                            return getdkynssde(customParams);
                        } else if (RATE.equals(column)) {
                            BigDecimal sysl = getRate(orgid, "SYSL", skssqq, skssqz);
                            // In the 2–4 band, row 2's rate is halved: 20/200 gives 0.1000.
                            return sysl.divide(new BigDecimal("200"), 4, BigDecimal.ROUND_HALF_UP);
                        }
                    }
                }
            } else {// 超过四年或未开始享受税收优惠政策
                if ("1".equals(row)) {
                    if (SDE.equals(column)) {
                        return getdkynssde(customParams);
                    } else if (RATE.equals(column)) {
                        BigDecimal gxjsqysl = getRate(orgid, "GXJSQYSL", skssqq, skssqz);
                        BigDecimal sysl = getRate(orgid, "SYSL", skssqq, skssqz);
                        return sysl.subtract(gxjsqysl).divide(new BigDecimal("100"), 4, BigDecimal.ROUND_HALF_UP);
                    }
                }
                if ("2".equals(row)) {
                    // Outside the band, row 2 is zero in every column.
                    return BigDecimal.ZERO;
                }
            }
        } else {
            // Without the "HT002" code, row 1 follows the same formula as the out-of-band case,
            // and row 2 is zero.
            if ("1".equals(row)) {
                if (SDE.equals(column)) {
                    return getdkynssde(customParams);
                } else if (RATE.equals(column)) {
                    BigDecimal gxjsqysl = getRate(orgid, "GXJSQYSL", skssqq, skssqz);
                    BigDecimal sysl = getRate(orgid, "SYSL", skssqq, skssqz);
                    return sysl.subtract(gxjsqysl).divide(new BigDecimal("100"), 4, BigDecimal.ROUND_HALF_UP);
                }
            }
            if ("2".equals(row)) {
                return BigDecimal.ZERO;
            }
        }
        // This is reached by the blank row and column that initDisplayFlags passes.
        return BigDecimal.ZERO;
    }

    /**
     * Reads zzqcurrent from the a100000_7 summary's item type "0" row for the same org and period,
     * taking the first row when sorted by id. It returns zero when that summary has not been
     * produced, which is why getNodeDependentOn declares the dependency.
     */
    private BigDecimal getdkynssde(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        //减免税额本期汇总表a100000_7_sum
        QFilter orgidqf = new QFilter("orgid", "=", orgid);
        QFilter dateqf = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        QFilter itemtypeqf = new QFilter("itemtype", "=", "0");
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_dg_a100000_7_sum", "zzqcurrent", new QFilter[]{orgidqf, dateqf, itemtypeqf}, "id");
        return CollectionUtils.isEmpty(query) ? BigDecimal.ZERO : query.get(0).getBigDecimal("zzqcurrent");
    }


    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter itemtypeqf = new QFilter("itemtype", "in", itemTypes);
        QFilter orgidqf = new QFilter("orgid", "=", orgid);
        QFilter dateqf = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        String selectFields = ITEM_NO+","+ITEM_TYPE+","+SDE+","+RATE+","+JMSE;
        DynamicObjectCollection query = QueryServiceHelper.query(DG_NAME, selectFields, new QFilter[]{itemtypeqf, orgidqf, dateqf});
        // With no stored rows, the entry is left as the form created it, and no total row is
        // added.
        if(CollectionUtils.isEmpty(query)) return;
        IDataModel model = this.getModel();
        model.deleteEntryData(ENTITY_NAME);
        // One extra row is created for the total, which appendCountRow fills at the index after
        // the last data row.
        model.batchCreateNewEntryRow(ENTITY_NAME, query.size()+1);
        DynamicObjectCollection entryentity = model.getEntryEntity(ENTITY_NAME);
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        DynamicObject dynamicObject;
        DynamicObject data;
        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++){
            dynamicObject = query.get(i);
            data = entryentity.get(rowIndex);
            // Values are copied as strings into entry rows by position, in the order the query
            // returns them.
            dot.getProperty(ITEM_NO).setValueFast(data, dynamicObject.getString(ITEM_NO));
            dot.getProperty(ITEM_TYPE).setValueFast(data, dynamicObject.getString(ITEM_TYPE));
            dot.getProperty(SDE).setValueFast(data, dynamicObject.getString(SDE));
            dot.getProperty(RATE).setValueFast(data, dynamicObject.getString(RATE));
            dot.getProperty(JMSE).setValueFast(data, dynamicObject.getString(JMSE));
            rowIndex++;
        }
        // The grid is refreshed here because these direct writes are not yet shown. The total row
        // is then set through model.setValue.
        this.getView().updateView(ENTITY_NAME);
        appendCountRow(query, model, rowIndex);
    }

    private BigDecimal getSum(DynamicObjectCollection query, String name){
        // Adds one column over all queried rows, starting from zero, so an empty collection sums
        // to zero.
        return query.stream().map(s -> s.getBigDecimal(name)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private void appendCountRow(DynamicObjectCollection query, IDataModel model, int rowIndex) {
        // The item number cell holds the localized total label rather than a number. Rate is never
        // set on this row, and packageData shows it as a dash.
        model.setValue(ITEM_NO, ResManager.loadKDString("合计", "HighTechFormPlugin_0", "taxc-tccit", new Object[0]),rowIndex);
        model.setValue(ITEM_TYPE,"",rowIndex);
        model.setValue(SDE,getSum(query, SDE),rowIndex);
        model.setValue(JMSE,getSum(query, JMSE),rowIndex);
        model.setValue(JMSE,getSum(query, JMSE),rowIndex);
    }

    /**
     * Takes the first value returned for the parameter code, org and period, and returns zero when
     * none is configured. A non-numeric value makes the BigDecimal constructor throw
     * NumberFormatException.
     */
    private BigDecimal getRate(String orgId, String code, String startdate, String enddate) {
        List<String> deductionRateList = AssistService.queryAssistParams(code, orgId,
                startdate, enddate);
        return CollectionUtils.isEmpty(deductionRateList) ? BigDecimal.ZERO : new BigDecimal(deductionRateList.get(0));
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    }

    @Override
    public void deleteData(EngineModel model) {
        // Engine dates are parsed with stringToDate2 rather than stringToDate, because they come
        // from EngineModel instead of the form parameters.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate2(model.getStartDate());
        Date skssqz = DateUtils.stringToDate2(model.getEndDate());
        QFilter orgidqf = new QFilter("orgid", "=", orgid);
        QFilter dateqf = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        DeleteServiceHelper.delete(DG_NAME, new QFilter[]{orgidqf, dateqf});
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // The engine path runs the same delete-and-save as opening the form with recalculation
        // allowed. It also writes the flags into the map it is given.
        calc(customParams);
    }

    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        return new HashMap() {
            {
                // Both key and value are simple class names, so the engine must register nodes
                // under those names for the dependency to resolve.
                put(HighTechFormPlugin.class.getSimpleName(), Collections.singletonList(DkynssdeTZFormPlugin.class.getSimpleName()));// 依赖a100000_7,减免所得税额填报
            }
        };
    }

}
