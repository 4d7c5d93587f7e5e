/*
 * Drives an edit form for the sharing plans of one tax organization, where each plan card holds a
 * name, an auto-share flag, a list of receiving orgs and a list of rule ids. The header org and
 * the custom parameter "shareMeType" decide which stored bill is loaded: showBill rewrites the
 * form's show parameter and invokes refresh. A page-cache "refresh" flag is set before that
 * refresh and cleared after it, so header fields are not copied back into plan cards while the
 * form reloads. The header fields planname and autoshar mirror the selected card, and each tab's
 * rule list is filtered by that card's rule ids. The org and rule pickers hand their results back
 * through closedCallBack; saving is checked for duplicate names and empty lists, and closing
 * compares each plan with its stored copy.
 */
package kd.taxc.tccit.formplugin.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.common.enums.TccitRuleQueryEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Listens to card clicks on the plan entry and to tab switches, so that the header fields and the
 * visible rule list follow whichever plan is selected.
 */
public class SharingEditPlugin extends AbstractBillPlugIn implements RowClickEventListener, TabSelectListener {

    /**
     * Tab container whose tab keys are built as an enum name followed by "tab".
     */
    private static final String TABAP = "tabap";
    /**
     * Custom-parameter key under which the current tab is passed to the rule picker.
     */
    private static final String CURRENT_TAB = "current_tab";

    private static final String ORG = "org";
    private static final String TAB = "tab";
    /**
     * Toolbar item that triggers the unsaved-change check in beforeItemClick; the same key is used
     * as the id of that confirm dialog.
     */
    private static final String ITEM_CLOSE = "bar_close";

    /**
     * Resource project passed to every ResManager.loadKDString call in this plugin.
     */
    private static final String systemType = "taxc-tccit";
    /**
     * Joins the per-plan messages that checkChangeData builds.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    /**
     * ruleentity and orgentity are subentries of each planentity row, so model calls on them act
     * on the plan row that is currently selected in the model.
     */
    private static final String PLANENTITY = "planentity";
    private static final String RULEENTITY = "ruleentity";
    private static final String ORGENTITY = "orgentity";

    @Override
    public void initialize() {
        // Hides every share-type tab except the one matching "shareMeType" before any data is
        // loaded.
        setShareTypeVisible();
    }

    @Override
    public void registerListener(EventObject e) {
        // Card clicks go to entryRowClick, which copies the clicked plan into the header and
        // selects the start tab.
        CardEntry planentity = this.getControl(PLANENTITY);
        planentity.addRowClickListener(this);

        // Tab switches go to tabSelected, which reloads that tab's rule list.
        Tab tab = this.getView().getControl(TABAP);
        tab.addTabSelectListener(this);

        // The four add-org widgets open the org picker; "labelcreate" forwards to the add-plan
        // button.
        this.addClickListeners("flex_addorg",
                "vector_addorg",
                "label_addorg",
                "label_moreorg",
                "labelcreate");

        // Item clicks from both toolbars reach beforeItemClick, which only acts on the close item.
        this.addItemClickListeners("advcontoolbarap1");

        Toolbar toolbarMain = this.getControl("tbmain");
        toolbarMain.addItemClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The org comes from the "orgid" parameter, then from the parent form, otherwise an empty
        // value (see getOrgid).
        this.getModel().setValue(ORG, this.getOrgid(customParams));
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        // When nothing resolved to an org, the user's default org from PermissionUtils is used.
        if (org == null) {
            Long orgid = PermissionUtils.getDefaultOrgId();
            this.getModel().setValue(ORG, orgid);
        }
        org = (DynamicObject) this.getModel().getValue(ORG);
        // showBill merges the "initialized" flag into the show parameters, so a later pass that
        // sees the flag skips the lookup and does not reload again.
        if (org != null && !customParams.containsKey("initialized")) {
            Map<String, Object> custom = new HashMap<>();
            custom.put("orgid", org.getString("id"));
            custom.put("initialized", true);
            QFilter filter = new QFilter("org", "=", org.getLong("id"));
            // Matches the org's plan stored for this share type or with an empty shareType;
            // queryOne returns a single id row or null.
            QFilter typeFilter = new QFilter("shareType", "=", customParams.get("shareMeType")).or(new QFilter("shareType", "=", ""));
            DynamicObject plan = QueryServiceHelper.queryOne("tccit_rule_sharing", "id", new QFilter[]{filter,typeFilter});
            if (plan != null) {
                // An existing plan opens for edit; with no plan found, a new bill is started for
                // the same org.
                this.showBill(plan.getLong("id"), custom);
            } else {
                this.showBill(null, custom);
            }
        }
        this.setShareTypeVisible();
    }

    /**
     * Returns the "orgid" parameter unchanged (a string or a number), else the parent form's org
     * id as a long, else an empty string. Callers then check whether the model accepted an org.
     */
    public Object getOrgid(Map<String, Object> customParams) {
        Object orgId = customParams.get("orgid");
        if (orgId != null) {
            return orgId;
        }
        if (getView().getParentView() != null) {
            DynamicObject dynamicObject = (DynamicObject) getView().getParentView().getModel().getValue(ORG);
            return dynamicObject == null ? "" : dynamicObject.getLong("id");
        }
        return "";
    }

    /**
     * The orgentity read here belongs to the current plan row: when it has orgs, the "more" label
     * is shown; when it has none, the "add" label is shown.
     */
    private void updateAddLableName() {
        DynamicObjectCollection orgEntity = this.getModel().getEntryEntity(ORGENTITY);
        if (null != orgEntity && !orgEntity.isEmpty()) {
            this.getView().setVisible(true, "label_moreorg");
            this.getView().setVisible(false, "label_addorg");
        } else {
            this.getView().setVisible(false, "label_moreorg");
            this.getView().setVisible(true, "label_addorg");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Row 0 is loaded into planname and autoshar before binding, so the header matches the
        // card that afterBindData selects.
        this.resetPlanName(0);
        DynamicObjectCollection entity = this.getModel().getEntryEntity(RULEENTITY);
        Object shareMeType = this.getView().getFormShowParameter().getCustomParams().get("shareMeType");
        // Only the list of the enum whose code equals "shareMeType" is filtered, down to this
        // plan's rule ids; its control key is the enum name plus "list".
        for (TccitRuleQueryEnum tccitRuleQueryEnum : TccitRuleQueryEnum.values()) {
            if(shareMeType.equals(tccitRuleQueryEnum.getCode())){
                this.setFilter(entity, tccitRuleQueryEnum.getName());
            }
        }
        this.setShareTypeVisible();
    }

    public void afterBindData(EventObject e) {
        CardEntry planentity = this.getControl(PLANENTITY);
        // Selecting card 0 and firing its row click makes the header and the start tab match the
        // first plan after every bind.
        planentity.selectCard(0);
        planentity.entryRowClick(0);
        this.updateAddLableName();
        this.setVisible();
    }

    private void setVisible() {
        // With no plan rows, the empty-state panels are shown and the card area is hidden; with
        // one or more rows, it is the other way round.
        int row = getModel().getEntryRowCount(PLANENTITY);
        if (row > 0) {
            this.getView().setVisible(false, "flexnodata", "planflex");
            this.getView().setVisible(true, "flexdata", PLANENTITY);
        } else {
            this.getView().setVisible(true, "flexnodata", "planflex");
            this.getView().setVisible(false, "flexdata", PLANENTITY);
        }
    }

    /**
     * 设置分录中税种tab是否可见
     */
    private void setShareTypeVisible() {
        // When "shareMeType" matches no code, every tab is hidden; otherwise only its tab is
        // shown.
        Object shareMeType = getView().getFormShowParameter().getCustomParams().get("shareMeType");
        for (TccitRuleQueryEnum tccitRuleQueryEnum : TccitRuleQueryEnum.values()) {
            if(shareMeType.equals(tccitRuleQueryEnum.getCode())){
                getView().setVisible(true, tccitRuleQueryEnum.getName()+ "tab");
            }else{
                getView().setVisible(false, tccitRuleQueryEnum.getName()+ "tab");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (ORG.equals(e.getProperty().getName())) {
            // Switching org loads a different bill instead of editing this one, so the dirty flag
            // is cleared first.
            this.getModel().setDataChanged(false);
            Map<String, Object> custom = new HashMap<>();
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if (org != null) {
                String orgid = org.getString("id");
                custom.put("orgid", orgid);
                // "shareMeType" is carried into the new parameters so the reloaded form keeps the
                // same tab set.
                Object shareMeType = this.getView().getFormShowParameter().getCustomParams().get("shareMeType");
                custom.put("shareMeType", shareMeType);
                // The org id is read as a string and parsed back to a long for the filter.
                QFilter filter = new QFilter("org", "=", Long.parseLong(orgid));
                QFilter typeFilter = new QFilter("shareType", "=", shareMeType).or(new QFilter("shareType","=",""));
                DynamicObject plan = QueryServiceHelper.queryOne("tccit_rule_sharing", "id", new QFilter[]{filter,typeFilter});
                if (plan != null) {
                    this.showBill(plan.getLong("id"), custom);
                } else {
                    this.showBill(null, custom);
                }
            }
        } else if ("planname".equals(e.getProperty().getName())) {
            // Editing planname writes the new value into the selected card's name, except while
            // the refresh flag is "true", so header values written during a reload are not copied
            // into a card.
            this.getModel().setDataChanged(false);
            CardEntry planentity = this.getControl(PLANENTITY);
            int[] selectRows = planentity.getSelectRows();
            if (!"true".equals(this.getPageCache().get("refresh")) && selectRows != null && selectRows.length > 0) {
                this.getModel().setValue("name", e.getChangeSet()[0].getNewValue(), selectRows[0]);
            }
            this.updateAddLableName();
        } else if ("autoshar".equals(e.getProperty().getName())) {
            CardEntry planentity = this.getControl(PLANENTITY);
            int[] selectRows = planentity.getSelectRows();
            if (selectRows.length > 0 && !"true".equals(this.getPageCache().get("refresh"))) {
                this.getModel().setValue("entryautoshar", e.getChangeSet()[0].getNewValue(), selectRows[0]);
            }
        } else if ("orgid".equals(e.getProperty().getName())) {
            this.updateAddLableName();
        }
        // Tab visibility is reapplied after every property change.
        this.setShareTypeVisible();
    }

    /**
     * Rewrites the current form's show parameter in place rather than opening a new form: a
     * non-null id selects EDIT with that primary key, null selects ADDNEW. The "refresh" operation
     * then reloads the form, passing through beforeDoOperation and afterDoOperation, which set and
     * clear the page-cache refresh flag.
     */
    private void showBill(Object pkId, Map<String, Object> customParams) {
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        billShowParameter.getCustomParams().putAll(customParams);
        if (pkId != null) {
            billShowParameter.setPkId(pkId);
            // The id is also written to the model, so the data on screen carries the key of the
            // bill being loaded.
            this.getModel().setValue("id", pkId);
            billShowParameter.setBillStatus(BillOperationStatus.EDIT);
            billShowParameter.setStatus(OperationStatus.EDIT);
        } else {
            billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
            billShowParameter.setStatus(OperationStatus.ADDNEW);
        }
        this.getView().invokeOperation("refresh");
    }

    /**
     * 根据条件刷新单据列表
     */
    private void refreshRuleList(String type) {
        // The list control key is the type followed by "list", such as "incomelist" for type
        // "income".
        BillList list = this.getControl(type+"list");
        if ("income".equals(type)) {
            // Only the income list gets the listener that reformats its date column through
            // visiblePackageData.
            list.addPackageDataListener(event -> this.visiblePackageData(event));
        }
        ListFilterParameter filterParameter = new ListFilterParameter();
        List<Long> ids = new ArrayList<>();
        DynamicObjectCollection entity = this.getModel().getEntryEntity(RULEENTITY);
        if (entity != null) {
            for (DynamicObject object : entity) {
                // Collects the rule ids of the current plan's rule rows whose type matches this
                // tab.
                if (type.equals(object.getString("type"))) {
                    ids.add(object.getLong("ruleid"));
                }
            }
        }
        QFilter idsFilter = new QFilter("id", "in", ids);
        filterParameter.setFilter(idsFilter);
        // Unlike setFilter, this also limits the list to enabled rules and reloads the list data
        // at once.
        QFilter enableFilter = new QFilter("enable", "=", true);
        filterParameter.getQFilters().add(enableFilter);
        list.setFilterParameter(filterParameter);
        list.refreshData();
    }

    /**
     * 设置筛选项目的显示文本
     *
     * @param e 列数据
     */
    public void visiblePackageData(PackageDataEvent e) {
        // For rows whose item project type is "5", "7" or "8", the date column shows a labelled
        // text built from the first element of its formatted value array. For every other row the
        // column is blanked with a single space.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        DynamicObject d = e.getRowData();
        if ("5".equals(d.getString("itemchoicename.projtype")) || "7".equals(d.getString("itemchoicename.projtype")) || "8".equals(d.getString("itemchoicename.projtype"))) {
            if ("datefield".equals(columnDesc.getKey())) {
                e.setFormatValue(String.format(ResManager.loadKDString("第一笔项目收入年度 : %s", "SharingEditPlugin_0", systemType), ((Object[]) e.getFormatValue())[0]));
            }
        } else if ("datefield".equals(columnDesc.getKey())) {
            e.setFormatValue(" ");
        }
    }

    /**
     * 设置单据过滤项
     *
     * @param entity 当前方案规则
     */
    private void setFilter(DynamicObjectCollection entity, String type) {
        // Applies the same id filter as refreshRuleList, but without the enabled filter and
        // without reloading; it is used while the form binds.
        BillList list = this.getControl(type+"list");
        ListFilterParameter filterParameter = new ListFilterParameter();
        List<Long> ids = new ArrayList<>();
        if (entity != null) {
            for (DynamicObject object : entity) {
                if (type.equals(object.getString("type"))) {
                    ids.add(object.getLong("ruleid"));
                }
            }
        }
        QFilter idsFilter = new QFilter("id", "in", ids);
        filterParameter.setFilter(idsFilter);
        list.setFilterParameter(filterParameter);
    }

    /**
     * 按钮点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        // All four add-org widgets share one path, and it needs a selected plan before the picker
        // opens.
        if (source instanceof Vector && "vector_addorg".equals(((Vector) source).getKey()) ||
                (source instanceof Label && "label_addorg".equals(((Label) source).getKey()))
                || (source instanceof Label && "label_moreorg".equals(((Label) source).getKey())) ||
                source instanceof Container && "flex_addorg".equals(((Container) source).getKey())) {
            if (this.checkPlanNotSelected()) {
                return;
            }
            this.showOrgSelect();
        } else if (source instanceof Label && "labelcreate".equals(((Label) source).getKey())) {
            // The create label clicks the add-plan button in code, so both start the same add-row
            // action.
            Button button = this.getControl("button_addplan");
            button.click();
        }
    }

    /**
     * Returns true and shows an error when no plan card is selected; callers stop on true.
     */
    private boolean checkPlanNotSelected() {
        EntryGrid planentity = getControl(PLANENTITY);
        int[] selectedRows = planentity.getSelectRows();
        if (selectedRows != null && selectedRows.length != 0) {
            return false;
        }
        this.getView().showErrorNotification(ResManager.loadKDString("没有共享方案被选中，请先添加共享方案。", "SharingEditPlugin_1", systemType));
        return true;
    }

    private boolean isCurrentSelect(int row) {
        EntryGrid planentity = getControl(PLANENTITY);
        int[] rows = planentity.getSelectRows();
        // True when every selected index equals the row; with selection [2], only the card with
        // seq 3 (index 2) matches.
        return Arrays.stream(rows).allMatch(s -> s == row);
    }

    private void showOrgSelect() {
        // Multi-select list of organizations, returned through closedCallBack under "selectorg".
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_org", true, 2);
        parameter.setCaption(ResManager.loadKDString("选择被共享组织", "SharingEditPlugin_2", systemType));
        // seq is 1-based while selection indexes are 0-based, so seq minus 1 is compared.
        Optional<DynamicObject> optional = this.getModel().getEntryEntity(PLANENTITY).stream().filter(s -> isCurrentSelect(s.getInt("seq") - 1)).findFirst();
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        if (optional.isPresent()) {
            DynamicObject planentity = optional.get();
            DynamicObjectCollection orgEntity = planentity.getDynamicObjectCollection(ORGENTITY);
            // The orgs already on the plan are pre-selected in the picker.
            for (DynamicObject entity : orgEntity) {
                ListSelectedRow row = new ListSelectedRow();
                DynamicObject org = entity.getDynamicObject(ORG + "id");
                row.setName(org.getString("name"));
                row.setNumber(org.getString("number"));
                row.setPrimaryKeyValue(org.get("id"));
                listSelectedRowCollection.add(row);
            }
        }
        parameter.setListSelectedRowCollection(listSelectedRowCollection);
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        // Without a header org the picker is not shown, even though its selection was already
        // built.
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选中税务组织。", "SharingEditPlugin_3", systemType));
            return;
        }
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        List<Long> orgList = new ArrayList<>();
        orgList.add(org.getLong("id"));
        // The candidate orgs are the header org and its subordinates in the local default view,
        // passed through OrgUtils.mergeOrgIds.
        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(OrgUtils.getLocalDefaultViewId(), orgList, true);
        subOrgIds = OrgUtils.mergeOrgIds(subOrgIds, "3");
        filters.add(new QFilter("id", "in", subOrgIds.toArray()));
        // Both "id in" filters apply, so only candidates that are also tax main-data orgs are
        // listed.
        filters.add(new QFilter("id", "in", TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData()));
        parameter.setCloseCallBack(new CloseCallBack(this, "selectorg"));
        this.getView().showForm(parameter);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object shareMeType = this.getView().getFormShowParameter().getCustomParams().get("shareMeType");
        int newRow = evt.getRow();
        Integer startRowIndex = newRow;
        // Copies the clicked card's name and auto-share flag into the header fields.
        this.resetPlanName(startRowIndex);
        // The first enum entry for the share-type code gives the start tab, so at least one entry
        // must match.
        List<TccitRuleQueryEnum> code = TccitRuleQueryEnum.getByCode(shareMeType.toString());
        Tab tab = this.getControl(TABAP);
        String startTab = code.get(0).getName()+ "tab";
        tab.selectTab(startTab);
        tab.activeTab(startTab);
        this.updateAddLableName();
    }

    /**
     * 重置方案名称及自动共享
     *
     * @param startRowIndex 当前选中行
     */
    private void resetPlanName(Integer startRowIndex) {
        // afterDeleteRow passes -1 when row 0 was deleted; that maps back to row 0.
        if (-1 == startRowIndex) {
            startRowIndex = 0;
        }
        // The range [start, start+1) yields at most one plan; when it is empty, the header is
        // reset to a blank name and false.
        DynamicObject[] planentities = this.getModel().getEntryEntity(PLANENTITY, startRowIndex, startRowIndex + 1);
        if (planentities != null && planentities.length > 0) {
            this.getModel().setValue("planname", planentities[0].getString("name"));
            this.getModel().setValue("autoshar", planentities[0].getBoolean("entryautoshar"));
        } else {
            this.getModel().setValue("planname", "");
            this.getModel().setValue("autoshar", false);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        if (e.getEntryProp().getName().equals(PLANENTITY)) {
            CardEntry planentity = this.getControl(PLANENTITY);
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if (rowDataEntities != null && rowDataEntities.length > 0) {
                // The new card becomes the selected one, so header edits and the pickers act on
                // it.
                int rowIndex = rowDataEntities[0].getRowIndex();
                planentity.selectCard(rowIndex);
                planentity.selectRowsChanged(Collections.singletonList(rowIndex), null);
            }
            DynamicObjectCollection planen = this.getModel().getEntryEntity(PLANENTITY);
            // When the first plan is added, the header shareType is set from "shareMeType", which
            // is the field the org lookups filter on.
            if (CollectionUtils.isNotEmpty(planen) && planen.size() == 1) {
                this.getModel().setValue("shareType", this.getView().getFormShowParameter().getCustomParam("shareMeType"));
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        Object shareMeType = this.getView().getFormShowParameter().getCustomParams().get("shareMeType");
        if (e.getEntryProp().getName().equals(PLANENTITY)) {
            // After deleting row i, the header shows row i-1; deleting row 3 shows row 2, and
            // deleting row 0 shows the new row 0.
            this.resetPlanName(e.getRowIndexs()[0] - 1);
            // Reloads the rule list of the current share type, since the selected plan changed.
            for (TccitRuleQueryEnum tccitRuleQueryEnum : TccitRuleQueryEnum.values()) {
                if (shareMeType.equals(tccitRuleQueryEnum.getCode())) {
                    this.refreshRuleList(tccitRuleQueryEnum.getName());
                }
            }
            this.updateAddLableName();
        }
        this.setShareTypeVisible();
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        EntryGrid planentity = getControl(PLANENTITY);
        int[] rows = planentity.getSelectRows();
        // Lists are only reloaded when a plan is selected, because the filter is built from that
        // plan's rules.
        if (rows != null && rows.length != 0) {
            for (TccitRuleQueryEnum tccitRuleQueryEnum : TccitRuleQueryEnum.values()) {
                if (tabKey.equals(tccitRuleQueryEnum.getName()+"tab")) {
                    this.refreshRuleList(tccitRuleQueryEnum.getName());
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if ("selectorg".equals(evt.getActionId())) {
            ListSelectedRowCollection orgs = (ListSelectedRowCollection) evt.getReturnData();
            if (CollectionUtils.isNotEmpty(orgs)) {
                EntryGrid planentity = this.getControl(PLANENTITY);
                int[] selectRows = planentity.getSelectRows();
                int planIndex = selectRows[0];
                // Making the selected plan the current row directs deleteEntryData and
                // batchCreateNewEntryRow to that plan's org entry. The picker result then replaces
                // the whole list, in the picker's order.
                this.getModel().setEntryCurrentRowIndex(PLANENTITY, planIndex);
                this.getModel().deleteEntryData(ORGENTITY);
                int[] rows = this.getModel().batchCreateNewEntryRow(ORGENTITY, orgs.size());
                for (int row = 0; row < rows.length; row++) {
                    ListSelectedRow selectedRow = orgs.get(row);
                    // The org is set by subentry row and parent plan index; after the clear, the
                    // new rows are indexed from 0 in picker order.
                    this.getModel().setValue(ORG + "id", selectedRow.getPrimaryKeyValue(), row, planIndex);
                }
            }
        } else if ("tccit_select_rule".equals(evt.getActionId())) {
            // The rule picker returns a map from rule type to an array of rule ids.
            Map<String, Object[]> idmap = (Map<String, Object[]>) evt.getReturnData();
            Object shareMeType = this.getView().getFormShowParameter().getCustomParams().get("shareMeType");
            if (idmap != null) {
                EntryGrid planentity = this.getControl(PLANENTITY);
                int[] rows = planentity.getSelectRows();
                if (rows != null && rows.length > 0) {
                    int planindex = rows[0];
                    // As in the org branch, the selected plan is made the current row before
                    // clearing, so only its rule entry is cleared.
                    this.getModel().setEntryCurrentRowIndex(PLANENTITY, planindex);
                    this.getModel().deleteEntryData(RULEENTITY);
                    // All rows are created at once from the summed count. index then walks across
                    // types in map order, so {income:[a,b], t:[c]} fills rows 0 and 1 with income
                    // and row 2 with t.
                    int count = 0;
                    for (Map.Entry<String, Object[]> entry : idmap.entrySet()) {
                        Object[] objects = entry.getValue();
                        count += objects.length;
                    }
                    this.getModel().batchCreateNewEntryRow(RULEENTITY, count);
                    int index = 0;
                    for (Map.Entry<String, Object[]> entry : idmap.entrySet()) {
                        String type = entry.getKey();
                        Object[] value = entry.getValue();
                        if (value.length > 0) {
                            for (int i = 0; i < value.length; i++) {
                                this.getModel().setValue("type", type, index, planindex);
                                this.getModel().setValue("ruleid", value[i], index, planindex);
                                index++;
                            }
                        }
                    }
                    // Reloads the list of the current share type so the new rules show at once.
                    for (TccitRuleQueryEnum tccitRuleQueryEnum : TccitRuleQueryEnum.values()) {
                        if (shareMeType.equals(tccitRuleQueryEnum.getCode())) {
                            this.refreshRuleList(tccitRuleQueryEnum.getName());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            // Saving is refused when the header org is not a valid tax main-data org.
            if (org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData()) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "SharingEditPlugin_4", systemType));
                args.setCancel(true);
                return;
            }
            // A bill with no plans cannot be saved.
            int planCount = this.getModel().getEntryRowCount(PLANENTITY);
            if (planCount == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前数据为空。","SharingEditPlugin_5", systemType));
                args.setCancel(true);
                return;
            }
            DynamicObjectCollection planentity = this.getModel().getEntryEntity(PLANENTITY);
            // Names are checked in row order, and the first repeat is reported: "A", "B", "A"
            // fails at row 2.
            Set<String> planMap = new HashSet<>(planentity.size());
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex(PLANENTITY);
            for (int row = 0; row < planentity.size(); row++) {
                // The current plan row is moved each time, so the org count and rule entry read
                // below belong to this plan.
                this.getModel().setEntryCurrentRowIndex(PLANENTITY, row);
                int orgCount = this.getModel().getEntryRowCount(ORGENTITY);
                String planName = planentity.get(row).getString("name");
                if (planMap.contains(planName)) {
                    String errMsg = String.format(ResManager.loadKDString("方案名称（%s）重复，请设置不同的方案名称。", "SharingEditPlugin_6", systemType), planName);
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
                planMap.add(planName);
                if (orgCount == 0) {
                    String errMsg =
                            String.format(ResManager.loadKDString("方案（%s）配置有误，被共享组织为空，请至少选择一个被共享组织。",
                                            "SharingEditPlugin_7", systemType),
                                    planName);
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
                DynamicObjectCollection ruleentity = this.getModel().getEntryEntity(RULEENTITY);
                if (ruleentity.size() == 0) {
                    String errMsg =
                            String.format(ResManager.loadKDString("方案（%s）配置有误，共享规则为空，请至少选择一条共享规则。",
                                            "SharingEditPlugin_8", systemType),
                                    planName);
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
            }
            // Once every plan passes, the current plan row is set back to where it was.
            this.getModel().setEntryCurrentRowIndex(PLANENTITY, currentRowIndex);
        } else if (args.getSource() instanceof Refresh) {
            // The flag stops propertyChanged from writing header values into cards while the
            // reload runs.
            this.getPageCache().put("refresh", "true");
        } else if (args.getSource() instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) args.getSource();
            // The delete is cancelled and replaced by a confirm dialog; the rows are removed in
            // confirmCallBack only when the user answers Yes.
            if ("deleteorg".equals(deleteEntry.getOperateKey())) {
                args.setCancel(true);
                EntryGrid entrye = this.getControl(ORGENTITY);
                entrye.getSelectRows();

                // 获取选中行的单据体实体
                String orgName = this.getModel().getEntryRowEntity(ORGENTITY, entrye.getSelectRows()[0]).
                        getString("orgid.name");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgDeleteConform", this);
                Map<Integer, String> btnNameMaps = new HashMap<>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "SharingEditPlugin_9", systemType));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "SharingEditPlugin_10", systemType));
                String msg =
                        String.format(ResManager.loadKDString("是否将“%1$s”从“%2$s”规则中剔除？","SharingEditPlugin_11", systemType), orgName, this.getModel().getValue("planname"));
                this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                        confirmCallBacks, btnNameMaps);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Opens the rule picker with the org, the current plan's rule entry and the current tab.
        // The tccit_select_rule branch of closedCallBack reads back a map from type to rule ids.
        if (args.getOperateKey().equals("editrule")) {
            if (this.checkPlanNotSelected()) {
                return;
            }
            Map<String, Object> custom = new HashMap<>();
            custom.put(ORG, this.getModel().getValue(ORG));
            custom.put(RULEENTITY, this.getModel().getEntryEntity(RULEENTITY));
            Tab tabap = this.getControl(TABAP);
            custom.put(CURRENT_TAB, tabap.getCurrentTab());
            PageShowCommon.showForm(ShowType.Modal, "tccit_select_rule", this
                    .getView(), custom, this);
        } else if (args.getOperateKey().equals("refresh")) {
            // Clears the flag set in beforeDoOperation once the reload has finished.
            if ("true".equals(this.getPageCache().get("refresh"))) {
                this.getPageCache().put("refresh", "false");
            }
        } else if (args.getSource() instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) args.getSource();
            // After a plan card is deleted, the whole bill is saved straight through
            // SaveServiceHelper rather than the form's save operation, so the Save checks in
            // beforeDoOperation do not run.
            if ("deleteplan".equals(deleteEntry.getOperateKey())) {
                DynamicObject dynamicObject = this.getModel().getDataEntity(true);
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
        }
        // Panel and tab visibility are reapplied after every operation.
        this.setVisible();
        this.setShareTypeVisible();
    }

    /**
     * The unsaved-change prompt comes from the close toolbar item and checkChangeData instead.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 不判断是否修改页面点击关闭
        e.setCheckDataChange(false);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // On close, a non-empty change report cancels the click and asks the user. The
        // confirmCallBack "bar_close" branch closes the form only on Yes.
        if (StringUtil.equalsIgnoreCase(evt.getItemKey(), ITEM_CLOSE)) {
            String resultMsg = checkChangeData();
            if (StringUtil.isNotBlank(resultMsg)) {
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ITEM_CLOSE, this);
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "SharingEditPlugin_12", systemType));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SharingEditPlugin_13", systemType));
                MessageBoxOptions options = MessageBoxOptions.YesNo;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n"
                        + "若不保存，将丢失这些更改。","SharingEditPlugin_14", systemType);
                // The per-plan change report is passed as the dialog's detail text.
                this.getView().showConfirm(msg, resultMsg, options, ConfirmTypes.Default,
                        confirmCallBacks, btnNameMaps);
            }
        }
    }

    /**
     * 获取对比变更数据
     */
    private String checkChangeData() {
        // Compares every card with its stored copy, loaded by card id from "tccit_sharing". An
        // empty result means nothing differs or there are no plans.
        DynamicObjectCollection planCollection = this.getModel().getEntryEntity(PLANENTITY);
        if (planCollection.isEmpty()) {
            return "";
        }
        StringBuilder msg = new StringBuilder();
        for (DynamicObject newPlan : planCollection) {
            StringBuilder words = new StringBuilder();
            String newName = newPlan.getString("name");
            DynamicObject oldPlan = BusinessDataServiceHelper.loadSingle("tccit_sharing",
                    "id,name,autoshar,createtime,ruleentity,ruleentity.ruleid,ruleentity.id,orgentity," +
                            "orgentity.orgid,orgentity.id", new QFilter[]{new QFilter(
                            "id", "=", newPlan.getLong("id"))});
            // A card with no stored copy is reported as a new, unsaved plan and is not compared
            // further.
            if (ObjectUtils.isEmpty(oldPlan)) {
                String name = String.format(ResManager.loadKDString("共享方案（%s）为新增方案还未保存！",
                        "SharingEditPlugin_15", systemType), newName);
                if (StringUtil.isBlank(msg)) {
                    msg.append(name);
                } else {
                    msg.append(SEPARATOR).append(name);
                }
                continue;
            }
            List<String> ruleEntityList =
                    oldPlan.getDynamicObjectCollection(RULEENTITY).stream().map(o -> o.getString("ruleid")).collect(Collectors.toList());
            List<String> orgEntityList =
                    oldPlan.getDynamicObjectCollection(ORGENTITY).stream().map(o -> o.getString("orgid_id")).collect(Collectors.toList());
            String oldName = oldPlan.getString("name");
            String oldAutoshar = oldPlan.getString("autoshar");
            List<String> ruleList = new ArrayList<>();
            List<String> orgList = new ArrayList<>();
            DynamicObjectCollection ruleCol = newPlan.getDynamicObjectCollection(RULEENTITY);
            ruleCol.stream().forEach(ruleRow -> ruleList.add(ruleRow.getString("ruleid")));
            DynamicObjectCollection orgCol = newPlan.getDynamicObjectCollection(ORGENTITY);
            orgCol.stream().forEach(orgRow -> orgList.add(orgRow.getDynamicObject(ORG + "id").getString("id")));
            String newAutoshar = newPlan.getString("entryautoshar");
            if (!newName.equals(oldName)) {
                String name = ResManager.loadKDString("方案名称", "SharingEditPlugin_16", systemType);
                words.append(name).append(",");
            }
            // The auto-share flags are compared as strings.
            if (!newAutoshar.equals(oldAutoshar)) {
                String name = ResManager.loadKDString("自动共享", "SharingEditPlugin_17", systemType);
                words.append(name).append(",");
            }
            // isEqualCollection ignores order but counts repeats, so [a,b] equals [b,a] but not
            // [a,a,b].
            if (!CollectionUtils.isEqualCollection(ruleList, ruleEntityList)) {
                String name = ResManager.loadKDString("共享规则卡片", "SharingEditPlugin_18", systemType);
                words.append(name).append(",");
            }
            if (!CollectionUtils.isEqualCollection(orgList, orgEntityList)) {
                String name = ResManager.loadKDString("被共享范围", "SharingEditPlugin_19", systemType);
                words.append(name).append(",");
            }
            String name = String.format(ResManager.loadKDString("共享方案（%s）变更字段：", "SharingEditPlugin_20", systemType), newName);
            if (StringUtil.isNotBlank(words)) {
                // Drops the trailing comma, so a changed name and org list yield the prefix
                // followed by the two labels joined by one comma.
                words.deleteCharAt(words.lastIndexOf(","));
                if (StringUtil.isBlank(msg)) {
                    msg.append(name).append(words);
                } else {
                    msg.append(SEPARATOR).append(name).append(words);
                }
            }
        }
        return msg.toString();
    }

    /**
     * Returns the first selected plan index, or 0 when nothing is selected.
     */
    private int getSelectRows() {
        int rowIndex = 0;
        EntryGrid planEntry = this.getControl(PLANENTITY);
        int[] ids = planEntry.getSelectRows();
        if (!ObjectUtils.isEmpty(ids)) {
            rowIndex = ids[0];
        }
        return rowIndex;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals("orgDeleteConform", callBackId)) {
            // Yes removes the selected org rows of the current plan and updates the add/more
            // labels; Cancel leaves them as they are.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                EntryGrid entrye = this.getControl(ORGENTITY);
                this.getModel().deleteEntryRows(ORGENTITY, entrye.getSelectRows());
                this.updateAddLableName();
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                return;
            }
        } else if (StringUtil.equalsIgnoreCase(callBackId, "bar_close")) {
            // Only Yes closes; No returns the user to editing with the changes kept.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().close();
            }
        }
    }
}
