/*
 * Builds the enterprise preferential-tax summary rows for one organisation and filing period,
 * starting from the seasonal policy confirmation record that matches the organisation, the exact
 * period and the draft purpose. The policy's declare type chooses the path. Types 100, 220 and 230
 * give rows for the head organisation alone at share rate 1. Type 210 also reads the
 * ApportionEngine_summary list from the shared draft-engine context and gives rows for the head
 * organisation and for each branch at its apportioned rate. Each row set has one row per distinct
 * qualifying company type, with a relief rate from getJmrate, and all rows go to
 * doSetDraftEngineContextOfSummary.
 */
package kd.taxc.tccit.business.engine.refactoring;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.apitude.ApitudeService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

@Order(1)
public class YjQyyhEngine extends AbstractSeasonalDraftEngine {

	/** 季节性政策确认表 */
	private static final String POLICY_CONFIRM = "tccit_seasonal_policy";

	public YjQyyhEngine(DraftEngineContext context) {
		super(context);
	}

	@Override
	public String getAccountEntityType(EngineModel model) {
		return null;
	}

	@Override
	public String getSummaryEntityType(EngineModel model) {
		// The entity number comes from the qyyh entry of the DraftTypeObjectVo built from the
		// model's custom parameters; createRow uses it to create every row.
		return getDraftTypeObjectVo(model.getCustom()).getQyyh().getNumber();
	}

	@Override
	public QFilter[] getOrgAndDateFilters(EngineModel model) {
		// 企业
		String orgId = model.getOrgId();
		// orgId must be a numeric string, or parseLong throws; the date filters use equality, so
		// only records whose period matches exactly are selected.
		QFilter q1 = new QFilter("orgid", "=", Long.parseLong(orgId));
		// 所属期起
		Date startDate = DateUtils.stringToDate(model.getStartDate());
		QFilter q2 = new QFilter("skssqq", "=", startDate);
		// 所属期止
		Date endDate = DateUtils.stringToDate(model.getEndDate());
		QFilter q3 = new QFilter("skssqz", "=", endDate);
		return new QFilter[] { q1, q2, q3 };
	}

	@Override
	public List<DynamicObject> calDraftData(EngineModel model) {
		DynamicObjectCollection sum = new DynamicObjectCollection();
		// Rows are filled before the context is updated, so the context gets the complete list;
		// when no policy exists, an empty collection is still passed on and returned.
		doSetDraftData(model, sum);
		doSetDraftEngineContextOfSummary(sum);
		return sum;
	}

	private void doSetDraftData(EngineModel model, DynamicObjectCollection sum) {
		// 总机构id
		String orgId = model.getOrgId();

		Long orgid = Long.parseLong(orgId);
		Date skssqq = DateUtils.stringToDate(model.getStartDate());
		Date skssqz = DateUtils.stringToDate(model.getEndDate());
		Map<String, Object> custom = model.getCustom();
		getDraftTypeObjectVo(custom);
		// 企业所得税优惠表
		// 先取季节性政策确认表（申报类型：100,210,220,230）
		DynamicObject tccitPolicy = findTccitPolicy(orgid, skssqq, skssqz, custom);
		// With no matching policy record nothing is added, and the caller receives an empty list.
		if (tccitPolicy == null) {
			return;
		}
		String declareType = tccitPolicy.getString("declaretype");

		// These declare types give the head organisation the whole share (rate 1), and no branch
		// rows are built.
		if (Lists.newArrayList("100", "220", "230").contains(declareType)) {
			// 获取适用企业类型
			List<DynamicObject> cards = findCard(tccitPolicy);
			sum.addAll(createRow(orgid, skssqq, skssqz, orgid, tccitPolicy.getDynamicObject("orgid").getString("name"), cards, new BigDecimal("1")));
		} else if ("210".equals(declareType)) {
			// 获取适用企业类型
			List<DynamicObject> cards = findCard(tccitPolicy);
			//从上一个引擎获取总机构以及分支机构比例
			List<DynamicObject> apportionSummaryList = (List<DynamicObject>)getDraftEngineContext().getSummaryDataMap().get("ApportionEngine_summary");
			Optional<DynamicObject> org = apportionSummaryList.stream()
					.filter(e -> e.getLong("taxorg") == orgid)
					.findFirst();
			BigDecimal rate;
            // The head organisation's apportioned rate is used when its entry exists, with a null
            // rate read as zero; otherwise the rate is the policy's zjgftbl plus czjzfpbl, e.g.
            // 0.5 + 0.25 = 0.75.
            if(org.isPresent()) {
                rate = org.get().getBigDecimal("rate") != null ? org.get().getBigDecimal("rate") : BigDecimal.ZERO;
            }else{
                rate = getZjgftbl(tccitPolicy);
            }
            sum.addAll(createRow(orgid, skssqq, skssqz, orgid, tccitPolicy.getDynamicObject("orgid").getString("name"), cards, rate));
			// Every entry whose taxorg is not the head organisation is treated as a branch; with
			// none, only the head rows remain.
			List<DynamicObject> apportionSummary = apportionSummaryList.stream()
					.filter(e -> e.getLong("taxorg") != orgid)
					.collect(Collectors.toList());
			if(CollectionUtils.isEmpty(apportionSummary)) {
				return;
			}
			List<Long> branchOrgId = apportionSummary.stream().map(s -> s.getLong("taxorg")).collect(Collectors.toList());

			for (Long fzOrgId : branchOrgId) {

				// A taxorg of 0 reuses the policy's own qualification entries, while any other
				// branch has its qualifications loaded and checked against the period by listCard.
				List<DynamicObject> listCard = fzOrgId==0 ? findCard(tccitPolicy): listCard(fzOrgId,skssqq,skssqz);
				// findFirst picks the first entry for this id, so repeated taxorg ids give
				// repeated row sets built from that same entry.
				Optional<DynamicObject> optional = apportionSummary.stream()
						.filter(s -> s.getLong("taxorg") == fzOrgId)
						.findFirst();
				if(!optional.isPresent()){
					continue;
                }
				DynamicObject filterObj = optional.get();
				String taxorgname = filterObj.getString("taxorgname");
                BigDecimal qbfzjgftbl = tccitPolicy.getBigDecimal("qbfzjgftbl");
                BigDecimal ftrate;
				// When the head organisation had its own entry, the branch rate is used as stored;
				// otherwise it is scaled by the policy's qbfzjgftbl, e.g. 0.4 × 0.5 = 0.2. A null
				// branch rate gives zero in both cases.
				if(org.isPresent()) {
                    ftrate = filterObj.getBigDecimal("rate") != null ? filterObj.getBigDecimal("rate") : BigDecimal.ZERO;
                }else{
                    ftrate = filterObj.getBigDecimal("rate") != null ? filterObj.getBigDecimal("rate").multiply(qbfzjgftbl) : BigDecimal.ZERO;
                }
				DynamicObjectCollection fzSum = createRow(orgid, skssqq, skssqz, fzOrgId,taxorgname,listCard,ftrate);
                sum.addAll(fzSum);
			}
		}
	}

	/**
	 * Head-organisation share used only when the apportion list has no entry for the head
	 * organisation: zjgftbl plus czjzfpbl from the policy.
	 */
	private BigDecimal getZjgftbl(DynamicObject tccitPolicy) {
		BigDecimal zjgftbl = tccitPolicy.getBigDecimal("zjgftbl");
		BigDecimal czjzfpbl = tccitPolicy.getBigDecimal("czjzfpbl");
		return zjgftbl.add(czjzfpbl);
	}

	/**
	 * queryOne finds the id by organisation, exact period and draftpurpose, which defaults to
	 * "nssb" when the custom parameters lack it. The full object is then loaded so that its entry
	 * collections and orgid reference can be read. Returns null when nothing matches.
	 */
	private DynamicObject findTccitPolicy(Long orgid, Date skssqq, Date skssqz, Map<String, Object> customParams) {
		QFilter orgFilter = new QFilter("orgid", "=", orgid);
		QFilter startDateFilter = new QFilter("startdate", "=", skssqq);
		QFilter endDateFilter = new QFilter("enddate", "=", skssqz);
		QFilter draftpurposeFilter = new QFilter("draftpurpose", "=", customParams.getOrDefault("draftpurpose", "nssb"));
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(POLICY_CONFIRM, "id,orgid", new QFilter[] { orgFilter, startDateFilter, endDateFilter, draftpurposeFilter });
		DynamicObject loadSingle = null;
		if(dynamicObject!=null) {
			loadSingle= BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), POLICY_CONFIRM);
		}
		return loadSingle;
	}

	/**
	 * An empty qualification list gives no rows at all. Otherwise each card gives one row,
	 * numbered in itemno from 0 in list order, all sharing the same organisation, period and share
	 * rate ftrate.
	 */
	private DynamicObjectCollection createRow(Long orgid, Date skssqq, Date skssqz, Long taxorg, String taxorgname, List<DynamicObject> cards, BigDecimal ftrate) {
		if(CollectionUtils.isEmpty(cards)) {
			return new DynamicObjectCollection();
		}
		DynamicObjectCollection sum = new DynamicObjectCollection();

		DynamicObject dgEntry = null;
		int itemNo = 0;
		for (DynamicObject card : cards) {
			dgEntry = BusinessDataServiceHelper.newDynamicObject(getSummaryEntityType(this.getEngineModel()));
			dgEntry.set("itemno", itemNo);
			dgEntry.set("companytype", card.getDynamicObject("companytype").get("id"));
			dgEntry.set("taxorg", taxorg);
			dgEntry.set("taxorgname", taxorgname);
			dgEntry.set("ftrate", ftrate);
			// The relief rate uses the calendar year of the period start and may look at the other
			// cards, so the full list is passed along.
			BigDecimal jmrate = getJmrate(DateUtils.getYearOfDate(skssqq), card, cards);
			dgEntry.set("jmrate", jmrate);
			dgEntry.set("orgid", orgid);
			dgEntry.set("skssqq", skssqq);
			dgEntry.set("skssqz", skssqz);
			itemNo++;
			sum.add(dgEntry);
		}
		return sum;
	}

	/**
	 * 获取减免比例
	 *
	 * @param declareyear
	 * @param card
	 * @param list
	 * @return
	 */
	private BigDecimal getJmrate(int declareyear, DynamicObject card, List<DynamicObject> list) {
		// An empty profitmyear counts as 0, so diff equals the declare year itself and falls into
		// the last bracket of each rule below.
		Integer profitmYear = Integer.valueOf(StringUtils.isEmpty(card.getString("profitmyear")) ? "0" : card.getString("profitmyear"));
		int diff = declareyear - profitmYear;
		DynamicObject companytype = card.getDynamicObject("companytype");
		if (companytype == null) {
			return BigDecimal.ZERO;
		}
		// FTA001 gets 0.1 when it is the only card. Among several cards, the rate follows the
		// FTA002 card's years since its profit year: 0 to 1 gives 0, 2 to 4 gives 0.05, more gives
		// 0.1. With several cards and no FTA002 card, none of the later checks match, so the
		// result is zero.
		if ("FTA001".equals(companytype.getString("number"))) {
			if (list.size() == 1) {
				return new BigDecimal("0.1");
			}else {
				Optional<DynamicObject> first = list.stream().filter(s -> s.getDynamicObject("companytype").getString("number").equals("FTA002")).findFirst();
				if (first.isPresent()) {
					DynamicObject dynamicObject = first.get();
					Integer profitmYear2 = Integer.valueOf(StringUtils.isEmpty(dynamicObject.getString("profitmyear")) ? "0" : dynamicObject.getString("profitmyear"));
					if (0 <= declareyear - profitmYear2 && declareyear - profitmYear2 < 2) {
						return new BigDecimal("0");
					} else if (2 <= declareyear - profitmYear2 && declareyear - profitmYear2 <= 4) {
						return new BigDecimal("0.05");
					}else{
						return new BigDecimal("0.1");
					}
				}
			}
		}
		// Brackets on diff: e.g. declare year minus profit year = 1 gives 0.25 and = 3 gives
		// 0.125, while a negative diff or one above 4 gives zero.
		if ("FTA002".equals(companytype.getString("number"))) {
			if (0 <= diff && diff < 2) {
				return new BigDecimal("0.25");
			} else if (2 <= diff && diff <= 4) {
				return new BigDecimal("0.125");
			} else {
				return BigDecimal.ZERO;
			}
		}
		if ("FTA003".equals(companytype.getString("number"))) {
			return new BigDecimal("0.25");
		}
		if (Lists.newArrayList("FTA004", "FTA005", "FTA006").contains(companytype.getString("number"))) {
			return new BigDecimal("0.1");
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Queries the apportion entity for rows of this organisation whose taxorg differs from it,
	 * within the exact period.
	 */
	private DynamicObjectCollection findBranchOrgId(Long orgid, Date skssqq, Date skssqz, DraftTypeObjectVo draftTypeObjectVo) {
		DateUtils.getYearOfDate(skssqq);
		QFilter taxorgFilter = new QFilter("taxorg", "!=", orgid);
		QFilter orgFilter = new QFilter("org", "=", orgid);
		QFilter startFilter = new QFilter("skssqq", "=", skssqq);
		QFilter endFilter = new QFilter("skssqz", "=", skssqz);
		String selectFields = "org, taxorg,taxorgname1,taxorgname,unifiedsocialcode1,unifiedsocialcode,income,emolument,totalassets,rate,year ";
		// 分摊表中查询当前机构下的分支机构
		DynamicObjectCollection apportionSummary = QueryServiceHelper.query(draftTypeObjectVo.getApportion().getNumber(), selectFields, new QFilter[] { orgFilter, taxorgFilter, startFilter, endFilter });
		return apportionSummary;
	}

	/**
	 * Reloads the policy by id and keeps qualification entries of apitudetype "3" whose yxsy flag
	 * is set, one per company type.
	 */
	private List<DynamicObject> findCard(DynamicObject dynamicObject) {
		List<DynamicObject> list = new ArrayList<>();
		DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), POLICY_CONFIRM);
		DynamicObjectCollection apitudeentryentity = loadSingle.getDynamicObjectCollection("apitudeentryentity");
		if (!CollectionUtils.isEmpty(apitudeentryentity)) {
			List<DynamicObject> collect = apitudeentryentity.stream()
					.filter(s -> s.getString("apitudetype").equals("3"))
					.filter(s -> s.getBoolean("yxsy"))
					.collect(Collectors.toList());
			list = removeDuplicate(collect);
		}
		return list;
	}

	/**
	 * Keeps the first entry of each companytype group. groupingBy gives no order guarantee, so the
	 * result order, and with it the itemno numbering in createRow, need not follow the input
	 * order.
	 */
	private List<DynamicObject> removeDuplicate(List<DynamicObject> collect) {
		List<DynamicObject> list = new ArrayList<>();
		Map<String, List<DynamicObject>> companytype = collect.stream()
				.collect(Collectors.groupingBy(s -> s.getString("companytype")));
		for(Map.Entry<String,List<DynamicObject>> entry:companytype.entrySet()){
			List<DynamicObject> value = entry.getValue();
			if(!CollectionUtils.isEmpty(value)){
				list.add(value.get(0));
			}
		}
		return list;
	}

	/**
	 * Reads the branch's qualification entries, keeps apitudetype "3" with yxsy set, and requires
	 * each one to cover the whole period. Its start must be on or before the period start, and its
	 * end, when set, on or after the period end; duplicates by company type are then removed.
	 */
	public List<DynamicObject> listCard(Long orgId,Date startdate,Date enddate) {
		List<DynamicObject> list = new ArrayList<>();
		DynamicObjectCollection apitudeEntryEntity = ApitudeService.getApitudeEntryEntity(orgId);
		if(CollectionUtils.isEmpty(apitudeEntryEntity)){
			return list;
		}
		List<DynamicObject> collect = apitudeEntryEntity.stream().filter(s -> s.getString("apitudetype").equals("3"))
				.filter(s -> s.getBoolean("yxsy")).collect(Collectors.toList());
		if(CollectionUtils.isEmpty(collect)){
			return list;
		}

		list = collect.stream().filter(s->{
			Date apitudestartdate = s.getDate("apitudestartdate");
			Date apitudeenddate = s.getDate("apitudeenddate");
			if(apitudeenddate==null){
				return !apitudestartdate.after(startdate);
			}else{
				return !apitudestartdate.after(startdate) && !apitudeenddate.before(enddate);
			}
		}).collect(Collectors.toList());
		// 根据优惠类型实体中的适用企业类型进行去重
		list = removeDuplicate(list);
		return list;
	}

}
