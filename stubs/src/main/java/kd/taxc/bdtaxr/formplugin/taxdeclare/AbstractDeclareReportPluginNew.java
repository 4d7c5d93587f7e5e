// Replacement of the base tax module: the base of the newer declaration report pages; it works as
// the declaration report page base does.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import kd.taxc.bdtaxr.common.taxdeclare.AbstractDeclareReportPlugin;

public abstract class AbstractDeclareReportPluginNew extends AbstractDeclareReportPlugin {
}
