/*
 * Copies loss-carryforward rows from approved corporate income tax returns into the loss ledger
 * entity tccit_mbyqks_acc, one ledger card per organisation, loss year, loss type and carryforward
 * term. syncData loads the returns, keeps those with status "C", groups their tccit_qysds_a106000
 * rows by return id and passes each group to handleData. For every earlier year still showing a
 * loss, handleData rewrites that year's offset line on the unexpired cards. It then creates,
 * updates or deletes the current year's cards. New and changed cards are gathered into two lists
 * and saved only after every group is done, while deletions run at once during processing.
 */
package kd.taxc.tccit.business.sync;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 弥补亏损台账转入数据
 */
public class MbksTaxbookSyncHandle {

    private static Log log = LogFactory.getLog(MbksTaxbookSyncHandle.class);

    /**
     * Entry point. It never throws: any exception, including one from the helpers below, is caught
     * and only its message is logged. Because saving comes last, a failure in any group means
     * nothing from the batch is saved.
     */
    public void syncData(List<Object> ids) {
        try {
            log.info("弥补亏损台账需要同步的申报表ID:{}",ids);

            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tcvat_nsrxx");
            // 1、查询纳税申报列表查询
            DynamicObject[]  loadResult = BusinessDataServiceHelper.load(ids.toArray(),mainEntityType);
            if (loadResult == null || loadResult.length < 1) {
                log.info("弥补亏损台账数据同步失败，原因：这批ID未查到纳税申报数据");
                return;
            }
            //已审核数据
            List<DynamicObject>  auditDataList = Arrays.stream(loadResult).filter(e -> "C".equals(e.getString("billstatus"))).collect(Collectors.toList());
            // Ids are collected as strings for the sbbid "in" filter, while the map on the next
            // line is keyed by the long value so it can be looked up with the long sbbid keys of
            // a106000Map.
            List<Object>  auditIds = auditDataList.stream().map(e->e.getString("id")).collect(Collectors.toList());
            Map<Long,List<DynamicObject>> nxxMap = auditDataList.stream().collect(Collectors.groupingBy(e->e.getLong("id")));

            // 2、查询弥补亏损数据相关信息
            DynamicObjectCollection a106000List = QueryServiceHelper.query("tccit_qysds_a106000","*",
                    new QFilter[]{
                            new QFilter("sbbid","in",auditIds)
                    });
            // An empty query result ends the sync before any ledger card is loaded or changed.
            if (CollectionUtils.isEmpty(a106000List)) {
                log.info("弥补亏损台账数据同步失败，原因：不存在需要同步的弥补亏损数据");
                return;
            }

            // 3、弥补亏损数据按申报表ID分组
            Map<Long,List<DynamicObject>> a106000Map = a106000List.stream().collect(Collectors.groupingBy(e->e.getLong("sbbid")));
            List<DynamicObject> saveList = new ArrayList<>();
            List<DynamicObject> updateList = new ArrayList<>();
            // 4、遍历分组后的数据
            for (Map.Entry<Long, List<DynamicObject>> entry : a106000Map.entrySet()) {
                // saveList and updateList are shared by every group, so each group only appends to
                // them and no group saves on its own.
                handleData(nxxMap, entry, saveList, updateList);
            }
            if (CollectionUtils.isNotEmpty(saveList)) {
                // New cards and changed cards are saved in separate calls, new ones first.
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
            }
            if (CollectionUtils.isNotEmpty(updateList)) {
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            }
        }catch (Exception e) {
            log.error("弥补亏损台账数据同步失败，原因:{}",e.getMessage());
        }

    }

    private void handleData(Map<Long, List<DynamicObject>> nxxMap, Map.Entry<Long, List<DynamicObject>> entry,
                            List<DynamicObject> saveList, List<DynamicObject> updateList) {
        // Groups whose return id is missing from nxxMap are skipped, which covers returns that
        // were loaded but not approved. Groups whose id maps to more than one approved record are
        // also skipped, because the organisation would be ambiguous.
        Long key = entry.getKey();
        List<DynamicObject> nxxList = nxxMap.get(key);
        if (CollectionUtils.isEmpty(nxxList)) {
            return;
        }
        if (nxxList.size() > 1) {
            return;
        }
        // 组织
        Long orgid = nxxList.get(0).getDynamicObject("org").getLong("id");
        // A106000数据
        List<DynamicObject> nxxA106000List = entry.getValue();
        // 获取亏损额小于0且不是当年行的数据
        List<DynamicObject> effectiveList = nxxA106000List.stream().filter(e -> BigDecimal.ZERO.compareTo(e.getBigDecimal("qyndynbe")) > 0)
                .filter(e->!"11".equals(e.getString("ewblxh"))).collect(Collectors.toList());

        // Each remaining row's nd is parsed with pattern "yyyy", so the dates are the start of the
        // loss year and can be matched exactly against the ledger's happenyear.
        List<Date> ndList = effectiveList.stream().map(e -> DateUtils.stringToDate(e.getString("nd"), "yyyy")).collect(Collectors.toList());

        // 台账数据加载
        DynamicObject[] taxbookDatas = loadTaxbookData(orgid, ndList);
        //当年行
        Optional<DynamicObject> bndRow = nxxA106000List.stream().filter(e -> "11".equals(e.getString("ewblxh"))).findFirst();
        // Without a row with ewblxh "11" there is no current year to offset against, so the group
        // makes no change even though its ledger cards were already loaded.
        if (!bndRow.isPresent()) {
            return;
        }
        // 当年度日期
        String bndStr = bndRow.get().getString("nd");
        Date thisYear = DateUtils.stringToDate(bndStr, "yyyy");
        // Earlier years are handled before handleThisYearRow. The two paths load cards separately,
        // and the current-year path filters on the current year only.
        for (DynamicObject row : effectiveList) {
            // 4.1、处理以前年度亏损数据
            handleA106000Data(thisYear, taxbookDatas, row, updateList);
        }
        // 4.2、处理当年度数据
        handleThisYearRow(bndRow.get(), orgid, saveList, updateList);
    }

    /**
     * Only cards for the row's loss year whose expiry year ksdqnd is strictly after the current
     * year are changed. When no card matches, the row has no effect.
     */
    private void handleA106000Data(Date thisYear, DynamicObject[] taxbookDatas, DynamicObject row,
                                   List<DynamicObject> updateList) {
        String nd = row.getString("nd");
        Date year = DateUtils.stringToDate(nd, "yyyy");
        // This assert runs only when assertions are enabled; otherwise a null year fails inside
        // the compareTo below.
        assert year != null;
        List<DynamicObject> ndDataList = Arrays.stream(taxbookDatas).filter(e -> e.getDate("happenyear").compareTo(year) == 0)
                .filter(e -> thisYear.compareTo(e.getDate("ksdqnd")) < 0 ).collect(Collectors.toList());
        // A single matching card takes the row's total hj as this year's offset. With several
        // matching cards, a single total cannot be split between them, so each card takes its own
        // remaining amount from the working paper.
        if (ndDataList.size() == 1) {
            // 只有一条未到期台账数据,就直接修改
            modifyTaxbook(ndDataList.get(0), row, thisYear);
            updateList.add(ndDataList.get(0));
        }
        if (ndDataList.size() > 1) {
            // 多条台账数据,按底稿中的剩余可弥补数处理
            modifyTaxbook(ndDataList, row, thisYear);
            updateList.addAll(ndDataList);
        }
    }

    private void handleThisYearRow(DynamicObject thisYearRow, Long orgid, List<DynamicObject> saveList,
                                   List<DynamicObject> updateList) {
        String nd = thisYearRow.getString("nd");
        Date year = DateUtils.stringToDate(nd, "yyyy");
        DynamicObject[] taxbookDatas = loadTaxbookData(orgid, Collections.singletonList(year));
        // The cards loaded here cover every loss type for the current year. Their presence decides
        // whether cards are created from scratch or reconciled one type at a time.
        if (taxbookDatas.length == 0) {
            // 如果当前年度没有台账数据,操作新增数据
            addTaxbook(thisYearRow, year, orgid, saveList);
        } else {
            // 当前年度已有台账数据,修改、新增或删除
            modifyTaxbook(thisYearRow, year, orgid, taxbookDatas, saveList, updateList);
        }
    }

    /**
     * For one card, the offset line dated bndDate is replaced by a fresh line holding hj, and the
     * card totals are recomputed from all lines. Losses are stored as negative lossmoney, so the
     * balance is lossmoney plus the sum of offsets. Example: lossmoney -1000, an earlier line of
     * 300 and hj 200 give a line sum of 500, so jydmbje is -500 and ljmbzcksje is 500.
     */
    private void modifyTaxbook(DynamicObject object, DynamicObject row, Date bndDate) {
        BigDecimal hj = row.getBigDecimal("hj");
        DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
        BigDecimal lossmoney = object.getBigDecimal("lossmoney");
        Optional<DynamicObject> mbnd = entryentity.stream().filter(e -> e.getDate("mbnd").compareTo(bndDate) == 0).findFirst();
        // Only the first line dated bndDate is removed. Removing it first keeps a rerun from
        // counting the same year twice.
        mbnd.ifPresent(entryentity::remove);
        // A zero or negative hj leaves the card with no line for this year, so a rerun with a
        // smaller figure withdraws the earlier offset.
        if (BigDecimal.ZERO.compareTo(hj) < 0) {
            DynamicObject newRow = entryentity.addNew();
            newRow.set("mbnd", bndDate);
            newRow.set("mbkslx", "mbks");
            newRow.set("mbzcksje", hj);
        }
        BigDecimal mbzcksjeSum = entryentity.stream().map(e -> e.getBigDecimal("mbzcksje"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        object.set("jydmbje", lossmoney.add(mbzcksjeSum));
        object.set("ljmbzcksje", mbzcksjeSum);
    }


    /**
     * Used when several unexpired cards share one loss year. Each card's offset comes from the
     * working-paper row with the same bill number, not from the return total.
     */
    private void modifyTaxbook(List<DynamicObject> ndDataList, DynamicObject row, Date bndDate) {
        List<String> billnos = ndDataList.stream().map(e -> e.getString("billno")).collect(Collectors.toList());

        Map<String, List<DynamicObject>> dgDataMap = getDgData(billnos);
        // The return's total acts only as a gate here: when it is not positive, no card gets a
        // line for this year, though any old line for that year is still removed.
        BigDecimal a106000Hj = row.getBigDecimal("hj");

        for (DynamicObject object : ndDataList) {
            String billno = object.getString("billno");
            List<DynamicObject> dynamicObjectList = dgDataMap.get(billno);
            // Cards with no working-paper row are left untouched, and they are still added to
            // updateList by the caller.
            if (CollectionUtils.isEmpty(dynamicObjectList)) {
                continue;
            }
            // Only the first working-paper row per bill number is read.
            DynamicObject dgData = dynamicObjectList.get(0);
            // 剩余可弥补数(累计剩余可弥补数)
            BigDecimal syjnsdmb = dgData.getBigDecimal("syjnsdmb");

            DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
            BigDecimal lossmoney = object.getBigDecimal("lossmoney");
            // The offset line for the year is replaced, so a rerun does not add a second line
            // dated bndDate.
            Optional<DynamicObject> mbnd = entryentity.stream().filter(e -> e.getDate("mbnd").compareTo(bndDate) == 0).findFirst();
            mbnd.ifPresent(entryentity::remove);
            // 剩余可弥补数与合计金额都大于0时,新增当年弥补行
            if (BigDecimal.ZERO.compareTo(syjnsdmb) < 0 && BigDecimal.ZERO.compareTo(a106000Hj) < 0) {
                DynamicObject newRow = entryentity.addNew();
                newRow.set("mbnd", bndDate);
                newRow.set("mbkslx", "mbks");
                newRow.set("mbzcksje", syjnsdmb);
            }
            BigDecimal mbzcksjeSum = entryentity.stream().map(e -> e.getBigDecimal("mbzcksje"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // Example: lossmoney -800 with lines of 200 and a new syjnsdmb of 100 gives jydmbje
            // -500.
            object.set("jydmbje", lossmoney.add(mbzcksjeSum));
            object.set("ljmbzcksje", mbzcksjeSum);
        }
    }

    /**
     * Reconciles the current year's existing cards with the four loss amounts on the current-year
     * row. One card has type jnsd and a term from the rules table; three have type zr with terms
     * of 5, 8 and 10 years. A negative amount creates or refreshes the matching card; zero or
     * positive deletes it.
     */
    private void modifyTaxbook(DynamicObject thisYearRow, Date thisYear, Long orgid, DynamicObject[] taxbookDatas,
                               List<DynamicObject> saveList, List<DynamicObject> updateList) {
        // 截止上年度年弥补后亏损余额
        BigDecimal knbkssd = thisYearRow.getBigDecimal("knbkssd");
        // 大于5年的亏损余额
        BigDecimal dnknbks = thisYearRow.getBigDecimal("dnknbks");
        // 第8年弥补
        BigDecimal nxbn = thisYearRow.getBigDecimal("nxbn");
        // 截至弥补亏损发生年度的第10年度弥补亏损金额
        BigDecimal qsndyjbe = thisYearRow.getBigDecimal("qsndyjbe");
        // This code is a string. It selects the loss-enterprise type entry and, through getYjjznx,
        // the carryforward term.
        String qsndynbe = thisYearRow.getString("qsndynbe");

        // 1、截止上年年后亏损余额
        // 台账中亏损类型为jnsd的数据,从台账中获取,没有就新增
        Optional<DynamicObject> jnsdObj = Arrays.stream(taxbookDatas).filter(e -> "jnsd".equals(e.getString("losstype"))).findFirst();
        // 截止上年度年弥补后亏损余额小于0时,修改或新增
        if (BigDecimal.ZERO.compareTo(knbkssd) > 0){
            // 结转年限
            int newYjjznx = getYjjznx(thisYear, qsndynbe);
            // When more than one jnsd card exists, only the first one found is reconciled.
            if (jnsdObj.isPresent()) {
                DynamicObject taxbookData = jnsdObj.get();
                DynamicObjectCollection entryentity = taxbookData.getDynamicObjectCollection("entryentity");
                // 分录表中没有数据时,才可以修改
                if (entryentity.size() <= 0) {
                    taxbookData.set("lossmoney", knbkssd);
                    taxbookData.set("jydmbje", knbkssd);
                    taxbookData.set("lossqiyetype", getLossCompnayType(qsndynbe));
                    taxbookData.set("yjjznx",newYjjznx);
                    // The expiry year is the current year plus the term. A term of 0 from
                    // getYjjznx makes the card expire in its own year.
                    taxbookData.set("ksdqnd",DateUtils.addYear(thisYear, newYjjznx));
                    // 台账有改动再保存
                    updateList.add(taxbookData);
                }
            } else {
                // 不存在jnsd数据时,新增
                DynamicObject newAcc = getDynamicObject(thisYear, orgid, qsndynbe, "jnsd", knbkssd,newYjjznx);
                // The new card is only queued here; it is stored with the other new cards at the
                // end of syncData.
                saveList.add(newAcc);
            }
        }else{
            // 大于等于0时,检查台账中是否存在当前年度数据,并且删除
            if (jnsdObj.isPresent()) {
                DynamicObject taxbookData = jnsdObj.get();
                DynamicObjectCollection entryentity = taxbookData.getDynamicObjectCollection("entryentity");
                // The delete runs at once against the database and does not wait for the final
                // saves.
                if (entryentity.size()<=0) {
                    // 分录表中没有数据时,才可以删除
                    DeleteServiceHelper.delete("tccit_mbyqks_acc", new QFilter[]{new QFilter("id", "=", taxbookData.get("id"))});
                }
            }
        }


        // 2、大于5年的亏损余额
        // 台账中亏损类型为zr且结转年限为5年的数据,从台账中获取,没有就新增
        Optional<DynamicObject> dnknbksObj = Arrays.stream(taxbookDatas).filter(e -> "zr".equals(e.getString("losstype")))
                .filter(e -> 5 == e.getInt("yjjznx")).findFirst();
        // Cards are matched on type zr and term, so each term owns at most one card that this code
        // reconciles.
        modifyOrAddTaxbook(thisYear, orgid, saveList, updateList, dnknbks, qsndynbe, dnknbksObj,5);

        // 3、第8年度弥补
        // 台账中亏损类型为zr且结转年限为8年的数据,从台账中获取,没有就新增
        Optional<DynamicObject> nxbnObj = Arrays.stream(taxbookDatas).filter(e -> "zr".equals(e.getString("losstype")))
                .filter(e -> 8 == e.getInt("yjjznx")).findFirst();
        modifyOrAddTaxbook(thisYear, orgid, saveList, updateList, nxbn, qsndynbe, nxbnObj,8);

        // 4、第10年度弥补
        // 台账中亏损类型为zr且结转年限为10年的数据,从台账中获取,没有就新增
        Optional<DynamicObject> qsndyjbeObj = Arrays.stream(taxbookDatas).filter(e -> "zr".equals(e.getString("losstype")))
                .filter(e -> 10 == e.getInt("yjjznx")).findFirst();
        modifyOrAddTaxbook(thisYear, orgid, saveList, updateList, qsndyjbe, qsndynbe, qsndyjbeObj,10);
    }

    /**
     * 修改或新增台账数据
     * @param thisYear 台账发生年度
     * @param orgid 组织
     * @param saveList 保存台账数据集合
     * @param updateList 更新台账数据集合
     * @param lossmoney 亏损金额
     * @param qsndynbe 亏损企业类型编码
     * @param dnknbksObj 台账对象
     * @param newYjjznx  结转年限
     */
    private void modifyOrAddTaxbook(Date thisYear, Long orgid, List<DynamicObject> saveList, List<DynamicObject> updateList, BigDecimal lossmoney, String qsndynbe, Optional<DynamicObject> dnknbksObj, int newYjjznx) {
        // Shared by the three zr terms. On update, yjjznx is not rewritten because the card was
        // matched on that exact term. The same rule as the jnsd card holds: cards with offset
        // lines are never changed or deleted.
        if (BigDecimal.ZERO.compareTo(lossmoney) > 0) {
            // 小于0时,新增或修改数据
            if (dnknbksObj.isPresent()) {
                // 如果已经存在当前年度,只需要修改对应年度的亏损金额
                DynamicObject taxbookData = dnknbksObj.get();
                DynamicObjectCollection entryentity = taxbookData.getDynamicObjectCollection("entryentity");
                if (entryentity.size() <= 0) {
                    // 分录表中没有数据时,才可以修改
                    taxbookData.set("lossmoney", lossmoney);
                    taxbookData.set("jydmbje", lossmoney);
                    taxbookData.set("lossqiyetype", getLossCompnayType(qsndynbe));
                    // The expiry year is recomputed from the current year, so a changed term
                    // setting would not alter it; only the fixed newYjjznx counts.
                    taxbookData.set("ksdqnd",DateUtils.addYear(thisYear, newYjjznx));
                    // 台账有改动再保存
                    updateList.add(taxbookData);
                }
            } else {
                // 当前年度数据没有,操作新增数据
                DynamicObject newAcc = getDynamicObject(thisYear, orgid, qsndynbe, "zr", lossmoney, newYjjznx);
                saveList.add(newAcc);
            }
        } else {
            // 大于等于0时,检查台账中是否存在当前年度数据,并且删除
            if (dnknbksObj.isPresent()) {
                DynamicObject taxbookData = dnknbksObj.get();
                DynamicObjectCollection entryentity = taxbookData.getDynamicObjectCollection("entryentity");
                // Zero or positive amounts delete an unused card straight away, so a later rerun
                // with a negative amount creates a new card with a new bill number.
                if (entryentity.size()<=0) {
                    // 分录表中没有数据时,才可以删除
                    DeleteServiceHelper.delete("tccit_mbyqks_acc", new QFilter[]{new QFilter("id", "=", taxbookData.get("id"))});
                }
            }
        }
    }

    /**
     * Runs only when the current year has no cards at all. It creates one card for each of the
     * four amounts that is negative, so between zero and four cards are queued.
     */
    private void addTaxbook(DynamicObject row, Date thisYear, Long orgid, List<DynamicObject> saveList) {
        // 截止上年度年弥补后亏损余额
        BigDecimal knbkssd = row.getBigDecimal("knbkssd");
        // 大于5年的亏损余额
        BigDecimal dnknbks = row.getBigDecimal("dnknbks");
        // 第8年弥补
        BigDecimal nxbn = row.getBigDecimal("nxbn");
        // 截至弥补亏损发生年度的第10年度弥补亏损金额
        BigDecimal qsndyjbe = row.getBigDecimal("qsndyjbe");
        String qsndynbe = row.getString("qsndynbe");
        // Only the jnsd card takes its term from the rules table; the zr cards use fixed terms.
        if (BigDecimal.ZERO.compareTo(knbkssd) > 0) {
            int newYjjznx = getYjjznx(thisYear, qsndynbe);
            DynamicObject newAcc = getDynamicObject(thisYear, orgid, qsndynbe, "jnsd", knbkssd, newYjjznx);
            saveList.add(newAcc);
        }

        if (BigDecimal.ZERO.compareTo(dnknbks) > 0) {
            DynamicObject newAcc = getDynamicObject(thisYear, orgid, qsndynbe, "zr", dnknbks, 5);
            saveList.add(newAcc);
        }

        if (BigDecimal.ZERO.compareTo(nxbn) > 0) {
            DynamicObject newAcc = getDynamicObject(thisYear, orgid, qsndynbe, "zr", nxbn, 8);
            saveList.add(newAcc);
        }

        if (BigDecimal.ZERO.compareTo(qsndyjbe) > 0) {
            DynamicObject newAcc = getDynamicObject(thisYear, orgid, qsndynbe, "zr", qsndyjbe, 10);
            saveList.add(newAcc);
        }

    }

    /**
     * Builds a new ledger card with no offset lines, so the remaining balance jydmbje starts equal
     * to lossmoney. Example: a loss year Y with a term of 5 gets ksdqnd of Y plus 5 years.
     */
    private DynamicObject getDynamicObject(Date thisYear, Long orgid, String qsndynbe, String losstype,
                                           BigDecimal lossmoney, int newYjjznx) {
        // Each call draws a new bill number, and that number later links the card to its
        // working-paper row in getDgData.
        String billno = DeclareServiceHelper.generateSBBNo("tccit_mbyqks_acc");
        DynamicObject newAcc = BusinessDataServiceHelper.newDynamicObject("tccit_mbyqks_acc");
        newAcc.set("org", orgid);
        newAcc.set("billno", billno);
        // New cards are created with status "A", unlike the "C" required of the source returns.
        newAcc.set("billstatus", "A");
        newAcc.set("happenyear", thisYear);
        newAcc.set("losstype", losstype);
        newAcc.set("lossqiyetype", getLossCompnayType(qsndynbe));
        newAcc.set("yjjznx", newYjjznx);
        newAcc.set("lossmoney", lossmoney);
        newAcc.set("ksdqnd",DateUtils.addYear(thisYear, newYjjznx));
        newAcc.set("jydmbje", lossmoney);
        return newAcc;
    }

    // 根据亏损企业类型编码查询亏损企业类型
    private Long getLossCompnayType(String qsndynbe){
        // The code is matched against the sub-entries of the bizdef record numbered BKQYLX. The id
        // of the first match is returned, or 0L when nothing matches, so cards are still built
        // when the code is unknown.
        DynamicObject qsndynbeObj = QueryServiceHelper.queryOne(
                "tpo_tccit_bizdef",
                "entry_detail.id",
                new QFilter[]{
                        new QFilter("number", "=", "BKQYLX"),
                        new QFilter("entry_detail.subnumber", "=", qsndynbe)
                }
        );
        return Objects.nonNull(qsndynbeObj)?qsndynbeObj.getLong("entry_detail.id"):0L;
    }

    private DynamicObject[] loadTaxbookData(Long orgid, List<Date> ndDateList) {
        // The field list includes the entryentity lines and their fields because both
        // modifyTaxbook overloads read and rewrite those lines and the card totals.
        return BusinessDataServiceHelper.load("tccit_mbyqks_acc",
                "id,billno,lossqiyetype,ksdqnd,ljmbzcksje,org,happenyear,losstype,yjjznx,lossmoney,jydmbje,entryentity,entryentity.mbnd,entryentity.mbkslx,entryentity.mbzcksje",
                new QFilter[]{
                        new QFilter("org", "=", orgid),
                        new QFilter("happenyear", "in", ndDateList)
                });
    }

    // 计算结转年限
    private int getYjjznx(Date ndDate, String  lossqiyetype){
        // The rules record CIT-KSJZ01 maps the enterprise-type code through basicdatanumber to one
        // or more targetnumber values in the assist table.
        DynamicObject object = BusinessDataServiceHelper.loadSingle("ttc_valuerules", new QFilter[]{new QFilter("number", "=", "CIT-KSJZ01")});
        DynamicObjectCollection valuerules_entry = object.getDynamicObjectCollection("valuerules_entry");
        List<String> number = valuerules_entry.stream().filter(e -> e.getString("basicdatanumber").equals(lossqiyetype))
                .map(e->e.getString("targetnumber")).collect(Collectors.toList());
        // The assist entry must be in force in the given year: it starts on or before the year and
        // ends on or after it, or has no end date. Only the first row returned is used.
        DynamicObject yjjznx = QueryServiceHelper.queryOne("tpo_tcvat_assist", "entryentity.fvalue1 as value", new QFilter[]{new QFilter("number", "in", number),
                new QFilter("entryentity.startdate", "<=", ndDate), new QFilter("entryentity.enddate", ">=", ndDate).or("entryentity.enddate", "is null", null)});
        // With no matching entry the term is 0. A non-numeric value throws, and the exception
        // reaches the catch in syncData.
        return yjjznx == null ? 0: Integer.parseInt(yjjznx.getString("value"));
    }

    /**
     * Reads the working-paper summary rows for the given bill numbers and groups them by bill
     * number, so a card with no row is simply missing from the map.
     */
    private Map<String, List<DynamicObject>> getDgData(List<String> billnos) {
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_dg_b105060_sum",
                "billno,syjnsdmb,flzcje", new QFilter[]{
                        new QFilter("billno", "in", billnos)
                });
        return query.stream().collect(Collectors.groupingBy(e -> e.getString("billno")));
    }
}
