package kd.taxc.tccit.business.taxbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads of the subsidy income deferral ledger (tccit_gov_subsidy_defer), whose bills are keyed by
 * org and bill number.
 */
public class GovSubsidyDeferService {

    private static final String ENTITY = "tccit_gov_subsidy_defer";

    /**
     * The whole bill of the org (by org number) with the bill number, or null.
     */
    public DynamicObject queryByUnionKey(String orgNumber, String billno) {
        // The org is matched by its number, not its id.
        QFilter orgFilter = new QFilter("org.number", QCP.equals, orgNumber);
        QFilter billnoFilter = new QFilter("billno", QCP.equals, billno);
        // Only the id is read here. The whole bill, with its entries, is then loaded by that id.
        // No match returns null without a second load.
        DynamicObject found = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[]{orgFilter, billnoFilter});
        return found == null ? null : BusinessDataServiceHelper.loadSingle(found.get("id"), ENTITY);
    }
}
