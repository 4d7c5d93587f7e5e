/*
 * Serves as the base for form plugins that act as nodes of a one-key generation run and also show
 * summary tables. runEngine copies the run's org, period and custom values into one parameter map
 * and passes it to the subclass's calcSummery. Before that, it creates the annual policy if the
 * run has none. After data binding, markEditCells walks each listed entry grid and asks the
 * subclass for linked amount columns and per-cell query parameters. It then shades the cells that
 * have matching adjustment records. canReCalc gates recalculation on declaration and draft bill
 * statuses, and the getCellAmount helpers sum detail amounts, optionally adding adjustment
 * amounts.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.batch.impl.HjBatchDraftService;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.common.enums.NssbDraftTypeEnum;

/**
 * Subclasses change behaviour by overriding getEntryName, linkAmountCellNames, createParams and
 * getNodeDependentOn; runEngine also requires the concrete class to implement Observer, because it
 * casts this to Observer.
 */
public abstract class AbstractEngine extends AbstractFormPlugin implements IEngine {

	private static final String ORGID = "orgid";
	private static final String SKSSQQ = "skssqq";
	private static final String SKSSQZ = "skssqz";

	private static final String[] ENTRYTYPES = { "depreciate", "origin", "normal", "quick" };
	/**
	 * Entry types that, together with those in YJ_YHXM, make createFilter narrow adjustment
	 * records by rule id and tax org, each also matching the value 0.
	 */
	private final List<String> ENTRYTYPE = new ArrayList<>(Arrays.asList(ENTRYTYPES));

	/**
	 * A second group of entry types that createFilter treats exactly like ENTRYTYPE.
	 */
	private final List<String> YJ_YHXM = Lists.newArrayList("nontaxincome", "treducedincome", "incredincome", "incredpresent");

	/**
	 * As a step of the annual one-key generation, the node recomputes and saves its summary for the
	 * model's org and period, with the period's annual policy, made as the annual batch draft makes
	 * it where the run has none yet.
	 */
	@Override
	public void runEngine(EngineModel model) {
		// computeIfAbsent builds the policy only when the map returned by getCustom has no policy
		// key, and stores it in that map; an existing policy is reused as is.
		model.getCustom().computeIfAbsent("policy", k -> new HjBatchDraftService().createPolicy(Long.parseLong(model.getOrgId()),
				DateUtils.stringToDate(model.getStartDate()), DateUtils.stringToDate(model.getEndDate()), null, null));
		// The custom values are copied first, so the org and period keys set next override any
		// same-named entries without altering the model's own map.
		Map<String, Object> customParams = new HashMap<>(model.getCustom());
		customParams.put(ORGID, model.getOrgId());
		customParams.put(SKSSQQ, model.getStartDate());
		customParams.put(SKSSQZ, model.getEndDate());
		((Observer) this).calcSummery(customParams);
	}

	/**
	 * Returns true only when all three checks pass: the declaration form is absent or in bill
	 * status A (a check skipped when draftpurpose is sjjt), the draft is absent or in status A,
	 * and isConfirmSave is not the string true; draftpurpose defaults to nssb.
	 */
	public Boolean canReCalc(Map<String, Object> customParams) {
		String orgid = (String) customParams.get(ORGID);
		String skssqq = (String) customParams.get(SKSSQQ);
		String skssqz = (String) customParams.get(SKSSQZ);

		String templatetype = (String) customParams.get("templatetype");
		String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");

		// Only the exact String "true" counts; a Boolean true stored in the map does not equal the
		// String and so reads as false.
		boolean isConfirmSave = "true".equals(customParams.get("isConfirmSave"));
		// 校验：申报表提交后，不可以重新计算
		Boolean sbbDeclareStatus = "sjjt".equals(draftpurpose) ? Boolean.TRUE
				: sbbDeclareStatusEnable(orgid, skssqq, skssqz, templatetype);
		// 校验：草稿状态为已暂存时可以重新申报，否则不可以
		Boolean billStatus = draftStatusEnable(orgid, skssqq, skssqz, draftpurpose, templatetype);
		return sbbDeclareStatus && billStatus && !isConfirmSave;
	}

	@Override
	public void afterBindData(EventObject e) {
		String adjustRecordNumber = NssbDraftTypeEnum.ADJUST_RECORD.getNumber();
		// getEntryName may hold several entry identifiers separated by commas, and each is marked
		// in turn.
		for (String entryName : getEntryName().split(",")) {
			markEditCells(entryName, adjustRecordNumber);
		}
	}

	// 需要标记调增表的表体属性
	private String entryName = "entryentity";

	/**
	 * Defaults to the single entry entryentity; override to return a comma-separated list when
	 * several grids need marking.
	 */
	public String getEntryName() {
		return this.entryName;
	}

	/**
	 * 需要标记的金额单元格字段名
	 *
	 * @param entryName 表体标识
	 * @return 字段名集合
	 */
	public Set<String> linkAmountCellNames(final String entryName) {
		// Returning an empty set, as here, makes markEditCells return at once for the entry, so no
		// cell is marked unless a subclass overrides this.
		return Sets.newHashSet();
	}

	/**
	 * Builds the filters that find adjustment records for one cell. The five base filters are org,
	 * period start, period end, entrytype and itemnumber. The branches are tested in order, so
	 * hbfnszt 0 wins over declaration 2, which wins over the entry-type rules. Example: entrytype
	 * quick, ruleid 12, taxorg 34 adds ruleid in (12, 0) and taxorg in (34, 0) to the base five.
	 */
	private QFilter[] createFilter(final Map<String, Object> customParams) {
		// An empty map yields an empty filter array instead of reaching the parseLong calls below.
		if (CollectionUtils.isEmpty(customParams)) {
			return new QFilter[0];
		}
		QFilter[] filters = null;
		Object orgid = customParams.get(ORGID);
		// orgid must be a numeric String; any other type fails the cast, and non-numeric text
		// throws NumberFormatException.
		QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
		Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
		QFilter startFilter = new QFilter("skssqq", "=", skssqq);
		Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
		QFilter endFilter = new QFilter("skssqz", "=", skssqz);
		String itemnumber = (String) customParams.get("itemnumber");
		// Matches either the item number itself or the same number followed by an underscore.
		QFilter itemnumberFilter = new QFilter("itemnumber", "=", itemnumber).or(new QFilter("itemnumber", "=", itemnumber + "_"));
		String entrytype = (String) customParams.get("entrytype");
		QFilter entrytypeFilter = new QFilter("entrytype", "=", entrytype);
		// 合併非主体汇总
		if ("0".equals(customParams.get("hbfnszt"))) {
			// orgList must hold the Long tax org ids for the in-filter; the declaration 2 branch
			// reads the same key.
			List<Long> independOrgList = (List<Long>) customParams.get("orgList");
			QFilter taxorgFilter = new QFilter("taxorg", "in", independOrgList);
			filters = new QFilter[] { orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter,
					taxorgFilter };
		} else if ("2".equals(customParams.get("declaration"))) {
			List<Long> zjgFtzzList = (List<Long>) customParams.get("orgList");
			QFilter taxorgFilter = new QFilter("taxorg", "in", zjgFtzzList);
			filters = new QFilter[] { orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter,
					taxorgFilter };
		}
		// 按规则自动计算应纳税所得额 根据规则、税款所属期间、主体取数
		else if (ENTRYTYPE.contains(customParams.get("entrytype"))
				|| YJ_YHXM.contains(customParams.get("entrytype"))
				|| ("yjother".equals(customParams.get("entrytype")) && "true".equals(customParams.get("isByRule")))
				) {
			String ruleid = (String) customParams.get("ruleid");
			// Records saved with rule id 0 or tax org 0 are matched alongside the given ones;
			// ruleid and taxorg must both be present and numeric, or parsing fails.
			QFilter ruleidFilter = new QFilter("ruleid", "in", new long[] { Long.parseLong(ruleid), 0L });
			Object taxorg = customParams.get("taxorg");
			QFilter taxorgFilter = new QFilter("taxorg", "in", new long[]{Long.parseLong(taxorg.toString()), 0L});
			filters = new QFilter[] { orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter,
					ruleidFilter, taxorgFilter };
		} else if (Lists.newArrayList("xswsgcpsr",
				"xswsgcpzwgcpqrxssr",
				"xswwgcpyjmle",
				"zhdxswwgcpyjmle",
				"xswsgcpsr_mll",
				"xswsgcpzwgcpqrxssr_mll")
				.contains(customParams.get("entrytype"))) {
			// These listed entry types add only the rule filter, rule id or 0, with no tax org
			// filter.
			String ruleid = (String) customParams.get("ruleid");
			QFilter ruleidFilter = new QFilter("ruleid", "in", new long[]{Long.parseLong(ruleid), 0L});
			filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter, ruleidFilter};
		} else {
			// Any other case uses just the five base filters.
			filters = new QFilter[] { orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter };
		}
		return filters;
	}

	/**
	 * 生成查询条件： itemnumber itemname isaddcell skssqq， skssqz, entrytype, org, templatetype entryendate
	 *
	 * @param row    The row
	 * @param column The name of column
	 * @return param
	 */
	public Map<String, Object> createParams(final DynamicObject row, final String column) {
		// Returning null, as here, makes markEditCells skip every cell; an override returns the
		// map createFilter reads, with keys such as orgid, skssqq, skssqz, entrytype and
		// itemnumber.
		return null;
	}

	/**
	 * Shades each cell of a linked column that has at least one adjustment record, running one
	 * query per cell that is not skipped, so cost grows with rows times linked columns.
	 */
	protected void markEditCells(final String entryName, final String adjustRecordNumber) {
		if (StringUtil.isBlank(entryName) || StringUtil.isBlank(adjustRecordNumber)) {
			return;
		}
		Set<String> columns = linkAmountCellNames(entryName);
		if (columns.isEmpty()) {
			return;
		}

		DynamicObjectCollection entryentity = getModel().getEntryEntity(entryName);
		for (int rowIndex = 0; rowIndex < entryentity.size(); rowIndex++) {
			DynamicObject row = entryentity.get(rowIndex);
			// A null row ends the marking of the whole entry, not just that row.
			if (row == null) {
				return;
			}

			for (String column : columns) {
				Map<String, Object> params = null;
				Object cell = row.get(column);
				// Cells that are null, whose text starts with the <nolink> marker, or for which
				// createParams gives null are left unshaded; the assignment inside the condition
				// runs only when the first two tests pass.
				if (cell == null || cell.toString().startsWith("<nolink>")
						|| (params = createParams(row, column)) == null) {
					continue;
				}
				// Only the entrytype field is selected, since the result serves just to test
				// whether any matching record exists.
				DynamicObjectCollection editRowList = QueryServiceHelper.query(adjustRecordNumber, "entrytype",
						createFilter(params));
				if (!CollectionUtils.isEmpty(editRowList)) {
					setBackColorForCell(entryName, rowIndex, column);
				}
			}
		}
	}

	/**
	 * 标记单元格
	 *
	 * @param entryName The entry name
	 * @param rowIndex  Index of row
	 * @param column    The field name of cell
	 */
	private void setBackColorForCell(final String entryName, final int rowIndex, final String column) {
		// getControl must return an EntryGrid for this entry name, or the cast throws; each call
		// styles a single cell.
		EntryGrid entryGrid = (EntryGrid) getView().getControl(entryName);
		CellStyle cellStyle = new CellStyle();
		cellStyle.setRow(rowIndex);
		cellStyle.setFieldKey(column);
		cellStyle.setBackColor("#DCFAE4");
		entryGrid.setCellStyle(Collections.singletonList(cellStyle));
	}


	/**
	 * Yields true when no declaration record exists for the org and period, and otherwise only
	 * when its bill status is A.
	 */
	private Boolean sbbDeclareStatusEnable(final String orgid, final String startDate, final String endDate,
			final String templatetype) {
		// Template qysdsnb_dg selects the qysdsnb form type; any other template, null included,
		// selects qysdsjb.
		String type = "qysdsnb_dg".equals(templatetype) ? "qysdsnb" : "qysdsjb";
		DynamicObject dyo = YbnsrService.queryYbnsr(orgid, type, startDate, endDate, null);
		if (dyo != null) {
			return "A".equals(dyo.getString("billstatus"));
		}
		return Boolean.TRUE;
	}

	/**
	 * 草稿状态
	 *
	 * @param orgId
	 * @param startdate
	 * @param enddate
	 * @param draftpurpose
	 * @param templatetype
	 * @return
	 */
	private Boolean draftStatusEnable(final String orgId, final String startdate, final String enddate,
            final String draftpurpose, final String templatetype) {
		// Uses the same template mapping as the declaration check but with the draft_ types, and
		// the draft lookup is also keyed by draftpurpose.
		String type = "qysdsnb_dg".equals(templatetype) ? "draft_qysdsnb" : "draft_qysdsjb";
		DynamicObject object = StatusUtils.queryOne(type, orgId, startdate, enddate, draftpurpose);
		if (object != null) {
			return "A".equals(object.getString("billstatus"));
		}
		return Boolean.TRUE;
	}

	/**
	 * 调用明细表累计金额，并加上调整明细金额
	 *
	 * @param customParams customParams 组织及税款所属期间
	 * @param columnType   columnType 输出金额列类型
	 * @param entrytype    entrytype 摊销标记 entrytype
	 * @param rowType      rowType 行类型
	 * @param itemnumber   itemnumber 优惠项目 itemnumber
	 * @param ruleId       ruleId 优惠规则id
	 * @param detailEntity detailEntity 明细表标识
	 * @return
	 */
	protected BigDecimal getCellAmount(final Map<String, Object> customParams, final String columnType,
			final String entrytype, final String rowType, final String itemnumber, final Long ruleId, final String detailEntity) {
		// Both loads below share one filter list, so detail and adjustment rows match on the same
		// org, period, entry type and optional rule and item. Example: detail amounts 10.005 and 5
		// give 15.005, and an adjustment of -0.003 gives 15.002, which rounds half up to 15.00.
		// With no rows at all, the result is 0.00.
		Object orgid = customParams.get(ORGID);
		QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
		Date skssqq = DateUtils.stringToDate2((String) customParams.get(SKSSQQ));
		QFilter startFilter = new QFilter("skssqq", "=", skssqq);
		Date skssqz = DateUtils.stringToDate2((String) customParams.get(SKSSQZ));
		QFilter endFilter = new QFilter("skssqz", "=", skssqz);
		QFilter entrytypeFilter = new QFilter("entrytype", "=", entrytype);
		List<QFilter> filters = Lists.newArrayList(orgFilter, startFilter, endFilter, entrytypeFilter);
		// A null ruleId or itemnumber leaves that filter out, widening the match to every rule or
		// item.
		Optional.ofNullable(ruleId).ifPresent(r->filters.add(new QFilter("ruleid", "=", r)));
		Optional.ofNullable(itemnumber).ifPresent(r-> filters.add(new QFilter("itemnumber", "=", itemnumber).or(new QFilter("itemnumber", "=", itemnumber + "_"))));

		DynamicObject[] deductTzDetails = BusinessDataServiceHelper.load(detailEntity,
				"amount,fetchamount",
				filters.toArray(new QFilter[0]));
		BigDecimal amount = Arrays.stream(deductTzDetails)
				.map(s -> s.getBigDecimal("amount"))
				.reduce(BigDecimal.ZERO, BigDecimal::add);

		// Adjustment rows come from tccit_adjust_detail under exactly the same filters as the
		// detail rows.
		DynamicObject[] adjustDetails = BusinessDataServiceHelper.load(
				"tccit_adjust_detail",
				"ruleid,entrytype,adjustamount,totalamount",
				filters.toArray(new QFilter[0]));
		BigDecimal adjustamount = Arrays.stream(adjustDetails)
				.map(s -> s.getBigDecimal("adjustamount"))
				.reduce(BigDecimal.ZERO, BigDecimal::add);

			// Rounding to two places happens only after both sums are added.
			return amount.add(adjustamount).setScale(2, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Sums only the detail table's amount under the same filters as getCellAmount, without
	 * rounding, so the scale follows the stored values; with no rows it returns BigDecimal.ZERO.
	 */
	protected BigDecimal getCellAmountOnlyDetail(final Map<String, Object> customParams, final String columnType,
									 final String entrytype, final String rowType, final String itemnumber, final Long ruleId, final String detailEntity) {
		Object orgid = customParams.get(ORGID);
		QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
		Date skssqq = DateUtils.stringToDate2((String) customParams.get(SKSSQQ));
		QFilter startFilter = new QFilter("skssqq", "=", skssqq);
		Date skssqz = DateUtils.stringToDate2((String) customParams.get(SKSSQZ));
		QFilter endFilter = new QFilter("skssqz", "=", skssqz);
		QFilter entrytypeFilter = new QFilter("entrytype", "=", entrytype);
		List<QFilter> filters = Lists.newArrayList(orgFilter, startFilter, endFilter, entrytypeFilter);
		Optional.ofNullable(ruleId).ifPresent(r->filters.add(new QFilter("ruleid", "=", r)));
		Optional.ofNullable(itemnumber).ifPresent(r-> filters.add(new QFilter("itemnumber", "=", itemnumber).or(new QFilter("itemnumber", "=", itemnumber + "_"))));

		DynamicObject[] deductTzDetails = BusinessDataServiceHelper.load(detailEntity,
				"amount,fetchamount",
				filters.toArray(new QFilter[0]));
		BigDecimal amount = Arrays.stream(deductTzDetails)
				.map(s -> s.getBigDecimal("amount"))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
		return amount;
	}

	/**
	 * 获取节点的依赖关系，前台利用拓扑结构解决依赖问题
	 *
	 * @return 节点名称：[依赖的节点]
	 */
	public Map<String, List<String>> getNodeDependentOn() {
		// The default empty map means the node depends on no other node; subclasses override it to
		// list, per node name, the nodes it depends on.
		return new HashMap<String, List<String>>(16) {
		};
	}

}
