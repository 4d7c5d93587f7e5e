/*
 * Builds, saves and displays per-rule asset depreciation summary rows for one organisation and tax
 * period, under the sheet names "B105046" and "B105046-1". calc deletes the period's stored rows
 * for a sheet and keeps only asset rules whose item id is in that sheet's id set. It fetches each
 * amount from the detail entity, derives one difference column and saves the result.
 * afterCreateNewData runs calc when canReCalc allows it, then reads the saved rows back into the
 * grid: as a tree with group rows for "B105046", flat for any other sheet, and always with a
 * closing total row. Hyperlink clicks and createParams write a column-dependent entry type and the
 * rule id into the form's shared custom-params map, which the detail dialog then receives.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * Acts as an engine (calcSummery, deleteData, link cells) and as the grid's hyperlink listener.
 * All view reads go through the custom params of the current form.
 */
public class ZczjtxFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer{

	public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
	public static final String ITEM_NO = "itemno";
	public static final String RULEID = "ruleid";
	public static final String ITEM_NAME = "itemname";
	public static final String ITEM_TYPE = "itemtype";
	public static final String ORGID = "orgid";
	public static final String SKSSQQ = "skssqq";
	public static final String SKSSQZ = "skssqz";
	private static final String ZCLX = "zclx";
	private static final String JSZJTXLX = "jszjtxlx";
	private static final String KJZCYZ = "zczzyz";
	private static final String BNKJZJTX = "bnzjtxzzje";
	private static final String LJKJZJTX = "ljzjtxzzje";
	private static final String JSJC = "zcjsjc";
	private static final String BNSWJZTX = "bnsszjtxze";
	private static final String LJSWZJTX = "ljsszjtxje";
	private static final String NSTZ = "nstz";
	private static final String XSJSZJZCDZCASS = "bnxsjszc";// B105046-1
	private static final String JSZJTXTJE = "jszjtxtxtje";// B105046-1
	private static final String BNJSZJTXJE = "bnjszjtxje";// B105046-1
	private static final String LJJSZJTXJE = "ljjszjtxje";// B105046-1
	private static final String SHEETNAME = "sheetname";
	private static final String TREEENTRY_ENTITY = "entryentity";
	/**
	 * Item primary keys accepted for "B105046-1" rules; calc compares each rule's item getPkValue
	 * against this set.
	 */
	private static final LinkedHashSet<Long> JSZJTXLX_NUMBER_ID = Sets.newLinkedHashSet(Lists.newArrayList(
			/*固定资产*/
			/*加速折旧：*/1047847042044562432L, 1047847042044562433L,
			1047847042044562434L, 1047847042044562435L,
			/*重要行业固定资产加速折旧：*/1047847042044562436L, 1047847042044562437L,
			1047847042044562438L, 1047847042044562439L,
			/*一次性扣除：*/1077499487422929920L, 1077499487422929921L,
			1077499487422929922L, 1077499487422929923L,1077499487422929924L,
			/*放弃加速折旧：*/1387672323133332480L, 1387672323133332481L,
			1387672323133332482L, 1387672323133332483L,
			/*无形资产：*/1635569381629077504L, 1635569381629077505L,
			/*长期待摊费用：*/
			/*固定资产的大修理支出：*/1635570807944215552L,1635570807944215553L,
			1635570807944215554L, 1635570807944215555L,
			/*租入固定资产的改建支出：*/1635570807944215556L, 1635570807944215557L,
			/*开办费：*/1635570807944215558L, 1635570807944215559L));

	// 10大分类
	private static final LinkedHashSet<Long> ZCLX_NUMBER_ID = Sets.newLinkedHashSet(Lists.newArrayList(
			/*固定资产(机器设备)：*/1047826637544131584L,
			/*固定资产（器具）：*/1047830549621804032L,
			/*生产性生物资产：*/1047831307624811520L,
			/*长期待摊费用：*/1047831592359332864L,
			/*无形资产(外购的软件)：*/1047832511733992448L,/*无形资产(外购的软件)：*/1047832511733992449L,
			/*无形资产(企业购入的商标权、专利权等，专项用于研发活动的仪器和设备)：*/1047833159166757888L,/*无形资产(企业购入的商标权、专利权等，专项用于研发活动的仪器和设备)：*/1047833159166757889L,
			/*无形资产(商标权、著作权、专利权等)：*/1047836115488377856L,/*无形资产(商标权、著作权、专利权等)：*/1047836115488377857L,/*无形资产(商标权、著作权、专利权等)：*/1047836115488377858L,/*无形资产(商标权、著作权、专利权等)：*/1047836115488377859L,/*无形资产(商标权、著作权、专利权等)：*/1047836115488377860L,/*无形资产(商标权、著作权、专利权等)：*/1047836115488377861L,/*无形资产(商标权、著作权、专利权等)：*/1047836115488377862L,/*无形资产(商标权、著作权、专利权等)：*/1047836115488377863L,
			/*油气勘探投资：*/1047844198574885888L,
			/*油气开发投资-累计折耗*/1047844862667426816L,/*油气开发投资-累计折耗*/1047844862667426817L,/*油气开发投资-累计折耗*/1047844862667426818L,/*油气开发投资-累计折耗*/1047844862667426819L,
			/*油气开发投资-直接投资*/1047845521374481408L,/*油气开发投资-直接投资*/1047845521374481409L));
	// 序号类型
	public final List<String> itemTypes=Lists.newArrayList("1","701020101","701020102","701020103","701020104","701020105",
			"701020106","2","701020201","701020202","3","701020301","701020302","701020303","701020304",
			"701020305","701020306","701020307","701020308","4","701020401","701020402","701020403","701020404","701020405",
			"5","701020501","6","701020502");
	/**
	 * Group keys. An itemTypes entry found here makes a header row instead of a child row.
	 */
	private final List<String> fixedRowList=Lists.newArrayList("1", "2", "3", "4", "5", "6");
	/**
	 * Localised label shown in each group header row, keyed by group key.
	 */
	private static final Map<String,String> fixedRowMap=new HashMap<>(16);
	/**
	 * Child item types per group key. They decide whether a group has any data and which rows feed
	 * the group's sums.
	 */
	private static final Map<String,List<String>> fixedRowItemMap=new HashMap<>(16);
	static {
		fixedRowMap.put("1", ResManager.loadKDString("固定资产", "ZczjtxFormPlugin_1", "taxc-tccit", new Object[0]));
		fixedRowMap.put("2", ResManager.loadKDString("生产性生物", "ZczjtxFormPlugin_2", "taxc-tccit", new Object[0]));
		fixedRowMap.put("3", ResManager.loadKDString("无形资产", "ZczjtxFormPlugin_3", "taxc-tccit", new Object[0]));
		fixedRowMap.put("4", ResManager.loadKDString("长期待摊费", "ZczjtxFormPlugin_4", "taxc-tccit", new Object[0]));
		fixedRowMap.put("5", ResManager.loadKDString("油气勘探投", "ZczjtxFormPlugin_5", "taxc-tccit", new Object[0]));
		fixedRowMap.put("6", ResManager.loadKDString("油气开发投", "ZczjtxFormPlugin_6", "taxc-tccit", new Object[0]));
		fixedRowItemMap.put("1",Lists.newArrayList("701020101","701020102","701020103","701020104","701020105","701020106"));
		fixedRowItemMap.put("2",Lists.newArrayList("701020201","701020202"));
		fixedRowItemMap.put("3",Lists.newArrayList("701020301","701020302","701020303","701020304","701020305","701020306","701020307","701020308"));
		fixedRowItemMap.put("4",Lists.newArrayList("701020401","701020402","701020403","701020404","701020405"));
		fixedRowItemMap.put("5",Lists.newArrayList("701020501"));
		fixedRowItemMap.put("6",Lists.newArrayList("701020502"));
	}

	/**
	 * Registers this plugin for hyperlink clicks on the entry grid, so clicks reach
	 * hyperLinkClick.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = this.getControl(TREEENTRY_ENTITY);
		entryGrid.addHyperClickListener(this);
	}

	/*
	 * 仅展示所有有过清算记录的规则明细
	 */
	private void initData() {
		// orgid and the two dates arrive as strings and are parsed here; a missing orgid makes
		// parseLong throw.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Long orgid = Long.parseLong((String)customParams.get("orgid"));
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		String sheetname= (String) customParams.get("sheetname");
		QFilter orgFilter = new QFilter("orgid", "=", orgid);
		QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
		QFilter sheetFilter = new QFilter("sheetname", "=", sheetname);
		String selectFields = "itemno, itemname, itemtype, "+
				"zczzyz, bnzjtxzzje, ljzjtxzzje, zcjsjc, "+
				"bnsszjtxze,ljsszjtxje,nstz,"+//B105046
				"bnxsjszc,bnjszjtxje,ljjszjtxje,jszjtxtxtje,"+//B105046-1
				"orgid, skssqq, skssqz,ruleid,sheetname";//公共字段
		// Rows come back sorted by itemno, and both fill methods keep that order.
		DynamicObjectCollection query = QueryServiceHelper.query("tccit_zczjtx_summary",
				selectFields, new QFilter[] { orgFilter, dateFilter, sheetFilter },"itemno");
		// When nothing was saved for this period and sheet, the method returns before beginInit,
		// so the grid keeps its current rows and gets no total row.
		if (CollectionUtils.isEmpty(query)) {
			return;
		}
		IDataModel model = this.getModel();
		// beginInit is paired with the endInit call inside whichever fill method runs below.
		model.beginInit();
		this.getModel().deleteEntryData(TREEENTRY_ENTITY);
		DynamicObjectCollection treeEntryEntity = this.getModel().getEntryEntity(TREEENTRY_ENTITY);
		DynamicObjectType dynamicObjectType = treeEntryEntity.getDynamicObjectType();
		// Only "B105046" gets the grouped tree; any other sheet name uses the flat layout.
		if("B105046".equals(sheetname)){
			initTreeData(query, model, dynamicObjectType);
		}else{
			initData(model, query, dynamicObjectType);
		}

	}

	/**
	 * Walks itemTypes in order and adds a header row for each group that has data, followed by
	 * that group's child rows. It then adds the total row and collapses the header rows.
	 */
	private void initTreeData(DynamicObjectCollection query, IDataModel model, DynamicObjectType dynamicObjectType) {
		// Holds the id of the latest header row, which every following child row takes as its pid.
		long pid=0L;
		int itemno=1;
		int parentItemno=0;
		List<Integer> parentItemnoList =new ArrayList<>();
		for(String itemType:itemTypes){
			if(fixedRowList.contains(itemType)){
				DynamicObject keyObject = new DynamicObject(dynamicObjectType);
				// A group whose child types match none of the queried rows is skipped entirely,
				// and its number is not used.
				Optional<DynamicObject> isPresentObj=query.stream()
						.filter(e -> fixedRowItemMap.get(itemType).contains(e.getString(ITEM_TYPE)))
						.findFirst();
				if(!isPresentObj.isPresent()){
					continue;
				}
				int index = this.getModel().createNewEntryRow(TREEENTRY_ENTITY, keyObject);
				// Header rows use the numeric group key as id with pid 0; child rows use their own
				// item type as id, so the tree links children to headers through pid.
				keyObject.set("id", Long.parseLong(itemType));
				keyObject.set("pid", 0L);
				pid= Long.parseLong(itemType);
				parentItemno++;
				appendFixedRow(query, model, index, itemType, String.valueOf(parentItemno));
				// Stores the grid row index, not the displayed number; the collapse call below
				// works on row indexes.
				parentItemnoList.add(index);
				// Child numbering restarts for each group.
				itemno = 1;
			}else{
				// All saved rows with exactly this item type, in query order; several rules may
				// share one type.
				List<DynamicObject> objects =query.stream().filter(e->itemType.equals(e.getString(ITEM_TYPE))).collect(Collectors.toList());
				if(CollectionUtils.isEmpty(objects)){
					continue;
				}
				for(DynamicObject dynamicObject:objects) {
					DynamicObject keyObject = new DynamicObject(dynamicObjectType);
					int index = this.getModel().createNewEntryRow(TREEENTRY_ENTITY, keyObject);
					keyObject.set("id", Long.parseLong(itemType));
					keyObject.set("pid", pid);
					// Example: the first kept group gets "1" with children "1-1" and "1-2". The
					// next kept group gets "2" and its first child gets "2-1".
					model.setValue(ITEM_NO, (parentItemno) + "-" + (itemno), index);
					model.setValue(RULEID, dynamicObject.getLong(RULEID), index);
					model.setValue(ITEM_NAME, dynamicObject.getString(ITEM_NAME), index);
					model.setValue(ZCLX, dynamicObject.getString(ITEM_TYPE), index);
					model.setValue(BNSWJZTX, formatData(dynamicObject.getBigDecimal(BNSWJZTX)), index);
					model.setValue(LJSWZJTX, formatData(dynamicObject.getBigDecimal(LJSWZJTX)), index);
					model.setValue(NSTZ, formatData(dynamicObject.getBigDecimal(NSTZ)), index);
					// Hides the columns used only by the other sheet; it repeats for each row with
					// the same effect.
					this.getView().setVisible(false,JSZJTXLX,XSJSZJZCDZCASS,JSZJTXTJE);
					model.setValue(KJZCYZ, formatData(dynamicObject.getBigDecimal(KJZCYZ)), index);
					model.setValue(BNKJZJTX, formatData(dynamicObject.getBigDecimal(BNKJZJTX)), index);
					model.setValue(LJKJZJTX, formatData(dynamicObject.getBigDecimal(LJKJZJTX)), index);
					model.setValue(JSJC, formatData(dynamicObject.getBigDecimal(JSJC)), index);
					itemno++;
				}
			}
		}
		model.endInit();
		// The total row number is one past the last group: three kept groups give a total row
		// numbered 4.
		appendCountRow(query, model, model.createNewEntryRow(TREEENTRY_ENTITY),parentItemno);
		this.getView().updateView(TREEENTRY_ENTITY);
		TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRY_ENTITY);
		// Turns off full collapse, then collapses only the header rows whose indexes were recorded
		// above.
		treeEntryGrid.setCollapse(false);
		treeEntryGrid.collapse(parentItemnoList.stream().mapToInt(Integer::intValue).toArray());
	}

	/**
	 * Flat layout. Each saved row becomes one grid row showing its stored itemno, followed by a
	 * total row.
	 */
	private void initData(IDataModel model, DynamicObjectCollection query, DynamicObjectType dynamicObjectType) {
		for (DynamicObject dynamicObject : query) {
			DynamicObject keyObject = new DynamicObject(dynamicObjectType);
			int rowIndex = this.getModel().createNewEntryRow(TREEENTRY_ENTITY, keyObject);
			model.setValue(ITEM_NO, dynamicObject.getString(ITEM_NO), rowIndex);
			model.setValue(RULEID, dynamicObject.getLong(RULEID), rowIndex);
			model.setValue(ITEM_NAME, dynamicObject.getString(ITEM_NAME), rowIndex);
			// The item type goes into the JSZJTXLX column here, while the tree layout puts it in
			// ZCLX.
			model.setValue(JSZJTXLX, dynamicObject.getString(ITEM_TYPE), rowIndex);
			//B105046-1 场景下该两列展示加速折旧金额
			model.setValue(BNSWJZTX, formatData(dynamicObject.getBigDecimal(BNJSZJTXJE)), rowIndex);
			model.setValue(XSJSZJZCDZCASS, formatData(dynamicObject.getBigDecimal(XSJSZJZCDZCASS)), rowIndex);
			model.setValue(JSZJTXTJE, formatData(dynamicObject.getBigDecimal(JSZJTXTJE)), rowIndex);
			// Like BNSWJZTX above, the LJSWZJTX column shows the accumulated accelerated amount on
			// this sheet.
			model.setValue(LJSWZJTX, formatData(dynamicObject.getBigDecimal(LJJSZJTXJE)), rowIndex);
			this.getView().setVisible(false,ZCLX,NSTZ);
			model.setValue(KJZCYZ, formatData(dynamicObject.getBigDecimal(KJZCYZ)), rowIndex);
			model.setValue(BNKJZJTX, formatData(dynamicObject.getBigDecimal(BNKJZJTX)), rowIndex);
			model.setValue(LJKJZJTX, formatData(dynamicObject.getBigDecimal(LJKJZJTX)), rowIndex);
			model.setValue(JSJC, formatData(dynamicObject.getBigDecimal(JSJC)), rowIndex);
		}
		model.endInit();
		// The total row is numbered query.size()+1; with five saved rows numbered 1 to 5 by calc,
		// the total row is 6.
		appendCountRow(query, model, model.createNewEntryRow(TREEENTRY_ENTITY),query.size());
		this.getView().updateView(TREEENTRY_ENTITY);
	}

	/**
	 * Fills a group header row with sums over only the saved rows whose item type belongs to the
	 * given group. query is non-empty here, since initData returns early on an empty result.
	 */
	private void appendFixedRow(DynamicObjectCollection query, IDataModel model, int rowIndex, String itemType, String itemno) {
		model.setValue(ITEM_NO, itemno, rowIndex);
		model.setValue(RULEID, 0L, rowIndex);
		model.setValue(ITEM_NAME, fixedRowMap.get(itemType), rowIndex);
		// The sheet is read from the first saved row; all rows in one query share the same
		// sheetname filter.
		if("B105046".equals(query.get(0).getString(SHEETNAME))){
			model.setValue(ZCLX,"*" , rowIndex);
			// Summed cells get the "<nolink>" prefix before the formatted amount, which sets them
			// apart from the plain amounts on child rows; NSTZ and JSZJTXTJE get no prefix.
			model.setValue(BNSWJZTX, "<nolink>"+formatData(getSum(query, BNSWJZTX,fixedRowItemMap.get(itemType))), rowIndex);
			model.setValue(LJSWZJTX, "<nolink>"+formatData(getSum(query, LJSWZJTX,fixedRowItemMap.get(itemType))), rowIndex);
			model.setValue(NSTZ, formatData(getSum(query, NSTZ,fixedRowItemMap.get(itemType))), rowIndex);
		}else{
			model.setValue(JSZJTXLX, "*", rowIndex);
			model.setValue(XSJSZJZCDZCASS, "<nolink>"+formatData(getSum(query, XSJSZJZCDZCASS,fixedRowItemMap.get(itemType))), rowIndex);
			model.setValue(JSZJTXTJE, formatData(getSum(query, JSZJTXTJE,fixedRowItemMap.get(itemType))), rowIndex);
			model.setValue(BNSWJZTX, "<nolink>"+formatData(getSum(query, BNJSZJTXJE,fixedRowItemMap.get(itemType))), rowIndex);
			model.setValue(LJSWZJTX, "<nolink>"+formatData(getSum(query, LJJSZJTXJE,fixedRowItemMap.get(itemType))), rowIndex);
		}
		model.setValue(KJZCYZ, "<nolink>"+formatData(getSum(query, KJZCYZ,fixedRowItemMap.get(itemType))), rowIndex);
		model.setValue(BNKJZJTX, "<nolink>"+formatData(getSum(query, BNKJZJTX,fixedRowItemMap.get(itemType))), rowIndex);
		model.setValue(LJKJZJTX, "<nolink>"+formatData(getSum(query, LJKJZJTX,fixedRowItemMap.get(itemType))), rowIndex);
		model.setValue(JSJC, "<nolink>"+formatData(getSum(query, JSJC,fixedRowItemMap.get(itemType))), rowIndex);
	}

	/**
	 * Fills the closing "合计" row with sums over every saved row. The column choice per sheet
	 * matches appendFixedRow.
	 */
	private void appendCountRow(DynamicObjectCollection query, IDataModel model, int rowIndex,int parentItemno) {
		// The incoming value is the last used number, so the total row takes the next one.
		parentItemno++;
		model.setValue(ITEM_NO, parentItemno, rowIndex);
		model.setValue(RULEID,0L, rowIndex);
		model.setValue(ITEM_NAME, ResManager.loadKDString("合计", "ZczjtxFormPlugin_0", "taxc-tccit", new Object[0]), rowIndex);
		if("B105046".equals(query.get(0).getString(SHEETNAME))){
			model.setValue(ZCLX,"*" , rowIndex);
			model.setValue(BNSWJZTX, "<nolink>"+formatData(getSum(query, BNSWJZTX)), rowIndex);
			model.setValue(LJSWZJTX, "<nolink>"+formatData(getSum(query, LJSWZJTX)), rowIndex);
			model.setValue(NSTZ, formatData(getSum(query, NSTZ)), rowIndex);
		}else{
			model.setValue(JSZJTXLX, "*", rowIndex);
			model.setValue(XSJSZJZCDZCASS, "<nolink>"+formatData(getSum(query, XSJSZJZCDZCASS)), rowIndex);
			model.setValue(JSZJTXTJE, formatData(getSum(query, JSZJTXTJE)), rowIndex);
			model.setValue(BNSWJZTX, "<nolink>"+formatData(getSum(query, BNJSZJTXJE)), rowIndex);
			model.setValue(LJSWZJTX, "<nolink>"+formatData(getSum(query, LJJSZJTXJE)), rowIndex);
		}
		model.setValue(KJZCYZ, "<nolink>"+formatData(getSum(query, KJZCYZ)), rowIndex);
		model.setValue(BNKJZJTX, "<nolink>"+formatData(getSum(query, BNKJZJTX)), rowIndex);
		model.setValue(LJKJZJTX, "<nolink>"+formatData(getSum(query, LJKJZJTX)), rowIndex);
		model.setValue(JSJC, "<nolink>"+formatData(getSum(query, JSJC)), rowIndex);
	}

	/**
	 * Adds the named column over all rows, starting from zero; an empty collection gives 0.
	 */
	private BigDecimal getSum(DynamicObjectCollection query, String name) {
		return query.stream().map(s -> s.getBigDecimal(name))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
	}
	/**
	 * Same sum, but limited to rows whose item type is in itemList. Example: group "2" adds only
	 * rows typed 701020201 or 701020202.
	 */
	private BigDecimal getSum(DynamicObjectCollection query, String name,List<String> itemList) {
		return query.stream()
				.filter(e->itemList.contains(e.getString(ITEM_TYPE)))
				.map(s -> s.getBigDecimal(name))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	/**
	 * Rounds half-up to two places before display formatting: 1234.565 becomes "1234.57", which is
	 * then passed to DataFormat.formatMicrometer.
	 */
	private String formatData(final BigDecimal data) {
		final String text = data.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
		return DataFormat.formatMicrometer(text);
	}

	/**
	 * Rebuilds and saves the summary rows for the sheet named in customParams, and returns them.
	 * It returns null when the policy check fails.
	 */
	public DynamicObjectCollection calc(Map<String, Object> customParams) {
		Long orgid = Long.parseLong((String) customParams.get("orgid"));
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		String sheetname=(String) customParams.get(SHEETNAME);
		// The delete runs before the policy check, so a failing policy still leaves the period
		// with no saved rows for this sheet.
		clearCurrentPeriod(orgid, skssqq, skssqz,sheetname);
		
		Object policy = customParams.get("policy");
		//有政策权限才允许执行
		if (policy != null && !((DynamicObject) policy).getBoolean("asset1"))  {
			return null;
		}

		DynamicObjectCollection sum = new DynamicObjectCollection(); // 清算结果
		List<String> orglist =(List<String>)customParams.get("orglist");
		// orglist holds ids as strings, and each must parse as a long.
		List<DynamicObject> sellRuleListTotal = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), RuleTypeEnum.ASSETS);
		List<DynamicObject> sellRuleList = new ArrayList<>();
		//根据场景分类筛选规则
		if("B105046".equals(sheetname)){
			sellRuleList = sellRuleListTotal.stream().filter(p -> {
				if(p.get("item") != null && ZCLX_NUMBER_ID.contains(p.getDynamicObject("item").getPkValue())){
					return true;
				}
				return false;
			}).collect(Collectors.toList());
		}else if("B105046-1".equals(sheetname)){
			sellRuleList = sellRuleListTotal.stream().filter(p -> {
				if(p.get("item") != null && JSZJTXLX_NUMBER_ID.contains(p.getDynamicObject("item").getPkValue())){
					return true;
				}
				return false;
			}).collect(Collectors.toList());
		}
		
		// itemno is assigned 1, 2, 3 … in rule order. The flat layout shows these numbers, and its
		// total row relies on them.
		int index = 0;
		for (DynamicObject rule : sellRuleList) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_zczjtx_summary");
			index++;
			dynamicObject.set(ITEM_NO, index);
			dynamicObject.set(ITEM_NAME, rule.getString("name"));
			dynamicObject.set(RULEID, rule.getLong("id"));
			dynamicObject.set(ITEM_TYPE, rule.getDynamicObject("item").getString("number"));
			dynamicObject.set(SHEETNAME, sheetname);
			// Each amount is looked up per rule through getAmount against the detail entity, with
			// the column key used as the entry type.
			dynamicObject.set(KJZCYZ, getAmount(customParams, KJZCYZ, rule.getString("id")));
			BigDecimal bnkjzjtx = getAmount(customParams, BNKJZJTX, rule.getString("id"));
			dynamicObject.set(BNKJZJTX, bnkjzjtx);
			dynamicObject.set(LJKJZJTX, getAmount(customParams, LJKJZJTX, rule.getString("id")));
			dynamicObject.set(JSJC, getAmount(customParams, JSJC, rule.getString("id")));
			if("B105046".equals(sheetname)){
				BigDecimal bnswjztx = getAmount(customParams, BNSWJZTX, rule.getString("id"));
				dynamicObject.set(BNSWJZTX, bnswjztx);
				dynamicObject.set(LJSWZJTX, getAmount(customParams, LJSWZJTX, rule.getString("id")));
				// Tax adjustment is book minus tax depreciation for the year, rounded to 2 places:
				// 1000.456 - 800 gives 200.46.
				dynamicObject.set(NSTZ, bnkjzjtx.subtract(bnswjztx).setScale(2,BigDecimal.ROUND_HALF_UP));
			}else{
				BigDecimal bnjszjtxje = getAmount(customParams, BNJSZJTXJE, rule.getString("id"));
				dynamicObject.set(BNJSZJTXJE, bnjszjtxje);
				// The accelerated amount is also stored in BNSWJZTX, so cells using that column,
				// such as linkAmountCellNames and hyperlinks, show it on this sheet.
				dynamicObject.set(BNSWJZTX, bnjszjtxje);
				dynamicObject.set(LJJSZJTXJE, getAmount(customParams, LJJSZJTXJE, rule.getString("id")));
				BigDecimal xsjszjzcdzcass = getAmount(customParams, XSJSZJZCDZCASS, rule.getString("id"));
				dynamicObject.set(XSJSZJZCDZCASS, xsjszjzcdzcass);
				// Difference between this year's accelerated amount and the XSJSZJZCDZCASS amount:
				// 500 - 120.005 gives 379.99 with half-up rounding.
				dynamicObject.set(JSZJTXTJE, bnjszjtxje.subtract(xsjszjzcdzcass).setScale(2,BigDecimal.ROUND_HALF_UP));
			}
			dynamicObject.set(ORGID, orgid);
			dynamicObject.set(SKSSQQ, skssqq);
			dynamicObject.set(SKSSQZ, skssqz);
			sum.add(dynamicObject);
		}
		// All rows are saved in one call.
		SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));

		return sum;
	}

	/**
	 * Deletes the stored summary rows matching organisation, exact period start and end, and sheet
	 * name.
	 */
	private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz, String sheetname) {
		QFilter orgFilter = new QFilter("orgid", "=", orgid);
		QFilter sheetFilter = new QFilter("sheetname", "=", sheetname);
		QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
		DeleteServiceHelper.delete("tccit_zczjtx_summary", new QFilter[] { orgFilter, dateFilter,sheetFilter });
	}

	/**
	 * The form refreshes its policy data, recalculates if allowed, and then always displays
	 * whatever is saved for the period.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Runs before canReCalc and calc, which read the same customParams map, including the
		// "policy" entry that calc checks.
		OpenDraftService.getPolicyCustomer(customParams);
		if (canReCalc(customParams)) {
			calc(customParams);
		}
		initData();
	}

	// 获取金额
	private BigDecimal getAmount(Map<String, Object> customParams, String entrytype, String ruleid) {
		// Only the entry type and rule id vary; the other getCellAmount arguments stay null, and
		// the lookup always uses the "tccit_zczjtx_detail" entity.
		return getCellAmount(customParams, null, entrytype, null, null, Long.valueOf(ruleid), "tccit_zczjtx_detail");
	}

	/**
	 * Opens the detail dialog for the clicked cell. It writes the entry type, rule id and entity
	 * name into the form's own custom-params map, which is then passed on.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		String key = ((Control) evt.getSource()).getKey();
		EntryGrid itemsEntity = this.getControl(key);
		// The rule id is read as a string; header and total rows carry a rule id of 0.
		String ruleid = String.valueOf(itemsEntity.getModel().getValue("ruleid"));
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String sheetname= (String) customParams.get(SHEETNAME);
		String fieldName = evt.getFieldName();
		customParams.put("entrytype", fieldName);
		// On "B105046-1" the two shared columns hold accelerated amounts, so their entry type is
		// switched to the accelerated keys. Any other column keeps its own field name.
		if(sheetname.equals("B105046-1")){
			if(BNSWJZTX.equals(fieldName)){
				customParams.put("entrytype", "bnjszjtxje");
			}else if(LJSWZJTX.equals(fieldName)){
				customParams.put("entrytype", "ljjszjtxje");
			}
		}
		customParams.put("ruleid", ruleid);
		// itemnumber is set to the rule id, the same value as ruleid.
		customParams.put("itemnumber", ruleid);
		customParams.put("entryname", "tccit_zczjtx_detail");
		showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
	}

	/**
	 * Opens the given form modally in add-new status, carrying the given params.
	 */
	private void showForm(Map<String, Object> customParams, String formId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(OperationStatus.ADDNEW);
		parameter.setCustomParams(customParams);
		this.getView().showForm(parameter);
	}

	@Override
	public void calcSummery(Map<String, Object> customParams) {
		ArrayList<String> sheetnames = Lists.newArrayList("B105046","B105046-1");
		for(String sheetname:sheetnames){
			customParams.put(SHEETNAME, sheetname);
			calc(customParams);
		}
		
	}

	@Override
	public void deleteData(EngineModel model) {
		ArrayList<String> sheetnames = Lists.newArrayList("B105046","B105046-1");
		for(String sheetname:sheetnames){
			Long orgid = Long.parseLong(model.getOrgId());
			Date skssqq = DateUtils.stringToDate(model.getStartDate());
			Date skssqz = DateUtils.stringToDate(model.getEndDate());
			clearCurrentPeriod(orgid, skssqq, skssqz,sheetname);
		}
	}

	@Override
	public Set<String> linkAmountCellNames(String entryName) {
		return Sets.newHashSet(KJZCYZ,BNKJZJTX,LJKJZJTX,JSJC,BNSWJZTX,XSJSZJZCDZCASS,JSZJTXTJE,LJSWZJTX);
	}

	@Override
	public Map<String, Object> createParams(DynamicObject row, String column) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String ruleid = row.getString("ruleid");
		customParams.put("entryname", "tccit_zczjtx_detail");
		customParams.put("entrytype", getEntryType(customParams, column));
		customParams.put("columnType", column);
		customParams.put("ruleid", ruleid);
		customParams.put("itemnumber", ruleid);
		return customParams;
	}

	/**
	 * Returns the column key as the entry type, except on "B105046-1", where BNSWJZTX and LJSWZJTX
	 * map to the accelerated keys. It also writes that value into the map, and createParams then
	 * writes it again.
	 */
	private String getEntryType(Map<String, Object> customParams, String column) {
		String entrytype=column;
		String sheetname= (String) customParams.get(SHEETNAME);
		if(sheetname.equals("B105046-1")){
			if(BNSWJZTX.equals(column)){
				customParams.put("entrytype", "bnjszjtxje");
				entrytype="bnjszjtxje";
			}else if(LJSWZJTX.equals(column)){
				customParams.put("entrytype", "ljjszjtxje");
				entrytype="ljjszjtxje";
			}
		}
		return entrytype;
	}

}
