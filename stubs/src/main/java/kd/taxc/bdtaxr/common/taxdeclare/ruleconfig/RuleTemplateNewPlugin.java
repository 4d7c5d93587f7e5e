// Replacement of the base tax module: the base of the rule-template bill plug-ins. The project's
// templates add their own behaviour; the base adds none to the host's bill plug-in.
package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import kd.bos.bill.AbstractBillPlugIn;

public class RuleTemplateNewPlugin extends AbstractBillPlugIn {
}
