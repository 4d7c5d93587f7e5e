/*
 * Builds pre-tax asset-loss ledger records from clear-bill detail rows, and reads the two data
 * sets that decide which rows qualify. queryAccDiff and queryExistsAccounts each load one calendar
 * month of data. ClearBillService keys their rows as org_assetno and billno_assetno. translate
 * then turns one group of rows for a single bill and asset into one unsaved record. Most base
 * amounts come from the row whose depreciation use is the default one, and the origin, income, fee
 * and depreciation fields come from the selected-use row.
 */
package kd.taxc.tccit.business.taxbook.assetloss;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

public class AssetLossService {
    public static final String ASSET_LOSS_PRE_TAX = "tccit_asset_loss_pre_tax";
    public static final Long ZCSSLX_701030401 = 1063514984778160128L;
    public static final Long ZCSSLX_701030402 = 1063515017871215616L;
    
    /**
     * Indexes the group's rows by depreciation use, so the group must hold at most one row per
     * use: Collectors.toMap throws IllegalStateException on a repeated use. Returns null, and
     * builds nothing, when no accounting-difference row exists for the default row's org and asset
     * number.
     */
    public DynamicObject translate(String number, Map<String, DynamicObject> accDiffMap, List<DynamicObject> clearBills, long taxOrgId, Long depreuse, long defaultDepreuseId) {
        Map<Long, DynamicObject> clearBillMap = clearBills.stream().collect(Collectors.toMap(d -> d.getLong("depreuse"), d -> d));
        //默认折旧用途
        DynamicObject zmzj = clearBillMap.get(defaultDepreuseId);
        //所筛选的折旧用途
        DynamicObject select = clearBillMap.get(depreuse);
        
        // Precondition: the group contains a row with the default use. Its org and asset number
        // form the same org_assetno key that queryAccDiff builds.
        Long accountOrg = zmzj.getLong("org");
        String assetno = zmzj.getString("assetno");
        DynamicObject accDiff = accDiffMap.get(accountOrg + "_" + assetno);
        
        if (accDiff != null) {
            DynamicObject account = BusinessDataServiceHelper.newDynamicObject(ASSET_LOSS_PRE_TAX);
            account.set("org", taxOrgId);
            account.set("billno", number);
            account.set("org", taxOrgId);
            account.set("accountorg", accountOrg);
            account.set("assetno", accDiff.getLong("assetdata.id"));
            account.set("name", accDiff.getString("assetdata.assetname"));
            //取默认用途的
            BigDecimal netamount = zmzj.getBigDecimal("netamount");
            BigDecimal preresidualval = zmzj.getBigDecimal("preresidualval");
            // The loss type is chosen by comparing net amount with pre-residual value. Net 500
            // against 500 gives ZCSSLX_701030401, and net 500 against 450 gives ZCSSLX_701030402.
            // compareTo ignores scale, so 500.00 counts as equal to 500.
            if (netamount.compareTo(preresidualval) == 0) {
                account.set("assetlosstype", ZCSSLX_701030401);
            } else {
                account.set("assetlosstype", ZCSSLX_701030402);
            }
            BigDecimal clearincome = zmzj.getBigDecimal("clearincome");
            BigDecimal clearfare = zmzj.getBigDecimal("clearfare");
            // Clearing income minus net amount minus clearing fare, e.g. 1000 - 800 - 50 = 150.
            account.set("zcsyzzje", BigDecimalUtil.addObjects(clearincome, netamount.negate(), clearfare.negate()));
            account.set("zcsszbjhx", zmzj.get("decval"));
            account.set("cleanupdate", zmzj.get("cleardate"));
            account.set("assetquantiy", zmzj.get("assetqty"));
            account.set("cleanupquantity", zmzj.get("clearqty"));
            account.set("unit", zmzj.get("measureunit"));
            account.set("zctype", accDiff.getString("zctype"));
            //加速折旧方式取会计与税法差异表
            account.set("jszjqc", accDiff.getString("acceleratedepretype"));
            //筛选的用途
            if (select != null) {
                account.set("assetorigin", select.get("assetvalue"));
                account.set("cleanupincome", select.get("clearincome"));
                account.set("cleanupfee", select.get("clearfare"));
                account.set("ljjszjtxe", select.get("addupdepre"));
            }
            // The amounts are read back from the record rather than from the rows.
            // compensateincome and fzcssjxzc are never set in translate, so they enter the formula
            // with whatever value the new record holds.
            BigDecimal cleanupincome = account.getBigDecimal("cleanupincome");
            BigDecimal cleanupfee = account.getBigDecimal("cleanupfee");
            BigDecimal compensateincome = account.getBigDecimal("compensateincome");
            BigDecimal assetorigin = account.getBigDecimal("assetorigin");
            BigDecimal ljjszjtxe = account.getBigDecimal("ljjszjtxe");
            BigDecimal fzcssjxzc = account.getBigDecimal("fzcssjxzc");
            // cleanupincome - cleanupfee + compensateincome - assetorigin + ljjszjtxe - fzcssjxzc,
            // e.g. 1000 - 50 + 0 - 5000 + 3000 - 0 = -1050.
            account.set("zcsyssje", BigDecimalUtil.addObjects(cleanupincome, cleanupfee.negate(), compensateincome, assetorigin.negate(), ljjszjtxe, fzcssjxzc.negate()));
            // The clear bill number is stored as upstreambillno, which queryExistsAccounts later
            // reads back so that bills already turned into records are skipped.
            account.set("upstreambillno", zmzj.get("billno"));
            account.set("depreuse", depreuse);
            account.set("billstatus", "1");
            account.set("source", "system");
            return account;
        }
        return null;
    }

    public List<DynamicObject> queryExistsAccounts(long taxOrgId, Date period) {
        // Limits the lookup to the tax org's records that came from a clear bill and whose cleanup
        // date falls in the period's month. The asset is returned as its code, aliased assetno, so
        // it matches the clear bill's card number.
        QFilter q1 = new QFilter("org", "=", taxOrgId);
        Date start = DateUtils.getFirstDateOfMonth(period);
        Date end = DateUtils.getLastDateOfMonth(period);
        QFilter q2 = new QFilter("cleanupdate", ">=", start).and("cleanupdate", "<=", end);
        QFilter q3 = new QFilter("upstreambillno", "is not null", null);
        return QueryServiceHelper.query(ASSET_LOSS_PRE_TAX, "upstreambillno,assetno.assetcode as assetno", new QFilter[]{q1, q2, q3});
    }

    public Map<String, DynamicObject> queryAccDiff(List<Long> accountOrgs, Date period) {
        QFilter q1 = new QFilter("org", "in", accountOrgs);
        Date start = DateUtils.getFirstDateOfMonth(period);
        Date end = DateUtils.getLastDateOfMonth(period);
        QFilter q2 = new QFilter("accountingperiod", ">=", start).and("accountingperiod", "<=", end);
        DynamicObjectCollection objects = QueryServiceHelper.query("tccit_tax_acce_diff", "org,assetdata.id,assetdata.assetcode,assetdata.assetname,zctype,acceleratedepretype", new QFilter[]{q1, q2});
        // Keyed as org_assetcode. Two difference rows for the same org and asset in one month
        // would make toMap throw.
        return objects.stream().collect(Collectors.toMap(d -> d.getString("org") + "_" + d.getString("assetdata.assetcode"), d -> d));
    }
}
