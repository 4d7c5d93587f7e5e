/*
 * Lists the yearly tax rules for one organization and rule type as cards in "entryentity", using
 * the orgid, type, ruletype and searchtext custom params this form was opened with. The list is
 * reloaded when the form is created and when a rule bill opened from here is closed. Clicking any
 * control in clickKeys opens the "tccit_year_rule" bill in a new main tab, either to add a rule or
 * to edit the selected one, and passes the same custom params on to it.
 */
package kd.taxc.tccit.formplugin.year.rule;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.rule.RuleService;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 所得税汇算-规则配置子表单
 */
public class TccitRuleSubFormPlugin extends AbstractFormPlugin {

    public final static String RULE_ENTITY = "tccit_year_rule";
    private static final String ORG_ID = "orgid";
    private static final String SEARCH_TEXT = "searchtext";
    private static final String TYPE = "type";
    private static final String RULE_TYPE = "ruletype";
    /**
     * The same set is used both to register the click listeners and to filter events in click, so
     * a key added here becomes clickable and opens the rule form.
     */
    private final static Set<String> clickKeys = new LinkedHashSet<String>(Arrays.asList("add", "up", "down", "label", "image",
                    "cardentryflexpanelap", "cardentryflexpanelap2", "cardflexpanelap", "cardflexpanelap1",
                    "cardflexpanelap2", "cardflexpanelap3", "labelap_discounttype", "modifydate_lable", "enable_lable", "disable_lable"));

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(clickKeys.toArray(new String[]{}));
    }

    public void afterCreateNewData(EventObject e) {
        refreshData();
    }


    /**
     * Styles one card row: ruletype "private" gets one background and icon pair, and any other
     * value, including null, gets the other. The same property map is set on both the "flex" and
     * "image" sub-controls through a client call on that row.
     */
    private void setBackgroundAndImage(int row,String ruletype) {
        Map<String,Object> propertiesMap = new HashMap<>(16);
        Map<String,Object> pmap = new HashMap<>(16);
        if("private".equals(ruletype)) {
            propertiesMap.put("bc", "#FFF2E9");
            propertiesMap.put("src", "/icons/pc/label/swy_zy_61_61.png");
        } else {
            propertiesMap.put("bc", "#E7F0FF");
            propertiesMap.put("src", "/icons/pc/label/swy_fp_61_61.png");
        }
        pmap.put("flex",propertiesMap);
        pmap.put("image",propertiesMap);
        ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        client.invokeControlMethod("entryentity", "setCustomProperties", new Object[]{row,pmap});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Only the close of the rule bill opened by openRuleForm, whose callback action id is
        // RULE_ENTITY, triggers a reload.
        if(RULE_ENTITY.equals(event.getActionId())){
            refreshData();
        }
    }

    private void refreshData() {
        // Existing rows are cleared first, so the new rows start at index 0; the loop below relies
        // on this, because it uses each row index directly as an index into rules.
        this.getModel().deleteEntryData("entryentity");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String searchText = (String)customParams.get(SEARCH_TEXT);
        Object orgId = customParams.get(ORG_ID);
        // orgid must be a numeric String when present; when it is absent, 0 is passed as the org
        // id.
        DynamicObjectCollection rules = RuleService.getYearRule(searchText, orgId != null ? Long.parseLong((String)orgId) : 0,(String) customParams.get(TYPE),(String) customParams.get(RULE_TYPE));
        if(CollectionUtils.isNotEmpty(rules)){
            // Values are set inside beginInit/endInit, and updateView then pushes the rebuilt
            // entry to the client in one step.
            getModel().beginInit();
            int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", rules.size());
            for (int row : rows) {
                DynamicObject rule = rules.get(row);
                // The item tree type depends only on the form's type param: "ssyh" uses
                // "tpo_discount_tree" and every other type uses "tpo_yearitems_tree".
                this.getModel().setValue("itemtype", "ssyh".equals(customParams.get(TYPE)) ? "tpo_discount_tree" : "tpo_yearitems_tree",row);
                this.getModel().setValue("ruleid",rule.get("id"),row);
                this.getModel().setValue("name",rule.getString("name"),row);
                this.getModel().setValue("ruletype",rule.get("ruletype"),row);
                this.getModel().setValue("item",rule.get("item"),row);
                this.getModel().setValue("modifydate",rule.get("modifytime"),row);
                this.getModel().setValue("enable",rule.get("enable"),row);
                this.setBackgroundAndImage(row,rule.getString("ruletype"));
            }
            getModel().endInit();
            this.getView().updateView("entryentity");
        }
    }


    @Override
    public void click(EventObject evt) {
        Control key = (Control) evt.getSource();
        String key1 = key.getKey();
        if (clickKeys.contains(key1)){
            EntryGrid entryentity = this.getControl("entryentity");
            // With a selected row, the first one is opened for edit for any key except "add". With
            // no selection, or on "add", a new rule is opened.
            int[] selectRows = entryentity.getSelectRows();
            // The type comes from this form's show parameters, so the caption matches the tab that
            // opened this list.
            String type = (String) this.getView().getFormShowParameter().getCustomParam(TYPE);
            if(!"add".equals(key1) && selectRows != null && selectRows.length > 0){
                openRuleForm(this.getModel().getValue("ruleid", selectRows[0]),type);
            }else {
                openRuleForm(null,type);
            }
        }
    }

    /**
     * pkid null opens an empty bill in add mode, otherwise the bill with that id in edit mode.
     * With no orgid, only an error is shown and nothing opens. The callback action id is
     * RULE_ENTITY, which closedCallBack checks before it reloads the list.
     */
    private void openRuleForm(Object pkid,String type) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgId = (String) customParams.get(ORG_ID);
        if(StringUtil.isEmpty(orgId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先在左边组织树上选择组织。","TccitRuleSubFormPlugin_0","taxc-tccit",new Object[0]));
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(TccitRuleSubFormPlugin.RULE_ENTITY);
        if(pkid == null){
            showParameter.setBillStatus(BillOperationStatus.ADDNEW);
        }else{
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setPkId(pkid);
        }
        String caption = getCaptionByType(type);
        showParameter.setCaption(caption);
        // This form's own custom params are handed on, so the bill gets the same orgid, type,
        // ruletype and searchtext.
        showParameter.setCustomParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(this, TccitRuleSubFormPlugin.RULE_ENTITY);
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * Maps each known type key to its caption; any other value, including null, gets the general
     * "other adjustment" caption. For example, "ssyh" gives the tax-preference rule caption.
     */
    private String getCaptionByType(String type) {
        String caption;
        if("income".equals(type)){
            caption = ResManager.loadKDString("收入成本规则","TccitRuleSubFormPlugin_1","taxc-tccit",new Object[0]);
        }else if("period".equals(type)){
            caption = ResManager.loadKDString("期间费用规则","TccitRuleSubFormPlugin_2","taxc-tccit",new Object[0]);
        }else if("ajust".equals(type)){
            caption = ResManager.loadKDString("扣除调整规则","TccitRuleSubFormPlugin_3","taxc-tccit",new Object[0]);
        }else if("dsale".equals(type)){
            caption = ResManager.loadKDString("视同销售规则","TccitRuleSubFormPlugin_4","taxc-tccit",new Object[0]);
        }else if("srajust".equals(type)){
            caption = ResManager.loadKDString("收入调整规则","TccitRuleSubFormPlugin_5","taxc-tccit",new Object[0]);
        }else if("zcajust".equals(type)){
            caption = ResManager.loadKDString("资产调整规则","TccitRuleSubFormPlugin_6","taxc-tccit",new Object[0]);
        }else if("tssx".equals(type)){
            caption = ResManager.loadKDString("特殊事项调整规则","TccitRuleSubFormPlugin_7","taxc-tccit",new Object[0]);
        }else if("ssyh".equals(type)){
            caption = ResManager.loadKDString("税收优惠规则","TccitRuleSubFormPlugin_8","taxc-tccit",new Object[0]);
        } else {
            caption = ResManager.loadKDString("其他调整规则","TccitRuleSubFormPlugin_9","taxc-tccit",new Object[0]);
        }
        return caption;
    }

}
