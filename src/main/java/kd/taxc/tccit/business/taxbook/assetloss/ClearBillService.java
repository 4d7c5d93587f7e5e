/*
 * Selects the clear-bill detail rows to turn into ledger records, and looks up the default
 * depreciation use. queryClearBills loads approved rows for the month and the relevant
 * depreciation uses. queryUnSyncedData drops rows already in the ledger or lacking an
 * accounting-difference row. It groups the rest by bill and asset, the unit that
 * AssetLossService.translate works on.
 */
package kd.taxc.tccit.business.taxbook.assetloss;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class ClearBillService {
    public static final String ENTITY = "fa_clearbill";
    /**
     * Each field is aliased from detail_entry, so each result row is one entry row carrying its
     * bill's number, org and clear date.
     */
    private static final String FIELDS = "billno,org,cleardate,detail_entry.depreuse as depreuse,detail_entry.realcard.number as assetno,detail_entry.netamount as netamount,detail_entry.preresidualval as preresidualval,detail_entry.clearincome as clearincome,detail_entry.clearfare as clearfare,detail_entry.decval as decval,detail_entry.assetqty as assetqty,detail_entry.clearqty as clearqty,detail_entry.measureunit as measureunit,detail_entry.assetvalue as assetvalue,detail_entry.addupdepre as addupdepre";

    private AssetLossService assetLossService = new AssetLossService();

    public Map<String, List<DynamicObject>> queryUnSyncedData(Map<String, DynamicObject> accDiffMap, long taxOrgId, List<Long> accountOrgs, Date period, Long depreuse, long defaultDepreuseId) {
        List<DynamicObject> clearBills = queryClearBills(accountOrgs, period, depreuse, defaultDepreuseId);
        List<DynamicObject> accounts = assetLossService.queryExistsAccounts(taxOrgId, period);
        // Existing ledger rows keyed as billno_assetno. Two ledger records with the same bill
        // number and asset code would make toMap throw.
        Map<String, DynamicObject> accountMap = accounts.stream().collect(Collectors.toMap(d -> formatKey(d.getString("upstreambillno"), d.getString("assetno")), d -> d));
        //剔除不满足条件数据
        clearBills.removeIf(d -> {
            String billno = d.getString("billno");
            String assetno = d.getString("assetno");
            String org = d.getString("org");
            // A row is removed when its bill and asset already have a ledger record, or when no
            // difference row exists for its org and asset.
            return accountMap.get(formatKey(billno, assetno)) != null || accDiffMap.get(formatKey(org, assetno)) == null;
        });

        // Each group holds the rows of one asset on one bill, one per matching use. For example,
        // bill B1, asset A9, with default and selected uses gives one group of two rows.
        return clearBills.stream().collect(Collectors.groupingBy(d -> formatKey(d.getString("billno"), d.getString("assetno"))));
    }

    private List<DynamicObject> queryClearBills(List<Long> accountOrgs, Date period, Long depreuse, long defaultDepreuseId) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("org", "in", accountOrgs));
        Date start = DateUtils.getFirstDateOfMonth(period);
        Date end = DateUtils.getLastDateOfMonth(period);
        qFilters.add(new QFilter("cleardate", ">=", start).and("cleardate", "<=", end));
        qFilters.add(new QFilter("billstatus", "=", "C"));
        // When the selected use differs from the default, rows of both uses are loaded. translate
        // needs the default row for base amounts and the selected row for the remaining fields.
        if (!depreuse.equals(defaultDepreuseId)) {
            qFilters.add(new QFilter("detail_entry.depreuse", "in", Arrays.asList(defaultDepreuseId, depreuse)));
        } else {
            qFilters.add(new QFilter("detail_entry.depreuse", "=", depreuse));
        }
        return QueryServiceHelper.query(ENTITY, FIELDS, qFilters.toArray(new QFilter[0]));
    }

    public String formatKey(String billno, String assetno) {
        // B1 and A9 give "B1_A9". The same format serves both bill keys and org keys, and a null
        // part becomes the text "null".
        return billno + '_' + assetno;
    }

    public DynamicObject queryDefaultDepreuse() {
        // AssetLossTask treats a null result as meaning no default use is configured.
        return QueryServiceHelper.queryOne("fa_depreuse", "id", new QFilter[]{new QFilter("default", "=", "1")});
    }
}
