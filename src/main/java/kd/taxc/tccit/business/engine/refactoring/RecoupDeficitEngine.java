package kd.taxc.tccit.business.engine.refactoring;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.utils.LocalDateUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 弥补亏损（A106000）
 */
@Order(1)
public class RecoupDeficitEngine extends AbstractSeasonalDraftEngine {
	/**
	 * Row keys in sheet order, so ITEMS.get(n) is line n+1; both the result map and the output
	 * rows are keyed by these strings.
	 */
	private static final List<String> ITEMS = Arrays.asList(
			"item1", "item2", "item3", "item4", "item5", "item6", "item7", "item8", "item9", "item10");

	private String AMOUNTRESOURCE = "amountresource";

	public RecoupDeficitEngine(DraftEngineContext context) {
		super(context);
	}

	@Override
	public List<DynamicObject> calDraftData(EngineModel model) {
		// The list is filled with exactly one row per entry of ITEMS, and then handed to the base
		// class's summary-context step before it is returned.
		List<DynamicObject> list = new ArrayList<>(ITEMS.size());
		doSetDraftData(model, list);
		doSetDraftEngineContextOfSummary(list);
		return list;
	}

	@Override
	public String getAccountEntityType(EngineModel model) {
		// No accounting detail entity type is supplied; every amount here comes from other
		// engines' summary data or earlier declarations.
		return null;
	}

	@Override
	public String getSummaryEntityType(EngineModel model) {
		// The entity number comes from the DraftTypeObjectVo built from the model's custom map, so
		// the same custom parameters must be present on every call.
		return getDraftTypeObjectVo(model.getCustom()).getRecoupDeficit().getNumber();
	}

	private void doSetDraftData(EngineModel model, List<DynamicObject> list) {
		Map<String, String> amountResourceMap = new HashMap<>();
		Map<String, BigDecimal> amountMap = this.getEachItemAmount(model, amountResourceMap);
		for (String item : ITEMS) {
			// The entity type is looked up again for each of the ten items; every row shares the
			// org and period and differs only in item and amount.
			DynamicObject summary = new DynamicObject(
					EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
			summary.set("org", model.getOrgId());
			summary.set("item", item);
			summary.set("skssqq", DateUtils.stringToDate(model.getStartDate()));
			summary.set("skssqz", DateUtils.stringToDate(model.getEndDate()));
			summary.set("amount", amountMap.get(item));
			if ("item8".equals(item)) {
				summary.set(AMOUNTRESOURCE, amountResourceMap.get(item + AMOUNTRESOURCE));
			}
			list.add(summary);
		}
	}

	public Map<String, BigDecimal> getEachItemAmount(EngineModel model, Map<String, String> amountResourceMap) {
		String orgId = model.getOrgId();
		Date startDate = DateUtils.stringToDate(model.getStartDate());
		Date endDate = DateUtils.stringToDate(model.getEndDate());
		Map<String, Object> customParams = model.getCustom();
		DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);

		// Boolean.valueOf on a String is true only for "true", ignoring case, so a missing flag
		// switches its part of the calculation off.
		Boolean showNontax = Boolean.valueOf((String) customParams.get("shownontax"));// 是否显示免税收入
		Boolean showTeduced = Boolean.valueOf((String) customParams.get("showtreduced"));// 减计收入
		String declaretype = (String) customParams.get("declaretype");
		// Declare types 311 and 312 skip the depreciation line; any other value, including a
		// missing one, keeps it.
		boolean showAssert = !("311".equals(declaretype) || "312".equals(declaretype));// 固定资产加计扣除
		Boolean showIncred = Boolean.valueOf((String) customParams.get("showincred"));

		// The org id must be a numeric string, or parseLong throws; the date filters match periods
		// exactly, not overlapping ones.
		QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
		QFilter startFilter = new QFilter("skssqq", "=", startDate);
		QFilter endFilter = new QFilter("skssqz", "=", endDate);

		Map<String, BigDecimal> result = new HashMap<>(ITEMS.size());
		// 1、纳税调整前所属年度的亏损
		BigDecimal amount1 = getAmount1(orgFilter, startFilter, endFilter, draftTypeObjectVo);
		result.put(ITEMS.get(0), amount1);

		// 2、企业重组亏损调整
		BigDecimal amount2 = getAmount2(orgFilter, startFilter, endFilter, draftTypeObjectVo);
		result.put(ITEMS.get(1), amount2);

		// 3、免税收入（填写A100000）弥补亏损（第3行）的合计
		BigDecimal amount3 = getAmount3(orgFilter, startFilter, endFilter, draftTypeObjectVo);
		result.put(ITEMS.get(2), amount3);

		// 4、减计收入，加计扣除；弥补亏损的项目合计
		BigDecimal amount4 = getAmount4(orgFilter, startFilter, endFilter, startDate, showNontax, showTeduced, draftTypeObjectVo);
		result.put(ITEMS.get(3), amount4);

		// 5、固定资产折旧纳税调整金额
		BigDecimal amount5 = getAmount5(orgFilter, startFilter, endFilter, showAssert, draftTypeObjectVo);
		result.put(ITEMS.get(4), amount5);

		// 6、抵扣应纳税所得额及技术转让所得减免
		BigDecimal amount6 = getAmount6(orgFilter, startFilter, endFilter, showIncred, draftTypeObjectVo);
		result.put(ITEMS.get(5), amount6);

		// 7、可弥补亏损（第1行+2行-3行-4行-5行-6行）
		BigDecimal amount7 = amount1.add(amount2).subtract(amount3)
				.subtract(amount4).subtract(amount5).subtract(amount6);
		result.put(ITEMS.get(6), amount7);

		// 8、使用往年的可弥补亏损（优先取上年已申报年报A106000第12行，没有则取上期申报草稿的第8项）
		BigDecimal amount8 = getAmount8(orgFilter, startDate, endDate, amountResourceMap, draftTypeObjectVo);
		result.put(ITEMS.get(7), amount8);

		// 9、本年可弥补亏损额=min(第7行，第8行)
		BigDecimal amount9 = (amount7.doubleValue() <= 0) ? BigDecimal.ZERO :
				amount7.min(amount8);
		result.put(ITEMS.get(8), amount9);

		// 10、结转以后年度弥补的亏损额（第7行-第9行）
		BigDecimal amount10 = amount7.subtract(amount9);
		result.put(ITEMS.get(9), amount10);

		return result;
	}

	private BigDecimal getAmount8(QFilter orgFilter, Date startDate, Date endDate, Map<String, String> amountResourceMap,
								  DraftTypeObjectVo draftTypeObjectVo) {
		// Both bounds move back one year and snap to that year's first and last day, so any period
		// within year N queries the full year N-1.
		LocalDateTime firstDayOfLastYear = LocalDateUtils.date2LocalDateTime(startDate).minusYears(1).with(TemporalAdjusters.firstDayOfYear());
		LocalDateTime endDayOfLastYear = LocalDateUtils.date2LocalDateTime(endDate).minusYears(1).with(TemporalAdjusters.lastDayOfYear());
		QFilter startFilter = new QFilter("skssqq", "=", firstDayOfLastYear);
		QFilter endFilter = new QFilter("skssqz", "=", endDayOfLastYear);
		QFilter typeFilter = new QFilter("type", "=", "qysdsnb");
		QFilter declarestatusFilter = new QFilter("declarestatus", "=", "declared");
		// Looks for last year's annual report (type qysdsnb) that is already declared; draft or
		// undeclared reports are ignored.
		DynamicObject declare = QueryServiceHelper.queryOne("tccit_quarterly_report",
				"id,billno,declarestatus",
				new QFilter[]{orgFilter, startFilter, endFilter, typeFilter, declarestatusFilter});
		if (declare == null) {
			// 查询上一期申报草稿数据
			DynamicObject lastPeriodData = this.getLastPeriodData(orgFilter, startDate, draftTypeObjectVo);
			if (lastPeriodData == null) {
				return BigDecimal.ZERO;
			}
			// The draft's item8 amount is returned as stored, even if zero or negative.
			amountResourceMap.put(ITEMS.get(7) + AMOUNTRESOURCE, "lastdraft");
			return lastPeriodData.getBigDecimal("amount");
		}
		// A106000第12行（ewblxh=12）可弥补亏损
		String nxxId = declare.getString("id");
		QFilter billnofilter = new QFilter("sbbid", "=", nxxId);
		QFilter orderfilter = new QFilter("ewblxh", "=", "12");
		DynamicObject result = QueryServiceHelper.queryOne("tccit_qysds_a106000", "kjz",
				new QFilter[]{billnofilter, orderfilter});
		BigDecimal amount8 = result == null ? BigDecimal.ZERO :
				(result.getBigDecimal("kjz").doubleValue() <= 0) ? BigDecimal.ZERO : result.getBigDecimal("kjz");
		// The source is marked only for a positive amount, so a zero from the report leaves
		// item8's source empty.
		if (amount8.compareTo(BigDecimal.ZERO) > 0) {
			amountResourceMap.put(ITEMS.get(7) + AMOUNTRESOURCE, "lastdeclare");
		}
		return amount8;
	}

	private DynamicObject getLastPeriodData(QFilter orgFilter, Date startDate, DraftTypeObjectVo draftTypeObjectVo) {
		// Targets the draft whose end date is the last day of the month before this period's
		// start; no start-date filter is applied, so monthly and quarterly drafts ending then both
		// match.
		Date lastDateOfMonth = DateUtils.getLastDateOfMonth1(DateUtils.addMonth(startDate, -1));
		QFilter endFilter = new QFilter("skssqz", "=", lastDateOfMonth);
		QFilter itemFilter = new QFilter("item", "=", "item8");
		return QueryServiceHelper.queryOne(draftTypeObjectVo.getRecoupDeficit().getNumber(),
				"amount",
				new QFilter[]{orgFilter, endFilter, itemFilter});
	}

	private BigDecimal getAmount6(QFilter orgFilter, QFilter startFilter, QFilter endFilter, Boolean showIncred,
								  DraftTypeObjectVo draftTypeObjectVo) {
		// 创业投资企业抵扣应纳税所得额
		BigDecimal assertAmount = BigDecimal.ZERO;
		// The engine key names the IncredEngine summary; the supplier queries the same data from
		// the incred entity for this org and period.
		if (showIncred) {
			List<DynamicObject> incredSummaryList =
					getSummaryDataByEngineKey(IncredEngine.class.getSimpleName().concat("_summary"),
							() -> QueryServiceHelper.query(
									draftTypeObjectVo.getYjIncred().getNumber(),
									"incredtotal",
									new QFilter[]{orgFilter, startFilter, endFilter}));

			// Example: incredtotal rows of 30 and 20 give 50; an empty or null list gives 0.
			assertAmount = CollectionUtils.isEmpty(incredSummaryList) ? BigDecimal.ZERO :
					incredSummaryList.stream().map(var -> var.getBigDecimal("incredtotal")).reduce(BigDecimal.ZERO, BigDecimal::add);
		}
		// 技转免税扣除金额
		String str1 = ResManager.loadKDString("符合条件的一般技术转让项目所得减免累计数",
				"RecoupDeficitEngine_0", "taxc-tccit", new Object[0]);
		String str2 = ResManager.loadKDString("符合条件的中关村国家自主创新示范区特定区域技术转让项目所得减免累计数",
				"RecoupDeficitEngine_1", "taxc-tccit", new Object[0]);
		// The two rule names are localised texts, so only rules stored under exactly these names
		// count toward the technology-transfer deduction.
		QFilter nameFilter = new QFilter("rulename", "in", Arrays.asList(str1, str2));
		List<DynamicObject> nontaxtotalCollect =
				getSummaryDataByEngineKey(TechTransEngine.class.getSimpleName().concat("_summary_relate"),
						() -> QueryServiceHelper.query(
								draftTypeObjectVo.getNontaxSummaryM().getNumber(), "nontaxtotal",
								new QFilter[]{orgFilter, startFilter, endFilter, nameFilter}));
		BigDecimal nontaxtotalAmount = CollectionUtils.isEmpty(nontaxtotalCollect) ? BigDecimal.ZERO :
				nontaxtotalCollect.stream().map(var -> var.getBigDecimal("nontaxtotal")).reduce(BigDecimal.ZERO, BigDecimal::add);
		return assertAmount.add(nontaxtotalAmount);
	}

	private BigDecimal getAmount5(QFilter orgFilter, QFilter startFilter, QFilter endFilter, boolean showAssert,
								  DraftTypeObjectVo draftTypeObjectVo) {
		// 固定资产折旧纳税调整金额 = xsjszjyhjsdzjje - zzzjje 的合计
		if (!showAssert) {
			return BigDecimal.ZERO;
		}
		List<DynamicObject> assertSummaryList = getSummaryDataByEngineKey(AssertAcceDepreEngine.class.getSimpleName().concat("_summary"),
				() -> QueryServiceHelper.query(draftTypeObjectVo.getAssertAcce().getNumber(),
						"xsjszjyhjsdzjje,zzzjje",
						new QFilter[]{orgFilter, startFilter, endFilter}));
		// Each row adds xsjszjyhjsdzjje minus zzzjje; rows (100, 60) and (50, 50) give 40 + 0 =
		// 40.
		return CollectionUtils.isEmpty(assertSummaryList) ? BigDecimal.ZERO :
				assertSummaryList.stream().map(var -> var
						.getBigDecimal("xsjszjyhjsdzjje")
						.subtract(var.getBigDecimal("zzzjje"))).reduce(BigDecimal.ZERO, BigDecimal::add);

	}

	private BigDecimal getAmount4(QFilter orgFilter, QFilter startFilter, QFilter endFilter,
								  Date startDate, Boolean showNontax, Boolean showTeduced, DraftTypeObjectVo draftTypeObjectVo) {
		// 免税收入 + 减计收入 + 加计扣除（本年已发生费用加计扣除总额）
		BigDecimal nontaxAmount = BigDecimal.ZERO;
		if (showNontax) {
			List<DynamicObject> nontaxSummaryList = getSummaryDataByEngineKey(NontaxEngine.class.getSimpleName().concat("_summary"),
					() -> QueryServiceHelper.query(
							draftTypeObjectVo.getYjNontax().getNumber(), "nontaxtotal",
							new QFilter[]{orgFilter, startFilter, endFilter}));
			// Sums nontaxtotal over every returned row; this runs only when the exempt-income flag
			// is on.
			nontaxAmount = nontaxSummaryList.stream()
					.map(s -> s.getBigDecimal("nontaxtotal")).reduce(BigDecimal.ZERO, BigDecimal::add);
		}
		BigDecimal treducedAmount = BigDecimal.ZERO;
		if (showTeduced) {
			List<DynamicObject> treducedSummaryList = getSummaryDataByEngineKey(TreducedEngine.class.getSimpleName().concat("_summary"),
					() -> QueryServiceHelper.query(
							draftTypeObjectVo.getYjTreduced().getNumber(), "treducedtotal",
							new QFilter[]{orgFilter, startFilter, endFilter}));
			treducedAmount = treducedSummaryList.stream()
					.map(s -> s.getBigDecimal("treducedtotal")).reduce(BigDecimal.ZERO, BigDecimal::add);
		}

		// The extra-deduction total is always included regardless of the display flags; an empty
		// result leaves developAmount at zero.
		List<DynamicObject> apportionSummaryList = getSummaryDataByEngineKey(AddDeductionEngine.class.getSimpleName().concat("_summary"),
				() -> QueryServiceHelper.query(
						draftTypeObjectVo.getYjAddDuduction().getNumber(), "bnyffyjjkcze",
						new QFilter[]{orgFilter, startFilter, endFilter}));
		BigDecimal developAmount = BigDecimal.ZERO;
		if (apportionSummaryList != null && apportionSummaryList.size() > 0) {
			developAmount = apportionSummaryList.stream()
					.map(s -> s.getBigDecimal("bnyffyjjkcze")).reduce(BigDecimal.ZERO, BigDecimal::add);
		}
		LOGGER.info("弥补第4行数据：{}，{}，{}", nontaxAmount, treducedAmount, developAmount);
		return nontaxAmount.add(treducedAmount)
				.add(developAmount);
	}

	private BigDecimal getAmount3(QFilter orgFilter, QFilter startFilter, QFilter endFilter,
								  DraftTypeObjectVo draftTypeObjectVo) {
		// A100000第3行 免税收入弥补亏损的合计 zeroratinginamount
		List<DynamicObject> apportionSummaryList = getSummaryDataByEngineKey(ZeroRatingInEngine.class.getSimpleName().concat("_summary"),
				() -> QueryServiceHelper.query(draftTypeObjectVo.getZeroratingin().getNumber(),
						"zeroratinginamount",
						new QFilter[]{orgFilter, startFilter, endFilter}));
		// Sums zeroratinginamount over all rows for the period; an empty list gives zero.
		return apportionSummaryList.stream().map(s -> s.getBigDecimal("zeroratinginamount"))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	private BigDecimal getAmount2(QFilter orgFilter, QFilter startFilter, QFilter endFilter,
								  DraftTypeObjectVo draftTypeObjectVo) {
		// 企业重组亏损调整 9
		List<DynamicObject> apportionSummaryList = getSummaryDataByEngineKey(RealEstateSpeBizEngine.class.getSimpleName().concat("_summary1"),
				() -> QueryServiceHelper.query(draftTypeObjectVo.getFdctdywNstz().getNumber(),
						"itemnumber,bnljje",
						new QFilter[]{orgFilter, startFilter, endFilter}));
		// Only the row with item number 009, the restructuring loss adjustment, contributes its
		// bnljje.
		return apportionSummaryList.stream().filter(s -> "009".equals(s.getString("itemnumber")))
				.map(s -> s.getBigDecimal("bnljje"))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	private BigDecimal getAmount1(QFilter orgFilter, QFilter startFilter, QFilter endFilter,
								  DraftTypeObjectVo draftTypeObjectVo) {
		// A100000第1行 纳税调整前所属年度的亏损 bqlje
		List<DynamicObject> apportionSummaryList = getSummaryDataByEngineKey(TaxpayEngine.class.getSimpleName().concat("_summary"),
				() -> QueryServiceHelper.query(draftTypeObjectVo.getYjProfits().getNumber(),
						"type,bqlje",
						new QFilter[]{orgFilter, startFilter, endFilter}));
		// Only TaxpayEngine's profit row counts, and its bqlje is the cumulative amount that
		// engine builds as bqfse plus the prior sqlje.
		return apportionSummaryList.stream().filter(s -> "profit".equals(s.getString("type")))
				.map(s -> s.getBigDecimal("bqlje"))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
	}

}
