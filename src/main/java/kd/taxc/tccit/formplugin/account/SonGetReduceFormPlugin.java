/*
 * Builds and shows the reduction-type benefit summary for one organisation and tax period. When
 * the form is created and canReCalc allows it, calc deletes the stored tccit_getredu_sum records
 * for the organisation, year and sheet. It then reads ledger entries from tccit_getreduce_acc for
 * the organisation's group and saves one summary record per bill number and tax year. initData
 * reads those summary records back and fills the entry grid with one row each, followed by a total
 * row built by appendCountRow. The sheet name decides whether the two ids in techId are kept or
 * left out, in both the ledger query and the summary query.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.common.utils.DataFormat;

import org.apache.commons.collections.CollectionUtils;

/**
 * 优惠明细-获益收入总额优惠表（减免类）
 */
public class SonGetReduceFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {

    public static final String ITEM_NO = "itemno";

    public static final String ORGID = "orgid";
    public static final String PARENT_ORGID = "parentorgid";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";

    public static final String TCCIT_GETREDUCE_ACC = "tccit_getreduce_acc";

    public static final String ENTRYENTITY = "entryentity";

    /**
     * Columns whose display text is replaced by "——" on the total row by packageData.
     */
    public static final LinkedHashSet<String> needDeal = Sets.newLinkedHashSet(Lists.newArrayList("reducetype", "reducename", "reduceway", "dnyhbl"));

    /**
     * Fixed reduction-item ids: sheet B105050 selects only records whose reduction item is one of
     * these, and every other sheet selects only records whose item is not.
     */
    public static final Set<Long> techId = com.google.common.collect.Sets.newHashSet(1064511039091315712L, 1119482547752284160L);

    /**
     * Read by calc, clearCurrentPeriod and deleteData; afterCreateNewData overwrites it from the
     * form's custom parameters before any of them run there.
     */
    private String sheetname;

    /**
     * Recalculation must run before initData, because initData only reads the summary records that
     * calc has just rebuilt.
     */
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        sheetname = (String) customParams.get("sheetname");
        if (canReCalc(customParams)) {
            calc(customParams, true);
        }
        initData();
    }

    public SonGetReduceFormPlugin() {
    }

    /**
     * Lets a caller set the sheet name directly when the instance is not opened as a form, so that
     * deleteData and calcSummery still filter by sheet.
     */
    public SonGetReduceFormPlugin(String sheetname) {
        this.sheetname = sheetname;
    }

    @Override
    public void initialize() {
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        // Registers packageData so that each grid cell passes through it when its display value is
        // prepared.
        entryGrid.addPackageDataListener(this::packageData);
    }

    public void packageData(PackageDataEvent e) {
        FieldEdit columnDesc = (FieldEdit) e.getSource();
        DynamicObject d = e.getRowData();
        String projectname = d.getString("projectname");
        String key = columnDesc.getKey();
        // Compares against the same localized text that appendCountRow writes into projectname, so
        // only the total row is matched.
        if (ResManager.loadKDString("合计", "SonGetReduceFormPlugin_0", "taxc-tccit", new Object[0]).equals(projectname)) {
            if (needDeal.contains(key)) {
                e.setFormatValue("——");
            }
        }
    }

    /**
     * Fills the grid from stored summary records; if none match, the grid is left untouched and no
     * total row is added.
     */
    private void initData() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Long orgId = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq_dt = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz_dt = DateUtils.stringToDate((String) customParams.get(SKSSQZ));

        String sheetname = (String) customParams.get("sheetname");
        // Matches on parentorgid, the organisation the summary was calculated for, rather than
        // orgid, which holds the group member that owns the ledger entry.
        QFilter filter = new QFilter(PARENT_ORGID, QCP.equals, orgId);
        QFilter filter1 = new QFilter(SKSSQQ, QCP.equals, skssqq_dt).and(new QFilter(SKSSQZ, QCP.equals, skssqz_dt));
        QFilter filter3;
        if ("B105050".equals(sheetname)) {
            filter3 = new QFilter("reducename", QCP.in, techId);
        } else {
            filter3 = new QFilter("reducename", QCP.not_in, techId);
        }
        // Sorted by reduction item and then by descending project income, so rows for the same
        // item stay together with the largest amounts first.
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_getredu_sum", "*", new QFilter[]{filter, filter1, filter3}, "reducename,xmsde desc");

        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = getModel();
        // Value changes made between beginInit and endInit are applied without firing the model's
        // change events.
        model.beginInit();
        model.deleteEntryData(ENTRYENTITY);
        // One extra row is created beyond the result count to hold the total row.
        model.batchCreateNewEntryRow(ENTRYENTITY, query.size() + 1);
        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            // 表单名称
            model.setValue("sheetname", dynamicObject.getString("sheetname"), rowIndex);
            // 序号
            model.setValue(ITEM_NO, rowIndex + 1, rowIndex);
            // 项目名称
            model.setValue("projectname", dynamicObject.getString("projectname"), rowIndex);
            // 优惠事项
            model.setValue("reducename", dynamicObject.get("reducename"), rowIndex);
            // 获益收入（元）
            model.setValue("income", formatData(dynamicObject.getBigDecimal("income")), rowIndex);
            // 获益成本（元）
            model.setValue("cost", formatData(dynamicObject.getBigDecimal("cost")), rowIndex);
            // 减免类- 所享受的税费减免金额
            model.setValue("relaxtax", formatData(dynamicObject.getBigDecimal("relaxtax")), rowIndex);
            model.setValue("qjfyfte", formatData(dynamicObject.getBigDecimal("qjfyfte")), rowIndex);
            // 纳税调整
            model.setValue("nstz", formatData(dynamicObject.getBigDecimal("nstz")), rowIndex);
            // 项目所得额（元）
            model.setValue("xmsde", formatData(dynamicObject.getBigDecimal("xmsde")), rowIndex);
            // Sheet B105050 has no per-row split of exempt and reduced income, so these cells show
            // "——"; the split appears only on the total row.
            if ("B105050".equals(sheetname)) {
                // 其中免税所得额
                model.setValue("qzmssd", "——", rowIndex);
                // 其中减免税所得额
                model.setValue("qzjbsd", "——", rowIndex);
                // 减免的所得额
                model.setValue("jmsde", "——", rowIndex);
            } else {
                // 优惠比例
                model.setValue("dnyhbl", dynamicObject.getString("dnyhbl"), rowIndex);
                // 减免的所得额
                model.setValue("jmsde", formatData(dynamicObject.getBigDecimal("jmsde")), rowIndex);
            }
            rowIndex++;
        }
        model.endInit();
        getView().updateView(ENTRYENTITY);
        // Runs after endInit, so the total row's values are set through the normal model path;
        // rowIndex now equals query.size(), which is the spare row.
        appendCountRow(query, model, rowIndex, sheetname);
    }

    /**
     * Writes the total row by summing each amount column over every queried record, and for sheet
     * B105050 also derives how much of the total project income is exempt or reduced.
     */
    private void appendCountRow(
            DynamicObjectCollection query, IDataModel model, int rowIndex, String sheetname) {
        // 表单名称
        model.setValue("sheetname", sheetname, rowIndex);
        // 序号
        model.setValue(ITEM_NO, rowIndex + 1, rowIndex);
        // 合计
        model.setValue("projectname", ResManager.loadKDString("合计", "SonGetReduceFormPlugin_0", "taxc-tccit", new Object[0]), rowIndex);
        // 获益收入（元）
        model.setValue("income", formatData(getSum(query, "income")), rowIndex);
        // 获益成本（元）
        model.setValue("cost", formatData(getSum(query, "cost")), rowIndex);
        // 减免类- 所享受的税费减免金额
        model.setValue("relaxtax", formatData(getSum(query, "relaxtax")), rowIndex);
        model.setValue("qjfyfte", formatData(getSum(query, "qjfyfte")), rowIndex);
        // 纳税调整
        model.setValue("nstz", formatData(getSum(query, "nstz")), rowIndex);
        // 项目所得额（元）
        BigDecimal xmsde = getSum(query, "xmsde");
        model.setValue("xmsde", formatData(xmsde), rowIndex);
        if ("B105050".equals(sheetname)) {
            // The threshold comes from the benefit mode of the first record only, and the result
            // list is known to be non-empty here.
            String yhfs = query.get(0).getString("yhfs");

            BigDecimal fiveOrTwenty;
            // Any mode text other than the 5-million wording falls back to the 20-million
            // threshold, including a null mode.
            if (ResManager.loadKDString("500万以内100%,超500万部分50%", "SonGetReduceFormPlugin_1", "taxc-tccit", new Object[0]).equals(yhfs)) {
                fiveOrTwenty = BigDecimal.valueOf(5000000L);
            } else {
                fiveOrTwenty = BigDecimal.valueOf(20000000L);
            }
            // 其中免税所得额
            String qzmssd = "0.00";
            // 其中减免税所得额
            String qzjbsd = "0.00";
            // 减免的所得额
            String jmsde = "0.00";
            // A total project income of zero or less leaves all three values at "0.00".
            if (BigDecimal.ZERO.compareTo(xmsde) < 0) {
                // 项目所得额超出全额免税额度的部分
                BigDecimal subtract = xmsde.subtract(fiveOrTwenty);
                // Example with the 5,000,000 threshold: an income of 3,000,000 gives an excess of
                // -2,000,000, so 3,000,000.00 is exempt and 3,000,000.00 is reduced.
                if (subtract.compareTo(BigDecimal.ZERO) <= 0) {
                    qzmssd = formatData(xmsde);
                    jmsde = formatData(xmsde);
                } else {
                    qzmssd = formatData(fiveOrTwenty);
                    qzjbsd = formatData(subtract);
                    // Income up to the threshold counts in full and the excess counts at half. For
                    // example, 6,000,000 against 5,000,000 gives 5,000,000.00 exempt, 1,000,000.00
                    // reduced and 5,500,000.00 in total.
                    jmsde = formatData(subtract.multiply(BigDecimal.valueOf(0.5)).add(fiveOrTwenty));
                }
            }
            // 其中免税所得额
            model.setValue("qzmssd", qzmssd, rowIndex);
            // 其中减免税所得额
            model.setValue("qzjbsd", qzjbsd, rowIndex);
            // 减免的所得额
            model.setValue("jmsde", jmsde, rowIndex);
        } else {
            // 减免的所得额
            model.setValue("jmsde", formatData(getSum(query, "jmsde")), rowIndex);
        }
    }

    /**
     * Adds the named BigDecimal field over every record, starting from zero, so an empty list
     * yields 0.
     */
    private BigDecimal getSum(List<DynamicObject> value, String name) {
        return value.stream().map(s -> s.getBigDecimal(name)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Rounds half-up to two decimals before formatting, so 1234.565 becomes "1234.57" first.
     */
    private String formatData(BigDecimal data) {
        String text = data.setScale(2, RoundingMode.HALF_UP).toString();
        return DataFormat.formatMicrometer(text);
    }

    /**
     * Rebuilds and saves the summary records for the period and returns them; it returns null when
     * the policy enables neither benefit option.
     */
    protected DynamicObjectCollection calc(Map<String, Object> customParams, boolean needCalc) {
        Long orgId = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq_dt = DateUtils.stringToDate((String) customParams.get(SKSSQQ));//税款所属期起
        Date skssqz_dt = DateUtils.stringToDate((String) customParams.get(SKSSQZ));//税款所属期止


        // Existing records are deleted before the policy check, so a period whose policy turns
        // both options off ends up with no summary records.
        clearCurrentPeriod(orgId, skssqq_dt, sheetname);

        DynamicObject policy = (DynamicObject) customParams.get("policy");
        if (policy != null && !policy.getBoolean("yhsx1") && !policy.getBoolean("yhsx2")) {
            return null;
        }

        // Includes the ledgers of every organisation that OrgGroupService returns for this
        // organisation and period, not only the organisation itself.
        QFilter filterOrg = new QFilter("org", QCP.in, OrgGroupService.getOrgIds(orgId, skssqq_dt, skssqz_dt));
        // Ledger entries are matched by tax year, which is stored as the first day of the year
        // containing the period start.
        QFilter filter1 = new QFilter("entryentity.year", QCP.equals, DateUtils.getFirstDateOfYear(skssqq_dt));
        // Entries whose benefit ratio is "——" are skipped entirely.
        QFilter excludeBlank = new QFilter("entryentity.dnyhbl", QCP.not_equals, "——");
        QFilter filter3;
        if ("B105050".equals(sheetname)) {
            filter3 = new QFilter("entryentity.nreducename", QCP.in, techId);
        } else {
            filter3 = new QFilter("entryentity.nreducename", QCP.not_in, techId);
        }

        // 查询减免类台账记录
        DynamicObjectCollection query = QueryServiceHelper.query(
                TCCIT_GETREDUCE_ACC,
                "org,projectname,billno,entryentity.*,entryentity.nreducename",
                new QFilter[]{filterOrg, filter1, filter3, excludeBlank});
        // 按单据编号分组
        Map<String, List<DynamicObject>> biilno = query.stream().collect(Collectors.groupingBy(i -> i.getString("billno")));
        // Each bill number and tax year pair becomes one summary record, so several reduction
        // entries on one bill for the same year are added together.
        DynamicObjectCollection sum = new DynamicObjectCollection();
        for (Map.Entry<String, List<DynamicObject>> stringListEntry : biilno.entrySet()) {
            List<DynamicObject> value = stringListEntry.getValue();// 优惠事项（同一单据下可能有多条优惠事项记录）
            // 按纳税年度分组
            Map<Date, List<DynamicObject>> collect = value.stream().collect(Collectors.groupingBy(i -> i.getDate("entryentity.year")));
            for (Map.Entry<Date, List<DynamicObject>> dateListEntry : collect.entrySet()) {
                List<DynamicObject> value1 = dateListEntry.getValue();
                // 记录获益收入总额优惠表数据
                DynamicObject newdyo = BusinessDataServiceHelper.newDynamicObject("tccit_getredu_sum");
                String key = stringListEntry.getKey();
                newdyo.set("billno", key);
                // The calculating organisation is stored as the parent organisation, which is the
                // key that initData and clearCurrentPeriod filter on.
                setProperty(orgId, value1, newdyo, sheetname, skssqq_dt, skssqz_dt);
                sum.add(newdyo);
            }

        }
        if (CollectionUtils.isNotEmpty(sum)) {
            // Saved only when at least one record was built; the deletion above has already taken
            // effect either way.
            SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        }

        return sum;
    }

    /**
     * Fills one summary record. Identifying fields are copied from the group's first entry, and
     * the amount fields are sums over the whole group.
     */
    private void setProperty(
            Long parentOrgId,
            List<DynamicObject> value1,
            DynamicObject newdyo,
            String sheetname,
            Date skssqq_dt,
            Date skssqz_dt) {
        // The reduction item, organisation, year, project name and ratio all come from this first
        // entry, so entries in the same group that differ in these fields are not reflected.
        DynamicObject dynamicObject = value1.get(0);// 优惠事项
        Object reducename = dynamicObject.get("entryentity.nreducename");
        newdyo.set("orgid", dynamicObject.get("org"));
        newdyo.set("parentorgid", parentOrgId);
        newdyo.set("year", dynamicObject.get("entryentity.year"));
        // 项目名称
        newdyo.set("projectname", dynamicObject.get("projectname"));
        // 优惠事项
        newdyo.set("reducename", reducename);
        // 获益收入（元）
        newdyo.set("income", getSum(value1, "entryentity.income"));
        // 获益成本（元）
        newdyo.set("cost", getSum(value1, "entryentity.cost"));
        // 减免类- 所享受的税费减免金额
        newdyo.set("relaxtax", getSum(value1, "entryentity.relaxtax"));
        newdyo.set("qjfyfte", getSum(value1, "entryentity.qjfyfte"));
        // 纳税调整
        newdyo.set("nstz", getSum(value1, "entryentity.nstz"));
        // 项目所得额（元）
        BigDecimal sumxmsde = getSum(value1, "entryentity.xmsde");
        newdyo.set("xmsde", sumxmsde);
        newdyo.set("skssqq", skssqq_dt);
        newdyo.set("skssqz", skssqz_dt);
        // Without a usable reduction item the record keeps only the totals and periods; sheetname,
        // yhfs, yhsxmc, dnyhbl and jmsde stay unset.
        if (reducename == null) {
            return;
        }

        if ("0".equals(reducename.toString())) {
            return;
        }
        // 优惠事项
        DynamicObject tpoDiscountTree = BusinessDataServiceHelper.loadSingle(reducename, "tpo_discount_tree");
        // 优惠事项名称
        newdyo.set("yhsxmc", tpoDiscountTree.getString("name"));
        // 优惠方式
        String objectString = dynamicObject.getString("entryentity.dnyhbl");
        // Maps the stored ratio text to a benefit-mode label: "0.5" means half levy, "1" means
        // exemption, "0.5or1" means the 5-million tiered mode.
        if ("0.5".equals(objectString)) {
            newdyo.set("yhfs", ResManager.loadKDString("减半征收", "SonGetReduceFormPlugin_2", "taxc-tccit", new Object[0]));
        } else if ("1".equals(objectString)) {
            newdyo.set("yhfs", ResManager.loadKDString("免税", "SonGetReduceFormPlugin_3", "taxc-tccit", new Object[0]));
        } else if ("0.5or1".equals(objectString)) {
            newdyo.set("yhfs", ResManager.loadKDString("500万以内100%,超500万部分50%", "SonGetReduceFormPlugin_1", "taxc-tccit", new Object[0]));
        } else {
            // Any other ratio text is labelled with the 20-million tiered mode.
            newdyo.set("yhfs", ResManager.loadKDString("2000万以内100%，超2000万部分50%", "SonGetReduceFormPlugin_4", "taxc-tccit", new Object[0]));
        }
        newdyo.set("sheetname", sheetname);
        // For items outside techId, the reduced income is calculated per record here; the techId
        // items get their split only on the total row.
        if (!techId.contains(reducename)) {
            // 优惠比例
            String dnyhbl = dynamicObject.getString("entryentity.dnyhbl");
            newdyo.set("dnyhbl", dnyhbl);
            // Example: project income of 1000 with a ratio of "0.5" gives 500.00, and a
            // non-positive product is stored as zero.
            BigDecimal xmsde = sumxmsde.multiply(new BigDecimal(dynamicObject.getString("entryentity.dnyhbl")));
            // 减免的所得额
            newdyo.set("jmsde", xmsde.compareTo(new BigDecimal(0)) > 0 ? xmsde.setScale(2, RoundingMode.HALF_UP) : BigDecimal.ZERO);
        }
    }

    /**
     * Deletes every summary record saved for this organisation, tax year and sheet, so a
     * recalculation never leaves earlier results behind.
     */
    private void clearCurrentPeriod(Long orgId, Date skssqq_dt, String sheetname) {
        QFilter filter = new QFilter("parentorgid", QCP.equals, orgId);
        // The year field is matched to the first day of the year of the period start date passed
        // in.
        QFilter filter1 = new QFilter("year", QCP.equals, DateUtils.getFirstDateOfYear(skssqq_dt));
        QFilter filter2 = new QFilter("sheetname", QCP.equals, sheetname);
        // Records saved without a sheetname do not match this filter.
        DeleteServiceHelper.delete("tccit_getredu_sum", new QFilter[]{filter, filter1, filter2});
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    @Override
    public void deleteData(EngineModel model) {
        String orgId = model.getOrgId();
        String startDate = model.getStartDate();
        // The start date is parsed with stringToDate2, whereas calc parses the form parameters
        // with stringToDate.
        clearCurrentPeriod(Long.parseLong(orgId), DateUtils.stringToDate2(startDate), sheetname);
    }

    /**
     * Observer callback that recalculates and saves the summary records without refreshing the
     * grid.
     */
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams, true);
    }
}
