/*
 * Rewrites stored enterprise income tax data during an upgrade run, choosing one path from the
 * "updatetype" value on the form. The draft path renumbers item codes in the draft detail, draft
 * main and draft adjustment tables. The A200000 path re-links report rows to discount items by
 * name. The A201020 path splits old report rows into three entry tables. The name-to-id maps of
 * year items and discount items are loaded in afterCreateNewData into static fields, and the
 * A200000 and A201020 paths read them. Every step writes through printLog into the inherited log
 * buffer, which beforeExecuteSqlWithResult returns in the UpgradeResult.
 */
package kd.taxc.tccit.formplugin.upgrade;

import com.google.common.collect.Lists;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.CodeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description:企业所得税草稿数据升级
 *
 */
public class YjAssetsUpgradePlugin extends AbstractUpgradeFormPlugin {

    /**
     * Handed to the base class through getLogger.
     */
    private static final Log LOGGER = LogFactory.getLog(YjAssetsUpgradePlugin.class);
    private static final String LOGO_INFO = "upgrade data success!";
    private static final String ENTITY = "tccit_assert_acce_total"; // 草稿表
    private static final String DEPRECIATION_DETAIL_ENTITY = "tccit_depreciation_detail"; // 草稿-存储信息表
    private static final String A200000_SBB_ENTITY = "tccit_qysds_ext_dyn3"; // A200000 报表(折旧和递延所得数据)
    private static final String A201020_SBB_ENTITY = "tccit_qysds_gdzczjyhmx";// a201020 报表(固定资产一般性税收优惠明细表)
    private static final String ADJUST_DETAIL = "tccit_adjust_detail"; // 草稿调整表结果表

    // a201020 分录
    private static final String A201020_DYN = "tccit_qysds_a201020_dyn";
    private static final String A201020_DYN1 = "tccit_qysds_a201020_dyn1";
    private static final String A201020_DYN2 = "tccit_qysds_a201020_dyn2";
    /**
     * These four codes are matched against the form's "updatetype" value in upgradeData to choose
     * the upgrade path.
     */
    private static final String DRAFT_TYPE = "1";
    private static final String A200000_SBB_TYPE = "2";
    private static final String A201020_SBB_TYPE = "3";
    private static final String A202000_SBB_TYPE = "4";
    /**
     * Entry types that limit which rows of the depreciation detail and adjustment tables the draft
     * upgrade loads.
     */
    private static final String[] ENTRYTYPES = {"depreciate", "origin", "normal", "quick"};
    /**
     * Fallback mapping used by getMappingNumber when a row's rule gives no depreciation type
     * number, for example "203" becomes "JSZJ1030".
     */
    private static final Map<String, String> DATA_MAPPER = new LinkedHashMap<>();
    /**
     * Old A201020 row numbers 1, 4 and 5 become rows 1, 2 and 3 of the first entry table; rows 2,
     * 3 and 6 to 11 go to the other two entry tables instead.
     */
    private static final Map<String, String> EWBLXH_MAP = new HashMap<>(16);
    /**
     * Name-to-id map that sets "item" on the rebuilt A201020 rows; because the field is static,
     * every instance of the plugin sees the map loaded last.
     */
    private static Map<String, Long> YEAR_ITEMS_MAP = new HashMap<>(16);
    /**
     * Name-to-id map that sets "item" on A200000 rows, shared in the same way as YEAR_ITEMS_MAP.
     */
    private static Map<String, Long> DISCOUNT_ITEMS_MAP = new HashMap<>(16);

    static {
        DATA_MAPPER.put("101", "JSZJ0010");
        DATA_MAPPER.put("102", "JSZJ0020");
        DATA_MAPPER.put("103", "JSZJ0030");
        DATA_MAPPER.put("104", "JSZJ0040");
        DATA_MAPPER.put("201", "JSZJ1010");
        DATA_MAPPER.put("202", "JSZJ1020");
        DATA_MAPPER.put("203", "JSZJ1030");
        DATA_MAPPER.put("204", "JSZJ1040");

        EWBLXH_MAP.put("1", "1");
        EWBLXH_MAP.put("4", "2");
        EWBLXH_MAP.put("5", "3");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Both maps are refreshed whenever new form data is created, so the upgrade reads them as
        // they stood then; names missing from them later resolve to 0L.
        YEAR_ITEMS_MAP = getYearItem();
        DISCOUNT_ITEMS_MAP = getDiscountItem();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Changing the upgrade type clears the SQL text shown in the "ksqltext" editor; changes to
        // other properties leave it as it is.
        CodeEdit codeSQLshow = this.getView().getControl("ksqltext");
        if ("updatetype".equals(name)) {
            codeSQLshow.setText("");
        }
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // A blank value stops the run before any data is touched and returns a failed result with
        // a localized prompt.
        String updatetype = (String) this.getModel().getValue("updatetype");
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = LOGO_INFO;
        String info = LOGO_INFO;
        printLog("Upgrade data start!");
        try {
            if (StringUtil.isNotBlank(updatetype)) {
                upgradeData(updatetype);
            } else {
                success = false;
                log = ResManager.loadKDString("请先选中升级类型", "YjAssetsUpgradePlugin_0", "taxc-tccit", new Object[0]);
                info = log;
            }
        } catch (Exception e) {
            success = false;
            log = e.getMessage();
            info = log;
        }
        printLog("Upgrade data finish!");
        // The result log carries every line printed through printLog in this run, not only the
        // final message.
        result.setLog(this.logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    /**
     * 升级逻辑
     *
     * @param updatetype
     */
    private void upgradeData(String updatetype) {
        // An updatetype outside "1" to "4" matches no branch, so nothing is changed and the run
        // still reports success.
        if (DRAFT_TYPE.equals(updatetype)) {
            updateDraft();
        } else if (A200000_SBB_TYPE.equals(updatetype)) {
            updateA200000Sbb();
        } else if (A201020_SBB_TYPE.equals(updatetype)) {
            updateA201020Sbb();
        } else if (A202000_SBB_TYPE.equals(updatetype)) {
            updateA202000Sbb();
        }
    }

    private void updateA200000Sbb() {
        // Only rows that have both a report id and an item name are loaded, so the trim below
        // always has a name to work on.
        DynamicObject[] sbbDatas = BusinessDataServiceHelper.load(A200000_SBB_ENTITY,
                "item,itemname",
                new QFilter[]{new QFilter("sbbid", "is not null", null)
                        .and(new QFilter("itemname", "is not null", null))});
        if (sbbDatas == null || sbbDatas.length <= 0) {
            return;
        }
        for (DynamicObject sbbData : sbbDatas) {
            // The trimmed name is looked up in DISCOUNT_ITEMS_MAP; for example " X " is looked up
            // as "X", and a name with no match sets item to 0L.
            sbbData.set("item", DISCOUNT_ITEMS_MAP.getOrDefault(sbbData.getString("itemname").trim(), 0L));
        }
        SaveServiceHelper.save(sbbDatas);
    }

    private void updateA201020Sbb() {
        printLog("Upgrade sbb start!");

        String selectProperties = "sbbid,ewblxh,ewblname,zcyz,zzzjje,azssybgdjsdzjje,xsjszjyhjsdzjje,nstjje,xsjszjyhje";
        // Loads every A201020 row numbered 1 to 11, across all reports at once.
        DynamicObject[] sbbDatas = BusinessDataServiceHelper.load(A201020_SBB_ENTITY,
                selectProperties,
                new QFilter[]{new QFilter("ewblxh", "in", Lists.newArrayList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"))});
        if (sbbDatas != null && sbbDatas.length > 0) {
            // Rows with an empty report id or the id "0" belong to no report and are dropped.
            List<DynamicObject> objectList = Arrays.stream(sbbDatas)
                    .filter(s -> StringUtils.isNotEmpty(s.getString("sbbid")) && !"0".equals(s.getString("sbbid")))
                    .collect(Collectors.toList());
            // Grouping by report id lets each report be rebuilt on its own; groupingBy keeps the
            // load order inside each group, and that order decides the new row numbers in the
            // second and third entry tables.
            Map<String, List<DynamicObject>> listMap = objectList.stream().collect(Collectors.groupingBy(s -> s.getString("sbbid")));
            printLog("sbb data size:" + listMap.size());
            listMap.forEach((k, v) -> {
                // Deleting first means running the upgrade again replaces the entry rows of each
                // report instead of adding a second copy.
                clearDynData(k);
                addA201020Dyn(k, v);
                addA201020Dyn1(k, v);
                addA201020Dyn2(k, v);
                printLog("update data sbbid===>" + k);
            });
        }
        printLog("Upgrade sbb end!");
    }

    /**
     * 清空数据
     *
     * @param sbbid
     */
    private void clearDynData(String sbbid) {
        // One filter on the report id removes that report's rows from all three entry tables.
        QFilter[] sbbidFilter = {new QFilter("sbbid", "=", sbbid)};
        DeleteServiceHelper.delete(A201020_DYN, sbbidFilter);
        DeleteServiceHelper.delete(A201020_DYN1, sbbidFilter);
        DeleteServiceHelper.delete(A201020_DYN2, sbbidFilter);
    }

    private void updateA202000Sbb() {
    }


    /**
     * 添加编辑表数据 a201020_dyn
     *
     * @param sbbid 申报表ID
     * @param datas dyn 数据
     */
    private void addA201020Dyn(String sbbid, List<DynamicObject> datas) {
        List<DynamicObject> sum = new ArrayList<>(16);
        // Keeps only rows whose old number is a key of EWBLXH_MAP; a report with none of them gets
        // no rows in this table.
        List<DynamicObject> details = datas.stream().filter(s -> EWBLXH_MAP.containsKey(s.getString("ewblxh"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(details)) {
            return;
        }
        for (DynamicObject detail : details) {
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(A201020_DYN);
            dyn.set("sbbid", sbbid);
            // The old number is replaced by its new number, so old row 4 is saved as row 2.
            dyn.set("ewblxh", EWBLXH_MAP.get(detail.getString("ewblxh")));
            dyn.set("zcyz", detail.get("zcyz"));
            dyn.set("zzzjje", detail.get("zzzjje"));
            dyn.set("azssybgdjsdzjje", detail.get("azssybgdjsdzjje"));
            dyn.set("xsjszjyhjsdzjje", detail.get("xsjszjyhjsdzjje"));
            dyn.set("xsjszjyhje", detail.get("xsjszjyhje"));
            dyn.set("nstjje", detail.get("nstjje"));
            sum.add(dyn);
        }
        if (!CollectionUtils.isEmpty(sum)) {
            SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        }
    }

    private void addA201020Dyn1(String sbbid, List<DynamicObject> datas) {
        List<DynamicObject> sum = new ArrayList<>(16);
        // Old rows 2, 3, 6 and 7 go to the second entry table and are renumbered in load order; if
        // only rows 3 and 7 exist, they become ewblxh "1" and "2" with rownumber "1.1" and "1.2".
        List<DynamicObject> details = datas.stream().filter(s -> Lists.newArrayList("2", "3", "6", "7").contains(s.getString("ewblxh"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(details)) {
            return;
        }
        int index = 1;
        for (DynamicObject detail : details) {
            DynamicObject dyn1 = BusinessDataServiceHelper.newDynamicObject(A201020_DYN1);
            dyn1.set("sbbid", sbbid);
            dyn1.set("ewblxh", String.valueOf(index));
            dyn1.set("rownumber", "1." + index);
            // The item is found by the trimmed row name in YEAR_ITEMS_MAP, and a name that is not
            // found sets 0L.
            dyn1.set("item", YEAR_ITEMS_MAP.getOrDefault(detail.getString("ewblname").trim(), 0L));
            dyn1.set("zcyz", detail.get("zcyz"));
            dyn1.set("zzzjje", detail.get("zzzjje"));
            dyn1.set("azssybgdjsdzjje", detail.get("azssybgdjsdzjje"));
            dyn1.set("xsjszjyhjsdzjje", detail.get("xsjszjyhjsdzjje"));
            dyn1.set("xsjszjyhje", detail.get("xsjszjyhje"));
            dyn1.set("nstjje", detail.get("nstjje"));
            sum.add(dyn1);
            index++;
        }
        if (!CollectionUtils.isEmpty(sum)) {
            SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        }
    }

    private void addA201020Dyn2(String sbbid, List<DynamicObject> datas) {
        List<DynamicObject> sum = new ArrayList<>(16);
        // Old rows 8 to 11 go to the third entry table with the same numbering, but rownumber
        // takes the prefix "2.", so the first row is "2.1".
        List<DynamicObject> details = datas.stream().filter(s -> Lists.newArrayList("8", "9", "10", "11").contains(s.getString("ewblxh"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(details)) {
            return;
        }
        int index = 1;
        for (DynamicObject detail : details) {
            DynamicObject dyn2 = BusinessDataServiceHelper.newDynamicObject(A201020_DYN2);
            dyn2.set("sbbid", sbbid);
            dyn2.set("ewblxh", String.valueOf(index));
            dyn2.set("rownumber", "2." + index);
            dyn2.set("item", YEAR_ITEMS_MAP.getOrDefault(detail.getString("ewblname").trim(), 0L));
            dyn2.set("zcyz", detail.get("zcyz"));
            dyn2.set("zzzjje", detail.get("zzzjje"));
            dyn2.set("azssybgdjsdzjje", detail.get("azssybgdjsdzjje"));
            dyn2.set("xsjszjyhjsdzjje", detail.get("xsjszjyhjsdzjje"));
            dyn2.set("xsjszjyhje", detail.get("xsjszjyhje"));
            dyn2.set("nstjje", detail.get("nstjje"));
            sum.add(dyn2);
            index++;
        }
        if (!CollectionUtils.isEmpty(sum)) {
            SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        }
    }


    /**
     * 升级草稿数据
     * tccit_assert_acce_total 草稿主表
     * tccit_depreciation_detail 存储信息草稿明细表
     * tccit_adjust_detail 草稿调整结果表
     */
    private void updateDraft() {
        printLog("Upgrade draft start!");
        printLog("=======================================the first part=======================================");
        // 草稿存储信息
        DynamicObject[] detailDatas = BusinessDataServiceHelper.load(DEPRECIATION_DETAIL_ENTITY,
                "ruleid,itemnumber",
                new QFilter[]{new QFilter("entrytype", "in", ENTRYTYPES)
                        .and(new QFilter("itemnumber", "not like", "JSZJ%"))});
        if (detailDatas != null && detailDatas.length > 0) {
            Arrays.stream(detailDatas).forEach(s -> {
                // The new number comes from the depreciation type number of the referenced rule;
                // if the rule, its type or that number is null, the Optional is empty and
                // getMappingNumber converts the old item number instead.
                String newNumber = Optional.ofNullable(s.getDynamicObject("ruleid")).map(r -> {
                            return Optional.ofNullable(r.getDynamicObject("depreciatetype")).map(d -> d.getString("number"))
                                    .orElseGet(() -> getMappingNumber(s.getString("itemnumber")));
                        }
                ).orElseGet(() -> getMappingNumber(s.getString("itemnumber")));
                printLog("itemnumber：" + s.getString("itemnumber") + "===> newNumber：" + newNumber);
                s.set("itemnumber", newNumber);
            });
            // All changed rows are saved in one call after the loop.
            SaveServiceHelper.save(detailDatas);
        }
        printLog("=======================================the second part=======================================");
        // Second part: the draft main table gets the same conversion, using its "rule" reference
        // and the "ewblxh" field in place of ruleid and itemnumber.
        DynamicObject[] draftDatas = BusinessDataServiceHelper.load(ENTITY,
                "rule,ewblxh,ewblname",
                new QFilter[]{new QFilter("ewblxh", "not like", "JSZJ%")});
        if (draftDatas != null && draftDatas.length > 0) {
            Arrays.stream(draftDatas).forEach(s -> {
                String newEwblxh = Optional.ofNullable(s.getDynamicObject("rule")).map(r -> {
                    return Optional.ofNullable(r.getDynamicObject("depreciatetype")).map(d -> d.getString("number"))
                            .orElseGet(() -> getMappingNumber(s.getString("ewblxh")));
                }).orElseGet(() -> getMappingNumber(s.getString("ewblxh")));
                printLog("ewblxh：" + s.getString("ewblxh") + "===> newEwblxh：" + newEwblxh);
                s.set("ewblxh", newEwblxh);
            });
            SaveServiceHelper.save(draftDatas);
        }

        // 草稿调整表
        printLog("=======================================the third part=======================================");
        // Third part: adjustment rows are filtered as in the first part, but each rule is fetched
        // by its id from "tccit_depreciate_rule" with loadSingle.
        DynamicObject[] adjustDetails = BusinessDataServiceHelper.load(ADJUST_DETAIL,
                "ruleid,itemnumber",
                new QFilter[]{new QFilter("entrytype", "in", ENTRYTYPES)
                        .and(new QFilter("itemnumber", "not like", "JSZJ%"))});
        if (adjustDetails != null && adjustDetails.length > 0) {
            Arrays.stream(adjustDetails).forEach(s -> {
                String itemnumber = s.getString("itemnumber");
                // 判断是否是后缀为_的情况
                if (itemnumber.endsWith("_")) {
                    String mappingNumber = Optional.ofNullable(BusinessDataServiceHelper.loadSingle(s.get("ruleid"), "tccit_depreciate_rule")).map(r -> {
                        return Optional.ofNullable(r.getDynamicObject("depreciatetype")).map(d -> d.getString("number") + "_")
                                .orElseGet(() -> getMappingNumber(itemnumber));
                    }).orElseGet(() -> getMappingNumber(itemnumber));
                    printLog("itemnumber：" + s.getString("itemnumber") + "===> newNumber：" + mappingNumber);
                    s.set("itemnumber", mappingNumber);
                } else {
                    // Rows without the underscore are converted in the same way as in the first
                    // two parts.
                    Optional<String> rule = Optional.ofNullable(BusinessDataServiceHelper.loadSingle(s.get("ruleid"), "tccit_depreciate_rule"))

                            .map(r -> {
                                        return Optional.ofNullable(r.getDynamicObject("depreciatetype"))
                                                .map(d -> d.getString("number"))
                                                .orElseGet(() -> getMappingNumber(itemnumber));
                                    }
                            );
                    String newNumber = rule.orElseGet(() -> getMappingNumber(itemnumber));
                    printLog("itemnumber：" + s.getString("itemnumber") + "===> newNumber：" + newNumber);
                    s.set("itemnumber", newNumber);
                }
            });
            SaveServiceHelper.save(adjustDetails);
        }
        printLog("Upgrade draft end!");
    }

    /**
     * A known code is mapped directly; otherwise a code ending in "_" has all its underscores
     * removed, is mapped again, and gets one "_" added back, so "201_" gives "JSZJ1010_"; any
     * other unknown code is logged and returned unchanged.
     */
    private String getMappingNumber(String itemNumber) {
        if (!DATA_MAPPER.containsKey(itemNumber)) {
            if (itemNumber.endsWith("_")) {
                return getMappingNumber(itemNumber.replace("_", "")) + "_";
            } else {
                printLog("number not exists!" + itemNumber);
                return itemNumber;
            }
        }
        return DATA_MAPPER.get(itemNumber);
    }


    @Override
    protected IUpgradeService getService() {
        // The base class runs the upgrade on this plugin, so beforeExecuteSqlWithResult is its
        // entry point.
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    private String getNow() {
        // The pattern "hh" prints the hour of a 12-hour clock.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm:ss");
        LocalDateTime localDateTime = LocalDateTime.now();
        return localDateTime.format(formatter);
    }

    private void printLog(String message) {
        // Every message is stamped with the current time and a tab before it goes into the
        // buffered log.
        addLog(INFO, getNow() + ":\t" + message);
    }

    private static Map<String, Long> getYearItem() {
        // Loads year items of template "qysdsyj" and type "acce" into a name-to-id map; when two
        // items share a name the first id is kept, and when none are found an empty map is
        // returned.
        QFilter q1 = new QFilter("template", "=", "qysdsyj");
        QFilter q2 = new QFilter("type", "=", "acce");
        DynamicObject[] yearitemsTrees = BusinessDataServiceHelper.load("tpo_yearitems_tree", "id,name,number", new QFilter[]{q1, q2});
        if (yearitemsTrees != null && yearitemsTrees.length > 0) {
            return Arrays.stream(yearitemsTrees).collect(Collectors.toMap(k -> k.getString("name"), v -> v.getLong("id"), (k1, k2) -> k1));
        }
        return new HashMap<>(16);
    }

    private static Map<String, Long> getDiscountItem() {
        QFilter q1 = new QFilter("template", "=", "qysdsyj");
        QFilter q2 = new QFilter("type", "=", "yhxm");
        // Loads discount items of template "qysdsyj" and type "yhxm" in the same way, keeping the
        // first id for a repeated name.
        DynamicObject[] discountTrees = BusinessDataServiceHelper.load("tpo_discount_tree", "id,name,number", new QFilter[]{q1, q2});
        if (discountTrees != null && discountTrees.length > 0) {
            return Arrays.stream(discountTrees).collect(Collectors.toMap(s -> s.getString("name"), s -> s.getLong("id"), (k1, k2) -> k1));
        }
        return new HashMap<>(16);
    }
}
