/*
 * Builds the formula for the cell "tccit_qysds_zb#1#zjgftybtsdse" as nested if expressions. When
 * companytype is not 210 the value is 0. When the participation query returns false, it is ybtsdse
 * times zjgftbl. Otherwise it is the fpbl of the first branch row whose tax number and name both
 * match the taxpayer's, times ynsdse.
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

public class QysdsZjgftybtsdseCustomeFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {
    private static Log logger = LogFactory.getLog(QysdsZjgftybtsdseCustomeFormulaPlugin.class);

    @Override
    public Map<String, FormulaVo> query(List<DynamicRowModel> dynList) {
        Map<String, FormulaVo> map = new HashMap<>(16);
        if (CollectionUtils.isEmpty(dynList)) {
            return map;
        }
        String mapKey = "tccit_qysds_zb#1#zjgftybtsdse";

        // This calls getDynRowNo().equals, so the row number must not be null. Only the first
        // matching model's row list is used.
        Optional<List<Map<String, String>>> first = dynList.stream()
                .filter(e -> e.getDynRowNo().equals("tccit_qysds_fzjgxx_dyn#1")).map(DynamicRowModel::getRowList)
                .findFirst();

        // This prefix opens two if( calls. The branch below closes the inner one, with or without
        // rows, and the final "0)" closes the outer one.
        StringBuilder formula = new StringBuilder("if({P[companytype]}==210," +
                "if({M[select participation from tccit_branch_share_bill where org = '#orgid' and period >= '#beginYear' and period <= '#endYear' and declaration = '2']} == false," +
                "{Q[tccit_qysds_zb#1#ybtsdse]}*{Q[tccit_qysds_zb#1#zjgftbl]},");
        StringBuilder stringBuilder = new StringBuilder();
        FormulaVo formulaVo = new FormulaVo();
        formulaVo.setFormulaKey(mapKey);

        if (first.isPresent()) {
            List<Map<String, String>> maps = first.get();

            // Each row adds one more nested if whose else part is the next row's test, so earlier
            // rows take precedence.
            for(int i=1;i<=maps.size();i++){
                formula.append("if(");
                formula.append("'{Q[tccit_qysds_fzjgxx_dyn#").append(i).append("#fzjgnsrsbh]}'").append(" == '{Q[tcvat_nsrxx#1#nsrsbh]}'");
                formula.append(" && ");
                formula.append("'{Q[tccit_qysds_fzjgxx_dyn#").append(i).append("#fzjgmc]}'").append(" == '{Q[tcvat_nsrxx#1#nsrmc]}'");
                formula.append(",");
                formula.append("{Q[tccit_qysds_fzjgxx_dyn#").append(i).append("#fpbl]},");

                // Collects one ")" per row so that every per-row if opened above is closed once
                // the final 0 is in place.
                stringBuilder.append(")");
            }

            // For two rows this appends "0))*{Q[tccit_qysds_zjgxx#1#ynsdse]}),". A list that is
            // present but empty yields "0*{Q[...ynsdse]})," so the value is 0.
            formula.append("0").append(stringBuilder).append("*{Q[tccit_qysds_zjgxx#1#ynsdse]}),");
        } else {
            formula.append("0),");
        }

        // With no branch table, the inner if takes 0 as its else part and is closed above.
        formula.append("0)");
        logger.info("单元格key：" + mapKey + "|公式：" + formula);
        formulaVo.setFormula(formula.toString());
        formulaVo.setFormulaType("1");
        map.put(mapKey, formulaVo);

        return map;
    }
}
