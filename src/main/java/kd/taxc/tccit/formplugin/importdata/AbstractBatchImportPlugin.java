package kd.taxc.tccit.formplugin.importdata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.tccit.business.pojo.DataResultVo;

/**
 * Base of the tax-book batch imports. The host hands the imported bills (head fields and entry
 * rows as JSON) to recombine and beforeSave, then saves what is left in the list; a subclass
 * checks each bill with the helpers here, logs a failed bill at its row and removes it.
 */
public abstract class AbstractBatchImportPlugin extends BatchImportPlugin {

    /** Largest value of a whole-number field of up to 10 digits (people counts). */
    protected static final BigDecimal MAX_TEN_VALUE = new BigDecimal("9999999999");

    /** Largest amount an amount field holds: 13 integer digits and 2 decimals. */
    private static final BigDecimal MAX_AMOUNT = new BigDecimal("9999999999999.99");

    private static final String APP = "taxc-tccit";
    /**
     * Patterns are tried in this order, and the first one that consumes the whole value wins.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd"};
    /**
     * Accepts a sign, "12." and ".5"; no exponent and no thousands separators.
     */
    private static final Pattern NUMERIC = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");
    private static final Pattern INTEGER = Pattern.compile("[-+]?\\d+");

    /**
     * Field name -> caption, for the imported entity's head and entry fields and every field the
     * bill carries (a field the metadata does not caption is named by itself).
     */
    protected Map<String, String> getAllProperties(ImportBillData billdata) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(ctx.getEntityNumber());
        Map<String, String> properties = new LinkedHashMap<>();
        // Captions from the metadata are put first, so they win over property display names and
        // over raw keys.
        JSONObject captions = type.meta().getJSONObject("captions");
        if (captions != null) {
            for (String key : captions.keySet()) {
                properties.put(key, captions.getString(key));
            }
        }
        for (EntityType entity : type.getAllEntities().values()) {
            for (IDataEntityProperty property : entity.getProperties()) {
                properties.putIfAbsent(property.getName(), property.getDisplayName().toString());
            }
        }
        // Added last, so every key of the bill and its entry rows is present; hasMaxValue relies
        // on this when it names fields.
        addDataKeys(billdata.getData(), properties);
        return properties;
    }

    private static void addDataKeys(JSONObject data, Map<String, String> properties) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            properties.putIfAbsent(e.getKey(), e.getKey());
            if (e.getValue() instanceof JSONArray) {
                for (Object row : (JSONArray) e.getValue()) {
                    if (row instanceof JSONObject) {
                        addDataKeys((JSONObject) row, properties);
                    }
                }
            }
        }
    }

    /** Item value -> caption of a combo field of the imported entity (empty when it is no combo). */
    protected Map<String, String> getComboItemMap(ImportBillData billdata, String field) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(ctx.getEntityNumber());
        Map<String, String> items = new LinkedHashMap<>();
        IDataEntityProperty property = type.getProperty(field);
        // For a field that is not a combo, the map stays empty.
        if (property instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                items.put(item.getValue(), item.getName().toString());
            }
        }
        return items;
    }

    /**
     * Checks the bill's org: it exists (bos_org by number), the user may act for it on the
     * entity's permission item, and it is a tax main in use.
     */
    protected DataResultVo checkOrg(String orgNumber, String entity, String permItem) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,number,name",
                new QFilter[]{new QFilter("number", "=", orgNumber)});
        if (org == null) {
            return DataResultVo.fail(String.format(ResManager.loadKDString("组织编码%s不存在", "AbstractBatchImportPlugin_0", APP), orgNumber));
        }
        Long orgId = org.getLong("id");
        HasPermOrgResult perm = PermissionUtils.getAllPermOrgs("tccit", entity, permItem);
        // Full org permission makes the list check unnecessary.
        if (!perm.hasAllOrgPerm() && !perm.getHasPermOrgs().contains(orgId)) {
            return DataResultVo.fail(String.format(ResManager.loadKDString("您没有组织%s的权限", "AbstractBatchImportPlugin_1", APP), orgNumber));
        }
        TaxResult<Boolean> taxMain = TaxcMainDataServiceHelper.isTaxcMainByOrgNum(orgNumber);
        // A null result counts as not a tax main.
        if (!Boolean.TRUE.equals(taxMain.getData())) {
            return DataResultVo.fail(String.format(ResManager.loadKDString("组织%s未启用税务信息，请先维护税务信息", "AbstractBatchImportPlugin_2", APP), orgNumber));
        }
        // On success the data carries the org id.
        return DataResultVo.success("ok", orgId);
    }

    /**
     * Checks a date cell: filled in and a real date in one of the accepted formats; the failure
     * carries the row it was found at as its data.
     */
    protected DataResultVo validDate(String value, String name, int index) {
        if (value == null || value.trim().isEmpty()) {
            return DataResultVo.fail(String.format(ResManager.loadKDString("%s尚未录入", "AbstractBatchImportPlugin_3", APP), name), index);
        }
        for (String pattern : DATE_PATTERNS) {
            // SimpleDateFormat is not thread-safe, so one is made per pattern on each call.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Non-lenient parsing rejects impossible values such as month 13 instead of rolling
            // them over.
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            // parse stops before trailing text, so the whole trimmed value must be used up; a date
            // followed by a time therefore fails "yyyy-MM-dd" and only passes the first pattern.
            if (format.parse(value.trim(), pos) != null && pos.getIndex() == value.trim().length()) {
                return DataResultVo.ok();
            }
        }
        return DataResultVo.fail(String.format(ResManager.loadKDString("%s日期格式不正确", "AbstractBatchImportPlugin_4", APP), name), index);
    }

    protected boolean isNumeric(String value) {
        return value != null && NUMERIC.matcher(value.trim()).matches();
    }

    protected boolean isInteger(String value) {
        return value != null && INTEGER.matcher(value.trim()).matches();
    }

    /**
     * Logs every amount of the bill (head and entry rows) beyond what an amount field holds and
     * says whether there was one. Type "1" checks the imported values, "2" the calculated ones.
     * Combo, key and number fields are no amounts.
     */
    protected boolean hasMaxValue(ImportBillData billdata, ImportLogger logger, String type) {
        MainEntityType entity = EntityMetadataCache.getDataEntityType(ctx.getEntityNumber());
        Map<String, String> properties = getAllProperties(billdata);
        List<String> fields = new ArrayList<>();
        // Names already found are skipped, so a field over the limit in several entry rows is
        // named once.
        collectOverMax(entity, billdata.getData(), fields);
        if (fields.isEmpty()) {
            return false;
        }
        StringBuilder names = new StringBuilder();
        for (String field : fields) {
            names.append(names.length() == 0 ? "" : ",").append(properties.get(field));
        }
        String message = "2".equals(type)
                ? ResManager.loadKDString("计算后%s超出最大值%s", "AbstractBatchImportPlugin_5", APP)
                : ResManager.loadKDString("%s超出最大值%s", "AbstractBatchImportPlugin_6", APP);
        // One log line, at the bill's first row, names every field that is over the limit.
        logger.log(billdata.getStartIndex(), String.format(message, names, MAX_AMOUNT.toPlainString())).fail();
        return true;
    }

    private void collectOverMax(MainEntityType entity, JSONObject data, List<String> fields) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object value = e.getValue();
            if (value instanceof JSONArray) {
                for (Object row : (JSONArray) value) {
                    if (row instanceof JSONObject) {
                        collectOverMax(entity, (JSONObject) row, fields);
                    }
                }
                continue;
            }
            String key = e.getKey();
            // Keys in the list are already reported, so the check is not repeated for them.
            if (fields.contains(key) || "id".equals(key) || "billno".equals(key) || "number".equals(key)
                    || entity.getProperty(key) instanceof ComboProp) {
                continue;
            }
            BigDecimal amount = null;
            if (value instanceof Number) {
                // Going through toString also accepts exponent forms such as those a double
                // prints.
                amount = new BigDecimal(value.toString());
            } else if (value instanceof String && isNumeric((String) value)) {
                amount = new BigDecimal(((String) value).trim());
            }
            // Uses the absolute value, so large negative amounts are caught too; exactly
            // MAX_AMOUNT passes.
            if (amount != null && amount.abs().compareTo(MAX_AMOUNT) > 0) {
                fields.add(key);
            }
        }
    }

    /** a / b to the scale with the rounding mode (a BigDecimal ROUND_* value); zero when b is null or zero. */
    protected BigDecimal bigDecimalDivide(BigDecimal a, BigDecimal b, int scale, int roundingMode) {
        // A null a also gives zero.
        if (a == null || b == null || b.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // For example, 10 / 3 at scale 2 with ROUND_HALF_UP gives 3.33. RoundingMode.valueOf
        // throws for an int that is no ROUND_* value.
        return a.divide(b, scale, RoundingMode.valueOf(roundingMode));
    }
}
