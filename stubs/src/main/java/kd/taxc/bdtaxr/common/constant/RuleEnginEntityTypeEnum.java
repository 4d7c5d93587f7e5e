// Replacement of the base tax module: the kinds of accounting detail the rule engine fetches data for.
package kd.taxc.bdtaxr.common.constant;

/** Each kind is named by the detail entity it fills; YEAR_ACC_ENGINE stands for the annual ledger engine. */
public enum RuleEnginEntityTypeEnum {
    TCCIT_YJ_PROFITS_ACCDET("tccit_yj_profits_accdet"),
    TCCIT_YJ_ASSETS_ACCDET("tccit_yj_assets_accdet"),
    TCCIT_YJ_OTHER_ACCDET("tccit_fdctdyw_accdetail"),
    TCCIT_TECHTRANS_ACCDETAIL("tccit_techtrans_accdetail"),
    TCCIT_INCRED_ACCDETAIL("tccit_incred_accdetail"),
    TCCIT_TREDUCED_ACCDETAIL("tccit_treduced_accdetail"),
    TCCIT_NONTAX_ACCDETAIL("tccit_nontax_accdetail"),
    TCCIT_ADD_DEDUCTION_DETAIL("tccit_add_deduction_detail"),
    YEAR_ACC_ENGINE("year_acc_engine");

    private final String entityType;

    RuleEnginEntityTypeEnum(String entityType) {
        this.entityType = entityType;
    }

    public String getEntityType() {
        return entityType;
    }
}
