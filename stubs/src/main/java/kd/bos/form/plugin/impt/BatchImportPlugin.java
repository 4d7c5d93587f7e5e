// Stand-in of the host platform: the batch import of an entity's bills. run() is the host's
// import: beforeSave (the rows' checks), recombine (on the rows that passed), save. The default save turns each bill's JSON into a data object
// (basedata given by id or number resolved in the store), finds the bill to update by the key
// fields where the import type updates ("override": existing bills only, "overridenew": update or
// add, "new": add), and saves it through the entity's save operation; failures are logged by row.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Json;
import standin.Query;

public class BatchImportPlugin {
    protected ImportContext ctx;

    public String getDefaultImportType() {
        return "new";
    }

    public String getDefaultKeyFields() {
        return "id";
    }

    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    protected boolean isForceBatch() {
        return false;
    }

    public Map<String, Object> getCurrentOption() {
        return ctx.getOption();
    }

    public void recombine(List<ImportBillData> rowdatas, ImportLogger logger) {
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** The host's import of the bills (the options default to this plug-in's import type and key fields). */
    public ApiResult run(String entityNumber, List<ImportBillData> billdatas, Map<String, Object> option, ImportLogger logger) {
        Map<String, Object> opt = new HashMap<>(option == null ? new HashMap<>() : option);
        opt.putIfAbsent("importtype", getDefaultImportType());
        opt.putIfAbsent("keyfields", getDefaultKeyFields());
        ctx = new ImportContext(entityNumber, opt);
        List<ImportBillData> rows = new ArrayList<>(billdatas);
        beforeSave(rows, logger);
        recombine(rows, logger);
        return save(rows, logger);
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        String entity = ctx.getEntityNumber();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        String importType = String.valueOf(ctx.getOption().get("importtype"));
        String[] keys = String.valueOf(ctx.getOption().get("keyfields")).split(",");
        List<Object> saved = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            DynamicObject imported = Json.object(type, resolve(type, row.getData()));
            DynamicObject existing = "new".equals(importType) ? null : find(entity, keys, imported);
            if (existing == null && "override".equals(importType)) {
                logger.log(row.getStartIndex(), "no existing data to update").fail();
                continue;
            }
            DynamicObject target = imported;
            if (existing != null) {
                target = existing;
                for (Map.Entry<String, Object> e : imported.values().entrySet()) {
                    if (!"id".equals(e.getKey())) {
                        target.set(e.getKey(), e.getValue());
                    }
                }
            }
            OperationResult r = OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{target}, OperateOption.create());
            if (r.isSuccess()) {
                saved.add(target.getPkValue());
            } else {
                logger.log(row.getStartIndex(), r.getMessage()).fail();
            }
        }
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setData(saved);
        return result;
    }

    /** The bill whose key fields hold the imported values, or null. */
    private static DynamicObject find(String entity, String[] keys, DynamicObject imported) {
        List<QFilter> filters = new ArrayList<>();
        for (String key : keys) {
            Object v = imported.values().get(key.trim());
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            if (v == null) {
                return null;
            }
            filters.add(new QFilter(key.trim(), "=", v));
        }
        List<DynamicObject> found = Query.load(entity, filters.toArray(new QFilter[0]), null, 1);
        return found.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(found.get(0).getPkValue(), entity);
    }

    /** A copy of the bill's JSON with basedata fields as {"id": id}, found by number where no id is given. */
    public static JSONObject resolve(DynamicObjectType type, JSONObject data) {
        JSONObject out = new JSONObject(true);
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object v = e.getValue();
            String ref = type.refEntity(e.getKey());
            if (ref != null && v instanceof JSONObject) {
                Object id = ((JSONObject) v).get("id");
                String number = ((JSONObject) v).getString("number");
                if (id == null && number != null) {
                    List<DynamicObject> found = Query.load(ref, new QFilter[]{new QFilter("number", "=", number)}, null, 1);
                    id = found.isEmpty() ? null : found.get(0).getPkValue();
                }
                JSONObject idOnly = new JSONObject();
                idOnly.put("id", id);
                v = id == null ? null : idOnly;
            } else if (v instanceof JSONArray) {
                JSONArray rows = new JSONArray();
                for (Object r : (JSONArray) v) {
                    rows.add(r instanceof JSONObject ? resolve(type, (JSONObject) r) : r);
                }
                v = rows;
            }
            out.put(e.getKey(), v);
        }
        return out;
    }
}
