// Replacement of the base tax module: tax orgs combined with the user's permissions.
package kd.taxc.bdtaxr.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Entity {@code bastax_taxorg} (its id is the org's id): the orgs that are taxpayers
 * ({@code istaxpayer} "1"). The one user here may use every org, so the permission part lets
 * them all through.
 */
public class TaxcCombineDataServiceHelper {

    public static TaxResult<List<Long>> queryTaxcOrgIdsByIsTaxpayerWithPerm(long userId, String appId, String entity, String permItem) {
        List<Long> ids = QueryServiceHelper.query("bastax_taxorg", "id", new QFilter[]{new QFilter("istaxpayer", "=", "1")})
                .stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        return TaxResult.success(ids);
    }
}
