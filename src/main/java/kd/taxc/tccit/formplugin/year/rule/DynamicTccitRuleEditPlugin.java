/*
 * Drives the edit form for one rule record whose rows can be split across several per-rule-type
 * entries and panels. The current "type" value, the chosen item's number and the org id go to
 * DynamicRuleTypeConstantUtils.getRuleTypes. A non-null list switches the form to one panel per
 * rule. A null list leaves the single default panel. When a stored record opens, its rows in the
 * single entry are grouped by projecttype and copied into the suffixed entries. On save, complete
 * suffixed rows are copied back into the single entry, and after the save they are split out
 * again. Item changes rebuild the panels, set their titles and attach hint tips; the item lookup
 * is narrowed to the form's type.
 */
package kd.taxc.tccit.formplugin.year.rule;

import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.draft.TaxMainInfoService;
import kd.taxc.tccit.business.rule.CustomDataSourceService;
import kd.taxc.tccit.common.enums.DynamicYearRuleEnum;
import kd.taxc.tccit.common.enums.RuleTipEnum;
import kd.taxc.tccit.common.utils.DynamicRuleTypeConstantUtils;

/**
 * Registers itself both as the F7 selection listener and as the fuzzy search listener of the
 * "item" field, so it can narrow the lookup list and empty the search suggestions.
 */
public class DynamicTccitRuleEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, BasedataFuzzySearchListener {
    /**
     * The single entry that the save receives: collectData fills it just before a save, and
     * splitEntryData empties it once its rows are copied into the per-rule entries.
     */
    private static final String ENTITY_KEY = "entryentity";
    /**
     * Same text as ENTITY_KEY, but always joined with a rule's metadata suffix to name that rule's
     * own entry; a suffix "1" would give "entryentity1". Row fields inside that entry carry the
     * same suffix.
     */
    private static final String META_ENTITY_PREFIX = "entryentity";
    /**
     * Used bare, this names the default panel that is shown when no rule list applies; joined with
     * a metadata suffix, it names the panel of one rule.
     */
    private static final String FLEX_PANEL_PREFIX = "advconap";
    public static final String RULE_TYPE_DSALE = "dsale";

    public static final String RULE_TYPE = "type";
    /**
     * Stored by emptyStr in place of empty text fields when rows are collected for saving.
     */
    public static final String SPACE_STRING = " ";
    /**
     * Field names that hasNullFields checks on every per-rule row, with the rule suffix appended;
     * a row with any of them null makes collectData cancel the save.
     */
    private static String[] FIELDS_NONULL = {"bizname", "table", "amountfield", "datadirection", "absolute", "datatype"};
    /**
     * Only for these "type" values does an item change rebuild the panels in propertyChanged, and
     * only for them does initEntry split stored rows.
     */
    private static Set<String> DYNAMIC_TYPES = Sets.newHashSet("ajust", "dsale", "zcajust", "srajust", "tssx", "other", "period", "income", "ssyh");
    //使用提示6的项目编码
    private static Set<String> project1 = Sets.newHashSet("701030401", "701030402", "701030501", "701030502", "701030503", "701030701", "701030702", "7010312");
    //使用提示7的项目编码
    private static Set<String> project2 = Sets.newHashSet("701030301", "701030302", "701030601", "701030602");
    /**
     * In addTips, for the one literal item, these three rules take TIP6 or TIP7 according to the
     * org code instead of a tip looked up by project type.
     */
    private static Set<DynamicYearRuleEnum> ASSETS_ENTRY_NAME = Sets.newHashSet(DynamicYearRuleEnum.ASSETSORIGINALRULE,DynamicYearRuleEnum.ASSETSSUMDEPRECIATERULE,DynamicYearRuleEnum.ASSETSABNORMALINCOMERULE);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit item = this.getControl("item");
        item.addBeforeF7SelectListener(this);
        BasedataEdit baseDataEdit = this.getControl("item");
        baseDataEdit.addBasedataFuzzySearchListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //带入组织
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        Object orgid = customParams.get("orgid");
        this.getModel().setValue("org", orgid);
        Object ruletype = customParams.get("ruletype");
        this.getModel().setValue("ruletype", ruletype);
        Object type = customParams.get("type");
        this.getModel().setValue("type", type);
    }


    /**
     * Only the "item" field is handled. With no org the method returns without cancelling, so the
     * list opens without the filter or params below. With no tax main record for the org, it shows
     * an error and cancels, so the list does not open.
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        String name = evt.getProperty().getName();
        if ("item".equals(name)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                return;
            }
            long orgid = org.getLong("id");

            DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgid).getData();
            if (taxMain == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前组织没有配置‘登记注册类型’，请前往税务信息页面配置相关信息。", "DynamicTccitRuleEditPlugin_0", "taxc-tccit", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            Object type = this.getModel().getValue("type");
            Object costtype = this.getModel().getValue("costtype");
            // The list is limited to rows whose "type" equals this form's type as text; a null
            // type becomes the text "null" through String.valueOf.
            formShowParameter.getListFilterParameter().setFilter(new QFilter("type", "=", String.valueOf(this.getModel().getValue("type"))));
            formShowParameter.setCustomParam("orgid", orgid);
            formShowParameter.setCustomParam("type", type);
            formShowParameter.setCustomParam("costtype", costtype);

            formShowParameter.setCustomParam("template", "qysdsnb");

            formShowParameter.setCaption(new LocaleString(ResManager.loadKDString("取数项目表", "DynamicTccitRuleEditPlugin_1", "taxc-tccit", new Object[0])).getLocaleValue());
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        this.getView().setVisible(false, "ruletip1", "ruletip2", "ruletip3", "ruletip4", "ruletip5", "ruletip6", "ruletip7");
        if (isOpenDynamicEntry(this.getModel().getValue("item"))) {
            initEntry();
        } else {
            showInitEntry();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("costtype".equals(name)) {
            this.getModel().setValue("item", null);
        } else if ("item".equals(name)) {
            if (DYNAMIC_TYPES.contains(String.valueOf(this.getModel().getValue(RULE_TYPE)))) {
                ChangeData[] changeSet = e.getChangeSet();
                Object newValue = changeSet[0].getNewValue();
                Object oldValue = changeSet[0].getOldValue();
                // Four cases. Old and new items both with rule lists: clear the old entries, then
                // show the new panels. Old with a list, new without one: clear, then show the
                // default layout. Old without a list, new with one: show the new panels only.
                // Neither has a list: the layout stays as it is.
                boolean oldType = isOpenDynamicEntry(oldValue);
                boolean newType = isOpenDynamicEntry(newValue);
                // A null old or new value gives the number "", which is still passed to
                // getRuleTypes.
                String oldItem = String.valueOf(oldValue == null ? "" : ((DynamicObject) oldValue).get("number"));
                String itemnName = String.valueOf(newValue == null ? "" : ((DynamicObject) newValue).get("number"));
                if (oldType) {
                    clearOldEntry(oldItem);
                    if (newType) {
                        showEntryByItemType(itemnName);
                    } else {
                        showInitEntry();
                    }
                } else {
                    if (newType) {
                        showEntryByItemType(itemnName);
                    }
                }
                this.getView().updateView();
                // Rows removed and blank rows added by the relayout are marked as not changed, so
                // switching items alone does not leave the form dirty.
                this.getModel().setDataChanged(false);
                notifyDksszbjMsg(changeSet);

            }
        } else {
            super.propertyChanged(e);
        }
    }

    /**
     * 特殊事项下选择8010201开头的费目时，若组织登记注册类型不是662、663开头，提示确认是否涉及已选的纳税调整项目
     */
    private void notifyDksszbjMsg(ChangeData[] changeSet) {
        if (StringUtil.equals(String.valueOf(this.getModel().getValue(RULE_TYPE)), "tssx")) {
            Object newValue = changeSet[0].getNewValue();
            if (newValue != null) {
                String itemnumber = ((DynamicObject) newValue).getString("number");
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
                if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                    DynamicObject taxMain = result.getData();
                    if (itemnumber.startsWith("8010201") && EmptyCheckUtils.isNotEmpty(taxMain)) {
                        String codeNumber = taxMain.getString("codeandname.number");
                        if (!(codeNumber.startsWith("662") || codeNumber.startsWith("663"))) {
                            this.getView().showTipNotification(ResManager.loadKDString("请确认当前组织是否涉及已选的纳税调整项目", "DynamicTccitRuleEditPlugin_2", "taxc-tccit", new Object[0]));
                        }
                    }
                }
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Save && isOpenDynamicEntry(this.getModel().getValue("item"))) {
            Object item = this.getModel().getValue("item");
            String itemName = String.valueOf(item == null ? "" : ((DynamicObject) item).get("number"));
            //校验数据
            String msg = validDataOfMustInput(itemName);
            if (StringUtil.isNotBlank(msg)) {
                args.setCancel(true);
                this.getView().showTipNotification(msg);
                return;
            }
            collectData(itemName, args);
        }
        // Every type except "dsale" has spap forced to "out" before the operation continues.
        if (!RULE_TYPE_DSALE.equals(String.valueOf(this.getModel().getValue(RULE_TYPE)))) {
            this.getModel().setValue("spap", "out");
        }
    }

    /**
     * Returns "" when every row passes. A row fails only when its data source is one of the two
     * custom sources tested below and its condition JSON is blank. Each failure adds one line
     * naming the row's business name and the source's name. Rows with no table are skipped here;
     * hasNullFields catches them later, since table is a required field.
     */
    private String validDataOfMustInput(String itemName) {
        StringBuilder msg = new StringBuilder();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String orgid = org.getString("id");
        List<DynamicYearRuleEnum> ruleTypes = DynamicRuleTypeConstantUtils.getRuleTypes(String.valueOf(this.getModel().getValue(RULE_TYPE)), itemName, orgid);
        for (DynamicYearRuleEnum ruleEnum : ruleTypes) {
            String suffix = ruleEnum.getMetadatasuffix();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(META_ENTITY_PREFIX + suffix);
            if (entryEntity.size() == 0) {
                continue;
            }
            for (DynamicObject object : entryEntity) {
                DynamicObject table = (DynamicObject) object.get("table" + suffix);
                if (table != null) {
                    String conditionjson = object.getString("conditionjson" + suffix);
                    if ((CustomDataSourceService.isRdesdGxqyyhmx(table.getLong("id")) ||
                            CustomDataSourceService.isRdesdyhmx(table.getLong("id")))
                            && StringUtil.isBlank(conditionjson)) {
                        String bizNameTips = ResManager.loadKDString("业务名称：", "DynamicTccitRuleEditPlugin_3", "taxc-tccit", new Object[0]);
                        String tableTips = ResManager.loadKDString("数据源：", "DynamicTccitRuleEditPlugin_4", "taxc-tccit", new Object[0]);
                        String needTips = ResManager.loadKDString("需要指定过滤条件", "DynamicTccitRuleEditPlugin_5", "taxc-tccit", new Object[0]);
                        msg.append(bizNameTips).append("【").append(object.getString("bizname" + suffix)).append("】")
                                .append(tableTips).append("【").append(table.getString("bizname")).append("】")
                                .append(needTips).append("\t\n");
                    }
                }
            }
        }
        return msg.toString();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("save".equals(afterDoOperationEventArgs.getOperateKey()) && isOpenDynamicEntry(this.getModel().getValue("item"))) { //判断操作是保存
            splitEntryData();
        }
    }

    /**
     * For DYNAMIC_TYPES the item's panels are shown. Stored rows are split only when the record
     * has an id, since an id of 0 marks a record not yet saved and holding no rows. Other types
     * show the default panel and hide the dynamic panel group.
     */
    private void initEntry() {
        if (DYNAMIC_TYPES.contains(String.valueOf(this.getModel().getValue(RULE_TYPE)))) {
            Object item = this.getModel().getValue("item");
            String name = String.valueOf(item == null ? "" : ((DynamicObject) item).get("number"));
            showEntryByItemType(name);
            Object id = this.getModel().getValue("id");
            if (id != null && (long) id != 0L) {
                splitEntryData();
            }
        } else {
            this.getView().setVisible(true, FLEX_PANEL_PREFIX);
            this.getView().setVisible(false, DynamicRuleTypeConstantUtils.getDynamicEntryPanel());
        }
    }

    /**
     * Sorts the single entry by seq, then groups the rows by projecttype in first-seen order. Each
     * rule receives the group matching its project type. For example, rows seq 1 A, 2 B and 3 A
     * give A [1,3] and B [2], renumbered as A 1,2 and B 1. Groups that match no rule are not
     * copied anywhere before the single entry is cleared.
     */
    private void splitEntryData() {
        Object item = this.getModel().getValue("item");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String orgid = org.getString("id");
        String itemName = String.valueOf(item == null ? "" : ((DynamicObject) item).get("number"));
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTITY_KEY);
        LinkedHashMap<String, List<DynamicObject>> collectGroup = dynamicObjectCollection.stream().sorted(Comparator.comparing(a -> a.getInt("seq"))).
                collect(Collectors.groupingBy(b -> b.getString("projecttype"), LinkedHashMap::new, Collectors.toList()));
        List<DynamicYearRuleEnum> ruleTypes = DynamicRuleTypeConstantUtils.getRuleTypes(String.valueOf(this.getModel().getValue(RULE_TYPE)), itemName, orgid);
        if (ruleTypes != null) {
            for (DynamicYearRuleEnum ruleType : ruleTypes) {
                String suffix = ruleType.getMetadatasuffix();
                String projectType = ruleType.getProjecttype();
                List<DynamicObject> sourceObjects = collectGroup.get(projectType);
                if (sourceObjects != null && sourceObjects.size() > 0) {
                    // A rule's entry is replaced only when stored rows exist for it; otherwise it
                    // keeps its current rows, such as the blank row added by clearOldEntry.
                    this.getModel().deleteEntryData(META_ENTITY_PREFIX + suffix);
                    DynamicObjectCollection targetEntitys = this.getModel().getEntryEntity(META_ENTITY_PREFIX + suffix);
                    int count = 1;
                    for (DynamicObject sourceObject : sourceObjects) {
                        DynamicObject target = targetEntitys.addNew();
                        // The row id is carried over, and collectData copies it back, so a row
                        // keeps the same id through the split and the collect.
                        target.set("id", sourceObject.get("id"));
                        target.set("seq", count);
                        target.set("bizname" + suffix, sourceObject.get("bizname"));
                        target.set("projecttype" + suffix, projectType);
                        target.set("table" + suffix, sourceObject.get("table"));
                        target.set("amountfield" + suffix, sourceObject.get("amountfield"));
                        target.set("absolute" + suffix, sourceObject.get("absolute"));
                        target.set("datatype" + suffix, sourceObject.get("datatype"));
                        target.set("datadirection" + suffix, sourceObject.get("datadirection"));
                        target.set("filtercondition" + suffix, sourceObject.get("filtercondition"));
                        target.set("conditionjson" + suffix, sourceObject.get("conditionjson"));
                        target.set("advancedconf" + suffix, sourceObject.get("advancedconf"));
                        target.set("advancedconfjson" + suffix, sourceObject.get("advancedconfjson"));
                        target.set("vatrate" + suffix, sourceObject.get("vatrate"));
                        target.set("exratejson" + suffix, sourceObject.get("exratejson"));
                        count++;
                    }
                    this.getView().updateView(META_ENTITY_PREFIX + suffix);
                }
            }
            // Once copied, the single entry is emptied and the form is marked unchanged, so that
            // the split itself does not count as an edit.
            this.getModel().deleteEntryData(ENTITY_KEY);
            this.getView().updateView(ENTITY_KEY);
            this.getModel().setDataChanged(false);
        }

    }

    /**
     * 收集动态表体数据到隐藏的表体
     */
    private void collectData(String item, BeforeDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        model.deleteEntryData(ENTITY_KEY);
        //构造新的表体数据行
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String orgid = org.getString("id");
        List<DynamicYearRuleEnum> ruleTypes = DynamicRuleTypeConstantUtils.getRuleTypes(String.valueOf(this.getModel().getValue(RULE_TYPE)), item, orgid);
        for (DynamicYearRuleEnum ruleEnum : ruleTypes) {
            String suffix = ruleEnum.getMetadatasuffix();
            DynamicObjectCollection entryEntity = model.getEntryEntity(META_ENTITY_PREFIX + suffix);
            if (entryEntity.size() == 0) {
                continue;
            }
            String projectType = ruleEnum.getProjecttype();
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject pageEntityObject = entryEntity.get(i);
                if (!hasNullFields(pageEntityObject, suffix)) {
                    // The new row is created in the model and then read back by its index, so the
                    // values set below land on the row the model holds.
                    int newEntryRow = model.createNewEntryRow(ENTITY_KEY);
                    DynamicObject ruleObject = model.getEntryRowEntity(ENTITY_KEY, newEntryRow);
                    ruleObject.set("id", pageEntityObject.get("id"));
                    ruleObject.set("bizname", pageEntityObject.get("bizname" + suffix));
                    ruleObject.set("projecttype", projectType);
                    ruleObject.set("table", pageEntityObject.get("table" + suffix));
                    ruleObject.set("amountfield", pageEntityObject.get("amountfield" + suffix));
                    ruleObject.set("absolute", pageEntityObject.get("absolute" + suffix));
                    ruleObject.set("datatype", pageEntityObject.get("datatype" + suffix));
                    ruleObject.set("datadirection", pageEntityObject.get("datadirection" + suffix));
                    ruleObject.set("filtercondition", emptyStr(pageEntityObject.getString("filtercondition" + suffix)));
                    ruleObject.set("conditionjson", emptyStr(pageEntityObject.getString("conditionjson" + suffix)));
                    ruleObject.set("advancedconf", emptyStr(pageEntityObject.getString("advancedconf" + suffix)));
                    ruleObject.set("advancedconfjson", emptyStr(pageEntityObject.getString("advancedconfjson" + suffix)));
                    ruleObject.set("vatrate", emptyStr(pageEntityObject.getString("vatrate" + suffix)));
                    ruleObject.set("exratejson", emptyStr(pageEntityObject.getString("exratejson" + suffix)));
                } else {
                    args.setCancel(true);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：请按要求填写取数规则配置", "DynamicTccitRuleEditPlugin_8", "taxc-tccit", new Object[0]), this.getModel().getValue("number")));
                }
            }
        }
    }

    /**
     * Text that StringUtil reports as empty is replaced with SPACE_STRING; any other text is
     * returned unchanged.
     */
    private Object emptyStr(String cs) {
        if (StringUtil.isEmpty(cs)) {
            return SPACE_STRING;
        }
        return cs;
    }

    /**
     * 清除旧的表体
     */
    private void clearOldEntry(String oldItem) {
        String orgid = ((DynamicObject) this.getModel().getValue("org")).getString("id");
        List<DynamicYearRuleEnum> ruleTypes = DynamicRuleTypeConstantUtils.getRuleTypes(String.valueOf(this.getModel().getValue(RULE_TYPE)), oldItem, orgid);
        if (ruleTypes != null) {
            for (DynamicYearRuleEnum ruleEnum : ruleTypes) {
                String suffix = ruleEnum.getMetadatasuffix();
                this.getModel().deleteEntryData(META_ENTITY_PREFIX + suffix);
                int newEntryRow = this.getModel().createNewEntryRow(META_ENTITY_PREFIX + suffix);
                this.getModel().getEntryRowEntity(META_ENTITY_PREFIX + suffix, newEntryRow);
                this.getView().updateView(META_ENTITY_PREFIX + suffix);
            }
        }
    }

    /**
     * Hides the default panel and the dynamic panel group, then shows only the panels of the
     * item's rules. A null rule list leaves both hidden. Each shown panel gets its title from the
     * rule's resource key and default text; rules with a tip key also get a tip.
     */
    private void showEntryByItemType(String item) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String orgid = org.getString("id");
        this.getView().setVisible(false, FLEX_PANEL_PREFIX);
        this.getView().setVisible(false, DynamicRuleTypeConstantUtils.getDynamicEntryPanel());
        List<DynamicYearRuleEnum> projectTypes = DynamicRuleTypeConstantUtils.getRuleTypes(String.valueOf(this.getModel().getValue(RULE_TYPE)), item, orgid);
        if (projectTypes != null) {
            // The panel names are the prefix plus each rule's suffix, so two rules give two panel
            // names shown in one call.
            String[] panels = projectTypes.stream().map(v -> FLEX_PANEL_PREFIX + v.getMetadatasuffix()).collect(Collectors.toList()).toArray(new String[0]);
            if (panels != null) {
                this.getView().setVisible(true, panels);
            }
            //刷新标题
            for (DynamicYearRuleEnum ruleEnum : projectTypes) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("text", new LocaleString(ResManager.loadKDString(ruleEnum.getTitledefault(), ruleEnum.getTitlekey(), "taxc-tccit", new Object[0])));
                this.getView().updateControlMetadata(FLEX_PANEL_PREFIX + ruleEnum.getMetadatasuffix(), map);
                if(ruleEnum.getTipKey() != null) {
                   addTips(item, orgid, ruleEnum);
                }
            }
        }
    }

    /**
     * Picks the tip in this order. An item in project1 gives TIP6 and an item in project2 gives
     * TIP7. The literal item, with one of the asset rules, gives TIP6 when the org's code is in
     * TaxMainInfoService.codes and TIP7 otherwise. Any other case looks up the tip by project
     * type. The label is made visible only when a tip was attached; for example, item 701030401
     * attaches TIP6 to every rule that has a tip key.
     */
    private void addTips(String item, String orgid, DynamicYearRuleEnum ruleEnum) {
        Boolean flag;
        if (project1.contains(item)) {
            flag = createTip(ruleEnum.getTipKey(), RuleTipEnum.TIP6);
        }else if (project2.contains(item)){
            flag = createTip(ruleEnum.getTipKey(), RuleTipEnum.TIP7);
        }else if ("DynamicTccitRuleEditPlugin_7".equals(item) &&
                ASSETS_ENTRY_NAME.contains(ruleEnum)) {
            if (TaxMainInfoService.codes.contains(TaxMainInfoService.getCode(orgid))) {
                flag = createTip(ruleEnum.getTipKey(), RuleTipEnum.TIP6);
            }else {
                flag = createTip(ruleEnum.getTipKey(), RuleTipEnum.TIP7);
            }
        }else{
            flag = createTip(ruleEnum.getTipKey(), RuleTipEnum.get(ruleEnum.getProjecttype()));
        }
        if (flag) {
            this.getView().setVisible(true, ruleEnum.getTipKey());
        }
    }

    /**
     * A null tip returns FALSE and attaches nothing, so addTips leaves the label hidden. Otherwise
     * a text tip with the enum's title and content is added to the label named by key, and TRUE is
     * returned.
     */
    Boolean createTip(String key, RuleTipEnum tip) {
        if (tip == null) {
            return Boolean.FALSE;
        }
        Label text = this.getControl(key);
        Tips tips = new Tips();
        tips.setTitle(new LocaleString(tip.getTitle()));
        tips.setContent(new LocaleString(tip.getContent()));
        tips.setType("text");
        text.addTips(tips);
        return Boolean.TRUE;
    }

    /**
     * The dynamic layout applies when getRuleTypes returns a non-null list for the current type,
     * the item number ("" for no item) and the org id; the org must already be set.
     */
    private boolean isOpenDynamicEntry(Object item) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String orgid = org.getString("id");
        String name = String.valueOf(item == null ? "" : ((DynamicObject) item).get("number"));
        return DynamicRuleTypeConstantUtils.getRuleTypes(String.valueOf(this.getModel().getValue(RULE_TYPE)), name, orgid) != null;
    }

    /**
     * When the item has no rule list, "dsale" falls back to the rule panels of the "dsale_default"
     * key; every other type shows the default panel.
     */
    private void showInitEntry() {
        if (RULE_TYPE_DSALE.equals(String.valueOf(this.getModel().getValue(RULE_TYPE)))) {
            showEntryByItemType("dsale_default");
        } else {
            this.getView().setVisible(true, FLEX_PANEL_PREFIX);
            this.getView().setVisible(false, DynamicRuleTypeConstantUtils.getDynamicEntryPanel());
        }
    }

    /**
     * Stops at the first required field that is null, so a single missing field is enough to
     * reject the row.
     */
    private Boolean hasNullFields(DynamicObject rule, String suffix) {
        for (String s : FIELDS_NONULL) {
            if (rule.get(s + suffix) == null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void handleData(BasedataFuzzySearchEvent basedataFuzzySearchEvent) {
        basedataFuzzySearchEvent.getQueryData().clear();
    }
}
