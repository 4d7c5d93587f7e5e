/*
 * Validates and completes imported bills of R&D expense deduction data before they are saved.
 * beforeSave checks each bill's org, year and declare type, the codes that declare type needs,
 * whether matching data already exists when the import does not override, and the item rows of
 * each expense entry. recombine fills every entry out to its full set of numbered rows, computes
 * subtotals, the summary entry and the deduction-calculation rows, then copies each row amount
 * into a flat field on the bill. Both methods log a failed bill against its start row and drop it
 * through the list's iterator, so only passing bills go on. The summary and calculation steps rely
 * on entries being handled in the listed order and on rows being sorted by numeric item code.
 */
package kd.taxc.tccit.formplugin.importdata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.business.taxbook.DevelopJjkcService;
import kd.taxc.tccit.common.enums.DevJjkcAmtMapEnum;
import kd.taxc.tccit.common.enums.DevJjkcEntryTypeEnum;

/**
 * description: 研发费用加计扣除导入插件
 */
public class DevelopJjkcEditImportPlugin extends AbstractBatchImportPlugin {
    private static final Log LOGGER = LogFactory.getLog(DevelopJjkcEditImportPlugin.class);
    public static final String BY_SEASONAL = "1";
    public static final String BY_YEAR = "2";
    /**
     * Accepted codes: declaretype must be DEDUCTION_TYPE_1 or DEDUCTION_TYPE_2, and for
     * declaretype "2" deductiontype must be one of all three.
     */
    public static final String DEDUCTION_TYPE_1 = "1";
    public static final String DEDUCTION_TYPE_2 = "2";
    public static final String DEDUCTION_TYPE_3 = "3";
    /**
     * Maps the item codes "1" to "7" of the summary (ZZYFHZ) entry to the entry whose to-sum row
     * supplies that summary row's amount; code "8" has no entry here because recombine fills it
     * with the running total of the other seven.
     */
    private static final Map<String, DevJjkcEntryTypeEnum> SUM_MAPPING = new HashMap<String, DevJjkcEntryTypeEnum>() {{
        put("1", DevJjkcEntryTypeEnum.RGRYFY_ENTITY);
        put("2", DevJjkcEntryTypeEnum.ZJTRFY_ENTITY);
        put("3", DevJjkcEntryTypeEnum.ZJFY_ENTITY);
        put("4", DevJjkcEntryTypeEnum.WXZCTXFY_ENTITY);
        put("5", DevJjkcEntryTypeEnum.XCPSJFY_ENTITY);
        put("6", DevJjkcEntryTypeEnum.QTXGFY_ENTITY);
        put("7", DevJjkcEntryTypeEnum.XETZHFY_ENTITY);
    }};

    protected boolean isForceBatch() {
        return true;
    }

    /**
     * Default key of org, year and declaretype, comma-separated; the existence check in beforeSave
     * also passes deductiontype.
     */
    public String getDefaultKeyFields() {
        return "org,year,declaretype";
    }

    /**
     * Checks each bill in a fixed order and stops at its first failure, so a bill gets at most one
     * rejection from this method. Declare type "1" is the prepayment case and "2" the annual
     * settlement case, as the messages state. Fields of the other declare type are cleared only
     * after all checks pass.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        Map<String, Object> currentOption = getCurrentOption();
        String importtype = (String) currentOption.get("importtype");

        // An explicit iterator lets failing bills be removed while looping; every failure path
        // removes once and continues, because a second remove on the same element throws
        // IllegalStateException.
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            ImportBillData billdata = it.next();
            // Start row of the bill in the import file; every failure of this bill is logged
            // against it, except the per-row amount errors and the row 3 vs row 2 check.
            int index = billdata.getStartIndex();

            // Code-to-text maps for each entry's item type combo; checkEntity uses them to name
            // item codes in its messages.
            Map<String, String> allProperties = getAllProperties(billdata);
            Map<String, String> rgryfyitemComboItemMap = getComboItemMap(billdata, "rgryfyitemtype");
            Map<String, String> zjtrfyitemComboItemMap = getComboItemMap(billdata, "zjtrfyitemtype");
            Map<String, String> zjfyitemComboItemMap = getComboItemMap(billdata, "zjfyitemtype");
            Map<String, String> wxzctxfyitemComboItemMap = getComboItemMap(billdata, "wxzctxfyitemtype");
            Map<String, String> xcpsjfyitemComboItemMap = getComboItemMap(billdata, "xcpsjfyitemtype");
            Map<String, String> qtxgfyitemComboItemMap = getComboItemMap(billdata, "qtxgfyitemtype");
            Map<String, String> xetzhfyitemComboItemMap = getComboItemMap(billdata, "xetzhfyitemtype");
            Map<String, String> wtyfxmmxitemComboItemMap = getComboItemMap(billdata, "wtyfxmmxitemtype");
            Map<String, String> yffyjjkcjejsitemComboItemMap = getComboItemMap(billdata, "yffyjjkcjejsitemtype");

            try {
                JSONObject data = billdata.getData();
                // A missing org object or a missing number both end in the KDBizException, which
                // the catch below logs and turns into a rejection.
                String orgNumebr = Optional.ofNullable((JSONObject) data.get("org")).map(s -> s.getString("number")).orElseThrow(() -> new KDBizException("org number can not empty!"));
                DataResultVo dataResultVo = checkOrg(orgNumebr, "tccit_develop_jjkc", "47156aff000000ac");
                if (!dataResultVo.getSuccess()) {
                    logger.log(index, dataResultVo.getMessage()).fail();
                    it.remove();
                    continue;
                }
                // Both the parsed year and the raw year text are passed, so the check can report
                // on what was typed.
                DataResultVo dataResultVo1 = validDate(data.getString("year"), allProperties.get("year"), index);
                if (!dataResultVo1.getSuccess()) {
                    logger.log(index, dataResultVo1.getMessage()).fail();
                    it.remove();
                    continue;
                }
                String declaretype = data.getString("declaretype");
                if (!Lists.newArrayList(DEDUCTION_TYPE_1, DEDUCTION_TYPE_2).contains(declaretype)) {
                    logger.log(index, ResManager.loadKDString("申报类型异常，请重新检查", "DevelopJjkcEditImportPlugin_0", "taxc-tccit", new Object[0])).fail();
                    it.remove();
                    continue;
                }
                String deductiontype = data.getString("deductiontype");
                // Deduction type is only checked for annual settlement; for prepayment it is
                // cleared before saving.
                if ("2".equals(declaretype)) {
                    if (!Lists.newArrayList(DEDUCTION_TYPE_1, DEDUCTION_TYPE_2, DEDUCTION_TYPE_3).contains(deductiontype)) {
                        logger.log(index, ResManager.loadKDString("当前申报类型为汇算清缴，研发费用加计扣除类型（汇算清缴）输入不符合规范，请修改", "DevelopJjkcEditImportPlugin_1", "taxc-tccit", new Object[0])).fail();
                        it.remove();
                        continue;
                    }
                }
                String jjkcbljjsff = Optional.ofNullable((JSONObject) data.get("jjkcbljjsff")).map(s -> s.getString("number")).orElseGet(() -> null);
                // Normalised to the first day of its year; the method lookup, existence check and
                // discount lookup all use this date.
                Date year = DateUtils.getFirstDateOfYear(data.getDate("year"));
                List<String> jjkcbljjsffTypes = DevelopJjkcService.queryjjkcMethod(year);
                // The bill's method code must be one of the codes returned for that year; a
                // missing code (null) fails this check.
                if ("2".equals(declaretype)) {
                if (!jjkcbljjsffTypes.contains(jjkcbljjsff)) {
                    logger.log(index, ResManager.loadKDString("当前申报类型为汇算清缴，【加计扣除比例及计算方法.编码】输入不符合规范，请修改", "DevelopJjkcEditImportPlugin_2", "taxc-tccit", new Object[0])).fail();
                    it.remove();
                    continue;
                }
                }
                String yjdeductiontype = Optional.ofNullable((JSONObject) data.get("yjdeductiontype")).map(s -> s.getString("number")).orElseGet(() -> null);
                // Prepayment bills must carry one of the six listed deduction codes.
                if ("1".equals(declaretype)) {
                    if (!Lists.newArrayList("JJKC011", "JJKC012", "JJKC013", "JJKC021", "JJKC022", "JJKC023")
                            .contains(yjdeductiontype)) {
                        logger.log(index, ResManager.loadKDString("当前申报类型为预缴，研发费用加计扣除类型（预缴）输入不符合规范，请修改", "DevelopJjkcEditImportPlugin_3", "taxc-tccit", new Object[0])).fail();
                        it.remove();
                        continue;
                    }

                    // A code that is valid in form but has no discount tree node for that year is
                    // rejected here.
                    Long discountId = getDiscountId(DateUtils.getFirstDateOfYear(year), yjdeductiontype);
                    if (discountId == null) {
                        logger.log(index, ResManager.loadKDString("对应申报年度的预缴扣除类型不存在，请检查", "DevelopJjkcEditImportPlugin_4", "taxc-tccit", new Object[0])).fail();
                        it.remove();
                        continue;
                    }
                    // The looked-up id is written into the bill's own yjdeductiontype object so
                    // the saved reference points at that node.
                    JSONObject yjdeductiontypeObj = (JSONObject) data.get("yjdeductiontype");
                    yjdeductiontypeObj.put("id", discountId);
                }

                String ismanufacturerate = data.getString("ismanufacturerate");
                if ("1".equals(declaretype)) {
                if (!Lists.newArrayList("0", "1").contains(ismanufacturerate)) {
                    logger.log(index, ResManager.loadKDString("当申报类型为预缴时，适用100%加计扣除请选择：是或否", "DevelopJjkcEditImportPlugin_5", "taxc-tccit", new Object[0])).fail();
                    it.remove();
                    continue;
                }
                }
                // Only the import types override and overridenew may replace existing data; any
                // other type fails when a match exists.
                boolean isUpdate = Lists.newArrayList("override", "overridenew").contains(importtype);
                boolean exists = DevelopJjkcService.isExists(orgNumebr, year, declaretype, deductiontype);
                if (!isUpdate && exists) {
                    // The message depends on the incoming deduction type: codes "1" and "2" get
                    // the first text, any other value gets the second.
                    if ("1".equals(deductiontype) || "2".equals(deductiontype)) {

                        logger.log(index, ResManager.loadKDString("已存在【开发新技术、新产品、新工艺发生的研究开发费用加计扣除】或【科技型中小企业开发新技术、新产品、新工艺发生的研究开发费用加计扣除】的数据，当前研发费用加计扣除类型无法引入", "DevelopJjkcEditImportPlugin_6", "taxc-tccit", new Object[0])).fail();

                    } else {

                        logger.log(index, ResManager.loadKDString("已存在【企业为获得创新性、创意性、突破性的产品进行创意设计活动而发生的相关费用加计扣除】，当前研发费用加计扣除类型无法保存", "DevelopJjkcEditImportPlugin_7", "taxc-tccit", new Object[0])).fail();

                    }
                    it.remove();
                    continue;
                }
                // checkEntity returns true only after it has already logged and removed the bill,
                // so the caller just continues. Each call passes the item codes that must be
                // present in that entry.
                if (checkEntity(DevJjkcEntryTypeEnum.RGRYFY_ENTITY.getEntryName(),
                        DevJjkcEntryTypeEnum.RGRYFY_ENTITY.getItemTypeField(),
                        Lists.newArrayList("1", "2", "3"),
                        DevJjkcEntryTypeEnum.RGRYFY_ENTITY.getAmountField(), logger, it, index, rgryfyitemComboItemMap, data)) {
                    continue;
                }
                if (checkEntity(DevJjkcEntryTypeEnum.ZJTRFY_ENTITY.getEntryName(),
                        DevJjkcEntryTypeEnum.ZJTRFY_ENTITY.getItemTypeField(),
                        Lists.newArrayList("1", "2", "3", "4", "5", "6", "7", "8"),
                        DevJjkcEntryTypeEnum.ZJTRFY_ENTITY.getAmountField(), logger, it, index, zjtrfyitemComboItemMap, data)) {
                    continue;
                }
                if (checkEntity(DevJjkcEntryTypeEnum.ZJFY_ENTITY.getEntryName(),
                        DevJjkcEntryTypeEnum.ZJFY_ENTITY.getItemTypeField(),
                        Lists.newArrayList("1", "2"),
                        DevJjkcEntryTypeEnum.ZJFY_ENTITY.getAmountField(), logger, it, index, zjfyitemComboItemMap, data)) {
                    continue;
                }
                if (checkEntity(DevJjkcEntryTypeEnum.WXZCTXFY_ENTITY.getEntryName(),
                        DevJjkcEntryTypeEnum.WXZCTXFY_ENTITY.getItemTypeField(),
                        Lists.newArrayList("1", "2", "3"),
                        DevJjkcEntryTypeEnum.WXZCTXFY_ENTITY.getAmountField(), logger, it, index, wxzctxfyitemComboItemMap, data)) {
                    continue;
                }
                if (checkEntity(DevJjkcEntryTypeEnum.XCPSJFY_ENTITY.getEntryName(),
                        DevJjkcEntryTypeEnum.XCPSJFY_ENTITY.getItemTypeField(),
                        Lists.newArrayList("1", "2", "3", "4"),
                        DevJjkcEntryTypeEnum.XCPSJFY_ENTITY.getAmountField(), logger, it, index, xcpsjfyitemComboItemMap, data)) {
                    continue;
                }

                if (checkEntity(DevJjkcEntryTypeEnum.QTXGFY_ENTITY.getEntryName(),
                        DevJjkcEntryTypeEnum.QTXGFY_ENTITY.getItemTypeField(),
                        Lists.newArrayList("1", "2", "3", "4", "5"),
                        DevJjkcEntryTypeEnum.QTXGFY_ENTITY.getAmountField(), logger, it, index, qtxgfyitemComboItemMap, data)) {
                    continue;
                }
                if (checkEntity(DevJjkcEntryTypeEnum.XETZHFY_ENTITY.getEntryName(),
                        DevJjkcEntryTypeEnum.XETZHFY_ENTITY.getItemTypeField(),
                        Lists.newArrayList("1"),
                        DevJjkcEntryTypeEnum.XETZHFY_ENTITY.getAmountField(), logger, it, index, xetzhfyitemComboItemMap, data)) {
                    continue;
                }

                if (checkEntity(DevJjkcEntryTypeEnum.WTYFXMMX_ENTITY.getEntryName(),
                        DevJjkcEntryTypeEnum.WTYFXMMX_ENTITY.getItemTypeField(),
                        Lists.newArrayList("1", "2", "3", "4"),
                        DevJjkcEntryTypeEnum.WTYFXMMX_ENTITY.getAmountField(), logger, it, index, wtyfxmmxitemComboItemMap, data)) {
                    continue;
                }

                // Years before the date parsed here require eleven calculation rows, including 12,
                // 13, 16 and 17; later years require seven and drop those four.
                if (year.before(DateUtils.stringToDate("2023-01-01"))) {
                    if (checkEntity(DevJjkcEntryTypeEnum.YFFYJJKCJEJS_ENTITY.getEntryName(),
                            DevJjkcEntryTypeEnum.YFFYJJKCJEJS_ENTITY.getItemTypeField(),
                            Lists.newArrayList("2", "3", "4", "5", "7", "9", "10", "12", "13", "16", "17"),
                            DevJjkcEntryTypeEnum.YFFYJJKCJEJS_ENTITY.getAmountField(), logger, it, index, yffyjjkcjejsitemComboItemMap, data)) {
                        continue;
                    }
                } else {
                    if (checkEntity(DevJjkcEntryTypeEnum.YFFYJJKCJEJS_ENTITY.getEntryName(),
                            DevJjkcEntryTypeEnum.YFFYJJKCJEJS_ENTITY.getItemTypeField(),
                            Lists.newArrayList("2", "3", "4", "5", "7", "9", "10"),
                            DevJjkcEntryTypeEnum.YFFYJJKCJEJS_ENTITY.getAmountField(), logger, it, index, yffyjjkcjejsitemComboItemMap, data)) {
                        continue;
                    }
                    // Rows 12, 13, 16 and 17 are removed after validation; recombine's
                    // completesItems adds back any missing code up to the entry's row count as a
                    // zero row.
                    JSONArray entitys = data.getJSONArray(DevJjkcEntryTypeEnum.YFFYJJKCJEJS_ENTITY.getEntryName());
                    ArrayList<String> excludes = Lists.newArrayList("12", "13", "16", "17");
                    if (entitys != null) entitys.removeIf(s -> excludes.contains(((JSONObject) s).getString(DevJjkcEntryTypeEnum.YFFYJJKCJEJS_ENTITY.getItemTypeField())));
                }

                // Row 3 of the commissioned-R&D entry may not exceed row 2; a missing row counts
                // as zero. For example, row 2 = 100 and row 3 = 120 rejects the bill, while row 3
                // absent passes. The error is logged at index + 2.
                JSONArray wtyfxmmxentity = data.getJSONArray("wtyfxmmxentity");
                if (wtyfxmmxentity != null) {
                    BigDecimal row3 = wtyfxmmxentity.stream()
                            .filter(s -> ((JSONObject) s).getString("wtyfxmmxitemtype").equals("3"))
                            .map(s -> ((JSONObject) s).getBigDecimal("wtyfxmmxamount")).findFirst().orElseGet(() -> BigDecimal.ZERO);
                    BigDecimal row2 = wtyfxmmxentity.stream()
                            .filter(s -> ((JSONObject) s).getString("wtyfxmmxitemtype").equals("2"))
                            .map(s -> ((JSONObject) s).getBigDecimal("wtyfxmmxamount")).findFirst().orElseGet(() -> BigDecimal.ZERO);
                    if (row3.compareTo(row2) > 0) {
                        logger.log(index + 2, ResManager.loadKDString("该金额应小于等于【委托境外机构进行研发活动发生的费用】",
                                "DevelopJjkcEditImportPlugin_8", "taxc-tccit", new Object[0])).fail();
                        it.remove();
                        continue;
                    }
                }

                // Only the fields of the chosen declare type are kept, so a prepayment bill saves
                // no annual settlement codes and vice versa.
                if ("1".equals(declaretype)) {
                    data.put("deductiontype", null);
                    data.put("jjkcbljjsff", null);
                }
                if ("2".equals(declaretype)) {
                    data.put("yjdeductiontype", null);
                    data.put("ismanufacturerate", null);
                }
                // Last check on this path, so a true result removes the bill without a later
                // remove on the same element.
                boolean hasMaxValue = hasMaxValue(billdata, logger, "1");
                if (hasMaxValue) {
                    it.remove();
                }
            } catch (Exception e) {
                // Any exception, including the org check's KDBizException or a
                // NullPointerException from a row without an item code, rejects only this bill and
                // the loop goes on.
                logger.log(index, e.getMessage()).fail();
                it.remove();
            }
        }
    }

    /**
     * Returns true when the bill was rejected and removed, false otherwise. An entry absent from
     * the data passes untouched. Checks run in order: duplicate item codes, required codes, then
     * non-negative numeric amounts; only the first failing stage is reported.
     */
    private boolean checkEntity(String entryentity, String itemType, List<String> mustInputs,
                                String amountField, ImportLogger logger, Iterator<ImportBillData> it, int index, Map<String, String> rgryfyitemComboItemMap, JSONObject data) {
        JSONArray entitys = data.getJSONArray(entryentity);
        if (entitys != null) {
            // Collectors.groupingBy throws on a null key, so a row without an item code raises an
            // exception that beforeSave's catch handles.
            Map<String, List<Object>> itemtypeMap = entitys.stream().collect(Collectors.groupingBy(s -> ((JSONObject) s).getString(itemType)));
            Set<String> itemtypekeys = itemtypeMap.entrySet().stream()
                    .filter(s -> s.getValue().size() > 1)
                    .map(s -> s.getKey())
                    .collect(Collectors.toSet());
            // Lists every duplicated code by its display text. For example, two rows with code "2"
            // produce one message naming item 2.
            if (itemtypekeys != null && itemtypekeys.size() > 0) {
                String msg = itemtypekeys.stream().map(s -> rgryfyitemComboItemMap.get(s)).collect(Collectors.joining(","));
                logger.log(index, String.format(ResManager.loadKDString("项目：【%s】重复，请检查", "DevelopJjkcEditImportPlugin_9", "taxc-tccit", new Object[0]), msg)).fail();
                it.remove();
                return true;
            }
            // On failure the message names all required codes, not only the missing ones. For
            // example, required [1, 2, 3] with {1, 3} present fails and lists all three.
            if (!itemtypeMap.keySet().containsAll(mustInputs)) {
                String msg = mustInputs.stream().map(s -> rgryfyitemComboItemMap.get(s)).collect(Collectors.joining(","));
                logger.log(index, String.format(ResManager.loadKDString("收入项目类型：%s为必录项，请检查", "DevelopJjkcEditImportPlugin_10", "taxc-tccit", new Object[0]), msg)).fail();
                it.remove();
                return true;
            }

            // tempindex moves one per row so each bad amount is logged at its own row: with index
            // 10, a bad third row is logged at 12.
            int tempindex = index;
            boolean flag = false;
            for (Object obj : entitys) {
                JSONObject jsonObj = (JSONObject) obj;
                // The calculation entry's amounts are not checked here; recombine overwrites rows
                // 1, 6, 8, 11, 14, 15 and 18 of it.
                if (!"yffyjjkcjejsentity".equals(entryentity)) {
                    // isNumeric is tested first, so getBigDecimal is only reached for numeric
                    // text.
                    if (!isNumeric(jsonObj.getString(amountField)) || jsonObj.getBigDecimal(amountField).compareTo(BigDecimal.ZERO) < 0) {
                        logger.log(tempindex, ResManager.loadKDString("金额列输入数值要大于等于0", "DevelopJjkcEditImportPlugin_11", "taxc-tccit", new Object[0])).fail();
                        flag = true;
                    }
                }
                tempindex += 1;
            }
            // All rows are scanned so every bad amount is logged, and the bill is removed once at
            // the end.
            if (flag) {
                it.remove();
                return flag;
            }
            return flag;
        }
        return false;
    }


    /**
     * Has no try/catch, unlike beforeSave. A bill that fails the row-1 check or hasMaxValue is
     * removed; all others get their flat amount fields filled.
     */
    @Override
    public void recombine(List<ImportBillData> rowdatas, ImportLogger logger) {
        Iterator<ImportBillData> it = rowdatas.iterator();
        rowLoop:
        while (it.hasNext()) {
            ImportBillData rowdata = it.next();
            int index = rowdata.getStartIndex();

            JSONObject data = rowdata.getData();
            Date year = DateUtils.getFirstDateOfYear(data.getDate("year"));
            // Written back so the saved year and the rate query below both use the first day of
            // the year.
            data.put("year", year);
            DevJjkcEntryTypeEnum[] values = DevJjkcEntryTypeEnum.values();
            for (DevJjkcEntryTypeEnum value : values) {
                JSONArray entity = data.getJSONArray(value.getEntryName());
                Function<String, JSONObject> rowFunction = t -> this.createRow(value.getItemTypeField(),
                        value.getAmountField(),
                        value.getTypeField(),
                        t,
                        BigDecimal.ZERO,
                        value.getEntryTypeValue());
                // The result must be stored back because completesItems returns a new sorted array
                // rather than sorting in place.
                data.put(value.getEntryName(), completesItems(entity, value.getItemTypeField(), value.getRowCount().intValue(), rowFunction));
            }

            // Order matters: the summary entry reads the to-sum rows of the entries before it, and
            // the calculation entry last reads entrySum8 built from the summary entry.
            List<DevJjkcEntryTypeEnum> needSums = Lists.newArrayList(
                    DevJjkcEntryTypeEnum.RGRYFY_ENTITY,
                    DevJjkcEntryTypeEnum.ZJTRFY_ENTITY,
                    DevJjkcEntryTypeEnum.ZJFY_ENTITY,
                    DevJjkcEntryTypeEnum.WXZCTXFY_ENTITY,
                    DevJjkcEntryTypeEnum.XCPSJFY_ENTITY,
                    DevJjkcEntryTypeEnum.QTXGFY_ENTITY,
                    DevJjkcEntryTypeEnum.WTYFXMMX_ENTITY,
                    DevJjkcEntryTypeEnum.ZZYFHZ_ENTITY,
                    DevJjkcEntryTypeEnum.YFFYJJKCJEJS_ENTITY);
            // entrySum8 accumulates summary rows 1 to 7 and becomes both summary row 8 and
            // calculation row 1.
            BigDecimal entrySum8 = BigDecimal.ZERO;
            BigDecimal row1 = BigDecimal.ZERO;
            for (DevJjkcEntryTypeEnum need : needSums) {
                String entryName = need.getEntryName();
                JSONArray jsonArray = data.getJSONArray(entryName);
                if (need != DevJjkcEntryTypeEnum.YFFYJJKCJEJS_ENTITY) {
                    if (need == DevJjkcEntryTypeEnum.ZZYFHZ_ENTITY) {
                        // Rows arrive sorted by numeric code, so row 8 is reached after rows 1 to
                        // 7 have been added to entrySum8. Summary code "7" maps to an entry not in
                        // needSums, so its to-sum row is read as imported or as a zero filler.
                        for (Object obj : jsonArray) {
                            JSONObject jsonObj = (JSONObject) obj;
                            String itemTypeValue = jsonObj.getString(need.getItemTypeField());
                            if (!"8".equals(itemTypeValue)) {
                                DevJjkcEntryTypeEnum devJjkcEntryTypeEnum = SUM_MAPPING.get(itemTypeValue);
                                BigDecimal entrySum = getEntrySum(devJjkcEntryTypeEnum.getToSumRow(), data.getJSONArray(devJjkcEntryTypeEnum.getEntryName()), devJjkcEntryTypeEnum.getItemTypeField(), devJjkcEntryTypeEnum.getAmountField());
                                jsonObj.put(need.getAmountField(), entrySum);
                                entrySum8 = entrySum8.add(entrySum);
                            } else {
                                jsonObj.put(need.getAmountField(), entrySum8);
                            }
                        }
                    } else {
                        // Generic subtotal: rows whose code is in the entry's sum rows are added
                        // and the total is written to each row carrying the to-sum code. For
                        // example, if the sum rows are 1 and 2 with 10 and 20, the to-sum row gets
                        // 30.
                        Predicate<JSONObject> predicate = s -> need.getSumRows().contains(s.getString(need.getItemTypeField()));
                        BigDecimal sum = jsonArray.stream()
                                .filter(s -> predicate.test((JSONObject) s))
                                .map(s -> ((JSONObject) s).getBigDecimal(need.getAmountField()))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        for (Object obj : jsonArray) {
                            JSONObject jsonObj = (JSONObject) obj;
                            if (jsonObj.getString(need.getItemTypeField()).equals(need.getToSumRow())) {
                                jsonObj.put(need.getAmountField(), sum);
                            }
                        }
                    }
                } else {
                    // Calculation rows are derived in a single pass in ascending code order. For
                    // example, row 6 = 1000 and row 7 = 200 give row 8 = 800; with row 9 = 100 and
                    // row 10 = 50, row 11 = 650; a rate of 50 gives row 15 = 325.00.
                    BigDecimal row2 = BigDecimal.ZERO;
                    BigDecimal row3 = BigDecimal.ZERO;
                    BigDecimal row6 = BigDecimal.ZERO;
                    BigDecimal row7 = BigDecimal.ZERO;
                    BigDecimal row8 = BigDecimal.ZERO;
                    BigDecimal row9 = BigDecimal.ZERO;
                    BigDecimal row10 = BigDecimal.ZERO;
                    BigDecimal row11 = BigDecimal.ZERO;
                    BigDecimal rate = BigDecimal.ZERO;
                    for (Object obj : jsonArray) {
                        JSONObject jsonObj = (JSONObject) obj;
                        if ("1".equals(jsonObj.getString(need.getItemTypeField()))) {
                            row1 = entrySum8;
                            jsonObj.put(need.getAmountField(), row1);
                        }
                        if ("2".equals(jsonObj.getString(need.getItemTypeField()))) {
                            row2 = jsonObj.getBigDecimal(need.getAmountField());
                        }
                        if ("3".equals(jsonObj.getString(need.getItemTypeField()))) {
                            row3 = jsonObj.getBigDecimal(need.getAmountField());
                        }

                        // Row 6 is the sum of the rows listed as this entry's sum rows and is
                        // written over whatever was imported.
                        if ("6".equals(jsonObj.getString(need.getItemTypeField()))) {
                            row6 = jsonArray.stream()
                                    .filter(s -> need.getSumRows().contains(((JSONObject) s).getString(need.getItemTypeField())))
                                    .map(s -> ((JSONObject) s).getBigDecimal(need.getAmountField()))
                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                            jsonObj.put(need.getAmountField(), row6);
                        }

                        if ("7".equals(jsonObj.getString(need.getItemTypeField()))) {
                            row7 = jsonObj.getBigDecimal(need.getAmountField());
                        }

                        if ("8".equals(jsonObj.getString(need.getItemTypeField()))) {
                            row8 = row6.subtract(row7);
                            jsonObj.put(need.getAmountField(), row8);
                        }

                        if ("9".equals(jsonObj.getString(need.getItemTypeField()))) {
                            row9 = jsonObj.getBigDecimal(need.getAmountField());
                        }

                        if ("10".equals(jsonObj.getString(need.getItemTypeField()))) {
                            row10 = jsonObj.getBigDecimal(need.getAmountField());
                        }

                        if ("11".equals(jsonObj.getString(need.getItemTypeField()))) {
                            row11 = row8.subtract(row9).subtract(row10);
                            jsonObj.put(need.getAmountField(), row11);
                        }

                        // Rate comes from the first YFFY-JJKC assist parameter for the bill's
                        // year, or zero when none is returned.
                        if ("14".equals(jsonObj.getString(need.getItemTypeField()))) {
                            List<String> list = AssistService.queryAssistParams("YFFY-JJKC", null, DateUtils.format(year), DateUtils.format(year));
                            rate = list != null && list.size() > 0 ? new BigDecimal(list.get(0)) : BigDecimal.ZERO;
                            jsonObj.put(need.getAmountField(), rate);
                        }

                        if ("15".equals(jsonObj.getString(need.getItemTypeField()))) {
                            // Row 11 times the rate, divided by 100 and rounded half-up to two
                            // decimals.
                            jsonObj.put(need.getAmountField(), row11.multiply(rate).divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP));
                        }

                        if ("18".equals(jsonObj.getString(need.getItemTypeField()))) {
                            // Row 18 carries the size of a negative row 11, for example -30
                            // becomes 30, and is zero otherwise.
                            jsonObj.put(need.getAmountField(), row11.compareTo(BigDecimal.ZERO) < 0 ? row11.abs() : BigDecimal.ZERO);
                        }
                    }
                    // The row is rejected only when row 1 is less than row 2 plus row 3; a larger
                    // row 1 passes. A rejected row skips the rest of its processing, including the
                    // hasMaxValue check below.
                    if (row1.compareTo(row2.add(row3)) < 0) {
                        logger.log(index, ResManager.loadKDString("【其中：本年费用化金额】+【其中：本年资本化金额】应等于年度研发费用小计（人员人工费用+直接投入费用+折旧费用+无形资产摊销费用+新产品设计费用等+经限额调整后的其他相关费用+（一）委托境内机构或个人进行研发活动所发生的费用*80%+其中：允许加计扣除的委托境外机构进行研发活动发生的费用）", "DevelopJjkcEditImportPlugin_12", "taxc-tccit", new Object[0])).fail();
                        it.remove();
                        continue rowLoop;
                    }
                }
            }

            // Second hasMaxValue pass with flag "2", run on the computed amounts.
            boolean hasMaxValue = hasMaxValue(rowdata, logger, "2");
            if (hasMaxValue) {
                it.remove();
            } else {
                // Flattens each entry row's amount into a top-level field; rowNum equals the item
                // code set by completesItems, so the row with code 3 is looked up with position 2.
                for (DevJjkcEntryTypeEnum value : values) {
                    JSONArray jsonArray = data.getJSONArray(value.getEntryName());
                    for (Object obj : jsonArray) {
                        JSONObject jsonObj = (JSONObject) obj;
                        BigDecimal amount = jsonObj.getBigDecimal(value.getAmountField());
                        Integer rowNum = jsonObj.getInteger("rowNum");
                        DevJjkcAmtMapEnum devJjkcAmtMapEnum = DevJjkcAmtMapEnum.byAmt(value.getAmountField(), rowNum - 1);
                        data.put(devJjkcAmtMapEnum.getSaveKey(), amount);
                    }
                }
            }
        }
    }

    /**
     * Despite the name, returns the amount of the first row whose item code equals type, or zero
     * when no row matches; nothing is added up.
     */
    private BigDecimal getEntrySum(String type, JSONArray jsonArray, String itemTypeField, String amountField) {
        return jsonArray.stream().filter(s -> ((JSONObject) s).getString(itemTypeField).equals(type))
                .map(s -> ((JSONObject) s).getBigDecimal(amountField))
                .findFirst()
                .orElseGet(() -> BigDecimal.ZERO);
    }


    /**
     * Builds a filler row with the given item code, amount and entry type value; recombine passes
     * a zero amount.
     */
    public JSONObject createRow(String itemTypeField,
                                String amountField,
                                String typeField,
                                String itemType,
                                BigDecimal amount,
                                String type) {
        JSONObject row = new JSONObject();
        row.put(itemTypeField, itemType);
        row.put(amountField, amount);
        row.put(typeField, type);
        return row;
    }

    /**
     * Adds a row for every code from 1 to rows that the entry lacks, or builds all of them when
     * the entry is null. For example, rows = 5 with codes {2, 4} present gains 1, 3 and 5. Rows
     * with codes outside the range and duplicate rows are kept, and a non-null input array is
     * changed by the additions.
     */
    public JSONArray completesItems(JSONArray entryentity,
                                    String type,
                                    int rows,
                                    Function<String, JSONObject> rowFunction) {
        JSONArray row = entryentity;
        if (row == null) {
            row = new JSONArray();
            List<String> allTypes = IntStream.rangeClosed(1, rows).boxed().map(s -> String.valueOf(s)).collect(Collectors.toList());
            for (String t : allTypes) {
                row.add(rowFunction.apply(t));
            }
        } else {
            List<String> types = row.stream().map(s -> ((JSONObject) s).getString(type)).collect(Collectors.toList());
            List<String> allTypes = IntStream.rangeClosed(1, rows).boxed().map(s -> String.valueOf(s)).collect(Collectors.toList());
            allTypes.removeAll(types);
            if (allTypes != null && allTypes.size() > 0) {
                for (String t : allTypes) {
                    row.add(rowFunction.apply(t));
                }
            }
        }
        // Sorts by the code read as an integer, so "10" follows "9" instead of "1"; the
        // calculation pass in recombine depends on this order.
        row = row.stream().sorted(Comparator.comparing(s -> ((JSONObject) s).getInteger(type))).collect(Collectors.toCollection(JSONArray::new));
        // rowNum mirrors the item code; recombine uses it to pick each row's flat save field.
        row.stream().forEach(s -> ((JSONObject) s).put("rowNum", ((JSONObject) s).getInteger(type)));
        return row;
    }

    /**
     * Returns the id of the first discount tree node with the given number, type, template and
     * long-number prefix whose validity covers the date, treating a null end as open-ended.
     * Returns null when none match.
     */
    private Long getDiscountId(Date year, String number) {
        QFilter q0 = new QFilter("number", "=", number);
        QFilter q1 = new QFilter("type", "=", "yhxm");
        QFilter q2 = new QFilter("longnumber", "like", "YJ-JJKC2021%");
        QFilter q3 = new QFilter("template", "=", "qysdsyj");
        QFilter q4 = new QFilter("start", "<=", year).and(new QFilter("end", ">=", year).or(new QFilter("end", "is null", null)));
        DynamicObjectCollection objects = QueryServiceHelper.query("tpo_discount_tree", "id", new QFilter[]{q0, q1, q2, q3, q4});
        return CollectionUtils.isEmpty(objects) ? null : objects.get(0).getLong("id");
    }

}
