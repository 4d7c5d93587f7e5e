/*
 * Drives a rule-picker dialog with one tab per rule kind, each holding a bill list. The parent
 * view's shareMeType custom parameter selects the TccitRuleQueryEnum entry whose name plus "list"
 * names the list to use and whose name plus "tab" names the tab to show. initialize filters that
 * list to the enabled public rules of the passed org. afterCreateNewData preselects the rules
 * already in the caller's ruleentity array and activates current_tab. The OK button returns the
 * selected primary keys to the parent, keyed by enum name. setShareTypeVisible is called from
 * initialize, afterCreateNewData and click to hide the other tabs.
 */
package kd.taxc.tccit.formplugin.rule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.tccit.common.enums.TccitRuleQueryEnum;

public class SharingRuleSelectPlugin extends AbstractFormPlugin implements TabSelectListener {

    private static final String CURRENT_TAB = "current_tab";
    private static final String LISTSTR = "list";
    private static final String TAB = "tab";

    @Override
    public void registerListener(EventObject e) {
        // Only btnok is registered for clicks, and the tab listener's tabSelected does nothing.
        addClickListeners(new String[]{"btnok"});
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
    }

    @Override
    public void initialize() {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        IFormView parentView = this.getView().getParentView();
        // Without a parent view there is no shareMeType, so no filter or tab visibility is set.
        if (parentView == null) {
            return;
        }
        Object shareMeType = parentView.getFormShowParameter().getCustomParams().get("shareMeType");

        JSONObject org = (JSONObject) customParams.get("org");

        // Without an org JSON an error is shown, and the list keeps no filter and the tabs keep
        // their default visibility.
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选中税务组织。", "SharingRuleSelectPlugin_0", "taxc-tccit", new Object[0]));
            return;
        }
        // Restricts the list to rules of that org id with ruletype public and enable true.
        QFilter q1 = new QFilter("org", "=", org.getLong("id"));
        QFilter q2 = new QFilter("ruletype", "=", "public");
        QFilter q3 = new QFilter("enable", "=", true);
        for (TccitRuleQueryEnum tccitRuleQueryEnum : TccitRuleQueryEnum.values()) {
            if (shareMeType.equals(tccitRuleQueryEnum.getCode())) {
                this.setFilter(tccitRuleQueryEnum.getName() + LISTSTR, q1, q2, q3);
                // Only the income list gets a package-data listener, which rewrites its datefield
                // column through visiblePackageData.
                if ("incomelist".equals(tccitRuleQueryEnum.getName() + LISTSTR)) {
                    BillList list = this.getControl("incomelist");
                    list.addPackageDataListener(event -> visiblePackageData(event));
                }

            }
        }
        setShareTypeVisible();

    }

    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        Object shareMeType = parentView.getFormShowParameter().getCustomParams().get("shareMeType");

        // Expected to be an array of objects carrying type and ruleid, matched by selectRules.
        JSONArray ruleentity = (JSONArray) customParams.get("ruleentity");

        for (TccitRuleQueryEnum tccitRuleQueryEnum : TccitRuleQueryEnum.values()) {
            if (shareMeType.equals(tccitRuleQueryEnum.getCode())) {
                this.selectRules(ruleentity, tccitRuleQueryEnum.getName() + LISTSTR, tccitRuleQueryEnum.getName());
            }
        }

        Tab tabap = this.getControl("tabap");

        // current_tab must be among the custom params; its string value is the key of the tab to
        // activate.
        tabap.activeTab(customParams.get(CURRENT_TAB).toString());

        setShareTypeVisible();

    }

    public void visiblePackageData(PackageDataEvent e) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        DynamicObject d = e.getRowData();

        // Rows whose itemchoicename.projtype is 5, 7 or 8 show a localized label followed by the
        // first element of the datefield's format-value array. For any other projtype, the
        // datefield cell becomes a single space.
        if ("5".equals(d.getString("itemchoicename.projtype")) || "7".equals(d.getString("itemchoicename.projtype")) || "8".equals(d.getString("itemchoicename.projtype"))) {
            if ("datefield".equals(columnDesc.getKey())) {

                e.setFormatValue(String.format(ResManager.loadKDString("第一笔项目收入年度 : %s", "SharingRuleSelectPlugin_1", "taxc-tccit", new Object[0]), ((Object[]) e.getFormatValue())[0]));


            }
        } else {
            if ("datefield".equals(columnDesc.getKey())) {
                e.setFormatValue(" ");

            }
        }
    }

    private void selectRules(JSONArray ruleentity, String billList, String type) {
        BillList list = this.getControl(billList);
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        // An entry whose type equals the type argument adds its ruleid as a selected primary key.
        // Other entries are ignored, so each list only preselects rules of its own kind.
        for (int i = 0; i < ruleentity.size(); i++) {
            JSONObject jsonObject = ruleentity.getJSONObject(i);
            String type1 = jsonObject.getString("type");
            if (type1.equals(type)) {
                Long ruleid = jsonObject.getLong("ruleid");
                listSelectedRowCollection.add(new ListSelectedRow(ruleid));
            }
        }
        // The selection is put only when the list control exists on the form.
        if (list != null) {
            list.putSelectedRows(listSelectedRowCollection);
        }
    }

    private void setFilter(String billList, QFilter... filters) {
        BillList list = this.getControl(billList);
        ListFilterParameter filterParameter = new ListFilterParameter();
        // All filters go into one ListFilterParameter, and a missing list control is skipped
        // without error.
        for (QFilter filter : filters) {
            filterParameter.getQFilters().add(filter);
        }
        if (list != null) {
            list.setFilterParameter(filterParameter);
        }
    }

    /***
     * --------funcDescription-------
     *           点击事件
     * ----------- params -----------
     * @param evt :
     * @return : void
     */
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        Object shareMeType = this.getView().getParentView().getFormShowParameter().getCustomParams().get("shareMeType");
        if (source instanceof Button && "btnok".equals(((Button) source).getKey())) {

            Map<String, Object[]> result = new HashMap<>();
            // Becomes true as soon as any matching list has at least one selected row.
            boolean lengthFlag = false;
            for (TccitRuleQueryEnum tccitRuleQueryEnum : TccitRuleQueryEnum.values()) {
                if (shareMeType.equals(tccitRuleQueryEnum.getCode())) {
                    BillList list = this.getControl(tccitRuleQueryEnum.getName() + LISTSTR);
                    ListSelectedRowCollection rows = list.getSelectedRows();
                    Object[] ids = rows.getPrimaryKeyValues();
                    // The result maps the enum name to its array of selected keys. An empty array
                    // is stored too when nothing is selected.
                    result.put(tccitRuleQueryEnum.getName(), ids);
                    if (ids.length > 0) {
                        lengthFlag = true;
                    }
                }
            }

            // With no selection in any matching list, an error is shown and the dialog stays open.
            if (!lengthFlag) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择至少一条规则。", "SharingRuleSelectPlugin_2", "taxc-tccit", new Object[0]));
                return;
            }

            // The key map goes back to the parent view before the dialog closes.
            this.getView().returnDataToParent(result);
            this.getView().close();

        }

        // Runs for every click that does not end in an early return, not only for btnok.
        setShareTypeVisible();

    }

    /***
     * --------funcDescription-------
     *          只显示与共享类型对应的tab，其余tab隐藏
     * ----------- params -----------
     * @return : void
     */
    private void setShareTypeVisible() {
        Object shareMeType = this.getView().getParentView().getFormShowParameter().getCustomParams().get("shareMeType");
        // Tabs of matching enum entries are shown and every other tab is hidden; when no code
        // matches, all tabs are hidden.
        for (TccitRuleQueryEnum tccitRuleQueryEnum : TccitRuleQueryEnum.values()) {
            if (shareMeType.equals(tccitRuleQueryEnum.getCode())) {
                getView().setVisible(Boolean.TRUE, new String[]{tccitRuleQueryEnum.getName() + TAB});
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{tccitRuleQueryEnum.getName() + TAB});
            }
        }
    }

}
