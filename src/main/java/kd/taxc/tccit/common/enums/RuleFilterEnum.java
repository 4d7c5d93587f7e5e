package kd.taxc.tccit.common.enums;

import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.taxc.tccit.common.utils.TaxRuleConstantUtils;

/**
 * Extra filters the rule engine puts on a data source when it fetches an item from it. A data
 * source that feeds several items keeps each item to its own rows: the wage and salary ledger by
 * cost type, the donation ledger by donation type (its item numbers), the real-estate special
 * business ledger to audited bills. Entity names and fields are those the project uses for these
 * ledgers; tccit_gyxjz_acc is taken as the donation ledger (contributetype holds the item).
 */
public enum RuleFilterEnum {

    /** 职工薪酬纳税调整台账 */
    SALARY_INTEDEDUCT("tccit_salary_intededuct", Arrays.asList(FilterEnum.SALARY_GZXJ)),
    /** 捐赠支出台账 */
    CONTRIBUTE("tccit_gyxjz_acc", Arrays.asList(FilterEnum.CONTRIBUTE_3010401, FilterEnum.CONTRIBUTE_3010403,
            FilterEnum.CONTRIBUTE_301040201, FilterEnum.CONTRIBUTE_301040202, FilterEnum.CONTRIBUTE_301040203,
            FilterEnum.CONTRIBUTE_301040204, FilterEnum.CONTRIBUTE_301040205)),
    /** 房地产开发企业特定业务台账 */
    SPEC_BUS_REAL_DEV("tccit_spec_bus_real_dev", Arrays.asList(FilterEnum.REAL_DEV_AUDITED));

    /**
     * Entity number of the data source that the filters apply to.
     */
    private String entryName;
    private List<FilterEnum> filterEnumList;

    RuleFilterEnum(String entryName, List<FilterEnum> filterEnumList) {
        this.entryName = entryName;
        this.filterEnumList = filterEnumList;
    }

    public String getEntryName() {
        return entryName;
    }

    /**
     * A fixed-size list from Arrays.asList. Adding or removing entries throws. The filters are in
     * declaration order.
     */
    public List<FilterEnum> getFilterEnumList() {
        return filterEnumList;
    }

    /**
     * One filter and the items (comma-separated item numbers) it applies to.
     */
    public enum FilterEnum {

        /** 工资薪金支出 */
        SALARY_GZXJ("3010101", new QFilter("costtype", "=", "gzxj")),
        /**
         * contributeType is a static method, so these constant arguments may call it. A static
         * field of this enum would not be set yet while the constants are being built.
         */
        CONTRIBUTE_3010401("3010401", contributeType("3010401")),
        CONTRIBUTE_3010403("3010403", contributeType("3010403")),
        CONTRIBUTE_301040201("301040201", contributeType("301040201")),
        CONTRIBUTE_301040202("301040202", contributeType("301040202")),
        CONTRIBUTE_301040203("301040203", contributeType("301040203")),
        CONTRIBUTE_301040204("301040204", contributeType("301040204")),
        CONTRIBUTE_301040205("301040205", contributeType("301040205")),
        /** 销售未完工产品、实际发生的税金及附加：只取已审核的台账 */
        REAL_DEV_AUDITED(TaxRuleConstantUtils.NUBER_8010501 + "," + TaxRuleConstantUtils.NUBER_8010502, new QFilter("billstatus", "=", "C"));

        private String itemNumber;
        /**
         * Built once when the enum loads and shared by every fetch that uses this constant.
         */
        private QFilter filter;

        FilterEnum(String itemNumber, QFilter filter) {
            this.itemNumber = itemNumber;
            this.filter = filter;
        }

        /**
         * Matches on the number of the referenced donation type, e.g. "3010401" keeps only the
         * rows of item 3010401.
         */
        private static QFilter contributeType(String number) {
            return new QFilter("contributetype.number", "=", number);
        }

        public String getItemNumber() {
            return itemNumber;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
