// Replacement of the base tax module: the base of a declaration template's custom-formula
// plug-in, which builds cell formulas (by cell key) from the rows of the template's dynamic tables.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public abstract class AbstractDynamicCustomFormulaPlugin {
    public abstract Map<String, FormulaVo> query(List<DynamicRowModel> dynList);
}
