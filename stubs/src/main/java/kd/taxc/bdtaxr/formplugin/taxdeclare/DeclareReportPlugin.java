// Replacement of the base tax module: the report of a declaration (forms tpo_declare_report and
// bdtaxr_declare_old): its cells worked out from its template for the org and period, the user's
// changes of cells, and saving.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.handler.DeclareTemplate;
import kd.taxc.bdtaxr.common.declare.handler.QueryOrSaveDeclareServiceFactory;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;

/**
 * The report is that of the custom parameter "declareRequestData" (a declaration request), else of
 * the parameters orgid, skssqq, skssqz, templatetype and refresh ("true": afresh). Its cells are
 * those of the declaration's template worked out afresh; where the period's declaration is saved
 * and the report is not asked afresh, its saved cells stand over them. The page cache holds the
 * cells ("declare_data"), the formulas ("declare_formula"), the declaration ("cache_sbbid") and the
 * request. A user changes cells through the report control's event "cellchange" (arguments: JSON
 * of cell to value); a change a template check refuses is undone, the others bring the formulas'
 * new values; a report shown for viewing takes none. The toolbar item "save" saves the report and
 * tells the page that holds it (client call back "save").
 */
public class DeclareReportPlugin extends AbstractFormPlugin {
    private static final String REQUEST = "declare_request";
    private static final String ENTERED = "declare_entered";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object given = params.get("declareRequestData");
        DeclareRequestModel request;
        if (given != null) {
            request = SerializationUtils.fromJsonString(String.valueOf(given), DeclareRequestModel.class);
        } else {
            request = new DeclareRequestModel();
            request.setOrgId(Long.valueOf(String.valueOf(params.get("orgid"))));
            request.setSkssqq(String.valueOf(params.get("skssqq")));
            request.setSkssqz(String.valueOf(params.get("skssqz")));
            request.setTemplateType(String.valueOf(params.get("templatetype")));
            request.setRefresh("true".equals(String.valueOf(params.get("refresh"))));
        }
        if (request.getTemplateId() == null) {
            request.setTemplateId(DeclareServiceHelper.getTemplateId(request));
        }
        DynamicObject saved = YbnsrService.queryYbnsr(String.valueOf(request.getOrgId()), request.getTemplateType(), request.getSkssqq(),
                request.getSkssqz(), null);
        if (saved != null) {
            request.setId(saved.getLong("id"));
            request.setBillNo(saved.getString("billno"));
        }
        DeclareResponseModel response = QueryOrSaveDeclareServiceFactory.create(request.getTemplateId()).query(request);
        Map<String, String> data = response.getData();
        @SuppressWarnings("unchecked")
        Map<String, String> formulas = (Map<String, String>) response.getMetaDataMap().get("formulas");
        if (saved != null && !Boolean.TRUE.equals(request.getRefresh())) {
            DeclareTemplate template = DeclareTemplate.of(request.getTemplateId());
            data.putAll(template.savedCells(saved.getLong("id"), formulas.keySet()));
            // the formulas the saved rows give, and the saved cells of their sheets
            formulas = template.formulas(data);
            data.putAll(template.savedCells(saved.getLong("id"), formulas.keySet()));
        }
        IPageCache cache = getPageCache();
        cache.put(REQUEST, SerializationUtils.toJsonString(request));
        cache.put(FormulaService.DATA, SerializationUtils.toJsonString(data));
        cache.put(FormulaService.FORMULA, SerializationUtils.toJsonString(formulas));
        cache.put(FormulaService.SBBID, saved == null ? null : saved.getString("id"));
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (!"cellchange".equals(e.getEventName())) {
            return;
        }
        if (getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            getView().showTipNotification(ResManager.loadKDString("申报表当前为查看状态，不能修改。", "DeclareReportPlugin_0", "taxc-bdtaxr-common"));
            return;
        }
        IPageCache cache = getPageCache();
        Map<String, String> data = map(cache, FormulaService.DATA);
        DeclareRequestModel request = SerializationUtils.fromJsonString(cache.get(REQUEST), DeclareRequestModel.class);
        DeclareTemplate template = DeclareTemplate.of(request.getTemplateId());
        Set<String> entered = new LinkedHashSet<>(map(cache, ENTERED).keySet());
        Map<String, String> changes = map(e.getEventArgs());
        for (Map.Entry<String, String> change : changes.entrySet()) {
            String old = data.get(change.getKey());
            data.put(change.getKey(), change.getValue());
            String refusal = template.refusal(change.getKey(), data);
            if (refusal != null) {
                data.put(change.getKey(), old);
                getView().showTipNotification(refusal);
            } else {
                entered.add(change.getKey());
            }
        }
        entered.addAll(request.getBusinessMap().keySet());
        Map<String, String> formulas = template.formulas(data);
        template.calculate(data, formulas, entered);
        Map<String, String> enteredMap = new LinkedHashMap<>();
        entered.forEach(k -> enteredMap.put(k, data.get(k)));
        cache.put(ENTERED, SerializationUtils.toJsonString(enteredMap));
        cache.put(FormulaService.DATA, SerializationUtils.toJsonString(data));
        cache.put(FormulaService.FORMULA, SerializationUtils.toJsonString(formulas));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("save".equals(evt.getItemKey())) {
            save(getView(), false);
            if (getView().getParentView() != null) {
                getView().getParentView().addClientCallBack("save");
            }
        }
    }

    /**
     * Saves the report shown in the view as its declaration (new: editing, "A"); submitting also
     * marks it submitted ("B", declaring). Gives the cells saved.
     */
    public static Map<String, String> save(IFormView view, boolean submit) {
        IPageCache cache = view.getPageCache();
        DeclareRequestModel request = SerializationUtils.fromJsonString(cache.get(REQUEST), DeclareRequestModel.class);
        Map<String, String> data = map(cache, FormulaService.DATA);
        DynamicObject main = QueryOrSaveDeclareServiceFactory.create(request.getTemplateId()).save(request, data, data, new LinkedHashMap<>());
        if (submit) {
            main.set("billstatus", "B");
            main.set("declarestatus", "declaring");
            SaveServiceHelper.save(new DynamicObject[]{main});
        }
        request.setId(main.getLong("id"));
        request.setBillNo(main.getString("billno"));
        cache.put(REQUEST, SerializationUtils.toJsonString(request));
        cache.put(FormulaService.SBBID, main.getString("id"));
        view.showSuccessNotification(submit ? ResManager.loadKDString("提交成功。", "DeclareReportPlugin_1", "taxc-bdtaxr-common")
                : ResManager.loadKDString("保存成功。", "DeclareReportPlugin_2", "taxc-bdtaxr-common"));
        return data;
    }

    private static Map<String, String> map(IPageCache cache, String key) {
        return map(cache.get(key));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> map(String json) {
        Map<String, String> map = new LinkedHashMap<>();
        if (json != null) {
            ((Map<String, Object>) SerializationUtils.fromJsonString(json, Map.class)).forEach((k, v) -> map.put(k, v == null ? null : String.valueOf(v)));
        }
        return map;
    }
}
