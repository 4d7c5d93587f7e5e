/*
 * Builds a formula that sums the hj cell of every row whose tzxzbasedata cell equals a given text,
 * across the two a107011 dynamic row areas. getFormula finds each area's row list in the passed
 * models, writes one conditional term per row, joins the two parts with "+", and returns it in a
 * FormulaVo of type "1" keyed by the target cell.
 */
package kd.taxc.tccit.formplugin.declare;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 合计项跨两个动态行区域取数（按tzxzbasedata匹配特定值）
 */
class HjFormulaHandle {

    private static Log logger = LogFactory.getLog(HjFormulaHandle.class);

    public static FormulaVo getFormula(List<DynamicRowModel> dynList, String mapKey,String value) {

        // 找出两个动态行区域的行列表
        Optional<List<Map<String, String>>> dyn1 = dynList.stream()
                .filter(e -> "tccit_qysds_a107011_dyn#1".equals(e.getDynRowNo()))
                .map(DynamicRowModel::getRowList).findFirst();
        Optional<List<Map<String, String>>> dyn2 = dynList.stream()
                .filter(e -> "tccit_qysds_a107011_dyn1#1".equals(e.getDynRowNo()))
                .map(DynamicRowModel::getRowList).findFirst();

        String formula = "";
        StringBuilder formula1 = new StringBuilder();
        StringBuilder formula2 = new StringBuilder();

        FormulaVo formulaVo = new FormulaVo();
        formulaVo.setFormulaKey(mapKey);

        if(dyn1.isPresent()){
            List<Map<String, String>> maps = dyn1.get();
            // 如果行列表不为空，则拼接各行合计的条件求和公式
            if (!CollectionUtils.isEmpty(maps)) {
                // Row indices are 1-based and come only from the list size; the row maps' contents
                // are not read.
                for (int i = 1; i <= maps.size(); i++) {
                    formula1.append("if(");
                    // The value is placed inside single quotes, so the comparison is between
                    // texts.
                    formula1.append("'{Q[tccit_qysds_a107011_dyn#").append(i).append("#tzxzbasedata]}'").append(" == '").append(value).append("'");
                    formula1.append(",");
                    formula1.append("{Q[tccit_qysds_a107011_dyn#").append(i).append("#hj]},0)+");
                }
                // Drops the trailing "+", e.g. one row and value "X" give
                // "if('{Q[tccit_qysds_a107011_dyn#1#tzxzbasedata]}' ==
                // 'X',{Q[tccit_qysds_a107011_dyn#1#hj]},0)".
                formula = formula1.substring(0, formula1.length() - 1);
                // The logged builder still ends in "+", unlike the stored formula.
                logger.info("单元格key：" + mapKey + "|公式formula1：" + formula1 );
            }
        }
        if(dyn2.isPresent()){
            List<Map<String, String>> maps = dyn2.get();
            // 如果行列表不为空，则拼接各行合计的条件求和公式
            if (!CollectionUtils.isEmpty(maps)) {
                for (int i = 1; i <= maps.size(); i++) {
                    formula2.append("if(");
                    formula2.append("'{Q[tccit_qysds_a107011_dyn1#").append(i).append("#tzxzbasedata]}'").append(" == '").append(value).append("'");
                    formula2.append(",");
                    formula2.append("{Q[tccit_qysds_a107011_dyn1#").append(i).append("#hj]},0)+");
                }
                // Appends to the first area's part when it exists, otherwise the second area's
                // part stands alone.
                if (StringUtil.isNotBlank(formula)) {
                    formula = formula + "+" + formula2.substring(0, formula2.length() - 1);
                } else {
                    formula = formula2.substring(0, formula2.length() - 1);
                }
                logger.info("单元格key：" + mapKey + "|公式formula2：" + formula2 );
            }
        }

        logger.info("单元格key：" + mapKey + "|公式formula：" + formula );

        // When neither area has rows the formula stays an empty string.
        formulaVo.setFormula(formula);
        formulaVo.setFormulaType("1");

        return formulaVo;
    }

}
