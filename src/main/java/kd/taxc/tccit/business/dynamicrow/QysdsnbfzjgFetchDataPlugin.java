/*
 * Builds one row per branch for an annual return's dynamic table, but only when an annual draft
 * (tccit_year_dg_bill) exists for the same org and exact period; otherwise the result is empty.
 * Branches come from the branch info attached to every prepayment report inside the period,
 * grouped by identifier and name. The status flag marks branches that appear on a report ending on
 * the period end date. Amounts come from the tccit_seft_fzjg_summary entries for the same period,
 * matched by identifier. jmbl comes from tccit_other_deductions entries keyed by unified social
 * code and year, and any missing match becomes zero.
 */
package kd.taxc.tccit.business.dynamicrow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * 分支机构取数
 * <p>
 * 根据预缴申报(tccit_query_report)信息获取是否汇总纳税的总机构
 * <p>
 * 根据申报期内的分支机构汇总(tccit_seft_fzjg_summary)获取分支机构纳税人名称，纳税人识别号，营业收入，职工薪酬，资产总额，分配比例
 */
public class QysdsnbfzjgFetchDataPlugin extends AbstractDynamicListBasePlugin {
    /**
     * Each returned map uses "entity#field" keys, so one map fills the cells of one table row.
     */
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> maps = new ArrayList<>(16);
        // 获取组织id，申报周期起止时间
        String orgId = bussinessParamsVo.getOrgId();
        // orgId is parsed with Long.valueOf further down, so a non-numeric id throws
        // NumberFormatException before any query runs.
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        // 是否存在本期的年度草稿
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.valueOf(orgId));
        // The draft must match startdate and enddate exactly, for example 2023-01-01 and
        // 2023-12-31; a draft for an overlapping but different period does not count.
        QFilter startDateFilter = new QFilter("startdate", QCP.equals, startDate);
        QFilter endDateFilter = new QFilter("enddate", QCP.equals, endDate);
        boolean isExistDraft = QueryServiceHelper.exists("tccit_year_dg_bill", new QFilter[]{orgFilter, startDateFilter, endDateFilter});
        // Without a matching draft none of the lookups below run and the empty list is returned.
        if(isExistDraft) {
            // 获取当前年度历次所有的申报表，找到第四季度的申报表id
            // 1、本组织
            // 2、申报期起止日期包含在本申报期内
            QFilter skssqqFilter = new QFilter("skssqq", QCP.large_equals, startDate);
            // Together with the skssqq bound, this keeps only reports whose whole period lies
            // inside the annual period, for example the four quarterly reports from 2023-01-01 to
            // 2023-12-31.
            QFilter skssqzFilter = new QFilter("skssqz", QCP.less_equals, endDate);
            // The ids of these reports feed two things: the branch info lookup, and
            // fourthSeasonIds, which keeps only reports whose skssqz equals endDate.
            DynamicObjectCollection yjSbbs = QueryServiceHelper.query("tccit_query_report", "id,skssqz", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter});
            // 过滤出申报期止日期为申报年度截止日期的id（即第四季度）
            List<Long> fourthSeasonIds = yjSbbs.stream().filter(a -> a.getDate("skssqz").compareTo(endDate) == 0).map(a -> a.getLong("id")).collect(Collectors.toList());
            // 获取分支机构信息
            DynamicObject[] fzjgxxs = BusinessDataServiceHelper.load("tccit_qysds_fzjgxx_dyn", "id,sbbid,fzjgnsrsbh,fzjgmc", new QFilter[]{
                    new QFilter("sbbid", QCP.in, yjSbbs.stream().map(e -> String.valueOf(e.getLong("id"))).toArray())
            });
            // The key is fzjgnsrsbh + "_" + fzjgmc, so a branch listed on several reports yields
            // one row, while the same identifier under two different names yields two rows.
            Map<String, List<DynamicObject>> groupByMaps = Arrays.stream(fzjgxxs).collect(Collectors.groupingBy(s -> s.getString("fzjgnsrsbh") + "_" + s.getString("fzjgmc")));
            // sbbid is stored as a string and parsed back to a Long before it is compared with the
            // report ids; the result lists identifiers found on reports that end on the period end
            // date.
            List<String> fourthSeasonFzjgnsrsbhs = Arrays.stream(fzjgxxs).filter(a -> fourthSeasonIds.contains(Long.valueOf(a.getString("sbbid")))).map(a -> a.getString("fzjgnsrsbh")).collect(Collectors.toList());
            //申报期内的分支机构汇总
            QFilter draftOrgFilter = new QFilter("orgid", QCP.equals, Long.valueOf(orgId));
            // Unlike the report query, the branch summary must match the period bounds exactly.
            QFilter draftSkssqqFilter = new QFilter("skssqq", QCP.equals, startDate);
            QFilter draftSkssqzFilter = new QFilter("skssqz", QCP.equals, endDate);
            // Selecting entryentity fields returns one row per summary entry, so each branch line
            // becomes its own record here.
            DynamicObjectCollection draftObject = QueryServiceHelper.query("tccit_seft_fzjg_summary", "id,entryentity.tyshxydm as tyshxydm,entryentity.fzjgmc as fzjgmc,entryentity.yysr as yysr,"
                    + "entryentity.zgxc as zgxc,entryentity.zcze as zcze,entryentity.fpbl as fpbl", new QFilter[]{draftOrgFilter, draftSkssqqFilter, draftSkssqzFilter});
            // The map is keyed by tyshxydm alone; when several entries share one code, the loop
            // below reads only the first of them.
            Map<String, List<DynamicObject>> draftMaps = draftObject.stream().collect(Collectors.groupingBy(s -> s.getString("tyshxydm")));
            //项目数据
            QFilter accountFilter = new QFilter("entryentity.project.number", QCP.equals, "500");
            // This fetches every tccit_other_deductions entry whose project number is 500; entries
            // are later picked by social code and year rather than by this query.
            DynamicObjectCollection accountObject = QueryServiceHelper.query("tccit_other_deductions", "id,org.id,org.number,year,entryentity.project as project,entryentity.jmbl as jmbl"
                    ,new QFilter[]{accountFilter});
            // The org numbers of those entries are resolved to tax organisations so that each
            // org.id can be mapped to its unifiedsocialcode.
            TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgNum(accountObject.stream().map(a -> a.getString("org.number")).collect(Collectors.toList()));
            // The merge function keeps the earlier code when the same org.id appears twice, which
            // avoids the duplicate-key exception from toMap.
            Map<Long, String> taxresultMap = taxResult.getData().stream().collect(Collectors.toMap(d -> d.getLong("org.id"), d -> d.getString("unifiedsocialcode"), (k, v) -> k));
            // A key looks like "<unifiedsocialcode>_2023"; an org with no code in taxresultMap
            // produces a key starting with "null" that no branch identifier will match.
            Map<String, List<DynamicObject>> accountMaps = accountObject.stream().collect(Collectors.groupingBy(s -> taxresultMap.get(s.getLong("org.id")) + "_" + DateUtils.format(s.getDate("year"), "yyyy")));
            // Only deduction entries from the same year as startDate are used for the jmbl lookup
            // below.
            String year = DateUtils.format(startDate, "yyyy");
            // The order of the rows follows HashMap iteration over the groups, not the order of
            // the reports.
            for (Map.Entry<String, List<DynamicObject>> map : groupByMaps.entrySet()) {
                Map<String, Object> sbbMap = new HashMap<>();
                // Every record in a group shares the identifier, so the first one supplies it; the
                // same value drives the status flag, the summary lookup and the deduction lookup.
                String fzjgnsrsbh = map.getValue().get(0).getString("fzjgnsrsbh");
                //纳税人识别号
                sbbMap.put("tccit_seft_fzjg_summary#tyshxydm", fzjgnsrsbh);
                sbbMap.put("tccit_seft_fzjg_summary#fzjgmc", map.getValue().get(0).getString("fzjgmc"));
                //是否汇总纳税的总机构
                sbbMap.put("tccit_qysds_a109010_dyn#status", fourthSeasonFzjgnsrsbhs.contains(fzjgnsrsbh) ? "1" : "0");
                //营业收入
                sbbMap.put("tccit_seft_fzjg_summary#yysr", draftMaps.get(fzjgnsrsbh) != null ? draftMaps.get(fzjgnsrsbh).get(0).getBigDecimal("yysr") : BigDecimal.ZERO);
                //职工薪酬
                sbbMap.put("tccit_seft_fzjg_summary#zgxc", draftMaps.get(fzjgnsrsbh) != null ? draftMaps.get(fzjgnsrsbh).get(0).getBigDecimal("zgxc") : BigDecimal.ZERO);
                //资产总额
                sbbMap.put("tccit_seft_fzjg_summary#zcze", draftMaps.get(fzjgnsrsbh) != null ? draftMaps.get(fzjgnsrsbh).get(0).getBigDecimal("zcze") : BigDecimal.ZERO);

                //分配比例
                sbbMap.put("tccit_qysds_a109010_dyn#fpbl", draftMaps.get(fzjgnsrsbh) != null ? draftMaps.get(fzjgnsrsbh).get(0).getBigDecimal("fpbl") : BigDecimal.ZERO);
                //项目数据
                sbbMap.put("tccit_qysds_a109010_dyn#xsmzdfyhfd", accountMaps.get(fzjgnsrsbh +"_"+ year) != null ? accountMaps.get(fzjgnsrsbh+"_"+ year).get(0).getBigDecimal("jmbl") : BigDecimal.ZERO);
                // If a branch has no summary or deduction match, its row is still added, with zero
                // amounts.
                maps.add(sbbMap);
            }
        }
        // The result is empty when no draft exists or when no branch info was found on the
        // period's reports.
        return maps;
    }
}
