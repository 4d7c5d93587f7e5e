// Replacement of the base tax module: reads the tax-main records (an org's tax information and its tax categories).
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Entity {@code tctb_tax_main}: one record per tax org: {@code taxorg} (the org, referring to
 * {@code bastax_taxorg}/{@code bos_org} by the same id), {@code billstatus} ("C" = audited),
 * {@code enable} ("1" = in use), {@code registertime}, {@code registeraddress}, ... and the entry
 * {@code categoryentryentity} with {@code taxtype} (e.g. "qysds"), {@code enable}, {@code levytype},
 * {@code deadline}, {@code residenttype}. An org "is tax main" when its record is audited and in
 * use; a category is enabled when its row's {@code enable} is "1"/true.
 */
public class TaxcMainDataServiceHelper {
    public static final String ENTITY = "tctb_tax_main";
    private static final String CATEGORY = "categoryentryentity";

    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        List<DynamicObject> found = load(new QFilter("taxorg", "=", orgId));
        return TaxResult.success(found.isEmpty() ? null : found.get(0));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIds(List<Long> orgIds) {
        return TaxResult.success(load(new QFilter("taxorg", "in", orgIds)));
    }

    public static TaxResult<DynamicObject> queryTaxcMainByOrgNum(String orgNumber) {
        List<DynamicObject> found = load(new QFilter("taxorg.number", "=", orgNumber));
        return TaxResult.success(found.isEmpty() ? null : found.get(0));
    }

    public static TaxResult<Boolean> isTaxcMainByOrgId(Long orgId) {
        return TaxResult.success(!load(valid().and(new QFilter("taxorg", "=", orgId))).isEmpty());
    }

    /** Whether the org of that number is tax main; when it is not, the result says so in its message. */
    public static TaxResult<Boolean> isTaxcMainByOrgNum(String orgNumber) {
        boolean taxMain = !load(valid().and(new QFilter("taxorg.number", "=", orgNumber))).isEmpty();
        return new TaxResult<>(true, taxMain ? null : String.format(ResManager.loadKDString(
                "组织%s未维护已审核、可用的税务信息", "TaxcMainDataServiceHelper_0", "taxc-bdtaxr-common"), orgNumber), taxMain);
    }

    /** Ids of the orgs among {@code orgIds} that are tax main. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByOrgIds(List<Long> orgIds) {
        return TaxResult.success(orgIds(load(valid().and(new QFilter("taxorg", "in", orgIds)))));
    }

    /** Ids of every org that is tax main. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIds() {
        return TaxResult.success(orgIds(load(valid())));
    }

    /** The records of the orgs that have a corporate income tax category, with only that category's rows. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainQysdsByOrgIds(List<Long> orgIds) {
        return queryTaxcMainAndCategoryByOrgIdsAndTaxtype(orgIds, "qysds");
    }

    /** The records of the orgs that have the tax category, with only that category's rows. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainAndCategoryByOrgIdsAndTaxtype(List<Long> orgIds, String taxtype) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject main : load(new QFilter("taxorg", "in", orgIds))) {
            DynamicObjectCollection rows = main.getDynamicObjectCollection(CATEGORY);
            rows.removeIf(r -> !taxtype.equals(r.getString("taxtype")));
            if (!rows.isEmpty()) {
                out.add(main);
            }
        }
        return TaxResult.success(out);
    }

    public static TaxResult<Boolean> isTaxcMainQysdsEnableByOrgId(long orgId) {
        Map<String, Boolean> categories = categories(orgId);
        return TaxResult.success(Boolean.TRUE.equals(categories.get("qysds")));
    }

    /** Per org: tax type -> whether that category is enabled. */
    public static TaxResult<Map<Long, Map<String, Boolean>>> isTaxcMainCategoryEnableByOrgIds(List<Long> orgIds) {
        Map<Long, Map<String, Boolean>> out = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            out.put(orgId, categories(orgId));
        }
        return TaxResult.success(out);
    }

    private static Map<String, Boolean> categories(long orgId) {
        Map<String, Boolean> out = new HashMap<>();
        for (DynamicObject main : load(valid().and(new QFilter("taxorg", "=", orgId)))) {
            for (DynamicObject row : main.getDynamicObjectCollection(CATEGORY)) {
                out.merge(row.getString("taxtype"), row.getBoolean("enable"), Boolean::logicalOr);
            }
        }
        return out;
    }

    private static QFilter valid() {
        return new QFilter("billstatus", "=", "C").and(new QFilter("enable", "=", "1"));
    }

    private static List<DynamicObject> load(QFilter filter) {
        DynamicObject[] found = BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{filter});
        List<DynamicObject> out = new ArrayList<>();
        Collections.addAll(out, found);
        return out;
    }

    private static List<Long> orgIds(List<DynamicObject> mains) {
        return mains.stream().map(m -> m.getLong("taxorg.id")).distinct().collect(Collectors.toList());
    }
}
