/*
 * Blocks saving a company "other deduction" ledger when two of its entry rows name the same
 * project, or when one of its projects already appears in another ledger of the same organisation
 * within the same calendar year. The in-memory duplicate check runs first and skips the database
 * lookup when it fails. Otherwise `query` loads every entry row of that organisation's ledgers for
 * the year, and each row is compared against the projects collected from the document being saved.
 */
package kd.taxc.tccit.opplugin.taxbook;

import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 公司其他优惠台账保存校验
 * 同一年度内存在相同优惠项目不允许重复保存
 */
public  class OtherTaxDeductionSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity: this.dataEntities) {
                    DynamicObject entity = dataEntity.getDataEntity();
                    DynamicObject org = entity.getDynamicObject("org");
                    Date year = entity.getDate("year");
                    Object pkid = entity.getPkValue();
                    DynamicObjectCollection entryentity = entity.getDynamicObjectCollection("entryentity");
                    // Keys on project id; two rows of this ledger with the same project are
                    // refused with the same message as a project already saved in the year.
                    Map<Long, String> projectMap = entryentity.stream().filter(s -> s.getDynamicObject("project") != null).collect(Collectors.toMap(s -> s.getDynamicObject("project").getLong("id"), s -> s.getDynamicObject("project").getString("projectname"), (a, b) -> a));
                    // Counts rows that have a project and compares that count with the number of
                    // distinct project ids; for example, rows with projects 5, 5 and 7 give a map
                    // of size 2 against a count of 3, so the save is refused.
                    if (projectMap.size() < entryentity.stream().filter(s -> s.getDynamicObject("project") != null).count()) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("已存在相同优惠项目，请修改。", "OtherTaxDeductionSaveOp_0", "taxc-tccit"));
                        // The document has already failed, so the database lookup below is not
                        // needed for it.
                        continue;
                    }
                    // Without an organisation, a year or at least one project there is nothing to
                    // match against, so no stored ledgers are checked.
                    if(org != null && year != null && projectMap.size() > 0) {
                        DynamicObjectCollection query = query(org, year);
                        if(query != null && query.size() > 0) {
                            for (DynamicObject obj: query) {
                                Long id = obj.getLong("entryentity.project");
                                String mainId = obj.getString("id");
                                // Rows from the same ledger (matched by primary key as text) are
                                // skipped so that re-saving an existing ledger does not clash with
                                // its own stored entries. Rows with no project, or whose project
                                // is not in this document, cannot conflict.
                                if((pkid != null && mainId.equals(pkid.toString())) || id == null || !projectMap.containsKey(id)) {
                                    continue;
                                }
                                addFatalErrorMessage(dataEntity, ResManager.loadKDString("已存在相同优惠项目，请修改。", "OtherTaxDeductionSaveOp_0", "taxc-tccit"));
                                // One error is enough per document; later data entities in this
                                // batch are still checked.
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns one flat row per stored entry, with the ledger id repeated on each of its entry
     * rows. The year filter spans the first to the last date of the given year inclusive, so any
     * date inside that year matches.
     */
    private DynamicObjectCollection query(DynamicObject org, Date year) {
        QFilter filter = new QFilter("org.id", "=", org.getLong("id"));
        filter.and(new QFilter("year", ">=", DateUtils.getFirstDateOfYear(year)));
        filter.and(new QFilter("year", "<=", DateUtils.getLastDateOfYear(year)));
        return QueryServiceHelper.query("tccit_other_deductions", "id,entryentity.project", new QFilter[]{filter});
    }

}
