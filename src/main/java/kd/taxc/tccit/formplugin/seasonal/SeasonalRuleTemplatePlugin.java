/*
 * Drives a rule-template form whose entries each pick a data-source table and then an amount field
 * from that table. At initialization, the form turns read-only when it is opened from the
 * tccit_yj_rule_query form. Eight F7 pickers share beforeF7Select, which tells them apart by
 * property name: amount-field pickers are limited to fields of the row's chosen table, and table
 * pickers are scoped to the form's org and rule type. The name prefix ties each picker to its
 * entry and table column, so all three keys must share one prefix.
 */
package kd.taxc.tccit.formplugin.seasonal;

import java.util.EventObject;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.enums.RuleCodeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.ruleconfig.RuleTemplateNewPlugin;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class SeasonalRuleTemplatePlugin extends RuleTemplateNewPlugin implements BeforeF7SelectListener {

    /**
     * Used only to log the form id that picks the data-source filter.
     */
    private static Log logger = LogFactory.getLog(SeasonalRuleTemplatePlugin.class);

    /**
     * Controls disabled when the form opens in read-only query mode.
     */
    private static final String[] DISABLEBUTTON = new String[]{"name", "item", "entryentity", "normalentryentity", "quickentryentity", "originentryentity"};
    /**
     * Toolbar items hidden in that same mode so nothing can be saved or disabled.
     */
    private static final String[] INVISABLEBUTTON = new String[]{"bar_disable", "bar_save"};

    @Override
    public void initialize() {

        // When there is no parent form or it is any other form, the view is left unchanged.
        String parentform = this.getView().getFormShowParameter().getParentFormId();
        if (null != parentform && "tccit_yj_rule_query".equals(parentform)) {
            this.getView().setEnable(false, DISABLEBUTTON);
            this.getView().setVisible(false, INVISABLEBUTTON);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        // Calls the base class first so its own listeners stay registered before these are added.
        super.registerListener(e);
        // Every amount-field and table picker of the four entries routes to this plugin's
        // beforeF7Select.
        BasedataEdit amountfield = (BasedataEdit) this.getControl("amountfield");
        amountfield.addBeforeF7SelectListener(this);
        BasedataEdit normalamountfield = (BasedataEdit) this.getControl("normalamountfield");
        normalamountfield.addBeforeF7SelectListener(this);
        BasedataEdit quickamountfield = (BasedataEdit) this.getControl("quickamountfield");
        quickamountfield.addBeforeF7SelectListener(this);
        BasedataEdit originamountfield = (BasedataEdit) this.getControl("originamountfield");
        originamountfield.addBeforeF7SelectListener(this);
        BasedataEdit tablefield = (BasedataEdit) this.getControl("table");
        tablefield.addBeforeF7SelectListener(this);
        BasedataEdit normaltable = (BasedataEdit) this.getControl("normaltable");
        normaltable.addBeforeF7SelectListener(this);
        BasedataEdit quicktable = (BasedataEdit) this.getControl("quicktable");
        quicktable.addBeforeF7SelectListener(this);
        BasedataEdit origintable = (BasedataEdit) this.getControl("origintable");
        origintable.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Amount-field keys are tested first; the remaining keys that end in "table" fall to the
        // data-source branch.
        if (evt.getProperty().getName().endsWith("amountfield")) {
            String key = (evt.getProperty()).getName();
            // prefix of the field key selects the matching entry and table field
            String suffix = key.replace("amountfield", "");
            // For "quickamountfield" the prefix is "quick", so the current row of
            // "quickentryentity" and its "quicktable" value are read; for "amountfield" the prefix
            // is empty, giving "entryentity" and "table".
            int rowIndex = this.getModel().getEntryCurrentRowIndex(suffix + "entryentity");
            DynamicObject tabletype = (DynamicObject) this.getModel().getValue(suffix + "table", rowIndex);
            // Without a chosen table the picker is cancelled and a tip is shown, since fields can
            // only be listed per table.
            if (tabletype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "SeasonalRuleTemplatePlugin_0", "taxc-tctb-common", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // By default the field list holds every field whose tableid is the chosen table's id.
            QFilter id = new QFilter("tableid", "=", tabletype.get("id"));
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            (formShowParameter.getListFilterParameter()).setFilter(id);
            // The id of the form holding the control is compared with the entry ids of the rule
            // types.
            String entityName = ((BasedataEdit) evt.getSource()).getView().getFormShowParameter().getFormId();
            // A REDUCE entry whose table is tdm_balance_new narrows the field list to the two
            // local-currency columns of that table; setFilter replaces the filter set above, so the
            // tableid condition is repeated in it.
            if (RuleTypeEnum.REDUCE.getEntry().equals(entityName) && "tdm_balance_new".equals(tabletype.get("name"))) {
                QFilter fieldFilter = (new QFilter("fieldname", "=", "debitlocalcurrency")).or(new QFilter("fieldname", "=", "creditlocalcurrency"));
                (formShowParameter.getListFilterParameter()).setFilter(new QFilter("tableid", "=", tabletype.get("id")).and(fieldFilter));
            }
            // For INCOME, the same two-column narrowing applies only when taxation's number is
            // "MS" and the table is tdm_balance_new; otherwise the tableid filter stays.
            if (RuleTypeEnum.INCOME.getEntry().equals(entityName)) {
                DynamicObject taxation = (DynamicObject) this.getModel().getValue("taxation");
                if (null != taxation && taxation.getString("number").equals("MS") && "tdm_balance_new".equals(tabletype.get("name"))) {
                    QFilter fieldFilter = (new QFilter("fieldname", "=", "debitlocalcurrency")).or(new QFilter("fieldname", "=", "creditlocalcurrency"));
                    (formShowParameter.getListFilterParameter()).setFilter(new QFilter("tableid", "=", tabletype.get("id")).and(fieldFilter));
                }
            }
            DynamicObject value = (DynamicObject) this.getModel().getValue(suffix + "amountfield", rowIndex);
        } else if (evt.getProperty().getName().endsWith("table")) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Scopes the table list to the org's id; with no org chosen, the list keeps its
            // default org.
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                formShowParameter.setUseOrgId(org.getLong("id"));
            }
            String formId = this.getView().getFormShowParameter().getFormId();
            logger.info("预缴数据源过滤码：{}", formId);
            // The form id maps to a rule type; when that is blank, the table list is left
            // unfiltered.
            String ruleType = RuleCodeEnum.getRuleType(formId);
            if (StringUtil.isNotBlank(ruleType)) {
                // Finds the datasource rule rows whose base-data bill number equals the rule type,
                // and limits the table list to their ids.
                QFilter filter = new QFilter("basedataid.billno", "=", ruleType);
                DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id", new QFilter[]{filter});
                formShowParameter.getListFilterParameter().setFilter(new QFilter("id","in",collection.stream().map(e ->e.getLong("id")).collect(Collectors.toList())));
            }
        }
    }

}
