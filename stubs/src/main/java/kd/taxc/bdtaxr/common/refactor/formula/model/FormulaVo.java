// Replacement of the base tax module: a formula of a declaration cell: the cell key, the formula and its kind.
package kd.taxc.bdtaxr.common.refactor.formula.model;

import java.io.Serializable;

public class FormulaVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String formulaKey;
    private String formula;
    private String formulaType;

    public String getFormulaKey() {
        return formulaKey;
    }

    public void setFormulaKey(String formulaKey) {
        this.formulaKey = formulaKey;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getFormulaType() {
        return formulaType;
    }

    public void setFormulaType(String formulaType) {
        this.formulaType = formulaType;
    }
}
