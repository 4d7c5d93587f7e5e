/*
 * Decides, as the string "true" or "false", whether a cell check passes, using the industry
 * base-data id stored under the A000000 cell key and the tab-name cell value. Only a tab value of
 * "1" can give "false". That happens when no industry id is filled, or when the industry record is
 * found and its number is blank or does not start with "66".
 */
package kd.taxc.tccit.business.formulaplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractCodeGetValueBasePlugin;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class YearReporTabA105100SelectCellCheckFormulaPlugin extends AbstractCodeGetValueBasePlugin {
    private static final String TPO_TCVAT_INDUSTRYCODE = "tpo_tcvat_industrycode";
    private static final String TARGET_CELLKEY = "tccit_qysds_a000000#1#ssgmjjhybasedata";
    private static final String CURRENT_CELLKEY = "tccit_qysds_tab#A105120#tabname";

    @Override
    public String query(Map<String, Object> param) {
        String targetCellKeyValue = (String) super.context.getData().get(TARGET_CELLKEY);
        String tabNameValue = (String) super.context.getData().get(CURRENT_CELLKEY);
        if (StringUtil.isBlank(targetCellKeyValue)) {
            return "1".equals(tabNameValue) ? "false" : "true";
        }
        // A stored value that is not numeric makes parseLong throw NumberFormatException.
        long targetCellKeyBaseDataId = Long.parseLong(targetCellKeyValue);
        DynamicObject obj = QueryServiceHelper.queryOne(TPO_TCVAT_INDUSTRYCODE,"id,number",new QFilter[]{
                new QFilter("id","=", targetCellKeyBaseDataId)});
        if (null != obj) {
            String number = obj.getString("number");
            if ((StringUtil.isBlank(number) || !number.startsWith("66")) && "1".equals(tabNameValue)) {
                return "false";
            }
        }
        // An id with no matching industry record also passes.
        return "true";
    }

}
