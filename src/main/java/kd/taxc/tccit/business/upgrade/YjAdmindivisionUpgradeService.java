/*
 * Fills in a missing administrative division on tccit_qysds_zb rows during a platform upgrade.
 * update loads the tcvat_nsrxx records that match a fixed type, tax limit and template, and for
 * each one finds the linked row whose division is zero or null. It sets that division from
 * getRegisteraddressId and saves row by row inside one new transaction. getRegisteraddressId
 * follows the org to its aggregator org, then to its tax office, tax organ address and division
 * tree. upgradeFailed carries the outcome from update to beforeExecuteSqlWithResult.
 */
package kd.taxc.tccit.business.upgrade;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.org.OrgGroupService;

public class YjAdmindivisionUpgradeService implements IUpgradeService {

    /**
     * Cleared at the start of update and set only in its catch block.
     */
    private boolean upgradeFailed;

    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog(update());
        result.setSuccess(!upgradeFailed);
        return result;
    }

    public String update(){
        // Runs in its own new transaction. On any exception the whole batch is rolled back, and
        // the message is returned as the log text while the result reports failure.
        upgradeFailed = false;
        try (TXHandle h = TX.requiresNew()){
            try {
                QFilter q1 = new QFilter("type", QCP.equals, "qysdsjb");
                QFilter q2 = new QFilter("taxlimit", QCP.equals, "season");
                QFilter q3 = new QFilter("templateid", QCP.equals, "1727434002937519104");
                DynamicObject[] load = BusinessDataServiceHelper.load("tcvat_nsrxx", "id,org,skssqq,skssqz", new QFilter[]{q1,q2,q3});
                for (DynamicObject object : load) {
                    // The org id and the period bounds are passed on so the aggregator org is
                    // chosen for this record's period.
                    String orgId = object.getDynamicObject("org").getString("id");
                    String skssqq = object.getString("skssqq");
                    String skssqz = object.getString("skssqz");
                    QFilter sbbIdFilter = new QFilter("sbbid", QCP.equals, object.getString("id"));
                    // Matches only a zero or null division, so rows that already hold one are not
                    // overwritten and a rerun skips rows filled earlier.
                    QFilter notNullFilter = new QFilter("admindivision", QCP.equals, 0L ).or(new QFilter("admindivision", QCP.is_null, null));
                    DynamicObject qysdsZb = BusinessDataServiceHelper.loadSingle("tccit_qysds_zb", "admindivision", new QFilter[]{sbbIdFilter, notNullFilter});
                    if (qysdsZb != null) {
                        // May be null when no aggregator org or tax office is found, and that null
                        // is then saved into the field.
                        qysdsZb.set("admindivision", getRegisteraddressId(orgId,skssqq,skssqz));
                        SaveServiceHelper.save(new DynamicObject[]{qysdsZb});
                    }
                }
                return "update yj admindivision success!";
            }catch (Exception e){
                h.markRollback();
                upgradeFailed = true;
                return e.toString();
            }
        }

    }

    /**
     * Returns the division id of the address of the aggregator org's tax office. It returns null
     * when there is no aggregator org, when the main data query does not succeed, or when no tax
     * office is set.
     */
    private Long getRegisteraddressId(String orgId,String startdate,String enddate) {
        String zjgOrgId = OrgGroupService.queryzjgOrgIdForAggregator("qysds", "1", orgId, DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
        if(EmptyCheckUtils.isNotEmpty(zjgOrgId)){
            TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(zjgOrgId));
            if(taxResult.isSuccess()){
                DynamicObject taxoffice = taxResult.getData().getDynamicObject("taxoffice");
                if(taxoffice == null){
                    return null;
                }
                DynamicObject object = BusinessDataServiceHelper.loadSingle("bastax_taxorgan", "taxorganaddress", new QFilter[]{new QFilter("id", QCP.equals, taxoffice.get("id"))});
                long registeraddressId = object.getLong("taxorganaddress");
                DynamicObject admindivision = BusinessDataServiceHelper.loadSingle(registeraddressId, "bd_admindivision");
                String longnumber = admindivision.getString("longnumber");
                // longnumber holds the division path separated by dots: the first part is the root
                // number and the second is the level-two number. Example: A.B.C gives root A and
                // level two B.
                String[] split = longnumber.split("\\.");
                String rootNumber = split[0];
                String level2Number = null;
                if(split.length >1){
                    level2Number = split[1];
                    DynamicObject level2 = QueryServiceHelper.queryOne("bd_admindivision", "id,name,simplespell", new QFilter[]{new QFilter("number", QCP.equals, level2Number)});
                    // A level-two division whose simplespell is one of the five listed codes is
                    // returned instead of the root. Every other case falls back to the root
                    // division.
                    if(level2 != null && Lists.newArrayList("SZS", "DLS", "QDS","NBS","XMS").contains(level2.getString("simplespell"))){
                        return level2.getLong("id");
                    }
                }
                DynamicObject root = QueryServiceHelper.queryOne("bd_admindivision", "id", new QFilter[]{new QFilter("number", QCP.equals, rootNumber)});
                return root.getLong("id");
            }
        }
        return null;
    }
}
