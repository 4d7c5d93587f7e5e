/*
 * Recomputes branch tax-sharing ledger data for the year before a given period and writes the
 * summed amounts back onto the sharing bills. save runs doSave inside a transaction. For each
 * entry row, doSave works out which organizations the row covers from the latest org-group scheme.
 * The shared engine then deletes and regenerates their detail rows, and those details are totalled
 * per field into the bill. The organization sets are drawn from the scheme's rows, kept only if
 * enabled as of the first day of the period's year, and linked through parentid for up to two
 * levels below a starting org. getIndependentAndSubOrg and getZjgFtzzList build such sets for
 * independently accounted branches and for the head organization.
 */
package kd.taxc.tccit.business.taxbook;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.formplugin.taxbook.engine.BranchShareEngine;

/**
 * @description: 分支机构预缴所得税分摊方式页面
 */
public class BranchShareDialogService {


    /**
     * One engine instance is created at class load and shared by every service object and every
     * call.
     */
    private static final BranchShareEngine engine;

    static {
        engine = new BranchShareEngine();
    }
    /**
     * 字段名称
     */
    private final List<String> fieldNameList = Arrays.asList("income", "salary", "asset");
    /**
     * 在事务中保存，出错时回滚
     */
    public void save(Date period, DynamicObjectCollection entryentity) {
        // The handle is closed by try-with-resources whether doSave succeeds or throws.
        try (TXHandle handle= TX.required()) {
            try {
                doSave(period, entryentity);
            } catch (Throwable e) {
                handle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 保存
     * @param period       所属期间
     * @param entryentity  分录
     */
    public void doSave(Date period, DynamicObjectCollection entryentity) {
        // Data is built for the previous calendar year: a period of 2024-03-31 gives skssqq
        // 2023-01-01 and skssqz 2023-12-31.
        Date year = DateUtils.addYear(period, -1);
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(year);
        Date lastDateOfYear = DateUtils.getLastDateOfYear(year);
        String skssqq = DateUtils.format(firstDateOfYear);
        String skssqz = DateUtils.format(lastDateOfYear);
        List<DynamicObject> saveObjects = new ArrayList<>(entryentity.size());
        // The timestamp and request context are taken once before the loop, so every bill saved in
        // one call carries the same operate time and user.
        String date = DateUtils.formatHMS(new Date());
        RequestContext context = RequestContext.get();
        for (DynamicObject dyo : entryentity) {
            // 保存 分摊台账
            long billid = dyo.getLong("billid");
            //查询方案获取本方案的非独立核算分支机构
            String orgid = dyo.getString("org.id");
            // 这里需要获取独立核算子机构的列表，如果是独立子机构，需要找到其子机构也一同处理了
            List<Long> sonOrgids = new ArrayList<>();
            // The scheme is loaded again for each entry row, even when rows share the same
            // sumschemeid.
            DynamicObject orgGroupLatest = BusinessDataServiceHelper.loadSingle(dyo.getLong("sumschemeid"), "tctb_org_group_latest");
            DynamicObjectCollection orgrow = orgGroupLatest.getDynamicObjectCollection("orgrow");
            List<Long> rowOrgIds = orgrow.stream().map(e -> e.getLong("orgid.id")).collect(Collectors.toList());
            // Enablement is checked at firstDateOfYear plus one year, which is the first day of
            // the period's own year (2024-01-01 in the example above).
            List<Long> enableOrgIds = BranchTaxbookBusinessService.filterEnableOrg(rowOrgIds, DateUtils.addYear(firstDateOfYear, 1));
            List<DynamicObject> enableOrg = orgrow.stream().filter(e-> enableOrgIds.contains(e.getLong("orgid.id"))).collect(Collectors.toList());
            Boolean isIndependentOrg = Objects.equals("0",dyo.getString("hbfnszt"));
            // A row counts as independent only when hbfnszt is "0" and its shareid text is "true";
            // the ternary just yields that conjunction.
            isIndependentOrg = isIndependentOrg && "true".equals(dyo.getString("shareid")) ? true : false;
            String declaration = dyo.getString("declaration");
            Boolean isHeadOrg = "2".equals(declaration);
            if (isIndependentOrg) {
                // On the independent path the org list comes wholly from the scheme, and the row's
                // own org is not added.
                List<Long> independentAndSubOrg = getIndependentAndSubOrg( dyo.getLong("sumschemeid"), firstDateOfYear);
                sonOrgids.addAll(independentAndSubOrg);
            } else {
                if ("3".equals(declaration)) {// 判断是否为非独立核算
                    // For declaration "3" the set is the enabled rows whose parent is this entry's
                    // org.
                    sonOrgids = enableOrg.stream().filter(o ->
                            o.getLong("parentid.id") == dyo.getLong("org.id"))
                            .map(e -> e.getLong("orgid.id")).collect(Collectors.toList());
                } else if (isHeadOrg) { // 判断是否为总机构
                    // For the head org ("2"), the second level takes enabled children with shareid
                    // false, and the third level takes their children; shared children and deeper
                    // levels are left out.
                    List<Long> secondLevelOrg = enableOrg.stream().filter(o ->
                            Boolean.FALSE.equals(o.getBoolean("shareid")) && o.getLong("parentid.id") == dyo.getLong("org.id"))
                            .map(e -> e.getLong("orgid.id")).collect(Collectors.toList());
                    List<Long> thirdLevelOrg = enableOrg.stream().filter(o ->
                            secondLevelOrg.contains(o.getLong("parentid.id")))
                            .map(e -> e.getLong("orgid.id")).collect(Collectors.toList());
                    sonOrgids.addAll(secondLevelOrg);
                    sonOrgids.addAll(thirdLevelOrg);
                }
                // On the non-independent path the row's own org is always added, so for any other
                // declaration value the set holds only this org.
                sonOrgids.add(Long.parseLong(orgid));
            }
            // 1、先清除历史数据
            if (sonOrgids.size() > 0) {
                // Deletion runs once for the whole set before any generation, so a later delete
                // cannot wipe rows that were just regenerated.
                EngineModel engineModel = new EngineModel(orgid, skssqq, skssqz);
                engineModel.getCustom().put("taxorgids", sonOrgids);
                engineModel.getCustom().put("isIndependentOrg", isIndependentOrg);
                engineModel.getCustom().put("isHeadOrg", isHeadOrg);
                engine.deleteData(engineModel);
            }
            // 2、生成数据
            for (Long taxorgid : sonOrgids) {
                // Independent and head rows run the engine under each covered org's own id; other
                // rows run under the entry's org, while taxorgid still names the covered org.
                EngineModel engineModel = new EngineModel(isIndependentOrg || isHeadOrg ? taxorgid.toString():orgid, skssqq, skssqz);
                engineModel.getCustom().put("taxorgid", taxorgid);
                engine.runEngine(engineModel);
            }
            // 基础数据
            QFilter taxorgFilter = new QFilter("taxorg", "in", sonOrgids);
            QFilter startFilter = new QFilter("skssqq", "=", firstDateOfYear);
            QFilter endFilter = new QFilter("skssqz", "=", lastDateOfYear);
            QFilter itemnumberFilter = new QFilter("itemnumber", "in", BranchShareEngine.ITEMNUMBERLIST);
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(billid, "tccit_branch_share_bill");
            // Each name serves both as the entrytype being filtered on and as the bill field being
            // set, so the two must match.
            for (String fieldName: fieldNameList) {
                QFilter entrytypeFilter = new QFilter("entrytype", "=", fieldName);
                QFilter[] filters = {taxorgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter};
                DynamicObject[] deductTzDetails = BusinessDataServiceHelper.load("tccit_branch_share_detail",
                        "amount,fetchamount",
                        filters);
                // Summing starts from zero, so no details gives 0.00; for example, 100.005 +
                // 200.004 = 300.009, which rounds HALF_UP to 300.01.
                BigDecimal amount = Arrays.stream(deductTzDetails).map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                amount = amount.setScale(2, RoundingMode.HALF_UP);
                obj.set(fieldName, amount);
            }
            // The bill is given status and source "1" and stamped with the current user and the
            // shared time.
            obj.set("datastatus", "1");
            obj.set("datasource", "1");
            obj.set("operator", context.getUserName());
            obj.set("operatetime", date);
            saveObjects.add(obj);
        }
        // All bills are updated in one call after the loop; an empty entry collection writes
        // nothing.
        if (saveObjects.size() > 0) {
            SaveServiceHelper.update(saveObjects.toArray(new DynamicObject[0]));
        }
    }

    public List<Long> getIndependentAndSubOrg(Object schemaId, Date firstDateOfYear) {
        // A null scheme id returns an empty list without loading anything.
        if (schemaId == null)
            return new ArrayList<>(0);
        DynamicObject orgGroupLatest = BusinessDataServiceHelper.loadSingle(schemaId, "tctb_org_group_latest");
        DynamicObjectCollection orgrow = orgGroupLatest.getDynamicObjectCollection("orgrow");
        List<Long> rowOrgIds = orgrow.stream().map(e -> e.getLong("orgid.id")).collect(Collectors.toList());
        List<Long> enableOrgIds = BranchTaxbookBusinessService.filterEnableOrg(rowOrgIds, DateUtils.addYear(firstDateOfYear, 1));
        List<DynamicObject> enableOrg = orgrow.stream().filter(e-> enableOrgIds.contains(e.getLong("orgid.id"))).collect(Collectors.toList());
        // The candidates are enabled second-level rows (levelname "2") marked shareid true.
        List<Object> collecnt = enableOrg.stream().filter(a -> "2".equals(a.getString("levelname")) && Boolean.TRUE.equals(a.getBoolean("shareid")))
                .map(s -> s.get("orgid.id")).collect(Collectors.toList());
        // Of these, only orgs whose tax org record has istaxpayer "0" are kept.
        DynamicObjectCollection query = QueryServiceHelper.query("bastax_taxorg", "org.id", new QFilter[]{new QFilter("org.id", "in", collecnt),
                new QFilter("istaxpayer", "=", "0")});
        List<Long> secondNoTaxpayerOrg = query.stream().map(s -> s.getLong("org.id")).collect(Collectors.toList());
        // Their enabled direct children are appended after them, so the result lists the
        // second-level ids first.
        List<Long> thirdLevelOrg = enableOrg.stream().filter(o ->
                        secondNoTaxpayerOrg.contains(o.getLong("parentid.id")))
                        .map(e -> e.getLong("orgid.id")).collect(Collectors.toList());
        secondNoTaxpayerOrg.addAll(thirdLevelOrg);
        return secondNoTaxpayerOrg;
    }

    /**
     * 获取字总机构-非独立核算，返回总机构-分支机构列表
     * @param schemaId
     * @param firstDateOfYear
     */
    public List<Long> getZjgFtzzList(Object schemaId, Date firstDateOfYear) {
        if (schemaId == null)
            return new ArrayList<>(0);
        DynamicObject orgGroupLatest = BusinessDataServiceHelper.loadSingle(schemaId, "tctb_org_group_latest");
        DynamicObjectCollection orgrow = orgGroupLatest.getDynamicObjectCollection("orgrow");
        List<Long> rowOrgIds = orgrow.stream().map(e -> e.getLong("orgid.id")).collect(Collectors.toList());
        List<Long> enableOrgIds = BranchTaxbookBusinessService.filterEnableOrg(rowOrgIds, DateUtils.addYear(firstDateOfYear, 1));
        List<DynamicObject> enableOrg = orgrow.stream().filter(e-> enableOrgIds.contains(e.getLong("orgid.id"))).collect(Collectors.toList());
        // The head is the first enabled row with declaration "2" at levelname "1"; any later
        // matches are ignored.
        Optional<Long> first = enableOrg.stream().filter(a -> "2".equals(a.getString("declaration")) && "1".equals(a.getString("levelname")))
                .map(s -> s.getLong("orgid.id")).findFirst();
        if (!first.isPresent()) {
            // 未找到总机构
            return new ArrayList<>(0);
        }
        Long head = first.get();
        // This is the same two-level walk as the head branch of doSave: the non-shared children of
        // the head, then their children.
        List<Long> secondLevelOrg = enableOrg.stream().filter(o -> Boolean.FALSE.equals(o.getBoolean("shareid"))
                && head.equals(o.getLong("parentid.id"))).map(e -> e.getLong("orgid.id")).collect(Collectors.toList());
        List<Long> thirdLevelOrg = enableOrg.stream().filter(o -> secondLevelOrg.contains(o.getLong("parentid.id")))
                .map(e -> e.getLong("orgid.id")).collect(Collectors.toList());
        secondLevelOrg.addAll(thirdLevelOrg);
        // The head id is appended last, after all of its branches.
        secondLevelOrg.add(head);
        return secondLevelOrg;
    }
}
