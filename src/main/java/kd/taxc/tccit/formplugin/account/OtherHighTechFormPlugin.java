/*
 * Builds and shows the four grids of a high-tech enterprise schedule (level descriptions, income,
 * head count and R&D spend) for one organisation and tax period, taken from the form's custom
 * parameters. calc deletes and rebuilds the income, people and develop records from detail cell
 * amounts and the prior year's annual declaration. It then fills in the derived rows through
 * CalcAmountEnum in a fixed order and saves everything; level records are created only when none
 * exist yet. initData reloads the saved records into the grids, packageData formats their cells,
 * and hyperlinks or the level picker open dialogs whose results return through closedCallBack.
 * dataMap is the shared working set that ties the calculation steps together.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.common.utils.DataFormat;

import org.apache.commons.collections.CollectionUtils;

/**
 * 其他高新技术企业表单
 */
public class OtherHighTechFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {

    /**
     * Entity names of the four stored record tables, one per grid, each matched on orgid, skssqq
     * and skssqz.
     */
    private static final String TCCIT_A301010201_LEVEL = "tccit_a301010201_level";
    private static final String TCCIT_A301010201_INCOME = "tccit_a301010201_income";
    private static final String TCCIT_A301010201_PEOPLE = "tccit_a301010201_people";
    private static final String TCCIT_A301010201_DEVELOP = "tccit_a301010201_develop";
    /**
     * Detail entity passed to getCellAmount and to the drill-down dialog as entryname.
     */
    private static final String TCCIT_DG_A301010201_DET = "tccit_dg_a301010201_det";
    /**
     * Form id of the drill-down dialog, also used as its close-callback action id.
     */
    private static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    private static final String ITEM_NO = "itemno";   //栏次
    private static final String ITEM_TYPE = "itemtype";  //取值来源
    private static final String ITEM_NUMBER = "itemnumber";  // 取值项目编码

    /**
     * Fills the per-instance item lists and lookup maps. The item lists fix which row numbers calc
     * creates and in what order, so a row added to a list needs a matching entry in that grid's
     * mapping and, for develop rows, in developDeclareItemList.
     */
    public OtherHighTechFormPlugin() {
        incomeItemList.addAll(Lists.newArrayList("1", "2", "3", "4", "5", "6", "7"));
        peopleItemList.addAll(Lists.newArrayList("1", "2", "3"));
        developItemList.addAll(Lists.newArrayList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16"));

        // Grid columns copied from each stored record in initData; getKey maps the ...itemtype and
        // ...itemnumber columns onto the shared itemtype and itemnumber fields, and other names
        // are read unchanged.
        ENTRY_COLUMNS_MAPPING.put("levelentryentity", Lists.newArrayList("leveltype", "leveldesc"));
        ENTRY_COLUMNS_MAPPING.put("incomeentryentity", Lists.newArrayList("incometype", "incomeamount", "incomeitemtype", "incomeitemnumber"));
        ENTRY_COLUMNS_MAPPING.put("peopleentryentity", Lists.newArrayList("peopletype", "peopleamount", "peopleitemtype", "peopleitemnumber"));
        ENTRY_COLUMNS_MAPPING.put("developentryentity", Lists.newArrayList("developtype", "curryear", "preoneyear", "pretwoyear", "sumamount", "developitemtype", "developitemnumber"));


        // Row number to item number, passed to getAmount and stored as itemtype and itemnumber.
        // The rows mapped to a short code (1, 2, 10, 11, 14, 16) are the ones whose derived field
        // CalcAmountEnum later overwrites, so their detail amount only seeds the record.
        developMapping.put("1", "1");
        developMapping.put("2", "2");
        developMapping.put("3", "1300301");
        developMapping.put("4", "1300302");
        developMapping.put("5", "1300303");
        developMapping.put("6", "1300304");
        developMapping.put("7", "1300305");
        developMapping.put("8", "1300306");
        developMapping.put("9", "1300307");
        developMapping.put("10", "10");
        developMapping.put("11", "11");
        developMapping.put("12", "1300308");
        developMapping.put("13", "1300309");
        developMapping.put("14", "14");
        developMapping.put("15", "1300310");
        developMapping.put("16", "16");

        //上年度申报研发项目
        developDeclareItemList.put("1", "15");
        developDeclareItemList.put("2", "16");
        developDeclareItemList.put("3", "17");
        developDeclareItemList.put("4", "18");
        developDeclareItemList.put("5", "19");
        developDeclareItemList.put("6", "20");
        developDeclareItemList.put("7", "21");
        developDeclareItemList.put("8", "22");
        developDeclareItemList.put("9", "23");
        developDeclareItemList.put("10", "24");
        developDeclareItemList.put("11", "25");
        developDeclareItemList.put("12", "26");
        developDeclareItemList.put("13", "27");
        developDeclareItemList.put("14", "28");
        developDeclareItemList.put("15", "29");
        developDeclareItemList.put("16", "30");

        //收入金额项目对照
        incomeMapping.put("2", "1300101");
        // As with the develop rows, the short codes for rows 1, 4 and 7 mark the derived rows;
        // calc walks incomeItemList, not this map, so insertion order here does not decide row
        // order.
        incomeMapping.put("3", "1300102");
        incomeMapping.put("5", "1300103");
        incomeMapping.put("6", "1300104");
        incomeMapping.put("1", "1");
        incomeMapping.put("4", "2");
        incomeMapping.put("7", "7");

        //从业人员数项目对照
        peopleMapping.put("1", "1300201");
        // Row 3 is the derived ratio row, recomputed from rows 1 and 2.
        peopleMapping.put("2", "1300202");
        peopleMapping.put("3", "3");
    }

    /**
     * DG_NAMES lists all four stored tables and is what deleteData clears. DELETE_TABLE leaves out
     * the level table, so a recalculation keeps level descriptions chosen earlier, while an engine
     * delete removes them too.
     */
    private static final List<String> DG_NAMES = Lists.newArrayList(TCCIT_A301010201_LEVEL, TCCIT_A301010201_INCOME, TCCIT_A301010201_PEOPLE, TCCIT_A301010201_DEVELOP);

    private static final List<String> DELETE_TABLE = Lists.newArrayList(TCCIT_A301010201_INCOME, TCCIT_A301010201_PEOPLE, TCCIT_A301010201_DEVELOP);

    private static final String LEVEL_ENTRYENTITY = "levelentryentity";
    private static final String INCOME_ENTRYENTITY = "incomeentryentity";
    private static final String PEOPLE_ENTRYENTITY = "peopleentryentity";
    private static final String DEVELOP_ENTRYENTITY = "developentryentity";

    /**
     * Order in which initData rebuilds the grids.
     */
    private static final List<String> ENTRY_NAMES = Lists.newArrayList(LEVEL_ENTRYENTITY, INCOME_ENTRYENTITY, PEOPLE_ENTRYENTITY, DEVELOP_ENTRYENTITY);

    public static final String ORGID = "orgid";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";

    /**
     * Filled in the constructor and keyed by grid entry name.
     */
    private Map<String, List<String>> ENTRY_COLUMNS_MAPPING = new HashMap<>();
    // 研发费用项目映射
    private Map<String, String> developMapping = new HashMap<>();
    //收入金额项目对照
    private LinkedHashMap<String, String> incomeMapping = new LinkedHashMap<>();
    //从业人员数项目对照
    private LinkedHashMap<String, String> peopleMapping = new LinkedHashMap<>();
    /**
     * Working set for one calc run. It maps "<field>_<row>" (for example "curryear_9") to the
     * unsaved record for that row, so CalcAmountEnum operand names resolve straight to records.
     * calc's three loops fill it, and it must hold every operand before calcAmount or
     * calcSumAmount run; each run replaces the entries.
     */
    private Map<String, DynamicObject> dataMap = new HashMap<>();
    /**
     * Row numbers generated by calc for each grid, in creation order.
     */
    private List<String> incomeItemList = new ArrayList<>();
    private List<String> developItemList = new ArrayList<>();
    private List<String> peopleItemList = new ArrayList<>();
    /**
     * Develop row number to the ewblxh row of the prior-year declaration whose bnd and qynd fill
     * preoneyear and pretwoyear. Each key is offset by 14, so row 3 reads ewblxh 17.
     */
    private Map<String, String> developDeclareItemList = new HashMap<>();
    /**
     * Derived rows in evaluation order. The order matters: curryear_11 uses curryear_14,
     * curryear_2 uses curryear_10, and curryear_1 uses curryear_2 and curryear_11. Moving a row
     * ahead of its operands would compute it from their unadjusted detail amounts.
     */
    private static final List<String> calcItem = Arrays.asList("incomeamount_1", "incomeamount_4", "incomeamount_7",
            "peopleamount_3", "curryear_14", "curryear_11", "curryear_10", "curryear_2", "curryear_1");
    /**
     * Derived develop rows whose sumamount was set in calc before their curryear was overwritten,
     * so it has to be summed again.
     */
    private static final List<String> calcSumItem = Arrays.asList("curryear_1", "curryear_10", "curryear_11", "curryear_2", "curryear_14");
    /**
     * Income rows whose amounts are derived; packageData prefixes their cells with the <nolink>
     * marker.
     */
    private List<String> incomeNolinkFiledList = Arrays.asList("1", "4");
    /**
     * Develop rows whose curryear is derived, treated the same way in packageData.
     */
    private List<String> developNolinkFiledList = Arrays.asList("1", "2", "10", "11", "14");

    /**
     * Registers the cell formatter and hyperlink handler on the three amount grids, and the click
     * handler on the level text field; the level grid gets no formatter.
     */
    @Override
    public void initialize() {
        EntryGrid entryGrid = this.getControl(INCOME_ENTRYENTITY);
        entryGrid.addPackageDataListener(this::packageData);
        entryGrid.addHyperClickListener(this);
        EntryGrid entryGrid2 = this.getControl(PEOPLE_ENTRYENTITY);
        entryGrid2.addPackageDataListener(this::packageData);
        entryGrid2.addHyperClickListener(this);
        EntryGrid entryGrid3 = this.getControl(DEVELOP_ENTRYENTITY);
        entryGrid3.addPackageDataListener(this::packageData);
        entryGrid3.addHyperClickListener(this);
        TextEdit leveldesc = this.getControl("leveldesc");
        leveldesc.addClickListener(this);
    }

    /**
     * Only replaces the displayed text; the stored amounts are untouched. Derived rows and the
     * income and people ratio rows get the <nolink> prefix.
     */
    private void packageData(PackageDataEvent e) {
        FieldEdit columnDesc = (FieldEdit)e.getSource();
        DynamicObject d = e.getRowData();
        // Shared builder for one cell. The row-type tests in each branch exclude each other, so at
        // most one append happens and the prefix appears only once.
        StringBuilder link = new StringBuilder("<nolink>");
        if (columnDesc.getEntryKey().equals(INCOME_ENTRYENTITY)) {
            if (this.incomeNolinkFiledList.contains(d.getString("incometype")) && "incomeamount".equals(columnDesc.getKey())) {
                e.setFormatValue(link.append(DataFormat.formatMicrometer(d.get("incomeamount").toString())).toString());
            }

            // Row 7 holds a ratio stored as a fraction, so 0.6000 becomes 60.00 before formatRate.
            if (d.getInt("incometype") == 7 && "incomeamount".equals(columnDesc.getKey())) {
                BigDecimal multiply = d.getBigDecimal("incomeamount").multiply(new BigDecimal("100")).setScale(2, BigDecimal.ROUND_HALF_UP);
                e.setFormatValue(link.append(DataFormat.formatRate(multiply.toString())).toString());
            }
        } else if (columnDesc.getEntryKey().equals(PEOPLE_ENTRYENTITY)) {
            // Row 3 is a ratio like income row 7. Other people rows are counts rounded half-up to
            // whole numbers (12.5 shows as 13) and get no prefix.
            if (d.getInt("peopletype") == 3 && "peopleamount".equals(columnDesc.getKey())) {
                BigDecimal multiply = d.getBigDecimal("peopleamount").multiply(new BigDecimal("100")).setScale(2, BigDecimal.ROUND_HALF_UP);
                e.setFormatValue(link.append(DataFormat.formatRate(multiply.toString())).toString());
            } else if (d.getInt("peopletype") != 3 && "peopleamount".equals(columnDesc.getKey())) {
                BigDecimal peopleamount = d.getBigDecimal("peopleamount").setScale(0, BigDecimal.ROUND_HALF_UP);
                e.setFormatValue(peopleamount.toString());
            }
        } else if (columnDesc.getEntryKey().equals(DEVELOP_ENTRYENTITY)) {
            // Row 16's sumamount is the ratio from acurryear16ItemAmount, so 0.2500 is shown as
            // 25.00. Its prior-year columns show a dash instead of a value.
            if (d.getInt("developtype") == 16 && "sumamount".equals(columnDesc.getKey())) {
                BigDecimal multiply = d.getBigDecimal("sumamount").multiply(new BigDecimal("100")).setScale(2, BigDecimal.ROUND_HALF_UP);
                e.setFormatValue(DataFormat.formatRate(multiply.toString()));
            } else if (d.getInt("developtype") == 16 && Lists.newArrayList("preoneyear", "pretwoyear").contains(columnDesc.getKey())) {
                e.setFormatValue("——");
            }

            if (this.developNolinkFiledList.contains(d.getString("developtype")) && "curryear".equals(columnDesc.getKey())) {
                e.setFormatValue(link.append(DataFormat.formatMicrometer(d.get("curryear").toString())).toString());
            }

            // Row 16's current-year column also shows a dash, because only its sumamount is
            // computed.
            if (d.getInt("developtype") == 16 && "curryear".equals(columnDesc.getKey())) {
                e.setFormatValue(link.append("——").toString());
            }
        }

    }

    /**
     * Reacts only to the leveldesc field. It opens a list of leaf nodes of tpo_tccit_bizdefen_tree
     * restricted to a fixed mainid, and the choice comes back to closedCallBack under action id
     * leveldesc.
     */
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof TextEdit && "leveldesc".equals(((TextEdit)source).getKey())) {
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("tpo_tccit_bizdefen_tree", false);
            listShowParameter.getTreeFilterParameter().setQFilters(Collections.singletonList(new QFilter("mainid", "=", 1067889017892113408L)));
            listShowParameter.getListFilterParameter().setFilter(new QFilter("mainid", "=", 1067889017892113408L).and(new QFilter("isleaf", "=", "1")));
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "leveldesc"));
            this.getView().showForm(listShowParameter);
        }

    }

    /**
     * Reads the org and period from the form parameters for every callback, so those parameters
     * must be present even when the detail dialog closes; only the leveldesc action does further
     * work.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        QFilter orgidFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = (new QFilter("skssqq", "=", skssqq)).and(new QFilter("skssqz", "=", skssqz));
        if ("leveldesc".equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (EmptyCheckUtils.isNotEmpty(returnData)) {
                Map<String, String> result = new HashMap();
                // Walks from the picked node up through its parents, giving a level-to-name map
                // such as {"1": root name, "2": middle name, "3": picked leaf name}.
                this.getLevelNameMap((Long)returnData.get(0).getPrimaryKeyValue(), result);
                List<DynamicObject> dynamicObjectList = this.querySummeryData("tccit_a301010201_level", orgidFilter, dateFilter);

                // Writes levels 1 to 3 into grid rows 0 to 2 and into the first three stored level
                // records. This needs three saved level records, as calLevelData creates, and a
                // level missing from the map is written as null.
                for(int i = 1; i <= 3; ++i) {
                    this.getModel().setValue("leveldesc", result.get(String.valueOf(i)), i - 1);
                    dynamicObjectList.get(i - 1).set("leveldesc", result.get(String.valueOf(i)));
                }

                SaveServiceHelper.update(dynamicObjectList.toArray(new DynamicObject[0]));
            }
        }

    }

    /**
     * Recalculation, when canReCalc allows it, saves fresh records before initData reads them
     * back, so the grids show stored data. setEnable runs last because initData recreates the
     * rows.
     */
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (this.canReCalc(customParams)) {
            this.calc(customParams);
        }

        this.initData();
        this.setEnable();
    }

    /**
     * Locks the level picker on the first two level rows only; the third row stays editable.
     */
    private void setEnable() {
        this.getView().setEnable(false, 0, new String[]{"leveldesc"});
        this.getView().setEnable(false, 1, new String[]{"leveldesc"});
    }

    /**
     * Loads the stored records of all four tables for one org and period, keyed by grid entry name
     * so initData can look them up through ENTRY_NAMES.
     */
    private Map<String, List<DynamicObject>> queryData(Long orgid, Date skssqq, Date skssqz) {
        Map<String, List<DynamicObject>> resultDatas = new HashMap(16);
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = (new QFilter("skssqq", "=", skssqq)).and(new QFilter("skssqz", "=", skssqz));
        List<DynamicObject> levelData = this.querySummeryData("tccit_a301010201_level", orgFilter, dateFilter);
        List<DynamicObject> incomeData = this.querySummeryData("tccit_a301010201_income", orgFilter, dateFilter);
        List<DynamicObject> peopleData = this.querySummeryData("tccit_a301010201_people", orgFilter, dateFilter);
        List<DynamicObject> developData = this.querySummeryData("tccit_a301010201_develop", orgFilter, dateFilter);
        resultDatas.put(LEVEL_ENTRYENTITY, levelData);
        resultDatas.put(INCOME_ENTRYENTITY, incomeData);
        resultDatas.put(PEOPLE_ENTRYENTITY, peopleData);
        resultDatas.put(DEVELOP_ENTRYENTITY, developData);
        return resultDatas;
    }

    /**
     * Clears each grid and refills it row by row from the stored records, so grid order follows
     * the load order from querySummeryData; a table with no stored records leaves its grid empty.
     */
    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        Map<String, List<DynamicObject>> savedatas = this.queryData(orgid, skssqq, skssqz);
        IDataModel model = this.getModel();

        for (String entryname : ENTRY_NAMES) {
            model.deleteEntryData(entryname);
            model.batchCreateNewEntryRow(entryname, savedatas.get(entryname).size());
            DynamicObjectCollection entryentity = model.getEntryEntity(entryname);
            DynamicObjectType dot = entryentity.getDynamicObjectType();
            int rowIndex = 0;

            for (DynamicObject dynamicObject : savedatas.get(entryname)) {
                DynamicObject data = entryentity.get(rowIndex);

                for (String filed : ENTRY_COLUMNS_MAPPING.get(entryname)) {
                    // getKey turns the grid column into the stored field name, so incomeitemnumber
                    // reads itemnumber and developitemtype reads itemtype.
                    dot.getProperty(filed).setValueFast(data, dynamicObject.get(this.getKey(filed)));
                }

                rowIndex++;
            }

            this.getView().updateView(entryname);
        }

    }

    /**
     * Checks itemnumber before itemtype and itemno; a name containing none of them is returned
     * unchanged.
     */
    private String getKey(String filed) {
        if (filed.contains(ITEM_NUMBER)) {
            return ITEM_NUMBER;
        } else if (filed.contains(ITEM_TYPE)) {
            return ITEM_TYPE;
        } else {
            return filed.contains(ITEM_NO) ? ITEM_NO : filed;
        }
    }

    /**
     * Deletes the org's income, people and develop records for the period and rebuilds them in
     * memory, registering each in dataMap. It then applies the derived rows and saves all four
     * collections. When level records already exist they are loaded into levelSum and saved again
     * as they are.
     */
    private void calc(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        QFilter orgidFilter = new QFilter("orgid", "=", orgid);
        // The declaration tables use the field org, while this plugin's own tables use orgid.
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter dateFilter = (new QFilter("skssqq", "=", skssqq)).and(new QFilter("skssqz", "=", skssqz));
        DELETE_TABLE.forEach((name) -> {
            DeleteServiceHelper.delete(name, new QFilter[]{orgidFilter, dateFilter});
        });
        DynamicObjectCollection perDeclareData = this.getPerDeclareData(customParams);
        DynamicObject highTechAccount = this.getHighTechAccount(customParams);
        DynamicObjectCollection levelSum = new DynamicObjectCollection();
        levelSum.addAll(this.querySummeryData("tccit_a301010201_level", orgidFilter, dateFilter));
        // Level records are built only on the first run for this org and period, so a level chosen
        // in the picker survives later recalculations.
        if (CollectionUtils.isEmpty(levelSum)) {
            this.calLevelData(highTechAccount, perDeclareData, orgid, skssqq, skssqz, orgFilter, dateFilter, levelSum);
        }

        DynamicObjectCollection incomeSum = new DynamicObjectCollection();

        for (String item : this.incomeItemList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_A301010201_INCOME);
            dynamicObject.set(ORGID, orgid);
            dynamicObject.set(SKSSQQ, skssqq);
            dynamicObject.set(SKSSQZ, skssqz);
            // The mapped item number is stored as both itemtype and itemnumber and selects the
            // detail amount.
            String number = this.incomeMapping.get(item);
            dynamicObject.set(ITEM_TYPE, number);
            dynamicObject.set(ITEM_NUMBER, number);
            dynamicObject.set(ITEM_NO, item);
            BigDecimal amount = this.getAmount(customParams, number, "zzje");
            dynamicObject.set("incometype", item);
            dynamicObject.set("incomeamount", amount);
            incomeSum.add(dynamicObject);
            // The key matches the CalcAmountEnum operand names, such as incomeamount_2.
            this.dataMap.put("incomeamount_" + item, dynamicObject);
        }

        DynamicObjectCollection peopleSum = new DynamicObjectCollection();

        for (String item : this.peopleItemList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_A301010201_PEOPLE);
            dynamicObject.set(ORGID, orgid);
            dynamicObject.set(SKSSQQ, skssqq);
            dynamicObject.set(SKSSQZ, skssqz);
            String number = this.peopleMapping.get(item);
            dynamicObject.set(ITEM_TYPE, number);
            dynamicObject.set(ITEM_NUMBER, number);
            dynamicObject.set(ITEM_NO, item);
            BigDecimal amount = this.getAmount(customParams, number, "zzje");
            dynamicObject.set("peopletype", item);
            dynamicObject.set("peopleamount", amount);
            peopleSum.add(dynamicObject);
            this.dataMap.put("peopleamount_" + item, dynamicObject);
        }

        DynamicObjectCollection developSum = new DynamicObjectCollection();

        for (String item : this.developItemList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_A301010201_DEVELOP);
            dynamicObject.set(ORGID, orgid);
            dynamicObject.set(SKSSQQ, skssqq);
            dynamicObject.set(SKSSQZ, skssqz);
            String number = this.developMapping.get(item);
            dynamicObject.set(ITEM_TYPE, number);
            dynamicObject.set(ITEM_NUMBER, number);
            dynamicObject.set(ITEM_NO, item);
            BigDecimal amount = this.getAmount(customParams, number, "zzje");
            dynamicObject.set("developtype", item);
            dynamicObject.set("curryear", amount);
            // Prior-year amounts come from the declaration row given by developDeclareItemList; a
            // missing row gives zero.
            String key = this.developDeclareItemList.get(item);
            BigDecimal preoneyearAmount = this.getPreoneyearAmount(perDeclareData, key);
            dynamicObject.set("preoneyear", preoneyearAmount);
            BigDecimal pretwoyearAmount = this.getPretwoyearAmount(perDeclareData, key);
            dynamicObject.set("pretwoyear", pretwoyearAmount);
            // Initial three-year total, for example 100 + 80 + 60 = 240; for derived rows it is
            // recomputed after calcAmount.
            dynamicObject.set("sumamount", amount.add(preoneyearAmount).add(pretwoyearAmount));
            developSum.add(dynamicObject);
            this.dataMap.put("curryear_" + item, dynamicObject);
        }

        // Must run after all three loops, since derived rows read other rows through dataMap.
        for (String item : calcItem) {
            this.calcAmount(item);
        }

        for (String item : calcSumItem) {
            this.calcSumAmount(item);
        }

        // Runs after the sums are refreshed, because it divides the sumamount of row 1 by that of
        // row 15.
        this.calcAmount("curryear_16");
        DynamicObject[] leveldatas = SaveServiceHelper.save(levelSum.toArray(new DynamicObject[0]));
        DynamicObject[] incomedatas = SaveServiceHelper.save(incomeSum.toArray(new DynamicObject[0]));
        DynamicObject[] peopledatas = SaveServiceHelper.save(peopleSum.toArray(new DynamicObject[0]));
        DynamicObject[] developdatas = SaveServiceHelper.save(developSum.toArray(new DynamicObject[0]));
    }

    /**
     * Queries the matching ids first and then loads full records for them, returning an empty list
     * when none match. The list from Arrays.asList is fixed-size, so callers may set values on its
     * elements but cannot add or remove any.
     */
    private List<DynamicObject> querySummeryData(String entityName, QFilter orgidFilter, QFilter dateFilter) {
        DynamicObjectCollection ids = QueryServiceHelper.query(entityName, "id", new QFilter[]{dateFilter, orgidFilter});
        if (CollectionUtils.isNotEmpty(ids)) {
            DynamicObject[] levelData = BusinessDataServiceHelper.load(ids.stream().map((e) -> {
                return e.getLong("id");
            }).toArray(), EntityMetadataCache.getDataEntityType(entityName));
            return Arrays.asList(levelData);
        } else {
            return new ArrayList();
        }
    }

    /**
     * Takes level names from the first source that yields one. The sources, in order, are the node
     * id stored in the declaration detail cell, then the hightechscope of the high-tech account,
     * then the territory of prior-declaration rows with ewblxh 1 to 3 (an empty string when such a
     * row is absent). With none of these, leveldesc stays null. Three records, leveltype 1 to 3,
     * are added to levelSum in every case.
     */
    private void calLevelData(DynamicObject highTechAccount, DynamicObjectCollection perDeclareData, Long orgid, Date skssqq, Date skssqz, QFilter orgFilter, QFilter dateFilter, DynamicObjectCollection levelSum) {
        Map<String, String> result = new HashMap();
        String detailId = this.getDetailTable(orgFilter, dateFilter);
        if (StringUtil.isNotBlank(detailId)) {
            this.getLevelNameMap(Long.parseLong(detailId), result);
        } else if (highTechAccount != null && highTechAccount.getDynamicObject("hightechscope") != null) {
            DynamicObject hightechscope = highTechAccount.getDynamicObject("hightechscope");
            this.getLevelNameMap(hightechscope.getLong("id"), result);
        } else if (CollectionUtils.isNotEmpty(perDeclareData)) {
            result.put("1", perDeclareData.stream().filter((e) -> {
                return "1".equals(e.getString("ewblxh"));
            }).map((e) -> {
                return e.getString("territory");
            }).findFirst().orElse(""));
            result.put("2", perDeclareData.stream().filter((e) -> {
                return "2".equals(e.getString("ewblxh"));
            }).map((e) -> {
                return e.getString("territory");
            }).findFirst().orElse(""));
            result.put("3", perDeclareData.stream().filter((e) -> {
                return "3".equals(e.getString("ewblxh"));
            }).map((e) -> {
                return e.getString("territory");
            }).findFirst().orElse(""));
        }

        for(int i = 1; i <= 3; ++i) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_A301010201_LEVEL);
            DynamicObject object = dynamicObject;
            dynamicObject.set(ORGID, orgid);
            object.set(SKSSQQ, skssqq);
            object.set(SKSSQZ, skssqz);
            object.set("leveltype", String.valueOf(i));
            object.set("leveldesc", result.get(String.valueOf(i)));
            levelSum.add(object);
        }

    }

    /**
     * Two-step lookup: first the declaration main record for the org, period and template type,
     * then the value of a fixed detail cell under it. Returns an empty string when either is
     * missing; the caller parses a non-blank value as a tree node id.
     */
    private String getDetailTable(QFilter orgFilter, QFilter dateFilter) {
        QFilter templatetypeFilter = new QFilter("templatetype", "=", "rdesd_gxqyyhmx");
        DynamicObject query = QueryServiceHelper.queryOne("tpo_declare_main_tsd", "id", new QFilter[]{orgFilter, dateFilter, templatetypeFilter});
        if (query != null) {
            QFilter entryIdFilter = new QFilter("entryid", "=", query.getLong("id"));
            QFilter cellnumberFilter = new QFilter("cellnumber", "=", "gxqyyhmxb_sjly#gxqyyhmxb_jczl");
            DynamicObject detail = QueryServiceHelper.queryOne("tpo_declare_detail_tsd", "value", new QFilter[]{entryIdFilter, cellnumberFilter});
            if (detail != null) {
                return detail.getString("value");
            }
        }

        return "";
    }

    /**
     * Recomputes the three-year total of one develop row after its curryear has been derived; the
     * row must already be in dataMap.
     */
    private void calcSumAmount(String item) {
        DynamicObject object = this.dataMap.get(item);
        BigDecimal curryear = object.getBigDecimal("curryear");
        BigDecimal preoneyear = object.getBigDecimal("preoneyear");
        BigDecimal pretwoyear = object.getBigDecimal("pretwoyear");
        object.set("sumamount", curryear.add(preoneyear).add(pretwoyear));
    }

    /**
     * Returns the qynd of the first prior-declaration row whose ewblxh equals item, or zero when
     * there is no such row.
     */
    private BigDecimal getPretwoyearAmount(DynamicObjectCollection perDeclareData, String item) {
        if (perDeclareData == null) {
            return BigDecimal.ZERO;
        } else {
            Optional<DynamicObject> ewblxh = perDeclareData.stream().filter((e) -> {
                return item.equals(e.getString("ewblxh"));
            }).findFirst();
            return ewblxh.isPresent() ? ewblxh.get().getBigDecimal("qynd") : BigDecimal.ZERO;
        }
    }

    /**
     * Same lookup as getPretwoyearAmount, but reads bnd.
     */
    private BigDecimal getPreoneyearAmount(DynamicObjectCollection perDeclareData, String item) {
        if (perDeclareData == null) {
            return BigDecimal.ZERO;
        } else {
            Optional<DynamicObject> ewblxh = perDeclareData.stream().filter((e) -> {
                return item.equals(e.getString("ewblxh"));
            }).findFirst();
            return ewblxh.isPresent() ? ewblxh.get().getBigDecimal("bnd") : BigDecimal.ZERO;
        }
    }

    /**
     * Finds the annual declaration of type qysdsnb for the calendar year before the period start.
     * skssqq is moved back 12 months and widened to the first and last day of that year. Returns
     * that declaration's rows of tccit_qysds_a107041 (ewblxh, bnd, qynd, territory), or an empty
     * collection when no declaration exists.
     */
    private DynamicObjectCollection getPerDeclareData(Map<String, Object> customParams) {
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String)orgid));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date date = DateUtils.addMonth(skssqq, -12);
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(date);
        Date lastDateOfYear = DateUtils.getLastDateOfYear(date);
        QFilter startFilter = new QFilter("skssqq", "=", firstDateOfYear);
        QFilter endFilter = new QFilter("skssqz", "=", lastDateOfYear);
        QFilter typeFilter = new QFilter("type", "=", "qysdsnb");
        DynamicObject query = QueryServiceHelper.queryOne("tcvat_nsrxx", "id", new QFilter[]{orgFilter, startFilter, endFilter, typeFilter});
        if (query != null) {
            QFilter sbbidFilter = new QFilter("sbbid", "=", query.getString("id"));
            return QueryServiceHelper.query("tccit_qysds_a107041", "ewblxh,bnd,qynd,territory", new QFilter[]{sbbidFilter});
        } else {
            return new DynamicObjectCollection();
        }
    }

    /**
     * Looks up the item's rule, and items without a rule are left alone. The field string is split
     * on commas, though each rule names a single field. The ratio rows incomeamount_7 and
     * peopleamount_3 divide, four develop rows use their own formulas, and the rest sum their
     * operands: incomeamount_4 = 500 - 120 = 380 when row 5 is 500 and row 6 is 120.
     */
    private void calcAmount(String item) {
        DynamicObject dyo = this.dataMap.get(item);
        OtherHighTechFormPlugin.CalcAmountEnum calcAmountEnum = OtherHighTechFormPlugin.CalcAmountEnum.byKey(item);
        if (calcAmountEnum != null) {
            String filed = calcAmountEnum.filed;
            String[] amountFileds = filed.split(",");

            for (String amountFiled : amountFileds) {
                if (!"incomeamount_7".equals(item) && !"peopleamount_3".equals(item)) {
                    if ("curryear_10".equals(item)) {
                        dyo.set(amountFiled, this.acurryear10ItemAmount(amountFiled, calcAmountEnum.items));
                    } else if ("curryear_11".equals(item)) {
                        dyo.set(amountFiled, this.acurryear11ItemAmount(amountFiled, calcAmountEnum.items));
                    } else if ("curryear_14".equals(item)) {
                        dyo.set(amountFiled, this.acurryear14ItemAmount(amountFiled, calcAmountEnum.items));
                    } else if ("curryear_16".equals(item)) {
                        dyo.set(amountFiled, this.acurryear16ItemAmount());
                    } else {
                        dyo.set(amountFiled, this.addAllItemAmount(amountFiled, calcAmountEnum.items));
                    }
                } else {
                    dyo.set(amountFiled, this.divideItemAmount(amountFiled, calcAmountEnum.items));
                }
            }
        }

    }

    /**
     * Sum of rows 3 to 8, scaled by 0.2/0.8 and rounded to 2 places, then capped at row 9. A sum
     * of 800 gives 200.00, so the result is 150 when row 9 holds 150 and 200.00 when it holds 300.
     */
    private BigDecimal acurryear10ItemAmount(String amountFiled, String[] items) {
        BigDecimal bigDecimal = this.addAllItemAmount(amountFiled, items);
        BigDecimal divide = bigDecimal.multiply(BigDecimal.valueOf(0.2D)).divide(BigDecimal.valueOf(0.8D), 2, BigDecimal.ROUND_HALF_UP);
        BigDecimal curryear_9 = this.dataMap.get("curryear_9").getBigDecimal(amountFiled);
        return divide.compareTo(curryear_9) < 0 ? divide : curryear_9;
    }

    /**
     * Sum of rows 12 and 14 times 0.8 with no rounding, so 1000 gives 800.0; row 14 must already
     * be derived.
     */
    private BigDecimal acurryear11ItemAmount(String amountFiled, String[] items) {
        BigDecimal bigDecimal = this.addAllItemAmount(amountFiled, items);
        return bigDecimal.multiply(BigDecimal.valueOf(0.8D));
    }

    /**
     * Sum of rows 3 to 9 and row 12, scaled by 0.4/0.6 to 2 places and capped at row 13. A sum of
     * 600 gives 400.00 unless row 13 is smaller.
     */
    private BigDecimal acurryear14ItemAmount(String amountFiled, String[] items) {
        BigDecimal bigDecimal = this.addAllItemAmount(amountFiled, items);
        BigDecimal divide = bigDecimal.multiply(BigDecimal.valueOf(0.4D)).divide(BigDecimal.valueOf(0.6D), 2, BigDecimal.ROUND_HALF_UP);
        BigDecimal curryear_13 = this.dataMap.get("curryear_13").getBigDecimal(amountFiled);
        return divide.compareTo(curryear_13) < 0 ? divide : curryear_13;
    }

    /**
     * Ratio of the three-year totals of rows 1 and 15 to 4 places, or zero when row 15's total is
     * zero; 300 / 1200 gives 0.2500.
     */
    private BigDecimal acurryear16ItemAmount() {
        BigDecimal curryear_1 = this.dataMap.get("curryear_1").getBigDecimal("sumamount");
        BigDecimal curryear_15 = this.dataMap.get("curryear_15").getBigDecimal("sumamount");
        return curryear_15.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : curryear_1.divide(curryear_15, 4, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Serves the ratio rows, for example incomeamount_1 = 600 over incomeamount_4 = 1000 gives
     * 0.6000. Only the first two operands take part in the division.
     */
    private BigDecimal divideItemAmount(String amountFiled, String[] items) {
        Optional<String> first = Stream.of(items).filter((e) -> {
            return this.dataMap.get(e).getBigDecimal(amountFiled).compareTo(BigDecimal.ZERO) == 0;
        }).findFirst();
        // If any operand is zero, the result is 0. This avoids division by zero, and it also
        // forces 0 when the numerator is zero. Otherwise items[0] / items[1] is rounded half-up to
        // 4 places.
        return first.isPresent() ? BigDecimal.ZERO : this.dataMap.get(items[0]).getBigDecimal(amountFiled).divide(this.dataMap.get(items[1]).getBigDecimal(amountFiled), 4, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Sums operands read from dataMap; with no operands the result is zero.
     */
    private BigDecimal addAllItemAmount(String amountFiled, String... items) {
        return Stream.of(items).map((item) -> {
            BigDecimal amount;
            // a leading "-" marks an item that is subtracted
            if (item.startsWith("-")) {
                String key = item.substring(1);
                amount = this.dataMap.get(key).getBigDecimal(amountFiled).negate();
            } else {
                amount = this.dataMap.get(item).getBigDecimal(amountFiled);
            }

            return amount;
        }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
    }

    /**
     * Reads one detail amount through the base class's getCellAmount from tccit_dg_a301010201_det,
     * matched by item number and entry type with the other criteria left null; calc always passes
     * "zzje".
     */
    private BigDecimal getAmount(Map<String, Object> customParams, String itemnumber, String entrytype) {
        return this.getCellAmount(customParams, null, entrytype, null, itemnumber, null, "tccit_dg_a301010201_det");
    }

    /**
     * Returns the first row whose field type equals filterType, or a new empty DynamicObject when
     * none does, so callers never get null.
     */
    private DynamicObject filter(DynamicObjectCollection accountDevelopEntity, String type, String filterType) {
        Optional<DynamicObject> developtype = accountDevelopEntity.stream().filter((s) -> {
            return s.getString(type).equals(filterType);
        }).findFirst();
        return developtype.orElseGet(DynamicObject::new);
    }

    /**
     * Loads a tree node, records its projectname under its level, and recurses into the parent
     * until a node has none. If two nodes share a level, the one nearer the root wins because it
     * is written later.
     */
    private void getLevelNameMap(Long id, Map<String, String> result) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "tpo_tccit_bizdefen_tree");
        result.put(dynamicObject.getString("level"), dynamicObject.getString("projectname"));
        DynamicObject parent = (DynamicObject)dynamicObject.get("parent");
        if (parent != null) {
            this.getLevelNameMap(parent.getLong("id"), result);
        }

    }

    /**
     * Finds the high-tech account for the org whose year equals the period start and loads it in
     * full, or returns null when there is none.
     */
    private DynamicObject getHighTechAccount(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        DateUtils.stringToDate((String)customParams.get("skssqz"));
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter yearFilter = new QFilter("year", "=", skssqq);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tccit_high_tech_account", "id", new QFilter[]{orgFilter, yearFilter});
        if (dynamicObject == null) {
            return null;
        } else {
            return BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), "tccit_high_tech_account");
        }
    }

    /**
     * Removes the stored records of all four tables for the engine's org and period, including the
     * level records that calc keeps.
     */
    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = (new QFilter("skssqq", "=", skssqq)).and(new QFilter("skssqz", "=", skssqz));
        DG_NAMES.forEach((name) -> {
            DeleteServiceHelper.delete(name, new QFilter[]{orgFilter, dateFilter});
        });
    }

    /**
     * Engine entry point; runs the same calculation as afterCreateNewData but does not reload the
     * grids.
     */
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        this.calc(customParams);
    }

    /**
     * Derives the item-number column from the grid's entry key (developentryentity gives
     * developitemnumber) and reads its value from the model. It then opens the detail dialog with
     * the clicked field name, entry type zzje, that item number and the detail entity.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((Control)evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        String entryKey = itemsEntity.getEntryKey();
        String itemnumberkey = entryKey.replace("entryentity", ITEM_NUMBER);
        String itemnumber = String.valueOf(itemsEntity.getModel().getValue(itemnumberkey));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("columnType", evt.getFieldName());
        customParams.put("entrytype", "zzje");
        customParams.put("itemnumber", itemnumber);
        customParams.put("entryname", TCCIT_DG_A301010201_DET);
        this.showForm(customParams);
    }

    /**
     * Opens the detail dialog modally in add-new status. Its close callback uses the dialog id as
     * action id, and closedCallBack only reads the period for it.
     */
    private void showForm(Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(TCCIT_DETAIL_TZ_DIALOG);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(this, TCCIT_DETAIL_TZ_DIALOG);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * Rule table for derived rows: key is the dataMap entry written, filed is the field set on it,
     * and items are the operands, where a leading "-" subtracts. curryear_16 is the one rule that
     * reads and writes sumamount instead of curryear.
     */
    private static enum CalcAmountEnum {
        incomeamount_1("incomeamount_1", "incomeamount", "incomeamount_2", "incomeamount_3"),
        incomeamount_4("incomeamount_4", "incomeamount", "incomeamount_5", "-incomeamount_6"),
        incomeamount_7("incomeamount_7", "incomeamount", "incomeamount_1", "incomeamount_4"),
        peopleamount_3("peopleamount_3", "peopleamount", "peopleamount_1", "peopleamount_2"),
        curryear_1("curryear_1", "curryear", "curryear_2", "curryear_11"),
        curryear_2("curryear_2", "curryear", "curryear_3", "curryear_4", "curryear_5", "curryear_6", "curryear_7", "curryear_8", "curryear_10"),
        curryear_10("curryear_10", "curryear", "curryear_3", "curryear_4", "curryear_5", "curryear_6", "curryear_7", "curryear_8"),
        curryear_11("curryear_11", "curryear", "curryear_12", "curryear_14"),
        curryear_14("curryear_14", "curryear", "curryear_3", "curryear_4", "curryear_5", "curryear_6", "curryear_7", "curryear_8", "curryear_9", "curryear_12"),
        curryear_16("curryear_16", "sumamount", "curryear_1", "curryear_15");

        private String key;
        private String filed;
        private String[] items;

        private CalcAmountEnum(String key, String filed, String... items) {
            this.key = key;
            this.filed = filed;
            this.items = items;
        }

        /**
         * Linear search by key; returns null for items without a rule.
         */
        static OtherHighTechFormPlugin.CalcAmountEnum byKey(String key) {
            return Stream.of(values()).filter((e) -> {
                return e.key.equals(key);
            }).findAny().orElse(null);
        }
    }
}
