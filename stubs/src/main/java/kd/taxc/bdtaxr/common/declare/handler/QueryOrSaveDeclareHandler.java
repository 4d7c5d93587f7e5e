// Replacement of the base tax module: computes a declaration's values from its template's parameters and saves them.
package kd.taxc.bdtaxr.common.declare.handler;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * A declaration is a main record in {@code tcvat_nsrxx} ({@code id, billno, org, type, skssqq,
 * skssqz, templateid, billstatus, declarestatus}) and its cells: a cell key
 * {@code entity#row#field} is the field of the row of the sheet table {@code entity} whose
 * {@code sbbid} is the declaration id and whose {@code ewblxh} is the row. Values that are not
 * cells (the parameters) are not stored.
 */
public class QueryOrSaveDeclareHandler {
    public static final String DECLARE_MAIN = "tcvat_nsrxx";
    private final Long templateId;
    private final String initParamsClass;

    public QueryOrSaveDeclareHandler(Long templateId, String initParamsClass) {
        this.templateId = templateId;
        this.initParamsClass = initParamsClass;
    }

    /**
     * The values afresh: the template's parameters of the request, the business values over them,
     * then the template's dynamic rows and formulas (see {@link DeclareTemplate}); the business
     * values stay as given. The formulas are in the meta data under "formulas".
     */
    public DeclareResponseModel query(DeclareRequestModel request) {
        DefaultInitParams initParams = initParamsClass == null ? new DefaultInitParams() : TypesContainer.createInstance(initParamsClass);
        Map<String, String> data = new LinkedHashMap<>(initParams.buildBizParam(request));
        data.putAll(request.getBusinessMap());
        DeclareTemplate template = DeclareTemplate.of(templateId);
        template.fillRows(request, data);
        Map<String, String> formulas = template.formulas(data);
        template.calculate(data, formulas, request.getBusinessMap().keySet());
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("templateid", templateId);
        meta.put("templatetype", request.getTemplateType());
        meta.put("formulas", formulas);
        return new DeclareResponseModel(data, meta);
    }

    /** Saves the main record (new: "A", editing) and every cell of {@code data}; gives the main record. */
    public DynamicObject save(DeclareRequestModel request, Map<String, String> data, Map<String, String> allData, Map<String, Object> metaDataMap) {
        DynamicObject main = request.getId() == null ? null : BusinessDataServiceHelper.loadSingle(request.getId(), DECLARE_MAIN);
        if (main == null) {
            main = BusinessDataServiceHelper.newDynamicObject(DECLARE_MAIN);
            main.set("id", request.getId());
            main.set("billstatus", "A");
            main.set("declarestatus", "editing");
        }
        main.set("billno", request.getBillNo() != null ? request.getBillNo() : DeclareServiceHelper.generateSBBNo(DECLARE_MAIN));
        main.set("org", request.getOrgId());
        main.set("type", request.getTemplateType());
        main.set("skssqq", DateUtils.stringToDate(request.getSkssqq()));
        main.set("skssqz", DateUtils.stringToDate(request.getSkssqz()));
        main.set("templateid", templateId);
        SaveServiceHelper.save(new DynamicObject[]{main});
        saveCells(main.getPkValue(), data);
        return main;
    }

    /** Writes the cells among {@code values} into their sheet rows of the declaration. */
    public static void saveCells(Object sbbid, Map<String, String> values) {
        Map<String, DynamicObject> rows = new LinkedHashMap<>();
        for (Map.Entry<String, String> cell : values.entrySet()) {
            String[] key = cell.getKey().split("#");
            if (key.length != 3) {
                continue;
            }
            DynamicObject row = rows.computeIfAbsent(key[0] + "#" + key[1], k -> sheetRow(key[0], key[1], sbbid));
            row.set(key[2], cell.getValue());
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.values().toArray(new DynamicObject[0]));
        }
    }

    /** Nothing follows a save here. */
    public void savePost(DeclareRequestModel request, DeclareResponseModel response) {
    }

    private static DynamicObject sheetRow(String entity, String rowNo, Object sbbid) {
        if (DECLARE_MAIN.equals(entity)) {
            // the declaration's own cells (tcvat_nsrxx#1#...) are fields of its main record
            return BusinessDataServiceHelper.loadSingle(sbbid, DECLARE_MAIN);
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{new QFilter("sbbid", "=", sbbid), new QFilter("ewblxh", "=", rowNo)});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(entity);
            row.set("sbbid", sbbid);
            row.set("ewblxh", rowNo);
        }
        return row;
    }
}
