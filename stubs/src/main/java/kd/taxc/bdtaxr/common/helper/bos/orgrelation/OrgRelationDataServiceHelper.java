// Replacement of the base tax module: which accounting orgs a tax org works with (the business-unit collaboration).
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Entity {@code bos_org_biz_relation}: rows of {@code taxorg} (the tax org), {@code accountorg}
 * (an accounting org it takes data from) and {@code isdefault} (the default one).
 */
public class OrgRelationDataServiceHelper {
    public static final String ENTITY = "bos_org_biz_relation";

    public static TaxResult<List<Long>> getAccountingOrgIdByTaxcOrgId(long taxcOrgId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "accountorg", new QFilter[]{new QFilter("taxorg", "=", taxcOrgId)}, "isdefault desc");
        return TaxResult.success(rows.stream().map(r -> r.getLong("accountorg")).distinct().collect(Collectors.toList()));
    }

    /** The default accounting org's id, or null when the tax org has none. */
    public static TaxResult<Long> getDefaultAccountingOrgIdByTaxcOrgId(Long taxcOrgId) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "accountorg", new QFilter[]{new QFilter("taxorg", "=", taxcOrgId), new QFilter("isdefault", "=", Boolean.TRUE)});
        return TaxResult.success(row == null ? null : row.getLong("accountorg"));
    }
}
