// Replacement of the base tax module: the declaring-company type of an org (head office, branch, ...) and what follows from it.
package kd.taxc.bdtaxr.common.tccit.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;

/**
 * The corporate income tax application keeps the same rules in its DeclareCompanyTypeService
 * (from the org's group row in {@code tctb_org_group_latest}: "100" independent, "210"/"220"
 * summarizing head office with/without sharing, "311"/"312" branch with/without sharing); these
 * answer through it so both always agree.
 */
public class DeclareCompanyTypeUtils {

    public static String getDeclareCompanyType(String orgId, String endDate) {
        return DeclareCompanyTypeService.getDeclareCompanyType(orgId, endDate);
    }

    /** The org's group row in force at {@code endDate}, or null. */
    public static DynamicObject getOrgGroup(String orgId, String endDate) {
        return DeclareCompanyTypeService.getOrgGroup(orgId, endDate);
    }

    public static Boolean noNeedApply(String declareCompanyType, String orgId, String startDate, String endDate) {
        return DeclareCompanyTypeService.noNeedApply(declareCompanyType, orgId, startDate, endDate);
    }

    /** The draft type ("WP01" ...) for {@code flag} "year", else the quarterly one ("WP11" ...). */
    public static String getDgType(String orgId, String endDate, String flag) {
        return DeclareCompanyTypeService.getDgType(orgId, endDate, flag);
    }

    /** The prepayment business type: "1" independent, "2" head office, "3" cross-province branch. */
    public static String getBusinesstype(String orgId, String startDate, String endDate) {
        return DeclareCompanyTypeService.getBusinesstype(orgId, startDate, endDate);
    }
}
