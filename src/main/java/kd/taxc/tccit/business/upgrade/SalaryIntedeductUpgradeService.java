/*
 * Rewrites the fetch rules of tax items that read from the salary ledger or the cross-period
 * deduction ledger so that they read from the combined salary and cross-period deduction data
 * source instead. beforeExecuteSqlWithResult resets a failure flag and calls update, which runs
 * updateSalaryAccountRules and then updateInterteDeductRules and joins their messages. Each step
 * maps the combined source's accounting and pre-tax deduction variants to their data source id and
 * money entry id. It then reads the fetch entries pointing at its old ledger, picks a variant by
 * project type and a filter by the old amount field's name, and writes all rows in one batch
 * update. A step that catches an exception sets the shared upgradeFailed flag and returns the
 * exception text.
 */
package kd.taxc.tccit.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

import org.apache.commons.compress.utils.Sets;

/**
 * 取数规则升级：将工资薪金台账、跨期扣除台账的取数规则改为从工资薪金及跨期扣除项目台账取数，
 * 并按金额字段重新设置过滤条件
 */
public class SalaryIntedeductUpgradeService implements IUpgradeService {

    /**
     * 会计核算的行规则
     */
    private final static Set<String> ACCOUNTING_RULES = Sets.newHashSet("zzje", "bksqlzje", "byxkcdgxfje",
        "gjzqtglfdgxfje", "qtglfgjzbqydgxfje", "wqdhgpj", "zzjeqs", "byxkcje", "bfsr", "tbje", "xekcjs", "zmjt", "sjzffjr", "cgjrqydk", "tzwdw", "zbrhbkkc", "qtbkkc");

    /**
     * 税前扣除的行规则
     */
    private final static Set<String> DEDUCTIONS_RULES = Sets.newHashSet("sjje", "sjfsje", "swkjje", "sjzcje", "ssje");

    private final static String SALARY_ACCOUNT_ACTUALPAY_FILTERJSON = "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"sjzf\",\"Id\":\"val1\"}],\"CompareType\":\"105\",\"Id\":\"val2\",\"Logic\":\"0\",\"FieldName\":\"accounttype\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"val3\"}],\"CompareType\":\"105\",\"Id\":\"val4\",\"Logic\":\"0\",\"FieldName\":\"salarypaytype\"}]}";
    private final static String SALARY_ACCOUNT_LASTYEARPAY_FILTERJSON = "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"sjzf\",\"Id\":\"val1\"}],\"CompareType\":\"105\",\"Id\":\"val2\",\"Logic\":\"0\",\"FieldName\":\"accounttype\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"val3\"}],\"CompareType\":\"105\",\"Id\":\"val4\",\"Logic\":\"0\",\"FieldName\":\"salarypaytype\"}]}";
    private final static String SALARY_ACCOUNT_GIVEMONEY_FILTERJSON = "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"sjzf\",\"Id\":\"val1\"}],\"CompareType\":\"105\",\"Id\":\"val2\",\"Logic\":\"0\",\"FieldName\":\"accounttype\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"val3\"}],\"CompareType\":\"105\",\"Id\":\"val4\",\"Logic\":\"0\",\"FieldName\":\"salarypaytype\"}]}";
    private final static String SALARY_ACCOUNT_ACTUALPAYNOTAX_FILTERJSON = "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"bksqkc\",\"Id\":\"val1\"}],\"CompareType\":\"105\",\"Id\":\"val2\",\"Logic\":\"0\",\"FieldName\":\"accounttype\"}]}";
    private final static String INTERTE_DEDUCT_ACTUALPAY_FILTERJSON = "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"sjzf\",\"Id\":\"val1\"}],\"CompareType\":\"105\",\"Id\":\"val2\",\"Logic\":\"0\",\"FieldName\":\"accounttype\"}]}";
    private final static String INTERTE_DEDUCT_PROVISIONMONEY_FILTERJSON = "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"zmjt\",\"Id\":\"val1\"}],\"CompareType\":\"105\",\"Id\":\"val2\",\"Logic\":\"0\",\"FieldName\":\"accounttype\"}]}";

    /**
     * Shared by both steps: either catch block sets it to true, and it is cleared only at the
     * start of beforeExecuteSqlWithResult, so calling update directly keeps a failure recorded by
     * an earlier call.
     */
    private boolean upgradeFailed;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Each step's outcome, including exceptions, appears in the log text; the result is
        // marked unsuccessful when either step caught an exception.
        UpgradeResult result = new UpgradeResult();
        // Reset first so that a failure from an earlier call on the same instance does not mark
        // this run as failed.
        upgradeFailed = false;
        result.setLog(this.update());
        result.setSuccess(!upgradeFailed);
        return result;
    }

    /**
     * Salary rules are upgraded before cross-period rules. The two steps are independent, so a
     * failure in updateSalaryAccountRules does not stop updateInterteDeductRules.
     */
    public String update() {
        // A typical message is the salary step's text, then " AND ", then the cross-period step's
        // text; an exception's toString takes the place of whichever side failed.
        StringBuilder result = new StringBuilder();
        result.append(updateSalaryAccountRules());
        result.append(" AND ");
        result.append(updateInterteDeductRules());
        return result.toString();
    }

    /**
     * 修改工资薪金台账的取数规则
     *
     * @return 修改结果
     */
    public String updateSalaryAccountRules() {
        try {
            // Id of the custom data source registered for entity tccit_salary_account; fetch
            // entries whose ftable holds this id are the ones this step migrates.
            DynamicObject salaryAccountFID = QueryServiceHelper.queryOne("tctb_custom_datasource","id",new QFilter[]{new QFilter("entityname","=","tccit_salary_account")});
            // Lists every data source of entity tccit_salary_intededuct with its entry whose field
            // name is money; the left join keeps a data source that has no such entry, giving it a
            // null FENTRYID. Columns are read below by their upper-case names.
            List<Map<String,Object>> querys = DBUtils.query("SELECT t1.fid,t1.fbizname,t2.fentryid,t2.fbizsubname FROM ((SELECT fid,fbizname FROM t_tctb_datasource  WHERE fentityname='tccit_salary_intededuct') t1 LEFT JOIN (SELECT fid,fentryid,fbizsubname FROM t_tctb_datasource_entry WHERE ffieldname='money') t2 ON t2.fid=t1.fid)");
            // Holds the data source id and money entry id for the accounting and deduction
            // variants; a key stays absent when no row carries the matching business name, so
            // later lookups yield null.
            Map<String,Object> map = new HashMap<>();
            for(Map<String,Object> query : querys){
                Object entityID = query.get("FID");
                Object moneyID = query.get("FENTRYID");
                // The same resource key must be used here and in updateInterteDeductRules,
                // otherwise the two methods would map different data sources.
                if(ResManager.loadKDString("工资薪金及跨期扣除项目台账-会计核算", "SalaryIntedeductUpgradeService_0", "taxc-tccit").equals(query.get("FBIZNAME"))){
                    // Business names are compared with the text loaded for each resource key, so a
                    // stored name that differs from that text matches neither branch; when several
                    // rows share a name, the last one read wins.
                    map.put("accountingEntityID",entityID);
                    map.put("accountingMoneyID",moneyID);
                }else if(ResManager.loadKDString("工资薪金及跨期扣除项目台账-税前扣除", "SalaryIntedeductUpgradeService_1", "taxc-tccit").equals(query.get("FBIZNAME"))){
                    map.put("deductionsEntityID",entityID);
                    map.put("deductionsMoneyID",moneyID);
                }
            }
            // Fetch entries still pointing at the old ledger, each joined to the data source entry
            // named by its amount field so that its field name (FFIELDNAME) can choose the filter.
            // A rerun selects only rows whose ftable still holds the old ledger id.
            List<Map<String,Object>> targets = DBUtils.query("SELECT t1.fentryid,t1.ftable,t1.famountfield,t2.ffieldname,t1.fprojecttype FROM ((SELECT fentryid,ftable,famountfield,fprojecttype FROM t_tccit_item_fetchentry WHERE ftable='"+salaryAccountFID.get("id")+"') t1 LEFT JOIN t_tctb_datasource_entry t2 ON t1.famountfield=t2.fentryid)");
            List<Object[]> paramList = new ArrayList<>(targets.size());
            for(Map<String,Object> target : targets){
                Object salaryIntedeductVal = null;
                Object moneyVal = null;
                // Project type picks the variant: a row with FPROJECTTYPE "zzje" gets the
                // accounting ids and one with "sjje" gets the deduction ids. A type in neither set
                // leaves both values null, and the update writes those nulls into ftable and
                // famountfield.
                if(ACCOUNTING_RULES.contains(target.get("FPROJECTTYPE"))){
                    salaryIntedeductVal = map.get("accountingEntityID");
                    moneyVal = map.get("accountingMoneyID");
                }else if(DEDUCTIONS_RULES.contains(target.get("FPROJECTTYPE"))){
                    salaryIntedeductVal = map.get("deductionsEntityID");
                    moneyVal = map.get("deductionsMoneyID");
                }
                // Amount fields other than the four handled below leave both filter values null,
                // so the update clears any existing filter on those rows.
                String filtercondition = null;
                String conditionjson = null;

                if("actualpay".equals(target.get("FFIELDNAME"))){
                    filtercondition = ResManager.loadKDString("核算类型 等于 实际支付  并且            工资薪金支付类型 等于 本年计提本年支付工资薪金  ", "SalaryIntedeductUpgradeService_2", "taxc-tccit");
                    // Two filter rows, on accounttype and on salarypaytype, with salarypaytype 1
                    // here. The placeholders val1 to val4 are replaced with fresh Uuid16 ids so
                    // that each stored filter row and value gets its own Id.
                    conditionjson = "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"sjzf\",\"Id\":\"val1\"}],\"CompareType\":\"105\",\"Id\":\"val2\",\"Logic\":\"0\",\"FieldName\":\"accounttype\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"val3\"}],\"CompareType\":\"105\",\"Id\":\"val4\",\"Logic\":\"0\",\"FieldName\":\"salarypaytype\"}]}"
                            .replace("val1",Uuid16.create().toString())
                            .replace("val2",Uuid16.create().toString())
                            .replace("val3",Uuid16.create().toString())
                            .replace("val4",Uuid16.create().toString());
                }else if("lastyearpay".equals(target.get("FFIELDNAME"))){
                    // Same two-row filter as for actualpay, differing only in the salarypaytype
                    // value, which is 2.
                    filtercondition = ResManager.loadKDString("核算类型 等于 实际支付  并且            工资薪金支付类型 等于 本年汇算清缴前支付上年度计提工资  ", "SalaryIntedeductUpgradeService_3", "taxc-tccit");
                    conditionjson = "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"sjzf\",\"Id\":\"val1\"}],\"CompareType\":\"105\",\"Id\":\"val2\",\"Logic\":\"0\",\"FieldName\":\"accounttype\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"val3\"}],\"CompareType\":\"105\",\"Id\":\"val4\",\"Logic\":\"0\",\"FieldName\":\"salarypaytype\"}]}"
                            .replace("val1",Uuid16.create().toString())
                            .replace("val2",Uuid16.create().toString())
                            .replace("val3",Uuid16.create().toString())
                            .replace("val4",Uuid16.create().toString());
                }else if("givemoney".equals(target.get("FFIELDNAME"))){
                    // Same two-row shape again, this time with salarypaytype 3.
                    filtercondition = ResManager.loadKDString("核算类型 等于 实际支付  并且            工资薪金支付类型 等于 次年汇算清缴前支付本年度已计提工资  ", "SalaryIntedeductUpgradeService_4", "taxc-tccit");
                    conditionjson = "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"sjzf\",\"Id\":\"val1\"}],\"CompareType\":\"105\",\"Id\":\"val2\",\"Logic\":\"0\",\"FieldName\":\"accounttype\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"val3\"}],\"CompareType\":\"105\",\"Id\":\"val4\",\"Logic\":\"0\",\"FieldName\":\"salarypaytype\"}]}"
                            .replace("val1",Uuid16.create().toString())
                            .replace("val2",Uuid16.create().toString())
                            .replace("val3",Uuid16.create().toString())
                            .replace("val4",Uuid16.create().toString());
                }else if("actualpaynotax".equals(target.get("FFIELDNAME"))){
                    // A single row on accounttype only, so just val1 and val2 need new ids.
                    filtercondition = ResManager.loadKDString("核算类型 等于 不可税前扣除  ", "SalaryIntedeductUpgradeService_5", "taxc-tccit");
                    conditionjson = "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"bksqkc\",\"Id\":\"val1\"}],\"CompareType\":\"105\",\"Id\":\"val2\",\"Logic\":\"0\",\"FieldName\":\"accounttype\"}]}"
                            .replace("val1",Uuid16.create().toString())
                            .replace("val2",Uuid16.create().toString());
                }
                Object entryVal = target.get("FENTRYID");
                // Order must match the UPDATE placeholders: ftable, famountfield,
                // ffiltercondition, ffconditionjson, then fentryid as the key. For a row with
                // FPROJECTTYPE "sjje" and FFIELDNAME "lastyearpay", this holds the deduction data
                // source id, its money entry id, the salarypaytype 2 text and JSON, and the row's
                // own entry id.
                Object[] param = {salaryIntedeductVal,moneyVal,filtercondition,conditionjson,entryVal};
                paramList.add(param);
            }
            // An empty list skips the batch and returns the no-rules message, and that outcome
            // still counts as success.
            if(EmptyCheckUtils.isNotEmpty(paramList)){
                // All rows are written in one batch after the loop, so an exception while building
                // the parameters leaves the table untouched.
                DBUtils.executeBatch("UPDATE t_tccit_item_fetchentry SET ftable=?,famountfield=?,ffiltercondition=?,ffconditionjson=? WHERE fentryid=?",paramList);
                return ResManager.loadKDString("工资薪金台账取数规则升级成功", "SalaryIntedeductUpgradeService_6", "taxc-tccit");
            }else{
                return ResManager.loadKDString("工资薪金台账无取数规则可升级", "SalaryIntedeductUpgradeService_7", "taxc-tccit");
            }
        } catch (Exception e) {
            // Failures are returned as log text rather than thrown, and the upgrade result
            // reports failure.
            upgradeFailed = true;
            return e.toString();
        }
    }

    /**
     * 修改跨期扣除台账的取数规则
     *
     * @return 升级结果
     */
    public String updateInterteDeductRules() {
        try {
            // Same flow as updateSalaryAccountRules, but it targets rules reading from the
            // cross-period deduction ledger, and only actualpay and provisionmoney get filters.
            DynamicObject interteDeductFID = QueryServiceHelper.queryOne("tctb_custom_datasource","id",new QFilter[]{new QFilter("entityname","=","tccit_interte_deduct")});
            // Same source lookup as the salary step: both ledgers migrate onto the same combined
            // data source, so both maps are filled from the same rows.
            List<Map<String,Object>> querys = DBUtils.query("SELECT t1.fid,t1.fbizname,t2.fentryid,t2.fbizsubname FROM ((SELECT fid,fbizname FROM t_tctb_datasource  WHERE fentityname='tccit_salary_intededuct') t1 LEFT JOIN (SELECT fid,fentryid,fbizsubname FROM t_tctb_datasource_entry WHERE ffieldname='money') t2 ON t2.fid=t1.fid)");
            Map<String,Object> map = new HashMap<>();
            for(Map<String,Object> query : querys){
                Object entityID = query.get("FID");
                Object moneyID = query.get("FENTRYID");
                if(ResManager.loadKDString("工资薪金及跨期扣除项目台账-会计核算", "SalaryIntedeductUpgradeService_0", "taxc-tccit").equals(query.get("FBIZNAME"))){
                    map.put("accountingEntityID",entityID);
                    map.put("accountingMoneyID",moneyID);
                }else if(ResManager.loadKDString("工资薪金及跨期扣除项目台账-税前扣除", "SalaryIntedeductUpgradeService_1", "taxc-tccit").equals(query.get("FBIZNAME"))){
                    map.put("deductionsEntityID",entityID);
                    map.put("deductionsMoneyID",moneyID);
                }
            }
            // Selects rules whose ftable holds the cross-period ledger's id; project types are
            // classified with the same two sets as in the salary step.
            List<Map<String,Object>> targets = DBUtils.query("SELECT t1.fentryid,t1.ftable,t1.famountfield,t2.ffieldname,t1.fprojecttype FROM ((SELECT fentryid,ftable,famountfield,fprojecttype FROM t_tccit_item_fetchentry WHERE ftable='"+interteDeductFID.get("id")+"') t1 LEFT JOIN t_tctb_datasource_entry t2 ON t1.famountfield=t2.fentryid)");
            List<Object[]> paramList = new ArrayList<>(targets.size());
            for(Map<String,Object> target : targets){
                Object salaryIntedeductVal = null;
                Object moneyVal = null;
                if(ACCOUNTING_RULES.contains(target.get("FPROJECTTYPE"))){
                    salaryIntedeductVal = map.get("accountingEntityID");
                    moneyVal = map.get("accountingMoneyID");
                }else if(DEDUCTIONS_RULES.contains(target.get("FPROJECTTYPE"))){
                    salaryIntedeductVal = map.get("deductionsEntityID");
                    moneyVal = map.get("deductionsMoneyID");
                }
                String filtercondition = null;
                String conditionjson = null;

                // Unlike the salary step, actualpay here filters only on accounttype, with no
                // salarypaytype row.
                if("actualpay".equals(target.get("FFIELDNAME"))){
                    filtercondition = ResManager.loadKDString("核算类型 等于 实际支付  ", "SalaryIntedeductUpgradeService_8", "taxc-tccit");
                    conditionjson = "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"sjzf\",\"Id\":\"val1\"}],\"CompareType\":\"105\",\"Id\":\"val2\",\"Logic\":\"0\",\"FieldName\":\"accounttype\"}]}"
                            .replace("val1",Uuid16.create().toString())
                            .replace("val2",Uuid16.create().toString());
                }else if("provisionmoney".equals(target.get("FFIELDNAME"))){
                    // provisionmoney gets the accounttype value zmjt; any other field name,
                    // lastyearpay and givemoney included, leaves the filter null and so clears it.
                    filtercondition = ResManager.loadKDString("核算类型 等于 账面计提  ", "SalaryIntedeductUpgradeService_9", "taxc-tccit");
                    conditionjson = "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"zmjt\",\"Id\":\"val1\"}],\"CompareType\":\"105\",\"Id\":\"val2\",\"Logic\":\"0\",\"FieldName\":\"accounttype\"}]}"
                            .replace("val1",Uuid16.create().toString())
                            .replace("val2",Uuid16.create().toString());
                }
                Object entryVal = target.get("FENTRYID");
                // Same column order as the UPDATE placeholders, with the entry id last as the key.
                Object[] param = {salaryIntedeductVal,moneyVal,filtercondition,conditionjson,entryVal};
                paramList.add(param);
            }
            // As in the salary step, no matching rules means no write and a success result
            // carrying the no-rules message.
            if(EmptyCheckUtils.isNotEmpty(paramList)){
                DBUtils.executeBatch("UPDATE t_tccit_item_fetchentry SET ftable=?,famountfield=?,ffiltercondition=?,ffconditionjson=? WHERE fentryid=?",paramList);
                return ResManager.loadKDString("跨期扣除台账取数规则升级成功", "SalaryIntedeductUpgradeService_10", "taxc-tccit");
            }else{
                return ResManager.loadKDString("跨期扣除台账无取数规则可升级", "SalaryIntedeductUpgradeService_11", "taxc-tccit");
            }
        } catch (Exception e) {
            // Sets the shared flag even when the salary step succeeded, so
            // beforeExecuteSqlWithResult reports failure while the log still carries the salary
            // step's success text.
            upgradeFailed = true;
            return e.toString();
        }
    }
}
