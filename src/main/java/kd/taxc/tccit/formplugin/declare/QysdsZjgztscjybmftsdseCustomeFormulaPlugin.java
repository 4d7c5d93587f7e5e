/*
 * Builds the formula for the cell "tccit_qysds_zb#1#zjgztscjybmftsdse". Under an outer if on
 * companytype equal to 210, it chains one if per branch-table row. The first row whose tax number
 * matches the taxpayer's but whose name differs supplies its fpse, and the fallback value is 0.
 */
package kd.taxc.tccit.formplugin.declare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class QysdsZjgztscjybmftsdseCustomeFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {
    private static Log logger = LogFactory.getLog(QysdsZjgztscjybmftsdseCustomeFormulaPlugin.class);

    @Override
    public Map<String, FormulaVo> query(List<DynamicRowModel> dynList) {
        Map<String, FormulaVo> map = new HashMap<>(16);
        if (CollectionUtils.isEmpty(dynList)) {
            return map;
        }
        String mapKey = "tccit_qysds_zb#1#zjgztscjybmftsdse";

        // Unlike the null-tolerant filter style, equals is called on getDynRowNo() here, so that
        // value must be non-null. Only the first matching model is read.
        Optional<List<Map<String, String>>> first = dynList.stream()
                .filter(e -> e.getDynRowNo().equals("tccit_qysds_fzjgxx_dyn#1")).map(DynamicRowModel::getRowList)
                .findFirst();

        StringBuilder formula = new StringBuilder("if({P[companytype]}==210,");
        StringBuilder stringBuilder = new StringBuilder();
        FormulaVo formulaVo = new FormulaVo();
        formulaVo.setFormulaKey(mapKey);

        if (first.isPresent()) {
            List<Map<String, String>> maps = first.get();

            for(int i=1;i<=maps.size();i++){
                formula.append("if(");
                formula.append("'{Q[tccit_qysds_fzjgxx_dyn#").append(i).append("#fzjgnsrsbh]}'").append(" == '{Q[tcvat_nsrxx#1#nsrsbh]}'");
                formula.append(" && ");
                // Here the names must differ (!=), whereas the zjgftybtsdse plugin requires them
                // to match.
                formula.append("'{Q[tccit_qysds_fzjgxx_dyn#").append(i).append("#fzjgmc]}'").append(" != '{Q[tcvat_nsrxx#1#nsrmc]}'");
                formula.append(",");
                formula.append("{Q[tccit_qysds_fzjgxx_dyn#").append(i).append("#fpse]},");

                stringBuilder.append(")");
            }

            // For two rows the text becomes
            // "if({P[companytype]}==210,if(c1,fpse1,if(c2,fpse2,0)),". The trailing comma leaves
            // room for the outer else part.
            formula.append("0").append(stringBuilder).append(",");
        }

        // Closes the outer if with 0 as its else value. This is appended whether or not the branch
        // table was found.
        formula.append("0)");
        logger.info("单元格key：" + mapKey + "|公式：" + formula);
        formulaVo.setFormula(formula.toString());
        formulaVo.setFormulaType("1");
        map.put(mapKey, formulaVo);

        return map;
    }
}
