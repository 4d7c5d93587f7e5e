/*
 * Loads the calculation and apportion pages as child forms into tab containers of the same key,
 * opening each one once and reusing it afterwards. afterCreateNewData decides whether the
 * apportion tab is visible and then shows the current tab, and tabSelected shows whichever tab is
 * picked. The page cache maps "loadtb-" plus a tab key to the child page id. A "zlbChanged" entry
 * forces the next shown tab to be rebuilt.
 */
package kd.taxc.tccit.formplugin.seasonal.tabselect;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tccit.business.draft.ApportionService;
import kd.taxc.tccit.business.draft.BranchCalcPageService;

import org.apache.commons.collections.CollectionUtils;

public class SeasonalCalcPageSelectPlugin extends AbstractFormPlugin implements TabSelectListener {
	private static final String TABAP = "tabap";
	private BranchCalcPageService branchCalcPageService = new BranchCalcPageService();
	private ApportionService apportionService = new ApportionService();
	/**
	 * Maps each tab key to the form id shown inside it; the same key is used as the container
	 * target key.
	 */
	public static final Map<String, String> tabToPageMap = new HashMap<String, String>() {
		{
			put("taxamountcalc", "tccit_seasonal_calc_page");//计算页面
			put("taxamountapportion", "tccit_seasonal_split_page");//分摊页面
		}
	};

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addTabSelectListener(this, new String[]{TABAP});
	}

	public void addTabSelectListener(TabSelectListener listener, String... keys){
		// Keys with no Tab control are skipped instead of failing.
		for (int i=0; i<keys.length; i++) {
			Tab tab = this.getControl(keys[i]);
			if(tab != null){
				tab.addTabSelectListener(listener);
			}
		}
	}

	@Override
	public void tabSelected(TabSelectEvent evt) {
		showFormInnerTabPage(evt.getTabKey());
	}

	private void showFormInnerTabPage(String tbName) {
		String id = getPageCache().get("loadtb-" + tbName);
		String zlbChanged = getPageCache().get("zlbChanged");
		// A cached page id reuses the existing child view by sending its form action, unless
		// zlbChanged is set.
		if (id != null && zlbChanged == null) {
			getView().sendFormAction(getView().getView(id));
		} else {
			FormShowParameter parameter = new FormShowParameter();
			// The page id is read before showForm so it can be cached for reuse of this child on
			// later selections.
			String pageId = parameter.getPageId();
			parameter.setFormId(tabToPageMap.get(tbName));
			parameter.getOpenStyle().setShowType(ShowType.InContainer);
			parameter.getOpenStyle().setTargetKey(tbName);
			// The child receives all of the parent's custom params and its status, so it works on
			// the same org and period.
			parameter.getCustomParams().putAll(getView().getFormShowParameter().getCustomParams());
			parameter.setStatus(getView().getFormShowParameter().getStatus());
			getView().showForm(parameter);
			getPageCache().put("loadtb-" + tbName, pageId);
			// Only the tab shown right after zlbChanged is rebuilt; other tabs with a cached id
			// keep reusing their page.
			getPageCache().remove("zlbChanged");
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Tab tab=(Tab) this.getControl("tabap");
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Apportion stays visible only when the check returns false and, if branch share bills
		// exist, the first one is not marked as participating. For example, a false check plus a
		// first bill with participation true hides the tab.
		Boolean taxAmountApportionStatus = !branchCalcPageService.checkBeforeCalcSplitWithoutBillStatus(customParams);
		//已勾选参与时不显示分摊页签
		if(taxAmountApportionStatus){
			EngineModel model = new EngineModel(String.valueOf(customParams.get("orgid")), (String) customParams.get("skssqq"), (String) customParams.get("skssqz"));
			List<DynamicObject> branchShareBills = apportionService.getBranchShareBills(model);
			if(CollectionUtils.isNotEmpty(branchShareBills)){
				taxAmountApportionStatus = !branchShareBills.get(0).getBoolean("participation");
			}
		}
		this.getView().setVisible(taxAmountApportionStatus,new String[]{"taxamountapportion"});
		// Shows the initially current tab through the same cached path that tabSelected uses.
		showFormInnerTabPage(tab.getCurrentTab());
	}
}
