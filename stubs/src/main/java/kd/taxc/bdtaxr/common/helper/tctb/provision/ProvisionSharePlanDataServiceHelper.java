// Replacement of the base tax module: reads the tax provision share plans of orgs.
package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Entity {@code tctb_provision_share_plan}: {@code org}, {@code taxcategory} (the base tax
 * category id) and the entry {@code ruleentity} whose {@code rule} refers to a provision rule
 * ({@code tctb_provision_rule}: {@code enable}, {@code cycle}, {@code booktype}). One flat row per
 * rule row, named as the callers read them.
 */
public class ProvisionSharePlanDataServiceHelper {
    public static final String ENTITY = "tctb_provision_share_plan";

    public static TaxResult<DynamicObjectCollection> queryProvisionSharePlanByOrgIdsAndCategoryId(List<Long> orgIds, Long categoryId) {
        return TaxResult.success(QueryServiceHelper.query(ENTITY,
                "id,org,taxcategory,ruleentity.rule.id,ruleentity.rule.enable,ruleentity.rule.cycle,ruleentity.rule.booktype",
                new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("taxcategory", "=", categoryId)}));
    }
}
