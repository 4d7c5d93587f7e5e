// Replacement of the base tax module: the base of a declaration template's dynamic-row plug-in,
// which gives the rows of a dynamic table for an org and period (each row a map of cell key to
// value).
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public abstract class AbstractDynamicListBasePlugin {
    public abstract List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo);
}
