// Replacement of the base tax module: reads tax orgs.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** Entity {@code bastax_taxorg}: {@code org} (referring to {@code bos_org}), {@code unifiedsocialcode}, {@code taxpayer}, ... */
public class TaxcOrgDataServiceHelper {
    public static final String ENTITY = "bastax_taxorg";

    /** The tax orgs of the orgs with these numbers. */
    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgNum(List<String> orgNumbers) {
        List<DynamicObject> rows = QueryServiceHelper.query(ENTITY, "id,org.id,org.number,org.name,unifiedsocialcode,taxpayer,istaxpayer,status",
                new QFilter[]{new QFilter("org.number", "in", orgNumbers)});
        return TaxResult.success(rows);
    }
}
