/*
 * Computes the cells of an annual calculation summary and handles its stored detail rows in
 * tccit_calc_summary_detail. calcCell takes a row code and a column and finds the value in one of
 * three ways: a query on a per-period summary entity filtered by org and period, a total of cells
 * already computed, or a residual, which is a source amount minus its sibling rows. Every result
 * is cached in dataMap under "row&column", and totals and residuals read only that cache. On one
 * instance, part rows must therefore be computed before the rows that add them up, or the missing
 * parts count as zero. The previous-year column reads the stored detail rows for the same period
 * one year earlier. updateYearDraftData copies rows 21 to 23 into the year draft bill.
 */
package kd.taxc.tccit.business.draft;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.sbb.SbbQueryService;

public class YearCalcSummaryPageService {
	private static final String ITEM_NO = "itemno";
	private static final String ITEM_TYPE = "itemtype";
	private static final String CUR_YEAR_AMOUNT = "curyearamount";
	private static final String PRE_YEAR_AMOUNT = "preyearamount";

	/**
	 * Per-instance cache of computed cells, keyed by getKey. It is never cleared, so later
	 * calcCell calls on the same instance see every earlier result, and each recomputation
	 * overwrites its own entry.
	 */
	private Map<String, BigDecimal> dataMap = new HashMap<>();

	/**
	 * Matches detail rows whose org, period start and period end all equal the arguments exactly.
	 * It returns item number, type, current and previous year amounts and the increase, so a
	 * period that differs by a single day finds nothing.
	 */
	public DynamicObjectCollection getCalcSummary(Long orgId, Date skssqq, Date skssqz) {
		QFilter q1 = new QFilter("orgid", "=", orgId);
		QFilter q2 = new QFilter("skssqq", "=", skssqq);
		QFilter q3 = new QFilter("skssqz", "=", skssqz);
		return QueryServiceHelper.query("tccit_calc_summary_detail",
				ITEM_NO + "," + ITEM_TYPE + "," + CUR_YEAR_AMOUNT + "," + PRE_YEAR_AMOUNT + ",increase",
				new QFilter[] { q1, q2, q3 });
	}

	/**
	 * Gives the previous year's figures as item number to current-year amount. These feed the
	 * previous-year column of the same item in calcCell.
	 */
	public Map<String, BigDecimal> getPerYearCalcSummary(Long orgId, Date startDate, Date endDate) {
		// 前一年度
		Date skssqq = DateUtils.addYear(startDate, -1);
		// Both bounds shift back one year, so the period 2023-01-01 to 2023-12-31 becomes
		// 2022-01-01 to 2022-12-31 before the exact-match lookup.
		Date skssqz = DateUtils.addYear(endDate, -1);

		DynamicObjectCollection calcSummary = getCalcSummary(orgId, skssqq, skssqz);
		// With no stored rows for the earlier period, an empty map comes back, and calcCell then
		// yields zero for every previous-year cell. If two rows share an item number, the merge
		// function keeps the later one.
		if (CollectionUtils.isEmpty(calcSummary)) {
			return new HashMap<>(16);
		}
		// 当年度金额转换为前年度金额
		return calcSummary.stream()
				.collect(Collectors.toMap(s -> s.getString(ITEM_NO), s -> s.getBigDecimal(CUR_YEAR_AMOUNT),
						(m, n) -> n));
	}

	/**
	 * Deletes every detail row for the org whose start and end exactly match the given period,
	 * which leaves no stale rows for getCalcSummary to read for that period.
	 */
	public void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
		QFilter orgFilter = new QFilter("orgid", "=", orgid);
		QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));

		DeleteServiceHelper.delete("tccit_calc_summary_detail", new QFilter[] { orgFilter, dateFilter });
	}

	/**
	 * Copies the current-year amounts of rows 21, 22 and 23 from save into the first entry of the
	 * year draft bill that DraftService finds for the org and period. When no bill exists, nothing
	 * happens.
	 */
	public void updateYearDraftData(DynamicObject[] save, Long orgid, Date skssqq, Date skssqz) {
		DynamicObject dynamicObject = DraftService.getYearDgBill(orgid, skssqq, skssqz);
		if (dynamicObject != null) {
			// save must hold a row with item number "21", and likewise "22" and "23" below;
			// otherwise findFirst().get() throws NoSuchElementException before anything is
			// written. If a number repeats, the first row with it wins.
			DynamicObject row21 = Arrays.stream(save).filter(s -> s.getString(ITEM_NO).equals("21")).findFirst().get();
			DynamicObject row22 = Arrays.stream(save).filter(s -> s.getString(ITEM_NO).equals("22")).findFirst().get();
			DynamicObject row23 = Arrays.stream(save).filter(s -> s.getString(ITEM_NO).equals("23")).findFirst().get();
			// 更新年度报表
			DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
			// Only the first entry row is written. A bill with no entries gets one new entry so
			// that the three amounts have a place to go.
			DynamicObject sub = CollectionUtils.isEmpty(entryentity) ? entryentity.addNew() : entryentity.get(0);
			sub.set("taxamount", row21.getBigDecimal(CUR_YEAR_AMOUNT));
			sub.set("sumpaytaxamount", row22.getBigDecimal(CUR_YEAR_AMOUNT));
			sub.set("bnybtsdse", row23.getBigDecimal(CUR_YEAR_AMOUNT));

			// 跨表更新，不开启事务，失败不回滚
			SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
		}
	}

	/**
	 * Builds the cache key, for example "3a" and "curyearamount" give "3a&curyearamount". Totals
	 * rebuild the same key, so the row codes here must match those in calcCell exactly.
	 */
	private String getKey(String rowType, String columnType) {
		return rowType + "&" + columnType;
	}

	/**
	 * Queries a single record and takes the field alias from it. A missing record gives zero. The
	 * result is stored under this cell's key, so a branch that calls it several times leaves only
	 * the last value until the branch writes its own final value.
	 */
	private BigDecimal getOne(String rowType, String columnType, String entityName, String selectFields, QFilter[] filters,
			String alias) {

		DynamicObject object = QueryServiceHelper.queryOne(entityName, selectFields, filters);
		BigDecimal result = (object != null) ? object.getBigDecimal(alias) : BigDecimal.ZERO;
		dataMap.put(getKey(rowType, columnType), result);
		return result;
	}
	
	/**
	 * Reads an aggregate query and takes the first row's field. An empty result, or a null sum over
	 * no rows, yields zero. Like getOne, it overwrites the cell's cache entry on every call.
	 */
	private BigDecimal getSum(String rowType, String columnType, String entityName, String selectFields, QFilter[] filters,
			String alias) {

		DynamicObjectCollection query = QueryServiceHelper.query(entityName, selectFields, filters);
		BigDecimal result = (query != null && query.size() != 0 && query.get(0).getBigDecimal(alias) != null) ? query.get(0).getBigDecimal(alias) : BigDecimal.ZERO;
		dataMap.put(getKey(rowType, columnType), result);
		return result;
	}
	
	/**
	 * 获取指定行之和
	 */
	private BigDecimal getSumCurYearAmount(String columnType, List<String> rows) {
		// Rows never computed on this instance add zero through getOrDefault, so a total taken
		// before its parts quietly comes out lower. For example, with 4a(1) = 10 and 4a(2) = 5
		// cached and the rest absent, 4a is 15. The cells come from the columnType passed in, not
		// always the current-year column.
		return rows.stream().map(s -> dataMap.getOrDefault(getKey(s, columnType), BigDecimal.ZERO))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	/**
	 * Reads the same three string parameters as calcCell and returns the id string of the current
	 * period's declaration, found under the "qysdsnb_dg" type. Rows 2 and 8 filter by this id
	 * instead of by org and period.
	 */
	private String getCurrentYearSbbid(Map<String, Object> customParams) {
		String orgid = (String) customParams.get("orgid");
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		return SbbQueryService.getSbbidStr(skssqq, skssqz, orgid, "qysdsnb_dg");
	}
	
	/**
	 * Returns and caches one cell value. customParams must hold "orgid" as a numeric string and
	 * "skssqq" and "skssqz" as date strings. Long.parseLong throws on a non-numeric org id. Each
	 * branch tests both the row code and the column, and any combination without a branch falls
	 * through to a cached zero.
	 */
	public BigDecimal calcCell(String rowType, String columnType, Map<String, Object> customParams) {
		Long orgid = Long.parseLong((String) customParams.get("orgid"));
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		QFilter orgFilter = new QFilter("orgid", "=", orgid);
		// Most branches add these two filters, so their sources are read only for the exact org
		// and period being calculated.
		QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        BigDecimal result = BigDecimal.ZERO;
        // 取前一年度数据
		if (PRE_YEAR_AMOUNT.equals(columnType)) {
			/**
			 * 14 前一年度固定取 25%
			 */
			if("14".equals(rowType)) {
				BigDecimal rate = new BigDecimal("0.25");
				dataMap.put(getKey(rowType, columnType), rate);
				return rate;
			}

			// Every previous-year cell other than row 14 re-runs the full previous-year query and
			// picks out its own item number, with zero when that item is absent.
			Map<String, BigDecimal> calcSummary = getPerYearCalcSummary(orgid, skssqq, skssqz);
			BigDecimal preYearCell = calcSummary.getOrDefault(rowType, BigDecimal.ZERO);
			dataMap.put(getKey(rowType, columnType), preYearCell);
			return preYearCell;
		}
		if ("1".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter qFilter = new QFilter("itemtype", "=", "003");
			// Row 1 is the amount of the itemtype "003" record in tccit_dg_a100000_1_sum for this
			// org and period, and zero if there is none.
			return getOne(rowType, columnType, "tccit_dg_a100000_1_sum", "amount", new QFilter[] { orgFilter, dateFilter, qFilter }, "amount");
		}
		/**
		 * 2 取本年度申报表中的境外所得
		 */
		if ("2".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			return getOne(rowType, columnType, "tccit_dg_a100000_2", "jwsdje",
					new QFilter[] { new QFilter("sbbid", "=", getCurrentYearSbbid(customParams)) }, "jwsdje");
		}
		/**
		 * 3 合计
		 */
		if ("3".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// This includes 3k, and 3k in turn subtracts 3a to 3j, so 3a to 3k must all be
			// computed before row 3 for the total to be complete.
			BigDecimal income = getSumCurYearAmount(columnType,
					Lists.newArrayList("3a", "3b", "3c", "3d", "3e", "3f", "3g", "3h", "3i", "3j", "3k"));
			dataMap.put(getKey(rowType, columnType), income);
			return income;
		}
		if ("3a".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			return getSum(rowType, columnType, "tccit_thinkofsell_summary", "sum(income) as income", new QFilter[] { orgFilter, dateFilter },
					"income");
		}
		if ("3b".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// Rows 3b, 3c and 3d read the same entity and each sums nstzje over its own three item
			// types ("001_*", "002_*" and "003_*"), so they never overlap.
			QFilter qFilter = new QFilter("itemtype", "in", Arrays.asList("001_01", "001_02", "001_03"));
			return getSum(rowType, columnType, "tccit_right_income_sum", "sum(nstzje) as nstzje",
					new QFilter[] { orgFilter, dateFilter, qFilter }, "nstzje");
		}
		if ("3c".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter qFilter = new QFilter("itemtype", "in", Arrays.asList("002_01", "002_02", "002_03"));
			return getSum(rowType, columnType, "tccit_right_income_sum", "sum(nstzje) as nstzje",
					new QFilter[] { orgFilter, dateFilter, qFilter }, "nstzje");
		}
		if ("3d".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter qFilter = new QFilter("itemtype", "in", Arrays.asList("003_01", "003_02", "003_03"));
			return getSum(rowType, columnType, "tccit_right_income_sum", "sum(nstzje) as nstzje",
					new QFilter[] { orgFilter, dateFilter, qFilter }, "nstzje");
		}

		if ("3e".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter qFilter = new QFilter("itemtype", "in", Arrays.asList("cqgqtz", "jrzccstz"));
			return getSum(rowType, columnType, "tccit_tzzccscbtz_summary", "sum(nstzje) as nstzje",
					new QFilter[] { orgFilter, dateFilter, qFilter }, "nstzje");
		}

		if ("3f".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			return getSum(rowType, columnType, "tccit_gyjzbdsy_summary", "sum(nstzje) as nstzje", new QFilter[] { orgFilter, dateFilter },
					"nstzje");
		}
		if ("3g".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			return getSum(rowType, columnType, "tccit_invest_profit_sum", "sum(nstzje) as nstzje",
					new QFilter[] { orgFilter, dateFilter }, "nstzje");
		}
		if ("3i".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// 年份
			QFilter yearFilter = new QFilter("entryentity.year", "=", DateUtils.getYearOfDate(skssqq));
			// Loads the entry rows of the zero-rating summary for this period whose entry year
			// equals the start date's year, and adds them up in memory instead of through an
			// aggregate query.
			DynamicObjectCollection entrys = QueryServiceHelper.query("tccit_zero_rating_summary",
					"entryentity.incomeamount as incomeamount,entryentity.includedtaxamount as includedtaxamount ",
					new QFilter[] { orgFilter, dateFilter, yearFilter });
			// 收入金额取反后与 includedtaxamount 相加
			BigDecimal incomeamount = entrys.stream().map(s -> s.getBigDecimal("incomeamount"))
					.reduce(BigDecimal.ZERO, BigDecimal::add).multiply(new BigDecimal("-1"));
			BigDecimal includedtaxamount = entrys.stream().map(s -> s.getBigDecimal("includedtaxamount"))
					.reduce(BigDecimal.ZERO, BigDecimal::add);
			// For example, incomes totalling 1000 and included-tax amounts totalling 1130 give
			// -1000 + 1130 = 130.
			BigDecimal sum = incomeamount.add(includedtaxamount);
			dataMap.put(getKey(rowType, columnType), sum);
			return sum;
		}
		if ("3j".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			return getSum(rowType, columnType, "tccit_sale_zkzrth_summary", "sum(nstzje) as nstzje",
					new QFilter[] { orgFilter, dateFilter }, "nstzje");
		}
		/**
		 * 3k 其他
		 */
		if ("3k".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// The three helper calls below each write the 3k key in turn. The final put further
			// down replaces those interim values with the residual.
			BigDecimal incomeSum = getSum(rowType, columnType, "tccit_dg_income_adjust", "sum(amount) as amount", new QFilter[] { orgFilter, dateFilter,
					new QFilter("itemtype", "=", "11") }, "amount");
			BigDecimal income3 = getOne(rowType, columnType, "tccit_dg_income_adjust", "amount",
					new QFilter[] { orgFilter, dateFilter, new QFilter("itemtype", "=", "3") }, "amount");
			BigDecimal thinkOfSellIncomeSum = getSum(rowType, columnType, "tccit_thinkofsell_summary", "sum(income) as income",
					new QFilter[] { orgFilter, dateFilter }, "income");
			// 前面行之和
			BigDecimal income = getSumCurYearAmount(columnType,
					Lists.newArrayList("3a", "3b", "3c", "3d", "3e", "3f", "3g", "3h", "3i", "3j"));
			// 其他
			BigDecimal amount3k = incomeSum.subtract(income3).add(thinkOfSellIncomeSum).subtract(income);
			dataMap.put(getKey(rowType, columnType), amount3k);
			return amount3k;
		}
		if ("3h".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			return getSum(rowType, columnType, "tccit_asset_dispose_sum", "sum(nstzje) as nstzje",
					new QFilter[] { orgFilter, dateFilter }, "nstzje");
		}

		/**
		 * 4 合计
		 */
		if ("4".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// Reads only the cached totals 4a, 4b and 4c, so those three rows must be computed,
			// after their own parts, before row 4.
			BigDecimal deduct = getSumCurYearAmount(columnType, Lists.newArrayList("4a", "4b", "4c"));
			dataMap.put(getKey(rowType, columnType), deduct);
			return deduct;
		}

		/**
		 * 4a 合计
		 */
		if ("4a".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// The 4a, 4b and 4c totals each add only their numbered sub-rows. Calling
			// calcCell("4a") again after a sub-row changes refreshes the cached total.
			BigDecimal deduct = getSumCurYearAmount(columnType,
					Lists.newArrayList("4a(1)", "4a(2)", "4a(3)", "4a(4)", "4a(5)", "4a(6)", "4a(7)", "4a(8)"));
			dataMap.put(getKey(rowType, columnType), deduct);
			return deduct;
		}
		/**
		 * 4b 合计
		 */
		if ("4b".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			BigDecimal deduct = getSumCurYearAmount(columnType,
					Lists.newArrayList("4b(1)", "4b(2)", "4b(3)", "4b(4)", "4b(5)", "4b(6)", "4b(7)", "4b(8)", "4b(9)", "4b(10)"));
			dataMap.put(getKey(rowType, columnType), deduct);
			return deduct;
		}
		/**
		 * 4c 合计
		 */
		if ("4c".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			BigDecimal deduct = getSumCurYearAmount(columnType,
					Lists.newArrayList("4c(1)", "4c(2)", "4c(3)", "4c(4)", "4c(5)", "4c(6)", "4c(7)", "4c(8)"));
			dataMap.put(getKey(rowType, columnType), deduct);
			return deduct;
		}

		if ("4a(1)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// 项目序号:12
			QFilter itemnoFilter = new QFilter("itemno", "=", 12);
			return getOne(rowType, columnType, "tccit_ywzdf_tz_summary", "amount",
					new QFilter[] { orgFilter, dateFilter, itemnoFilter }, "amount");
		}
		if ("4a(2)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter itemTypeFilter = new QFilter("itemtype", "=", "zhigong");
			return getOne(rowType, columnType, "tccit_deduct_summary", "nstzje", new QFilter[] { orgFilter, dateFilter, itemTypeFilter },
					"nstzje");
		}
		if ("4a(3)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter itemTypeFilter = new QFilter("itemtype", "=", "tze");
			// Both sources use the same "tze" item type filter. For example, 40 from the limit
			// summary and 60 from the edufull summary give 100.
			BigDecimal limit = getOne(rowType, columnType, "tccit_b105014_3_summary", "amount",
					new QFilter[] { orgFilter, dateFilter, itemTypeFilter }, "amount");
			BigDecimal full = getOne(rowType, columnType, "tccit_edufull_summary", "amount",
					new QFilter[] { orgFilter, dateFilter, itemTypeFilter }, "amount");
			BigDecimal sum = limit.add(full);
			dataMap.put(getKey(rowType, columnType), sum);
			return sum;
		}

		if ("4a(4)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter itemTypeFilter = new QFilter("itemtype", "=", "gonghui");
			return getOne(rowType, columnType, "tccit_deduct_summary", "nstzje", new QFilter[] { orgFilter, dateFilter, itemTypeFilter },
					"nstzje");
		}
		if ("4a(5)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// 项目序号 16 的金额减去项目序号 14 的金额
			QFilter itemNoFilter = new QFilter("itemno", "in", Lists.newArrayList("14", "16"));
			// Sorting by item number puts item 14 first and item 16 second, so the subtraction
			// below is item 16 minus item 14.
			DynamicObjectCollection query = QueryServiceHelper.query("tccit_dg_b105021_sum", "money",
					new QFilter[] { orgFilter, dateFilter, itemNoFilter }, "itemno asc");
			// Only exactly two matching rows produce a difference. Zero rows, one row, or extra
			// rows with the same item numbers all give zero. For example, 500 for item 16 and 200
			// for item 14 give 300.
			BigDecimal substract = (CollectionUtils.isEmpty(query) || query.size() != 2) ? BigDecimal.ZERO
					: query.get(1).getBigDecimal("money").subtract(query.get(0).getBigDecimal("money"));
			// Selects the plain field nstz, not an aggregate, so getSum takes the first returned
			// row's value, which is added to the difference.
			BigDecimal fgongyi = getSum(rowType, columnType, "tccit_dg_b105020_sum","nstz",
					new QFilter[] { orgFilter, dateFilter }, "nstz");
			BigDecimal sum = substract.add(fgongyi);
			dataMap.put(getKey(rowType, columnType), sum);
			return sum;
		}

		if ("4a(6)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter itemtypeFilter = new QFilter("itemtype", "=", "005_01");
			return getOne(rowType, columnType, "tccit_advert_script", "money",
					new QFilter[] { orgFilter, dateFilter, itemtypeFilter }, "money");
		}
		/**
		 * 4a(7) 保险汇总金额与非保险汇总纳税调整金额之和
		 */
		if ("4a(7)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// Adds two optional amounts: the insurance summary's "nstzje" item and the
			// non-insurance summary's "count" item. A missing record adds nothing, so with both
			// absent the cell is zero.
			DynamicObject nstzje1 = QueryServiceHelper.queryOne("tccit_insurance_summary", "amount",
					new QFilter[] { orgFilter, dateFilter, new QFilter("itemtype", "=", "nstzje") });
			BigDecimal amount = BigDecimal.ZERO;
			if (Optional.ofNullable(nstzje1).isPresent()) {
				amount = amount.add(nstzje1.getBigDecimal("amount"));
			}

			DynamicObject nstzje2 = QueryServiceHelper.queryOne("tccit_non_insurance_sum", "nstzje",
					new QFilter[] { orgFilter, dateFilter, new QFilter("itemtype", "=", "count") });
			if (Optional.ofNullable(nstzje2).isPresent()) {
				amount = amount.add(nstzje2.getBigDecimal("nstzje"));
			}

			dataMap.put(getKey(rowType, columnType), amount);
			return amount;
		}

		if ("4a(8)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter itemTypeFilter = new QFilter("itemtype", "=", "dangfei");
			return getOne(rowType, columnType, "tccit_deduct_summary", "nstzje",
					new QFilter[] { orgFilter, dateFilter, itemTypeFilter }, "nstzje");
		}

		if ("4b(1)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter itemTypeFilter = new QFilter("itemtype", "=", "tze");
			return getOne(rowType, columnType, "tccit_qt_salary_summary", "amount",
					new QFilter[] { orgFilter, dateFilter, itemTypeFilter }, "amount");
		}
		if ("4b(2)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			return getSum(rowType, columnType, "tccit_dg_b105019_sum","nstz",
					new QFilter[] { orgFilter, dateFilter }, "nstz");
		}
		if ("4b(3)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// 项目序号 1
			QFilter itemnoFilter = new QFilter("itemno", "=", 1);
			return getOne(rowType, columnType, "tccit_beforetax_summary", "nstzje",
					new QFilter[] { orgFilter, dateFilter, itemnoFilter }, "nstzje");
		}

		if ("4b(4)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// 项目序号 2
			QFilter itemnoFilter = new QFilter("itemno", "=", 2);
			return getSum(rowType, columnType, "tccit_beforetax_summary", "sum(nstzje) as nstzje",
					new QFilter[] { orgFilter, dateFilter, itemnoFilter }, "nstzje");
		}

		if ("4b(5)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// 年份
			QFilter yearFilter = new QFilter("entryentity.year", "=", DateUtils.getYearOfDate(skssqq));
			return getSum(rowType, columnType, "tccit_zero_rating_summary",
					"sum(entryentity.expensingamount) as expensingamount",
					new QFilter[] { orgFilter, dateFilter, yearFilter }, "expensingamount");
		}

		if ("4b(6)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// 3
			QFilter itemnoFilter = new QFilter("itemno", "=", 3);
			return getOne(rowType, columnType, "tccit_beforetax_summary", "nstzje",
					new QFilter[] { orgFilter, dateFilter, itemnoFilter }, "nstzje");
		}
		if ("4b(7)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// 4
			QFilter itemnoFilter = new QFilter("itemno", "=", 4);
			return getOne(rowType, columnType, "tccit_beforetax_summary", "nstzje",
					new QFilter[] { orgFilter, dateFilter, itemnoFilter }, "nstzje");
		}

		if ("4b(8)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// 5
			QFilter itemnoFilter = new QFilter("itemno", "=", 5);
			return getOne(rowType, columnType, "tccit_beforetax_summary", "nstzje",
					new QFilter[] { orgFilter, dateFilter, itemnoFilter }, "nstzje");
		}

		if ("4b(9)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// 6
			QFilter itemnoFilter = new QFilter("itemno", "=", 6);
			return getOne(rowType, columnType, "tccit_beforetax_summary", "nstzje",
					new QFilter[] { orgFilter, dateFilter, itemnoFilter }, "nstzje");
		}
		if ("4b(10)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// 7
			QFilter itemnoFilter = new QFilter("itemno", "=", 7);
			return getOne(rowType, columnType, "tccit_beforetax_summary", "nstzje",
					new QFilter[] { orgFilter, dateFilter, itemnoFilter }, "nstzje");
		}

		/**
		 * 4c(1) 成本合计取反
		 */
		if ("4c(1)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// Negates the summed cost. For example, a total cost of 800 gives -800. When the query
			// returns no rows the cell is zero.
			DynamicObjectCollection query = QueryServiceHelper.query("tccit_thinkofsell_summary", "sum(cost) as cost",
					new QFilter[] { orgFilter, dateFilter });
			BigDecimal amount = (query != null && query.size() != 0) ? query.get(0).getBigDecimal("cost")
					: BigDecimal.ZERO;
			amount = amount.multiply(new BigDecimal("-1"));
			dataMap.put(getKey(rowType, columnType), amount);
			return amount;
		}

		if ("4c(2)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter itemTypeFilter = new QFilter("itemtype", "=", "salary");
			return getOne(rowType, columnType, "tccit_salary_summary", "nstzje",
					new QFilter[] { orgFilter, dateFilter, itemTypeFilter }, "nstzje");
		}

		if ("4c(3)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter itemTypeFilter = new QFilter("itemtype", "=", "stock");
			return getOne(rowType, columnType, "tccit_salary_summary", "nstzje",
					new QFilter[] { orgFilter, dateFilter, itemTypeFilter }, "nstzje");
		}

		if ("4c(4)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// Restricts the period summary to records whose ruleid is 0.
			QFilter ruleIdFilter = new QFilter("ruleid", "=", 0L);
			return getOne(rowType, columnType, "tccit_period_summary", "adjustamount",
					new QFilter[] { orgFilter, dateFilter, ruleIdFilter }, "adjustamount");
		}
		if ("4c(5)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter filter = new QFilter("itemtype", "=", "7010502");
			return getSum(rowType, columnType, "tccit_zctz_expense_sum", "sum(nstzje) as nstzje",
					new QFilter[] { orgFilter, dateFilter, filter }, "nstzje");
		}
		if ("4c(6)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter filter = new QFilter("itemtype", "=", "7010501");
			return getSum(rowType, columnType, "tccit_zctz_expense_sum", "sum(nstzje) as nstzje",
					new QFilter[] { orgFilter, dateFilter, filter }, "nstzje");
		}
		/**
		 * 4c(7) 其他扣除
		 */
		if ("4c(7)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// getOne has already cached this value, so the put below stores the same amount again.
			BigDecimal decuctSum = getOne(rowType, columnType, "tccit_deduct_other_sum", "nstzje",
					new QFilter[] { orgFilter, dateFilter, new QFilter("itemtype", "=", "count") }, "nstzje");
			dataMap.put(getKey(rowType, columnType), decuctSum);
			return decuctSum;
		}
		/**
		 * 4c(8) 其他
		 */
		if ("4c(8)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// The three helper calls write interim values under the 4c(8) key before the final
			// put. 4c(1) to 4c(7) and every 4a and 4b sub-row must already be cached, because the
			// nested calcCell calls for 4a and 4b only add cached parts and also overwrite those
			// two totals.
			BigDecimal decuctSum = getOne(rowType, columnType, "tccit_dg_deduct_adjust", "amount",
					new QFilter[] { orgFilter, dateFilter, new QFilter("itemtype", "=", "31") }, "amount");
			BigDecimal income3 = getOne(rowType, columnType, "tccit_dg_income_adjust", "amount",
					new QFilter[] { orgFilter, dateFilter, new QFilter("itemtype", "=", "3") }, "amount");
			BigDecimal thinkOfSellCost = getSum(rowType, columnType, "tccit_thinkofsell_summary", "sum(cost) as cost",
					new QFilter[] { orgFilter, dateFilter }, "cost");
			// 4c(1)~4c(7) 之和
			BigDecimal amount4c = getSumCurYearAmount(columnType,
					Lists.newArrayList("4c(1)", "4c(2)", "4c(3)", "4c(4)", "4c(5)", "4c(6)", "4c(7)"));
			// 4a、4b 合计一并减掉
			BigDecimal amount4ab = calcCell("4a", columnType, customParams).add(calcCell("4b", columnType, customParams));

			// 4c(8) is the residual of the deduction adjustment after the other parts. For
			// example, decuctSum 900, income3 100, thinkOfSellCost 200, 4c(1) to 4c(7) totalling
			// 300 and 4a + 4b of 250 give 900 + 100 - 200 - 300 - 250 = 250.
			BigDecimal amount4c7 = decuctSum.add(income3).subtract(thinkOfSellCost).subtract(amount4c).subtract(amount4ab);
			dataMap.put(getKey(rowType, columnType), amount4c7);
			return amount4c7;
		}

		/**
		 * 5 合计
		 */
		if ("5".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// Adds 5a to 5d. 5a comes from its own sheet-level query and not from 5a(1) to 5a(4),
			// so those sub-rows do not flow into row 5 through this total.
			BigDecimal asset = getSumCurYearAmount(columnType, Lists.newArrayList("5a", "5b", "5c", "5d"));
			dataMap.put(getKey(rowType, columnType), asset);
			return asset;
		}

		if ("5a".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter sheetNameFilter = new QFilter("sheetname", "=", "B105046");
			// Sums nstz across every record on sheet B105046 for the period, regardless of item
			// type.
			return getSum(rowType, columnType, "tccit_zczjtx_summary","sum(nstz) as nstz",
					new QFilter[] { orgFilter, dateFilter, sheetNameFilter }, "nstz");
		}

		if ("5a(1)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter itemTypeFilter = new QFilter("itemtype", "in",
					Arrays.asList("701020101", "701020102", "701020103", "701020104", "701020105", "701020106"));
			return getSum(rowType, columnType, "tccit_zczjtx_summary","sum(nstz) as nstz",
					new QFilter[] { orgFilter, dateFilter, itemTypeFilter }, "nstz");
		}

		if ("5a(2)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter sheetNameFilter = new QFilter("sheetname", "=", "B105046-1");
			return getSum(rowType, columnType, "tccit_zczjtx_summary","sum(jszjtxtxtje) as jszjtxtxtje",
					new QFilter[] { orgFilter, dateFilter, sheetNameFilter }, "jszjtxtxtje");
		}

		if ("5a(3)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter itemTypeFilter = new QFilter("itemtype", "in",
					Arrays.asList("701020301", "701020302", "701020303", "701020304", "701020305", "701020306",
							"701020307", "701020308"));
			return getSum(rowType, columnType, "tccit_zczjtx_summary","sum(nstz) as nstz",
					new QFilter[] { orgFilter, dateFilter, itemTypeFilter }, "nstz");
		}

		if ("5a(4)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter itemTypeFilter = new QFilter("itemtype", "in",
					Arrays.asList("701020401", "701020402", "701020403", "701020404", "701020405"));
			return getSum(rowType, columnType, "tccit_zczjtx_summary","sum(nstz) as nstz",
					new QFilter[] { orgFilter, dateFilter, itemTypeFilter }, "nstz");
		}

		/**
		 * 5b 合计
		 */
		if ("5b".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// 5b is simply 5b(1) taken from the cache, so 5b(1) must be computed first.
			BigDecimal asset = getSumCurYearAmount(columnType, Lists.newArrayList("5b(1)"));
			dataMap.put(getKey(rowType, columnType), asset);
			return asset;
		}

		if ("5b(1)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			return getSum(rowType, columnType, "tccit_assets_summary", "sum(nstzje) as nstzje",
					new QFilter[] { orgFilter, dateFilter }, "nstzje");
		}
		if ("5c".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			return getSum(rowType, columnType, "tccit_assets_loss_summary", "sum(nstzje) as nstzje",
					new QFilter[] { orgFilter, dateFilter }, "nstzje");
		}
		if ("5d".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter filter = new QFilter("itemtype", "=", "4");
			// Uses the plain field amount through getSum, so the cell is the first itemtype "4"
			// record's amount, and zero if there is none. 5d(1) is cached separately and not added
			// into 5d.
			return getSum(rowType, columnType, "tccit_dg_asset_adjust", "amount",
					new QFilter[] { orgFilter, dateFilter, filter }, "amount");
		}

		if ("5d(1)".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter filter = new QFilter("itemtype", "=", "count");
			return getSum(rowType, columnType, "tccit_zc_other_sum", "sum(nstzje) as nstzje",
					new QFilter[] { orgFilter, dateFilter, filter }, "nstzje");
		}

		/**
		 * 6 合计
		 */
		if ("6".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			BigDecimal other = getSumCurYearAmount(columnType,
					Lists.newArrayList("6a", "6b", "6c", "6d", "6e", "6f"));
			dataMap.put(getKey(rowType, columnType), other);
			return other;
		}
		if ("6a".endsWith(rowType) && CUR_YEAR_AMOUNT.endsWith(columnType)) {
			QFilter ruleIdFilter = new QFilter("ruleid", "=", 0);
			// The query sums nstzhjje under the alias nstzje, and the cell is taken by that alias.
			// Only records with ruleid 0 are included.
			return getSum(rowType, columnType, "tccit_qyczjdyns_summary", "sum(nstzhjje) as nstzje",
					new QFilter[] { orgFilter, dateFilter, ruleIdFilter }, "nstzje");
		}

		if ("6b".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter ewblxhFilter = new QFilter("itemtype", "=", "10");
			// getSum has already cached this sum, so the put below repeats it. The same holds for
			// 6c.
			BigDecimal sum = getSum(rowType, columnType, "tccit_dksszbj_sum","sum(nstzje) as nstzje",
					new QFilter[] { orgFilter, dateFilter, ewblxhFilter }, "nstzje");
			dataMap.put(getKey(rowType, columnType), sum);
			return sum;
		}
		if ("6c".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter ewblxhFilter = new QFilter("itemtype", "=", "003");
			BigDecimal sum = getSum(rowType, columnType, "tccit_dg_b105093nstz_sum", "sum(amount) as amount",
					new QFilter[] { orgFilter, dateFilter, ewblxhFilter }, "amount");
			dataMap.put(getKey(rowType, columnType), sum);
			return sum;
		}
		if ("6d".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			return getSum(rowType, columnType, "tccit_hhqyhhr_summary", "sum(nstzje) as nstzje",
					new QFilter[] { orgFilter, dateFilter }, "nstzje");
		}

		if ("6e".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			return getSum(rowType, columnType, "tccit_other_spec_sum", "sum(nstzje) as nstzje",
					new QFilter[] { orgFilter, dateFilter, new QFilter("itemtype", "=", "count") }, "nstzje");
		}
		/**
		 * 6f 其他：两张汇总表金额之和减去 6a~6e
		 */
		if ("6f".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			BigDecimal tssxSum = getOne(rowType, columnType, "tccit_hzdg_tssxtz_sum", "amount",
					new QFilter[] { orgFilter, dateFilter, new QFilter("itemtype", "=", "10") }, "amount");
			BigDecimal qtSum = getOne(rowType, columnType, "tccit_hzdg_qttz_sum", "amount",
					new QFilter[] { orgFilter, dateFilter, new QFilter("itemtype", "=", "3") }, "amount");
			BigDecimal other = getSumCurYearAmount(columnType, Lists.newArrayList("6a", "6b", "6c", "6d", "6e"));
			// For example, a special-item amount of 500 plus an other-adjustment amount of 100,
			// with 6a to 6e totalling 450, give 500 + 100 - 450 = 150.
			BigDecimal amount6f = tssxSum.add(qtSum).subtract(other);
			dataMap.put(getKey(rowType, columnType), amount6f);
			return amount6f;
		}
		/**
		 * 7 合计
		 */
		if ("7".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// 7f has no branch of its own in calcCell, so its cached entry, if any, is the
			// fall-through zero and it adds nothing to this total.
			BigDecimal reduction = getSumCurYearAmount(columnType,
					Lists.newArrayList("7a", "7b", "7c", "7d", "7e", "7f"));
			dataMap.put(getKey(rowType, columnType), reduction);
			return reduction;
		}
		if ("7a".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// The filter compares investtype with the text ResManager returns for the current
			// language, so stored values must match that exact label for rows 7a to 7c to find
			// records.
			QFilter investtypeFilter = new QFilter("investtype", "=", ResManager.loadKDString("国债", "YearCalcSummaryPageService_0", "taxc-tccit", new Object[0]));
			BigDecimal reduction = getSum(rowType, columnType, "tccit_dg_b105037_sum", "sum(qddbtzzc) as qddbtzzc",
					new QFilter[] { orgFilter, dateFilter, investtypeFilter }, "qddbtzzc");
			return reduction;
		}

		if ("7b".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter investtypeFilter = new QFilter("investtype", "in", Lists.newArrayList(
					ResManager.loadKDString("直接投资居民企业", "YearCalcSummaryPageService_1", "taxc-tccit", new Object[0]),
					ResManager.loadKDString("股票投资 (不含H股)", "YearCalcSummaryPageService_2", "taxc-tccit", new Object[0]),
					ResManager.loadKDString("股票投资 (沪港通H股投资)", "YearCalcSummaryPageService_3", "taxc-tccit", new Object[0]),
					ResManager.loadKDString("股票投资 (深港通H股投资)", "YearCalcSummaryPageService_4", "taxc-tccit", new Object[0]),
					ResManager.loadKDString("创新企业CDR", "YearCalcSummaryPageService_5", "taxc-tccit", new Object[0]),
					ResManager.loadKDString("永续债 (权益性)", "YearCalcSummaryPageService_6", "taxc-tccit", new Object[0])));
			BigDecimal reduction = getSum(rowType, columnType, "tccit_dg_b105037_sum", "sum(qddbtzzc) as qddbtzzc",
					new QFilter[] { orgFilter, dateFilter, investtypeFilter }, "qddbtzzc");
			return reduction;
		}

		if ("7c".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter investtypeFilter = new QFilter("investtype", "=", ResManager.loadKDString("证券投资基金", "YearCalcSummaryPageService_7", "taxc-tccit", new Object[0]));
			BigDecimal reduction = getSum(rowType, columnType, "tccit_dg_b105037_sum", "sum(qddbtzzc) as qddbtzzc",
					new QFilter[] { orgFilter, dateFilter, investtypeFilter }, "qddbtzzc");
			return reduction;
		}
		if ("7d".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter itemtypeFilter = new QFilter("itemtype", "=", "bndyffyjjkcze");
			BigDecimal reduction = getOne(rowType, columnType, "tccit_dev_jjkc_summary", "amount",
					new QFilter[] { orgFilter, dateFilter,itemtypeFilter }, "amount");
			return reduction;
		}
		if ("7e".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// Item number "3.2" is matched as a string. The ssyhje of that single record becomes
			// the cell.
			QFilter itemnoFilter = new QFilter("itemno", "=", "3.2");
			BigDecimal reduction = getOne(rowType, columnType, "tccit_dg_b105038_sum", "ssyhje",
					new QFilter[] { orgFilter, dateFilter, itemnoFilter }, "ssyhje");
			return reduction;
		}
		/**
		 * 8 取本年度申报表中的数据
		 */
		if ("8".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// Like row 2, this reads the current declaration found by getCurrentYearSbbid and
			// ignores the org and period filters.
			return getOne(rowType, columnType, "tccit_dg_a100000_2", "jwyssddjjnks",
					new QFilter[] { new QFilter("sbbid", "=", getCurrentYearSbbid(customParams)) }, "jwyssddjjnks");
		}
		if ("9".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter itemType = new QFilter("itemtype", "=", "9");
			return getOne(rowType, columnType, "tccit_domestic_adjust", "amount",
					new QFilter[] { orgFilter, dateFilter, itemType }, "amount");
		}
		if ("10".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// Takes jsdjm from one record of the period with no further filter. If several records
			// match, only the one queryOne returns is used.
			return getOne(rowType, columnType, "tccit_dg_a100000_4_sum", "jsdjm",
					new QFilter[] { orgFilter, dateFilter }, "jsdjm");
		}
		if ("11".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			return getSum(rowType, columnType, "tccit_dg_b105060_sum", "sum(syjnsdmb) as syjnsdmb",
					new QFilter[] { orgFilter, dateFilter }, "syjnsdmb");
		}
		if ("12".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter itemType = new QFilter("itemtype", "=", "0");
			return getOne(rowType, columnType, "tccit_dg_a100000_7_sum", "wsscurrent",
					new QFilter[] { orgFilter, dateFilter, itemType }, "wsscurrent");
		}
		if ("13".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter itemType = new QFilter("itemtype", "=", "1");
			return getOne(rowType, columnType, "tccit_setz_sejs_sum", "amount",
					new QFilter[] { orgFilter, dateFilter, itemType }, "amount");
		}
		
		/**
		 * 14 固定税率 25%
		 */
		if("14".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// The rate is fixed at 0.25 in both columns and is cached like any other cell, so
			// totals that include row 14 add 0.25.
			BigDecimal rate = new BigDecimal("0.25");
			dataMap.put(getKey(rowType, columnType), rate);
			return rate;
		}
		
		if ("15".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			QFilter itemType = new QFilter("itemtype", "=", "3");
			return getOne(rowType, columnType, "tccit_setz_sejs_sum", "amount",
					new QFilter[] { orgFilter, dateFilter, itemType }, "amount");
		}
		/**
		 * 16 合计
		 */
		if ("16".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// Row 16 is the cached 16a plus 16b. For example, 16a = 80 and 16b = 30 give 110.
			BigDecimal reduction = getSumCurYearAmount(columnType, Lists.newArrayList("16a", "16b"));
			dataMap.put(getKey(rowType, columnType), reduction);
			return reduction;
		}
		if ("16a".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// 金额或比例
			BigDecimal amount = BigDecimal.ZERO;
			// 第4项 - 第5项 + 第6项
			ArrayList<String> items = Lists.newArrayList("4", "5", "6");
			// Loads records of item types 4, 5 and 6 at once and keys them by item type. When a
			// type appears more than once, the first record is kept.
			DynamicObjectCollection query = QueryServiceHelper.query("tccit_setz_jmyhhz_summary", " * ",
					new QFilter[] { orgFilter, dateFilter, new QFilter("itemtype", "in", items) });
			if (EmptyCheckUtils.isNotEmpty(query)) {
				Map<String, DynamicObject> collect = query.stream()
						.collect(Collectors.toMap(a -> a.getString("itemtype"), r -> r, (v1, v2) -> v1));
				BigDecimal item4 = (collect.get("4") == null) ? BigDecimal.ZERO
						: collect.get("4").getBigDecimal("amountorratio");
				BigDecimal item5 = (collect.get("5") == null) ? BigDecimal.ZERO
						: collect.get("5").getBigDecimal("amountorratio");
				BigDecimal item6 = (collect.get("6") == null) ? BigDecimal.ZERO
						: collect.get("6").getBigDecimal("amountorratio");
				// A missing record and a null amountorratio both become zero. For example, 100, 30
				// and 10 give 100 - 30 + 10 = 80, and with item 6 absent the result is 70.
				item4 = (item4 == null) ? BigDecimal.ZERO : item4;
				item5 = (item5 == null) ? BigDecimal.ZERO : item5;
				item6 = (item6 == null) ? BigDecimal.ZERO : item6;
				amount = item4.subtract(item5).add(item6);
			}
			dataMap.put(getKey(rowType, columnType), amount);
			return amount;
		}
		if ("16b".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// 金额或比例
			BigDecimal amount = BigDecimal.ZERO;
			// 第5项
			DynamicObjectCollection query = QueryServiceHelper.query("tccit_setz_jmyhhz_summary", " * ",
					new QFilter[] { orgFilter, dateFilter, new QFilter("itemtype", "=", "5") });
			// With no item-type 5 record, or a null amountorratio, the cell stays zero.
			if (EmptyCheckUtils.isNotEmpty(query)) {
				Map<String, DynamicObject> collect = query.stream()
						.collect(Collectors.toMap(a -> a.getString("itemtype"), r -> r, (v1, v2) -> v1));
				BigDecimal item5 = (collect.get("5") == null) ? BigDecimal.ZERO
						: collect.get("5").getBigDecimal("amountorratio");
				amount = item5 == null ? BigDecimal.ZERO : item5;
			}
			dataMap.put(getKey(rowType, columnType), amount);
			return amount;
		}
		if ("17".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// Rows 17 to 24 read item types 5 to 12 of tccit_setz_sejs_sum in order. getOne has
			// already cached each amount, and the put that follows stores it again.
			BigDecimal amount = getOne(rowType, columnType, "tccit_setz_sejs_sum", "itemtype,amount",
					new QFilter[] { orgFilter, dateFilter, new QFilter("itemtype", "=", "5") }, "amount");
			dataMap.put(getKey(rowType, columnType), amount);
			return amount;
		}
		if ("18".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			BigDecimal amount = getOne(rowType, columnType, "tccit_setz_sejs_sum", "itemtype,amount",
					new QFilter[] { orgFilter, dateFilter, new QFilter("itemtype", "=", "6") }, "amount");
			dataMap.put(getKey(rowType, columnType), amount);
			return amount;
		}
		if ("19".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			BigDecimal amount = getOne(rowType, columnType, "tccit_setz_sejs_sum", "itemtype,amount",
					new QFilter[] { orgFilter, dateFilter, new QFilter("itemtype", "=", "7") }, "amount");
			dataMap.put(getKey(rowType, columnType), amount);
			return amount;
		}
		if ("20".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			BigDecimal amount = getOne(rowType, columnType, "tccit_setz_sejs_sum", "itemtype,amount",
					new QFilter[] { orgFilter, dateFilter, new QFilter("itemtype", "=", "8") }, "amount");
			dataMap.put(getKey(rowType, columnType), amount);
			return amount;
		}
		if ("21".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			// Rows 21, 22 and 23 are the values updateYearDraftData later copies into the year
			// draft bill, once they have been saved as detail rows.
			BigDecimal amount = getOne(rowType, columnType, "tccit_setz_sejs_sum", "itemtype,amount",
					new QFilter[] { orgFilter, dateFilter, new QFilter("itemtype", "=", "9") }, "amount");
			dataMap.put(getKey(rowType, columnType), amount);
			return amount;
		}
		if ("22".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			BigDecimal amount = getOne(rowType, columnType, "tccit_setz_sejs_sum", "itemtype,amount",
					new QFilter[] { orgFilter, dateFilter, new QFilter("itemtype", "=", "10") }, "amount");
			dataMap.put(getKey(rowType, columnType), amount);
			return amount;
		}
		if ("23".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			BigDecimal amount = getOne(rowType, columnType, "tccit_setz_sejs_sum", "itemtype,amount",
					new QFilter[] { orgFilter, dateFilter, new QFilter("itemtype", "=", "11") }, "amount");
			dataMap.put(getKey(rowType, columnType), amount);
			return amount;
		}
		if ("24".equals(rowType) && CUR_YEAR_AMOUNT.equals(columnType)) {
			BigDecimal amount = getOne(rowType, columnType, "tccit_setz_sejs_sum", "itemtype,amount",
					new QFilter[] { orgFilter, dateFilter, new QFilter("itemtype", "=", "12") }, "amount");
			dataMap.put(getKey(rowType, columnType), amount);
			return amount;
		}

		// Any row code or column without a branch, such as 7f or an unknown code, is cached and
		// returned as zero. Totals that include it therefore add nothing for it.
		dataMap.put(getKey(rowType, columnType), result);
		return result;
	}
}
