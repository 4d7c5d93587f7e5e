// Replacement of the base tax module: the accounting orgs a tax org takes its figures from in a period.
package kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation;

import java.util.Date;
import java.util.List;

/** The same relations as {@link kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper}. */
public class TaxOrgTakeRelationServiceHelper {

    public static List<Long> getOrgTakeRelation(List<Long> taxOrgIds, Date startDate, Date endDate) {
        return kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(taxOrgIds, startDate, endDate);
    }
}
