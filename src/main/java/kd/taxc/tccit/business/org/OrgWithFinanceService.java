package kd.taxc.tccit.business.org;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Which profit statement an org fills, from the accounting standard on its policy confirmation,
 * coded as in the basic information of the annual return: 120 to 150 (bank, securities,
 * insurance, guarantee) are financial enterprises; 4xx (public institutions), 5xx (non-profit
 * organisations) and 8xx (government accounting) fill the public-institution statement; every
 * other standard, or none, is a general enterprise.
 */
public class OrgWithFinanceService {

    public static boolean isFinance(DynamicObject policy) {
        String number = getStandardNumber(policy);
        // Exact matches only, so a standard numbered 121 is not financial.
        return "120".equals(number) || "130".equals(number) || "140".equals(number) || "150".equals(number);
    }

    public static boolean isSydw(DynamicObject policy) {
        String number = getStandardNumber(policy);
        // An org without a standard matches none of these prefixes and so counts as a general
        // enterprise.
        return number.startsWith("4") || number.startsWith("5") || number.startsWith("8");
    }

    public static boolean isYbqy(DynamicObject policy) {
        // The three kinds never overlap, since the financial codes all start with 1.
        return !isFinance(policy) && !isSydw(policy);
    }

    private static String getStandardNumber(DynamicObject policy) {
        DynamicObject standard = policy.getDynamicObject("accountingstandards");
        return standard == null ? "" : standard.getString("number");
    }
}
