package kd.taxc.tccit.business.taxbook;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Reads of the high-tech enterprise ledger (tccit_high_tech_account), one per org and year (the
 * first day of the year).
 */
public class HighTechAccountService {

    private static final String ENTITY = "tccit_high_tech_account";

    /**
     * The whole ledger of the org (by org number) for the year of the date, or null.
     */
    public DynamicObject queryOne(String orgNumber, Date year) {
        QFilter orgFilter = new QFilter("org.number", QCP.equals, orgNumber);
        // The ledger stores the year as the first day of the year, so any date within a year finds
        // that year's record.
        QFilter yearFilter = new QFilter("year", QCP.equals, DateUtils.getFirstDateOfYear(year));
        DynamicObject found = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[]{orgFilter, yearFilter});
        // The query reads only the id. loadSingle then loads the whole ledger, and a miss returns
        // null.
        return found == null ? null : BusinessDataServiceHelper.loadSingle(found.get("id"), ENTITY);
    }
}
