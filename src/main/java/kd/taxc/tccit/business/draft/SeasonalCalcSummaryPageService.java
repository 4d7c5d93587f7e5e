/*
 * Computes the numbered rows of a quarterly income tax prepayment calculation and writes selected
 * results back into a draft bill. getSumAmount covers the general form's rows 1 to 22, hdzsCalc
 * the assessed-collection form's rows 1 to 14, and branchCalc the branch form's rows 1 to 5. Each
 * row result is rounded and cached in dataMap under a "row&column" key, and getOrElseCalc reads
 * that cache or computes a missing dependency through getSumAmount. Dynamic sub-rows must be
 * registered with recordDynamicRows before the sum rows run. customParams carries the
 * organisation, the period strings and the draft purpose, and receives the small-enterprise flag
 * when row 9 (or assessed row 6) is computed.
 */
package kd.taxc.tccit.business.draft;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.apitude.ApitudeMiddService;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;
import kd.taxc.tccit.common.utils.DateRangeUtils;
import kd.taxc.tccit.common.utils.DraftEntityUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance holds the row cache and dynamic-row registry for a single calculation run, because
 * neither map is cleared anywhere in this class.
 */
public class SeasonalCalcSummaryPageService implements IDraftTypeObserver {
    private static final Log LOGGER = LogFactory.getLog(SeasonalCalcSummaryPageService.class);

    private static final String ITEM_NO = "itemno";
    private static final String SUM_AMOUNT = "sumamount";
    private static final String IS_SMALL_TYPE = "matchsmall";
    private static final String SBBID = "sbbid";
    private static final String EWBLXH = "ewblxh";
    private static final String TCCIT_QYSDS_JDTBXX = "tccit_qysds_jdtbxx";
    /**
     * The five sub-rows that make up row 12; getSumAmount reads each one from the middle relief
     * table, and row 12 adds them.
     */
    private static final ArrayList<String> SPECIAL_EXTENDS = Lists.newArrayList("12(1)","12(2)","12(3)","12(4)","12(5)");
    /**
     * Match the "type" values "1" and "2" that getSumAmount and branchCalc pass to
     * getSeasonalCalcDet when they look up stored calculation detail rows.
     */
    public static final String TYPE_HEAD = "1";
    public static final String TYPE_BRANCH = "2";

    /**
     * Row cache keyed by getKey, for example "9&sumamount"; putDataMap fills it and getOrElseCalc
     * reads it, so a row computed once is reused by every later formula in the same instance.
     */
    private Map<String, BigDecimal> dataMap = new HashMap<>();

    public Map<String, List<String>> getDynamicItemTypeMap() {
        return dynamicItemTypeMap;
    }

    /**
     * Maps a dynamic placeholder such as "6a(X)" or "3.X" to the row types registered under it;
     * rows 6a to 6d, 7 and assessed row 3 sum over these lists.
     */
    private Map<String, List<String> > dynamicItemTypeMap = new HashMap<>(32);

    /**
     * Maps the declare type on the matched policy to a business type: "1" for the plain form, "2"
     * for a head office with branches, "3" for a type-311 declarant, and "" when no policy matches
     * or the type is not listed.
     */
    public String getBusinesstype(String orgId,String startDate,String endDate,String draftpurpose){
        //政策匹配
        DynamicObject policy = SeasonalPolicyService.getPolicy(Long.valueOf(Long.parseLong(orgId)), DateUtils.stringToDate(
                startDate), DateUtils.stringToDate(endDate), draftpurpose);
        if (policy == null) {
            return "";
        }
        //申报类型
        String declareCompanyType = policy.getString("declaretype");
        // Codes 100, 220 and 230 always use the plain form, so they return "1" without checking
        // enterprise size.
        if ("100".equals(declareCompanyType)
                || "220".equals(declareCompanyType)
                || "230".equals(declareCompanyType)) {
            return "1";
        } else if ("210".equals(declareCompanyType)) {
            // For code 210 the size test decides: a small-type result gives "1", otherwise "2".
            // For example, a 210 organisation that DeclareCompanyTypeService reports as not small
            // is treated as a head office with apportionment ("2").
            Boolean smallType = DeclareCompanyTypeService.isSmallType(orgId, startDate, endDate, false);
            return smallType ? "1" : "2";
        } else if ("311".equals(declareCompanyType)) {
            return "3";
        }
        return "";
    }

    /**
     * Copies the sum amount of the first detail row whose item number equals row into the entry's
     * bqybtse field, or zero when no row matches; for the tccit_sjjt_list entity it also writes
     * the same amount to the header field jtynsesum.
     */
    private void setJtynse(DynamicObject dynamicObject, DynamicObjectCollection entryEntity, DynamicObject sub, String row, String entity) {
        Optional<DynamicObject> rowOptional = entryEntity.stream().filter(s -> s.getString(ITEM_NO).equals(row)).findFirst();
        BigDecimal sumAmount = BigDecimal.ZERO;
        if(rowOptional.isPresent()){
            DynamicObject rowDyo = rowOptional.get();
            sumAmount = rowDyo.getBigDecimal(SUM_AMOUNT);
        }
        sub.set("bqybtse", sumAmount);
        if ("tccit_sjjt_list".equals(entity)){
            dynamicObject.set("jtynsesum", sumAmount);
        }
    }

    /**
     * Same row lookup as setJtynse, but it writes the amount only into the named field of the
     * entry row; a missing item number yields zero.
     */
    private void setFieldValueByRow(DynamicObject dynamicObject, DynamicObjectCollection entryEntity, DynamicObject sub, String row, String entity, String fieldName) {
        Optional<DynamicObject> rowOptional = entryEntity.stream().filter(s -> s.getString(ITEM_NO).equals(row)).findFirst();
        BigDecimal sumAmount = BigDecimal.ZERO;
        if(rowOptional.isPresent()){
            DynamicObject rowDyo = rowOptional.get();
            sumAmount = rowDyo.getBigDecimal(SUM_AMOUNT);
        }
        sub.set(fieldName,sumAmount);
    }

    /**
     * 更新草稿箱数据
     * @param orgid 组织
     * @param skssqq 起
     * @param skssqz 止
     *
     */
    public void updateSeasonalDraftData(Long orgid, Date skssqq, Date skssqz, Map<String, Object> customParams) {
        // Refreshes the draft bill for one organisation and period from the stored calculation
        // detail rows; nothing is saved when no draft header exists for that organisation, period
        // and purpose.
        QFilter orgFilter = new QFilter("org", "=", orgid);
        // 先查询是否有主表，有就更新
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose","nssb");
        String levytype = (String) customParams.getOrDefault("levytype","czzs");
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        String entity = DraftEntityUtils.getEntityByDraftPurpose((String) customParams.get("draftpurpose"));
        DynamicObject bill = StatusUtils.queryOne("draft_qysdsjb", String.valueOf(orgid), DateUtils.format(skssqq), DateUtils.format(skssqz),draftpurpose);
        // The header id found by StatusUtils is used to load the full bill of the purpose-specific
        // entity, so the bill and its entry collection can be edited and saved.
        if(bill != null){
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bill.get("id"), entity);
            String orgId = (String) customParams.get("orgid");
            String startdate = (String) customParams.get("skssqq");
            String enddate = (String) customParams.get("skssqz");
            // The business type is recomputed from the string forms of orgid and the period dates
            // held in customParams, not from the Date arguments.
            String businesstype = getBusinesstype(orgId,startdate,enddate,draftpurpose);
            QFilter dateFilter = new QFilter("skssqq","=",skssqq)
                    .and(new QFilter("skssqz","=",skssqz));
            // Business types "1" and "2" read detail rows of type "1"; any other value, including
            // "" when no policy matches, reads type "2".
            QFilter typeFilter = new QFilter("type", "=",
                    Lists.newArrayList("1","2").contains(businesstype)?
                            "1":"2");
            // Detail rows for this organisation and exact period; setJtynse and setFieldValueByRow
            // take the first row per item number from this result.
            DynamicObjectCollection entryEntity = QueryServiceHelper.query(draftTypeObjectVo.getSeasonalCalcDet().getNumber(), " * ", new QFilter[]{orgFilter, dateFilter,typeFilter});

            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            // Writes go into the first entry row, or into a newly added row when the entry
            // collection is empty, so the bill ends up with at least one entry row.
            DynamicObject sub = CollectionUtils.isEmpty(entryentity)?entryentity.addNew():entryentity.get(0);

            //核定征收
            if("hdzs".equals(levytype)){
                setJtynse(dynamicObject, entryEntity, sub, "14",entity);
                if ("tccit_sjjt_list".equals(entity))
                    setFieldValueByRow(dynamicObject,entryEntity,sub,"11",entity,"bqyjtsdse");
            }else {
            	setJtynse(dynamicObject, entryEntity, sub, "22",entity);

                if ("tccit_sjjt_list".equals(entity)) {
                	 //15
                	 setFieldValueByRow(dynamicObject,entryEntity,sub,"15",entity,"bqyjtsdse");
                }
                // Profit total (row 3) is copied only for business types "1" and "2"; other types
                // leave profitamount as loaded.
                if("1".equals(businesstype) ||
                        "2".equals(businesstype)){
                    
                	//利润总额
                    BigDecimal profitamount = entryEntity.stream().filter(s -> s.getString(ITEM_NO).equals("3"))
                            .map(s -> s.getBigDecimal(SUM_AMOUNT)).findFirst().orElseGet(()-> BigDecimal.ZERO);
                    sub.set("profitamount",profitamount);
                }
            }

            // A single save persists both header and entry changes made above.
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }

    }

    /**
     * Returns the id of the first declaration record matching the filters, or "" when none exist;
     * callers then filter child tables by that id.
     */
    private String getSbbid(QFilter[] qFilterArr) {
        DynamicObjectCollection temp = QueryServiceHelper.query("tcvat_nsrxx", " * ",qFilterArr);
        // 数据库存在记录
        if (null != temp && temp.size() > 0) {
            return temp.get(0).getString("id");
        }
        return "";
    }

   
    /**
     * Reads the first row of an aggregate query under the given alias, falling back to zero when
     * the query returns nothing.
     */
    private BigDecimal getSum(String entityName, String selectFields, QFilter[] filters, String alias) {
        DynamicObjectCollection query = QueryServiceHelper.query(entityName, selectFields, filters);
        return query != null && query.size() != 0 ? query.get(0).getBigDecimal(alias) : BigDecimal.ZERO;
    }

    /**
     * Sums one column over earlier declaration lines: flag "people" selects cyrs, any other flag
     * selects zcze, limited to the line numbers in itemNos of the declaration found by getSbbid;
     * when no declaration matches, the filter uses sbbid "".
     */
    private BigDecimal getAvg(QFilter[] qFilters, String flag,List<String> itemNos) {
        QFilter sbbIdFilter = new QFilter(SBBID, "=", getSbbid(qFilters));
        QFilter itemFilter = new QFilter(EWBLXH, "in", itemNos);
        // Only "people" is tested, so "assets" and any other flag read the asset column.
        String field = flag.equals("people") ?"cyrs":
                "zcze";
        return getSum(TCCIT_QYSDS_JDTBXX, "sum("+field+") as " + field +"", new QFilter[]{sbbIdFilter,itemFilter}, field);
    }

    /**
     * 获取本期人数或资产合计
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @param flag
     * @return
     */
    private BigDecimal getCurrentAvg(String orgid,  String skssqq, String skssqz,String flag, Map<String, Object> customParams ) {
        // Current-period value for the quarterly average: for "people" the policy's start plus end
        // headcount, for "assets" the total of bjamount over the asset rows of this exact period,
        // and zero for any other flag or when no data is found.
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        if (flag.equals("people")) {
            //用人数 以政策为准
            DynamicObject dynamicObject = SeasonalPolicyService.getPolicy(Long.valueOf(orgid), DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), (String) customParams.getOrDefault("draftpurpose","nssb"));
            BigDecimal result = BigDecimal.ZERO;
            if (dynamicObject == null) {
                return result;
            } else {
                // For example, sospersonnum 40 and eospersonnum 50 give 90, which initAvg then
                // divides by 2 in the first quarter to reach 45.00.
                result = dynamicObject.getBigDecimal("sospersonnum")
                        .add(dynamicObject.getBigDecimal("eospersonnum"));
                return result;
            }
        } else if (flag.equals("assets")) {
            //资产总额 查询基础数据填报的资产
            QFilter q1 = new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq));
            QFilter q2 = new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz));
            QFilter q3 = new QFilter("org", "=", Long.valueOf(orgid));
            DynamicObjectCollection assetsSummary = QueryServiceHelper.query(draftTypeObjectVo.getYjAssets().getNumber(), "bqamount,bjamount", new QFilter[]{q1, q2, q3});
            BigDecimal result = BigDecimal.ZERO;
            if (CollectionUtils.isEmpty(assetsSummary)) {
                return result;
            } else {
                // Only bjamount is added, even though bqamount is also selected; an empty row list
                // returns zero before this point.
                result = assetsSummary.stream().map(s -> s.getBigDecimal("bjamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                return result;
            }
        }
        return BigDecimal.ZERO;
    }
    /**
     * 计算季度平均值
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @param flag
     * @return
     */
    public BigDecimal initAvg(String orgid, String skssqq, String skssqz,String flag, Map<String, Object> customParams) {
        // Builds a year-to-date quarterly average: the current value plus sums from earlier
        // declarations, divided by twice the number of quarters covered, rounded half-up to 2
        // decimals. For example, in quarter 3 with no registration that year, prior sum 300 and
        // current 120 give 420 / 6 = 70.00.
        BigDecimal result = BigDecimal.ZERO;
        String quarter = DateRangeUtils.getQuarter(skssqq, skssqz);
        // 获取年 季度
        BigDecimal currentAvg = getCurrentAvg(orgid, skssqq, skssqz, flag, customParams);
        // 需要获取历史数据
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgid));
        QFilter typeFilter = new QFilter("type", "=", "qysdsjb");
        // The year is taken as the first four characters of skssqq, so the start date string must
        // begin with a four-digit year.
        String year = skssqq.substring(0,4);
        String busRegistrationQuarter = getBusRegistrationQuarter(orgid, year);

        // The first quarter has no earlier declarations, so the current value alone is halved;
        // current 120 gives 60.00.
        if ("quarter1".equals(quarter)) {
            result = currentAvg.divide(new BigDecimal("2"), 2,  BigDecimal.ROUND_HALF_UP);
        }else if ("quarter2".equals(quarter)){
            BigDecimal sbbAvg = BigDecimal.ZERO;
            BigDecimal divide = new BigDecimal("4");
            // A business registered in the quarter being declared has no earlier quarter this
            // year, so only the current value over 2 is used.
            if (quarter.equals(busRegistrationQuarter)){
                divide = new BigDecimal("2");
            }else {
               sbbAvg = getAvg(
                       new QFilter[]{orgFilter, DateRangeUtils.getDateQFilter(quarter, year), typeFilter},
                       flag,
                       DateRangeUtils.getEwblxh(quarter)
               );
            }

            result = sbbAvg.add(currentAvg)
                    .divide(divide, 2,  BigDecimal.ROUND_HALF_UP);
        }else if ("quarter3".equals(quarter)){
            BigDecimal sbbAvg = BigDecimal.ZERO;
            BigDecimal divide = new BigDecimal("6");
            if (quarter.equals(busRegistrationQuarter)){
                // 如果申报季度为开业季度，则只按本季度计算，四舍五入保留到2位小数
                divide = new BigDecimal("2");
            }else if ("quarter2".equals(busRegistrationQuarter)) {
                // 如果开业年度注册日期为第二季度，且申报季度为第三季度，则按 4 计算
                sbbAvg = getAvg(new QFilter[]{orgFilter, DateRangeUtils.getDateQFilter(quarter, year), typeFilter}, flag,DateRangeUtils.getEwblxh(quarter, busRegistrationQuarter));
                divide = new BigDecimal("4");
            }else {
                sbbAvg = getAvg(
                        new QFilter[]{orgFilter, DateRangeUtils.getDateQFilter(quarter, year), typeFilter},
                        flag,
                        DateRangeUtils.getEwblxh(quarter)
                );
            }
            result = sbbAvg.add(currentAvg)
                    .divide(divide, 2, BigDecimal.ROUND_HALF_UP);
        }else if ("quarter4".equals(quarter)){
            BigDecimal sbbAvg = BigDecimal.ZERO;
            BigDecimal divide = new BigDecimal("8");
            // Quarter 4 uses divisor 8 for a full year, 6 if registered in quarter 2, 4 if
            // registered in quarter 3, and 2 if registered in quarter 4 itself.
            if (quarter.equals(busRegistrationQuarter)){
                // 如果申报季度为开业季度，则只按本季度计算，四舍五入保留到2位小数
                divide = new BigDecimal("2");
            }else if ("quarter3".equals(busRegistrationQuarter)) {
                // 如果开业年度注册日期为第三季度，则按 4 计算
                sbbAvg = getAvg(new QFilter[]{orgFilter, DateRangeUtils.getDateQFilter(quarter, year), typeFilter}, flag,
                        DateRangeUtils.getEwblxh(quarter, busRegistrationQuarter));
                divide = new BigDecimal("4");
            }else if ("quarter2".equals(busRegistrationQuarter)){
                // 如果开业年度注册日期为第二季度，则按 6 计算
                sbbAvg = getAvg(new QFilter[]{orgFilter, DateRangeUtils.getDateQFilter(quarter, year), typeFilter}, flag,
                        DateRangeUtils.getEwblxh(quarter, busRegistrationQuarter));
                divide = new BigDecimal("6");
            }else {
                sbbAvg = getAvg(
                        new QFilter[]{orgFilter, DateRangeUtils.getDateQFilter(quarter, year), typeFilter},
                        flag,
                        DateRangeUtils.getEwblxh(quarter)
                );
            }
            result = sbbAvg.add(currentAvg)
                    .divide(divide,2,  BigDecimal.ROUND_HALF_UP);
        }

        // Any quarter string other than quarter1 to quarter4 leaves the result at zero.
        return result;
    }

    /**
     * Returns the quarter label of the registration date when the organisation was registered in
     * the given year, or "" otherwise; a failed lookup is logged and also returns "".
     */
    private String getBusRegistrationQuarter(String orgid, String year) {
        // 获取企业登记时间
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgid));
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            Date registertime = result.getData().getDate("registertime");
            // 注册日期在此年度时返回注册季度
            int yearOfDate = DateUtils.getYearOfDate(registertime);
            // Registration in an earlier year returns "", so initAvg then uses the full-year
            // divisor for the quarter.
            if (yearOfDate == Integer.parseInt(year)){
                return DateRangeUtils.getQuarter(DateUtils.format(registertime),DateUtils.format(registertime));
            }
        } else {
            LOGGER.info("获取企业登记时间失败，失败原因：" + result.getMessage());
        }
        return "";
    }

    /**
     * Returns bqlje of the first profit-statement row matching the filters, or zero when none
     * exists; getSumAmount passes type income, jcost or profit for rows 1 to 3.
     */
    private BigDecimal getProfitSummary(QFilter orgFilter, QFilter skssqqFilter, QFilter skssqzFilter, QFilter typeFilter, DraftTypeObjectVo draftTypeObjectVo){
        //取本期累计金额
        DynamicObject dynamicObjects = QueryServiceHelper.queryOne(draftTypeObjectVo.getYjProfits().getNumber(),
                "id,type,bqfse,bqlje",
                new QFilter[]{orgFilter, skssqqFilter,skssqzFilter, typeFilter});
        return dynamicObjects == null ? BigDecimal.ZERO: dynamicObjects.getBigDecimal("bqlje");
    }

    /**
     * 合计发生额加起来
     * @param rows
     * @param columnType
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @return
     */
    private BigDecimal getSumCurYearAmount(List<String> rows, String columnType,Long orgid, Date skssqq, Date skssqz,String businesstype, Map<String, Object> customParams){
        // Adds up a list of rows in two passes: the first makes sure each row is computed and
        // cached, the second reads the cached values, so a row that returned without caching
        // counts as zero.
        if(CollectionUtils.isEmpty(rows)){
            return BigDecimal.ZERO;
        }
        // 先计算各行，结果缓存在 dataMap 中
        rows.stream().map(rowType -> getOrElseCalc(rowType,columnType,orgid, skssqq,skssqz, businesstype, customParams)).reduce(BigDecimal.ZERO,BigDecimal::add);
        // Cached null values are not replaced by the default here, so every row in the list needs
        // a non-null cached amount for the sum to succeed.
        return rows.stream().map(s->dataMap.getOrDefault(getKey(s,columnType),BigDecimal.ZERO))
                .reduce(BigDecimal.ZERO,BigDecimal::add);
    }

    /**
     * Key format "row&column"; for example, row "6a" in column sumamount gives "6a&sumamount".
     */
    private String getKey(String rowType,String columnType){
        return rowType + "&" + columnType;
    }

    /**
     * Caches and returns the amount rounded half-up to 2 decimals; row "10" (the rate) and null
     * amounts are stored unchanged. For example, 123.456 is cached as 123.46.
     */
    public BigDecimal putDataMap(String rowType, String columnType, BigDecimal amount){
        if(!"10".equals(rowType) && amount != null)
            amount = amount.setScale(2,BigDecimal.ROUND_HALF_UP);
        dataMap.put(getKey(rowType,columnType),amount);
        return amount;
    }

    private BigDecimal getOrElseCalc(String rowType,String columnType,Long orgid, Date skssqq, Date skssqz,String businesstype, Map<String, Object> customParams){
        // Computes through getSumAmount only when the key is absent; a key present with a null
        // value returns null from the cache instead.
        if(dataMap.get(getKey(rowType,columnType)) == null && !dataMap.containsKey(getKey(rowType,columnType)))
            return getSumAmount(rowType, columnType, orgid, skssqq, skssqz,businesstype, customParams);
        return dataMap.get(getKey(rowType,columnType));
    }

    /**
     * Loads the first calculation detail row of the given type matching the period, the itemtype
     * condition passed as typeFilter and the given type; returns null when none exists.
     */
    private DynamicObject getSeasonalCalcDet(QFilter orgFilter,QFilter skssqqFilter, QFilter skssqzFilter, QFilter typeFilter,String type, DraftTypeObjectVo draftTypeObjectVo){
        QFilter filter = new QFilter("type","=",type);
        //取字段金额
        DynamicObject dynamicObjects = BusinessDataServiceHelper.loadSingle(draftTypeObjectVo.getSeasonalCalcDet().getNumber(),
                "id,itemno,itemtype,sumamount",
                new QFilter[]{orgFilter, skssqqFilter,skssqzFilter, typeFilter,filter});
        return dynamicObjects;
    }

    /**
     * Overwrites the stored sum amount of one detail row and refreshes the cache with the rounded
     * value; when no row matches, neither the database nor the cache changes.
     */
    public void updateData(QFilter orgFilter,QFilter skssqqFilter, QFilter skssqzFilter,String itemNo,BigDecimal amount, String type, DraftTypeObjectVo draftTypeObjectVo){
        DynamicObject object = getSeasonalCalcDet( orgFilter, skssqqFilter, skssqzFilter,new QFilter("itemtype","=",itemNo),type, draftTypeObjectVo);
        if(object != null){
            object.set(SUM_AMOUNT,amount);
            SaveServiceHelper.update(object);
            putDataMap(itemNo,SUM_AMOUNT,amount);
        }


    }

    /**
     * 独立生产经营部门的分摊比例
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @param draftTypeObjectVo
     * @return
     */
    private BigDecimal getApportionSummary(Long orgid, Date skssqq, Date skssqz, DraftTypeObjectVo draftTypeObjectVo){
        // Returns the rate of the first apportion row in the period whose tax-office name contains
        // the localised text, with year 0, rounded to 10 decimals; zero when there is no such row.
        BigDecimal result = BigDecimal.ZERO;
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter yearFilter = new QFilter("year", "=", 0);
        QFilter startFilter = new QFilter("skssqq", "=", skssqq);
        QFilter endFilter = new QFilter("skssqz", "=", skssqz);
        // The like pattern comes from a resource string, so a translation changes which apportion
        // rows are matched.
        QFilter taxorgnameFilter = new QFilter("taxorgname", "like", ResManager.loadKDString("%独立生产%", "SeasonalCalcSummaryPageService_0", "taxc-tccit", new Object[0]));
        QFilter[] filter = {orgFilter, yearFilter, startFilter, endFilter, taxorgnameFilter};
        //数据记录 存在 多行记录， 暂取第一行数据
        DynamicObject[] summaries = BusinessDataServiceHelper.load(draftTypeObjectVo.getApportion().getNumber(),
                "id,taxorg,taxorgname,taxorgname1,rate", filter);
        if(summaries != null && summaries.length > 0){
            result = summaries[0].getBigDecimal("rate");
            // Ten decimals keep precision because this rate multiplies row 15 for rows 19 and
            // 19(2).
            result = result.setScale(10,BigDecimal.ROUND_HALF_UP);
        }
        return result;
    }

    /**
     * Walks up the industry-code tree and returns the number of the top ancestor. For example, a
     * leaf whose parent chain ends at a root numbered "C" returns "C"; an unknown id returns "".
     */
    private String getIndustry(Long fid) {
        DynamicObject industryChild = QueryServiceHelper.queryOne("tpo_tcvat_industrycode", "number,parent", new QFilter[]{new QFilter("id", "=", fid)});
        if (industryChild == null) {
            return "";
        }
        String number = "";
        // A parent id of 0 marks the root; when a parent lookup yields "" the node's own number is
        // returned instead.
        if (industryChild.getLong("parent") != 0)
            number = getIndustry(industryChild.getLong("parent"));
        if(StringUtils.isEmpty(number)){
            return industryChild.getString("number");
        }else {
            return number;
        }
    }


    /**
     * 保存到期末表：研发加计扣除与固定资产加速折旧纳税调整明细表
     *
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @param deductiontype
     * @param nontaxtotal
     */
    private void saveDataToMidForm(Long orgid, Date skssqq, Date skssqz, String itemName, Long item, String deductiontype, BigDecimal nontaxtotal, DraftTypeObjectVo draftTypeObjectVo) {
        //保存到期末表：研发加计扣除与固定资产加速折旧纳税调整明细表
        String table = draftTypeObjectVo.getNontaxSummaryM().getNumber();
        //先删掉再保存 避免重复
        DeleteServiceHelper.delete(table, new QFilter[]{
                new QFilter("org", "=", orgid),
                new QFilter("skssqq", "=", skssqq),
                new QFilter("skssqz", "=", skssqz),
                new QFilter("ruleid", "=", Long.parseLong(deductiontype))
        });
        // Replaces the deduction row for this ruleid in the period: earlier rows with the same
        // ruleid are deleted first, then the remaining rows of types 1 and 2 with the listed
        // serial numbers are counted to choose the new serial number.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(table, "*", new QFilter[]{
                new QFilter("org", "=", orgid),
                new QFilter("skssqq", "=", skssqq),
                new QFilter("skssqz", "=", skssqz),
                new QFilter("type", "in", new String[]{"1","2"}),
                new QFilter("serialno", "in", new String[]{"1", "2", "3", "4", "5","21","22","23","24","25"})
        });
        // The new row is always type "1", with the deduction type stored both as discount type and
        // as ruleid.
        DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(table));
        summary.set("org", orgid);
        summary.set("type", "1");
        summary.set("skssqq", skssqq);
        summary.set("skssqz", skssqz);
        summary.set("rulename", itemName);
        summary.set("discounttype", deductiontype);
        summary.set("ruleid", deductiontype);
        summary.set("nontaxtotal", nontaxtotal);
        summary.set("item", item);
        int size = dynamicObjects.size();
        // 序号需要累加
        if (dynamicObjects.size() < 5){
            summary.set("serialno", size + 1);
        } else {
            summary.set("serialno", size + 16);
        }
        SaveServiceHelper.save(new DynamicObject[]{summary});
    }

    private BigDecimal getDecuctionTotal(Long orgid, Date skssqq, Date skssqz, String declaretype, String deductiontype, Map<String, Object> customParams) {
        // Reads the yearly deduction amount for the organisation, declare type and deduction type,
        // writes it to the mid-period form, and returns it; the year is matched against the first
        // day of the year of both period dates, so a period crossing a year boundary finds no row
        // and returns zero.
        Date firstDateOfYearStart = DateUtils.getFirstDateOfYear(skssqq);
        Date firstDateOfYearEnd = DateUtils.getFirstDateOfYear(skssqz);
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        //年量
        DynamicObject moneyObject = QueryServiceHelper.queryOne("tccit_develop_jjkc", "bndyffyjjkcze,ismanufacturerate", new QFilter[]{
                new QFilter("org", "=", orgid),
                new QFilter("year", "=", firstDateOfYearStart),
                new QFilter("year", "=", firstDateOfYearEnd),
                new QFilter("declaretype", "=", declaretype),
                new QFilter("deductiontype", "=", deductiontype)
        });
        // With no yearly record nothing is written to the mid-period form.
        if (moneyObject == null) {
            return BigDecimal.ZERO;
        }
        //行业代码
        String industry = "";
        // The industry is the root code of the organisation's industry classification; it stays ""
        // when the main-data lookup fails.
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgid);
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            Long codeandname = result.getData().getLong("codeandname.id");
            industry = getIndustry(codeandname);
        }
        String ismanufacturerate = moneyObject.getString("ismanufacturerate");
        //写入条目名称方便展示
        String itemName = "";
        Long item = 0L;
        // Types 1 and 3 pick the manufacturing text and item only when the root industry is "C"
        // and ismanufacturerate is "1"; type 2 has a single item. Any other deduction type saves
        // an empty name with item 0.
        if ("1".equals(deductiontype)) {
            if ("C".equals(industry) && "1".equals(ismanufacturerate)) {
                //制造业
                itemName = ResManager.loadKDString("企业开发新技术、新产品、新工艺发生的研究开发费用加计扣除（制造业按 100%加计 扣除）", "SeasonalCalcSummaryPageService_1", "taxc-tccit", new Object[0]);
                item = 1315279067611882497L;
            } else {
                itemName = ResManager.loadKDString("企业开发新技术、新产品、新工艺发生的研究开发费用加计扣除（非制造业按 75%加 计扣除）", "SeasonalCalcSummaryPageService_2", "taxc-tccit", new Object[0]);
                item = 1315279067611882498L;
            }

        }
        if ("2".equals(deductiontype)) {
            itemName = ResManager.loadKDString("企业开发新技术、新产品、新工艺发生的研究开发费用加计扣除（科技型中小企业按100%加计扣除）", "SeasonalCalcSummaryPageService_3", "taxc-tccit", new Object[0]);
            item = 1554965487501560832L;

        }
        if ("3".equals(deductiontype)) {
            if ("C".equals(industry) && "1".equals(ismanufacturerate)) {
                //制造业
                itemName = ResManager.loadKDString("企业为获得创新性、创意性、突破性的产品进行创意设计活动发生的相关费用加计扣 除（制造业按 100%加计扣除）", "SeasonalCalcSummaryPageService_4", "taxc-tccit", new Object[0]);
                item = 1315279067611882499L;
            } else {
                itemName = ResManager.loadKDString("企业为获得创新性、创意性、突破性的产品进行创意设计活动发生的相关费用加计扣 除（非制造业按 75%加计扣除）", "SeasonalCalcSummaryPageService_5", "taxc-tccit", new Object[0]);
                item = 1315279067611882500L;
            }

        }
        //保存到期末表：研发加计扣除与固定资产加速折旧纳税调整明细表
        saveDataToMidForm(orgid, skssqq, skssqz, itemName, item, deductiontype, moneyObject.getBigDecimal("bndyffyjjkcze"),draftTypeObjectVo);
        // The same yearly total is both saved and returned, so calling this again for the same row
        // rewrites that row instead of duplicating it.
        return moneyObject.getBigDecimal("bndyffyjjkcze");
    }

    /**
     * Value of one column from the first matching row, or zero when nothing matches.
     */
    private BigDecimal getOne(String entityName, String selectFields, QFilter[] filters, String alias) {
        DynamicObject object = QueryServiceHelper.queryOne(entityName, selectFields, filters);
        BigDecimal result = object != null ? object.getBigDecimal(alias) : BigDecimal.ZERO;
        return result;
    }

    /**
     * Looks up an assist parameter for the calendar year containing the given date and parses the
     * first returned value as a number; no values returns zero.
     */
    private BigDecimal  getRate(String orgId, String code, Date year) {
        //当年1.1,当年12.31
        String firstDateOfYear = DateUtils.format(DateUtils.getFirstDateOfYear(year));
        String lastDateOfYear = DateUtils.format(DateUtils.getLastDateOfYear(year));
        List<String> deductionRateList = AssistService.queryAssistParams(code, orgId, firstDateOfYear, lastDateOfYear);
        return CollectionUtils.isEmpty(deductionRateList) ? BigDecimal.ZERO : new BigDecimal(deductionRateList.get(0));
    }

    /**
     * 汇总范围内各组织申报表中 fsjybsdse 的合计
     * @param orgid
     * @param dateFilter
     * @param typeFilter
     * @param paystatusFilter
     * @param enddate
     * @return
     */
    private BigDecimal getSumFz24(Long orgid, QFilter dateFilter, QFilter typeFilter, QFilter paystatusFilter, String enddate) {
        //取汇总范围内的组织
        DynamicObjectCollection collection = OrgGroupService.queryOrgGroupDetailForCollectedOrg("qysds",String.valueOf(orgid),enddate);
        // Adds fsjybsdse from the declaration summaries of every organisation in the
        // collected-organisation group as of enddate; an empty group, no matching declarations or
        // no summaries each give zero.
        if (collection == null || collection.isEmpty())
            return BigDecimal.ZERO;
        List<Long> fzOrgIds = collection.stream().map(s -> s.getLong("orgid")).collect(Collectors.toList());
        QFilter orgFilter = new QFilter("org", "in", fzOrgIds);
        // The caller's date, type and pay-status filters choose which declarations of the group
        // members count.
        DynamicObjectCollection objects = QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{dateFilter, orgFilter, typeFilter, paystatusFilter});
        if (CollectionUtils.isEmpty(objects)) {
            return BigDecimal.ZERO;
        }
        // All matching declaration ids are combined into one query, so each member organisation's
        // summary is included.
        QFilter sbbidFilter = new QFilter(SBBID,"in",objects.stream().map(s->s.getString("id")).collect(Collectors.toList()));
        DynamicObjectCollection results = QueryServiceHelper.query("tccit_qysds_zb", "sjyyjsdse,ybtsdse,fsjybsdse", new QFilter[]{sbbidFilter});
        if (CollectionUtils.isEmpty(results)) {
            return BigDecimal.ZERO;
        }
        return results.stream().map(s->s.getBigDecimal("fsjybsdse")).reduce(BigDecimal.ZERO,BigDecimal::add);
    }

    /**
     * 从政策中取分配比例
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @param field
     * @return
     */
    private BigDecimal getFpbl(Long orgid, Date skssqq, Date skssqz, String field, Map<String, Object> customParams) {
        // Reads a ratio field from the policy matched for the organisation, period and draft
        // purpose (default nssb), or zero when no policy matches.
        DynamicObject policy = SeasonalPolicyService.getPolicy(orgid, skssqq, skssqz, (String) customParams.getOrDefault("draftpurpose","nssb"));
        return policy != null ? policy.getBigDecimal(field) : BigDecimal.ZERO;
    }

    /**
     * Returns the first middle-table row for the period whose item number is the digit inside the
     * row label; expects labels shaped like "12(n)".
     */
    public DynamicObject findMiddApitude(String itemType, Long orgid, Date skssqq, Date skssqz, String entityName) {
        // Characters 3 to 4 of "12(3)" are "3", which is parsed and restored as the item-number
        // string "3".
        QFilter typeFilter = new QFilter("itemno","=",String.valueOf(Integer.parseInt(itemType.substring(3,4))));
        QFilter orgFilter = new QFilter("orgid","=",orgid);
        QFilter skssqqFilter = new QFilter("skssqq","=",skssqq);
        QFilter skssqzFilter = new QFilter("skssqz","=",skssqz);
        DynamicObject genericObject = QueryServiceHelper.queryOne(entityName,
                "itemname,"+SUM_AMOUNT,
                new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, typeFilter});
        return genericObject;
    }

    /**
     * Tests the small low-profit enterprise limits: the policy must exist with illegal false,
     * average headcount at most 300, average assets times 10000 at most 50,000,000, and row9 at
     * most 3,000,000.
     */
    private Boolean initSmallType(String orgid, String skssqq, String skssqz, BigDecimal row9, Map<String, Object> customParams) {
        // Headcount is rounded half-up to a whole number before the test, so an average of 300.4
        // passes while 300.5 becomes 301 and fails.
        BigDecimal people = initAvg(orgid,skssqq,skssqz,"people", customParams).setScale(0, BigDecimal.ROUND_HALF_UP);
        BigDecimal assets = initAvg(orgid,skssqq,skssqz,"assets", customParams).multiply(new BigDecimal("10000"));
        DynamicObject policy = SeasonalPolicyService.getPolicy(Long.valueOf(Long.parseLong(orgid)), DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), (String) customParams.getOrDefault("draftpurpose","nssb"));
        boolean isNotLimit = false;
        if(policy != null){
            // Without a matched policy isNotLimit stays false, so the result is false whatever the
            // other figures are.
            isNotLimit = Boolean.FALSE.equals(policy.getBoolean("illegal"));
        }
        Boolean matchSmallType = isNotLimit
                && people.compareTo(new BigDecimal("300")) <= 0
                && assets.compareTo(new BigDecimal("50000000")) <= 0
                && row9.compareTo(new BigDecimal("3000000")) <= 0;
        return matchSmallType;
    }

    /**
     * Computes one row of the general form. Rows with a formula call getOrElseCalc for their
     * inputs, so asking for row 22 cascades through rows 3 to 21 and caches each one. Row "12(X)"
     * is computed for its side effects on the middle relief table and returns zero.
     */
    public BigDecimal getSumAmount(String rowType, String columnType, Long orgid, Date skssqq, Date skssqz,String businesstype, Map<String, Object> customParams) {

        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter skssqqFilter = new QFilter("skssqq", "=", skssqq);
        QFilter skssqzFilter = new QFilter("skssqz", "=", skssqz);
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose","nssb");
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);

        // The middle-table service is created per call with this draft's entity set; rows 12(X)
        // use it to build or clear the relief table.
        ApitudeMiddService apitudeMiddService = new ApitudeMiddService(draftTypeObjectVo);
        // Rows 1 to 3 come from the cumulative amount of the profit-statement rows of type income,
        // jcost and profit.
        if ("1".equals(rowType)) {
            //取本期收入总额
            BigDecimal income = getProfitSummary(orgFilter, skssqqFilter, skssqzFilter, new QFilter("type", "=", "income"), draftTypeObjectVo);
            return putDataMap(rowType, columnType, income);
        } else if ("2".equals(rowType)) {
            //取本期成本费用总额
            BigDecimal jcost = getProfitSummary(orgFilter, skssqqFilter, skssqzFilter, new QFilter("type", "=", "jcost"), draftTypeObjectVo);
            return putDataMap(rowType, columnType, jcost);
        } else if ("3".equals(rowType)) {
            //取本期利润总额
            BigDecimal profit = getProfitSummary(orgFilter, skssqqFilter, skssqzFilter, new QFilter("type", "=", "profit"), draftTypeObjectVo);

            return putDataMap(rowType, columnType, profit);
        } else if ("4".equals(rowType)) {
            //取特定业务纳税调整中项目009的本年累计金额
            QFilter numberFilter = new QFilter("itemnumber", "=", "009");
            // Sums the year-to-date amount of item 009 in the special business adjustment table;
            // no row gives zero.
            DynamicObject tzSummary = QueryServiceHelper.queryOne(draftTypeObjectVo.getFdctdywNstz().getNumber(), "sum(bnljje) as bnljje", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, numberFilter});

            return putDataMap(rowType, columnType, tzSummary != null ? tzSummary.getBigDecimal("bnljje") : BigDecimal.ZERO);
        } else if ("5".equals(rowType)) {
            // When the query returns no row, row 5 falls through to the final zero without being
            // cached, so it is queried again on each later request.
            DynamicObject object = QueryServiceHelper.queryOne(draftTypeObjectVo.getZeroratingin().getNumber(), "sum(zeroratinginamount) as zeroratinginamount", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter});
            if(object != null){
                return putDataMap(rowType, columnType, object.getBigDecimal("zeroratinginamount"));
            }

        } else if ("6".equals(rowType)) {
            //小计
            BigDecimal sumAmount = getSumCurYearAmount(Lists.newArrayList("6a","6b","6c","6d","6e"), columnType, orgid, skssqq, skssqz,businesstype, customParams);
            // Row 6 is the sum of rows 6a to 6e; each sub-row is computed and cached on the way.
            return putDataMap(rowType,columnType,sumAmount);
        } else if ("6a".equals(rowType)) {
            //按动态行合计
            BigDecimal sumAmount = getSumCurYearAmount(dynamicItemTypeMap.get("6a(X)"), columnType, orgid, skssqq, skssqz, businesstype, customParams);
            // Rows 6a to 6d and 7 sum the dynamic rows registered under their "(X)" key, so
            // recordDynamicRows must have run for those rows first.
            return putDataMap(rowType,columnType,sumAmount);
        } else if ("6b".equals(rowType)) {
            BigDecimal sumAmount = getSumCurYearAmount(dynamicItemTypeMap.get("6b(X)"), columnType, orgid, skssqq, skssqz, businesstype, customParams);
            return putDataMap(rowType,columnType,sumAmount);
        } else if ("6c".equals(rowType)) {
            BigDecimal sumAmount = getSumCurYearAmount(dynamicItemTypeMap.get("6c(X)"), columnType, orgid, skssqq, skssqz, businesstype, customParams);
            return putDataMap(rowType,columnType,sumAmount);
        } else if ("6d".equals(rowType)) {
            BigDecimal sumAmount = getSumCurYearAmount(dynamicItemTypeMap.get("6d(X)"), columnType, orgid, skssqq, skssqz, businesstype, customParams);
            return putDataMap(rowType,columnType,sumAmount);
        } else if ("7".equals(rowType)) {
            BigDecimal sumAmount = getSumCurYearAmount(dynamicItemTypeMap.get("7(X)"), columnType, orgid, skssqq, skssqz, businesstype, customParams);
            return putDataMap(rowType,columnType,sumAmount);
        } else if ("8".equals(rowType)) {
            // A stored detail row for row 8 takes precedence; otherwise the amount on line item9
            // of the loss recovery table is used.
            DynamicObject object = getSeasonalCalcDet(orgFilter, skssqqFilter, skssqzFilter, new QFilter("itemtype", "=", rowType),"1", draftTypeObjectVo);
            if (object == null) {
                // 查的是否有亏损抵扣明细表的使用情况
                QFilter lineFilter = new QFilter("item", "=", "item9");
                BigDecimal one = getOne(draftTypeObjectVo.getRecoupDeficit().getNumber(), "amount",
                        new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, lineFilter}, "amount");
                putDataMap(rowType,columnType, one);
                return one;
            }
            return putDataMap(rowType, columnType,  object.getBigDecimal(SUM_AMOUNT));
        } else if ("9".equals(rowType)) {
            //实际利润额，同时判断是否符合小型微利企业
            BigDecimal row3 = getOrElseCalc("3",columnType,orgid, skssqq,skssqz,businesstype, customParams);
            BigDecimal row4 = getOrElseCalc("4",columnType,orgid, skssqq,skssqz,businesstype, customParams);
            BigDecimal row5 = getOrElseCalc("5",columnType,orgid, skssqq,skssqz,businesstype, customParams);
            BigDecimal row6 = getOrElseCalc("6",columnType,orgid, skssqq,skssqz,businesstype, customParams);
            BigDecimal row7 = getOrElseCalc("7",columnType,orgid, skssqq,skssqz,businesstype, customParams);
            BigDecimal row8 = getOrElseCalc("8",columnType,orgid, skssqq,skssqz,businesstype, customParams);
            BigDecimal row9 = row3.add(row4)
                    .subtract(row5)
                    .subtract(row6)
                    .subtract(row7)
                    .subtract(row8);
            // Row 9 also decides the small-enterprise flag, stored in customParams as "true" or
            // "false"; row 12(X) reads it, so row 9 must be computed before 12(X).
            Boolean type = initSmallType(String.valueOf(orgid),  DateUtils.format(skssqq), DateUtils.format(skssqz), row9, customParams);

            customParams.put(IS_SMALL_TYPE,type.toString());
            return putDataMap(rowType, columnType, row9);
        } else if ("10".equals(rowType)) {
            //固定25%
            BigDecimal rate = new BigDecimal("0.25");
            // Row 10 is the fixed 25% rate and is cached without rounding by putDataMap.
            return putDataMap(rowType, columnType, rate);
        } else if ("11".equals(rowType)) {
            //应纳所得税额
            BigDecimal row9 = getOrElseCalc("9", columnType, orgid, skssqq, skssqz, businesstype, customParams);

            // Row 11 = row 9 × 0.25, floored at zero: 750 gives 187.50, while −100 gives 0.
            BigDecimal row11 = row9.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : row9.multiply(new BigDecimal("0.25"));
            return putDataMap(rowType, columnType, row11);

        } else if ("12".equals(rowType)) {
            //减免所得税额合计
            BigDecimal amount = getSumCurYearAmount(SPECIAL_EXTENDS, columnType, orgid, skssqq, skssqz, businesstype, customParams);
            // Row 12 sums the five 12(n) sub-rows, each read from the middle relief table.
            return putDataMap(rowType, columnType, amount);
        } else if ("12(X)".equals(rowType)) {
            //生成减免所得税中间表
            Boolean smallType = customParams.get(IS_SMALL_TYPE) == null ? Boolean.FALSE:Boolean.valueOf(customParams.get(IS_SMALL_TYPE).toString());
            if(!smallType){
                QFilter q1 = new QFilter("startdate", "=", skssqq);
                QFilter q2 = new QFilter("enddate", "=", skssqz);
                QFilter q3 = new QFilter("orgid", "=", orgid);
                QFilter draftpurposeFilter = new QFilter("draftpurpose", "=", customParams.getOrDefault("draftpurpose","nssb"));
                // With no policy for this exact period and purpose, nothing is built and zero is
                // returned.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("tccit_seasonal_policy", "id", new QFilter[]{q1, q2, q3,draftpurposeFilter});
                if (dynamicObject == null) {
                    return BigDecimal.ZERO;
                }

                DynamicObject object = BusinessDataServiceHelper.loadSingle(dynamicObject.getLong("id"), EntityMetadataCache.getDataEntityType("tccit_seasonal_policy"));
                String suittype = object == null ?"" :object.getString("suittype");
                //政策中的资质分录
                DynamicObjectCollection apitudeEntryEntity = object == null ? new DynamicObjectCollection() : object.getDynamicObjectCollection("apitudeentryentity");

                BigDecimal row9 = getOrElseCalc("9",columnType,orgid, skssqq,skssqz,businesstype, customParams);
                BigDecimal row10 = getOrElseCalc("10",columnType,orgid, skssqq,skssqz,businesstype, customParams);
                BigDecimal row11 = getOrElseCalc("11",columnType,orgid, skssqq,skssqz,businesstype, customParams);

                // Qualification entries present: the middle table is regenerated from rows 9 to
                // 11; none present: any existing middle rows for the period are cleared.
                if(!CollectionUtils.isEmpty(apitudeEntryEntity)) {
                    //创建
                    DynamicObjectCollection middApitudeTable = apitudeMiddService.createMiddApitudeTable(skssqq, skssqz, String.valueOf(orgid),apitudeEntryEntity, suittype, row9, row10, row11);
                    //表体赋值到动态表
                    if (!CollectionUtils.isEmpty(middApitudeTable)) {
                        // Middle-table item numbers start one below the row label, so item 0 is
                        // cached as "12(1)" and item 4 as "12(5)".
                        middApitudeTable.stream().forEach(s -> putDataMap("12(" + (s.getInt(ITEM_NO)+1) + ")", SUM_AMOUNT, s.getBigDecimal(SUM_AMOUNT)));
                    }
                }else{
                    apitudeMiddService.clearMiddApitude(orgid, skssqq, skssqz);
                }
            }else{
                BigDecimal amount = BigDecimal.ZERO;
                // The reduced rate XXWQYYHSL applies to profit below 1,000,000 and XWQYYHSL to the
                // part above it, both read for the calendar year of skssqq.
                BigDecimal row9 = getOrElseCalc("9", columnType, orgid, skssqq, skssqz, businesstype, customParams);
                BigDecimal xxwRate = getRate(String.valueOf(orgid), "XXWQYYHSL", skssqq);
                BigDecimal xwRate = getRate(String.valueOf(orgid), "XWQYYHSL", skssqq);
                //小型微利企业减免：100万以内按 XXWQYYHSL，超出部分按 XWQYYHSL，300万以内才享受
                if(smallType && row9.compareTo(BigDecimal.ZERO) > 0 && row9.compareTo(new BigDecimal("3000000")) <= 0) {
                    // Below one million the relief is profit × (0.25 − XXWQYYHSL); 500,000 gives
                    // 500,000 × 0.25 − 500,000 × XXWQYYHSL.
                    if(row9.compareTo(new BigDecimal("1000000")) < 0){
                        amount =
                                row9.multiply(new BigDecimal("0.25").subtract(xxwRate)).setScale(2, BigDecimal.ROUND_HALF_UP);
                    }else{
                        // From one million to three million: profit × 0.25 − (profit − 1,000,000)
                        // × XWQYYHSL − 1,000,000 × XXWQYYHSL; 2,000,000 gives 500,000 − 1,000,000
                        // × XWQYYHSL − 1,000,000 × XXWQYYHSL.
                        amount =
                                row9.multiply(new BigDecimal("0.25")).
                                        subtract(row9.subtract(new BigDecimal("1000000")).
                                                multiply(xwRate)).
                                        subtract(new BigDecimal("1000000").multiply(xxwRate)).setScale(2, BigDecimal.ROUND_HALF_UP);
                    }
                }

                // The amount is written to the middle table even when it is zero, for example when
                // profit is not positive or exceeds 3,000,000.
                apitudeMiddService.createMiddApitudeTable(skssqq, skssqz, String.valueOf(orgid), amount);
            }
        }
        // Each 12(n) sub-row reads its amount from the middle table that 12(X) produced, so 12(X)
        // must run first; a missing middle row gives zero.
        if (SPECIAL_EXTENDS.contains(rowType)) {
            DynamicObject middApitude = findMiddApitude(rowType, orgid, skssqq, skssqz, draftTypeObjectVo.getJmsdMiddApitude().getNumber());
            BigDecimal sumamount = BigDecimal.ZERO;
            if(middApitude!=null){
                sumamount = middApitude.getBigDecimal("sumamount");
            }
            return putDataMap(rowType,columnType,sumamount);
        } else if ("13".equals(rowType)) {
            //本年已预缴所得税额
            DynamicObject object = getSeasonalCalcDet(orgFilter, skssqqFilter, skssqzFilter, new QFilter("itemtype", "=", rowType),"1", draftTypeObjectVo);
            // Row 13 (tax already prepaid this year) prefers a stored detail row; without one the
            // nssb purpose reads the previous declaration, and other purposes sum earlier stored
            // row 15 values.
            if (object == null) {
                if("nssb".equals(draftpurpose)){//纳税申报时取上一期申报数据
                    //年初第一期为0
                    if (DateUtils.format(skssqq).equals(DateUtils.format(DateUtils.getFirstDateOfYear(skssqq)))){
                        // A period starting on the first day of the year has no earlier
                        // prepayment, so row 13 is zero.
                        return putDataMap(rowType, columnType, BigDecimal.ZERO);
                    }
                	// 获取上一期预缴申报数据
                    List<Date> dateList = DateUtils.getPreDate(skssqq, skssqz);
                    // Dates are formatted and parsed back so the previous-period bounds compare as
                    // plain dates.
                    QFilter dateFilter = new QFilter("skssqq","=", DateUtils.stringToDate(DateUtils.format(dateList.get(0))))
                            .and(new QFilter("skssqz","=", DateUtils.stringToDate(DateUtils.format(dateList.get(1)))));
                    QFilter typeFilter = new QFilter("type", "=", "qysdsjb");
                    // Only declarations with pay status paid or nopay count as the previous
                    // filing.
                    QFilter paystatusFilter = new QFilter("paystatus", "in", Lists.newArrayList("paid", "nopay"));
                    DynamicObjectCollection objects = QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{dateFilter, orgFilter, typeFilter, paystatusFilter});
                    if (CollectionUtils.isEmpty(objects)){
                        return putDataMap(rowType, columnType, BigDecimal.ZERO);
                    }
                    QFilter sbbidFilter = new QFilter(SBBID, "=", objects.get(0).getString("id"));
                    DynamicObjectCollection results = QueryServiceHelper.query("tccit_qysds_zb", "sjyyjsdse,ybtsdse,fsjybsdse", new QFilter[]{sbbidFilter});
                    if (CollectionUtils.isEmpty(results)){
                        return putDataMap(rowType, columnType, BigDecimal.ZERO);
                    }
                    BigDecimal row13 = results.get(0).getBigDecimal("sjyyjsdse");
                    BigDecimal row15 = results.get(0).getBigDecimal("ybtsdse");
                    // Prepaid tax so far equals the previous declaration's prepaid amount plus its
                    // payable amount; for example, 300 prepaid and 200 payable give 500 for this
                    // period.
                    return putDataMap(rowType, columnType, row13.add(row15));
                }
                //其他用途时累计本年此前各期的第15行
                skssqqFilter = new QFilter("skssqq", ">=", DateUtils.getFirstDateOfYear(skssqq));
                // The upper bound moves back by the number of months in this period; if
                // getMonthDiff returns 2 for a July to September period, monthDiff is 3 and only
                // row 15 values ending by June 30 are summed.
                int monthDiff = DateUtils.getMonthDiff(skssqz, skssqq) + 1 ;
                // Stored type "1" row 15 values from January 1 through that month end are added;
                // no result gives zero.
                skssqzFilter = new QFilter("skssqz", "<=", DateUtils.getLastDateOfMonth(DateUtils.addMonth(skssqz, -monthDiff)));
                DynamicObject sumUpToNow = QueryServiceHelper.queryOne(draftTypeObjectVo.getSeasonalCalcDet().getNumber(), "sum(sumamount) as totalamount",
                        new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, new QFilter("itemtype", "=", "15"),new QFilter("type","=","1")});
                if (sumUpToNow == null) {
                    return putDataMap(rowType,columnType,BigDecimal.ZERO);
                }
                return putDataMap(rowType, columnType, sumUpToNow.getBigDecimal("totalamount"));
            }
            return putDataMap(rowType, columnType, object.getBigDecimal(SUM_AMOUNT));


        } else if (Lists.newArrayList("14").contains(rowType)) {
            //查序时簿里面已经计算好了
            DynamicObject object = getSeasonalCalcDet(orgFilter, skssqqFilter, skssqzFilter, new QFilter("itemtype", "=", rowType),"1", draftTypeObjectVo);
            // Row 14 is read from a stored detail row; without one the row falls through uncached
            // and returns zero.
            if (object != null) {
                BigDecimal amount = object != null ? object.getBigDecimal(SUM_AMOUNT) : BigDecimal.ZERO;
                return putDataMap(rowType,columnType,amount);
            }
        } else if ("15".equals(rowType)) {
            //11行	-	12行	-	13行	-	14行
            BigDecimal row11 = getOrElseCalc("11",columnType,orgid, skssqq,skssqz,businesstype, customParams);
            BigDecimal row12 = getOrElseCalc("12",columnType,orgid, skssqq,skssqz,businesstype, customParams);
            BigDecimal row13 = getOrElseCalc("13",columnType,orgid, skssqq,skssqz,businesstype, customParams);
            BigDecimal row14 = getOrElseCalc("14",columnType,orgid, skssqq,skssqz,businesstype, customParams);
            // Row 15 = 11 − 12 − 13 − 14. For example, 187.50 − 50 − 100 − 0 = 37.50.
            BigDecimal row15 = row11.subtract(row12)
                    .subtract(row13)
                    .subtract(row14);
            // For the nssb purpose a negative result is floored at zero; other purposes keep the
            // negative value.
            if("nssb".equals(draftpurpose)){//纳税申报时不能为负数
                row15 = row15.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : row15;
            }
            return putDataMap(rowType, columnType, row15);
        } else if ("16".equals(rowType)) {

            //17行 + 18行 + 19行
            BigDecimal row16 = BigDecimal.ZERO;
            // Rows 16 to 19 are non-zero only for business type "2"; row 16 = 17 + 18 + 19.
            if("2".equals(businesstype)){
                BigDecimal row17 = getOrElseCalc("17",columnType, orgid, skssqq, skssqz, businesstype, customParams);
                BigDecimal row18 = getOrElseCalc("18",columnType, orgid, skssqq, skssqz, businesstype, customParams);
                BigDecimal row19 = getOrElseCalc("19",columnType, orgid, skssqq, skssqz, businesstype, customParams);
                row16 = row17.add(row18).add(row19);
            }
            return putDataMap(rowType, columnType, row16);
        } else if ("17".equals(rowType)) {
                //总机构分摊所得税额
                BigDecimal row17 = BigDecimal.ZERO;
            if("2".equals(businesstype)){
                    // 参与集团分摊时按分摊表中总机构比例，否则按政策中的总机构分摊比例17(1)
                DynamicObject branchData = getGroupScheme(orgid, skssqq);
                BigDecimal row15 = getOrElseCalc("15",columnType, orgid, skssqq, skssqz, businesstype, customParams);

                // When the yearly group apportion bill marks participation, the head office's own
                // apportion rate is used; otherwise the policy ratio from row 17(1).
                if (null != branchData && branchData.getBoolean("participation")) {
                    row17 = row15.multiply(getTotalOrgRate(orgid, draftTypeObjectVo, orgFilter, skssqqFilter, skssqzFilter));
                } else {
                    BigDecimal row17_1 = getOrElseCalc("17(1)",columnType, orgid, skssqq, skssqz, businesstype, customParams);
                    row17 = row15.multiply(row17_1);
                }
            }
            return putDataMap(rowType, columnType, row17);
        } else if ("17(1)".equals(rowType)) {
            //总机构分摊比例
            BigDecimal object = getFpbl(orgid, skssqq, skssqz, "zjgftbl", customParams);
            // Rows 17(1), 18(1) and 19(1) are ratios read from the policy fields zjgftbl, czjzfpbl
            // and qbfzjgftbl.
            return putDataMap(rowType, columnType, object);
        } else if ("18".equals(rowType)) {
                //财政集中分配所得税额
                BigDecimal row17 = BigDecimal.ZERO;
            if("2".equals(businesstype)){
                    BigDecimal row15 = getOrElseCalc("15",columnType, orgid, skssqq, skssqz, businesstype, customParams);
                    BigDecimal row18_1 = getOrElseCalc("18(1)",columnType, orgid, skssqq, skssqz, businesstype, customParams);
                    // Row 18 = row 15 × row 18(1) for type "2"; for example, 1000 × 0.25 = 250.
                    row17 = row15.multiply(row18_1);
                }

                return putDataMap(rowType, columnType, row17);
        } else if ("18(1)".equals(rowType)) {
            //财政集中分配比例
            BigDecimal object = getFpbl(orgid, skssqq, skssqz, "czjzfpbl", customParams);
            return putDataMap(rowType, columnType, object);
        } else if ("19".equals(rowType)) {
            //分支机构分摊所得税额
            BigDecimal row19 = BigDecimal.ZERO;
            if("2".equals(businesstype)){
                    DynamicObject branchData = getGroupScheme(orgid, skssqq);

                    BigDecimal row15 = getOrElseCalc("15",columnType, orgid, skssqq, skssqz, businesstype, customParams);
                    BigDecimal apportionSummary = getApportionSummary(orgid, skssqq, skssqz, draftTypeObjectVo);

                    // Inside a participating group, row 19 = row 15 × the independent-unit rate;
                    // otherwise row 15 × row 19(1) × that rate. For example, 1000 × 0.5 × 0.2 =
                    // 100.
                    if (null != branchData && branchData.getBoolean("participation")) {//集团范围
                        row19 = row15.multiply(apportionSummary);
                    } else {
                        BigDecimal row19_1 = getOrElseCalc("19(1)",columnType, orgid, skssqq, skssqz, businesstype, customParams);
                        row19 = row15.multiply(row19_1).multiply(apportionSummary);
                    }
                }
                return putDataMap(rowType, columnType, row19);
        } else if ("19(1)".equals(rowType)) {
            //全部分支机构分摊比例
            BigDecimal object = getFpbl(orgid, skssqq, skssqz, "qbfzjgftbl", customParams);
            return putDataMap(rowType, columnType, object);
        } else if ("19(2)".equals(rowType)) {
            // Row 19(2) repeats the independent-unit apportion rate for type "2" and is zero for
            // other types.
            BigDecimal row19_2 = BigDecimal.ZERO;
            if("2".equals(businesstype)){
                BigDecimal apportionSummary = getApportionSummary(orgid, skssqq, skssqz, draftTypeObjectVo);
                row19_2 = apportionSummary;
            }
            return putDataMap(rowType, columnType, row19_2);
        } else if ("20".equals(rowType)) {
            //减免比例，未填报时取其他扣除中的减免比例
            DynamicObject object = getSeasonalCalcDet(orgFilter, skssqqFilter, skssqzFilter, new QFilter("itemtype", "=", rowType),"1", draftTypeObjectVo);
            if(object == null){
                // Without a stored row 20, the relief ratio comes from the other-deductions record
                // for this year whose entry project matches the given id; a missing or null ratio
                // gives zero.
                QFilter typeFilter = new QFilter("entryentity.project", "=", 1117362391177236484L);
                Date firstDateOfYear = DateUtils.getFirstDateOfYear(skssqq);
                Date lastDateOfYear = DateUtils.getLastDateOfYear(skssqq);
                QFilter yearFilter = new QFilter("year", ">=", firstDateOfYear).and(new QFilter("year", "<=", lastDateOfYear));
                DynamicObject dyo = QueryServiceHelper.queryOne("tccit_other_deductions", "entryentity.jmbl", new QFilter[]{orgFilter, typeFilter, yearFilter});
                BigDecimal decimal = BigDecimal.ZERO;
                if(dyo!=null&& dyo.getBigDecimal("entryentity.jmbl")!=null){
                    decimal = dyo.getBigDecimal("entryentity.jmbl");
                }
                return putDataMap(rowType,columnType,decimal);
            }else{
                return putDataMap(rowType,columnType,object.getBigDecimal(SUM_AMOUNT));
            }

        } else if ("21".equals(rowType)) {
            //减征金额 = 基数 × 40% × 减免比例20
            BigDecimal row21 = BigDecimal.ZERO;
            BigDecimal row15 = getOrElseCalc("15",columnType, orgid, skssqq, skssqz, businesstype, customParams);
            getOrElseCalc("16",columnType, orgid, skssqq, skssqz, businesstype, customParams);
            BigDecimal row17 = getOrElseCalc("17",columnType, orgid, skssqq, skssqz, businesstype, customParams);
            BigDecimal row19 = getOrElseCalc("19",columnType, orgid, skssqq, skssqz, businesstype, customParams);
            BigDecimal row20 = getOrElseCalc("20",columnType, orgid, skssqq, skssqz, businesstype, customParams);
            // Row 21 = base × 0.4 × row 20, where the base is row 15 for type "1" and row 17 + row
            // 19 for type "2"; other types give zero. For example, 1000 × 0.4 × 0.5 = 200.
            if("1".equals(businesstype)) {
                row21 = row15.multiply(new BigDecimal("0.4")).multiply(row20);
            }else if("2".equals(businesstype)){
                row21 = row17.add(row19).multiply(new BigDecimal("0.4")).multiply(row20);
            }
            return putDataMap(rowType,columnType,row21);
        } else if ("22".equals(rowType)) {
            //本期应补(退)所得税额
            BigDecimal row22 = BigDecimal.ZERO;
            // Row 22 = row 15 − row 21 for type "1", row 16 − row 21 for type "2", and zero for
            // other types.
            if("1".equals(businesstype)){
                //15 - 21
                BigDecimal row15 = getOrElseCalc("15",columnType,orgid, skssqq,skssqz,businesstype,customParams);
                BigDecimal row21 = getOrElseCalc("21",columnType,orgid, skssqq,skssqz,businesstype,customParams);
                row22 = row15.subtract(row21);
            }else if("2".equals(businesstype)){
                //16 - 21
                BigDecimal row16 = getOrElseCalc("16",columnType,orgid, skssqq,skssqz,businesstype,customParams);
                BigDecimal row21 = getOrElseCalc("21",columnType,orgid, skssqq,skssqz,businesstype,customParams);
                row22 = row16.subtract(row21);
            }
            return putDataMap(rowType,columnType,row22);
        } else if ("6e(1)".equals(rowType)) {
            //研发费用加计扣除
            BigDecimal rowe_1 = getDecuctionTotal(orgid, skssqq, skssqz, "1", "1", customParams);
            // Rows 6e(1) to 6e(3) pass deduction types 1, 3 and 2 with declare type 1, and each
            // call also rewrites its row in the mid-period form.
            return putDataMap(rowType, columnType, rowe_1);

        } else if ("6e(2)".equals(rowType)) {
            //创意设计费用加计扣除
            BigDecimal rowe_2 = getDecuctionTotal(orgid, skssqq, skssqz, "1", "3", customParams);
            return putDataMap(rowType, columnType, rowe_2);
        } else if ("6e(3)".equals(rowType)) {
            //科技型中小企业研发费用加计扣除
            BigDecimal rowe_3 = getDecuctionTotal(orgid, skssqq, skssqz, "1", "2", customParams);
            return putDataMap(rowType, columnType, rowe_3);
        } else if ("6e".equals(rowType)) {
            //6e(1) + 6e(2) + 6e(3)
            BigDecimal rowe_1 = getOrElseCalc("6e(1)",columnType,orgid, skssqq,skssqz,businesstype,customParams);
            BigDecimal rowe_2 = getOrElseCalc("6e(2)",columnType,orgid, skssqq,skssqz,businesstype,customParams);
            BigDecimal rowe_3 = getOrElseCalc("6e(3)",columnType,orgid, skssqq,skssqz,businesstype,customParams);
            // Row 6e is the sum of its three deduction sub-rows.
            return putDataMap(rowType, columnType, rowe_1.add(rowe_2).add(rowe_3));
        }


        // Reached by unknown rows and by rows whose data is missing; the zero is not cached.
        return BigDecimal.ZERO;
    }

    /**
     * Rate of the apportion row in which the organisation is its own tax org, with year 0, for
     * this period; zero when absent.
     */
    private BigDecimal getTotalOrgRate(Long orgid, DraftTypeObjectVo draftTypeObjectVo, QFilter orgFilter, QFilter skssqqFilter, QFilter skssqzFilter) {
        //分摊表中总机构自身的比例
        QFilter yearFilter = new QFilter("year", "=", 0);
        QFilter taxorgFilter = new QFilter("taxorg", "=", orgid);
        DynamicObject rateObj = QueryServiceHelper.queryOne(draftTypeObjectVo.getApportion().getNumber(), "rate", new QFilter[]{orgFilter, yearFilter, skssqqFilter, skssqzFilter, taxorgFilter});
        return rateObj == null ? BigDecimal.ZERO : rateObj.getBigDecimal("rate");
    }

    /**
     * 获取本年度的总分机构分摊单据
     *
     * @param orgid
     * @param skssqq
     * @return
     */
    private DynamicObject getGroupScheme(Long orgid, Date skssqq) {

        // Returns the participation flag of the first group apportion bill with declaration "2"
        // for the organisation whose period lies within the calendar year of skssqq, or null.
        Date startyear = DateUtils.getFirstDateOfYear(skssqq);
        Date endyear = DateUtils.getLastDateOfYear(skssqq);
        QFilter filter = QFilter.of("org.id = ? and period >= ? and period <= ? and declaration = ?", new Object[]{orgid, startyear, endyear, "2"});
        return QueryServiceHelper.queryOne("tccit_branch_share_bill", "participation", new QFilter[]{filter});
    }

    /**
     * 核定征收计算
     */
    public BigDecimal hdzsCalc(String rowType, Long orgid, Date skssqq, Date skssqz, DraftTypeObjectVo draftTypeObjectVo, String businesstype, Map<String, Object> customParams) {
        // Computes one row of the assessed-collection form, where taxable income is set from
        // revenue or cost and a policy income rate. getOrElseCalc resolves cache misses through
        // getSumAmount, so dependent rows here must already be cached by hdzsCalc for its own
        // values to be used.
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter skssqqFilter = new QFilter("skssqq", "=", skssqq);
        QFilter skssqzFilter = new QFilter("skssqz", "=", skssqz);

        QFilter orgidFilter = new QFilter("orgid", "=", orgid);
        QFilter startdateFilter = new QFilter("startdate", "=", skssqq);
        QFilter enddateFilter = new QFilter("enddate", "=", skssqz);
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose","nssb");
        QFilter draftpurposeFilter = new QFilter("draftpurpose", "=", draftpurpose);

        if ("1".equals(rowType)) {
            // Row 1 adds bqlje of every grossincome profit row; no rows give zero.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(draftTypeObjectVo.getYjProfits().getNumber(),
                    "id,type,bqfse,bqlje",
                    new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, new QFilter("type", "=", "grossincome")});
            BigDecimal bqlje = Arrays.stream(dynamicObjects).map(e -> e.getBigDecimal("bqlje")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            return putDataMap(rowType, SUM_AMOUNT, bqlje);
        } else if ("2".equals(rowType)) {
            // Row 2 is the zero-rated income total for the period, or zero when the query returns
            // no row.
            DynamicObject object = QueryServiceHelper.queryOne("tccit_zeroratingin_sum", "sum(zeroratinginamount) as zeroratinginamount", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter});
            if(object != null){
                return putDataMap(rowType, SUM_AMOUNT, object.getBigDecimal("zeroratinginamount"));
            }
            return putDataMap(rowType, SUM_AMOUNT, BigDecimal.ZERO);
        } else if ("3".equals(rowType)) {
            //动态行合计
            BigDecimal row3 = getSumCurYearAmount(dynamicItemTypeMap.get("3.X"), SUM_AMOUNT, orgid, skssqq, skssqz,businesstype, customParams);
            // Row 3 sums the dynamic rows registered under "3.X".
            return putDataMap(rowType, SUM_AMOUNT,row3);
        }
        //核定方式、应税所得率
        DynamicObject policyObject = QueryServiceHelper.queryOne("tccit_seasonal_policy", "checkcollectway,taxableincomerate",
                new QFilter[]{orgidFilter, startdateFilter, enddateFilter, draftpurposeFilter});
        // Row 4 depends on the policy's collection method: "rate-income" gives row 1 − 2 − 3,
        // "rate-cost" gives total cost. A missing policy or another method falls through to the
        // uncached zero at the end.
        if ("4".equals(rowType) && Objects.nonNull(policyObject)) {
            if ("rate-income".equals(policyObject.getString("checkcollectway"))) {
                //按收入总额核定：1 - 2 - 3
                BigDecimal row1 = getOrElseCalc("1",SUM_AMOUNT,orgid, skssqq,skssqz,businesstype,customParams);
                BigDecimal row2 = getOrElseCalc("2",SUM_AMOUNT,orgid, skssqq,skssqz,businesstype,customParams);
                BigDecimal row3 = getOrElseCalc("3",SUM_AMOUNT,orgid, skssqq,skssqz,businesstype,customParams);
                return putDataMap(rowType, SUM_AMOUNT, row1.subtract(row2).subtract(row3));
            } else if ("rate-cost".equals(policyObject.getString("checkcollectway"))) {
                //按成本费用核定
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(draftTypeObjectVo.getYjProfits().getNumber(),
                        "id,type,bqfse,bqlje",
                        new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, new QFilter("type", "=", "totalcost")});
                BigDecimal bqlje = Arrays.stream(dynamicObjects).map(e -> e.getBigDecimal("bqlje")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                return putDataMap(rowType, SUM_AMOUNT, bqlje);
            }
        } else if ("5".equals(rowType)) {
            // 填入应税所得率
            return putDataMap(rowType, SUM_AMOUNT, Objects.nonNull(policyObject) ? policyObject.getBigDecimal("taxableincomerate") : BigDecimal.ZERO);
        } else if ("6".equals(rowType)) {
            // 应纳税所得额
            BigDecimal row6 = BigDecimal.ZERO;
            // Row 6 is the taxable income: row 4 × row 5 for "rate-income"; row 4 ÷ (1 − row 5) ×
            // row 5 for "rate-cost", where 900,000 at a rate of 0.1 gives 1,000,000 × 0.1 =
            // 100,000.
            if (Objects.nonNull(policyObject)) {
                BigDecimal row4 = getOrElseCalc("4",SUM_AMOUNT,orgid, skssqq,skssqz,businesstype,customParams);
                BigDecimal row5 = getOrElseCalc("5",SUM_AMOUNT,orgid, skssqq,skssqz,businesstype,customParams);

                if ("rate-income".equals(policyObject.getString("checkcollectway"))) {
                    //4 × 5
                    row6 = row4.multiply(row5);
                }
                if ("rate-cost".equals(policyObject.getString("checkcollectway"))) {
                    //成本费用 ÷（1 - 应税所得率）× 应税所得率
                    row6 =
                            row4.divide(BigDecimal.ONE.subtract(row5), 2, BigDecimal.ROUND_HALF_UP).multiply(row5);
                }
            }
            // Row 6 also sets the small-enterprise flag in customParams, which row 9 reads.
            Boolean type = initSmallType(String.valueOf(orgid),  DateUtils.format(skssqq), DateUtils.format(skssqz), row6, customParams);
            customParams.put(IS_SMALL_TYPE,type.toString());
            return putDataMap(rowType, SUM_AMOUNT, row6);
        } else if ("7".equals(rowType)) {
            // 填入所得税率
            String rate = getSmallRate(skssqq,skssqz, "SYSL");
            // The SYSL parameter is a percentage string; "25" becomes 0.25 after dividing by 100
            // with 2 decimals.
            BigDecimal row7 = new BigDecimal(rate).divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP);
            return putDataMap(rowType, SUM_AMOUNT, row7);
        } else if ("8".equals(rowType)) {
            //应纳所得税额 = 6 × 7
            BigDecimal row6 = getOrElseCalc("6",SUM_AMOUNT,orgid, skssqq,skssqz,businesstype,customParams);
            BigDecimal row7 = getOrElseCalc("7",SUM_AMOUNT,orgid, skssqq,skssqz,businesstype,customParams);
            return putDataMap(rowType, SUM_AMOUNT, row6.multiply(row7));
        } else if ("9".equals(rowType)) {
            //减免所得税额
            BigDecimal row6 = getOrElseCalc("6",SUM_AMOUNT,orgid, skssqq,skssqz,businesstype,customParams);
            BigDecimal row9 = BigDecimal.ZERO;
            //300万以内享受小型微利企业减免
            if (Boolean.parseBoolean(String.valueOf(customParams.get(IS_SMALL_TYPE))) && row6.compareTo(BigDecimal.ZERO) > 0 && row6.compareTo(new BigDecimal("3000000")) <= 0) {
                String xxwqyyhsl = getSmallRate(skssqq, skssqz, "XXWQYYHSL");
                String xwqyyhsl = getSmallRate(skssqq, skssqz, "XWQYYHSL");
                if (row6.compareTo(new BigDecimal("1000000")) <= 0) {
                    // At or below one million the relief is income × (0.25 − XXWQYYHSL) and is
                    // returned here; above it, the tiered formula below is used and cached by the
                    // shared return.
                    row9 = row6.multiply(new BigDecimal("0.25").subtract(new BigDecimal(xxwqyyhsl)));
                    return putDataMap(rowType, SUM_AMOUNT, row9);
                } else {
                    row9 = row6.multiply(new BigDecimal("0.25"))
                            .subtract(row6.subtract(new BigDecimal("1000000")).multiply(new BigDecimal(xwqyyhsl)))
                            .subtract(new BigDecimal("1000000").multiply(new BigDecimal(xxwqyyhsl)));

                }
            }
            return putDataMap(rowType, SUM_AMOUNT, row9);
        } else if ("10".equals(rowType)) {
            //本年已预缴所得税额
            DynamicObject object = getSeasonalCalcDet(orgFilter, skssqqFilter, skssqzFilter, new QFilter("itemtype", "=", rowType), "1",draftTypeObjectVo);
            // Without a stored row 10, prepaid tax comes from the previous quarter's assessed
            // declaration.
            if(Objects.isNull(object)){
                //取上一季度申报数据
                BigDecimal row10 = getLastPeriodData(orgid, skssqq, skssqz);
                return putDataMap(rowType, SUM_AMOUNT, row10);
            }
            return putDataMap(rowType, SUM_AMOUNT, object.getBigDecimal(SUM_AMOUNT));
        } else if ("11".equals(rowType)) {
            //本期应补（退）所得税额
            BigDecimal row8 = getOrElseCalc("8",SUM_AMOUNT,orgid, skssqq,skssqz,businesstype,customParams);
            BigDecimal row9 = getOrElseCalc("9",SUM_AMOUNT,orgid, skssqq,skssqz,businesstype,customParams);
            BigDecimal row10 = getOrElseCalc("10",SUM_AMOUNT,orgid, skssqq,skssqz,businesstype,customParams);
            BigDecimal subtract = row8.subtract(row9).subtract(row10);

            // Row 11 = row 8 − 9 − 10, floored at zero; for example, 25,000 − 15,000 − 4,000 =
            // 6,000.
            BigDecimal row11 = subtract.compareTo(BigDecimal.ZERO) > 0 ? subtract:BigDecimal.ZERO;
            return putDataMap(rowType, SUM_AMOUNT, row11);
        } else if ("12".equals(rowType)) {
            DynamicObject object = getSeasonalCalcDet(orgFilter, skssqqFilter, skssqzFilter, new QFilter("itemtype", "=", rowType), "1",draftTypeObjectVo);
            if (Objects.isNull(object)) {
                return putDataMap(rowType, SUM_AMOUNT, BigDecimal.ZERO);
            } else {
                return putDataMap(rowType, SUM_AMOUNT, object.getBigDecimal(SUM_AMOUNT));
            }
        } else if ("13".equals(rowType)) {
            //11 × 12 × 40%
            BigDecimal row11 = getOrElseCalc("11",SUM_AMOUNT,orgid, skssqq,skssqz,businesstype,customParams);
            BigDecimal row12 = getOrElseCalc("12",SUM_AMOUNT,orgid, skssqq,skssqz,businesstype,customParams);
            // Row 13 = row 11 × row 12 × 0.4; 6,000 with a ratio of 0.5 gives 1,200.
            BigDecimal multiply = row11.multiply(row12).multiply(new BigDecimal("0.4"));
            return putDataMap(rowType, SUM_AMOUNT, multiply);

        } else if ("14".equals(rowType)) {
            //11 - 13，不小于0
            BigDecimal row11 = getOrElseCalc("11",SUM_AMOUNT,orgid, skssqq,skssqz,businesstype,customParams);
            BigDecimal row13 = getOrElseCalc("13",SUM_AMOUNT,orgid, skssqq,skssqz,businesstype,customParams);
            BigDecimal subtract = row11.subtract(row13);
            // Row 14 = row 11 − row 13, floored at zero.
            return putDataMap(rowType, SUM_AMOUNT, subtract.compareTo(BigDecimal.ZERO) > 0 ? subtract:BigDecimal.ZERO);
        }
        return BigDecimal.ZERO;
    }

    /**
     *  获取辅助参数中的比率
     * @param skssqq
     * @param skssqz
     * @return
     */
    private String getSmallRate(Date skssqq, Date skssqz, String number) {
        // Reads value1 of the parameter entry valid for the whole period: the entry starts on or
        // before skssqq and ends on or after skssqz or has no end date.
        DynamicObject object = QueryServiceHelper.queryOne("tpo_tcvat_assist", "entryentity.fvalue1 as value",
                new QFilter[]{new QFilter("number", "=", number)
                        , new QFilter("entryentity.startdate", "<=", skssqq)
                        , new QFilter("entryentity.enddate", ">=", skssqz).or("entryentity.enddate", "is null", null)});
        return object.getString("value");
    }

    /**
     * Returns prepaid tax from the previous quarter's assessed declaration as jsjynsd plus
     * mzzzdfqydffxbf; zero when there is no such declaration or detail.
     */
    private BigDecimal getLastPeriodData(Long orgid, Date skssqq, Date skssqz) {
        // 第一季度没有上期
        int monthOfDate = DateUtils.getMonthOfDate(skssqz);
        // A period ending in March is treated as the first quarter, which has no earlier quarter
        // in the year.
        if (3 == monthOfDate){
            return BigDecimal.ZERO;
        }
        // Both dates move back three months, so a July to September period looks up April to June.
        Date startDate = DateUtils.addMonth(skssqq, -3);
        Date endDate = DateUtils.addMonth(skssqz, -3);

        // 取上一季度的核定征收申报
        DynamicObject object = QueryServiceHelper.queryOne(
                "tcvat_nsrxx", "id",
                new QFilter[]{new QFilter("skssqq", "=", startDate)
                        , new QFilter("skssqz", "=", endDate)
                        , new QFilter("org", "=", orgid)
                        , new QFilter("type", "=", "qysds_hdzs_jb")
                        , new QFilter("paystatus", "in", Arrays.asList("paid", "nopay","partpaid"))
                }
        );

        if (Objects.isNull(object)) {
            return BigDecimal.ZERO;
        }

        String id = object.getString("id");

        DynamicObject hsqjsbbObj =
                QueryServiceHelper.queryOne("tccit_hsqjsbb_b_2018", "jsjynsd,mzzzdfqydffxbf", new QFilter[]{new QFilter(
                        SBBID, "=", id)});
        if (Objects.isNull(hsqjsbbObj)){
            return BigDecimal.ZERO;
        }
        BigDecimal jsjynsd = hsqjsbbObj.getBigDecimal("jsjynsd");
        BigDecimal mzzzdfqydffxbf = hsqjsbbObj.getBigDecimal("mzzzdfqydffxbf");
        return jsjynsd.add(mzzzdfqydffxbf);
    }

    /**
     * Reads one column of the branch-information row for the given declaration id whose branch
     * name matches; zero when absent.
     */
    private BigDecimal getSumQysdsZjgxx(String sbbid, String column, String name) {
        QFilter sbbidFilter = new QFilter("sbbid", "=", sbbid);
        QFilter nameFilter = new QFilter("fzjgmc", "=", name);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tccit_qysds_fzjgxx_dyn", column, new QFilter[]{sbbidFilter, nameFilter});
        return dynamicObject == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal(column);
    }

    /**
     * Computes one row of the branch form. Rows 4 and 5 read rows 2 and 3 straight from dataMap
     * without computing them, so rows 2 and 3 (and 4 for row 5) must be calculated first in the
     * same instance or they count as zero.
     */
    public BigDecimal branchCalc(String rowType, String columnType, Long orgid, Date skssqq, Date skssqz, DraftTypeObjectVo draftTypeObjectVo) {
        QFilter orgIdFilter = new QFilter("org", "=", orgid);
        QFilter skssqqFilter = new QFilter("skssqq", "=", skssqq);
        QFilter skssqzFilter = new QFilter("skssqz", "=", skssqz);
        if ("1".equals(rowType)) {
            //分摊比例
            QFilter orgFilter = new QFilter("taxorg", "=", orgid);
            QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
            // Row 1 is the apportion rate of the row where this organisation is the tax org for
            // the period, or zero.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(draftTypeObjectVo.getApportion().getNumber(), "rate", new QFilter[]{orgFilter, dateFilter});
            BigDecimal row1 = BigDecimal.ZERO;
            if (dynamicObject != null) {
                row1 = dynamicObject.getBigDecimal("rate");
            }
            return putDataMap(rowType, columnType, row1);
        } else if ("2".equals(rowType)) {
            // The group record as of the period end gives the parent organisation and this
            // branch's name; without it row 2 is zero and uncached.
            DynamicObject orgGroup = DeclareCompanyTypeService.getOrgGroup(String.valueOf(orgid), DateUtils.format(skssqz, "yyyy-MM-dd"));
            if (orgGroup == null) {
                return BigDecimal.ZERO;
            }
            // Row 2 is the tax allocated to this branch on the parent's declaration, matched by
            // branch name.
            String parentId = orgGroup.getString("parentid");
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(parentId));
            QFilter typeFilter = new QFilter("type", "=", "qysdsjb");
            QFilter skssqqfilter = new QFilter("skssqq", "=", skssqq);
            QFilter skssqzfilter = new QFilter("skssqz", "=", skssqz);
            //取总机构申报表中本分支机构的分配税额
            BigDecimal row2 = getSumQysdsZjgxx(getSbbid(new QFilter[]{orgFilter, typeFilter, skssqqfilter, skssqzfilter}),
                    "fpse",
                    orgGroup.getString("orgname"));
            return putDataMap(rowType, columnType, row2);
        } else if ("3".equals(rowType)) {
            // Row 3 is the stored detail amount of type "2" for this row, or zero.
            DynamicObject object = getSeasonalCalcDet(orgIdFilter, skssqqFilter, skssqzFilter, new QFilter("itemtype", "=", rowType), "2",draftTypeObjectVo);
            BigDecimal amount = object != null ? object.getBigDecimal(SUM_AMOUNT) : BigDecimal.ZERO;
            return putDataMap(rowType,columnType,amount);
        } else if ("4".equals(rowType)) {
            // Row 4 = row 2 × 0.4 × row 3; for example, 1000 × 0.4 × 0.5 = 200.
            BigDecimal row2 = dataMap.getOrDefault(getKey("2",columnType),BigDecimal.ZERO);
            BigDecimal row3 = dataMap.getOrDefault(getKey("3",columnType),BigDecimal.ZERO);
            BigDecimal row4 = row2.multiply(new BigDecimal("0.4")).multiply(row3);
            return putDataMap(rowType,columnType,row4);
        } else if ("5".equals(rowType)) {
            BigDecimal row5 = BigDecimal.ZERO;
            BigDecimal row3 = dataMap.getOrDefault(getKey("3",columnType),BigDecimal.ZERO);
            // Row 5 = row 2 − row 4 only when row 3 is positive; with 1000 and 200 it is 800, and
            // it is zero when row 3 is zero or negative.
            if(row3.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal row2 = dataMap.getOrDefault(getKey("2",columnType),BigDecimal.ZERO);
                BigDecimal row4 = dataMap.getOrDefault(getKey("4",columnType),BigDecimal.ZERO);
                row5 = row2.subtract(row4);
            }
            return putDataMap(rowType,columnType,row5);
        }
        return BigDecimal.ZERO;
    }

    /**
     * Returns the detail rows behind one dynamic placeholder for the period in customParams, each
     * exposing a name and a total (the "3.X" rows keep their own fields); unknown keys return an
     * empty collection.
     */
    public DynamicObjectCollection getDynamicRows(String s, Map<String, Object> customParams) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", "=", skssqz);
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        // Rows 6a to 6c keep only rule rows whose total is positive in their own summary tables.
        if(s.equals("6a(X)")){
            QFilter filter = new QFilter("nontaxtotal", ">", 0);
            DynamicObjectCollection nontaxSummary = QueryServiceHelper.query(draftTypeObjectVo.getYjNontax().getNumber(),
                    "rule.name as name ,nontaxtotal as total",
                    new QFilter[]{orgFilter, startFilter, endFilter, filter});
            return nontaxSummary;
        }else if(s.equals("6b(X)")){
            QFilter filter = new QFilter("treducedtotal", ">", 0);
            DynamicObjectCollection genericObjects = QueryServiceHelper.query(draftTypeObjectVo.getYjTreduced().getNumber(),
                    "rule.name as name,treducedtotal as total",
                    new QFilter[]{orgFilter, startFilter, endFilter, filter});
            return genericObjects;
        } else if(s.equals("6c(X)")){
            QFilter filter = new QFilter("incredtotal", ">", 0);
            DynamicObjectCollection genericObjects =  QueryServiceHelper.query(draftTypeObjectVo.getYjIncred().getNumber(),
                    "rule.name as name,incredtotal as total",
                    new QFilter[]{orgFilter, startFilter, endFilter, filter});
            return genericObjects;
        } else if(s.equals("6d(X)")){
            // Keys 6d(X) and 6e(X) share one mid-period table, told apart by type "4" and "5"; 6e
            // rows are ordered by serial number.
            QFilter filter = new QFilter("nontaxtotal", ">", 0);
            QFilter type = new QFilter("type", "=", "4");
            DynamicObjectCollection genericObjects =  QueryServiceHelper.query(draftTypeObjectVo.getNontaxSummaryM().getNumber(),
                    "rulename as name,nontaxtotal as total",
                    new QFilter[]{orgFilter, startFilter, endFilter, filter,type});
            return genericObjects;
        }else if(s.equals("6e(X)")){
            QFilter filter = new QFilter("nontaxtotal", ">", 0);
            QFilter type = new QFilter("type", "=", "5");
            DynamicObjectCollection genericObjects =  QueryServiceHelper.query(draftTypeObjectVo.getNontaxSummaryM().getNumber(),
                    "rulename as name,nontaxtotal as total",
                    new QFilter[]{orgFilter, startFilter, endFilter, filter,type},"serialno");
            return genericObjects;
        } else if(s.equals("7(X)")){
            //只保留税收折旧大于账载折旧的行，合计取两者差额
            DynamicObjectCollection genericObjects = QueryServiceHelper.query(draftTypeObjectVo.getAssertAcce().getNumber(),
                    "rule.name as name,xsjszjyhjsdzjje,zzzjje,xsjszjyhjsdzjje as total ",
                    new QFilter[]{new QFilter("org","=",Long.parseLong((String) orgid)), startFilter, endFilter});
            if(!CollectionUtils.isEmpty(genericObjects)){
                // Keeps only assets whose tax depreciation exceeds book depreciation and replaces
                // total by the difference; 120 against 100 keeps the row with total 20, while 100
                // against 100 is removed.
                genericObjects.removeIf(obj->obj.getBigDecimal("xsjszjyhjsdzjje").subtract(obj.getBigDecimal("zzzjje")).compareTo(BigDecimal.ZERO) <= 0);
                for (DynamicObject genericObject : genericObjects) {
                    BigDecimal subtract = genericObject.getBigDecimal("xsjszjyhjsdzjje").subtract(genericObject.getBigDecimal("zzzjje"));
                    genericObject.set("total",subtract);
                }
            }
            return genericObjects;

        } else if("3.X".equals(s)){
            // Assessed row 3 loads full non-taxable income records with a positive total instead
            // of querying name and total columns.
            QFilter nontaxtotal = new QFilter("nontaxtotal",
                    ">", 0);
            //查明细
            DynamicObject[] load = BusinessDataServiceHelper.load(draftTypeObjectVo.getYjNontax().getNumber(),
                    "nontaxtotal,rule", new QFilter[]{orgFilter, startFilter, endFilter, nontaxtotal});
            DynamicObjectCollection collection = new DynamicObjectCollection();
            Collections.addAll(collection,load);
            return collection;
        }
        return result;
    }

    /**
     * Registers a dynamic row type under its placeholder key, skipping duplicates, so the sum rows
     * know which rows to add.
     */
    public void recordDynamicRows(String itemType, String dynamicitemtype) {
        List<String> list = dynamicItemTypeMap.get(itemType);
        if(CollectionUtils.isEmpty(list)){
            dynamicItemTypeMap.put(itemType,Lists.newArrayList(dynamicitemtype));
        }else if(!list.contains(dynamicitemtype)){
            list.add(dynamicitemtype);
            dynamicItemTypeMap.put(itemType,list);
        }
    }


    /**
     * Returns the stored detail rows of the given type for the organisation and period in
     * customParams, ordered by mypkid.
     */
    public DynamicObject[] queryCurrentPeriod(Map<String, Object> customParams,String type) {
        QFilter filter = buildQueryCurrentPeriodFilter(customParams, type);
        DynamicObjectCollection sum = queryCurrentPeriodCollection(customParams, filter);
        return sum.toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryCurrentPeriodByItemNo(Map<String, Object> customParams, String type, String itemNO) {
        QFilter filter = buildQueryCurrentPeriodFilter(customParams, type);
        // Adds an item number condition to the period filter for a single-row lookup.
        filter.and(new QFilter("itemno", "=", itemNO));
        return queryCurrentPeriodCollection(customParams, filter);
    }

    /**
     * Runs the detail query with the caller's filter and returns the fixed column set ordered by
     * mypkid.
     */
    public DynamicObjectCollection queryCurrentPeriodCollection(Map<String, Object> customParams, QFilter filter) {
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);

        return QueryServiceHelper
                .query(draftTypeObjectVo.getSeasonalCalcDet().getNumber(),
                        "id,itemno,itemtype,"+SUM_AMOUNT+",mypkid,myparentid,org,skssqq,skssqz,name,type,issmall",
                        new QFilter[]{filter},"mypkid");
    }

    /**
     * Parses orgid and the period strings from customParams, so those three entries must be
     * present and well formed.
     */
    private QFilter buildQueryCurrentPeriodFilter(Map<String, Object> customParams, String type) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        QFilter typeFilter = new QFilter("type", "=", type);
        return orgFilter.and(dateFilter).and(typeFilter);
    }

    /**
     * Deletes every row of the given entity and type for the organisation and exact period.
     */
    public void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz, String entityName,String type) {
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        QFilter typeFilter = new QFilter("type", "=", type);
        DeleteServiceHelper.delete(entityName,new QFilter[]{orgFilter, dateFilter, typeFilter});
    }

}
