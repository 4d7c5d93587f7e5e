/*
 * Rebuilds and shows a working sheet of earlier loss records for one organisation and tax period.
 * When a new form is created, calc may run: it deletes the period's old tccit_dg_b105060_sum rows
 * and loads unexpired earlier records from tccit_mbyqks_acc. It offsets the lmhjnsd amount from
 * tccit_dg_a100000_4_sum against those records one at a time, adds a row for the current period,
 * and saves all the rows. initData then reads the saved rows back into the entryentity grid,
 * formatted to two decimals, and adds a totals row. calcSummery and deleteData give outside
 * callers the same calculation and the same period cleanup.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.common.utils.DataFormat;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MbyqndksjsdgFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
    public static final String ITEM_NO = "itemno";
    public static final String TCCIT_DG_B105060_SUM = "tccit_dg_b105060_sum";

    @Override
    public void registerListener(EventObject e) {
        // Registering on entryentity routes hyperlink clicks in the grid rows to this plugin's
        // hyperLinkClick.
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // OpenDraftService.getPolicyCustomer receives the same custom-params map that canReCalc
        // and calc read next, including the policy entry that calc looks up.
        OpenDraftService.getPolicyCustomer(customParams);

        // Recalculation is conditional; when canReCalc declines, the grid is filled only from rows
        // saved for this period by an earlier run.
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        initData();
    }

    private void initData() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // orgid arrives as a string, so parseLong throws when it is missing or not numeric.
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        String selectFields = " * ";
        DynamicObjectCollection query = QueryServiceHelper.query(TCCIT_DG_B105060_SUM, selectFields, new QFilter[]{orgFilter, dateFilter});
        // With no saved rows the method returns before touching the model, so the grid and
        // bqjnynssde keep their previous contents.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = getModel();
        // bqjnynssde shows the same lmhjnsd amount that calc draws down, and it is set only when
        // that record exists.
        DynamicObject queryResult = QueryServiceHelper.queryOne("tccit_dg_a100000_4_sum", "lmhjnsd",
                new QFilter[]{orgFilter, dateFilter});
        if (queryResult != null) {
            model.setValue("bqjnynssde", queryResult.getBigDecimal("lmhjnsd"));
        }
        // Clearing first and then creating size+1 rows leaves indexes 0..size-1 for the saved data
        // and index size for totals; for example, 3 saved rows give 4 grid rows with the totals at
        // index 3.
        model.deleteEntryData("entryentity");
        // one extra row for the totals
        model.batchCreateNewEntryRow("entryentity", query.size() + 1);
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            DynamicObject data = entryentity.get(rowIndex);
            // setValueFast writes straight into the row objects, which is why updateView is called
            // once the loop finishes.
            dot.getProperty(ITEM_NO).setValueFast(data, dynamicObject.getString(ITEM_NO));
            dot.getProperty("billno").setValueFast(data, dynamicObject.getString("billno"));
            // Year and count fields are stored as integers and shown in the grid as text.
            dot.getProperty("happenyear").setValueFast(data, String.valueOf(dynamicObject.getInt("happenyear")));
            dot.getProperty("losstype").setValueFast(data, dynamicObject.getString("losstype"));
            dot.getProperty("name").setValueFast(data, dynamicObject.getString("name"));
            dot.getProperty("yjjznx").setValueFast(data, String.valueOf(dynamicObject.getInt("yjjznx")));
            dot.getProperty("ksdqnd").setValueFast(data, String.valueOf(dynamicObject.getInt("ksdqnd")));
            // Amounts pass through formatData, so the grid holds formatted strings rather than
            // numbers.
            dot.getProperty("lossmoney").setValueFast(data, formatData(dynamicObject.getBigDecimal("lossmoney")));
            dot.getProperty("ymbksje").setValueFast(data, formatData(dynamicObject.getBigDecimal("ymbksje")));
            dot.getProperty("flzcje").setValueFast(data, formatData(dynamicObject.getBigDecimal("flzcje")));
            dot.getProperty("syjnsdmb").setValueFast(data, formatData(dynamicObject.getBigDecimal("syjnsdmb")));
            dot.getProperty("bnkmbksje").setValueFast(data, formatData(dynamicObject.getBigDecimal("bnkmbksje")));
            dot.getProperty("syjwsdmb").setValueFast(data, formatData(dynamicObject.getBigDecimal("syjwsdmb")));
            dot.getProperty("dnkjzyhndksje").setValueFast(data, formatData(dynamicObject.getBigDecimal("dnkjzyhndksje")));
            rowIndex++;
        }
        getView().updateView("entryentity");
        // At this point rowIndex equals query.size(), which is the extra row created above.
        appendCountRow(query, model, rowIndex);
    }

    /**
     * itemno continues the numbering and happenyear holds a localized label. Descriptive columns
     * show "*", and each amount is the sum of that column over all saved rows, formatted like the
     * data rows.
     */
    private void appendCountRow(DynamicObjectCollection query, IDataModel model, int rowIndex) {
        model.setValue("itemno", query.size() + 1, rowIndex);
        model.setValue("happenyear", ResManager.loadKDString("合计", "MbyqndksjsdgFormPlugin_0", "taxc-tccit", new Object[0]), rowIndex);
        model.setValue("losstype", "*", rowIndex);
        model.setValue("name", "*", rowIndex);
        model.setValue("yjjznx", "*", rowIndex);
        model.setValue("ksdqnd", "*", rowIndex);
        model.setValue("lossmoney", formatData(getSum(query, "lossmoney")), rowIndex);
        model.setValue("flzcje", formatData(getSum(query, "flzcje")), rowIndex);
        model.setValue("ymbksje", formatData(getSum(query, "ymbksje")), rowIndex);
        model.setValue("bnkmbksje", formatData(getSum(query, "bnkmbksje")), rowIndex);
        model.setValue("syjnsdmb", formatData(getSum(query, "syjnsdmb")), rowIndex);
        model.setValue("syjwsdmb", formatData(getSum(query, "syjwsdmb")), rowIndex);
        model.setValue("dnkjzyhndksje", formatData(getSum(query, "dnkjzyhndksje")), rowIndex);
    }

    /**
     * Adds one column across all rows, starting from zero, so an empty collection yields zero.
     */
    private BigDecimal getSum(DynamicObjectCollection query, String name) {
        return query.stream().map((s) -> {
            return s.getBigDecimal(name);
        }).reduce(BigDecimal.ZERO, (pre, top) -> {
            return pre.add(top);
        });
    }

    /**
     * Rounds half-up to two decimals before calling DataFormat.formatMicrometer; for example,
     * 1234.565 becomes "1234.57" before formatting.
     */
    private String formatData(BigDecimal data) {
        String s = data.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        return DataFormat.formatMicrometer(s);
    }

    private DynamicObjectCollection calc(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // The source ledger is filtered on "org", while the summary tables use "orgid".
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter orgIdFilter = new QFilter("orgid", "=", orgid);
        // Keeps records whose ksdqnd is on or after the period start and whose happenyear is
        // before it.
        QFilter expireFilter = new QFilter("ksdqnd", ">=", skssqq);
        QFilter happenFilter = new QFilter("happenyear", "<", skssqq);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        DynamicObject policy = (DynamicObject) customParams.get("policy");
        // Old rows for this org and period are deleted first, so a rerun replaces them rather than
        // duplicating them.
        clearCurrentPeriod(orgid, skssqq, skssqz);
        QFilter[] qfilters = {orgFilter, expireFilter, happenFilter};
        Function<QFilter[], Object[]> idFunction =
                filters -> QueryServiceHelper.query("tccit_mbyqks_acc", "id", filters).stream().map(s -> s.get("id")).toArray();
        DynamicObject[] tccitMbyqksAccs = BusinessDataServiceHelper.load(idFunction.apply(qfilters), MetadataServiceHelper.getDataEntityType("tccit_mbyqks_acc"));
        // Records are sorted by expiry, then by happen date, so the earliest-expiring ones draw on
        // jmhjnsd first.
        tccitMbyqksAccs = Arrays.stream(tccitMbyqksAccs).sorted(Comparator.comparing((DynamicObject s) -> s.getDate("ksdqnd")).thenComparing(b -> b.getDate("happenyear"))).toArray(DynamicObject[]::new);
        DynamicObjectCollection sum = new DynamicObjectCollection();
        int yearOfskssqq = DateUtils.getYearOfDate(skssqq);
        DynamicObject query = QueryServiceHelper.queryOne("tccit_dg_a100000_4_sum", "lmhjnsd",
                new QFilter[]{orgIdFilter, dateFilter});
        // jmhjnsd is a running remainder reduced row by row, while orgJmhjnsd keeps the original
        // value for the current-period row. When no record is found, both are zero.
        BigDecimal jmhjnsd = query == null ? BigDecimal.ZERO : query.getBigDecimal("lmhjnsd");
        BigDecimal orgJmhjnsd = query == null ? BigDecimal.ZERO : query.getBigDecimal("lmhjnsd");
        BigDecimal flzcjesum = BigDecimal.ZERO;
        for (int i = 0; i < tccitMbyqksAccs.length; i++) {
            DynamicObject sourceAcc = tccitMbyqksAccs[i];
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_DG_B105060_SUM);
            // itemno numbers the rows 1..n in sorted order, and the current-period row takes n+1.
            dynamicObject.set(ITEM_NO, i + 1);
            dynamicObject.set("orgid", sourceAcc.get("org.id"));
            dynamicObject.set("billno", sourceAcc.get("billno"));
            dynamicObject.set("happenyear", DateUtils.getYearOfDate(sourceAcc.getDate("happenyear")));
            dynamicObject.set("losstype", sourceAcc.get("losstype"));
            dynamicObject.set("lossqiyetype", sourceAcc.get("lossqiyetype"));
            // name and number both come from the tpo_tccit_bizdef_entry that lossqiyetype
            // references, which is loaded once for each field.
            dynamicObject.set("name", (BusinessDataServiceHelper.loadSingle(sourceAcc.get("lossqiyetype.id"), "tpo_tccit_bizdef_entry")).getString("projectname"));
            dynamicObject.set("number", (BusinessDataServiceHelper.loadSingle(sourceAcc.get("lossqiyetype.id"), "tpo_tccit_bizdef_entry")).getString("number"));
            dynamicObject.set("yjjznx", sourceAcc.get("yjjznx"));
            Date ksdqnd = sourceAcc.getDate("ksdqnd");
            dynamicObject.set("ksdqnd", DateUtils.getYearOfDate(ksdqnd));
            dynamicObject.set("lossmoney", sourceAcc.get("lossmoney"));
            DynamicObjectCollection entryentityList = sourceAcc.getDynamicObjectCollection("entryentity");
            BigDecimal flzcje = BigDecimal.ZERO;
            BigDecimal ymbksje = BigDecimal.ZERO;
            for (DynamicObject entryentity : entryentityList) {
                // Detail lines missing a year, a type or an amount are skipped.
                if (entryentity.get("mbnd") == null || entryentity.get("mbkslx") == null || entryentity.get("mbzcksje") == null) {
                    continue;
                }
                // Only lines whose mbnd year is earlier than the period's start year count. flzc
                // lines accumulate into flzcje, mbks lines into ymbksje, and other types add
                // nothing.
                if ("flzc".equals(entryentity.getString("mbkslx"))) {
                    if (yearOfskssqq > DateUtils.getYearOfDate((entryentity.getDate("mbnd")))) {
                        flzcje = flzcje.add(entryentity.getBigDecimal("mbzcksje"));
                    }
                }
                if ("mbks".equals(entryentity.getString("mbkslx"))) {
                    if (yearOfskssqq > DateUtils.getYearOfDate((entryentity.getDate("mbnd")))) {
                        ymbksje = ymbksje.add(entryentity.getBigDecimal("mbzcksje"));
                    }
                }
            }
            flzcjesum = flzcjesum.add(flzcje);
            dynamicObject.set("flzcje", flzcje);
            dynamicObject.set("ymbksje", ymbksje);
            dynamicObject.set("bnkmbksje", ymbksje.add(flzcje).add(sourceAcc.getBigDecimal("lossmoney")));
            // syjnsdmb is the smaller of |bnkmbksje| and the remaining jmhjnsd, floored at zero,
            // and is then subtracted from jmhjnsd. For example, lmhjnsd 1000 against two records
            // with bnkmbksje -600 and -700 gives 600 (leaving 400), then 400 (leaving 0). A zero
            // or negative jmhjnsd gives zero on every row.
            BigDecimal syjnsdmb = dynamicObject.getBigDecimal("bnkmbksje").abs().compareTo(jmhjnsd) > 0 ? jmhjnsd : dynamicObject.getBigDecimal("bnkmbksje").abs();
            syjnsdmb = BigDecimal.ZERO.compareTo(syjnsdmb) > 0 ? BigDecimal.ZERO : syjnsdmb;
            dynamicObject.set("syjnsdmb", syjnsdmb);
            jmhjnsd = jmhjnsd.subtract(syjnsdmb);
            // syjwsdmb is zero here, so only syjnsdmb reduces dnkjzyhndksje.
            dynamicObject.set("syjwsdmb", BigDecimal.ZERO);
            BigDecimal dnkjzyhndksje = BigDecimal.ZERO;
            // A record that expires in the period's own year keeps zero. Otherwise the remainder
            // is |bnkmbksje| minus the amounts used; for the second record above that is 700 - 400
            // = 300.
            if (yearOfskssqq != DateUtils.getYearOfDate(ksdqnd)) {
                dnkjzyhndksje = dynamicObject.getBigDecimal("bnkmbksje").abs().subtract(dynamicObject.getBigDecimal("syjnsdmb")).subtract(dynamicObject.getBigDecimal("syjwsdmb"));
            }
            dynamicObject.set("dnkjzyhndksje", dnkjzyhndksje);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            sum.add(dynamicObject);
        }
        // row for the current period itself
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_DG_B105060_SUM);
        // The current-period row uses the period's own year as happenyear and jnsd as losstype.
        dynamicObject.set(ITEM_NO, tccitMbyqksAccs.length + 1);
        dynamicObject.set("orgid", orgid);
        dynamicObject.set("happenyear", yearOfskssqq);
        dynamicObject.set("losstype", "jnsd");
        // The type code defaults to 100 unless the policy in the custom params carries a non-empty
        // mbkstype.
        String mbkstype = "100";
        if (policy != null && StringUtils.isNotEmpty(policy.getString("mbkstype"))) {
            mbkstype = policy.getString("mbkstype");
        }
        // Looks up the code under the BKQYLX definition. Both queryOne results are dereferenced
        // directly, so a missing definition or entry throws after the delete but before the new
        // rows are saved.
        DynamicObject bizdefObj = QueryServiceHelper.queryOne("tpo_tccit_bizdef", "id", new QFilter[]{new QFilter("number", "=", "BKQYLX")});
        QFilter bizdefFilter = new QFilter("bizdef", "=", bizdefObj.get("id"));
        QFilter numberFilter = new QFilter("number", "=", mbkstype);
        DynamicObject bizdefEntryObj =
                QueryServiceHelper.queryOne("tpo_tccit_bizdef_entry", "id,projectname,number", new QFilter[]{bizdefFilter, numberFilter});
        dynamicObject.set("lossqiyetype", bizdefEntryObj.get("id"));
        dynamicObject.set("name", bizdefEntryObj.get("projectname"));
        dynamicObject.set("number", bizdefEntryObj.get("number"));
        // yjjznx defaults to 5, is 10 for codes 200, 300 and 400, and is 8 for codes 500 and 600
        // only when the period year is 2020. ksdqnd is the period year plus that count, e.g. 2021
        // + 5 = 2026.
        int bndkmbnx = 5;
        if ("200".equals(mbkstype) || "300".equals(mbkstype) || "400".equals(mbkstype)) {
            bndkmbnx = 10;
        }
        if ("500".equals(mbkstype) || "600".equals(mbkstype)) {
            bndkmbnx = yearOfskssqq == 2020 ? 8 : bndkmbnx;
        }
        dynamicObject.set("yjjznx", bndkmbnx);
        dynamicObject.set("ksdqnd", yearOfskssqq + bndkmbnx);
        // lossmoney takes the original lmhjnsd only when it is zero or negative, so a positive
        // value gives 0 and -300 gives -300.
        dynamicObject.set("lossmoney", orgJmhjnsd.compareTo(BigDecimal.ZERO) > 0 ? BigDecimal.ZERO : orgJmhjnsd);
        dynamicObject.set("flzcje", BigDecimal.ZERO);
        dynamicObject.set("ymbksje", BigDecimal.ZERO);
        dynamicObject.set("bnkmbksje", dynamicObject.getBigDecimal("ymbksje").add(dynamicObject.getBigDecimal("flzcje")).add(dynamicObject.getBigDecimal("lossmoney")));
        // Applies the same cap as the loop, using what remains of jmhjnsd. With lmhjnsd -300,
        // syjnsdmb is 0 and dnkjzyhndksje is 300, and this row's remainder is not gated on the
        // expiry year.
        BigDecimal syjnsdmb = dynamicObject.getBigDecimal("bnkmbksje").abs().compareTo(jmhjnsd) > 0 ? jmhjnsd : dynamicObject.getBigDecimal("bnkmbksje").abs();
        syjnsdmb = BigDecimal.ZERO.compareTo(syjnsdmb) > 0 ? BigDecimal.ZERO : syjnsdmb;
        dynamicObject.set("syjnsdmb", syjnsdmb);
        dynamicObject.set("syjwsdmb", BigDecimal.ZERO);
        dynamicObject.set("dnkjzyhndksje",
                dynamicObject.getBigDecimal("bnkmbksje").abs().subtract(dynamicObject.getBigDecimal("syjnsdmb"))
                        .subtract(dynamicObject.getBigDecimal("syjwsdmb")));
        dynamicObject.set("skssqq", skssqq);
        dynamicObject.set("skssqz", skssqz);
        sum.add(dynamicObject);
        // The earlier records and the current-period row are saved in one call and also returned.
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        return sum;
    }

    /**
     * Deletes summary rows that match the org and the exact start and end dates; both calc and
     * deleteData use it.
     */
    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        DeleteServiceHelper.delete(TCCIT_DG_B105060_SUM, new QFilter[]{orgFilter, dateFilter});
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Reruns the calculation and save without refreshing the grid.
        calc(customParams);
    }

    @Override
    public void deleteData(EngineModel model) {
        // The engine model supplies the org id and period dates as strings, converted the same way
        // as the custom params.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz);
    }

    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        // Maps this plugin's simple name to a single dependency, GetReduceFormPlugin.
        return new HashMap<String, List<String>>() {{
            put(MbyqndksjsdgFormPlugin.class.getSimpleName(),
                    Collections.singletonList(GetReduceFormPlugin.class.getSimpleName()));
        }};
    }
}
