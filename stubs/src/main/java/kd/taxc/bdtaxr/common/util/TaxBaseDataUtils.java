// Replacement of the base tax module: an org's tax category settings from its tax-main record.
package kd.taxc.bdtaxr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads tctb_tax_main (field orgid) and its categoryentryentity rows: taxtype (e.g. "qysds"),
 * deadline ("aysb" monthly, "ajsb" quarterly), levytype, residenttype, taxpayertype.
 */
public class TaxBaseDataUtils {
    private static final String ENTITY = "tctb_tax_main";

    /** The category row of the tax type on the org's tax-main record, or null. */
    public static DynamicObject queryCategoryByTaxtype(long orgId, String taxType) {
        DynamicObject main = BusinessDataServiceHelper.loadSingle(ENTITY, "id,categoryentryentity",
                new QFilter[]{new QFilter("orgid", "=", orgId)});
        if (main == null) {
            return null;
        }
        for (DynamicObject row : main.getDynamicObjectCollection("categoryentryentity")) {
            if (taxType.equals(row.getString("taxtype"))) {
                return row;
            }
        }
        return null;
    }

    /** The filing deadline ("aysb", "ajsb") of the tax type for the org, or null. */
    public static String getTaxLimit(String taxType, Long orgId) {
        DynamicObject category = queryCategoryByTaxtype(orgId, taxType);
        return category == null ? null : category.getString("deadline");
    }
}
