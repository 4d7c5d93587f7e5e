/*
 * Runs a dialog that shows, for one declaration item, the amounts fetched per tax organisation and
 * rule as cards, lets the user adjust them, and saves the adjustments. On creation it reads the
 * caller's custom parameters, decides whether amounts are editable from the draft and declaration
 * form status, loads saved adjustment details and change records, groups the fetched detail rows
 * into cards by tax org and rule, and appends a manual-adjustment card last. Clicking a card fills
 * a list with that card's fetch rows, and a hyperlink in that list opens a data-details page.
 * Editing a card keeps its adjustment and total in step and refreshes the grand total. Saving
 * validates the total, writes change records, replaces the saved details, recalculates dependent
 * annual engine nodes and hands control back to the parent view. Editability is held in ENABLE and
 * copied into the page cache under "enable" so that save can read it again.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FieldTip;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.helper.TzDialogValidHelper;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.datadetails.DataDetailsOpenUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.engine.YearAccEngine;
import kd.taxc.tccit.business.graph.BuilderYearEngineGraphService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.business.policy.YearPolicyService;
import kd.taxc.tccit.common.enums.NssbDraftTypeEnum;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.enums.SjjtDraftTypeEnum;
import kd.taxc.tccit.common.utils.DraftEntityUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Registered in registerListener as row-click listener on the card entry and hyperlink listener on
 * the detail list grid. The entity numbers for adjustment details and adjustment records come from
 * getDraftTypeObjectVo, so the same dialog serves different draft types.
 */
public class DeductTZDetailFormPlugin extends AbstractFormPlugin implements RowClickEventListener, IDraftTypeObserver,HyperLinkClickListener {

    private static Log logger = LogFactory.getLog(DeductTZDetailFormPlugin.class);

    /**
     * Entry types that isNoRullItem treats as having no fetch rules; for them only the manual card
     * is built, and its amount comes from the caller's original amount.
     */
    private final Set<String> NORULELIST = Sets.newHashSet("ywzdf_sr", "ggxcf_sr", "xwqyyhdg_quarter1",
            "xwqyyhdg_quarter2", "xwqyyhdg_quarter3", "xwqyyhdg_quarter4",
            "dksszbj_jtbl", "dksszbj_dksszbjye", "dksszbj_dksszbj", "dksszbj_nstzje",
            "kxssl", "yqxsyfzjxccpdclbf", "xekc_6a",
            "xekc_6b", "xekc_6c");
    /**
     * Item numbers that isNoRullItem treats as rule-less, except when the detail entity is
     * tccit_yj_profits_accdet or tccit_yj_profits_acc_sjjt.
     */
    private final Set<String> NORULENUMBER = Sets.newHashSet("001","001_01", "001_03", "001_04", "001_05",
            "002", "002_01", "002_02","003");


    /**
     * Detail entity names whose fetched rows loadDetailData looks up by rule id; rows of other
     * entities are filtered by item number instead.
     */
    private final Set<String> BY_RULES = YearAccEngine.getByRules();
    // detail entities whose adjusted total must not be negative
    private final Set<String> CAN_NOT_NEGATIVE = Sets.newHashSet(
            "tccit_dg_b105019_det",
            "tccit_dg_b105020_det",
            "tccit_dg_b105021_det",
            "tccit_beforetax_detail",
            "tccit_dg_b105038_det",
            "tccit_dg_a100000_7_det",
            "tccit_branch_share_detail",
            "tccit_recoup_deficit"
    );

    private static final String ORGID = "orgid";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String RULEID = "ruleid";
    private static final String ITEMNUMBER = "itemnumber";
    private static final String ENTRYENTITY_CARD = "entryentitycard";
    private static final String ENTRYENTITY_LIST = "entryentitylist";
    /**
     * When the caller passes this key, save returns the custom parameters with the grand total to
     * the parent instead of refreshing the parent view.
     */
    public static final String CLOSECALLBACK_KEY = "closecallback";
    /**
     * Field holding the grand total over all cards; save also uses it as the key under which that
     * total goes back to the parent.
     */
    public static final String TOTAL_RESULT_KEY = "adjustsumamount";

    /**
     * Two right-side panels; showRightFlex hides both and then shows at most one of them,
     * according to the righttype parameter.
     */
    private static final String WSJTS = "entryentity1";
    private static final String QSMS = "flexpanelap2";

    /**
     * Depreciation-kind entry types. Their cards take itemname from the rule's depreciatetype, and
     * their details are loaded, deleted and saved per tax org.
     */
    private static final String[] ENTRYTYPES = new String[]{"depreciate","origin","normal","quick"};
    private final List<String> ENTRYTYPE = new ArrayList<String>(Arrays.asList(ENTRYTYPES));
    /**
     * Preferential entry types that, like ENTRYTYPE, filter details by tax org and rule, and
     * delete them by tax org.
     */
    private final List<String> YJ_YHXM = Lists.newArrayList("nontaxincome", "treducedincome", "incredincome", "incredpresent","adddeduction");

    /**
     * Flag keys written into the parent's custom parameters on save: the save was confirmed, and
     * whether the draft may be recalculated, which takes the current ENABLE value.
     */
    public static final String IS_CONFIRM_SAVE = "isConfirmSave";
    public static final String CAN_CALC_DRAFT = "canCalcDraft";

    // whether the amounts may be edited
    private boolean ENABLE = true;
    // annual declaration template type
    private static final String TEMPLATETYPE = "qysdsnb";

    /**
     * Shared graph of annual engine nodes; after a save it yields the nodes that depend on the
     * parent form's plugin so they can be recalculated.
     */
    private static final BuilderYearEngineGraphService builderYearEngineGraphService  = BuilderYearEngineGraphService.getInstance();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Card clicks are routed to entryRowClick and list hyperlink clicks to hyperLinkClick;
        // without these listeners the detail list would not follow the selected card.
        CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
        entryentitycard.addRowClickListener(this);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_LIST);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Order matters: showRightFlex first hides the right panels, and setEnable must run before
        // any card is built, because each card reads ENABLE to lock or unlock its adjustamount and
        // totalamount.
        showRightFlex();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        setTip(customParams);
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        setEnable(customParams);
        String itemnumber = (String)customParams.get(ITEMNUMBER);
        String entrytype = (String)customParams.get("entrytype");
        String entryname = (String)customParams.get("entryname");
        // If the flags are absent, 110 rules are taken as missing and rules as existing, so only
        // an explicit false for existsRules marks the item as rule-less.
        Boolean isExists110Rules = (Boolean) customParams.getOrDefault("isExists110Rules", Boolean.FALSE);
        Boolean existsRules = (Boolean) customParams.getOrDefault("existsRules", Boolean.TRUE);
        String selectPrope = "taxorg,ruleid,entrytype,adjustamount,totalamount,titlename,adjustexplain,itemnumber";
        // Saved adjustment details are loaded once here and reused for every card's adjustment,
        // total and explanation, and again for the manual card.
        DynamicObject[] adjustDetails = getAdjustData(customParams, draftTypeObjectVo.getAdjustDetail().getNumber(), selectPrope);
        // Change records come from a separate entity and fill the record list whatever kind of
        // item this is.
        doSetAdjustList(customParams, draftTypeObjectVo);
        // items without rules only get the manual adjustment card
        if (isNoRullItem(entrytype, itemnumber, entryname, isExists110Rules, existsRules)) {
            this.appendCard(customParams,entrytype,itemnumber, adjustDetails,null,entryname);
            return;
        }
        DynamicObject[] genericObjects = loadDetailData(customParams, entryname);
        // When no fetched rows match, the dialog shows only the manual card and the detail list
        // stays empty.
        if(genericObjects.length==0){
            this.appendCard(customParams,entrytype,itemnumber, adjustDetails,null,entryname);
            return;
        }
        // One card per tax org and rule: the key joins taxorg_id and ruleid_id with '_', e.g. 101
        // and 202 give "101_202", which is split back into the two ids further down. groupingBy
        // collects into a HashMap, so card order follows the map's iteration order; the sort only
        // orders rows within each group.
        Map<String, List<DynamicObject>> map = Arrays.stream(genericObjects)
                .sorted(Comparator.comparing(d -> d.getLong("taxorg_id")))
                .collect(Collectors.groupingBy(s ->
                        s.getString("taxorg_id") + "_" + s.getString("ruleid_id")));

        // Cards are filled between beginInit and endInit, and updateView then refreshes the card
        // entry once after all rows are set.
        this.getModel().beginInit();
        for(Map.Entry<String, List<DynamicObject>> entry: map.entrySet()){
            int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
            // All rows of a group share tax org and rule, so the first row stands for the whole
            // card.
            String entrytype1 = entry.getValue().get(0).getString("entrytype");
            DynamicObject rule = entry.getValue().get(0).getDynamicObject(RULEID);
            // A group whose rows carry no rule still gets a card row, but only its enable flags
            // are set.
            if(null != rule){
                // Reloads the rule by id and entity type so that its name and item references can
                // be read below.
                rule = BusinessDataServiceHelper.loadSingleFromCache(rule.getLong("id"), rule.getDataEntityType().getName());
                this.getModel().setValue(RULEID, rule.getLong("id"), rowIndex);
                this.getModel().setValue("entrytype", entrytype1, rowIndex);
                DynamicObject taxorg = entry.getValue().get(0).getDynamicObject("taxorg");
                this.getModel().setValue("taxorg", taxorg, rowIndex);
                this.getModel().setValue("titlename", rule.getString("name"), rowIndex);

                // itemname source, in order: depreciation entry types use the rule's
                // depreciatetype; otherwise a rule type that has standingbooks uses it, then
                // itemchoicename, and any other rule uses item.
                if(ENTRYTYPE.contains(entrytype1)){
                    this.getModel().setValue("itemname", rule.getDynamicObject("depreciatetype").getString("name"), rowIndex);
                }else if (rule.getDynamicObjectType().getProperties().containsKey("standingbooks")) {
                    this.getModel().setValue("itemname", rule.getDynamicObject("standingbooks").getString("name"), rowIndex);
                } else if (rule.getDynamicObjectType().getProperties().containsKey("itemchoicename")) {
                    this.getModel().setValue("itemname", rule.getDynamicObject("itemchoicename").getString("name"), rowIndex);
                } else {
                    this.getModel().setValue("itemname", rule.getDynamicObject("item").getString("name"), rowIndex);
                }
                this.getModel().setValue("itemnumber", itemnumber, rowIndex);
                // amount sums this group's fetched rows for the rule and tax org; adjustment and
                // explanation come from the saved detail with the same tax org, rule and dialog
                // entry type; total is amount plus adjustment, or just amount in no-adjust mode.
                this.getModel().setValue("amount", this.getAmount(taxorg, rule, entry.getValue()), rowIndex);
                this.getModel().setValue("adjustamount", this.getAdjustamount(taxorg, rule.getLong("id"), entrytype, adjustDetails), rowIndex);
                this.getModel().setValue("totalamount", this.getTotalamount(taxorg, rule, entrytype, adjustDetails, entry.getValue()), rowIndex);
                this.getModel().setValue("cardadjustexplain", this.getAdjustExplain(taxorg, rule.getLong("id"), entrytype, adjustDetails), rowIndex);
            }
            // Editability is applied per card row, so cards created later need the same two calls.
            this.getView().setEnable(ENABLE,rowIndex,"adjustamount");
            this.getView().setEnable(ENABLE,rowIndex,"totalamount");

        }


        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY_CARD);
        // The manual card is appended after the rule cards; entryRowClick relies on it being the
        // last card.
        this.appendCard(customParams,entrytype,itemnumber,adjustDetails,genericObjects,entryname);

        // show the fetch details of the first card
        Map.Entry<String, List<DynamicObject>> first = map.entrySet().stream().findFirst().get();
        this.clearEntry(ENTRYENTITY_LIST);
        String taxorgid = first.getKey().split("_")[0];
        String ruleid = first.getKey().split("_")[1];
        this.setEntryentitylist(Long.valueOf(taxorgid), Long.valueOf(ruleid), entrytype,entryname);
        // Runs last because in no-adjust mode it loops over the card rows that now exist.
        setVisible(customParams);
    }

    /**
     * Whether the dialog is opened without adjustment.
     * @return
     */
    private boolean isNoAdjustType(){
        return "1".equals(this.getView().getFormShowParameter().getCustomParam("noadjusttype"));
    }

    private void setVisible(Map<String, Object> customParams) {
        // In no-adjust mode the confirm buttons, sum fields and record list are hidden, and on
        // every card the adjustment panels are hidden and the total is locked.
        if ("1".equals(customParams.get("noadjusttype"))) {
            this.getView().setVisible(Boolean.FALSE, "btncancel", "btnok");
            this.getView().setVisible(Boolean.FALSE, "sumamount", "labelap");
            this.getView().setVisible(Boolean.FALSE, "record");
            CardEntry entry = this.getControl(ENTRYENTITY_CARD);
            int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY_CARD);
            for (int i = 0; i < rowCount; i++) {
                entry.setChildVisible(Boolean.FALSE, i, "cardentryflexpanelap111", "cardentryflexpanelap1");
                entry.setChildEnable(Boolean.FALSE, i, "totalamount");
            }
        }
    }

    private void setTip(Map<String, Object> customParams) {
        // tip names a Label control and tipContent holds its text; both must be non-blank,
        // otherwise no tip is added.
        String tip = (String) customParams.get("tip");
        String tipContent = (String) customParams.get("tipContent");
        if (StringUtil.isNotBlank(tip) && StringUtil.isNotBlank(tipContent)) {
            Label control1 = this.getControl(tip);
            Tips tips = new Tips();
            tips.setContent(new LocaleString(tipContent));
            tips.setType("text");
            control1.addTips(tips);
        }
    }

    /**
     * Fills the adjustment record list.
     * @param customParams
     */
    private void doSetAdjustList(Map<String, Object> customParams, DraftTypeObjectVo draftTypeObjectVo) {
        String selectPrope = "adjusttype,itemname,taxorg,preadjust,postadjust,adjustexplain,creator,createtime";
        // Records are read from the draft type's adjustment record entity with the same filters
        // used for details, and each one becomes a row of "entryentity" in load order.
        DynamicObject[] adjustDetails = getAdjustData(customParams, draftTypeObjectVo.getAdjustRecord().getNumber(), selectPrope);
        if (adjustDetails == null || adjustDetails.length == 0) {
            return;
        }
        for (DynamicObject adjustDetail : adjustDetails) {
            int rowIndex = getModel().createNewEntryRow("entryentity");
            getModel().setValue("adjusttype", adjustDetail.get("adjusttype"), rowIndex);
            getModel().setValue("title", adjustDetail.get("itemname"), rowIndex);
            getModel().setValue("orgname", adjustDetail.get("taxorg"), rowIndex);
            getModel().setValue("preadjust", adjustDetail.get("preadjust"), rowIndex);
            getModel().setValue("postadjust", adjustDetail.get("postadjust"), rowIndex);
            getModel().setValue("adjustexplain", adjustDetail.get("adjustexplain"), rowIndex);
            // creator is set by its id, taken from the loaded record's creator_id.
            getModel().setValue("creator", adjustDetail.get("creator_id"), rowIndex);
            getModel().setValue("createtime", adjustDetail.get("createtime"), rowIndex);
        }
    }

    // decides whether the amounts are editable from the draft and declaration status
    private void setEnable(Map<String, Object> customParams){
        // When the caller asks for the not-editable tip, the tip is shown and editing is disabled.
        if(Boolean.parseBoolean(String.valueOf(customParams.get("showNotEditableTips")))){
            ENABLE = false;
            this.getView().getPageCache().put("enable", String.valueOf(ENABLE));
            this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u7ec4\u7ec7\u6570\u636e\u5df2\u63d0\u4ea4/\u5ba1\u6838\uff0c\u4e0d\u652f\u6301\u4fee\u6539\u3002", "DeductTZDetailFormPlugin_8", "taxc-tccit", new Object[0]));
           return;
        }
        // draftpurpose defaults to "nssb". For "sjjt" the declaration form check is skipped and
        // counts as editable; only the draft status is then checked.
        String draftpurpose = (String)customParams.getOrDefault("draftpurpose", "nssb");
        String orgid = (String) customParams.get("orgid");
        String startDate = (String)customParams.get("skssqq");
        String endDate = (String)customParams.get("skssqz");
        List<Object> orgList = (List<Object>) customParams.get("orgList");
        // A non-empty orgList overrides orgid: its first element is used for both status queries.
        if(orgList != null && orgList.size() > 0){
            orgid = orgList.get(0).toString();
        }

        Boolean sbbDeclareStatus = "sjjt".equals(draftpurpose) ? Boolean.TRUE : sbbDeclareStatusEnable(orgid,startDate,endDate);
        Boolean billStatus = draftStatusEnable(orgid, startDate, endDate, draftpurpose);
        // Editable only when both checks pass; e.g. a draft still in status "A" but a declaration
        // form in another status gives false. The result goes into the page cache so save can read
        // it again.
        ENABLE = sbbDeclareStatus && billStatus;
        this.getView().getPageCache().put("enable", String.valueOf(ENABLE));
        // The draft message takes priority and returns, so at most one notification is shown.
        if(!billStatus){
            this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u5e95\u7a3f\u5df2\u7ecf\u63d0\u4ea4\u6216\u5ba1\u6838\uff0c\u4e0d\u5141\u8bb8\u4fee\u6539\u6570\u636e\u3002", "DeductTZDetailFormPlugin_11", "taxc-tccit", new Object[0]));
            return;
        }
        if("nssb".equals(draftpurpose) && !sbbDeclareStatus){
            this.getView().showTipNotification(ResManager.loadKDString("\u5bf9\u5e94\u7684\u7533\u62a5\u8868\u5df2\u7ecf\u63d0\u4ea4\u6216\u5ba1\u6838\uff0c\u4e0d\u5141\u8bb8\u4fee\u6539\u6570\u636e\u3002", "DeductTZDetailFormPlugin_1", "taxc-tccit", new Object[0]));
        }
    }

    /**
     * Whether the declaration form is still editable.
     * @param orgid org id
     * @param skssqq period start
     * @param skssqz period end
     * @return
     */
    private Boolean sbbDeclareStatusEnable(String orgid, String skssqq, String skssqz) {
        // Annual dialogs query template "qysdsnb"; otherwise every "n" is replaced by "j", giving
        // "qysdsjb". The form is editable only while its billstatus is "A", and a missing form
        // counts as editable.
        DynamicObject dyo = YbnsrService.queryYbnsr(orgid, isDeclareByYear() ? TEMPLATETYPE : TEMPLATETYPE.replace("n", "j"), skssqq, skssqz, null);

        if (dyo != null) {
            return "A".equals(dyo.getString("billstatus"));
        }
        return Boolean.TRUE;
    }


    /**
     * Whether the draft is still editable.
     * @param orgId org id
     * @param startdate period start
     * @param enddate period end
     * @param draftpurpose draft purpose
     * @return Boolean
     */
    private Boolean draftStatusEnable(String orgId, String startdate, String enddate, String draftpurpose) {
        // The draft template is the same name prefixed with "draft_", e.g. "draft_qysdsnb" or
        // "draft_qysdsjb"; a missing draft counts as editable.
        String templatetype = isDeclareByYear() ? "draft_"+TEMPLATETYPE :"draft_" + TEMPLATETYPE.replace("n", "j");
        DynamicObject obj = StatusUtils.queryOne(templatetype, orgId, startdate, enddate, draftpurpose);
        if (obj != null) {
            return "A".equals(obj.getString("billstatus"));
        }
        return Boolean.TRUE;
    }

    /**
     * Whether the dialog belongs to the annual declaration.
     */
    private Boolean isDeclareByYear() {
        // Walks up two views and reads the grandparent's show parameter; the dialog is annual when
        // that parameter's parent form id is "tccit_mainpage". If the parent, grandparent or its
        // parameter is absent, the dialog is treated as annual.
        Optional<FormShowParameter> optional = Optional.ofNullable(getView().getParentView()).
                map(s -> s.getParentView()).map(s -> s.getFormShowParameter());
        if (optional.isPresent()) {
            return "tccit_mainpage".equals(optional.get().getParentFormId());
        }
        return Boolean.TRUE;
    }

    /**
     * Shows the right-hand panel chosen by righttype.
     */
    private void showRightFlex(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String righttype = (String)customParams.get("righttype");
        // Both right panels start hidden. "1" shows WSJTS and hides the detail list; "2" shows
        // QSMS, hides the list and copies qsy, sjlx and jslj from the parameters; any other value,
        // or none, leaves both hidden and the list as it was.
        this.getView().setVisible(Boolean.FALSE, new String[]{WSJTS,QSMS});
        if(righttype!=null){
            switch(righttype){
                case "1":
                    this.getView().setVisible(Boolean.TRUE, new String[]{WSJTS});
                    this.getView().setVisible(Boolean.FALSE, new String[]{ENTRYENTITY_LIST,QSMS});
                    break;
                case "2":
                    this.getView().setVisible(Boolean.TRUE, new String[]{QSMS});
                    this.getView().setVisible(Boolean.FALSE, new String[]{ENTRYENTITY_LIST,WSJTS});
                    getModel().setValue("qsy", customParams.get("qsy"));
                    getModel().setValue("sjlx", customParams.get("sjlx"));
                    getModel().setValue("jslj", customParams.get("jslj"));
                    break;
                default:
                    break;
            }
        }
        this.getView().updateView("flexpanelap4");
    }

    // loads adjustment data by entrytype, org, period and itemnumber
    private DynamicObject[] getAdjustData(Map<String, Object> customParams, String entryname, String selectPrope){
        QFilter[] filters = null;

        Object orgid = customParams.get(ORGID);
        // orgid must be a numeric string; Long.parseLong throws NumberFormatException on null or
        // non-numeric text.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String)orgid));
        Date skssqq = DateUtils.stringToDate((String)customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter(SKSSQQ, "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String)customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter(SKSSQZ, "=", skssqz);
        String itemnumber = (String)customParams.get(ITEMNUMBER);
        // Matches both the rule cards' item number and the manual card's, which has '_' appended,
        // e.g. "001" and "001_".
        QFilter itemnumberFilter = new QFilter(ITEMNUMBER, "=", itemnumber).or(new QFilter(ITEMNUMBER, "=", itemnumber + "_"));

        String entrytype = (String)customParams.get("entrytype");
        QFilter entrytypeFilter = new QFilter("entrytype", "=", entrytype);
        // The first matching case wins. hbfnszt "0" or declaration "2" restrict taxorg to orgList.
        // Depreciation and preferential types, and yjother by rule, accept rule id and tax org
        // equal to the given value or 0, so rows saved with rule 0 or tax org 0 are found as well.
        if("0".equals(customParams.get("hbfnszt"))){
            List<Long> independOrgList = (List<Long>) customParams.get("orgList");
            QFilter taxorgFilter = new QFilter("taxorg", "in", independOrgList);
            filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter, taxorgFilter};

        }else if("2".equals(customParams.get("declaration"))){
            List<Long> zjgFtzzList = (List<Long>) customParams.get("orgList");
            QFilter taxorgFilter = new QFilter("taxorg", "in", zjgFtzzList);
            filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter, taxorgFilter};

        }else if(ENTRYTYPE.contains(customParams.get("entrytype")) || YJ_YHXM.contains(customParams.get("entrytype")) || ("yjother".equals(customParams.get("entrytype")) && "true".equals(customParams.get("isByRule")))){
            // ruleid and taxorg must be present and numeric in this case, or parsing throws.
            String ruleid = (String)customParams.get("ruleid");
            QFilter ruleidFilter = new QFilter("ruleid", "in", new long[]{Long.parseLong(ruleid), 0});
            Object taxorg = customParams.get("taxorg");
            QFilter taxorgFilter = new QFilter("taxorg", "in", new long[]{Long.parseLong(taxorg.toString()), 0});
            filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter,ruleidFilter,taxorgFilter};

        }else if(Lists.newArrayList("xswsgcpsr","xswsgcpzwgcpqrxssr","xswwgcpyjmle","zhdxswwgcpyjmle","xswsgcpsr_mll","xswsgcpzwgcpqrxssr_mll").contains(customParams.get("entrytype"))){
            String ruleid = (String)customParams.get("ruleid");
            QFilter ruleidFilter = new QFilter("ruleid", "in", new long[]{Long.parseLong(ruleid), 0});
            filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter, ruleidFilter};

        }else{
            filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter};
        }
        return BusinessDataServiceHelper.load(entryname, selectPrope, filters);
    }

    private DynamicObject[] loadDetailData(Map<String, Object> customParams, String entryname){
        String selectProperties = "taxorg,taxaccountserialno,skssqq,table,amountfield,datadirection,amount,fetchamount,filtercondition,ruleid,entrytype";
        String entrytype = (String)customParams.get("entrytype");
        QFilter entrytypeFilter = new QFilter("entrytype", "=", entrytype);
        Object orgid = customParams.get(ORGID);
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String)orgid));
        List<Object> orgList = (List<Object>) customParams.get("orgList");
        // When orgList is given, the single org filter is replaced by an "in" filter over that
        // list.
        orgFilter = orgList == null ? orgFilter : new QFilter("org", "in", orgList);
        Date skssqq = DateUtils.stringToDate((String)customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter(SKSSQQ, "=", skssqq);
        String itemnumber = (String)customParams.get(ITEMNUMBER);
        QFilter itemnumberFilter = new QFilter(ITEMNUMBER, "=", itemnumber).or(new QFilter(ITEMNUMBER, "=", itemnumber + "_"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter(SKSSQZ, "=", skssqz);

        String ruleid = (String)customParams.get(RULEID);
        String taxorg = (String)customParams.get("taxorg");
        // A blank taxorg parameter becomes 0, which matches rows saved without a tax org.
        QFilter taxorgFilter = new QFilter("taxorg", "=", StringUtils.isNotBlank(taxorg) ? Long.parseLong(taxorg) : 0);
        QFilter[] filters;

        // Entities outside BY_RULES, and items 30102, 30104 and 8010502 in any entity, are
        // filtered by item number; all other entities are filtered by rule id.
        if (!BY_RULES.contains(entryname) || "30102".equals(itemnumber) || "30104".equals(itemnumber) || "8010502".equals(itemnumber)) {
            // For item 002 of tccit_dg_a100000_1_det the fetched rows are read from item 110 and
            // "110_" instead; this ties in with the isExists110Rules check in isNoRullItem.
            if ("tccit_dg_a100000_1_det".equals(entryname) && "002".equals(itemnumber)) {
                itemnumberFilter = new QFilter(ITEMNUMBER, "in", Lists.newArrayList("110", "110_"));
            }
            filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter};
        } else {
            // A missing ruleid, or the literal text "null", becomes rule 0.
            QFilter ruleidFilter = new QFilter(RULEID, "=", Long.valueOf(!"null".equals(ruleid) && StringUtil.isNotEmpty(ruleid) ? ruleid : "0"));
            filters =  new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, ruleidFilter};
            // These entry types filter by the caller's tax org instead of the org or orgList.
            if(ENTRYTYPE.contains(entrytype) || YJ_YHXM.contains(entrytype) || ("yjother".equals(customParams.get("entrytype")) && "true".equals(customParams.get("isByRule")))){
                filters =  new QFilter[]{taxorgFilter, startFilter, endFilter, entrytypeFilter, ruleidFilter};
            }
        }
        // Detail entities of the draft-type enums also carry condition JSON, which hyperLinkClick
        // passes on to the data-details page.
        boolean isYj = isYj(entryname);
        if(isYj){
            selectProperties = selectProperties + ",conditionjson,advancedconfjson";
        }
        return BusinessDataServiceHelper.load(entryname, selectProperties, filters);
    }

    /**
     * Sum of amount plus adjustment over all cards.
     * @return
     */
    private Object calcAdjustsumamount() {
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        // Each card adds amount and adjustment, e.g. a rule card with 100 and 5 plus a manual card
        // with 0 and 20 gives 125. The manual card's amount is 0 unless the item is rule-less.
        BigDecimal totalamount = entryentitycard.stream()
                .map(s-> s.getBigDecimal("amount").add(s.getBigDecimal("adjustamount")))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return totalamount;
    }

    private void appendCard(Map<String, Object> customParams, String entrytype, String itemnumber, DynamicObject[] adjustDetails,DynamicObject[] genericObjects,String entryname){
        // without adjustment only the total is shown
        if ("1".equals(customParams.get("noadjusttype"))) {
            // In no-adjust mode no manual card is added, and the total is the sum of the rule
            // cards built so far.
            this.getModel().setValue(TOTAL_RESULT_KEY, calcAdjustsumamount());
            return;
        }
        // manual adjustment card
        String titleName = ResManager.loadKDString("\u624b\u5de5\u5f55\u5165\u8c03\u6574\u91d1\u989d", "DeductTZDetailFormPlugin_2", "taxc-tccit", new Object[0]);
        // The manual card is found in the saved details by its item number with "_" appended.
        Optional<DynamicObject> optional = Arrays.stream(adjustDetails).filter(s->(itemnumber + "_").equals(s.getString(ITEMNUMBER)) && s.getString("entrytype").equals(entrytype)).findFirst();
        DynamicObject dynamicObject = optional.isPresent() ? optional.get() : null;
        int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
        // ruleid may be absent or non-numeric; parseLong then throws, the error is logged, and the
        // card keeps rule 0.
        String ruleid = (String)customParams.get(RULEID);
        Boolean isExists110Rules = (Boolean) customParams.getOrDefault("isExists110Rules", Boolean.FALSE);
        Boolean existsRules = (Boolean) customParams.getOrDefault("existsRules", Boolean.TRUE);
        try {
            this.getModel().setValue(RULEID, Long.parseLong(ruleid), rowIndex);
        }catch (Exception e){
            logger.error("\u53d1\u751f\u5f02\u5e38",e);
            this.getModel().setValue(RULEID, 0L, rowIndex);
        }
        this.getModel().setValue("entrytype", entrytype, rowIndex);
        this.getModel().setValue("titlename", titleName, rowIndex);
        // The '_' suffix marks this card as manual; it matches the lookup above and the itemnumber
        // filters used for loading and deleting.
        this.getModel().setValue("itemnumber", itemnumber + "_", rowIndex);
        this.getModel().setValue("amount", 0, rowIndex);
        this.getModel().setValue("cardadjustexplain", dynamicObject != null ? dynamicObject.getString("adjustexplain") : "", rowIndex);
        this.getModel().setValue("totalamount", dynamicObject != null ? dynamicObject.getBigDecimal("totalamount") : BigDecimal.ZERO, rowIndex);
        this.getModel().setValue("adjustamount", dynamicObject != null ? dynamicObject.getBigDecimal("adjustamount") : BigDecimal.ZERO, rowIndex);

        // Preferential types, and yjother by rule, keep the caller's tax org on the manual card so
        // that it is saved and matched per tax org.
        if(YJ_YHXM.contains(entrytype) || "yjother".equals(customParams.get("entrytype")) && "true".equals(customParams.get("isByRule"))){
            this.getModel().setValue("taxorg", customParams.get("taxorg"), rowIndex);
        }
        // items without rules take their amount from the caller's original amount
        if(isNoRullItem(entrytype, itemnumber, entryname, isExists110Rules, existsRules)){
            BigDecimal originalTotalAmount = this.getOriginalTotalAmount(itemnumber);
            this.getModel().setValue("amount", originalTotalAmount, rowIndex);
            // When a saved manual detail exists, the total is the saved adjustment plus the
            // original amount. For example, 30 + 200 = 230. With no saved detail the total is the
            // original amount.
            this.getModel().setValue("totalamount", dynamicObject != null ? dynamicObject.getBigDecimal("adjustamount").add(originalTotalAmount) : originalTotalAmount, rowIndex);
            // sumamount shows the caller's original amount, not a sum of fetched rows.
            this.getModel().setValue("sumamount", originalTotalAmount);
            // With no saved manual detail the grand total is the original amount; otherwise it is
            // the card sum, which includes this card's amount and its saved adjustment.
            this.getModel().setValue(TOTAL_RESULT_KEY, dynamicObject == null ? originalTotalAmount : calcAdjustsumamount());
        }else if ("xswsgcpsr_mll".equals(entrytype) || "xswsgcpzwgcpqrxssr_mll".equals(entrytype)) {
            // ratio items keep the saved adjustment of the current rule
            if (adjustDetails.length > 0) {
                // Picks the saved detail whose ruleid text equals the ruleid parameter; its
                // totalamount is used directly for the card and the grand total, without adding
                // any fetched amount.
                Optional<DynamicObject> objectOptional = Arrays.stream(adjustDetails)
                        .filter(s -> StringUtil.equals(ruleid, s.getString("ruleid")) && s.getString("entrytype").equals(entrytype))
                        .findFirst();
                if (objectOptional.isPresent()) {
                    DynamicObject adjustDetail = objectOptional.get();
                    this.getModel().setValue("adjustamount", adjustDetail.getBigDecimal("adjustamount"), rowIndex);
                    this.getModel().setValue("totalamount", adjustDetail.getBigDecimal("totalamount"), rowIndex);
                    this.getModel().setValue(TOTAL_RESULT_KEY, adjustDetail.getBigDecimal("totalamount"));
                }
            }
        } else {
            // sumamount is the rounded sum of all fetched rows, while the grand total also
            // includes every card's adjustment.
            this.getModel().setValue("sumamount", calcSumAmount(genericObjects));
            this.getModel().setValue(TOTAL_RESULT_KEY, calcAdjustsumamount());
        }
        // Applies the same editability to the manual card as to the rule cards.
        this.getView().setEnable(ENABLE,rowIndex,"adjustamount");
        this.getView().setEnable(ENABLE,rowIndex,"totalamount");
    }



    /**
     * Whether the item has no fetch rules.
     *
     * @param entrytype
     * @param itemnumber
     * @param entryname
     * @param isExists110Rules
     * @param existsRules
     * @return
     */
    private boolean isNoRullItem(String entrytype, String itemnumber, String entryname, Boolean isExists110Rules, Boolean existsRules) {
        // Item 002 of tccit_dg_a100000_1_det depends only on whether 110 rules exist:
        // isExists110Rules false gives true.
        if ("002".equals(itemnumber) && "tccit_dg_a100000_1_det".equals(entryname)) {
            return !isExists110Rules;
        }

        // Otherwise an item is rule-less when its entry type is listed, when its item number is
        // listed and the entity is not one of the two yj profit entities, or when existsRules is
        // false. E.g. item "001" in tccit_yj_profits_accdet with existsRules true is not
        // rule-less.
        return NORULELIST.contains(entrytype)
                || (NORULENUMBER.contains(itemnumber)
                && !"tccit_yj_profits_accdet".equals(entryname) && !"tccit_yj_profits_acc_sjjt".equals(entryname))
                || !existsRules;
    }


    private BigDecimal getTotalamount(DynamicObject taxorg, DynamicObject rule, String entrytype, DynamicObject[] adjustDetails, List<DynamicObject> genericObjects){
        // Recomputes amount and adjustment from the same inputs the card fields use, so the total
        // equals amount plus adjustment, e.g. 100.00 + 5 = 105.00; in no-adjust mode the
        // adjustment is left out.
        BigDecimal adjustamount = this.getAdjustamount(taxorg, rule.getLong("id"), entrytype, adjustDetails);
        BigDecimal amount = this.getAmount(taxorg, rule, genericObjects);
        return isNoAdjustType()?amount:amount.add(adjustamount);
    }

    /**
     * Saved adjustment amount.
     * @param taxorg
     * @param ruleid
     * @param entrytype
     * @param adjustDetails
     * @return
     */
    private BigDecimal getAdjustamount(DynamicObject taxorg, Long ruleid, String entrytype, DynamicObject[] adjustDetails){
        // In no-adjust mode every card shows a zero adjustment, whatever was saved.
        if (isNoAdjustType()){
            return BigDecimal.ZERO;
        }
        // Uses the first saved detail with the same tax org id (0 when taxorg is null), rule id
        // and entry type; the Long ruleid is unboxed for the == comparison. Without a match the
        // adjustment is zero.
        Optional<DynamicObject> optional = Arrays.stream(adjustDetails).filter(s -> s.getLong("taxorg") == (taxorg != null ? taxorg.getLong("id") : 0)
                && s.getLong("ruleid") == ruleid && s.getString("entrytype").equals(entrytype)).findFirst();
        if(optional.isPresent()){
            return optional.get().getBigDecimal("adjustamount");
        }
        return BigDecimal.ZERO;
    }

    /**
     * Saved adjustment explanation.
     * @param taxorg
     * @param ruleid
     * @param entrytype
     * @param adjustDetails
     * @return
     */
    private String getAdjustExplain(DynamicObject taxorg, Long ruleid, String entrytype, DynamicObject[] adjustDetails){
        // Uses the same matching as getAdjustamount but returns null, not an empty string, when no
        // detail matches.
        Optional<DynamicObject> optional = Arrays.stream(adjustDetails).filter(s -> s.getLong("taxorg") == (taxorg != null ? taxorg.getLong("id") : 0)
                && s.getLong("ruleid") == ruleid && s.getString("entrytype").equals(entrytype)).findFirst();
        return optional.map(dynamicObject -> dynamicObject.getString("adjustexplain")).orElse(null);
    }
    /**
     * Sum of the fetched amounts.
     * @param genericObjects
     * @return
     */
    private BigDecimal calcSumAmount(DynamicObject[] genericObjects){
        // Null or empty input gives zero at scale 0; otherwise the sum is rounded half-up to 2
        // decimals, e.g. 1.005 + 2 = 3.005 gives 3.01.
        if(genericObjects==null || genericObjects.length==0){
            return BigDecimal.ZERO;
        }
        BigDecimal sum = Arrays.stream(genericObjects).map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return sum.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Original amount passed in by the caller.
     * @param rowtype
     * @return
     */
    private BigDecimal getOriginalTotalAmount(String rowtype){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Looks up the per-item key first, e.g. "originalamount_001", then the generic
        // "originalamount", and falls back to zero. The value's text must parse as a number, or
        // the BigDecimal constructor throws NumberFormatException.
        Object customParam = formShowParameter.getCustomParam("originalamount_"+rowtype);
        if(customParam!=null){
            return new BigDecimal(customParam.toString());
        }
        customParam = formShowParameter.getCustomParam("originalamount");
        if(customParam!=null){
            return new BigDecimal(customParam.toString());
        }
        return BigDecimal.ZERO;
    }

    private BigDecimal getAmount(DynamicObject taxorg, DynamicObject rule, List<DynamicObject> genericObjects){
        // Sums the amounts of rows whose rule id and taxorg_id match, with a null taxorg matching
        // 0, and rounds half-up to 2 places, e.g. 10.004 + 5.001 = 15.005 gives 15.01.
        BigDecimal sum = genericObjects.stream().filter(s -> s.getDynamicObject(RULEID).getLong("id") == rule.getLong("id")
                && s.getLong("taxorg_id") == (taxorg != null ? taxorg.getLong("id") : 0))
                .map(s -> s.getBigDecimal("amount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        return sum.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is handled; for card fields its row index is the edited
        // card's row.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();

        // keep adjustment and total of a card in step
        if ("adjustamount".equals(name) || "totalamount".equals(name) || "otheradjustamount".equals(name)) {
            if ("adjustamount".equals(name)) {
                // Editing the adjustment sets total = amount + adjustment, e.g. amount 100 and
                // adjustment 20 give 120. Editing the total sets adjustment = total - amount,
                // which gives back 20, so the two fields agree whichever one is edited.
                BigDecimal adjustamount = (BigDecimal)changeData.getNewValue();
                BigDecimal amount = (BigDecimal)this.getModel().getValue("amount", rowIndex);
                this.getModel().setValue("totalamount", adjustamount.add(amount), rowIndex);
            }
            if ("totalamount".equals(name)) {
                BigDecimal totalamount = (BigDecimal)changeData.getNewValue();
                BigDecimal amount = (BigDecimal)this.getModel().getValue("amount", rowIndex);
                this.getModel().setValue("adjustamount", totalamount.subtract(amount), rowIndex);
            }
            // Runs for otheradjustamount too, so the grand total is refreshed after any card
            // change.
            refreshAdjustSumAmount();
        } else if ("adjustsumamount".equals(name)) {
            // the caller may demand a non-negative integer total
            Boolean mustPositiveInteger = (Boolean) this.getView().getFormShowParameter()
                    .getCustomParam("mustPositiveInt");
            // Applies only when the caller sets mustPositiveInt. Fractional values such as 2.5 and
            // negatives such as -3 get an info tip on adjustamount with the caller's message; zero
            // and positive integers clear the tip as a success. None of these branches changes or
            // rejects the value.
            if (mustPositiveInteger != null && mustPositiveInteger) {
                String notPositiveIntMsg = (String) this.getView().getFormShowParameter()
                        .getCustomParam("notPositiveIntMsg");
                BigDecimal newValue = (BigDecimal) changeData.getNewValue();
                if (newValue.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) != 0) {
                    FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "adjustamount", notPositiveIntMsg);
                    this.getView().showFieldTip(tip);
                    this.getView().showTipNotification(notPositiveIntMsg);
                } else if (newValue.compareTo(BigDecimal.ZERO) < 0) {
                    FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "adjustamount", notPositiveIntMsg);
                    this.getView().showFieldTip(tip);
                    this.getView().showTipNotification(notPositiveIntMsg);
                } else {
                    FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "adjustamount", "");
                    tip.setSuccess(true);
                    this.getView().showFieldTip(tip);
                }
            }
        }
    }

    private void refreshAdjustSumAmount() {
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        // Same sum as calcAdjustsumamount, written directly into the grand-total field, which is
        // the field the mustPositiveInt check watches.
        BigDecimal adjustsumamount = entryentitycard.stream()
                .map(s -> s.getBigDecimal("amount").add(s.getBigDecimal("adjustamount")))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue(TOTAL_RESULT_KEY, adjustsumamount);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the "save" key of a Donothing operation is handled. The early returns below stop
        // the save by skipping all writes; args is never cancelled.
        if (args.getSource() instanceof Donothing) {
            if ("save".equals(((Donothing)args.getSource()).getOperateKey())) {
                // Restores ENABLE from the page cache, where setEnable stored it; a missing entry
                // counts as editable.
                ENABLE = !"false".equals(this.getView().getPageCache().get("enable"));
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                Object orgid = customParams.get(ORGID);
                Object taxorg = customParams.get("taxorg");
                String entrytype = (String)customParams.get("entrytype");
                String columnType = (String)customParams.get("columnType");
                String ruleid = (String)customParams.get(RULEID);
                String draftpurpose = (String)customParams.get("draftpurpose");
                Object skssqq = DateUtils.stringToDate((String)customParams.get(SKSSQQ));
                Object skssqz = DateUtils.stringToDate((String)customParams.get(SKSSQZ));
                Object entryname = customParams.get("entryname");
                // The statuses are checked again at save time with the same rules as setEnable,
                // because the draft or declaration form may have changed since the dialog opened.
                Boolean sbbDeclareStatus = "sjjt".equals(draftpurpose) ? Boolean.TRUE : sbbDeclareStatusEnable((String) orgid, (String) customParams.get(SKSSQQ), (String) customParams.get(SKSSQZ));
                Boolean billStatus = draftStatusEnable((String)orgid, (String)customParams.get(SKSSQQ), (String)customParams.get(SKSSQZ),draftpurpose);
                if (!billStatus) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u5e95\u7a3f\u5df2\u7ecf\u63d0\u4ea4\u6216\u5ba1\u6838\uff0c\u4e0d\u5141\u8bb8\u4fee\u6539\u6570\u636e\u3002", "DkynsdeTZDetailFormPlugin_2", "taxc-tccit", new Object[0]));
                    return;
                }
                if("nssb".equals(draftpurpose) && !sbbDeclareStatus){
                    this.getView().showTipNotification(ResManager.loadKDString("\u5bf9\u5e94\u7684\u7533\u62a5\u8868\u5df2\u7ecf\u63d0\u4ea4\u6216\u5ba1\u6838\uff0c\u4e0d\u5141\u8bb8\u4fee\u6539\u6570\u636e\u3002", "DkynsdeTZDetailFormPlugin_3", "taxc-tccit", new Object[0]));
                    return;
                }

                DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
                DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
                List<DynamicObject> datas = new ArrayList<>();
                // With no cards nothing is deleted or recorded, but the empty save, the node
                // recalculation and the return to the parent still run.
                if(!CollectionUtils.isEmpty(entryentitycard)) {
                    // The first card's item number drives the delete filter, which also matches
                    // that number with '_' appended.
                    String itemnumber = entryentitycard.get(0).getString(ITEMNUMBER);
                    BigDecimal adjustsumamount = (BigDecimal) this.getModel().getValue("adjustsumamount");

                    // The integer part may have at most 13 digits: the sign is removed and the
                    // text before '.' is counted, e.g. -12345678901234.50 has 14 digits and is
                    // refused.
                    if (String.valueOf(adjustsumamount).replace("-", "").split("\\.")[0].length() > 13) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("\u7ed3\u679c\u503c\u4e3a\uff1a%s ,\u6574\u6570\u4f4d\u4e0d\u5141\u8bb8\u8d85\u8fc713\u4f4d\u8bf7\u91cd\u65b0\u8c03\u6574\uff01", "DeductTZDetailFormPlugin_5", "taxc-tccit", new Object[0]),adjustsumamount));
                        return;
                    } else if (BigDecimal.ZERO.compareTo(adjustsumamount) > 0 && CAN_NOT_NEGATIVE.contains(entryname) && !Arrays.asList("income", "asset").contains(entrytype)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("\u8c03\u6574\u540e\u5408\u8ba1\u91d1\u989d\u4e0d\u53ef\u4e3a\u8d1f\u6570", "DeductTZDetailFormPlugin_6", "taxc-tccit", new Object[0]));
                        return;
                    } else if ("tccit_dg_a301010201_det".equals(entryname) && "peopleamount".equals(columnType) && adjustsumamount.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) != 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("\u8c03\u6574\u540e\u4eba\u6570\u5fc5\u987b\u4e3a\u6574\u6570", "DeductTZDetailFormPlugin_7", "taxc-tccit", new Object[0]));
                        return;
                    } else if (("xswsgcpsr_mll".equals(entrytype) || "xswsgcpzwgcpqrxssr_mll".equals(entrytype)) && (BigDecimal.ZERO.compareTo(adjustsumamount) > 0 || BigDecimal.ONE.compareTo(adjustsumamount) < 0)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("\u8c03\u6574\u6570\u503c\u8303\u56f4\u662f[0,1]", "DeductTZDetailFormPlugin_10", "taxc-tccit", new Object[0]));
                        return;
                    }
                    // The explanation check is delegated to TzDialogValidHelper with the card
                    // entry, explanation, total and amount fields; a false result stops the save.
                    if (!TzDialogValidHelper.validTzsmMustInput(this,ENTRYENTITY_CARD,"cardadjustexplain","totalamount","amount")) {
                        return;
                    }
                    Object savecheck = customParams.get("savecheck");
                    // With savecheck "true", the parent-table row checks in beforeSaveCheck must
                    // also pass.
                    if ("true".equals(String.valueOf(savecheck)) && !beforeSaveCheck(customParams)) {
                        return;
                    }

                    // Change records are written before the old details are deleted, because
                    // addAdjustRecordAndWriteInfoDraft reloads the saved details to find each
                    // card's previous adjustment.
                    addAdjustRecordAndWriteInfoDraft(entryentitycard);

                    // In the org-set modes, details are deleted for the tax orgs in orgList;
                    // otherwise by entry type and, depending on the type, also by rule or by tax
                    // org.
                    if ("0".equals(customParams.get("hbfnszt")) || "2".equals(customParams.get("declaration"))) {
                        deleteDetail(orgid, entrytype, skssqq, skssqz, itemnumber, customParams.get("declaration"), draftTypeObjectVo.getAdjustDetail().getNumber());
                    } else {
                        deleteDetail(orgid, entrytype, skssqq, skssqz, itemnumber, ruleid, draftTypeObjectVo.getAdjustDetail().getNumber(), taxorg != null ? taxorg.toString() : "0");
                    }

                    for (DynamicObject d : entryentitycard) {
                        // Every card becomes a new detail row after the deletion, so the stored
                        // details match the dialog's cards, the manual card included.
                        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(draftTypeObjectVo.getAdjustDetail().getNumber()));
                        object.set(RULEID, d.getLong(RULEID));
                        object.set("entrytype", d.getString("entrytype"));
                        object.set("titlename", d.getString("titlename"));
                        object.set("itemname", d.getString("itemname"));
                        object.set("itemnumber", d.getString("itemnumber"));
                        object.set("amount", d.getBigDecimal("amount"));
                        object.set("adjustamount", d.getBigDecimal("adjustamount"));
                        object.set("totalamount", d.getBigDecimal("totalamount"));
                        object.set("adjustexplain", d.getString("cardadjustexplain"));
                        object.set("org", orgid);
                        object.set("taxorg", d.getLong("taxorg_id"));
                        // A card without a tax org is saved under orgid in declaration mode "2",
                        // or under the caller's taxorg for depreciation types; the second rule is
                        // applied last and so wins when both hold.
                        if ("2".equals(customParams.get("declaration")) && d.getLong("taxorg_id") == 0) {
                            object.set("taxorg", orgid);
                        }
                        if (ENTRYTYPE.contains(d.getString("entrytype")) && d.getLong("taxorg_id") == 0) {
                            object.set("taxorg", taxorg);
                        }
                        object.set(SKSSQQ, skssqq);
                        object.set(SKSSQZ, skssqz);

                        datas.add(object);
                    }
                }
                // Saving an empty array is allowed, which is what happens when there are no cards.
                SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
                // recalculate the dependent nodes of the annual engine
                String currentNodePluginName = getCurrentNodePluginName(this.getView());
                Map<String, IEngine> pluginMapper = builderYearEngineGraphService.getYearEnginePluginMapper();
                if(StringUtil.isNotBlank(currentNodePluginName) && pluginMapper.containsKey(currentNodePluginName)){
                    customParams.put("policy", YearPolicyService.getPolicy(Long.parseLong(orgid.toString()), (Date) skssqq, (Date) skssqz));
                    notifyYearNodesUpdateData(currentNodePluginName,customParams,pluginMapper);
                }
                // Callback mode returns the parameters with the grand total; otherwise the parent
                // receives column type, rule and tax org, refreshes itself, and gets "true" as the
                // return data. Both paths set the confirm flag and the editability flag on the
                // parent.
                if(EmptyCheckUtils.isNotEmpty(customParams.get(CLOSECALLBACK_KEY))){
                    customParams.put(TOTAL_RESULT_KEY, getModel().getValue(TOTAL_RESULT_KEY));
                    Map<String, Object> parentCustomParams = this.getView().getParentView().getFormShowParameter().getCustomParams();
                    parentCustomParams.put(IS_CONFIRM_SAVE, "true");
                    parentCustomParams.put(CAN_CALC_DRAFT,ENABLE);
                    this.getView().returnDataToParent(customParams);
                }else{
                    Map<String, Object> parentCustomParams = this.getView().getParentView().getFormShowParameter().getCustomParams();
                    parentCustomParams.put("columnType", this.getView().getFormShowParameter().getCustomParams().get("columnType"));
                    parentCustomParams.put("ruleid", this.getView().getFormShowParameter().getCustomParams().get("ruleid"));
                    parentCustomParams.put("taxorg", this.getView().getFormShowParameter().getCustomParams().get("taxorg"));
                    parentCustomParams.put(IS_CONFIRM_SAVE, "true");
                    parentCustomParams.put(CAN_CALC_DRAFT, ENABLE);
                    IFormView subView = getView().getParentView();
                    subView.invokeOperation("refresh");
                    // Sends this view's pending actions through the parent view so that the
                    // parent's refresh reaches the client before this dialog closes.
                    this.getView().sendFormAction(this.getView().getParentView());
                    this.getView().returnDataToParent("true");
                }
                this.getView().close();
            }
        }
    }

    /**
     * Checks rows 7 and 16 of the parent form: column 2 plus column 3 must not exceed column 1.
     */
    private boolean beforeSaveCheck(Map<String, Object> customParams){
        IDataModel parentModel = this.getView().getParentView().getModel();
        String errorMeg = ResManager.loadKDString("\u672c\u884c\u7b2c2\u5217\u548c\u672c\u884c\u7b2c3\u5217\u7684\u5408\u8ba1\u503c\u4e0d\u5f97\u5927\u4e8e\u672c\u884c\u7b2c1\u5217\u7684\u503c\u3002", "DeductTZDetailFormPlugin_12", "taxc-tccit", new Object[0]);
        String itemnumber = String.valueOf(customParams.get(ITEMNUMBER));
        // A negative total is always refused here, whatever the entity or entry type.
        BigDecimal adjustsumamount = (BigDecimal) this.getModel().getValue("adjustsumamount");
        if (BigDecimal.ZERO.compareTo(adjustsumamount) > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u8c03\u6574\u540e\u5408\u8ba1\u91d1\u989d\u4e0d\u53ef\u4e3a\u8d1f\u6570\u3002", "DeductTZDetailFormPlugin_13", "taxc-tccit", new Object[0]));
            return false;
        }
        // Parent row 7 is checked for items "7&wsscurrent" and "7&zzqcurrent": the other column
        // plus this total must not exceed hjjecurrent. Values are display text with commas and
        // "<nolink>" removed, e.g. "1,200.00" gives 1200.00; with zzqcurrent 300 and total 950,
        // 1250 exceeds it and the save is refused.
        String row7 = (String) parentModel.getValue("hjjecurrent", 7);

        if (itemnumber.equals("7&wsscurrent")) {
            String zzqcurrentStr = (String) parentModel.getValue("zzqcurrent", 7);
            BigDecimal zzqcurrent = new BigDecimal(zzqcurrentStr.replace(",", ""));
            BigDecimal hjjecurrent = new BigDecimal(row7.replace(",", "").replace("<nolink>", ""));
            if (zzqcurrent.add(adjustsumamount).compareTo(hjjecurrent) > 0) {
                this.getView().showErrorNotification(errorMeg);
                return false;
            }
        } else if (itemnumber.equals("7&zzqcurrent")) {
            String wsscurrentStr = (String) parentModel.getValue("wsscurrent", 7);
            BigDecimal wsscurrent = new BigDecimal(wsscurrentStr.replace(",", ""));
            BigDecimal hjjecurrent = new BigDecimal(row7.replace(",", "").replace("<nolink>", ""));
            if (wsscurrent.add(adjustsumamount).compareTo(hjjecurrent) > 0) {
                this.getView().showErrorNotification(errorMeg);
                return false;
            }
        } else {
            // Items "15&wsscurrent" and "15&zzqcurrent" read row index 16 of the parent with the
            // same rule; any other item number passes without a check.
            String row15 = (String) parentModel.getValue("hjjecurrent", 16);
            if (itemnumber.equals("15&wsscurrent")) {
                String zzqcurrentStr = (String) parentModel.getValue("zzqcurrent", 16);
                BigDecimal zzqcurrent = new BigDecimal(zzqcurrentStr.replace(",", ""));
                BigDecimal hjjecurrent = new BigDecimal(row15.replace(",", "").replace("<nolink>", ""));
                if (zzqcurrent.add(adjustsumamount).compareTo(hjjecurrent) > 0) {
                    this.getView().showErrorNotification(errorMeg);
                    return false;
                }
            } else if (itemnumber.equals("15&zzqcurrent")) {
                String wsscurrentStr = (String) parentModel.getValue("wsscurrent", 16);

                BigDecimal wsscurrent = new BigDecimal(wsscurrentStr.replace(",", ""));
                BigDecimal hjjecurrent = new BigDecimal(row15.replace(",", "").replace("<nolink>", ""));
                if (wsscurrent.add(adjustsumamount).compareTo(hjjecurrent) > 0) {
                    this.getView().showErrorNotification(errorMeg);
                    return false;
                }
            }
        }
        return true;
    }

    private void addAdjustRecordAndWriteInfoDraft(DynamicObjectCollection entryentitycard) {
        String manualAdjust = ResManager.loadKDString("\u624b\u5de5\u5f55\u5165\u8c03\u6574\u91d1\u989d", "DeductTZDetailFormPlugin_2", "taxc-tccit", new Object[0]);
        List<DynamicObject> saveList = new ArrayList<>();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        Object orgid = customParams.get(ORGID);
        Object taxorg = customParams.get("taxorg");
        Object skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Object skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        String selectPrope = "taxorg,ruleid,entrytype,adjustamount,itemnumber";
        // Saved details are reloaded with the same filters used to build the dialog, so each card
        // can be paired with its previous adjustment.
        DynamicObject[] adjustDetails = getAdjustData(customParams, draftTypeObjectVo.getAdjustDetail().getNumber(), selectPrope);
        // The key is rule+entrytype+itemnumber+taxorg. On duplicates the first value is kept; the merge
        // function's parameters are the two values, not a key and a value.
        Map<String, BigDecimal> adjustDetailMap = Arrays.asList(adjustDetails).stream().collect(Collectors.toMap(
                a -> getRuleCardKey(a).concat(a.getString("taxorg")),
                DynamicObject -> DynamicObject.getBigDecimal("adjustamount"),
                (k, v) -> k
        ));
        // A card's key is rule id, entry type, item number and tax org id, with "0" when it has
        // none; e.g. rule 202, type normal, item 001 and tax org 101 give "202normal001101".
        for (DynamicObject d : entryentitycard) {
            String key = getRuleCardKey(d);
            if (d.getDynamicObject("taxorg") != null) {
                key = key.concat(d.getDynamicObject("taxorg").getString("id"));
            } else {
                key = key.concat("0");
            }
            BigDecimal preAdjustAmount = adjustDetailMap.get(key);
            // A card without a saved detail counts as previously 0, so a new nonzero adjustment is
            // recorded and a zero one is not. compareTo ignores scale, so 5 and 5.00 count as
            // unchanged.
            preAdjustAmount = preAdjustAmount == null ? BigDecimal.ZERO : preAdjustAmount;
            BigDecimal currentAdjustAmount = d.getBigDecimal("adjustamount");
            // unchanged adjustments get no record
            if ((preAdjustAmount.compareTo(currentAdjustAmount) == 0)) {
                continue;
            }

            DynamicObject adjustObj = BusinessDataServiceHelper.newDynamicObject(draftTypeObjectVo.getAdjustRecord().getNumber());
            // adjusttype is 2 for the manual card, recognised by its localized title, and 1 for
            // rule cards.
            adjustObj.set("adjusttype", manualAdjust.equals(d.getString("titlename")) ? 2 : 1);
            adjustObj.set(RULEID, d.getLong(RULEID));
            adjustObj.set("entrytype", d.getString("entrytype"));
            adjustObj.set("titlename", d.getString("titlename"));
            adjustObj.set("itemname", d.getString("itemname"));
            adjustObj.set("itemnumber", d.getString("itemnumber"));

            adjustObj.set("preadjust", preAdjustAmount);
            adjustObj.set("postadjust", currentAdjustAmount);
            adjustObj.set("adjustexplain", d.get("cardadjustexplain"));
            adjustObj.set("org", orgid);
            adjustObj.set("taxorg", d.getLong("taxorg_id"));
            // Tax org fallback follows the same rules as the detail rows saved in
            // beforeDoOperation.
            if ("2".equals(customParams.get("declaration")) && d.getLong("taxorg_id") == 0) {
                adjustObj.set("taxorg", orgid);
            }
            if (ENTRYTYPE.contains(d.getString("entrytype")) && d.getLong("taxorg_id") == 0){
                adjustObj.set("taxorg", taxorg);
            }
            adjustObj.set(SKSSQQ, skssqq);
            adjustObj.set(SKSSQZ, skssqz);
            // Creator is the current user and createtime the current server time.
            adjustObj.set("creator", RequestContext.get().getUserId());
            adjustObj.set("createtime", new Date());
            saveList.add(adjustObj);
        }
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        // mark the draft as modified
        if (!CollectionUtils.isEmpty(saveList)) {
            String draftpurpose = (String)customParams.getOrDefault("draftpurpose", "nssb");
            QFilter dateFilter = new QFilter("startdate", "=", skssqq).and(new QFilter("enddate", "=", skssqz));
            if ("sjjt".equals(draftpurpose)) {
                dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
            }
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
            QFilter taxFilter = new QFilter("templatetype", "in", Arrays.asList("draft_qysdsjb", "draft_qysdsnb"));
            QFilter draftPurposeFilter = new QFilter("draftpurpose", "=", draftpurpose);
            // The header entity depends on the draft purpose; if no header matches, nothing is
            // marked.
            String entity = DraftEntityUtils.getEntityByDraftPurpose(draftpurpose);
            DynamicObject draftMain = BusinessDataServiceHelper.loadSingle(entity,
                    "id,ismodified", new QFilter[]{orgFilter, dateFilter, taxFilter, draftPurposeFilter});
            if(draftMain == null){
                return;
            }
            draftMain.set("ismodified", 1);
            SaveServiceHelper.update(draftMain);
        }
    }

    private String getRuleCardKey(DynamicObject d) {
        // Joins rule id, entry type and item number with no separator; the caller appends the tax
        // org id.
        return String.join("", d.getString(RULEID), d.getString("entrytype"), d.getString(ITEMNUMBER));
    }

    private void deleteDetail(Object orgid, String entrytype, Object skssqq, Object skssqz, String itemnumber, Object declaration, String entityName) {
        QFilter itemnumberFilter = new QFilter(ITEMNUMBER, "=", itemnumber).or(new QFilter(ITEMNUMBER, "=", itemnumber + "_"));
        List<Object> orgList = (List<Object>) this.getView().getFormShowParameter().getCustomParams().get("orgList");
        // Used in the hbfnszt "0" and declaration "2" modes: deletes this period's details for the
        // org, the tax orgs in orgList, the entry type, and the item number with or without '_'.
        DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz)).and(new QFilter("org", "=", Long.valueOf(orgid.toString()))).and(new QFilter("taxorg", "in", orgList)).and(new QFilter("entrytype", "=", entrytype)).and(itemnumberFilter)});
    }

    private void deleteDetail(Object orgid, String entrytype, Object skssqq, Object skssqz, String itemnumber, String ruleid, String entityName, String taxorgid){
        QFilter itemnumberFilter = new QFilter(ITEMNUMBER, "=", itemnumber).or(new QFilter(ITEMNUMBER, "=", itemnumber + "_"));
        // Ratio types are narrowed by rule id, and ruleid must be numeric. Depreciation and
        // preferential types are narrowed by taxorgid, which is "0" when the caller gave none. All
        // other types match by period, org, entry type and item number only.
        if("xswsgcpsr_mll".equals(entrytype) || "xswsgcpzwgcpqrxssr_mll".equals(entrytype)){
            QFilter ruleidFilter = new QFilter("ruleid", "=", Long.parseLong(ruleid));
            DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz)).and(new QFilter("org", "=", Long.valueOf(orgid.toString()))).and(new QFilter("entrytype", "=", entrytype)).and(itemnumberFilter).and(ruleidFilter)});
        }else if (ENTRYTYPE.contains(entrytype) || YJ_YHXM.contains(entrytype)){
            DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz)).and(new QFilter("org", "=", Long.valueOf(orgid.toString()))).and(new QFilter("entrytype", "=", entrytype)).and(itemnumberFilter).and(new QFilter("taxorg","=",Long.valueOf(taxorgid)))});
        }else {
            DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz)).and(new QFilter("org", "=", Long.valueOf(orgid.toString()))).and(new QFilter("entrytype", "=", entrytype)).and(itemnumberFilter)});
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        CardEntry cardEntry = (CardEntry)evt.getSource();
        int row = evt.getRow();
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        // The last card is the manual card, which has no fetch rows, so clicking it leaves the
        // list as it was.
        if(entryentitycard.size()-1 == row){
            return;
        }
        this.clearEntry(ENTRYENTITY_LIST);
        // Rule, tax org and entry type are read from the card entry's model and passed on to fill
        // the detail list.
        Long ruleid = (Long)cardEntry.getModel().getValue(RULEID);
        Long taxorgid = (Long)cardEntry.getModel().getValue("taxorg_id");
        String entrytype = (String)cardEntry.getModel().getValue("entrytype");
        if (ruleid != null && entrytype!=null) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String entryname = (String) customParams.get("entryname");
            this.setEntryentitylist(taxorgid, ruleid, entrytype,entryname);
        }
    }

    private void clearEntry(String... entryNames){
        for(String entry : entryNames){
            // Removes every row of each named entry so that the list can be filled again from
            // scratch.
            this.getModel().deleteEntryData(entry);
        }
    }

    private void setEntryentitylist(Long taxorgid, Long ruleid, String entrytype,String entryname){
        QFilter ruleFilter = new QFilter(RULEID, "=", ruleid);
        QFilter entrytypeFilter = new QFilter("entrytype", "=", entrytype);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get(ORGID);
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String)orgid));
        QFilter taxorgFilter = new QFilter("taxorg", "=", taxorgid);

        // With a standing-book parameter, orgList is ignored and only the given tax org filter
        // applies, without any org filter. Otherwise orgList, when given, replaces both the org
        // and the tax org filter with "in" filters.
        List<Object> orgList = customParams.containsKey(RuleTypeEnum.STANDBOOK.getName()) ? null : (List<Object>) customParams.get("orgList");
        orgFilter = orgList == null ? orgFilter : new QFilter("org", "in", orgList);
        taxorgFilter = orgList == null ? taxorgFilter : new QFilter("taxorg", "in", orgList);

        Date skssqq = DateUtils.stringToDate((String)customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter(SKSSQQ, "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String)customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter(SKSSQZ, "=", skssqz);
        String selectProperties = "taxaccountserialno,skssqq,absolute,bizname,table,amountfield,datadirection,fetchamount,amount,filtercondition,ruleid,entrytype";
        boolean isyj = isYj(entryname);
        if(isyj){
            selectProperties = selectProperties + ",conditionjson,advancedconfjson";
        }
        // exrate is selected and copied only when the detail entity defines that property.
        if (MetadataUtil.findProp(entryname, "exrate") != null) {
            selectProperties = selectProperties + ",exrate";
        }
        QFilter[] filters = new QFilter[]{orgFilter, taxorgFilter, startFilter, endFilter, ruleFilter, entrytypeFilter};
        if (customParams.containsKey(RuleTypeEnum.STANDBOOK.getName())) {
            filters = new QFilter[]{taxorgFilter, startFilter, endFilter, ruleFilter, entrytypeFilter};
        }
        // The query returns plain rows, which are copied field by field into the list.
        DynamicObjectCollection collection = QueryServiceHelper.query(entryname, selectProperties, filters);

        this.getModel().beginInit();
        for (DynamicObject object : collection) {
            int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_LIST);
            this.getModel().setValue(SKSSQQ, object.getDate(SKSSQQ), rowIndex);
            this.getModel().setValue("bizname", object.getString("bizname"), rowIndex);
            this.getModel().setValue("table", object.get("table"), rowIndex);
            this.getModel().setValue("amountfield", object.get("amountfield"), rowIndex);
            this.getModel().setValue("absolute", object.get("absolute"), rowIndex);
            this.getModel().setValue("datadirection", object.get("datadirection"), rowIndex);
            // fetchamount shows the row's amount and fetchamount1 its fetched amount; fetchamount1
            // is the column whose hyperlink hyperLinkClick handles.
            this.getModel().setValue("fetchamount", object.get("amount"), rowIndex);
            this.getModel().setValue("fetchamount1", object.get("fetchamount"), rowIndex);
            if (object.containsProperty("exrate")) {
                this.getModel().setValue("exrate", object.get("exrate"), rowIndex);
            }
            this.getModel().setValue("filtercondition", object.get("filtercondition"), rowIndex);
            if(isyj) {
                this.getModel().setValue("conditionjson", object.get("conditionjson"), rowIndex);
                this.getModel().setValue("advancedconfjson", object.get("advancedconfjson"), rowIndex);
            }
            // the large text field shows its content through the tag field
            LargeTextEdit largeTextEdit = (LargeTextEdit) this.getView().getControl("filtercondition");
            String tagPropName = largeTextEdit.getTagFieldKey();
            String largeText = (String) object.get("filtercondition");
            // An empty condition is shown as a localized placeholder text instead of a blank.
            if (StringUtil.isEmpty(largeText)) {
                largeText = ResManager.loadKDString("\u8fc7\u6ee4\u6761\u4ef6\u4e3a\u7a7a\uff01","DeductTZDetailFormPlugin_9","taxc-tccit", new Object[0]);
            }
            this.getModel().setValue(tagPropName, largeText, rowIndex);
        }
        this.getModel().endInit();
        this.getView().updateView("entryentitylist");
    }

    @Override
    public void afterBindData(EventObject e) {
        CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
        int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY_CARD);
        if(rowCount > 0){
            // Selecting card 0 and raising its row click fills the list for the first card when
            // the dialog opens; when the manual card is the only card, entryRowClick returns
            // without changes.
            entryentitycard.selectCard(0);
            entryentitycard.entryRowClick(0);
        }
    }

    // simple class name of the parent form's first plugin
    private String getCurrentNodePluginName(IFormView view){
        // Goes from the parent form id to its form config and takes the first plugin's class name
        // without its package, e.g. "a.b.FooPlugin" gives "FooPlugin". Returns null when there is
        // no parent view or the form has no plugins.
        String pluginName = Optional.ofNullable(view.getParentView()).map(s -> s.getFormShowParameter().getFormId())
                .filter(Objects::nonNull)
                .map(f-> FormMetadataCache.getFormConfig(f))
                .filter(s->s.getPlugins().size()>0)
                .map(s-> {
                    String className = s.getPlugins().get(0).getClassName();
                    return className.substring(className.lastIndexOf('.') + 1);
                }).orElseGet(() -> null);
        return pluginName;
    }

    // recalculates the nodes that depend on the given node
    private void notifyYearNodesUpdateData(String nodeName, Map<String, Object> customParams, Map<String, IEngine> pluginMapper) {
        // Recalculates, in the order the graph service returns them, the nodes it lists for
        // nodeName. Each listed node must be in pluginMapper and be an Observer, or the cast
        // fails.
        List<String> nodes = builderYearEngineGraphService.getTopologicallys(nodeName);
        for (String node : nodes) {
            ((Observer)pluginMapper.get(node)).calcSummery(customParams);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        if ("fetchamount1".equals(evt.getFieldName())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            long orgid = Long.parseLong(String.valueOf(customParams.get("orgid")));
            // The tax org comes from the selected card, and the period dates are parsed with
            // stringToDate2.
            long taxorgid = getTaxorgId();
            Date skssqq = DateUtils.stringToDate2(String.valueOf(customParams.get(SKSSQQ)));
            Date skssqz = DateUtils.stringToDate2(String.valueOf(customParams.get(SKSSQZ)));
            int rowIndex = evt.getRowIndex();
            DynamicObject table = (DynamicObject)this.getModel().getValue("table", rowIndex);
            DynamicObject amountfield = (DynamicObject)this.getModel().getValue("amountfield", rowIndex);
            String conditionJson = (String)this.getModel().getValue("conditionjson", rowIndex);
            String advancedconfjson = (String)this.getModel().getValue("advancedconfjson", rowIndex);
            String entryname = String.valueOf(customParams.get("entryname"));
            boolean viewDetails = this.isYj(entryname);
            // The clicked row must have table and amountfield set; their id and field name, and
            // the row's condition JSON (present only for yj entities), are passed on. The yj check
            // also decides whether details are shown.
            DataDetailsOpenUtils.openDataDetailsPage(viewDetails, BaseTaxCategory.QYSDS, orgid, taxorgid, skssqq, skssqz, table.getLong("id"), amountfield.getString("fieldname"), conditionJson, advancedconfjson, this.getView());
        }
    }

    private long getTaxorgId() {
        long taxorgid = 0L;
        // The card entry is read as an EntryGrid to get its selected rows. The first selected
        // card's tax org id is used, or 0 when no card is selected or the card has no tax org.
        EntryGrid card = this.getControl(ENTRYENTITY_CARD);
        if (card.getSelectRows().length > 0) {
            int rowIndex = card.getSelectRows()[0];
            DynamicObject taxorg = (DynamicObject)this.getModel().getValue("taxorg", rowIndex);
            if (taxorg != null) {
                taxorgid = taxorg.getLong("id");
            }
        }
        return taxorgid;
    }

    private boolean isYj(String entryname){
        // True only when entryname equals the detail entity of a NssbDraftTypeEnum or
        // SjjtDraftTypeEnum constant; an empty name gives false.
        if(EmptyCheckUtils.isEmpty(entryname)){
            return false;
        }
        for (NssbDraftTypeEnum nssbDraftTypeEnum: NssbDraftTypeEnum.values()) {
            if(nssbDraftTypeEnum.getDetail().equals(entryname))
                return true;
        }
        for (SjjtDraftTypeEnum sjjtDraftTypeEnum : SjjtDraftTypeEnum.values()) {
            if ( sjjtDraftTypeEnum.getDetail().equals(entryname) )
                return true;
        }
        return false;
    }

}
