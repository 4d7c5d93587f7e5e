/*
 * Fills four rule grids from the "items" custom parameter and, when a rule link is clicked, opens
 * that rule's configuration form after a permission check. afterCreateNewData sorts each item's
 * ruleid into one of four sets by itemtype. initEntryEntity then creates one row per id in the
 * matching grid, or hides the tab when its set is empty. setVisible hides the org columns unless
 * declaretype is 210, 220 or 230. registerListener wires the tab and all four grids to this
 * plugin, so hyperLinkClick receives clicks from any grid's rule field.
 */
package kd.taxc.tccit.formplugin.seasonal.tabselect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

public class ConfiguredTaxReductionPlugin extends AbstractFormPlugin implements TabSelectListener, HyperLinkClickListener {

	private static final String TABAP = "tabap";

	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getView().getControl(TABAP);
        tab.addTabSelectListener(this);
        // These four grid keys must match the entry keys passed to initEntryEntity, because
        // hyperLinkClick reads the clicked field from the model by the event's row index.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        EntryGrid entryGrid1 = this.getControl("entryentity1");
        entryGrid1.addHyperClickListener(this);
        EntryGrid entryGrid2 = this.getControl("entryentity2");
        entryGrid2.addHyperClickListener(this);
        EntryGrid entryGrid3 = this.getControl("entryentity3");
        entryGrid3.addHyperClickListener(this);
    }

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		JSONArray items = (JSONArray) params.get("items");
		// Sets drop duplicate ruleids, so a rule listed twice under one type yields a single row,
		// and HashSet order means row order need not follow the order of items.
		Set<Long> profitsList = new HashSet<>();
		Set<Long> incomeList = new HashSet<>();
		Set<Long> depreciateList = new HashSet<>();
		Set<Long> yjotherList = new HashSet<>();
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				JSONObject item = items.getJSONObject(i);
				String type = item.getString("itemtype");
				// A missing ruleid gives null, which the set still holds as one element and which
				// produces a row with an empty rule value.
				Long ruleid = item.getLong("ruleid");
				if (RuleTypeEnum.PROFITS.getName().equals(type))	{
					profitsList.add(ruleid);
				} else if (RuleTypeEnum.INCOME.getName().equals(type)) {
					incomeList.add(ruleid);
				} else if (RuleTypeEnum.DEPRECIATE.getName().equals(type)) {
					depreciateList.add(ruleid);
				} else if (RuleTypeEnum.YJ_OTHER.getName().equals(type)) {
					// Items whose itemtype matches none of the four names are skipped and appear
					// in no grid.
					yjotherList.add(ruleid);
				}
			}
		}
		// The field set on each row is keyed by the RuleTypeEnum name, so hyperLinkClick can map
		// the clicked field name back to a form id through getEntryByName.
		this.initEntryEntity(profitsList,"tabaccprofitassetliab","entryentity",RuleTypeEnum.PROFITS.getName());
		this.initEntryEntity(incomeList,"tabpreferentialitem","entryentity1",RuleTypeEnum.INCOME.getName());
		this.initEntryEntity(depreciateList,"tabassetdepreciationitem","entryentity2",RuleTypeEnum.DEPRECIATE.getName());
		this.initEntryEntity(yjotherList,"tabotheritem","entryentity3",RuleTypeEnum.YJ_OTHER.getName());

		setVisible(params);
	}

	private void setVisible(Map<String, Object> params) {
		Object declaretype = params.get("declaretype");
		// declaretype is compared as text. For example, Integer 220 becomes "220" and keeps the
		// columns, while a missing parameter becomes "null" and hides them.
		List<String> types = Arrays.asList("210","220","230");
		if(!types.contains(String.valueOf(declaretype))){
			this.getView().setVisible(false, new String[]{"org","org1","org2","org3"});
		}
	}

	private void initEntryEntity(Set<Long> dataList,String tab,String entryentity,String rule) {
		// An empty set hides the whole tab rather than showing an empty grid.
		if (dataList.isEmpty()) {
			this.getView().setVisible(Boolean.FALSE, new String[]{tab});
		} else {
			for (Long id : dataList) {
				int row = this.getModel().createNewEntryRow(entryentity);
				this.getModel().setValue(rule, id, row);
			}
		}
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {

	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		int index = evt.getRowIndex();
		String fieldName = evt.getFieldName();
		// The clicked field's value is the referenced rule object, and its ruletype decides which
		// permission set is checked.
		DynamicObject ruleObj = (DynamicObject) this.getModel().getValue(fieldName, index);
		long id = ruleObj.getLong("id");
		String ruletype = ruleObj.getString("ruletype");
		// orgid must be a String custom parameter holding a number, or the cast or the parse
		// throws before any check runs.
		long orgId = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("orgid"));
		// For public rules the user must either hold the permission for all orgs or have orgId
		// among the permitted orgs of the shared config; otherwise the error is shown and no form
		// opens.
		if ("public".equals(ruletype)) {
			HasPermOrgResult allPermOrgs = PermissionUtils.getAllPermOrgs("tccit", "tccit_rule_config_inh", "47150e89000000ac");
			if (!allPermOrgs.hasAllOrgPerm()) {
				if (!allPermOrgs.getHasPermOrgs().contains(orgId)) {
					this.getView().showErrorNotification(ResManager.loadKDString("无“预缴申报项规则配置（共享）”的“查询”权限，请联系管理员", "ConfiguredTaxReductionPlugin_0", "taxc-tccit", new Object[0]));
					return;
				}
			}
		}

		// Private rules are checked the same way against the non-shared config entity, and any
		// other ruletype skips both checks.
		if ("private".equals(ruletype)) {
			HasPermOrgResult allPermOrgs = PermissionUtils.getAllPermOrgs("tccit", "tccit_rule_config", "47150e89000000ac");
			if (!allPermOrgs.hasAllOrgPerm()) {
				if (!allPermOrgs.getHasPermOrgs().contains(orgId)) {
					this.getView().showErrorNotification(ResManager.loadKDString("无“预缴申报项规则配置”的“查询”权限，请联系管理员", "ConfiguredTaxReductionPlugin_1", "taxc-tccit", new Object[0]));
					return;
				}
			}
		}
		BaseShowParameter baseShowParameter = new BaseShowParameter();
		// The form id is derived from the clicked field name, and requireNonNull throws if no enum
		// entry maps it.
		baseShowParameter.setFormId(Objects.requireNonNull(RuleTypeEnum.getEntryByName(fieldName)));
		baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		baseShowParameter.setStatus(OperationStatus.EDIT);
		// The rule opens in edit status in a new main tab, loaded by its id.
		baseShowParameter.setPkId(id);
		this.getView().showForm(baseShowParameter);
	}
}
