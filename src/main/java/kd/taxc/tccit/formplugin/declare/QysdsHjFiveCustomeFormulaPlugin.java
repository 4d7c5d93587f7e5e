/*
 * Supplies the formula for the cell keyed "tccit_qysds_a107011#13#hj". It builds the FormulaVo
 * through HjFormulaHandle.getFormula, passing the dynamic rows, the key and one fixed constant,
 * and returns it in a single-entry map.
 */
package kd.taxc.tccit.formplugin.declare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class QysdsHjFiveCustomeFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {


    @Override
    public Map<String, FormulaVo> query(List<DynamicRowModel> dynList) {
        Map<String, FormulaVo> map = new HashMap<>(16);
        // Empty or null input returns an empty map, and HjFormulaHandle is never called.
        if (CollectionUtils.isEmpty(dynList)) {
            return map;
        }
        String mapKey = "tccit_qysds_a107011#13#hj";
        // The constant passed here is the only thing that differs from the sibling plugins for
        // keys #10# to #12#.
        FormulaVo formulaVo = HjFormulaHandle.getFormula(dynList, mapKey, "1646260294139589637");
        map.put(mapKey, formulaVo);

        return map;
    }
}
