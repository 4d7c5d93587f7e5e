/*
 * Static helpers over a tax subject's master data. They read the qualification and shareholder
 * entry collections of an organisation's tax main record, map qualification type codes to group
 * codes, and pick the qualification entries valid at the end of the declaration year.
 * findSuitOneCard and show apply that date test only to high-tech entries (type "4" with company
 * type HT001 or HT002), while findSuitOne applies it to any entry.
 */
package kd.taxc.tccit.business.apitude;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections.CollectionUtils;

public class ApitudeService {
    public static Map<String, String> getApitudeTypeMap(){
        // Builds a fresh map on each call from the apitudetype values "1" to "5" to their group
        // codes; any other value looks up as null.
        Map<String, String> map = new HashMap<>();
        map.put("1", "RJJCDLQY");
        map.put("2", "JSXJXFWQY");
        map.put("3", "SSYHQYLX");
        map.put("4", "GXJSQYLX");
        map.put("5", "QTZZQYLX");
        return map;
    }

    /**
     *    获取纳税主体的资质分录
     * @return
     */
    public static DynamicObjectCollection getApitudeEntryEntity(Long orgId){
        // An organisation without a tax main record gets an empty collection, not null.
        DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId).getData();
        DynamicObjectCollection apitudeentryentity = new DynamicObjectCollection();
        if (taxMain == null){
            return apitudeentryentity;
        }
        apitudeentryentity = taxMain.getDynamicObjectCollection("apitudeentryentity");
        return apitudeentryentity;
    }

    public static Boolean show(DynamicObjectCollection entryEntity, Date startdate, Date enddate){
        // True when at least one high-tech entry is valid at the end of the declaration year.
        List<DynamicObject> list = findSuitOneCard(entryEntity, startdate, enddate);
        return CollectionUtils.isNotEmpty(list);
    }

    /**
     * Returns any entry that started on or before the last day of the declaration year and had not
     * ended before it. Which matching entry comes back is not fixed.
     */
    public static DynamicObject findSuitOne(DynamicObjectCollection entryEntity, Date startdate, Date enddate){
        Date declareLastMonth = DateUtils.getLastDateOfYear(startdate);
        Optional<DynamicObject> anyOne = entryEntity.stream().filter(s -> {
            Date apitudestartdate = s.getDate("apitudestartdate");
            Date apitudeenddate = s.getDate("apitudeenddate");

            // 生效日期不晚于申报年度最后一天，且结束日期不早于申报年度最后一天
            return !apitudestartdate.after(DateUtils.getLastDateOfYear(declareLastMonth)) && (apitudeenddate == null || !declareLastMonth.after(apitudeenddate));
        }).findAny();

        return anyOne.isPresent() ? anyOne.get() : null;
    }

    public static List<DynamicObject> findSuitOneCard(DynamicObjectCollection entryEntity, Date startdate, Date enddate){
        List<String> highTechCompanytypeCodes = Lists.newArrayList("HT001", "HT002");

        Date declareLastMonth = DateUtils.getLastDateOfYear(startdate);
        List<DynamicObject> result = entryEntity.stream().filter(s -> {
            // Each entry must have a companytype, because its number is read without a null check.
            return "4".equals(s.getString("apitudetype")) && highTechCompanytypeCodes.contains(s.getDynamicObject("companytype").getString("number"));
        })
        .filter(s -> {
            Date apitudestartdate = s.getDate("apitudestartdate");
            Date apitudeenddate = s.getDate("apitudeenddate");

            if (apitudeenddate == null){
                // 无结束日期：生效日期早于申报年度最后一天
                return apitudestartdate.before(DateUtils.getLastDateOfYear(declareLastMonth));
            }
            int endMonth = DateUtils.getMonthOfDate(apitudeenddate);
            int declareMonth = DateUtils.getMonthOfDate(declareLastMonth);
            // 生效日期早于申报年度最后一天，且结束日期不早于申报年度最后一天
            return apitudestartdate.before(DateUtils.getLastDateOfYear(declareLastMonth)) && !declareLastMonth.after(apitudeenddate);
        })
        .collect(Collectors.toList());

        return result;
    }

    /**
     *
     * 获取基础资料 股东信息
     * @param orgId
     * @return
     */
    public static DynamicObjectCollection getShareHolderEntry(Long orgId){
        // The same lookup as getApitudeEntryEntity but returns the entryentity1 collection, empty
        // when the organisation has no tax main record.
        DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId).getData();
        DynamicObjectCollection shareHolderEntryEntity = new DynamicObjectCollection();
        if (taxMain == null){
            return shareHolderEntryEntity;
        }
        shareHolderEntryEntity = taxMain.getDynamicObjectCollection("entryentity1");
        return shareHolderEntryEntity;
    }

}
