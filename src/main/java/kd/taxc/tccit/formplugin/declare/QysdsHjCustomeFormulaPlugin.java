/*
 * Builds one formula for the cell keyed "tccit_qysds_a107011#9#hj" from the row counts of two
 * dynamic tables. For each row of each table it adds an if term that takes that row's hj value
 * when its tzxzbasedata equals either of two fixed constants, and 0 otherwise. The terms are
 * joined with "+". The result is returned as a single FormulaVo in a map.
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
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class QysdsHjCustomeFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {
    private static Log logger = LogFactory.getLog(QysdsHjCustomeFormulaPlugin.class);

    @Override
    public Map<String, FormulaVo> query(List<DynamicRowModel> dynList) {
        Map<String, FormulaVo> map = new HashMap<>(16);
        // Empty or null input gives an empty map with no entry for the key, which is different
        // from an entry with an empty formula.
        if (CollectionUtils.isEmpty(dynList)) {
            return map;
        }
        String mapKey = "tccit_qysds_a107011#9#hj";

        // Only the first model with this dyn row number is used. Putting the literal first means a
        // model whose row number is null is skipped instead of throwing.
        Optional<List<Map<String, String>>> dyn1 = dynList.stream()
                .filter(e -> "tccit_qysds_a107011_dyn#1".equals(e.getDynRowNo())).map(DynamicRowModel::getRowList)
                .findFirst();
        Optional<List<Map<String, String>>> dyn2 = dynList.stream()
                .filter(e -> "tccit_qysds_a107011_dyn1#1".equals(e.getDynRowNo())).map(DynamicRowModel::getRowList)
                .findFirst();

        String formula = "";
        StringBuilder formula1 = new StringBuilder();
        StringBuilder formula2 = new StringBuilder();
        FormulaVo formulaVo = new FormulaVo();
        formulaVo.setFormulaKey(mapKey);
        if (dyn1.isPresent()) {
            List<Map<String, String>> maps = dyn1.get();
            if (!CollectionUtils.isEmpty(maps)) {
                // Only the row count is read, never the row maps themselves, so row i here becomes
                // the reference dyn#i in the formula text.
                for (int i = 1; i <= maps.size(); i++) {
                    formula1.append("if(");
                    formula1.append("'{Q[tccit_qysds_a107011_dyn#").append(i).append("#tzxzbasedata]}'").append(" == '1646260294139589632'");
                    formula1.append(" || ");
                    formula1.append("'{Q[tccit_qysds_a107011_dyn#").append(i).append("#tzxzbasedata]}'").append(" == '1646260294139589633'");
                    formula1.append(",");
                    formula1.append("{Q[tccit_qysds_a107011_dyn#").append(i).append("#hj]},0)+");
                }
                // Drops the trailing "+". For two rows this gives
                // "if(...dyn#1...,{Q[...dyn#1#hj]},0)+if(...dyn#2...,{Q[...dyn#2#hj]},0)".
                formula = formula1.substring(0, formula1.length() - 1);
                logger.info("单元格key：" + mapKey + "|公式formula1：" + formula1);
            }
        }
        if (dyn2.isPresent()) {
            List<Map<String, String>> maps = dyn2.get();
            if (!CollectionUtils.isEmpty(maps)) {
                for (int i = 1; i <= maps.size(); i++) {
                    formula2.append("if(");
                    formula2.append("'{Q[tccit_qysds_a107011_dyn1#").append(i).append("#tzxzbasedata]}'").append(" == '1646260294139589632'");
                    formula2.append(" || ");
                    formula2.append("'{Q[tccit_qysds_a107011_dyn1#").append(i).append("#tzxzbasedata]}'").append(" == '1646260294139589633'");
                    formula2.append(",");
                    formula2.append("{Q[tccit_qysds_a107011_dyn1#").append(i).append("#hj]},0)+");
                }
                // When the first table has added terms, the second table's terms are joined to
                // them with "+". Otherwise they make up the whole formula.
                if (StringUtil.isNotBlank(formula)) {
                    formula = formula + "+" + formula2.substring(0, formula2.length() - 1);
                } else {
                    formula = formula2.substring(0, formula2.length() - 1);
                }
                logger.info("单元格key：" + mapKey + "|公式formula2：" + formula2);
            }
        }
        logger.info("单元格key：" + mapKey + "|公式formula：" + formula);
        // If neither table has any rows, the formula stays "" but the entry is still put into the
        // map.
        formulaVo.setFormula(formula);
        formulaVo.setFormulaType("1");
        map.put(mapKey, formulaVo);

        return map;
    }
}
