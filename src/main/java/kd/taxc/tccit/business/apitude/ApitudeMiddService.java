/*
 * Builds and saves the rows of an intermediate table of tax reduction amounts for one organisation
 * and one exact period. createMiddApitudeTable first deletes that period's existing rows.
 * buildByApitudeType then turns each in-use qualification entry into a row, with an amount that
 * getSumAmount derives from the declared row values and the years since the profit year.
 * buildBySummary adds one row per company type from the stored qyyh records and carries on the
 * same item numbering. Each row is linked by name match to a discount-tree item, and the entity
 * numbers come from the DraftTypeObjectVo given at construction.
 */
package kd.taxc.tccit.business.apitude;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.enums.ApitudeMiddEnum;

import org.apache.commons.collections.CollectionUtils;

public class ApitudeMiddService {

    /**
     * Supplies the entity numbers of the intermediate table and of the qyyh records; every query,
     * delete and new-object call reads it.
     */
    private DraftTypeObjectVo draftTypeObjectVo;

    /**
     * These enums get the full row 11 amount when the declaration year is 0 or 1 years after the
     * profit year, and half of it at 2 to 4 years. The six enum sets here share no member, so
     * getSumAmount applies at most one set's rule to an enum.
     */
    private Set<ApitudeMiddEnum> list24 = Sets.newHashSet(ApitudeMiddEnum.RJJCDLQY_110,
            ApitudeMiddEnum.RJJCDLQY_400_ORIGINAL,
            ApitudeMiddEnum.RJJCDLQY_500_ORIGINAL,
            ApitudeMiddEnum.RJJCDLQY_600_ORIGINAL,
            ApitudeMiddEnum.RJJCDLQY_140_ORIGINAL,
            ApitudeMiddEnum.RJJCDLQY_140_NEW,
            ApitudeMiddEnum.RJJCDLQY_600_NEW,
            ApitudeMiddEnum.RJJCDLQY_500_NEW,
            ApitudeMiddEnum.RJJCDLQY_400_NEW,
            ApitudeMiddEnum.GXJSQYLX_HT002,
            ApitudeMiddEnum.QTZZQYLX_ETC001,
            ApitudeMiddEnum.SSYHQYLX_FTA002,
            ApitudeMiddEnum.RJJCDLQY_240_ORIGINAL,
            ApitudeMiddEnum.RJJCDLQY_330_ORIGINAL,
            ApitudeMiddEnum.RJJCDLQY_240_NEW,
            ApitudeMiddEnum.RJJCDLQY_330_NEW);

    /**
     * Full row 11 at 0 to 4 years after the profit year, half of it at 5 to 9.
     */
    private Set<ApitudeMiddEnum> list59 = Sets.newHashSet(ApitudeMiddEnum.RJJCDLQY_120,
            ApitudeMiddEnum.RJJCDLQY_130,
            ApitudeMiddEnum.RJJCDLQY_131,
            ApitudeMiddEnum.RJJCDLQY_160
            , ApitudeMiddEnum.RJJCDLQY_151_ORIGINAL
            , ApitudeMiddEnum.RJJCDLQY_151_NEW);

    /**
     * Full row 11 at 0 to 4 years, then 15% of row 9 at 5 to 9 years, or zero when row 9 is not
     * positive.
     */
    private Set<ApitudeMiddEnum> list15Rates = Sets.newHashSet(ApitudeMiddEnum.RJJCDLQY_250,
            ApitudeMiddEnum.RJJCDLQY_340);

    /**
     * 10% of row 9 whatever the year gap, or zero when row 9 is not positive. The exception is
     * HT001 under the tax office that isSZTaxOffice checks, which gets 40% of row 11.
     */
    private Set<ApitudeMiddEnum> list10Rates = Sets.newHashSet(ApitudeMiddEnum.GXJSQYLX_HT001
            , ApitudeMiddEnum.JSXJXFWQY_110
            , ApitudeMiddEnum.JSXJXFWQY_120
            , ApitudeMiddEnum.JSXJXFWQY_130
            , ApitudeMiddEnum.JSXJXFWQY_210
            , ApitudeMiddEnum.JSXJXFWQY_220
            , ApitudeMiddEnum.JSXJXFWQY_230
            , ApitudeMiddEnum.JSXJXFWQY_240
            , ApitudeMiddEnum.QTZZQYLX_ETC004
            , ApitudeMiddEnum.SSYHQYLX_FTA004
            , ApitudeMiddEnum.SSYHQYLX_FTA006
            , ApitudeMiddEnum.SSYHQYLX_FTA007
            , ApitudeMiddEnum.SSYHQYLX_FTA008
            , ApitudeMiddEnum.SSYHQYLX_FTA009);

    /**
     * Full row 11 only at 0 to 4 years after the profit year.
     */
    private Set<ApitudeMiddEnum> list04 = Sets.newHashSet(ApitudeMiddEnum.QTZZQYLX_ETC002);

    /**
     * Full row 11 while the declaration year is 2030 or earlier and zero after it; the profit year
     * plays no part.
     */
    private Set<ApitudeMiddEnum> list02 = Sets.newHashSet(ApitudeMiddEnum.QTZZQYLX_ETC003);

    /**
     * Rate multipliers used by getSumAmount; ZERO_FIVE times ZERO_ONE gives the 5% rate of the
     * FTA001 rule.
     */
    private static final BigDecimal ZERO_FIVE = new BigDecimal("0.5");

    private static final BigDecimal ZERO_ONE = new BigDecimal("0.10");

    private static final BigDecimal ZERO_FOUR = new BigDecimal("0.40");

    private static final BigDecimal ZERO_ONE_FIVE = new BigDecimal("0.15");

    public ApitudeMiddService(DraftTypeObjectVo draftTypeObjectVo) {
        this.draftTypeObjectVo = draftTypeObjectVo;
    }

    /**
     * 清理中间数据
     *
     * @param orgid
     * @param skssqq
     * @param skssqz
     */
    public void clearMiddApitude(Long orgid, Date skssqq, Date skssqz) {
        // Deletion matches the exact period start and end dates, so rows saved under a different
        // period stay.
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        DeleteServiceHelper.delete(draftTypeObjectVo.getJmsdMiddApitude().getNumber(), new QFilter[]{orgFilter, dateFilter});
    }

    /**
     * 根据资质分录生成中间表数据
     *
     * @return
     */
    public DynamicObjectCollection createMiddApitudeTable(Date skssqq,
                                                          Date skssqz,
                                                          String orgid,
                                                          DynamicObjectCollection apitudeEntryEntity,
                                                          String suittype,
                                                          BigDecimal row9,
                                                          BigDecimal row10,
                                                          BigDecimal row11) {
        // 清理原有的中间表数据
        clearMiddApitude(Long.valueOf(orgid), skssqq, skssqz);
        DynamicObjectCollection sumObj = new DynamicObjectCollection();
        // Only entries flagged yxsy take part. If none are flagged, the method returns null after
        // the period's old rows have already been deleted, so callers must handle null, not an
        // empty collection.
        List<DynamicObject> collects = apitudeEntryEntity.stream().filter(s -> s.getBoolean("yxsy")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collects)) {
            return null;
        }
        int index = 1;
        // Item numbers start at 1 and run through both builders: buildByApitudeType returns the
        // next free number and buildBySummary continues from it.
        index = buildByApitudeType(orgid, skssqq, skssqz, suittype, row9, row11, sumObj, collects, index);
        buildBySummary(orgid, skssqq, skssqz, row9, row10, row11, sumObj, index, suittype);

        // Nothing is saved for an empty result, but the empty collection is still returned.
        if (CollectionUtils.isNotEmpty(sumObj)) {
            SaveServiceHelper.save(sumObj.toArray(new DynamicObject[0]));
        }
        return sumObj;
    }

    /**
     * 按企业类型分组，汇总减免金额
     *
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @param row9
     * @param row10
     * @param row11
     * @param sumObj
     */
    private void buildBySummary(String orgid, Date skssqq, Date skssqz, BigDecimal row9, BigDecimal row10, BigDecimal row11, DynamicObjectCollection sumObj, int index, String suittype) {
        // Loads the stored qyyh records for the same organisation and exact period; with none, no
        // summary rows are added.
        QFilter filter = QFilter.of("orgid=? and skssqq=? and skssqz=?", Long.parseLong(orgid), skssqq, skssqz);
        DynamicObject[] summary = BusinessDataServiceHelper.load(draftTypeObjectVo.getQyyh().getNumber(), "companytype,ftrate,jmrate", new QFilter[]{filter});
        if (summary == null || summary.length == 0) {
            return;
        }
        // Records share a group only when their companytype objects compare equal, and groupingBy
        // throws on a record whose companytype is null.
        Map<DynamicObject, List<DynamicObject>> groupMap = Arrays.stream(summary).collect(Collectors.groupingBy(s -> s.getDynamicObject("companytype")));
        for (Map.Entry<DynamicObject, List<DynamicObject>> entry : groupMap.entrySet()) {
            DynamicObject companytype = entry.getKey();
            String name = companytype.getString("projectname");
            String parentnumber = companytype.getString("parentnumber");
            String number = companytype.getString("number");
            List<DynamicObject> values = entry.getValue();
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject dynamicObject : values) {
                BigDecimal ftrate = dynamicObject.getBigDecimal("ftrate");
                BigDecimal jmrate = dynamicObject.getBigDecimal("jmrate");
                // Each record adds row11 minus row9 × ftrate × (row10 − jmrate). Example: row11
                // 100, row9 1000, ftrate 0.1, row10 0.25, jmrate 0.15 gives 100 − 1000 × 0.1 ×
                // 0.10 = 90, and two such records in one group give 180.
                amount = amount.add(row11.subtract(row9.multiply(ftrate).multiply(row10.subtract(jmrate))));
            }
            // Rounding to two places happens only after the whole group is summed.
            amount = amount.setScale(2, RoundingMode.HALF_UP);
            // Several enums can share a parent and code; getApitudeMiddEnum then picks the _NEW or
            // _ORIGINAL one by suittype.
            List<ApitudeMiddEnum> apitudeMiddEnums = ApitudeMiddEnum.filterByCode(parentnumber, number);
            ApitudeMiddEnum apitudeMiddEnum = null;
            if (!CollectionUtils.isEmpty(apitudeMiddEnums)) {
                apitudeMiddEnum = getApitudeMiddEnum(apitudeMiddEnums, parentnumber, number, suittype);
            }
            // 未匹配到优惠类型时跳过
            if (apitudeMiddEnum == null) continue;
            // A group whose company type matches no enum gets neither a row nor an item number.
            DynamicObject object = buildTable(Long.valueOf(orgid), skssqq, skssqz, name, apitudeMiddEnum != null ? apitudeMiddEnum.getKeyword() : null, amount, parentnumber, number, String.valueOf(index));
            sumObj.add(object);
            index++;
        }
    }

    /**
     * 根据资质计算
     */
    private int buildByApitudeType(String orgid, Date skssqq, Date skssqz, String suittype, BigDecimal row9, BigDecimal row11, DynamicObjectCollection sumObj, List<DynamicObject> collects, int index) {
        // The declaration year comes from the period start date, and getSumAmount compares it with
        // each entry's profitmyear.
        int declareYear = DateUtils.getYearOfDate(skssqq);
        // Reorders the caller's list in place so that any FTA001 entry comes last; the FTA001 rule
        // in getSumAmount reads position 1 of this same list.
        makeToLastOne(collects);
        for (DynamicObject dynamicObject : collects) {
            String apitudetype = dynamicObject.getString("apitudetype");
            String type = ApitudeService.getApitudeTypeMap().get(apitudetype);

            // Entries whose apitudetype maps to SSYHQYLX get no row in this loop. An apitudetype
            // missing from the map gives a null type, which is not skipped and goes on to the enum
            // lookup.
            if ("SSYHQYLX".equals(type)) continue;

            DynamicObject companytype = dynamicObject.getDynamicObject("companytype");
            String code = companytype.getString("number");
            int profitmyear = dynamicObject.getInt("profitmyear");

            DynamicObject middApitude = BusinessDataServiceHelper.newDynamicObject(draftTypeObjectVo.getJmsdMiddApitude().getNumber());
            middApitude.set("orgid", Long.valueOf(orgid));
            middApitude.set("skssqq", skssqq);
            middApitude.set("skssqz", skssqz);
            middApitude.set("parentcode", type);
            middApitude.set("code", code);
            List<ApitudeMiddEnum> apitudeMiddEnums = ApitudeMiddEnum.filterByCode(type, code);
            ApitudeMiddEnum apitudeMiddEnum = null;
            // Entries with no matching enum are dropped before an item number is used, so the
            // numbers stay consecutive.
            if (CollectionUtils.isEmpty(apitudeMiddEnums)) continue;
            // Null when several enums match and none carries the suffix for this suittype.
            // getSumAmount then finds null in no set, so the row is still added, with an empty
            // name and a zero amount.
            apitudeMiddEnum = getApitudeMiddEnum(apitudeMiddEnums, type, code, suittype);
            middApitude.set("itemname", apitudeMiddEnum != null ? apitudeMiddEnum.getMsg() : "");
            middApitude.set("item", getItemByName(apitudeMiddEnum != null ? apitudeMiddEnum.getKeyword() : null));
            BigDecimal sumAmount = getSumAmount(Long.valueOf(orgid), skssqq, skssqz, declareYear, profitmyear, apitudeMiddEnum, collects, row9, row11);
            // Rounded to two places with HALF_UP.
            middApitude.set("sumamount", sumAmount != null ? sumAmount.setScale(2, RoundingMode.HALF_UP) : BigDecimal.ZERO);
            // Post-increment: this row takes the current number and the next row gets the one
            // after.
            middApitude.set("itemno", String.valueOf(index++));
            sumObj.add(middApitude);
        }
        return index;
    }

    /**
     * 抓取名称对应的优惠事项数据
     *
     * @param itemname
     * @return
     */
    private static Long getItemByName(String itemname) {
        // Searches discount-tree nodes of template qysdsyj and type yhxm whose name contains the
        // keyword. It returns the id of the first loaded match, or 0 when nothing matches, so
        // callers never get null.
        QFilter q1 = new QFilter("template", "=", "qysdsyj");
        QFilter q2 = new QFilter("type", "=", "yhxm");
        QFilter q3 = new QFilter("name", "like", "%" + itemname + "%");
        DynamicObject[] discountTrees = BusinessDataServiceHelper.load("tpo_discount_tree", "id,name,number", new QFilter[]{q1, q2, q3});
        if (discountTrees != null && discountTrees.length > 0) {
            return discountTrees[0].getLong("id");
        }
        return 0L;
    }


    /**
     * 按指定金额生成单条中间表数据
     *
     * @param skssqq
     * @param skssqz
     * @param orgid
     * @param amount
     * @return
     */
    public DynamicObject createMiddApitudeTable(Date skssqq,
                                                Date skssqz,
                                                String orgid,
                                                BigDecimal amount) {
        // 清理原有的中间表数据
        clearMiddApitude(Long.valueOf(orgid), skssqq, skssqz);
        // Replaces the whole period with one ISXXWLQY_ISXXWLQY row with item number 1, carrying
        // the given amount unrounded.
        DynamicObject object = buildTable(Long.valueOf(orgid), skssqq, skssqz, ApitudeMiddEnum.ISXXWLQY_ISXXWLQY.getMsg()
                , ApitudeMiddEnum.ISXXWLQY_ISXXWLQY.getKeyword(), amount, ApitudeMiddEnum.ISXXWLQY_ISXXWLQY.getParentCode(), ApitudeMiddEnum.ISXXWLQY_ISXXWLQY.getCode(), "1");
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /**
     * 构建中间表记录
     *
     * @return
     */
    public DynamicObject buildTable(Long orgid, Date skssqq, Date skssqz, String itemname, String keyword, BigDecimal amount, String parentcode, String code, String itemno) {
        // Creates an unsaved row and stores the amount as given, without rounding; the caller
        // decides when to save. The item field gets the discount-tree id found by the keyword, or
        // 0 when there is none.
        DynamicObject middApitude = BusinessDataServiceHelper.newDynamicObject(draftTypeObjectVo.getJmsdMiddApitude().getNumber());
        middApitude.set("orgid", orgid);
        middApitude.set("skssqq", skssqq);
        middApitude.set("skssqz", skssqz);
        middApitude.set("parentcode", parentcode);
        middApitude.set("code", code);
        middApitude.set("itemname", itemname);
        middApitude.set("item", getItemByName(keyword));
        middApitude.set("sumamount", amount);
        middApitude.set("itemno", itemno);
        return middApitude;
    }

    /**
     * 将FTA001放到最末尾
     *
     * @param collects
     */
    public static void makeToLastOne(List<DynamicObject> collects) {
        // partitioningBy keeps encounter order within each part, so the other entries keep their
        // relative order and FTA001 entries move to the end. Every entry needs a companytype with
        // a number, and the list must be modifiable because it is cleared and refilled.
        Map<Boolean, List<DynamicObject>> maps = collects.stream().collect(Collectors.partitioningBy(s -> s.getDynamicObject("companytype").getString("number").equals("FTA001")));
        collects.clear();
        collects.addAll(maps.get(Boolean.FALSE));
        collects.addAll(maps.get(Boolean.TRUE));
    }

    /**
     * A single candidate is returned whatever its name. With several, suittype "1" selects the
     * first whose name ends in _NEW and any other value the first ending in _ORIGINAL; null comes
     * back when none has that suffix. Example: candidates X_NEW and X_ORIGINAL with suittype "2"
     * give X_ORIGINAL.
     */
    private static ApitudeMiddEnum getApitudeMiddEnum(List<ApitudeMiddEnum> apitudeMiddEnums,
                                                      String parentCode, String code, String suittype) {
        if (apitudeMiddEnums.size() == 1) {
            return apitudeMiddEnums.get(0);
        }
        String flag = "1".equals(suittype) ? "_NEW" : "_ORIGINAL";
        Optional<ApitudeMiddEnum> first = apitudeMiddEnums.stream().filter(s -> s.name().endsWith(flag)).findFirst();
        return first.isPresent() ? first.get() : null;
    }

    /**
     * 获取某个优惠的金额
     * @param orgid
     * @param startDate
     * @param endDate
     * @param declareYear
     * @param profitmyear
     * @param apitudeMiddEnum
     * @param collects
     * @param row9
     * @param row11
     * @return
     */
    public BigDecimal getSumAmount(Long orgid, Date startDate, Date endDate, int declareYear, int profitmyear, ApitudeMiddEnum apitudeMiddEnum, List<DynamicObject> collects, BigDecimal row9, BigDecimal row11) {
        // diff counts the years from the profit year to the declaration year. A negative gap fits
        // no year window, so only the rules that ignore diff can still give an amount.
        int diff = declareYear - profitmyear;
        IntFunction<Boolean> test02 = value -> 0 <= value && value < 2;
        IntFunction<Boolean> test24 = value -> 2 <= value && value <= 4;
        IntFunction<Boolean> test05 = value -> 0 <= value && value < 5;
        IntFunction<Boolean> test59 = value -> 5 <= value && value <= 9;
        IntFunction<Boolean> test04 = value -> 0 <= value && value <= 4;
        // after2030 holds for years above 2030, and before2030 for 2030 and earlier.
        IntFunction<Boolean> after2030 = year -> 2030 - year < 0;
        IntFunction<Boolean> before2030 = year -> 2030 - year >= 0;

        // Example: declaration year 2024, profit year 2021, so diff 3, with row11 1000. A list24
        // enum gets 500 and a list59 enum the full 1000. Outside its window an enum of these sets
        // falls through, and since no later rule names it, ends at zero.
        if (list24.contains(apitudeMiddEnum)) {
            if (test02.apply(diff)) {
                return row11;
            }
            if (test24.apply(diff)) {
                return row11.multiply(ZERO_FIVE);
            }
        }
        if (list59.contains(apitudeMiddEnum)) {
            if (test05.apply(diff)) {
                return row11;
            }
            if (test59.apply(diff)) {
                return row11.multiply(ZERO_FIVE);
            }
        }
        if (list15Rates.contains(apitudeMiddEnum)) {
            if (test05.apply(diff)) {
                return row11;
            }
            if (test59.apply(diff)) {
                // 按(行9*15%)填报
                return row9.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : row9.multiply(ZERO_ONE_FIVE);
            }
        }
        if (list10Rates.contains(apitudeMiddEnum)) {
            // 例外：主管税务机关编码为14403000000的高新技术企业，减免优惠额=【行11】*40%
            if (ApitudeMiddEnum.GXJSQYLX_HT001 == apitudeMiddEnum && isSZTaxOffice(orgid)) {
                return row11.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : row11.multiply(ZERO_FOUR);
            }
            return row9.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : row9.multiply(ZERO_ONE);
        }
        if (list04.contains(apitudeMiddEnum)) {
            if (test04.apply(diff)) {
                return row11;
            }
        }
        if (list02.contains(apitudeMiddEnum)) {
            if (after2030.apply(declareYear)) {
                return BigDecimal.ZERO;
            }
            return row11;
        }
        if (ApitudeMiddEnum.QTZZQYLX_ETC009 == apitudeMiddEnum) {
            return row11;
        }
        if (ApitudeMiddEnum.SSYHQYLX_FTA001 == apitudeMiddEnum) {
            // With FTA001 as the only in-use entry, it gets 10% of row 9 through 2030 and zero
            // after. With other entries present, the amount depends on the saved intermediate rows
            // of this organisation and exact period.
            if (collects.size() == 1) {
                // 2030年及以前减免优惠额=【行9】*10%
                if (before2030.apply(declareYear)) {
                    return row9.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : row9.multiply(ZERO_ONE);
                }
            } else {
                // 获取本期已填报的减免合计
                QFilter orgFilter = new QFilter("orgid", "=", orgid);
                QFilter quarterFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
                // 取FTA001的下一行信息
                DynamicObject second = collects.stream().skip(1).findFirst().get();
                String apitudetype = second.getString("apitudetype");
                String type2 = ApitudeService.getApitudeTypeMap().get(apitudetype);
                QFilter parentTypeFilter = new QFilter("parentcode", "=", type2);
                DynamicObject companytype = second.getDynamicObject("companytype");
                QFilter itemCodeFilter = new QFilter("code", "=", companytype.getString("number"));
                DynamicObjectCollection collection = QueryServiceHelper.query(draftTypeObjectVo.getJmsdMiddApitude().getNumber(), "sum(sumamount) as sumamount", new QFilter[]{orgFilter, quarterFilter});
                // bnlj is the sum of sumamount over those saved rows; an empty query result counts
                // as zero.
                BigDecimal bnlj = CollectionUtils.isEmpty(collection) ? BigDecimal.ZERO : collection.get(0).getBigDecimal("sumamount");
                // Example with row9 1000 and row11 200 through 2030: bnlj 200 gives 0, bnlj 0
                // gives 100 (10%), and bnlj 80 gives 50 (0.5 × 0.10 = 5%). After 2030 the result
                // is zero.
                if (before2030.apply(declareYear)) {
                    // 行11等于已填报合计时，减免优惠额为0
                    if (row11.compareTo(bnlj) == 0) {
                        return BigDecimal.ZERO;
                    }
                    if (bnlj.compareTo(BigDecimal.ZERO) == 0) {
                        return row9.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : row9.multiply(ZERO_ONE);
                    } else if (bnlj.compareTo(BigDecimal.ZERO) != 0 && row11.compareTo(bnlj) != 0) {
                        return row9.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : row9.multiply(ZERO_FIVE).multiply(ZERO_ONE);
                    }
                }
            }
        }
        // FTA003 gets the full row 11 only through 2030 and within 0 to 4 years of the profit
        // year.
        if (ApitudeMiddEnum.SSYHQYLX_FTA003 == apitudeMiddEnum) {
            if (before2030.apply(declareYear)) {
                if (test04.apply(diff)) {
                    return row11;
                }
            }
        }
        // FTA005 gets 10% of row 9 within 0 to 4 years, with no calendar-year limit.
        if (ApitudeMiddEnum.SSYHQYLX_FTA005 == apitudeMiddEnum) {
            if (test04.apply(diff)) {
                return row9.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : row9.multiply(ZERO_ONE);
            }
        }
        // Reached by every enum whose conditions fail and by a null enum.
        return BigDecimal.ZERO;
    }

    /**
     * 主管税务机关编码是否为14403000000
     * @param orgid
     * @return
     */
    private boolean isSZTaxOffice(Long orgid) {
        // A null organisation id counts as no match.
        if (orgid == null) {
            return false;
        }
        // A missing taxoffice reference maps to an empty string, so the comparison gives false
        // instead of failing.
        DynamicObject object = OrgGroupService.loadTaxMainByOrgId(orgid.toString());
        return "14403000000".equals(Optional.ofNullable(object.getDynamicObject("taxoffice")).map(s -> s.getString("number")).orElseGet(() -> ""));
    }

}
