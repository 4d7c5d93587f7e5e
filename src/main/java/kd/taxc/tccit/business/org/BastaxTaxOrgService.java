package kd.taxc.tccit.business.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the tax org record (bastax_taxorg) of an org: taxpayer name and unified social credit
 * code.
 */
public class BastaxTaxOrgService {

    /**
     * Null when the org has no tax org record. Only the listed fields are loaded, so read no
     * others from the result.
     */
    public static DynamicObject getBastaxTaxorg(Long orgId) {
        return QueryServiceHelper.queryOne("bastax_taxorg", "id,org,taxpayer,unifiedsocialcode,istaxpayer,status",
                new QFilter[]{new QFilter("org", QCP.equals, orgId)});
    }
}
