// Replacement of the base tax module: the declaration handler of a template, with the parameters its application registers.
package kd.taxc.bdtaxr.common.declare.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;

/**
 * The parameter classes by template type: the corporate income tax application registers its
 * initial parameters for its declarations; other types start from the default ones.
 */
public class QueryOrSaveDeclareServiceFactory {
    private static final Map<String, String> INIT_PARAMS = new HashMap<>();

    static {
        String tccit = "kd.taxc.tccit.business.declare.initparam.TccitSInitParams";
        for (String type : new String[]{"qysdsjb", "qysdsyb", "qysdsnb", "qysdsnb_fzjg", "qysds_hdzs_jb", "qysds_hdzs_nb"}) {
            INIT_PARAMS.put(type, tccit);
        }
    }

    public static QueryOrSaveDeclareHandler create(Long templateId) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, TemplateUtilsOld.ENTITY);
        String type = template == null ? null : template.getString("templatetype");
        return new QueryOrSaveDeclareHandler(templateId, INIT_PARAMS.get(type));
    }
}
