// Replacement of the base tax module: the declaration report page's work on a report, through the extension points its application registers for the template type.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportchangedata.service.DeclareReportChangeDataService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportentityfields.service.DeclareReportEntityService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.service.DeclareReportTreeService;
import kd.taxc.bdtaxr.common.declare.handler.QueryOrSaveDeclareServiceFactory;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.refactor.formula.verify.CheckResult;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.DeclareChangeDataCheckCustomVo;

/**
 * The extension points by template type: the corporate income tax application registers, for its
 * annual return, its declaration lookup (a class with static queryNsrxx / queryHistoryNsrxx), its
 * sheet tree, its cell-change checks and its business field formats.
 */
public class DeclareReportService {
    private static final Map<String, String[]> EXTENSIONS = new HashMap<>();

    static {
        String declare = "kd.taxc.tccit.business.declare.";
        EXTENSIONS.put("qysdsnb", new String[]{declare + "DeclareShowService",
                declare + "declarereportextentionpointserviceimpl.QysdsDeclareReportTreeImpl",
                declare + "declarereportextentionpointserviceimpl.SdsNbCheckDataCustomBeforeChangeServiceImpl",
                "kd.taxc.tccit.business.formulaplugin.YearReportDynanicRowDateEntityServiceImpl"});
    }

    /**
     * Opens the report of the request and takes the user's cell changes, in order. Opening: the
     * period's declaration (or, where there is none, its archived one) found by the lookup, the
     * values afresh (the template's parameters, then the request's cell values over them), the
     * sheet tree and the business field formats of the dynamic rows. A change ({"cell", "value"})
     * is checked first; a refused change is not made; a made one brings the values that follow
     * it. Last, the sheet tree of the values as they are then.
     */
    public static Map<String, Object> edit(DeclareRequestModel request, String selectNode, String sourceFrom, List<DynamicRowModel> dynList,
                                           DeclareChangeDataCheckCustomVo layout, List<Map<String, String>> changes) throws Exception {
        String[] ext = EXTENSIONS.get(request.getTemplateType());
        if (ext == null) {
            throw new IllegalArgumentException("no declaration extension points for template type " + request.getTemplateType());
        }
        Map<String, Object> out = new LinkedHashMap<>();
        String org = String.valueOf(request.getOrgId());
        Class<?> show = Class.forName(ext[0]);
        DynamicObject declaration = (DynamicObject) lookup(show, "queryNsrxx", request.getTemplateType(), org, request.getSkssqq(), request.getSkssqz());
        if (declaration != null) {
            request.setId(declaration.getLong("id"));
            request.setBillNo(declaration.getString("billno"));
            out.put("declaration", declaration);
        } else {
            out.put("history", lookup(show, "queryHistoryNsrxx", request.getTemplateType(), org, request.getSkssqq(), request.getSkssqz()));
        }
        DeclareResponseModel response = QueryOrSaveDeclareServiceFactory.create(request.getTemplateId()).query(request);
        Map<String, String> current = response.getData();
        out.put("data", new LinkedHashMap<>(current));
        DeclareReportTreeService tree = TypesContainer.createInstance(ext[1]);
        out.put("tree", tree.loadTree(request, selectNode, sourceFrom));
        DeclareReportEntityService fields = TypesContainer.createInstance(ext[3]);
        out.put("fields", fields.getBusinessEntityFields(request, dynList));
        DeclareReportChangeDataService change = TypesContainer.createInstance(ext[2]);
        List<Object> results = new ArrayList<>();
        for (Map<String, String> c : changes) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("cell", c.get("cell"));
            result.put("value", c.get("value"));
            layout.setChangeCellId(c.get("cell"));
            layout.setChangeCellValue(c.get("value"));
            layout.setCurrentMap(current);
            CheckResult check = change.checkDataCustomBeforeChange(layout);
            result.put("pass", check.isPass());
            result.put("message", check.getMessage());
            if (check.isPass()) {
                Map<String, String> before = new HashMap<>(current);
                current.put(c.get("cell"), c.get("value"));
                Map<String, String> after = change.afterChangeData(layout);
                if (after != null) {
                    current.putAll(after);
                }
                Map<String, String> followed = new LinkedHashMap<>();
                current.forEach((k, v) -> {
                    if (!k.equals(c.get("cell")) && !Objects.equals(v, before.get(k))) {
                        followed.put(k, v);
                    }
                });
                result.put("followed", followed);
            }
            results.add(result);
        }
        out.put("changes", results);
        out.put("treeAfter", tree.loadTreeByCurrentData(request, response, selectNode, sourceFrom, current));
        return out;
    }

    private static Object lookup(Class<?> show, String name, Object... args) throws Exception {
        Method m = show.getMethod(name, String.class, String.class, String.class, String.class);
        return m.invoke(null, args);
    }
}
