/*
 * Computes and formats the amount column of the summary draft tied to DraftSummaryEnum.SEJS.
 * calcAmount is called once per row type and column. Rows 1, 5, 10, 12, 13 and 14 query other
 * summary, credit or declaration tables. Rows 3, 4, 6, 9 and 11 combine values already held in
 * dataMap, so they depend on the earlier rows having been stored there. packageData shows the rate
 * in row 2 as a percentage, deleteData clears the current period's bill, and getNodeDependentOn
 * names the four plugins whose output this summary reads.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.common.enums.DraftSummaryEnum;
import kd.taxc.tccit.formplugin.draft.AbstractSummaryPlugin;

/**
 * Only the "amount" column carries values. Every other row and column pair falls through
 * calcAmount and yields zero.
 */
public class SejsSetzSummaryPlugin extends AbstractSummaryPlugin {

    @Override
    public DraftSummaryEnum getDraftSummaryEnum() {
        return DraftSummaryEnum.SEJS;
    }

    @Override
    protected void packageData(PackageDataEvent e) {
        FieldEdit columnDesc = (FieldEdit) e.getSource();
        DynamicObject rowData = e.getRowData();
        String rowKey = rowData.getString("itemtype");
        String columnDescKey = columnDesc.getKey();

        // Only the rate row (itemtype "2") in the amount column is reformatted. Every other cell
        // keeps the format value it already has.
        if (columnDescKey.equals("amount") && "2".equals(rowKey)) {
            Object rawValue = e.getFormatValue();
            // Any format value that is neither a BigDecimal nor a String stays at zero and is
            // displayed as "0.00%".
            BigDecimal number = BigDecimal.ZERO;
            if (rawValue instanceof BigDecimal) {
                number = (BigDecimal) rawValue;
            } else if (rawValue instanceof String) {
                number = new BigDecimal(String.valueOf(rawValue));
            }

            // The stored fraction becomes a percentage with two decimals. For example, 0.25
            // becomes 25.00 and is shown as "25.00%".
            BigDecimal scaled = number.multiply(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP);
            e.setFormatValue(scaled + "%");
        }
    }

    /**
     * 计算相应金额
     */
    @Override
    public Object calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        BigDecimal amount = BigDecimal.ZERO;
        // Each row branch below adds its own itemtype filter to this list before querying, which
        // narrows the base filters to the rows that branch needs.
        ArrayList<QFilter> baseQfilters = getBaseQfilters(customParams);

        if ("1".equals(rowType) && "amount".equals(columnType)) {
            baseQfilters.add(new QFilter("itemtype", "=", "0"));
            // Row 1 takes the zzqcurrent value from the itemtype "0" record of
            // tccit_dg_a100000_7_sum.
            amount = getOne("1", columnType, "tccit_dg_a100000_7_sum", "zzqcurrent",
                    baseQfilters.toArray(new QFilter[baseQfilters.size()]), "zzqcurrent");
        }
        if ("2".equals(rowType) && "amount".equals(columnType)) {
            amount = BigDecimal.valueOf(BigDecimal.valueOf(0.25).doubleValue());
        }
        if ("3".equals(rowType) && "amount".equals(columnType)) {
            // Missing dataMap entries count as zero. The product is rounded half-up to two
            // decimals and floored at zero. For example, 1000 × 0.25 = 250.00.
            BigDecimal amount1 = dataMap.getOrDefault(getKey("1", columnType),BigDecimal.ZERO);
            BigDecimal amount2 = dataMap.getOrDefault(getKey("2", columnType),BigDecimal.ZERO);
            amount= amount1.multiply(amount2).setScale(2, BigDecimal.ROUND_HALF_UP);
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                amount = BigDecimal.ZERO;
            }

        }
        if ("4".equals(rowType) && "amount".equals(columnType)) {
            baseQfilters.add(new QFilter("itemtype", "in", Lists.newArrayList("4", "5", "6")));
            // Reads the amountorratio values of items 4, 5 and 6 from tccit_setz_jmyhhz_summary
            // under the same base filters.
            DynamicObjectCollection summaryRows = QueryServiceHelper.query("tccit_setz_jmyhhz_summary", "itemtype,amountorratio", baseQfilters.toArray(new QFilter[baseQfilters.size()]));
            // 根据itemtype分组，金额取amountorratio
            Map<String, DynamicObject> collect = summaryRows.stream().collect(Collectors.toMap(item -> item.getString("itemtype"), item -> item, (k1, k2) -> k1));
            BigDecimal amount4 = collect.get("4") == null ? BigDecimal.ZERO : collect.get("4").getBigDecimal("amountorratio");
            BigDecimal amount5 = collect.get("5") == null ? BigDecimal.ZERO : collect.get("5").getBigDecimal("amountorratio");
            BigDecimal amount6 = collect.get("6") == null ? BigDecimal.ZERO : collect.get("6").getBigDecimal("amountorratio");
            // The result (4 − 5 + 6) is then clamped to the range from zero to row 3. For example,
            // 100 − 30 + 10 = 80, and a row 3 value of 50 limits it to 50.
            amount = amount4.subtract(amount5).add(amount6);
            // 获取项目为3的数据，作为比较
            BigDecimal amount3=dataMap.get(getKey("3", columnType));
            amount3 = amount3 == null ? BigDecimal.ZERO : amount3;
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                amount = BigDecimal.ZERO;
            } else if (amount.compareTo(amount3)>0){
                amount = amount3;
            }

        }

        if ("5".equals(rowType) && "amount".equals(columnType)) {
            // customParams must supply skssqq as a date string and orgid as a numeric string.
            // Otherwise parsing fails.
            Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
            Long orgid = Long.parseLong((String) customParams.get("orgid"));
            int yearOfDate = DateUtils.getYearOfDate(skssqq);
            ArrayList<String> years = new ArrayList<>(8);
            // The loop adds six years, from the period's year Y down to Y−5.
            for (int i = 0; i <= 5; i++) {
                years.add(String.valueOf(yearOfDate-i));
            }
            // 获取当前属期本年及前5年的数据
            QFilter qFilter = new QFilter("nd", "in", years).and("orgid", "=", orgid);
            // Sums bnsjdmdgndse over those six years for the organization.
            BigDecimal amount1 = getSum("5", columnType, "tccit_yh_taxcredit_data", "sum(bnsjdmdgndse) as bnsjdmdgndse",qFilter.toArray(), "bnsjdmdgndse");
            // 获取当前属期的数据
            QFilter qFilter1 = new QFilter("nd", "=", String.valueOf(yearOfDate)).and("orgid", "=", orgid);
            BigDecimal amount2 = getOne("5", columnType, "tccit_yh_taxcredit_data", "bndmqynse",qFilter1.toArray(), "bndmqynse");
            // 比较以上两项的大小，取小值
            amount =  amount1.compareTo(amount2) > 0 ? amount2 : amount1;
        }

        if ("6".equals(rowType) && "amount".equals(columnType)) {
            BigDecimal amount3 = dataMap.getOrDefault(getKey("3", columnType),BigDecimal.ZERO);
            BigDecimal amount4 = dataMap.getOrDefault(getKey("4", columnType),BigDecimal.ZERO);
            BigDecimal amount5 = dataMap.getOrDefault(getKey("5", columnType),BigDecimal.ZERO);
            // Row 6 is row 3 minus row 4 minus row 5. This branch applies no floor, so the result
            // can be negative.
            amount= amount3.subtract(amount4).subtract(amount5);

        }
        if ("7".equals(rowType) && "amount".equals(columnType)) {

        }
        if ("8".equals(rowType) && "amount".equals(columnType)) {

        }
        if ("9".equals(rowType) && "amount".equals(columnType)) {
            BigDecimal amount6 = dataMap.getOrDefault(getKey("6", columnType),BigDecimal.ZERO);
            BigDecimal amount7 = dataMap.getOrDefault(getKey("7", columnType),BigDecimal.ZERO);
            BigDecimal amount8 = dataMap.getOrDefault(getKey("8", columnType),BigDecimal.ZERO);
            // Row 9 is row 6 plus row 7 minus row 8, floored at zero.
            amount= amount6.add(amount7).subtract(amount8);
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                amount = BigDecimal.ZERO;
            }

        }
        if ("10".equals(rowType) && "amount".equals(columnType)) {
            // 本期预缴所属期最后一期申报
            Object yjLastSbbid = getYjLastSbbid((String) customParams.get("orgid"), (String) customParams.get("skssqq"), (String) customParams.get("skssqz"));
            // When no prepayment declaration is found for the period, row 10 stays zero.
            if (yjLastSbbid != null) {
                QFilter qFilter = new QFilter("ewblxh", "=", "1");
                QFilter qFilter1 = new QFilter("sbbid", "=", String.valueOf(yjLastSbbid));
                // Adds the three tax columns of the ewblxh "1" line of that declaration in
                // tccit_qysds_zb.
                amount = getOne("10", columnType, "tccit_qysds_zb", "sum(sjyyjsdse+tdywyjzsdse+ybtsdse) as resamount", new QFilter[]{qFilter, qFilter1}, "resamount");
            }

        }
        if ("11".equals(rowType) && "amount".equals(columnType)) {
            BigDecimal amount9 = dataMap.getOrDefault(getKey("9", columnType),BigDecimal.ZERO);
            BigDecimal amount10 = dataMap.getOrDefault(getKey("10", columnType),BigDecimal.ZERO);
            // Row 11 is row 9 minus row 10 and may be negative.
            amount= amount9.subtract(amount10);
        }
        if ("12".equals(rowType) && "amount".equals(columnType)) {
            baseQfilters.add(new QFilter("itemtype", "in", Lists.newArrayList("3a", "4")));
            // Row 12 sums the amounts of items 3a and 4 in tccit_seft_hznsqy_summary. Rows 13 and
            // 14 each take a single item, 3b or 3d.
            amount = getSum("12", columnType, "tccit_seft_hznsqy_summary", "sum(amount) as amount",
                    baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
        }
        if ("13".equals(rowType) && "amount".equals(columnType)) {
            baseQfilters.add(new QFilter("itemtype", "=", "3b"));
            amount = getOne("13", columnType, "tccit_seft_hznsqy_summary", "amount",
                    baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
        }
        if ("14".equals(rowType) && "amount".equals(columnType)) {
            baseQfilters.add(new QFilter("itemtype", "=", "3d"));
            amount = getOne("14", columnType, "tccit_seft_hznsqy_summary", "amount",
                    baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
        }
        return amount;
    }

    // 取本期预缴最后一期企业所得税申报表的id
    private Object getYjLastSbbid(String orgid, String skssqq, String skssqz) {
        //查询纳税人所得税申报方式
        String taxLimit = TaxBaseDataUtils.getTaxLimit("qysds", Long.valueOf(orgid));
        // The start defaults to skssqq. It is moved only for the two reporting modes handled
        // below.
        Date start = DateUtils.stringToDate(skssqq);
        Date end = DateUtils.stringToDate(skssqz);
        if (StringUtil.equals(taxLimit, "ajsb")) {
            // For "ajsb", the search starts on the first day of the quarter containing skssqz. For
            // "aysb", it starts on the first day of that month.
            start = DateUtils.getFirstDateOfSeason(end);
        } else if (StringUtil.equals(taxLimit, "aysb")) {
            start = DateUtils.getFirstDateOfMonth(end);
        }
        // Looks up the "qysdsjb" declaration from the computed start to skssqz and returns its id,
        // or null if none exists.
        DynamicObject dynamicObject = YbnsrService.queryYbnsr(orgid, "qysdsjb", DateUtils.format(start), skssqz, null);
        return dynamicObject == null ? null : dynamicObject.get("id");
    }

    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // Removes this summary's stored bill for the organization and the period given by the
        // engine model's start and end dates.
        clearCurrentPeriod(orgid, skssqq, skssqz, DraftSummaryEnum.SEJS.getBill());
    }

    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        // The anonymous HashMap subclass fills itself in its initializer. The key is this plugin's
        // simple class name, and the values are the simple names of the plugins it depends on.
        return new HashMap<String, List<String>>() {
            {
                put(SejsSetzSummaryPlugin.class.getSimpleName(), Lists.newArrayList(DkynssdeTZFormPlugin.class.getSimpleName(), DeductPreferentialSummaryPlugin.class.getSimpleName(), YhTaxCreditFormPlugin.class.getSimpleName(), HznsqySeftSummaryPlugin.class.getSimpleName()));
            }
        };
    }
}
