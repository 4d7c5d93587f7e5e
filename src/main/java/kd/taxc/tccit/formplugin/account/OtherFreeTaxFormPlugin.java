/*
 * Builds the tax-exemption schedule grid by computing one summary record per row code, storing the
 * records, and loading them back into the form's entry grid. When the form opens, calc runs first
 * if canReCalc allows it. calc deletes the stored records for the org and period, then computes
 * the income total (zzje), exemption ratio (ssyhbl) and exemption amount (ssyhje) for each row, in
 * children-before-parents order. Intermediate values go into the shared dataMap so summary rows
 * can add them up. initData then reads the records back and shows them in display order, and
 * hyperlink clicks open a modal detail dialog for the clicked row's item number.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * 其他-免税专项附表
 */
public class OtherFreeTaxFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
    /**
     * Form id of the modal detail dialog that showForm opens from a hyperlink click.
     */
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    /**
     * Entity holding one computed record per row code per org and period; calc and deleteData
     * write to it, and initData reads it.
     */
    public static final String TCCIT_DG_B105038_SUM = "tccit_dg_b105038_sum";
    /**
     * Display order of the 25 row codes in the grid; initData creates one entry row for each code,
     * in this order.
     */
    public static final List<String> itemTypes = Lists
            .newArrayList("1", "1.1", "1.2", "1.3", "1.4", "1.5", "1.6", "1.6.1", "1.6.2", "2", "2.1", "2.2", "2.3",
                    "2.4", "2.5", "2.6", "2.7", "3", "3.1", "3.2", "3.3", "3.3.1", "3.3.2", "3.3.3", "4");
    /**
     * The same 25 codes in calculation order: leaf rows first, then 3.3 and 1.6, then 1, 2 and 3,
     * then 4. Every summary branch in calcAmount reads its children's dataMap entries, so a parent
     * placed before a child finds no value and the add call fails.
     */
    public static final List<String> itemTypesCalc = Lists
            .newArrayList("1.1", "1.2", "1.3", "1.4", "1.5", "1.6.1", "1.6.2", "2.1", "2.2", "2.3", "2.4", "2.5", "2.6",
                    "2.7", "3.1", "3.2", "3.3.1", "3.3.2", "3.3.3", "3.3", "1.6", "1", "2", "3", "4");
    /**
     * Column and field keys; dataMap keys join a row code to one of these, e.g. "1.1" + ZZJE gives
     * "1.1zzje".
     */
    public static final String ITEM_NO = "itemno";
    public static final String ITEM_NAME = "name";
    public static final String ZZJE = "zzje";
    public static final String SSYHBL = "ssyhbl";
    public static final String SSYHJE = "ssyhje";
    public static final String ITEMNUMBER = "itemnumber";


    /**
     * Working values for one calc run, keyed by row code plus column name, e.g. "2.3ssyhbl"; calc
     * clears it before each run so earlier periods never leak into the sums.
     */
    private Map<String, BigDecimal> dataMap = new HashMap<String, BigDecimal>();

    /**
     * Registers this plugin with the entryentity grid so clicks on linkable cells reach
     * hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Fills the grid from the stored records for the org and period in the form's custom params;
     * orgid, skssqq and skssqz are expected as strings there.
     */
    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // Restricts the query to the displayed codes; it is sorted by itemno, but each row is
        // found by matching the code, so display order does not depend on that sort.
        QFilter itemtypeFilter = new QFilter(ITEM_NO, QCP.in, itemTypes);
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        String selectFields = "itemno,name,itemnumber,zzje,ssyhbl,ssyhje";
        DynamicObjectCollection query = QueryServiceHelper
                .query(TCCIT_DG_B105038_SUM, selectFields, new QFilter[]{itemtypeFilter, orgFilter, dateFilter},
                        "itemno");
        // With no stored records (for example after calc returned early because the policy option
        // is off), the method returns and the grid keeps its current rows.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = this.getModel();
        // Clears the grid, then creates exactly itemTypes.size() rows, so rowIndex and i stay
        // equal and each code fills its own row.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", itemTypes.size());
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int rowIndex = 0;
        for (int i = 0; i < itemTypes.size(); i++) {
            DynamicObject data = entryentity.get(rowIndex);
            String itemNo = itemTypes.get(i);
            // Every code in itemTypes must have a stored record; if one is missing, Optional.get
            // throws. calc saves all 25 codes together, which meets this as long as both lists
            // hold the same codes.
            DynamicObject object = query.stream().filter(s -> s.getString(ITEM_NO).equals(itemNo)).findFirst().get();
            dot.getProperty(ITEM_NO).setValueFast(data, itemNo);
            // The name column gets the row code itself, just as calc stores it.
            dot.getProperty(ITEM_NAME).setValueFast(data, itemNo);
            dot.getProperty(ITEMNUMBER).setValueFast(data, object.getString(ITEMNUMBER));
            // 1.1行收入总额大于0时，校验申报期间非营利性组织的资质，不满足则弹出提示语
            if ("1.1".equals(itemNo) && BigDecimal.ZERO.compareTo(object.getBigDecimal(ZZJE)) < 0) {
                // 查询组织的税务主体信息
                TaxResult<DynamicObject> result = TaxcMainDataServiceHelper
                        .queryTaxcMainByOrgId(Long.parseLong((String) customParams.get("orgid")));
                // A failed or empty tax-entity lookup shows the same tip as a missing
                // qualification, because neither case can confirm the qualification.
                if (!result.isSuccess() || EmptyCheckUtils.isEmpty(result.getData())) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("请确认当前年度申报的【非营利性组织】的资质有效性", "OtherFreeTaxFormPlugin_0", "taxc-tccit",
                                    new Object[0]));
                } else {
                    // A qualification counts only if it starts strictly before skssqq, ends
                    // strictly after skssqz (or has no end date), and has the given company type.
                    // A qualification starting exactly on skssqq therefore does not match.
                    DynamicObjectCollection apitudeentryentity = result.getData()
                            .getDynamicObjectCollection("apitudeentryentity");
                    // 资质时间包含申报期间且资质为非营利性组织
                    boolean exists = apitudeentryentity.stream().anyMatch(
                            d -> d.getDate("apitudestartdate").before(DateUtils.stringToDate((String) customParams.get(
                                    "skssqq")))
                                    && (d.getDate("apitudeenddate") == null || d.getDate("apitudeenddate").after(
                                    DateUtils.stringToDate((String) customParams
                                            .get("skssqz"))))
                                    && d.getLong("companytype.id") == 1073030898875677709L // 非营利组织的资质id

                    );
                    // The tip only warns; the row is still filled and the loop carries on.
                    if (!exists) {
                        this.getView().showTipNotification(ResManager
                                .loadKDString("请确认当前年度申报的【非营利性组织】的资质有效性", "OtherFreeTaxFormPlugin_0", "taxc-tccit",
                                        new Object[0]));
                    }
                }
            }
            // Each value is formatted to a display string, so the grid shows the "<nolink>"
            // markers and separators produced by getFormatData.
            dot.getProperty(ZZJE)
                    .setValueFast(data, this.getFormatData(itemNo, object.getBigDecimal(ZZJE), ZZJE));
            dot.getProperty(SSYHBL)
                    .setValueFast(data, this.getFormatData(itemNo, object.getBigDecimal(SSYHBL), SSYHBL));
            dot.getProperty(SSYHJE)
                    .setValueFast(data, this.getFormatData(itemNo, object.getBigDecimal(SSYHJE), SSYHJE));
            rowIndex++;
        }
        // Rows were filled with setValueFast, so the grid is refreshed once here after all rows
        // are set.
        this.getView().updateView("entryentity");
    }

    /**
     * 金额、额度、占比格式化方法
     */
    private String getFormatData(String rowType, BigDecimal data, String columnType) {
        // Rounds to two decimals HALF_UP first; data must not be null. Example: 1234.565 becomes
        // 1234.57, shown with thousands separators.
        data = data.setScale(2, BigDecimal.ROUND_HALF_UP);
        // The "<nolink>" prefix marks a cell as not clickable. Only the two plain formatMicrometer
        // returns at the end are left without it: leaf-row income totals and every exemption
        // amount.
        StringBuilder link = new StringBuilder("<nolink>");
        // 汇总行的收入总额不可联查
        if (rowType.length() == 1 || "3.1".equals(rowType) || "1.6".equals(rowType) || "3.3".equals(rowType)) {
            // Income totals on summary rows 1 to 4, 1.6 and 3.3 are not clickable; 3.1 is included
            // too, since its total comes from another table and not from a detail item number.
            if ("zzje".equals(columnType)) {
                return link.append(DataFormat.formatMicrometer(data.toString())).toString();
            }
        }
        // 汇总行的占比显示为*
        if (rowType.length() == 1 || "1.6".equals(rowType) || "3.3".equals(rowType)) {
            // Summary rows show "*" instead of a ratio. 3.1 is not in this list, so its ratio
            // still shows as a rate.
            if ("ssyhbl".equals(columnType)) {
                return "<nolink>*";
            }
        }
        // Leaf-row ratios are never clickable, matching hyperLinkClick, which also ignores the
        // ssyhbl field.
        if ("ssyhbl".equals(columnType)) {
            return link.append(DataFormat.formatRate(data.toString())).toString();
        }
        return DataFormat.formatMicrometer(data.toString());
    }

    /**
     * 批量计算本表
     *
     * @param customParams
     */
    public void calc(Map<String, Object> customParams) {
        // 求解前清空map
        dataMap.clear();
        // 获取申报组织
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        // Period bounds and orgid form the key of the stored records; the delete below and the
        // saved records use the same three values, so each run replaces that period's data.
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        // 先删除本期数据
        DeleteServiceHelper.delete(TCCIT_DG_B105038_SUM, new QFilter[]{orgFilter, dateFilter});
        // 政策未勾选该优惠事项时直接return
        Object policy = customParams.get("policy");
        // The delete has already run, so when the policy's yhsx4 option is off the period is left
        // with no records. If no policy was put in the params, the calculation goes ahead.
        if (policy != null && !((DynamicObject) policy).getBoolean("yhsx4")) {
            return;
        }
        // 创建集合
        DynamicObjectCollection sum = new DynamicObjectCollection();
        // 根据行次循环数据
        for (int i = 0; i < itemTypesCalc.size(); i++) {
            // For each code, the three columns must be computed in the order ZZJE, SSYHBL, SSYHJE,
            // because the leaf-row SSYHJE formula reads the first two back from dataMap.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_DG_B105038_SUM);
            dynamicObject.set(ITEM_NO, itemTypesCalc.get(i));
            dynamicObject.set(ITEM_NAME, itemTypesCalc.get(i));
            // 收入总额
            dynamicObject.set(ZZJE, calcAmount(itemTypesCalc.get(i), ZZJE, customParams, dynamicObject));
            // 免税营收占比
            dynamicObject.set(SSYHBL, calcAmount(itemTypesCalc.get(i), SSYHBL, customParams, dynamicObject));
            // 免税金额
            dynamicObject.set(SSYHJE, calcAmount(itemTypesCalc.get(i), SSYHJE, customParams, dynamicObject));
            // The key fields are set after the amounts; calcAmount may also set ITEMNUMBER on this
            // record, and the detail link relies on that field.
            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            sum.add(dynamicObject);
        }
        // 保存数据
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
    }

    /**
     * Lets OpenDraftService.getPolicyCustomer work on the params first (calc reads a "policy"
     * entry from them), recalculates only when canReCalc allows it, and always reloads the grid
     * from the stored records.
     */
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        OpenDraftService.getPolicyCustomer(customParams);
        // 判断是否需要重新计算本表
        if (this.canReCalc(customParams)) {
            // 先计算数据
            calc(customParams);
        }
        // 回写数据
        initData();
    }

    /**
     * 本业务单元中所有需要的计算,根据行号列号
     * @param rowType       行号
     * @param columnType    列号
     * @param customParams  主参
     * @param dynamicObject 前端行数据
     */
    private BigDecimal calcAmount(String rowType, String columnType, Map<String, Object> customParams,
                                  DynamicObject dynamicObject) {
        // 1
        if ("1".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                // calcAmount picks a branch by row code and column, stores its result in dataMap
                // under code + column, and returns it. Summary branches only add up dataMap
                // entries already written by their child rows in the same run. For example, row
                // 1's income total is 1.1zzje + 1.2zzje + 1.3zzje + 1.4zzje + 1.5zzje + 1.6zzje.
                BigDecimal amount = dataMap.get("1.1zzje").add(dataMap.get("1.2zzje")).add(dataMap.get("1.3zzje"))
                        .add(dataMap.get("1.4zzje")).add(dataMap.get("1.5zzje")).add(dataMap.get("1.6zzje"));
                dataMap.put(rowType + columnType, amount);
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                // A summary row's ratio is returned as zero without being stored in dataMap; it is
                // shown as "*" and no other branch reads it.
                return BigDecimal.ZERO;
            }
            // 免税金额
            BigDecimal amount = dataMap.get("1.1ssyhje").add(dataMap.get("1.2ssyhje")).add(dataMap.get("1.3ssyhje"))
                    .add(dataMap.get("1.4ssyhje")).add(dataMap.get("1.5ssyhje")).add(dataMap.get("1.6ssyhje"));
            dataMap.put(rowType + columnType, amount);
            return amount;
        }
        // 2
        if ("2".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                // Row 2 adds seven child rows, 2.1 to 2.7, for both the income and the exemption
                // amount.
                BigDecimal amount = dataMap.get("2.1zzje").add(dataMap.get("2.2zzje")).add(dataMap.get("2.3zzje"))
                        .add(dataMap.get("2.4zzje")).add(dataMap.get("2.5zzje")).add(dataMap.get("2.6zzje"))
                        .add(dataMap.get("2.7zzje"));
                dataMap.put(rowType + columnType, amount);
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                return BigDecimal.ZERO;
            }
            // 免税金额
            BigDecimal amount =
                    dataMap.get("2.1ssyhje").add(dataMap.get("2.2ssyhje")).add(dataMap.get("2.3ssyhje"))
                            .add(dataMap.get("2.4ssyhje")).add(dataMap.get("2.5ssyhje")).add(dataMap.get("2.6ssyhje"))
                            .add(dataMap.get("2.7ssyhje"));
            dataMap.put(rowType + columnType, amount);
            return amount;
        }
        // 3
        if ("3".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                // Row 3 adds 3.1, 3.2 and the 3.3 subtotal, so 3.3 must already be computed;
                // itemTypesCalc places it before 3.
                BigDecimal amount = dataMap.get("3.1zzje").add(dataMap.get("3.2zzje")).add(dataMap.get("3.3zzje"));
                dataMap.put(rowType + columnType, amount);
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                return BigDecimal.ZERO;
            }
            // 免税金额
            BigDecimal amount = dataMap.get("3.1ssyhje").add(dataMap.get("3.2ssyhje")).add(dataMap.get("3.3ssyhje"));
            dataMap.put(rowType + columnType, amount);
            return amount;
        }
        // 总计4
        if ("4".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                // The grand total adds the three group totals, so rows 1, 2 and 3 must already be
                // in dataMap; itemTypesCalc puts 4 last.
                BigDecimal amount = dataMap.get("1zzje").add(dataMap.get("2zzje")).add(dataMap.get("3zzje"));
                dataMap.put(rowType + columnType, amount);
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                return BigDecimal.ZERO;
            }
            // 免税金额
            BigDecimal amount = dataMap.get("1ssyhje").add(dataMap.get("2ssyhje")).add(dataMap.get("3ssyhje"));
            dataMap.put(rowType + columnType, amount);
            return amount;
        }
        // 1.6
        if ("1.6".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                // 1.6 adds its two sub-rows; it is computed after 1.6.1 and 1.6.2 and before row
                // 1, which needs its value.
                BigDecimal amount = dataMap.get("1.6.1zzje").add(dataMap.get("1.6.2zzje"));
                dataMap.put(rowType + columnType, amount);
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                return BigDecimal.ZERO;
            }
            // 免税金额
            BigDecimal amount = dataMap.get("1.6.1ssyhje").add(dataMap.get("1.6.2ssyhje"));
            dataMap.put(rowType + columnType, amount);
            return amount;
        }
        // 3.3
        if ("3.3".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                // 3.3 adds 3.3.1 to 3.3.3 and is computed before row 3.
                BigDecimal amount = dataMap.get("3.3.1zzje").add(dataMap.get("3.3.2zzje"))
                        .add(dataMap.get("3.3.3zzje"));
                dataMap.put(rowType + columnType, amount);
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                return BigDecimal.ZERO;
            }
            // 免税金额
            BigDecimal amount = dataMap.get("3.3.1ssyhje").add(dataMap.get("3.3.2ssyhje"))
                    .add(dataMap.get("3.3.3ssyhje"));
            dataMap.put(rowType + columnType, amount);
            return amount;
        }
        // 求得免税金额
        if (SSYHJE.equals(columnType) && rowType.length() > 1) {
            // Every non-summary row reaches this branch for its exemption amount, computed as
            // income times ratio divided by 100 and rounded to two decimals HALF_UP. Example:
            // 1.1zzje 1000.00 and 1.1ssyhbl 25.00 give 250.00. Row 3.1 is handled here too, using
            // the values its own branch stored earlier.
            BigDecimal ssyhbl = dataMap.get(rowType + "zzje").multiply(dataMap.get(rowType + SSYHBL))
                    .divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP);
            dataMap.put(rowType + columnType, ssyhbl);
            return ssyhbl;
        }
        // 1.1
        if ("1.1".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                // Each leaf row's income comes from the detail entity under a fixed item number,
                // and that number is written to the record so the grid link can open the matching
                // details.
                BigDecimal amount = getAmount(customParams, columnType, "501");
                dataMap.put(rowType + columnType, amount);
                dynamicObject.set(ITEMNUMBER, "501");
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                // The ratio is an assist parameter converted to a percentage; see getAssistData.
                BigDecimal fylzzsr = getAssistData(customParams, "FYLZZSR");
                dataMap.put(rowType + columnType, fylzzsr);
                return fylzzsr;
            }
        }
        // 1.2
        if ("1.2".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                BigDecimal amount = getAmount(customParams, columnType, "502");
                dataMap.put(rowType + columnType, amount);
                dynamicObject.set(ITEMNUMBER, "502");
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                BigDecimal fylzzsr = getAssistData(customParams, "QJFZJZJZSR");
                dataMap.put(rowType + columnType, fylzzsr);
                return fylzzsr;
            }
        }
        // 1.3
        if ("1.3".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                BigDecimal amount = getAmount(customParams, columnType, "503");
                dataMap.put(rowType + columnType, amount);
                dynamicObject.set(ITEMNUMBER, "503");
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                BigDecimal fylzzsr = getAssistData(customParams, "BXBZJJSR");
                dataMap.put(rowType + columnType, fylzzsr);
                return fylzzsr;
            }
        }
        // 1.4
        if ("1.4".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                BigDecimal amount = getAmount(customParams, columnType, "504");
                dataMap.put(rowType + columnType, amount);
                dynamicObject.set(ITEMNUMBER, "504");
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                BigDecimal fylzzsr = getAssistData(customParams, "AWHQDDAZWSR");
                dataMap.put(rowType + columnType, fylzzsr);
                return fylzzsr;
            }
        }
        // 1.5
        if ("1.5".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                BigDecimal amount = getAmount(customParams, columnType, "505");
                dataMap.put(rowType + columnType, amount);
                dynamicObject.set(ITEMNUMBER, "505");
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                BigDecimal fylzzsr = getAssistData(customParams, "CAHQDBJDAZWSR");
                dataMap.put(rowType + columnType, fylzzsr);
                return fylzzsr;
            }
        }
        // 1.6.1
        if ("1.6.1".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                BigDecimal amount = getAmount(customParams, columnType, "507");
                dataMap.put(rowType + columnType, amount);
                dynamicObject.set(ITEMNUMBER, "507");
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                BigDecimal fylzzsr = getAssistData(customParams, "JCYJZJSR");
                dataMap.put(rowType + columnType, fylzzsr);
                return fylzzsr;
            }
        }
        // 1.6.2
        if ("1.6.2".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                // The item numbers follow the code exactly as written: 1.6.2 uses 506 and 1.6.1
                // uses 507.
                BigDecimal amount = getAmount(customParams, columnType, "506");
                dataMap.put(rowType + columnType, amount);
                dynamicObject.set(ITEMNUMBER, "506");
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                BigDecimal fylzzsr = getAssistData(customParams, "QT");
                dataMap.put(rowType + columnType, fylzzsr);
                return fylzzsr;
            }
        }
        // 2.1
        if ("2.1".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                BigDecimal amount = getAmount(customParams, columnType, "601");
                dataMap.put(rowType + columnType, amount);
                dynamicObject.set(ITEMNUMBER, "601");
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                BigDecimal fylzzsr = getAssistData(customParams, "ZHLYZYSCSR");
                dataMap.put(rowType + columnType, fylzzsr);
                return fylzzsr;
            }
        }
        // 2.2
        if ("2.2".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                BigDecimal amount = getAmount(customParams, columnType, "60201");
                dataMap.put(rowType + columnType, amount);
                dynamicObject.set(ITEMNUMBER, "60201");
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                BigDecimal fylzzsr = getAssistData(customParams, "JRJGSNDKLX");
                dataMap.put(rowType + columnType, fylzzsr);
                return fylzzsr;
            }
        }
        // 2.3
        if ("2.3".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                BigDecimal amount = getAmount(customParams, columnType, "60202");
                dataMap.put(rowType + columnType, amount);
                dynamicObject.set(ITEMNUMBER, "60202");
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                BigDecimal fylzzsr = getAssistData(customParams, "BXJGSNBFSR");
                dataMap.put(rowType + columnType, fylzzsr);
                return fylzzsr;
            }
        }
        // 2.4
        if ("2.4".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                BigDecimal amount = getAmount(customParams, columnType, "60203");
                dataMap.put(rowType + columnType, amount);
                dynamicObject.set(ITEMNUMBER, "60203");
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                BigDecimal fylzzsr = getAssistData(customParams, "XEDKGSSNDK");
                dataMap.put(rowType + columnType, fylzzsr);
                return fylzzsr;
            }
        }
        // 2.5
        if ("2.5".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                BigDecimal amount = getAmount(customParams, columnType, "603");
                dataMap.put(rowType + columnType, amount);
                dynamicObject.set(ITEMNUMBER, "603");
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                BigDecimal fylzzsr = getAssistData(customParams, "TLLXZQSR");
                dataMap.put(rowType + columnType, fylzzsr);
                return fylzzsr;
            }
        }
        // 2.6
        if ("2.6".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                BigDecimal amount = getAmount(customParams, columnType, "60401");
                dataMap.put(rowType + columnType, amount);
                dynamicObject.set(ITEMNUMBER, "60401");
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                BigDecimal fylzzsr = getAssistData(customParams, "SQJTFWSR");
                dataMap.put(rowType + columnType, fylzzsr);
                return fylzzsr;
            }
        }
        // 2.7
        if ("2.7".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                BigDecimal amount = getAmount(customParams, columnType, "60402");
                dataMap.put(rowType + columnType, amount);
                dynamicObject.set(ITEMNUMBER, "60402");
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                // Row 2.7 has a fixed ratio of zero, so its exemption amount, computed in the
                // generic branch above, is always 0.00.
                dataMap.put(rowType + columnType, BigDecimal.ZERO);
                return BigDecimal.ZERO;
            }
        }
        // 3.1
        if ("3.1".equals(rowType)) {
            // Row 3.1 takes its values from the single tccit_develop_jjkc record for this org, the
            // year of skssqq, declaretype "2" and deductiontype "3".
            Object orgid = customParams.get("orgid");
            Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
            // 申报主体
            QFilter q1 = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
            // 年份
            QFilter q2 = new QFilter("year", QCP.equals, DateUtils.getFirstDateOfYear(skssqq));
            // 归集类型
            QFilter q3 = new QFilter("declaretype", QCP.equals, "2");
            // 纳税调整类型
            QFilter q4 = new QFilter("deductiontype", QCP.equals, "3");
            // queryOne returns a single record; if none matches, the branch is skipped and the
            // final fallback stores zero for this column.
            DynamicObject object = QueryServiceHelper
                    .queryOne("tccit_develop_jjkc", "yxkcyffydjtssr as row8,dnxsyfzjxccpdclbf as row9,"
                            + "yqxsyfzjxccpdclbf as row10,jjkcbl as row11", new QFilter[]{q1, q2, q3, q4});
            if (object != null) {
                BigDecimal row8 = object.getBigDecimal("row8");
                BigDecimal row9 = object.getBigDecimal("row9");
                BigDecimal row10 = object.getBigDecimal("row10");
                BigDecimal row11 = object.getBigDecimal("row11");
                // Income is row8 minus row9 minus row10. Example: 500 - 100 - 50 = 350; row11 is
                // used as the ratio as is.
                BigDecimal subtract = row8.subtract(row9).subtract(row10);
                // 收入总额
                if (ZZJE.equals(columnType)) {
                    dataMap.put(rowType + columnType, subtract);
                    return subtract;
                }
                // 免税营收占比等于这个行次的占比
                if (SSYHBL.equals(columnType)) {
                    dataMap.put(rowType + columnType, row11);
                    return row11;
                }
                // 免税金额
                BigDecimal amount = subtract.multiply(row11).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
                dataMap.put(rowType + columnType, amount);
                return amount;
            }
        }
        // 3.2
        if ("3.2".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                // Row 3.2 writes item number 701 on the record while computing the ratio column,
                // not the income column; the stored record still carries it, because calc computes
                // both columns.
                BigDecimal amount = getAmount(customParams, columnType, "701");
                dataMap.put(rowType + columnType, amount);
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                BigDecimal fylzzsr = getAssistData(customParams, "CJRYGGZ");
                dataMap.put(rowType + columnType, fylzzsr);
                dynamicObject.set(ITEMNUMBER, "701");
                return fylzzsr;
            }
        }
        // 3.3.1
        if ("3.3.1".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                BigDecimal amount = getAmount(customParams, columnType, "704");
                dataMap.put(rowType + columnType, amount);
                dynamicObject.set(ITEMNUMBER, "704");
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                BigDecimal fylzzsr = getAssistData(customParams, "QYTRJCYJZC");
                dataMap.put(rowType + columnType, fylzzsr);
                return fylzzsr;
            }
        }
        // 3.3.2
        if ("3.3.2".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                BigDecimal amount = getAmount(customParams, columnType, "705");
                dataMap.put(rowType + columnType, amount);
                dynamicObject.set(ITEMNUMBER, "705");
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                BigDecimal fylzzsr = getAssistData(customParams, "GXJSQYSBQJ");
                dataMap.put(rowType + columnType, fylzzsr);
                return fylzzsr;
            }
        }
        // 3.3.3
        if ("3.3.3".equals(rowType)) {
            // 收入总额
            if (ZZJE.equals(columnType)) {
                BigDecimal amount = getAmount(customParams, columnType, "702");
                dataMap.put(rowType + columnType, amount);
                dynamicObject.set(ITEMNUMBER, "702");
                return amount;
            }
            // 免税营收占比
            if (SSYHBL.equals(columnType)) {
                // Row 3.3.3 also has a fixed ratio of zero, which gives a zero exemption amount.
                dataMap.put(rowType + columnType, BigDecimal.ZERO);
                return BigDecimal.ZERO;
            }
        }
        // Any case not handled above stores and returns zero, so later sums that read this key
        // still find a value.
        dataMap.put(rowType + columnType, BigDecimal.ZERO);
        return BigDecimal.ZERO;
    }

    /**
     * Looks up the assist values for the code, org and period (each passed as a string) and uses
     * the first one as a fraction. Example: "0.25" becomes 25.00 after multiplying by 100 and
     * rounding HALF_UP. An empty result gives 0.0.
     */
    private BigDecimal getAssistData(Map<String, Object> customParams, String assistCode) {
        List<String> assistList = AssistService.queryAssistParams(assistCode, String.valueOf(customParams.get("orgid")),
                String.valueOf(customParams.get("skssqq")), String.valueOf(customParams.get("skssqz")));
        return CollectionUtils.isEmpty(assistList) ? BigDecimal.valueOf(0.0)
                : new BigDecimal(assistList.get(0)).multiply(BigDecimal.valueOf(100L))
                .setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Reads the amount for one item number from the tccit_dg_b105038_det detail entity through the
     * inherited getCellAmount, with the column name as the entry type.
     */
    private BigDecimal getAmount(Map<String, Object> customParams, String entrytype, String itemnumber) {
        return getCellAmount(customParams, null, entrytype, null, itemnumber, null, "tccit_dg_b105038_det");
    }

    /**
     * Handles a click on a linkable grid cell by opening the detail dialog filtered to that row's
     * item number.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // Ratio cells are ignored; only amount cells open the detail dialog.
        if ("ssyhbl".equals(fieldName)) {
            return;
        }
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        // Reads the item number from the model's current row of the clicked grid; calcAmount
        // stored it on the record.
        String itemnumber = (String) itemsEntity.getModel().getValue(ITEMNUMBER);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Puts the clicked column, entry type zzje, item number and detail entity into the form's
        // custom-param map and passes that map to the dialog; createParams puts the same keys.
        customParams.put("columnType", evt.getFieldName());
        customParams.put("entrytype", ZZJE);
        customParams.put(ITEMNUMBER, itemnumber);
        customParams.put("entryname", "tccit_dg_b105038_det");
        this.showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    /**
     * Opens the given form as a modal dialog, passing customParams as its parameters.
     */
    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The dialog opens in add-new status.
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    /**
     * Observer callback: recomputes and stores the schedule using the given params, without
     * refreshing this form's grid.
     */
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        this.calc(customParams);
    }

    /**
     * Deletes the stored records for the engine model's org and period, with the same key fields
     * calc uses.
     */
    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        // 先删除本期数据
        DeleteServiceHelper.delete(TCCIT_DG_B105038_SUM, new QFilter[]{orgFilter, dateFilter});
    }

    /**
     * Only the income column (zzje) is reported as a linked amount cell for any entry name.
     */
    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        return Sets.newHashSet(ZZJE);
    }

    /**
     * Builds the detail-query params for the given row and column from the form's custom params,
     * with the item number taken from the row record.
     */
    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Rows without a stored item number yield null here, which is passed on as it is.
        String itemnumber = row.getString(ITEMNUMBER);
        customParams.put("entryname", "tccit_dg_b105038_det");
        customParams.put("entrytype", ZZJE);
        customParams.put("columnType", column);
        customParams.put(ITEMNUMBER, itemnumber);
        return customParams;
    }
}
