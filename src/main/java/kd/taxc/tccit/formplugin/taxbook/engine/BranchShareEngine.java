package kd.taxc.tccit.formplugin.taxbook.engine;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.AccountingCaliberService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * Collects the three apportionment factors of a branch (assets, income, salary) into the detail
 * ledger tccit_branch_share_detail from the org's standing-book rules for those items: one set of
 * detail rows per rule, fetched through the accounting caliber for the tax org in custom
 * "taxorgid" and the period of the model.
 */
public class BranchShareEngine implements IEngine {

    public static final String DETAIL_ENTITY = "tccit_branch_share_detail";

    /** The item numbers of the three factors, with and without the trailing "_". */
    public static final List<String> ITEMNUMBERLIST = Collections.unmodifiableList(Arrays.asList(
            "2021-SWTZ-ZFJGSYS-0001", "2021-SWTZ-ZFJGSYS-0001_",
            "2021-SWTZ-ZFJGSYS-0002", "2021-SWTZ-ZFJGSYS-0002_",
            "2021-SWTZ-ZFJGSYS-0003", "2021-SWTZ-ZFJGSYS-0003_"));

    /** Item number -> factor (the detail rows' entrytype). */
    private static final Map<String, String> ENTRYTYPES = new HashMap<>(8);

    static {
        ENTRYTYPES.put("2021-SWTZ-ZFJGSYS-0001", "asset");
        ENTRYTYPES.put("2021-SWTZ-ZFJGSYS-0002", "income");
        ENTRYTYPES.put("2021-SWTZ-ZFJGSYS-0003", "salary");
    }

    /**
     * Deletes the factor detail rows of the tax orgs in custom "taxorgids" for the period.
     */
    @Override
    public void deleteData(EngineModel model) {
        // Deletion takes a collection of tax orgs in "taxorgids", while runEngine reads the single
        // "taxorgid".
        QFilter taxorgFilter = new QFilter("taxorg", QCP.in, model.getCustom().get("taxorgids"));
        // The period must match exactly on both ends; rows of a longer or shorter period stay.
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, DateUtils.stringToDate(model.getStartDate()))
                .and(new QFilter("skssqz", QCP.equals, DateUtils.stringToDate(model.getEndDate())));
        // Only the three factors' rows go, in both item number forms. Other items of the same
        // ledger, org and period stay.
        QFilter itemFilter = new QFilter("itemnumber", QCP.in, ITEMNUMBERLIST);
        DeleteServiceHelper.delete(DETAIL_ENTITY, new QFilter[]{taxorgFilter, dateFilter, itemFilter});
    }

    @Override
    public void runEngine(EngineModel model) {
        // Accepts a Long or its text. A missing key becomes "null" and fails with
        // NumberFormatException.
        Long taxorgid = Long.parseLong(String.valueOf(model.getCustom().get("taxorgid")));
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        List<DynamicObject> rules = RuleService.getSharingAndOrgRules(taxorgid, RuleTypeEnum.STANDBOOK, "nssb").get(RuleTypeEnum.STANDBOOK);
        // With no standing-book rules for the org, nothing is written.
        if (rules == null) {
            return;
        }
        AccountingCaliberService accountingCaliber = new AccountingCaliberService();
        for (DynamicObject rule : rules) {
            DynamicObject standingBook = rule.getDynamicObject("standingbooks");
            String itemnumber = standingBook == null ? null : standingBook.getString("number");
            // A rule without a standing book gives null, which is not in the list. This also keeps
            // the replace below off a null.
            if (!ITEMNUMBERLIST.contains(itemnumber)) {
                continue;
            }
            // Each rule's call gets its own random id.
            List<DynamicObject> details = accountingCaliber.execute(model, taxorgid, rule.getDynamicObjectCollection("entryentity"),
                    UUID.randomUUID().toString(), DETAIL_ENTITY);
            for (DynamicObject detail : details) {
                // org is the org running the model and taxorg the one in custom; the two can
                // differ.
                detail.set("org", Long.parseLong(model.getOrgId()));
                detail.set("taxorg", taxorgid);
                detail.set("skssqq", skssqq);
                detail.set("skssqz", skssqz);
                detail.set("ruleid", rule.getPkValue());
                detail.set("itemnumber", itemnumber);
                // Both forms map to one factor: "2021-SWTZ-ZFJGSYS-0002_" loses its "_" and gives
                // "income".
                detail.set("entrytype", ENTRYTYPES.get(itemnumber.replace("_", "")));
            }
            SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        }
    }
}
